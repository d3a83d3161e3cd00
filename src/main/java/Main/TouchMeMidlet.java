/*
 * Entry point of the program: the constructor stores the instance statically, and only the first
 * startApp builds the GameCanvas, starts it and shows it.
 */
package Main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TouchMeMidlet extends MIDlet 
{ 
	public static Display midletDisplay = null;
	public static MIDlet gameMidlet;
	public static GameCanvas game_Canvas;
	public static boolean isPaused = false;
	
	public TouchMeMidlet() 
	{
		gameMidlet = this;
	}
	public void startApp() 
	{
		// Because of the null check, a later startApp call reuses the existing canvas instead of
		// building a second one.
		if(midletDisplay == null)
		{
			midletDisplay = Display.getDisplay(this);
			game_Canvas = new GameCanvas();
			game_Canvas.startGame();
			midletDisplay.setCurrent(game_Canvas);
		}
	}

	public void pauseApp() {}

	public void destroyApp(boolean unconditional) 
	{
		this.exit();
	}
	
	public void exit()
    {
		System.gc();
		notifyDestroyed();
    }
}
