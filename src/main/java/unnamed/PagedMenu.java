/*
 * Vertical text menu built from a numeric menu id, with a window of visible rows, wrap-around
 * selection, scroll arrows and a slide animation. loadMenu or openMenu builds the item ids and
 * labels and marks the layout dirty. The next drawMenu or drawHighlighted call measures the rows,
 * and later calls advance updateAnimation before drawing. The state field goes from opening to
 * open when the slide-in ends; startSlideOut moves it to closing, and the animation then marks it
 * closed. moveSelection moves selectedIndex and firstVisibleIndex together so the selected row
 * stays in the window. The arrow image and shake timer are static, so all instances share them.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PagedMenu
{
    /**
     * Set to -1 by close, which hasMenu and both draw methods treat as no menu.
     */
    private int menuId;
    private String[] itemLabels;
    private int[] itemIds;
    private int selectedIndex;
    private int firstVisibleIndex;
    private int visibleCount;
    /**
     * One [width, height] pair per item, indexed by item index and filled by layoutItems.
     */
    private int[][] itemSizes;
    /**
     * One [x, y] offset per visible row, indexed relative to the window, so item i uses
     * itemOffsets[i - firstVisibleIndex].
     */
    private int[][] itemOffsets;
    /**
     * Set by loadMenu so the next draw runs layoutItems instead of advancing the animation.
     */
    private boolean dirty;
    /**
     * 0 leaves rows in place; 1 slides them in from the left and out to the right in
     * updateAnimation.
     */
    private int animationType;
    /**
     * Index of the last row allowed to move in the current slide; rows join one at a time as it
     * grows.
     */
    private int animationStep;
    /**
     * Counts draw calls between two increases of animationStep.
     */
    private int animationFrame;
    // 0 opening, 1 open, 2 closing, 3 closed
    private int state;

    public PagedMenu()
    {
        this.animationStep = 0;

        this.animationFrame = 0;

        // Loads the shared arrow image unless another instance already has.
        loadArrowImage();
    }

    /**
     * Creates the image only while the static field is null, so a later call reloads it after
     * reset clears it. A failed load only prints the trace and leaves the field null, and
     * drawArrows then skips both arrows.
     */
    private static void loadArrowImage()
    {
        try
        {
            if (arrowUpImage == null)
                arrowUpImage = Image.createImage("/menuArrows_up.png");
        } catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Maps an item id to its text from the game's text table. Ids 16, 22 and 31 append ":" and
     * text entry 21 or 22 depending on the sound or hints flag. Any id without a case, including
     * 0, yields the fixed fallback text.
     */
    private static String getItemLabel(int itemId)
    {
        switch (itemId)
        {
            case 1:
                return Main.GameCanvas.textTable.getLine(0);
            case 2:
                return Main.GameCanvas.textTable.getLine(1);
            case 3:
                return Main.GameCanvas.textTable.getLine(2);
            case 4:
                return Main.GameCanvas.textTable.getLine(3);
            case 5:
                return Main.GameCanvas.textTable.getLine(4);
            case 6:
                return Main.GameCanvas.textTable.getLine(5);
            case 7:
                return Main.GameCanvas.textTable.getLine(6);
            case 8:
                return Main.GameCanvas.textTable.getLine(7);
            case 15:
                return Main.GameCanvas.textTable.getLine(13);
            case 16:
                return Main.GameCanvas.textTable.getLine(15) + ":" + Main.GameCanvas.textTable.getLine(Main.GameCanvas.soundOn ? 21 : 22);
            case 17:
                return Main.GameCanvas.textTable.getLine(17);
            case 18:
                return Main.GameCanvas.textTable.getLine(18);
            case 19:
                return Main.GameCanvas.textTable.getLine(19);
            case 20:
                return Main.GameCanvas.textTable.getLine(20);
            case 21:
                return Main.GameCanvas.textTable.getLine(14);
            case 22:
                return Main.GameCanvas.textTable.getLine(16) + ":" + Main.GameCanvas.textTable.getLine(Main.GameCanvas.hintsOn ? 21 : 22);
            case 30:
                return Main.GameCanvas.textTable.getLine(39);
            case 31:
                return Main.GameCanvas.textTable.getLine(40) + ":" + Main.GameCanvas.textTable.getLine(Main.GameCanvas.soundOn ? 21 : 22);
            case 32:
                return Main.GameCanvas.textTable.getLine(41);
            default:
                return "MENU ITEM INDEFINIDO";
        }
    }

    /**
     * Rebuilds every label from the current ids, so toggle items show the new flag value. It needs
     * itemIds, which close clears.
     */
    public final void updateLabels()
    {
        this.itemLabels = new String[this.itemIds.length];

        for (int i = 0; i < this.itemIds.length; ++i)
        {
            this.itemLabels[i] = getItemLabel(this.itemIds[i]);
        }
    }

    public final void openMenu(int menuId)
    {
        // Type 0 has no slide, and the opening state never ends by itself for it, so the state is
        // set to open right after loading.
        this.loadMenu(menuId, 0);
        this.state = 1;
    }

    public final void loadMenu(int menuId, int animationType)
    {
        // reset may have cleared the shared image, so it is fetched again here.
        loadArrowImage();
        this.menuId = menuId;
        // Starts in the opening state, which updateAnimation or openMenu later moves on.
        this.state = 0;
        this.animationType = animationType;
        this.selectedIndex = 0;
        this.firstVisibleIndex = this.selectedIndex;
        int[] ids;
        pageLayout:
        {
            // number of items shown at once, 0 shows all
            int pageSize;
            switch (this.menuId)
            {
                case 0:
                    // One item per language code: codes 0 to 7 become ids 1 to 8. Any other code
                    // leaves the slot at 0, which getItemLabel turns into the fallback text.
                    ids = new int[Main.GameCanvas.languageCodes.length];

                    for (int i = 0; i < Main.GameCanvas.languageCodes.length; ++i)
                    {
                        switch (Main.GameCanvas.languageCodes[i])
                        {
                            case 0:
                                ids[i] = 1;
                                break;
                            case 1:
                                ids[i] = 2;
                                break;
                            case 2:
                                ids[i] = 3;
                                break;
                            case 3:
                                ids[i] = 4;
                                break;
                            case 4:
                                ids[i] = 5;
                                break;
                            case 5:
                                ids[i] = 6;
                                break;
                            case 6:
                                ids[i] = 7;
                                break;
                            case 7:
                                ids[i] = 8;
                        }
                    }

                    pageSize = 3;
                    break;
                case 2:
                    // Item 17 appears only when more than one language is available.
                    if (Main.GameCanvas.languageCodes.length > 1)
                    {
                        ids = new int[]
                                {
                                15, 21, 16, 17, 18, 20
                                };
                    } else
                    {
                        ids = new int[]
                                {
                                15, 21, 16, 18, 20
                                };
                    }

                    pageSize = 3;
                    break;
                case 3:
                    ids = new int[]
                            {
                            30, 31, 32
                            };
                    pageSize = 0;
                    break;
                default:
                    ids = null;
                    break pageLayout;
            }

            // Menu 2 with six items and page size 3 shows 3 rows at a time. Menu 3, with page size
            // 0, shows all three items. A page size at or above the item count also shows every
            // item.
            if (pageSize == 0)
            {
                this.visibleCount = ids.length;
            } else if (pageSize < ids.length && pageSize > 0)
            {
                this.visibleCount = pageSize;
            } else
            {
                this.visibleCount = ids.length;
            }
        }

        this.itemIds = ids;
        // Labels are built the same way as in updateLabels.
        this.itemLabels = new String[this.itemIds.length];

        for (int i = 0; i < this.itemIds.length; ++i)
        {
            this.itemLabels[i] = getItemLabel(this.itemIds[i]);
        }

        // Forces layoutItems on the next draw, since sizes and offsets belong to the previous item
        // list.
        this.dirty = true;
    }

    public final void close()
    {
        // Clearing menuId makes hasMenu false and the draw methods return at once. reset then sets
        // the indices back to 0, so selectedIndex ends at 0 rather than -1.
        this.state = 3;
        this.menuId = -1;
        this.itemIds = null;
        this.itemLabels = null;
        this.selectedIndex = -1;
        this.reset();
    }

    public final boolean hasMenu()
    {
        return this.menuId != -1;
    }

    /**
     * Measures every label's width and height, sizes the offset array to the window, and sets
     * starting offsets for the animation type. The draw methods pass only maxWidth, where -1 means
     * the screen width.
     */
    private void layoutItems(int left, int top, int maxWidth, int maxHeight, int spacing, int fontId)
    {
        this.dirty = false;
        if (maxWidth == -1)
        {
            maxWidth = Main.GameCanvas.screenWidth;
        }

        this.itemSizes = new int[this.itemIds.length][2];
        // The font is selected before measuring so the sizes match the font used when drawing.
        TextRenderer.selectFont(fontId);

        for (int i = 0; i < this.itemIds.length; ++i)
        {
            this.itemSizes[i][0] = Main.GameCanvas.textRenderer.measureWidth(this.itemLabels[i], maxWidth);
        }

        for (int i = 0; i < this.itemIds.length; ++i)
        {
            this.itemSizes[i][1] = Main.GameCanvas.textRenderer.measureHeight(this.itemLabels[i + this.firstVisibleIndex], maxWidth, 0);
        }

        // totalHeight must be known before drawing, which centres the block by it.
        this.measureTotalHeight(spacing);
        this.itemOffsets = new int[this.visibleCount][2];
        // Each layout restarts the slide from the first row.
        this.animationStep = 0;
        switch (this.animationType)
        {
            case 0:
                break;
            case 1:
                // start every row off screen to the left
                for (int i = 0; i < this.itemOffsets.length; ++i)
                {
                    this.itemOffsets[i][0] -= Main.GameCanvas.screenWidth;
                }
            case 2:
        }

    }

    /**
     * Adds the heights of the visible rows with one spacing after each, then removes the last
     * spacing. Three 12 px rows with spacing 4 give 3 × 16 − 4 = 44.
     */
    private void measureTotalHeight(int spacing)
    {
        this.totalHeight = 0;
        for (int i = this.firstVisibleIndex; i < this.firstVisibleIndex + this.visibleCount; ++i)
        {
            this.totalHeight += this.itemSizes[i][1] + spacing;
        }
        this.totalHeight -= spacing;
    }

    /**
     * Direction 0 moves up and 1 moves down; any other value changes nothing. Returns true only
     * when the selection wraps past either end.
     */
    public final boolean moveSelection(int direction)
    {
        boolean wrapped = false;
        // The window scrolls only when it is shorter than the item list.
        boolean scrolls = this.visibleCount < this.itemIds.length;
        if (direction == 0)
        {
            // Moving up from the window's top row scrolls the window first. With six items and a
            // three-row window at 2, selecting up from 2 puts the window at 1 and the selection at
            // 1.
            if (scrolls && this.firstVisibleIndex > 0 && this.selectedIndex == this.firstVisibleIndex)
            {
                --this.firstVisibleIndex;
            }

            --this.selectedIndex;
            // Wrapping from the first item selects the last one and shows the final page. With six
            // items and a window of three, firstVisibleIndex becomes 3.
            if (this.selectedIndex < 0)
            {
                this.selectedIndex = this.itemIds.length - 1;
                wrapped = true;
                if (scrolls)
                {
                    this.firstVisibleIndex = this.itemIds.length - this.visibleCount;
                } else
                {
                    this.firstVisibleIndex = 0;
                }
            }
        } else if (direction == 1)
        {
            ++this.selectedIndex;
            // Moving past the window's bottom row scrolls down one row while rows remain below.
            // With the window at 0 and three rows visible, going from 2 to 3 moves the window to
            // 1.
            if (scrolls && this.selectedIndex >= this.firstVisibleIndex + this.visibleCount && this.firstVisibleIndex + this.visibleCount < this.itemIds.length)
            {
                ++this.firstVisibleIndex;
            }

            // Wrapping past the last item returns both the selection and the window to the start.
            if (this.selectedIndex >= this.itemIds.length)
            {
                this.selectedIndex = 0;
                this.firstVisibleIndex = this.selectedIndex;
                wrapped = true;
            }
        }

        return wrapped;
    }

    public final int getSelectedId()
    {
        return this.itemIds[this.selectedIndex];
    }

    public final int getSelectedIndex()
    {
        return this.selectedIndex;
    }

    /**
     * Clearing the static image affects every instance until loadMenu or a new instance reloads
     * it. Labels must be rebuilt by updateLabels or loadMenu before the next draw.
     */
    public final void reset()
    {
        this.selectedIndex = 0;
        this.firstVisibleIndex = this.selectedIndex;
        arrowUpImage = null;
        this.itemLabels = null;
    }

    /**
     * The up arrow appears only when items are hidden above the window, and the down arrow only
     * when items are hidden below. top is the top of the text block. Both arrows sit 5 px
     * outside the block and move outward by the shake offset.
     */
    private void drawArrows(Graphics g, int centerX, int top)
    {


        if (visibleCount < itemIds.length && firstVisibleIndex > 0 && arrowUpImage != null)
        {
            Main.GameCanvas.drawImageCentered(g, arrowUpImage, centerX - (arrowUpImage.getWidth() >> 1),
                    top - arrowUpImage.getHeight() - 5 - Main.GameCanvas.shakeOffset, 0);
        }


        if (visibleCount < itemIds.length && firstVisibleIndex + visibleCount < itemIds.length && arrowUpImage != null)
        {
            // The down arrow reuses the up image, drawn through drawImageRegion with mode 3. Its y
            // uses the totalHeight from the latest measureTotalHeight call.
            Main.GameCanvas.drawImageRegion(g, arrowUpImage, centerX - (arrowUpImage.getWidth() >> 1),
                    top + totalHeight + 5 + Main.GameCanvas.shakeOffset, 3, 0);
        }
    }

    public final boolean isOpen()
    {
        return this.state == 1;
    }

    public final boolean isClosed()
    {
        return this.state == 3;
    }

    /**
     * Draws the window's rows centred on centerX, with the block centred vertically on centerY.
     * While open, it marks the selected row with highlightImage on both sides of its text. Nothing
     * is drawn with no menu or when closed.
     */
    public final void drawMenu(Graphics g, Image highlightImage, int centerX, int centerY, int maxWidth, int spacing, int fontId, int fontSize)
    {
        if (menuId == -1 || state == 3)
        {
            return;
        }

        // The call that lays out does not advance the animation, so the slide starts on the
        // following call.
        if (dirty)
        {
            layoutItems(-1, -1, maxWidth, -1, spacing, fontId);
        } else
        {
            updateAnimation();
        }

        // Recomputed on each call so totalHeight matches the spacing passed this time.
        measureTotalHeight(spacing);


        // The shake offset advances at most once per 100 ms. lastTickTime is static, so all menus
        // share this timer.
        if (Main.GameCanvas.currentTime - lastTickTime > 100L)
        {
            lastTickTime = Main.GameCanvas.currentTime;
            Main.GameCanvas.updateShake();
        }

        TextRenderer.selectFont(fontId);
        int highlightHeight = (highlightImage != null) ? highlightImage.getHeight() : 0;
        // The block starts half its height above centerY, and the first row's y offset moves the
        // whole block.
        int drawY = centerY - (totalHeight >> 1);
        drawY += itemOffsets[0][1];


        int startIndex = firstVisibleIndex;
        int endIndex = firstVisibleIndex + visibleCount;

        for (int i = startIndex; i < endIndex; i++)
        {
            boolean isSelected = false;

            if (isOpen() && i == selectedIndex)
            {
                isSelected = true;
                int rowCenterY = drawY + (itemSizes[i][1] >> 1);
                int imgCenterY = rowCenterY - (highlightHeight >> 1);

                if (highlightImage != null)
                {
                    // The left image ends just before the text's left edge and is pushed further
                    // out by the shake offset.
                    int leftArrowX = centerX - (itemSizes[i][0] >> 1) - Main.GameCanvas.shakeOffset - highlightImage.getWidth();
                    Main.GameCanvas.drawImageCentered(g, highlightImage, leftArrowX, imgCenterY, 0);


                    int rightArrowX = centerX + (itemSizes[i][0] >> 1) + Main.GameCanvas.shakeOffset;
                    // The right copy starts just after the text's right edge, drawn through
                    // drawImageRegion with mode 2.
                    Main.GameCanvas.drawImageRegion(g, highlightImage, rightArrowX, imgCenterY, 2, 0);
                }
            }


            int drawX = centerX + itemOffsets[i - firstVisibleIndex][0];
            // The last argument is 1 for the selected row and -1 for the others.
            Main.GameCanvas.textRenderer.drawText(g, itemLabels[i], drawX, drawY, 1, maxWidth, 0, isSelected ? 1 : -1);


            // Each row's vertical offset adds to the gap below it, along with the spacing.
            drawY += itemSizes[i][1] + itemOffsets[i - firstVisibleIndex][1];
            drawY += spacing;
        }


        if (isOpen())
        {

            // Arrows use the block's top without the first row's y offset, and appear only while
            // open.
            drawArrows(g, centerX, centerY - (totalHeight >> 1));
        }
    }

    /**
     * Works like drawMenu, but marks the selected row with a 3 px bar in barColor behind the text
     * instead of side images.
     */
    public final void drawHighlighted(Graphics g, int barColor, int centerX, int centerY, int maxWidth, int spacing, int fontId, int fontSize)
    {
        if (menuId == -1 || state == 3)
        {
            return;
        }


        if (dirty)
        {
            layoutItems(-1, -1, maxWidth, -1, spacing, fontId);
        } else
        {
            updateAnimation();
        }

        measureTotalHeight(spacing);

        if (Main.GameCanvas.currentTime - lastTickTime > 100L)
        {
            lastTickTime = Main.GameCanvas.currentTime;
            Main.GameCanvas.updateShake();
        }

        TextRenderer.selectFont(fontId);

        int startY = centerY - (totalHeight >> 1);
        startY += itemOffsets[0][1];


        for (int i = firstVisibleIndex; i < firstVisibleIndex + visibleCount; i++)
        {
            boolean isSelected = false;

            if (isOpen() && i == selectedIndex)
            {
                isSelected = true;


                // The bar is 3 px tall, starts 1 px above the row's middle, is as wide as the
                // label and moves vertically with the shake offset. The line after it covers its
                // middle pixel row again.
                int lineCenterY = startY + (itemSizes[i][1] >> 1);
                g.setColor(barColor);
                g.fillRect(
                        (centerX - (itemSizes[i][0] >> 1)),
                        lineCenterY - 1 + Main.GameCanvas.shakeOffset,
                        itemSizes[i][0],
                        3
                );
                g.drawLine(
                        (centerX - (itemSizes[i][0] >> 1)),
                        lineCenterY + Main.GameCanvas.shakeOffset,
                        (centerX + (itemSizes[i][0] >> 1)),
                        lineCenterY + Main.GameCanvas.shakeOffset
                );
            }


            int drawX = centerX + itemOffsets[i - firstVisibleIndex][0];
            Main.GameCanvas.textRenderer.drawText(
                    g, itemLabels[i], drawX, startY, 1, maxWidth, 0,
                    isSelected ? 1 : -1
            );


            // Advances by the row height, the row's y offset and the spacing, in the same way as
            // drawMenu.
            startY += itemSizes[i][1];
            startY += itemOffsets[i - firstVisibleIndex][1];
            startY += spacing;
        }

        if (isOpen())
        {
            int arrowCenterY = centerY - (totalHeight >> 1);
            drawArrows(g, centerX, arrowCenterY);
        }


    }

    /**
     * Advances one frame of the slide for the current state. The draw methods call it on every
     * call after the first layout.
     */
    private void updateAnimation()
    {
        switch (this.state)
        {
            case 0:
                switch (this.animationType)
                {
                    case 0:
                    default:
                        break;
                    case 1:
                        // While opening, each row up to animationStep passes its x offset to
                        // moveToward with target 0 and step 10.
                        for (int i = 0; i < this.itemOffsets.length; ++i)
                        {
                            if (i <= this.animationStep && i < this.itemOffsets.length)
                            {
                                this.itemOffsets[i][0] = Main.GameCanvas.moveToward(this.itemOffsets[i][0], 0, 10);
                            }
                        }

                        // A new row joins every 11 calls: the counter goes from 0 to 10, and the
                        // 11th call raises the step. Row 1 starts moving on call 12 and row 2 on
                        // call 23.
                        if (this.animationFrame < 10)
                        {
                            ++this.animationFrame;
                        } else
                        {
                            ++this.animationStep;
                            this.animationFrame = 0;
                        }

                        // Opening ends only when the last row's offset is exactly 0, and then both
                        // counters restart for the closing slide.
                        if (this.itemOffsets[this.itemOffsets.length - 1][0] == 0)
                        {
                            this.state = 1;
                            this.animationStep = 0;
                            this.animationFrame = 0;
                        }
                }
                break;
            case 1:
            default:
                break;
            case 2:
                switch (this.animationType)
                {
                    case 0:
                        // Without row animation the menu closes at once.
                        this.state = 3;
                        break;
                    case 1:
                        for (int i = 0; i < this.itemOffsets.length; ++i)
                        {
                            if (i <= this.animationStep && i < this.itemOffsets.length)
                            {
                                // Closing aims each row one label width past the screen width,
                                // using step 20, and a new row joins every 6 calls.
                                int target = Main.GameCanvas.screenWidth + this.itemSizes[i][0];
                                this.itemOffsets[i][0] = Main.GameCanvas.moveToward(this.itemOffsets[i][0], target, 20);
                            }
                        }

                        if (this.animationFrame < 5)
                        {
                            ++this.animationFrame;
                        } else
                        {
                            ++this.animationStep;
                            this.animationFrame = 0;
                        }

                        // Closing ends once the last row's offset passes the screen width.
                        if (this.itemOffsets[this.itemOffsets.length - 1][0] > Main.GameCanvas.screenWidth)
                        {
                            this.state = 3;
                            this.animationStep = 0;
                            this.animationFrame = 0;
                        }
                    default:
                        break;
                }
                break;
            case 3:
                // A closed menu is cleared through close, which also resets its indices and
                // labels.
                this.close();
        }

    }

    /**
     * Restarts the slide from the first row and enters the closing state. With animation type 0,
     * the next updateAnimation closes at once.
     */
    public final void startSlideOut()
    {
        this.animationStep = 0;
        this.state = 2;
    }
    /**
     * Time of the last shake update, shared by every menu.
     */
    private static long lastTickTime;
    /**
     * Height of the visible block including spacing, set by measureTotalHeight.
     */
    private int totalHeight;
    private static Image arrowUpImage;
}
