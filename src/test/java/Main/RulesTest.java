/*
 * Checks, one by one, the pieces the screens build on: fixed-point maths, key flags, the scrolling
 * menu, text tables and wrapping, sprite sheets and sprite timing, colour and value helpers, and
 * the fade. Each test sets up what it needs, mostly in the static state that GameCanvas and its
 * helpers share. The host loader gives the tests the same classes as the game. Tests that press
 * keys clear KeyInput with reset() afterwards, because those flags are static and would otherwise
 * carry into the next test.
 */
package Main;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.FixedMath;
import unnamed.KeyInput;
import unnamed.PagedMenu;
import unnamed.Sprite;
import unnamed.SpriteSheet;
import unnamed.TextLines;
import unnamed.TextRenderer;

/** The rules that the game's screens rest on, one test for each part. */
@RunWith(Host.class)
public class RulesTest
{
	/**
	 * Built only so that its keyPressed handler can feed KeyInput, as it does in the game.
	 */
	private final GameCanvas canvas = new GameCanvas();

	@Test
	public void fixedMathRoundsDividesMultipliesAndThrowsOnOverflow()
	{
		// These asserts show that 4096 is one: toInt(6144) gives 2 and toInt(-6144) gives -2, so
		// halves round away from zero, while 6143 stays below the half and gives 1.
		assertEquals(2, FixedMath.toInt(6144));
		assertEquals(-2, FixedMath.toInt(-6144));
		assertEquals(-1, FixedMath.toInt(-4096));
		assertEquals(1, FixedMath.toInt(6143));
		assertEquals(6144, FixedMath.divide(6144, 4096));
		// 12 divided by 4 is 3, which is 3 * 4096 = 12288; 8192 / 2048 gives 4, which is 16384.
		assertEquals(12288, FixedMath.divide(FixedMath.toFixed(12), FixedMath.toFixed(4)));
		assertEquals(16384, FixedMath.divide(8192, 2048));
		assertEquals(-16384, FixedMath.divide(-8192, 2048));
		assertEquals(12288, FixedMath.multiply(8192, 6144));
		// 1.5 * 1.5 = 2.25, which is 9216.
		assertEquals(9216, FixedMath.multiply(6144, 6144));
		assertEquals(-9216, FixedMath.multiply(-6144, 6144));
		try
		{
			// About 1000.5 squared is far past the int range, so the product must throw rather
			// than wrap.
			FixedMath.multiply(FixedMath.toFixed(1000) + 2048, FixedMath.toFixed(1000) + 2048);
			fail("no overflow");
		} catch (ArithmeticException expected)
		{
		}
	}

	@Test
	public void keysActOncePerFrameWhateverTheirSignAndOnlyOneDigitPolls()
	{
		// Key 7 and key -7 set different flags: 7 gives right soft, while -7 gives select and
		// neither right soft nor any-key.
		canvas.keyPressed(7);
		assertTrue(KeyInput.isRightSoftPressed());
		KeyInput.reset();
		canvas.keyPressed(-7);
		assertTrue(KeyInput.isSelectPressed());
		assertFalse(KeyInput.isRightSoftPressed());
		assertFalse(KeyInput.isAnyPressed());
		KeyInput.reset();
		assertFalse(KeyInput.isAnyPressed());
		// A single digit polls once as its number and then reads -1; two digits in one frame, or a
		// non-digit such as fire, poll as -1.
		canvas.keyPressed('3');
		assertEquals(3, KeyInput.pollKeyCode());
		assertEquals(-1, KeyInput.pollKeyCode());
		KeyInput.reset();
		canvas.keyPressed('3');
		canvas.keyPressed('4');
		assertEquals(-1, KeyInput.pollKeyCode());
		KeyInput.reset();
		canvas.keyPressed(Game.FIRE);
		assertEquals(-1, KeyInput.pollKeyCode());
		KeyInput.reset();
	}

	@Test
	public void theMenuScrollsItsWindowWrapsShowsOnOffLabelsAndCloses() throws Exception
	{
		// updateLabels reads its text through the language table, so the table is loaded first.
		GameCanvas.languageCodes = new int[] {0, 7};
		GameCanvas.textTable = new TextLines("/EN_main.txt");
		PagedMenu menu = new PagedMenu();
		menu.openMenu(2);
		// The first three moves down stay inside the list, so moveSelection returns false, and the
		// three-row window follows to start at 1.
		for (int i = 0; i < 3; i++)
		{
			assertFalse(menu.moveSelection(1));
		}
		assertEquals(1, Game.get(menu, "firstVisibleIndex"));
		menu.moveSelection(1);
		menu.moveSelection(1);
		// The sixth move runs past the last of six items and wraps, so it returns true and the
		// window goes back to 0.
		assertTrue(menu.moveSelection(1));
		assertEquals(0, Game.get(menu, "firstVisibleIndex"));
		assertTrue(menu.moveSelection(0));
		assertEquals(20, menu.getSelectedId());
		// Wrapping up from the first item lands on the last id, 20, with the window at 6 - 3 = 3.
		assertEquals(3, Game.get(menu, "firstVisibleIndex"));
		GameCanvas.soundOn = true;
		menu.updateLabels();
		assertEquals("Sound:Yes", ((String[]) Game.read(menu, "itemLabels"))[2]);
		GameCanvas.soundOn = false;
		menu.updateLabels();
		assertEquals("Sound:No", ((String[]) Game.read(menu, "itemLabels"))[2]);
		Graphics g = Image.createImage(240, 320).getGraphics();
		// Draws one frame before and one after startSlideOut; the menu must read as closed after
		// that second draw.
		menu.openMenu(3);
		menu.drawMenu(g, null, 120, 160, 0, 0, 0, 1);
		menu.startSlideOut();
		menu.drawMenu(g, null, 120, 160, 0, 0, 0, 1);
		assertTrue(menu.isClosed());
	}

	@Test
	public void textLinesDropCarriageReturnsAndGiveNullForEmptyLines() throws Exception
	{
		// Outside the host as well, where the class that asks decides where the lookup goes.
		Class<?> plain = Class.forName("unnamed.TextLines", true, ClassLoader.getSystemClassLoader());
		assertEquals("one", plain.getMethod("getLine", int.class).invoke(plain.getConstructor(String.class).newInstance("/crlf.txt"), 0));
		TextLines lines = new TextLines("/crlf.txt");
		assertEquals("one", lines.getLine(0));
		// The empty second line reads as null, and the carriage returns are gone from "one" and
		// "three".
		assertNull(lines.getLine(1));
		assertEquals("three", lines.getLine(2));
		// An index past the end gives this fixed message rather than throwing.
		assertEquals("error al leer linea 75", lines.getLine(75));
	}

	@Test
	public void textWrapsToItsWidthBreaksAtBackslashNAndSwitchesFontAtCaret()
	{
		TextRenderer.selectFont(0);
		// One line is offsets[3] high; each further line adds offsets[5] of spacing.
		int line = Positions.smallOffsets[3];
		int advance = line + Positions.smallOffsets[5];
		assertEquals(line, GameCanvas.textRenderer.measureHeight("word word", 200, 0));
		// A 40-pixel width cannot fit "word word" on one line, so it wraps to two.
		assertEquals(advance + line, GameCanvas.textRenderer.measureHeight("word word", 40, 0));
		// In source, "\\n" is a backslash followed by n, which the renderer treats as a line
		// break.
		assertEquals(advance + line, GameCanvas.textRenderer.measureHeight("word\\nword", 200, 0));
		assertEquals(line, GameCanvas.textRenderer.measureHeight("word ^word^", 200, 0));
		// The carets switch font while measuring, but the selected font is back at 0 once
		// measuring ends.
		assertEquals(0, TextRenderer.getFontIndex());
	}

	@Test
	public void theShippedSpriteFilesParseAndAShortOneThrows()
	{
		String[] files = {"/titleEn.anu", "/titleRu.anu", "/girl0.anu", "/girl1.anu", "/girl2.anu", "/girl3.anu",
			"/girl4.anu", "/buttom.anu", "/ballsNumbers.anu", "/fondoBarra.anu", "/slotsEnergia.anu"};
		int[] animations = {3, 3, 3, 3, 3, 3, 3, 3, 1, 5, 26};
		for (int i = 0; i < files.length; i++)
		{
			// animationRanges holds two entries for each animation: a file with 3 animations has
			// 6.
			assertEquals(files[i], 2 * animations[i], SpriteSheet.load(null, files[i]).animationRanges.length);
		}
		try
		{
			SpriteSheet.load(null, "/short.anu");
			fail("a short file loaded");
		} catch (Exception expected)
		{
		}
	}

	@Test
	public void aFrameWaitsItsDurationAndAnInterruptReturnsToTheSavedAnimation()
	{
		// A card sprite in slot 5, placed at 0,0; the last argument gives the pool size.
		Sprite card = new Sprite(5, "/animacionBoton_0.png", "/buttom.anu", 0, 0, ImageAssets.resourceCount);
		card.setFrame(0);
		card.playInterrupt(2);
		card.advance();
		// Time moves only through GameCanvas.currentTime, so the test steps it by hand.
		GameCanvas.currentTime += 500;
		card.advance();
		assertEquals(2, card.getFrame());
		GameCanvas.currentTime += 200;
		card.advance();
		assertEquals(2, card.getFrame());
		assertTrue(card.isInterrupting());
		// With the interrupt animation over, the next advance goes back to the saved frame 0 and
		// ends the interrupt.
		card.advance();
		assertEquals(0, card.getFrame());
		assertFalse(card.isInterrupting());
	}

	@Test
	public void aLineRunsFromItsElementToItsEndPointAtTheSpritePosition() throws Exception
	{
		// Uses the last pool slot, and writes the sheet's sequences and lines by hand so that the
		// sprite draws one red line.
		int slot = ImageAssets.resourceCount - 1;
		Sprite sprite = new Sprite(slot, "/animacionBoton_0.png", "/buttom.anu", 100, 50, ImageAssets.resourceCount);
		SpriteSheet sheet = ((SpriteSheet[]) Game.read(Sprite.class, "pool"))[slot];
		sheet.sequences = new short[] {0, 10, 20, 5};
		sheet.lines = new int[] {30, 40, 0xFF0000};
		Game.write(sheet, "sequenceRanges", new short[] {0, 4});
		Game.write(sprite, "sequence", 0);
		sprite.reset();
		Image image = Image.createImage(240, 320);
		sprite.draw(image.getGraphics());
		int[] start = new int[1], end = new int[1];
		// The element's offset 10,20 plus the position 100,50 puts the start at 110,70; the end
		// point 30,40 plus the position gives 130,90.
		image.getRGB(start, 0, 1, 110, 70, 1, 1);
		image.getRGB(end, 0, 1, 130, 90, 1, 1);
		assertEquals(0xFF0000, start[0] & 0xFFFFFF);
		assertEquals(0xFF0000, end[0] & 0xFFFFFF);
	}

	@Test
	public void coloursBlendAndValuesMoveTowardATargetWithoutPassingIt()
	{
		// 25 percent of the way from black to white is 255 * 25 / 100 = 63.75, which truncates to
		// 0x3F in each channel.
		assertEquals(0x3F3F3F, GameCanvas.blendColor(0x000000, 0xFFFFFF, 25));
		assertEquals(0x123456, GameCanvas.blendColor(0x123456, 0xFFFFFF, 0));
		assertEquals(0xFFFFFF, GameCanvas.blendColor(0x123456, 0xFFFFFF, 100));
		assertEquals(10, GameCanvas.moveToward(0, 100, 10));
		assertEquals(100, GameCanvas.moveToward(95, 100, 10));
		// The step moves the value toward the target in either direction and stops at it: 5 by 20
		// toward -5 gives -5, not -15.
		assertEquals(-5, GameCanvas.moveToward(5, -5, 20));
		assertEquals(7, GameCanvas.moveToward(7, 7, 3));
	}

	@Test
	public void aFadeOutEndsOnItsSixteenthCall()
	{
		Graphics g = Image.createImage(240, 320).getGraphics();
		for (int i = 1; i < 16; i++)
		{
			assertFalse(Viewport.fadeOut(g, 0));
		}
		assertTrue(Viewport.fadeOut(g, 0));
		// After it reports done, the fade starts over, so the seventeenth call reads false.
		assertFalse(Viewport.fadeOut(g, 0));
	}
}
