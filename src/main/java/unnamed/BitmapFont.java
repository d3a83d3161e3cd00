/*
 * Draws text from a grid of glyph cells in a single image. The constructor loads the image and
 * builds a width table indexed by character code. getGlyphRect lazily works out where each glyph
 * sits in the image. stepBlink and stepWobble move per-font animation counters forward, but only
 * after signalTick has set a flag shared by every instance and more than 50 ms have passed since
 * the shared lastTick.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import Main.GameCanvas;

public final class BitmapFont 
{
	private Image image;
	
	private String charset;
	private int charsPerRow;
	private int cellWidth;
	private int cellHeight;
	private int[][] glyphOffsets;
	private int charSpacing;
	private int leading;
	private int spaceWidth;
	
	public Font font = null;
	private int[] charWidths;
	private int[][] glyphRects;
	
	private static long lastTick = GameCanvas.currentTime;

	private boolean blinkUp = false;
	private int blinkValue;
	private boolean wobbleUp = false;
	private boolean wobbleUp2 = false;
	private int wobbleValue = 0;
	private int wobbleOutput;
	private static boolean tickReady;
	
	private void computeWidths()
	{
		char maxValue = 0;
		int len = charset.length();
		
		for (int i = 0; i < len; i++)
		{
			if (charset.charAt(i) > maxValue) {
				maxValue = charset.charAt(i);
			}
		}
		// The table is sized to the highest character code plus one so it can be indexed directly
		// by a char; codes not in charset keep width 0.
		charWidths = new int[maxValue+1];
		char curChar = 'a';
		
		for (int i = 0; i < len; i++)
		{
			try
			{
				curChar = charset.charAt(i);
				// Width is the cell minus its left and right trim, for example cellWidth 10 with
				// offsets {2,1} gives 7; when glyphOffsets has fewer rows than charset, the first
				// catch runs and that width stays 0.
				charWidths[curChar] = cellWidth - glyphOffsets[i][0] - glyphOffsets[i][1];
			}
			catch (ArrayIndexOutOfBoundsException ex)
			{
				System.out.println("error en " + curChar + ", no esta definido en mapeo de achos");
			}
			catch (Exception e)
			{
				System.out.println("maxValue "+(int)maxValue);
				System.out.println("error en " + curChar + " con un valor de "+ (int)curChar);
			}
		}
		
	}
	
	public BitmapFont(String image, String charset, int cellPaddingX, int charsPerRow, int cellWidth, int cellHeight, int[][]glyphOffsets, int charSpacing, int leading, int spaceWidth)
	{
		font = null;
		this.charset = charset;
		this.charsPerRow = charsPerRow;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.glyphOffsets = glyphOffsets;
		this.charSpacing = charSpacing;
		this.leading = leading;
		this.spaceWidth = spaceWidth;
		
		try 
		{
			// If loading fails, the exception is swallowed and image stays null.
			this.image = Image.createImage(image);
		} 
		catch (Exception e) {}
		
		// This must run after charset, cellWidth and glyphOffsets are assigned, because
		// computeWidths reads them.
		computeWidths();
	}
	
	public final int getCellHeight()
	{
		return cellHeight;
	}
	
	public final int getCharSpacing()
	{
		return charSpacing;
	}
	
	public final int getSpaceWidth()
	{
		return spaceWidth;
	}
	
	public final int getLineHeight()
	{
		return cellHeight + leading;
	}
	
	public final Image getImage()
	{
		return image;
	}
	
	public final int getCharWidth(char chr)
	{
		if( chr == ' ' )
			return spaceWidth;
		// Characters above the table throw and fall back to the full cellWidth.
		try{
			return charWidths[chr];
		}catch(Exception exc){}
		return cellWidth;
	}
	
	/**
	 * getGlyphRect has to build its table before release, because building it reads charset and
	 * glyphOffsets.
	 */
	public final void release()
	{
		this.glyphOffsets = null;
		this.charset = null;
		this.image = null;
	}

	public final int[] getGlyphRect(char chr)
	{
		if( chr == ' ' )
			return null;
		
		// the glyph positions inside the image are built on first use
		if( glyphRects == null )
		{
			// Each entry is an {x, y} source position, indexed by character code like charWidths.
			glyphRects = new int[charWidths.length][2];
			int column = 0, x = 0, y = 0;
			for( int i = 0; i < charset.length(); i++ )
			{
				int offs = this.glyphOffsets[i][0];
				char ch2 = charset.charAt(i);
				// Glyphs run row by row, charsPerRow to a row, and x is shifted by the glyph's
				// left trim; for example, with 4 per row, cell 10x12 and index 5, x is 10 plus the
				// trim and y is 12.
				glyphRects[ch2][0] = x + offs;
				glyphRects[ch2][1] = y;
				x += cellWidth;
				column++;
				if( column >= charsPerRow )
				{
					column=0;
					x = 0;
					y+=cellHeight;
				}
			}
		}
		try
		{
			// Codes above the table return null; codes inside the table but not in charset return
			// {0,0}.
			return glyphRects[chr];
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	public final boolean usesSystemFont()
	{
		return false;
	}

	/**
	 * Starting from 0 the value climbs to 5, then falls back to 1, pausing one tick at each end;
	 * other calls just return the current value.
	 */
	public final int stepBlink( boolean lineStart )
	{
		if( lineStart && tickReady )
		{
			tickReady = false;
			if( GameCanvas.currentTime - lastTick > 50 )
			{
				lastTick = GameCanvas.currentTime;
				if( blinkUp )
				{
					if( blinkValue >= 5 )
						blinkUp = false;
					else 
						blinkValue++;
				}
				else if( blinkValue <= 1 )
					blinkUp = true;
				else
					blinkValue--;
			}
		}
		return blinkValue;
	}
	
	public final int getBlinkValue()
	{
		return blinkValue;
	}
	
	/**
	 * On a line-start tick, wobbleValue swings between -3 and 3 and is copied to wobbleOutput;
	 * every other call moves wobbleOutput one step from that copy, so successive characters form a
	 * wave, for example 0, 1, 2, 3, 3, 2.
	 */
	public final int stepWobble( boolean lineStart )
	{
		if( lineStart && tickReady )
		{
			tickReady = false;
			if( GameCanvas.currentTime - lastTick > 50 )
			{
				lastTick = GameCanvas.currentTime;
				
				if( wobbleUp )
				{
					if( wobbleValue > -3 ) 
						wobbleValue--;
					else 
						wobbleUp = false;
				}
				else if( wobbleValue < 3 ) 
					wobbleValue++;
				else 
					wobbleUp = true;
			}
			// The copy is taken on every line start that consumes the flag, even when 50 ms have
			// not yet passed.
			wobbleOutput = wobbleValue;
			wobbleUp2 = wobbleUp;
		}
		else
		{
			if( wobbleUp2 )
			{
				if( wobbleOutput > -3 ) 
					wobbleOutput--;
				else
					wobbleUp2 = false;
			}
			else if( wobbleOutput < 3 ) 
				wobbleOutput++;
			else 
				wobbleUp2 = true;
		}
		return wobbleOutput;
	}
	
	public static void signalTick()
	{
		// Only the first stepBlink or stepWobble call with lineStart, on any font, consumes this
		// flag.
		tickReady = true;
	}
}
