package Main;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Assert;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;

/**
 * Drives the running game for a test: starts the MIDlet the way the host's launcher does, and
 * hands each key press to GameCanvas's key handlers right after a frame is painted, so that the
 * next frame's update reads it.
 */
final class Game implements DisplayRepaintListener
{
	static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * Guards frames and pendingKey, which the painting thread and the test thread share.
	 */
	private static final Object lock = new Object();
	private static int frames;
	private static int pendingKey;

	static GameCanvas start() throws Exception
	{
		Common host = (Common) MIDletBridge.getMicroEmulator();
		// emulatorContext and startMidlet are private to Common, so both are reached by
		// reflection.
		Field context = Common.class.getDeclaredField("emulatorContext");
		context.setAccessible(true);
		((EmulatorContext) context.get(host)).getDisplayComponent().addDisplayRepaintListener(new Game());
		Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
		start.setAccessible(true);
		start.invoke(host, TouchMeMidlet.class, MIDletBridge.getMIDletAccess());
		return TouchMeMidlet.game_Canvas;
	}

	public void repaintInvoked(MutableImage image)
	{
		synchronized (lock)
		{
			frames++;
			// Delivered on the painting thread right after a paint, so a key never lands partway
			// through a frame.
			if (pendingKey != 0)
			{
				// Press and release together, so each press() is one complete key event.
				TouchMeMidlet.game_Canvas.keyPressed(pendingKey);
				TouchMeMidlet.game_Canvas.keyReleased(pendingKey);
				// One key at a time: a second press() before this runs would replace the first.
				pendingKey = 0;
			}
			lock.notifyAll();
		}
	}

	/** Waits the given number of painted frames. */
	static void frames(int count) throws InterruptedException
	{
		synchronized (lock)
		{
			int end = frames + count;
			// A 20 second wall clock limit; wait(100) wakes the loop to check it even with no
			// paint.
			long deadline = System.currentTimeMillis() + 20000;
			while (frames < end)
			{
				Assert.assertTrue("the game stopped painting", System.currentTimeMillis() < deadline);
				lock.wait(100);
			}
		}
	}

	/** Presses and releases a key between two frames, then lets two frames act on it. */
	static void press(int key) throws InterruptedException
	{
		synchronized (lock)
		{
			pendingKey = key;
		}
		// One frame delivers the key and two more let the game act on it.
		frames(3);
	}

	/** Waits, one frame at a time, until the private int field of the object reads the value. */
	static void await(Object owner, String field, int value) throws Exception
	{
		// At most 300 frames; the assert then names the field that never got the value.
		for (int i = 0; i < 300 && get(owner, field) != value; i++)
		{
			frames(1);
		}
		Assert.assertEquals(field, value, get(owner, field));
	}

	static int get(Object owner, String field) throws Exception
	{
		return ((Number) read(owner, field)).intValue();
	}

	/** Reads a private field; a Class owner reads a static one. */
	static Object read(Object owner, String field) throws Exception
	{
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(owner instanceof Class ? null : owner);
	}

	static void write(Object owner, String field, Object value) throws Exception
	{
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(owner instanceof Class ? null : owner, value);
	}
}
