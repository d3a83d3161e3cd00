package Main;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.FixedMath;
import unnamed.KeyInput;
import unnamed.MusicPlayer;
import unnamed.Sprite;
import unnamed.TextLines;
import unnamed.TextRenderer;

/**
 * Plays levels through LevelScene.update() and paint() in the order GameCanvas runs them each
 * frame, stepping GameCanvas.currentTime by a frame's 90 ms instead of sleeping.
 */
@RunWith(Host.class)
public class LevelTest
{
	private final GameCanvas canvas = new GameCanvas();
	private final Graphics g = Image.createImage(240, 320).getGraphics();
	private LevelScene scene;
	private int result;

	/** What GameCanvas sets up before it enters a level, then the level's two load steps. */
	private LevelScene enter(int level) throws Exception
	{
		GameCanvas.languageCodes = new int[] {0, 7};
		GameCanvas.textTable = new TextLines("/EN_main.txt");
		GameCanvas.audio = new MusicPlayer();
		Viewport.setScreenSize(GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameCanvas.menu.openMenu(3);
		scene = new LevelScene(level);
		scene.load();
		scene.reload();
		return scene;
	}

	private void frame()
	{
		// Time moves before update, so timed animations see the 90 ms pass.
		GameCanvas.currentTime += 90;
		result = scene.update();
		TextRenderer.flush();
		// Keys are cleared after update, so a press acts in exactly one frame.
		KeyInput.reset();
		scene.paint(g);
	}

	private int get(String field) throws Exception
	{
		return Game.get(scene, field);
	}

	private boolean is(String field) throws Exception
	{
		return ((Boolean) Game.read(scene, field)).booleanValue();
	}

	/** Steps frames until the int field reads the value, failing after a minute of game time. */
	private void until(String field, int value) throws Exception
	{
		// 700 frames of 90 ms is 63 s of game time.
		for (int i = 0; i < 700 && get(field) != value; i++)
		{
			frame();
		}
		assertEquals(field, value, get(field));
	}

	private int[] sequence() throws Exception
	{
		return (int[]) Game.read(scene, "sequence");
	}

	/** Watches the preview and returns the cards in the order they lit up. */
	private int[] watch() throws Exception
	{
		until("state", 1);
		Sprite[] cards = (Sprite[]) Game.read(scene, "cards");
		int[] lit = new int[sequence().length];
		int count = 0;
		int last = -1;
		for (int i = 0; i < 700 && get("state") == 1; i++)
		{
			frame();
			int shown = get("sequenceIndex");
			// sequenceIndex counts the cards shown so far, and 0 means none yet. The card lit is
			// the sequence value minus 1 as an index, and frame 2 is its lit frame.
			if (shown != last && shown > 0)
			{
				assertEquals(2, cards[sequence()[shown - 1] - 1].getFrame());
				lit[count++] = sequence()[shown - 1];
				last = shown;
			}
		}
		assertEquals(2, get("state"));
		// A press before readyForInput would not count as an answer.
		for (int i = 0; i < 100 && !is("readyForInput"); i++)
		{
			frame();
		}
		return lit;
	}

	private void press(int card) throws Exception
	{
		// Card n is the digit key n.
		canvas.keyPressed('0' + card);
		canvas.keyReleased('0' + card);
		frame();
		// Waits until the meter's needle stops moving.
		for (int i = 0; i < 100 && (is("needleUp") || is("needleDown")); i++)
		{
			frame();
		}
	}

	private int meter() throws Exception
	{
		// The hand sprite has two frames per meter unit; a full meter of 12 reads as frame 24 or
		// 25.
		return ((Sprite) Game.read(scene, "handSprite")).getFrame() / 2;
	}

	private int wrong() throws Exception
	{
		int right = sequence()[get("sequenceIndex")];
		// Any card but the expected one: card 1, or card 2 when 1 is expected.
		return right == 1 ? 2 : 1;
	}

	@Test
	public void aRoundPlayedRightFillsTheMeterAndClearsEachStage() throws Exception
	{
		enter(0);
		for (int stage = 0; stage < 3; stage++)
		{
			int[] lit = watch();
			assertArrayEquals(sequence(), lit);
			if (stage == 0)
			{
				// the 0 key is no card: it is ignored
				press(0);
				assertEquals(0, get("sequenceIndex"));
				assertEquals(0, get("targetValue"));
			}
			// each right press adds 12 / length to the meter
			int[] sequence = sequence();
			// Example: a sequence of 4 gives 12 / 4 = 3, stored as toFixed(3).
			int step = FixedMath.divide(FixedMath.toFixed(12), FixedMath.toFixed(sequence.length));
			for (int i = 0; i < sequence.length; i++)
			{
				press(sequence[i]);
				assertEquals((i + 1) * step, get("targetValue"));
			}
			// After every card the meter is full at 12, whatever the length.
			assertEquals(12, meter());
			until("state", 3);
			assertEquals(0, get("outcome"));
			if (stage < 2)
			{
				until("stage", stage + 1);
				until("state", 1);
			}
		}
		// the last stage waits for fire, and the level then reports 5 for the next level
		frame();
		// Result 3 while the last stage waits for fire.
		assertEquals(3, result);
		canvas.keyPressed(Game.FIRE);
		frame();
		assertEquals(5, result);
	}

	@Test
	public void aRoundPlayedWrongShowsTheSequenceAgainThenUsesTheRetryThenFails() throws Exception
	{
		enter(1);
		watch();
		int[] sequence = sequence();
		for (int i = 0; i < 3; i++)
		{
			press(sequence[i]);
		}
		// Level 1 stage 0 has 6 cards, so each right press adds 2: 3 presses make 6.
		assertEquals(6, meter());
		// a wrong press takes twice a right one: 6 - 4, and the sequence is shown again
		press(wrong());
		assertEquals(FixedMath.toFixed(2), get("targetValue"));
		assertEquals(2, meter());
		assertEquals(1, get("state"));
		watch();
		// 2 - 4 empties the meter, which uses the one retry and shows the sequence again.
		press(wrong());
		assertEquals(0, meter());
		assertTrue(is("retryUsed"));
		assertEquals(1, get("state"));
		watch();
		// An empty meter with the retry used fails the round: outcome 2, then state 4 and result
		// 4.
		press(wrong());
		assertEquals(2, get("outcome"));
		until("state", 4);
		frame();
		assertEquals(4, result);
	}

	@Test
	public void anEmptyMeterOnTheFirstStageOnlyRestartsTheRound() throws Exception
	{
		enter(0);
		int[] sequence = null;
		for (int round = 0; round < 3; round++)
		{
			watch();
			if (sequence != null)
			{
				assertArrayEquals(sequence, sequence());
			}
			sequence = sequence();
			press(wrong());
			assertEquals(0, meter());
			assertEquals(1, get("state"));
			assertFalse(is("retryUsed"));
		}
	}

	@Test
	public void sequenceLengthDependsOnLevelAndStage() throws Exception
	{
		// Rows are levels 0 to 4, columns stages 0 to 2.
		int[][] lengths = {{4, 5, 6}, {6, 6, 8}, {6, 6, 8}, {8, 8, 10}, {8, 8, 15}};
		for (int level = 0; level < 5; level++)
		{
			for (int stage = 0; stage < 3; stage++)
			{
				enter(level);
				// Written before the first frame, which builds the sequence for that stage.
				Game.write(scene, "stage", new Integer(stage));
				frame();
				assertEquals(lengths[level][stage], sequence().length);
				// Unloaded before the next enter.
				scene.unload();
			}
		}
	}
}
