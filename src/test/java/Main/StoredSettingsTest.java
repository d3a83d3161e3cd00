/*
 * Writes a settings record first, then starts the game over it and checks that the settings are
 * read back, that the sound question works, and that the gallery, story, pause menu and final
 * diploma can be reached with keys. The tests share one running game through the static game
 * field, so they must run in name order. b3 to b6 use FirstStartTest's helpers to wait for the
 * menu, pick items and clear a level.
 */
package Main;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import unnamed.Sprite;

/**
 * One run of the game started over settings stored by an earlier run (Russian, hints and sound
 * on, one level cleared), played with keys: each test goes on from where the one before it left.
 */
@RunWith(Host.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoredSettingsTest
{
	/**
	 * Set by b1 and used by every later test; the game keeps running between tests.
	 */
	private static GameCanvas game;

	@Test
	public void b1_storedSettingsAreReadBackAndSkipTheLanguageMenu() throws Exception
	{
		// The record is added before Game.start(), so the game's first read finds it.
		RecordStore store = RecordStore.openRecordStore("touchMeConf", true);
		store.addRecord(new byte[] {1, 1, 1, 1}, 0, 4);
		store.closeRecordStore();
		game = Game.start();
		Game.await(game, "state", 1);
		// State 2 is the language menu; the stored language must skip it, so the game may never
		// head there.
		while (Game.get(game, "state") < 3)
		{
			assertTrue(Game.get(game, "pendingState") != 2);
			Game.frames(1);
		}
		Game.await(game, "state", 3);
		assertEquals(1, Game.get(GameCanvas.class, "languageIndex"));
		assertEquals("Играть", GameCanvas.getText(13));
		assertTrue(GameCanvas.hintsOn);
		assertTrue(GameCanvas.soundOn);
		assertEquals(1, Game.get(GameCanvas.class, "maxLevel"));
	}

	@Test
	public void b2_yesAtTheSoundQuestionTurnsSoundOnAndAsksForTheMenuMusic() throws Exception
	{
		// Cleared first so that a true value can only come from the right soft key.
		GameCanvas.soundOn = false;
		Game.press(Game.RIGHT_SOFT);
		Game.await(game, "state", 4);
		assertTrue(GameCanvas.soundOn);
		Game.frames(2);
		// Two frames let the game act on its sound request; pendingSound is then false and the
		// music is asked to loop.
		assertFalse(((Boolean) Game.read(GameCanvas.class, "pendingSound")).booleanValue());
		assertTrue(((Boolean) Game.read(unnamed.MusicPlayer.class, "loop")).booleanValue());
	}

	@Test
	public void b3_theGalleryOpensAnUnlockedPictureButNotALockedOne() throws Exception
	{
		FirstStartTest.leaveTitle(game, Game.FIRE);
		FirstStartTest.choose(21);
		Game.await(game, "subState", 6);
		Game.press(Game.FIRE);
		Sprite picture = (Sprite) Game.read(game, "pictureAnimation");
		assertNotNull(picture);
		// One level is cleared, so the first picture opens; fire steps its frames to 2, and it
		// stays there on a third press.
		for (int frame = 1; frame <= 3; frame++)
		{
			Game.press(Game.FIRE);
			assertEquals(Math.min(frame, 2), picture.getFrame());
		}
		Game.press(Game.LEFT_SOFT);
		assertNull(Game.read(game, "pictureAnimation"));
		// The next slot is locked, so fire opens no picture.
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertNull(Game.read(game, "pictureAnimation"));
		Game.press(Game.LEFT_SOFT);
		FirstStartTest.awaitMenu(game);
	}

	@Test
	public void b4_playScrollsTheStoryThenFireStartsTheFirstLevel() throws Exception
	{
		FirstStartTest.choose(15);
		Game.await(game, "subState", 5);
		// Taken before three frames pass; the story scrolls upward, so scrollY must fall below it.
		int top = Game.get(game, "scrollY");
		Game.frames(3);
		assertTrue(Game.get(game, "scrollY") < top);
		Game.press(Game.FIRE);
		Game.await(game, "state", 7);
		LevelScene level = (LevelScene) Game.read(game, "levelScene");
		assertEquals(0, Game.get(level, "levelIndex"));
		assertEquals(0, Game.get(level, "stage"));
	}

	@Test
	public void b5_theRightSoftKeyPausesALevelWithContinueSoundAndQuit() throws Exception
	{
		LevelScene level = (LevelScene) Game.read(game, "levelScene");
		Game.await(level, "state", 1);
		// State 6 is the pause menu; fire on its first item returns to play in state 1.
		Game.press(Game.RIGHT_SOFT);
		assertEquals(6, Game.get(level, "state"));
		Game.press(Game.FIRE);
		assertEquals(1, Game.get(level, "state"));
		Game.press(Game.RIGHT_SOFT);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertFalse(GameCanvas.soundOn);
		// In the pause menu the sound item is the second, which is index 1.
		assertEquals("Звук:Нет", FirstStartTest.labels()[1]);
		assertEquals(6, Game.get(level, "state"));
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		FirstStartTest.awaitMenu(game);
	}

	@Test
	public void b6_clearingTheLastLevelShowsTheDiplomaAndBackReturnsToTheMenu() throws Exception
	{
		// Clears level index 4, which puts the game in state 8 with the diploma image loaded.
		FirstStartTest.clearLevel(game, 4);
		Game.await(game, "state", 8);
		assertNotNull(Game.read(game, "diplomaImage"));
		Game.frames(3);
		Game.press(Game.LEFT_SOFT);
		FirstStartTest.awaitMenu(game);
	}
}
