package Main;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import unnamed.PagedMenu;

/**
 * One run of the game from a first start with nothing stored, played with keys: each test goes
 * on from where the one before it left the game.
 */
@RunWith(Host.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FirstStartTest
{
	/**
	 * Static, because JUnit makes a new instance for each test and every test goes on with the
	 * game the one before it left.
	 */
	private static GameCanvas game;
	private static final PagedMenu menu = GameCanvas.menu;

	static byte[] stored() throws Exception
	{
		// Opened with false, so a missing store throws instead of being created empty.
		RecordStore store = RecordStore.openRecordStore("touchMeConf", false);
		try
		{
			return store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
		} finally
		{
			// Closed even when reading fails, so every open here has its close.
			store.closeRecordStore();
		}
	}

	/** Waits for the main menu to be open and ready for keys. */
	static void awaitMenu(GameCanvas game) throws Exception
	{
		Game.await(game, "state", 5);
		Game.await(game, "subState", 0);
		// State 5 and sub state 0 come before the menu takes keys; it is ready only once it is
		// open and no sub state change is pending (-1). The wait is bounded to 100 frames.
		for (int i = 0; i < 100 && !(menu.isOpen() && Game.get(game, "pendingSubState") == -1); i++)
		{
			Game.frames(1);
		}
		assertTrue(menu.isOpen());
	}

	/** Waits for the title's intro to play through, then presses the key and waits for the menu. */
	static void leaveTitle(GameCanvas game, int key) throws Exception
	{
		// Waits at most 100 frames for the intro, then presses anyway.
		for (int i = 0; i < 100 && ((Boolean) Game.read(game, "waitingForAnimation")).booleanValue(); i++)
		{
			Game.frames(1);
		}
		Game.press(key);
		awaitMenu(game);
	}

	/** Moves the main menu's selection down to the item and fires it. */
	static void choose(int id) throws Exception
	{
		// The main menu has six items and the selection wraps, so six presses of DOWN reach any of
		// them.
		for (int i = 0; i < 6 && menu.getSelectedId() != id; i++)
		{
			Game.press(Game.DOWN);
		}
		assertEquals(id, menu.getSelectedId());
		Game.press(Game.FIRE);
	}

	/**
	 * Plays from the main menu into the first level, puts that level at the cleared last stage of
	 * the given level, where it waits for fire, and fires.
	 */
	static void clearLevel(GameCanvas game, int levelIndex) throws Exception
	{
		// 15 is the first item, the one labelled Play.
		choose(15);
		Game.await(game, "subState", 5);
		Game.press(Game.FIRE);
		Game.await(game, "state", 7);
		LevelScene level = (LevelScene) Game.read(game, "levelScene");
		// Written once state 7 holds the new level. Stage 2 is the last of three, outcome 0 a
		// cleared stage, and state 3 the wait for fire, so no stage is played.
		Game.write(level, "levelIndex", new Integer(levelIndex));
		Game.write(level, "stage", new Integer(2));
		Game.write(level, "outcome", new Integer(0));
		Game.write(level, "state", new Integer(3));
		Game.press(Game.FIRE);
	}

	static String[] labels() throws Exception
	{
		return (String[]) Game.read(menu, "itemLabels");
	}

	@Test
	public void a1_firstStartShowsTheLogoThenTheLanguageMenu() throws Exception
	{
		// The game is started only here, so a1 must sort first under NAME_ASCENDING.
		game = Game.start();
		Game.await(game, "state", 1);
		assertNotNull(Game.read(game, "logoImage"));
		Game.await(game, "state", 2);
		assertArrayEquals(new String[] {"English", "Русский"}, labels());
	}

	@Test
	public void a2_choosingALanguageLoadsItsTableAndSavesIt() throws Exception
	{
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.await(game, "state", 3);
		assertEquals("Играть", GameCanvas.getText(13));
		// The first stored byte is the language index; DOWN moved to the second entry, index 1.
		assertEquals(1, stored()[0]);
	}

	@Test
	public void a3_noAtTheSoundQuestionTurnsSoundOff() throws Exception
	{
		// Set on first, so the assert shows that No turned it off.
		GameCanvas.soundOn = true;
		Game.press(Game.LEFT_SOFT);
		Game.await(game, "state", 4);
		assertFalse(GameCanvas.soundOn);
	}

	@Test
	public void a4_aKeyAfterTheTitleIntroOpensTheScrollingMainMenu() throws Exception
	{
		// Any key leaves the title; a digit is used here and FIRE in StoredSettingsTest.
		leaveTitle(game, '7');
		assertArrayEquals(new int[] {15, 21, 16, 17, 18, 20}, (int[]) Game.read(menu, "itemIds"));
		assertEquals(3, Game.get(menu, "visibleCount"));
		// past the third row the window scrolls; past either end the selection wraps
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		// Three presses from index 0 reach index 3 (id 17), and the three-row window starts at 1.
		assertEquals(17, menu.getSelectedId());
		assertEquals(1, Game.get(menu, "firstVisibleIndex"));
		Game.press(Game.UP);
		Game.press(Game.UP);
		Game.press(Game.UP);
		Game.press(Game.UP);
		// Four presses up from index 3 pass 0 and wrap to the last item (id 20); the window then
		// shows the last three, from 3.
		assertEquals(20, menu.getSelectedId());
		assertEquals(3, Game.get(menu, "firstVisibleIndex"));
		Game.press(Game.DOWN);
		assertEquals(15, menu.getSelectedId());
		assertEquals(0, Game.get(menu, "firstVisibleIndex"));
	}

	@Test
	public void a5_theSoundItemSwitchesSoundAndItsLabel() throws Exception
	{
		// Sound is off after a3, so firing the item turns it on; the item sits at index 2 of the
		// labels.
		choose(16);
		assertTrue(GameCanvas.soundOn);
		assertEquals("Звук:Да", labels()[2]);
		// the menu music is asked for as a looping track
		assertTrue(((Boolean) Game.read(unnamed.MusicPlayer.class, "loop")).booleanValue());
		Game.press(Game.FIRE);
		assertFalse(GameCanvas.soundOn);
		assertEquals("Звук:Нет", labels()[2]);
	}

	@Test
	public void a6_theLanguageItemLoadsAndSavesTheOtherTable() throws Exception
	{
		choose(17);
		Game.await(game, "subState", 2);
		// The language menu opens on its own after sub state 2, and FIRE before it is open would
		// be lost.
		for (int i = 0; i < 100 && !menu.isOpen(); i++)
		{
			Game.frames(1);
		}
		Game.press(Game.FIRE);
		awaitMenu(game);
		assertEquals("Play", GameCanvas.getText(13));
		assertEquals("Play", labels()[0]);
		// Byte 0 now holds 0, the English table chosen just above.
		assertEquals(0, stored()[0]);
	}

	@Test
	public void a7_helpOpensFromTheMenuAndBackReturns() throws Exception
	{
		choose(18);
		Game.await(game, "subState", 1);
		Game.press(Game.LEFT_SOFT);
		awaitMenu(game);
	}

	@Test
	public void a8_clearingALevelStartsTheNextAndUnlocksItsGallerySlot() throws Exception
	{
		// Levels count from 0, so clearing level 0 makes one cleared level and starts level 1.
		clearLevel(game, 0);
		Game.await(game, "state", 7);
		assertEquals(1, Game.get(game, "levelCount"));
		assertEquals(1, Game.get(GameCanvas.class, "maxLevel"));
		assertEquals(1, Game.get(Game.read(game, "levelScene"), "levelIndex"));
	}

	@Test
	public void a9_exitAsksThenBackReturnsAndFireSavesAndEndsTheGame() throws Exception
	{
		LevelScene level = (LevelScene) Game.read(game, "levelScene");
		Game.await(level, "state", 1);
		// RIGHT_SOFT pauses; UP from Continue wraps to Quit, the last pause item.
		Game.press(Game.RIGHT_SOFT);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		awaitMenu(game);
		// 20 is the exit item; the first time LEFT_SOFT answers the question and goes back to the
		// menu.
		choose(20);
		Game.await(game, "subState", 4);
		Game.press(Game.LEFT_SOFT);
		awaitMenu(game);
		choose(20);
		Game.await(game, "subState", 4);
		// Deleted before FIRE, so the record read below can only be the one written on exit.
		RecordStore.deleteRecordStore("touchMeConf");
		Game.press(Game.FIRE);
		// The MIDlet ends on another thread; this polls every 100 ms, for about ten seconds at
		// most.
		for (int i = 0; i < 100 && org.microemu.MIDletBridge.getCurrentMIDlet() == TouchMeMidlet.gameMidlet; i++)
		{
			Thread.sleep(100);
		}
		assertNotSame(TouchMeMidlet.gameMidlet, org.microemu.MIDletBridge.getCurrentMIDlet());
		assertArrayEquals(new byte[] {0, 0, 0, 1}, stored());
	}
}
