/*
 * Turns key codes into bits in static masks and answers queries so each press fires once. pressKey
 * sets bits in heldKeys and clears firedFlag. The first query that matches sets firedFlag, so
 * later queries return false until the next pressKey or reset, and heldKeys is cleared only by
 * reset.
 */
package unnamed;

import Main.GameCanvas;

public final class KeyInput 
{
	private static int heldKeys;
	private static int stateBits;
	private static int releasedKeys;
	private static boolean firedFlag = false;

	public final void pressKey(int keyCode)
	{
		heldKeys |= keyToBit(keyCode);
		stateBits |= heldKeys;
		firedFlag = false;
	}

	public final void releaseKey(int keyCode)
	{
		releasedKeys |= keyToBit(keyCode);
		// releasedKeys collects bits until reset, so stateBits cannot regain a key released since
		// then.
		stateBits &= ~releasedKeys;
	}

	private static boolean consumeKeys(int mask)
	{
		if (firedFlag) return false;
		if ((heldKeys & mask) != 0)
		{
			firedFlag = true;
			return true;
		}
		return false;
	}

	public static void reset()
	{
		heldKeys = 0;
		releasedKeys = 0;
		firedFlag = false;
	}

	private static int keyToBit(int keyCode)
	{
		// Using the absolute value makes negative codes such as -6 map the same way as 6.
		if(GameCanvas.absValue(keyCode) == 6)
			return 1 << 15; // 32768
		if(GameCanvas.absValue(keyCode) == 7)
			return 1 << 16; // 65536
		
		switch(GameCanvas.absValue(keyCode))
		{
			case 54: return 1 << 5; // 2^5 = 32
			case 57: return 1 << 8; // 2^8 = 256
			case 48: return 1 << 9; // 2^9 = 512
			case 49: return 1 << 0; // 2^0 = 1
			case 50: return 1 << 1; // 2^1 = 2
			case 51: return 1 << 2; // 2^2 = 4
			case 52: return 1 << 3; // 2^3 = 8
			case 55: return 1 << 6; // 2^6 = 64
			case 56: return 1 << 7; // 2^7 = 128
			case 53: return 1 << 4; // 2^4 = 16
			case 3: return 1 << 10; // 2^10 = 1024
			case 4: return 1 << 11; // 2^11 = 2048
			case 1: return 1 << 12; // 2^12 = 4096
			case 2: return 1 << 13; // 2^13 = 8192
			case 5: return 1 << 14; // 2^14 = 16384
		}
		// An unknown code gives -1, which sets every bit in heldKeys, so every query matches.
		return -1;
	}

	public static boolean isUpPressed()
	{
		return consumeKeys(4098); // 2^12 | 2^1 = 4096 + 2 = 4098
	}

	public static boolean isDownPressed()
	{
		return consumeKeys(8320); // 2^13 | 2^7 = 8192 + 128 = 8320
	}

	public static boolean isSelectPressed()
	{
		return consumeKeys(81936); // 2^16 | 2^14 | 2^4 = 65536 + 16384 + 16 = 81936
	}

	public static boolean isLeftSoftPressed()
	{
		return consumeKeys(32768); // 2^15 = 32768
	}

	public static boolean isRightSoftPressed()
	{
		return consumeKeys(65536); // 2^16 = 65536
	}

	public static boolean isAnyPressed()
	{
		// A mask of -1 matches any set bit.
		return consumeKeys(-1); // all bits
	}

	public static int pollKeyCode()
	{
		if (firedFlag) return -1;
		// A digit is returned only when exactly one digit bit is held, for example heldKeys 4 from
		// code 51 returns 3; combinations return -1 without consuming.
		switch (heldKeys) {
			case 1: firedFlag = true; return 1;
			case 2: firedFlag = true; return 2;
			case 4: firedFlag = true; return 3;
			case 8: firedFlag = true; return 4;
			case 16: firedFlag = true; return 5;
			case 32: firedFlag = true; return 6;
			case 64: firedFlag = true; return 7;
			case 128: firedFlag = true; return 8;
			case 256: firedFlag = true; return 9;
			case 512: firedFlag = true; return 0;
			default: break;
		}
		return -1;
	}
}
