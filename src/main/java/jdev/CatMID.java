package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

/**
 * The MIDlet: shows the game screen and keeps the settings when it ends.
 */
public class CatMID extends MIDlet
{
	/**
	 * Set by the constructor so that the static quit can reach the running MIDlet.
	 */
	private static CatMID instance;

	/** Whether the '*' and '#' level scripts may run; nothing in the program turns it on. */
	static boolean scriptKeys = false;

	private GameScreen screen = null;

	public CatMID()
	{
		instance = this;
	}

	protected void startApp()
	{
		// startApp runs again after every pause, so the screen is built only once and resuming
		// keeps the game as it was.
		if (this.screen == null)
			this.screen = new GameScreen(this);
		Display.getDisplay(this).setCurrent(this.screen);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		// The settings and the game are saved whenever the MIDlet ends.
		this.screen.world.saveGame();
	}

	/** Ends the program from the exit screen. */
	public static void quit()
	{
		// notifyDestroyed does not call destroyApp, so it is called here first to save.
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	/** The sound setting before any is saved. */
	public boolean defaultSound()
	{
		return true;
	}

	public static boolean c()
	{
		return scriptKeys;
	}

	/** The application's version, from its descriptor. */
	public String getAppInfo()
	{
		return this.getAppProperty("MIDlet-Version");
	}
}
