/*
 * Lays out and draws word-wrapped text on an MIDP Graphics using bitmap fonts. Each public draw or
 * measure call starts with setText, which trims leading spaces and resets the cursor. It then
 * calls layoutNextLine repeatedly; each call takes words from pos into lineText until the width is
 * exceeded or a literal backslash-n pair is met. drawLineAligned places each line using the start
 * x from alignX. A caret character switches between fonts 0 and 1 through the static fontIndex,
 * which all instances share and which is never reset between calls. Fonts are loaded lazily into a
 * static array and released together.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
   /**
    * Font cache shared by every instance; loadFont fills only slots 0 and 1.
    */
   private static BitmapFont[] fonts = new BitmapFont[3];
   /**
    * Active font slot. Carets flip it between 0 and 1 part-way through a string, and the new value
    * carries over into the next call.
    */
   private static int fontIndex;
   /**
    * Time from Main.GameCanvas.currentTime that drawThrottled measures its show and hide intervals
    * from.
    */
   private long lastUpdate;
   private String text;
   /**
    * Cursor into text. layoutNextLine moves it forward and may move it back to the start of a word
    * that has to go on the next line.
    */
   private int pos;
   private int lineCount;
   /**
    * Set inside layoutNextLine to stop adding words to the line; it is cleared again before that
    * method returns.
    */
   private boolean lineEnded;
   private int maxWidth;
   private String lineText;
   /**
    * Pixel width of lineText, counting glyphs, character spacing and the spaces between words.
    */
   private int lineWidth;
   /**
    * Width of the word being measured: each glyph's width plus the font's character spacing.
    */
   private int wordWidth;
   /**
    * Count of words accepted on the current line with room left for a following space. It decides
    * whether a word wider than the line is kept or pushed to the next line.
    */
   private int wordCount;
   /**
    * True when the last laid-out line ended at a backslash-n pair; measureHeight reads it.
    */
   private boolean newlineSeen;

   public TextRenderer(int type) {
      // Every instance starts by selecting and, if needed, loading font 1.
      selectFont(1);
      this.lastUpdate = Main.GameCanvas.currentTime;
   }

   /**
    * signalTick is static, so it runs once for every loaded font, not once per font's own data.
    */
   public static void flush() {
      if(fonts != null) {
         for(int index = 0; index < fonts.length; ++index) {
            if(fonts[index] != null) {
               BitmapFont.signalTick();
            }
         }
      }

   }

   /**
    * Stores the index first, then loads the font only if its slot is empty.
    */
   public static void selectFont(int index) {
      fontIndex = index;
      if(fonts[fontIndex] == null) {
         loadFont(index);
      }

   }

   public static int getFontIndex() {
      return fontIndex;
   }

   /**
    * Builds the font for slot 0 or 1 from an image path, a character string and metrics from the
    * Main.Positions offset and gap arrays. Any other index does nothing.
    */
   public static void loadFont(int index) {
      switch(index) {
      case 0:
         // The null check keeps a repeated call from building a second instance.
         if(fonts[0] == null) {
            fonts[0] = new BitmapFont("/font_small_white.png", "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00a9\u00cc\u00cd\u00ce\u00cf\u00d0\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00dd\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f0\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00fd!\"#$%&\'()*+,-./0123456789:;<=>?\u00bf\u00a1\u0410\u0411\u0412\u0413\u0414\u0415\u00cb\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u00eb\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u00df\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c", Main.Positions.smallOffsets[0], Main.Positions.smallOffsets[1], Main.Positions.smallOffsets[2], Main.Positions.smallOffsets[3], Main.Positions.smallGap, Main.Positions.smallOffsets[4], Main.Positions.smallOffsets[5], Main.Positions.smallOffsets[6]);
         }
         break;
      case 1:
         if(fonts[1] == null) {
            fonts[1] = new BitmapFont("/font_med_purple.png", "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00a9\u00cc\u00cd\u00ce\u00cf\u00d0\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00dd\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f0\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00fd!\"#$%&\'()*+,-./0123456789:;<=>?\u00bf\u00a1\u0410\u0411\u0412\u0413\u0414\u0415\u00cb\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u00eb\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u00df\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c", Main.Positions.mediumOffsets[0], Main.Positions.mediumOffsets[1], Main.Positions.mediumOffsets[2], Main.Positions.mediumOffsets[3], Main.Positions.mediumGap, Main.Positions.mediumOffsets[4], Main.Positions.mediumOffsets[5], Main.Positions.mediumOffsets[6]);
         }
      }

   }

   /**
    * Calls release on each loaded font and empties its slot so a later selectFont loads it again.
    * System.gc runs after each slot is freed.
    */
   public static void releaseFonts() {
      for(int index = 0; index < fonts.length; ++index) {
         if(fonts[index] != null) {
            fonts[index].release();
            fonts[index] = null;
            System.gc();
         }
      }

   }

   /**
    * Leading spaces are dropped and pos restarts at 0 on the trimmed text, so the first
    * line never begins with a gap. An empty or all-space value leaves empty text, and the layout
    * loops then do not run.
    */
   private void setText(String value, int width) {
      this.text = value;
      this.pos = 0;
      this.lineCount = 0;
      this.lineEnded = false;
      this.maxWidth = width;

      while(this.pos < value.length() && value.charAt(this.pos) == ' ') {
         ++this.pos;
      }

      // Example: for "  Hi", pos stops at 2, text becomes "Hi" and pos goes back to 0.
      this.text = value.substring(this.pos, value.length());
      this.pos = 0;
      this.lineText = "";
      this.lineWidth = 0;
      this.wordWidth = 0;
   }

   /**
    * Builds one wrapped line from pos into lineText and lineWidth, and leaves pos at the start of
    * the next line. The two characters '\' 'n' force a break and set newlineSeen.
    * lineEnded is cleared on exit so the next call can lay out again.
    */
   private void layoutNextLine() {
      this.lineText = "";
      this.lineWidth = 0;
      this.wordCount = 0;
      this.newlineSeen = false;

      // Runs once per word. It stops at the end of the text, once the line is wider than maxWidth,
      // or when a break or a full line sets lineEnded.
      while(this.pos < this.text.length() && this.lineWidth <= this.maxWidth && !this.lineEnded) {
         String word = "";
         // A caret at the start of a word flips the font and stays in the word, so drawing flips
         // at the same point. It adds no width.
         if(this.text.charAt(this.pos) == '^') {
            word = word + "^";
            selectFont(fontIndex == 0 ? 1 : 0);
            ++this.pos;
         } else if(this.text.charAt(this.pos) == '\\' && this.pos + 1 < this.text.length() && this.text.charAt(this.pos + 1) == 'n') {
            this.pos += 2;
            this.lineEnded = true;
            this.newlineSeen = true;
         }

         // Point to return to when this word does not fit and has to start the next line.
         int wordStart = this.pos;

         this.wordWidth = 0;

         // Stays true unless the word fits with room for a space, so the word that fills a line
         // gets no space after it.
         boolean skipSpace = true;
         char ch;
         while(this.pos < this.text.length() && this.text.charAt(this.pos) != ' ' && !this.lineEnded) {

            if((ch = this.text.charAt(this.pos)) == '\\' && this.pos + 1 < this.text.length() && this.text.charAt(this.pos + 1) == 'n') {
               this.pos += 2;
               this.lineEnded = true;
               this.newlineSeen = true;
            } else {
               // A caret inside a word flips the font part-way through the word; continue skips
               // width counting for the caret itself.
               if(ch == '^') {
                  selectFont(fontIndex == 0 ? 1 : 0);
                  word = word + "^";
                  ++this.pos;
                  continue;
               }

               // Each glyph is measured in whichever font is active at that character.
               this.wordWidth += fonts[fontIndex].getCharWidth(ch);
               this.wordWidth += fonts[fontIndex].getCharSpacing();
               word = word + ch;
               ++this.pos;
            }
         }

         // Consumes only one separating space. With two spaces, the next pass reads an empty word
         // and adds another space, so runs of spaces survive in lineText.
         if(this.pos < this.text.length() && this.text.charAt(this.pos) == ' ') {
            ++this.pos;
         }

         this.lineWidth += this.wordWidth;
         // Example: maxWidth 50, lineWidth 30 and an 18-pixel word give 48, so the word is
         // accepted. With a space width of 4, 48 + 4 > 50, so the line ends after this word.
         if(this.lineWidth <= this.maxWidth) {
            this.lineText = this.lineText + word;
            if(this.lineWidth + fonts[fontIndex].getSpaceWidth() > this.maxWidth) {
               this.lineEnded = true;
            } else {
               skipSpace = false;
               ++this.wordCount;
            }
         } else if(this.wordWidth > this.maxWidth) {
            if(this.wordCount == 0) {
               this.lineText = this.lineText + word;
            } else {
               this.pos = wordStart;
            }

            this.lineEnded = true;
         } else {
            // The word would fit on a line of its own, so it is moved to the next line.
            this.pos = wordStart;
            this.lineEnded = true;
         }

         if(!this.lineEnded && !skipSpace) {
            // The space after an accepted word is measured in the font active after that word.
            this.lineText = this.lineText + " ";
            this.lineWidth += fonts[fontIndex].getSpaceWidth();
         }
      }

      this.lineEnded = false;
   }

   /**
    * Style -1 means plain character spacing and no vertical wobble. Returns the y just below the
    * last line drawn.
    */
   public final int drawText(Graphics g, String value, int x, int y, int align, int width, int lineGap) {
      return this.drawWrapped(g, value, x, y, align, width, lineGap, -1, -1, -1);
   }

   /**
    * With style 1, each glyph is offset vertically by stepWobble; with style 0, the gap after each
    * glyph comes from the font's blink values, as drawLineAligned shows.
    */
   public final int drawText(Graphics g, String value, int x, int y, int align, int width, int lineGap, int style) {
      return this.drawWrapped(g, value, x, y, align, width, lineGap, style, -1, -1);
   }

   private int drawWrapped(Graphics g, String value, int x, int y, int align, int width, int lineGap, int style, int reservedA, int reservedB) {
      int drawY = y;
      // A null value is replaced by a fixed placeholder string so that something is drawn.
      if(value == null) {
         value = "vacio";
      }

      this.setText(value, width);

      // Any exception stops the loop, and the y reached so far is returned.
      try {
         while(this.pos < this.text.length()) {
            this.layoutNextLine();
            int lines = 1;
            if(this.lineCount >= -1) {
               lines = this.drawLineAligned(g, this.lineText, x, drawY, align, style);
            }

            // Uses the font active after the line was drawn, since carets may have switched it.
            // Example: line height 12 and lineGap 2 move y down 14 per line.
            drawY += lines * (fonts[fontIndex].getLineHeight() + lineGap);
            ++this.lineCount;
         }
      } catch (Exception e) {
         ;
      }

      return drawY;
   }

   /**
    * Adds up line heights without drawing. The last line counts the cell height instead of the
    * line height, because pos has reached the end. Example: three lines with line height 14 and
    * cell height 12 give 14 + 14 + 12 = 40.
    */
   public final int measureHeight(String value, int width, int offsetX) {
      int height = 0;
      this.setText(value, width);

      try {
         while(this.pos < this.text.length()) {
            this.layoutNextLine();
            int lines;
            // Replays lineText, counting each backslash-n pair found in it as one more line.
            // Carets in the replay toggle fontIndex, just as they do when the line is drawn.
            if(this.newlineSeen) {
               String line = this.lineText;
               int lineX = 0;
               int lineTotal = 1;

               int glyphWidth;
               for(int index = 0; index < line.length(); ++index) {
                  char ch;
                  if((ch = line.charAt(index)) == '^') {
                     if(fontIndex == 0) {
                        selectFont(1);
                     } else {
                        selectFont(0);
                     }
                  } else if(ch == '\\' && index + 1 < line.length() && line.charAt(index + 1) == 'n') {
                     index += 2;
                     lineX = this.alignX(line.substring(index), 0, 0, -1);
                     --index;
                     ++lineTotal;
                  } else if(ch == ' ') {
                     lineX += fonts[fontIndex].getSpaceWidth();
                  } else {
                     int[] region;
                     // Stops scanning the line once a glyph would reach past the screen width,
                     // matching the cut-off in drawLineAligned.
                     if((region = fonts[fontIndex].getGlyphRect(ch)) != null && (glyphWidth = fonts[fontIndex].getCharWidth(ch)) + lineX > 0 && glyphWidth + lineX > Main.GameCanvas.screenWidth) {
                        break;
                     }

                     if(region != null) {
                        lineX += fonts[fontIndex].getCharWidth(ch);
                     } else {
                        lineX += fonts[fontIndex].getSpaceWidth();
                     }

                     lineX += fonts[fontIndex].getCharSpacing();
                  }
               }

               lines = lineTotal;
            } else {
               lines = 1;
            }

            height += lines * (this.pos < this.text.length() ? fonts[fontIndex].getLineHeight() : fonts[fontIndex].getCellHeight());
         }
      } catch (Exception e) {
         ;
      }

      return height;
   }

   /**
    * Returns the largest lineWidth over all laid-out lines. A line can include the space added
    * after its last word when that space still fit.
    */
   public final int measureWidth(String value, int width) {
      int widest = 0;
      this.setText(value, width);

      try {
         while(this.pos < this.text.length()) {
            this.layoutNextLine();
            if(this.lineWidth > widest) {
               widest = this.lineWidth;
            }
         }
      } catch (Exception e) {
         ;
      }

      return widest;
   }

   /**
    * Draws a single line with no wrapping and no style.
    */
   public final int drawLine(Graphics g, String line, int x, int y, int align) {
      return this.drawLineAligned(g, line, x, y, align, -1);
   }

   /**
    * Draws one line glyph by glyph, starting from the x that alignX gives. Returns 1 plus the
    * number of break pairs met, which drawWrapped multiplies by the line step.
    */
   private int drawLineAligned(Graphics g, String line, int x, int y, int align, int style) {
      int drawX = this.alignX(line, align, x, style);
      int drawY = y;
      int lines = 1;
      int index;
      if(fonts[fontIndex].usesSystemFont()) {
         // In MIDP, passing null to setFont selects the device's default font.
         g.setFont(null);
      }

      for(index = 0; index < line.length(); ++index) {
         char ch = line.charAt(index);
         int length = line.length();
         if(ch == '^') {
            if(fontIndex == 0) {
               selectFont(1);
            } else {
               selectFont(0);
            }
         } else if(ch == '\\' && index + 1 < length && line.charAt(index + 1) == 'n') {
            drawY += fonts[fontIndex].getLineHeight();
            index += 2;
            drawX = this.alignX(line.substring(index), align, x, style);
            --index;
            ++lines;
         } else if(ch == ' ') {
            drawX += fonts[fontIndex].getCharWidth(ch);
         } else if(fonts[fontIndex].usesSystemFont()) {
            int glyphWidth = fonts[fontIndex].getCharWidth(ch);
            if(glyphWidth != 0 && glyphWidth + drawX > 0) {
               int offsetY;
               // Once the pen is past the screen width plus one glyph, the rest of the line is
               // skipped.
               if(drawX > Main.GameCanvas.screenWidth + glyphWidth) {
                  return lines;
               }

               offsetY = style == 1?fonts[fontIndex].stepWobble(index == 0):0;
               g.setColor(0);
               g.drawString(String.valueOf(ch), drawX - 1, drawY + offsetY, 0);
               g.drawString(String.valueOf(ch), drawX + 1, drawY + offsetY, 0);
               g.drawString(String.valueOf(ch), drawX, drawY + offsetY + 1, 0);
               g.drawString(String.valueOf(ch), drawX, drawY + offsetY - 1, 0);
               g.setColor(0);
               g.drawString(String.valueOf(ch), drawX, drawY + offsetY, 0);
               g.setColor(0);
            }

            drawX += fonts[fontIndex].getCharWidth(ch);
            if(style == 0) {
               drawX += fonts[fontIndex].getBlinkValue();
            } else {
               drawX += fonts[fontIndex].getCharSpacing();
            }
         } else {
            int[] region;
            // A character with no glyph rectangle draws nothing but still moves the pen on by its
            // width and spacing.
            if((region = fonts[fontIndex].getGlyphRect(ch)) != null) {
               int offsetY = 0;
               if(style == 1) {
                  offsetY = fonts[fontIndex].stepWobble(index == 0);
               }

               // Glyphs lying wholly left of x = 0 are skipped but still move the pen. The first
               // glyph that would reach past the screen width ends the line.
               if(fonts[fontIndex].getCharWidth(ch) + drawX > 0) {
                  if(fonts[fontIndex].getCharWidth(ch) + drawX > Main.GameCanvas.screenWidth) {
                     return lines;
                  }

                  // Copies the glyph's cell from the font image, starting at region[0] and
                  // region[1], with transform 0 and anchor 0, which MIDP treats as top-left.
                  g.drawRegion(fonts[fontIndex].getImage(), region[0], region[1], fonts[fontIndex].getCharWidth(ch), fonts[fontIndex].getCellHeight(), 0, drawX, drawY + offsetY, 0);
               }
            }

            drawX += fonts[fontIndex].getCharWidth(ch);
            if(style == 0) {
               drawX += fonts[fontIndex].stepBlink(index == 0);
            } else {
               drawX += fonts[fontIndex].getCharSpacing();
            }
         }
      }

      return lines;
   }

   // align: 0 keeps x, 1 centers the line on x, 2 ends the line at x
   private int alignX(String line, int align, int x, int style) {
      int startX = x;
      if(align != 0) {
         int width = 0;
         boolean stop = false;

         int index;
         char ch;
         for(index = 0; index < line.length() && !stop; ++index) {
            ch = line.charAt(index);
            int length = line.length();
            // A space in the last position is not measured, so a line that ends in a space is not
            // pushed off centre.
            if(index != length - 1 || ch != ' ') {
               if(ch == '^') {
                  if(fontIndex == 0) {
                     // Carets toggle the shared fontIndex here as well, so this call changes which
                     // font is active when the measured text holds an odd number of them.
                     selectFont(1);
                  } else {
                     selectFont(0);
                  }
               } else if(ch == '\\' && index + 1 < length && line.charAt(index + 1) == 'n') {
                  // Measuring stops at the first break, so each visual line is aligned on its own.
                  stop = true;
               } else {
                  width += fonts[fontIndex].getCharWidth(ch);
                  if(ch != ' ') {
                     if(style == 0) {
                        width += fonts[fontIndex].stepBlink(index == 0);
                     } else {
                        width += fonts[fontIndex].getCharSpacing();
                     }
                  }
               }
            }
         }

         // Example: a width of 40 with x at 120 starts the line at 100 when centred, or at 80 when
         // the line ends at x.
         if(align == 1) {
            startX = x - width / 2;
         } else if(align == 2) {
            startX = x - width;
         }
      }

      return startX;
   }

   /**
    * Returns the active font's cell height, the same value measureHeight uses for the last line.
    */
   public static int getLineHeight() {
      return fonts[fontIndex].getCellHeight();
   }

   /**
    * Adds glyph widths, plus spacing after each non-space glyph, up to the first backslash-n pair.
    * Carets toggle the shared font as they are met.
    */
   public final int measureLineWidth(String line) {
      int width = 0;

      for(int index = 0; index < line.length(); ++index) {
         if(line.charAt(index) == '\\' && index + 1 < line.length() && line.charAt(index + 1) == 'n') {
            return width;
         }

         if(line.charAt(index) == '^') {
            selectFont(fontIndex == 0 ? 1 : 0);
            ++index;
         } else {
            width += fonts[fontIndex].getCharWidth(line.charAt(index));
            if(line.charAt(index) != ' ') {
               width += fonts[fontIndex].getCharSpacing();
            }
         }
      }

      return width;
   }

   public final void drawThrottled(Graphics g, String value, int x, int y, int align, int width, int lineGap) {
      // Draws while under 600 ms have passed since lastUpdate and draws nothing from 600 to 900
      // ms. Past 900 ms it resets lastUpdate, so drawing resumes on the next call. Example: with
      // lastUpdate at 1000, text shows until 1599, is hidden until 1900, and a call at 1901
      // restarts the cycle.
      if(Main.GameCanvas.currentTime - this.lastUpdate < 600L) {
         this.drawText(g, value, x, y, 1, width, 0);
      } else if(Main.GameCanvas.currentTime - this.lastUpdate > 900L) {
         this.lastUpdate = Main.GameCanvas.currentTime;
      }

   }
}
