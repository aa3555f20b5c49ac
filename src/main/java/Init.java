import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * This MIDlet forms the basis of the game application. It provides simple functionality to create, resume and pause
 * the game.
 */
public class Init extends MIDlet {

	/**
	 * Self instance of this MIDlet class.
	 */
	private static Init appInstance;
	/**
	 * Display object of this MIDlet class.
	 */
	private Display displayInstance;
	/**
	 * Game screen, of type GameCanvas.
	 */
	public static GameCanvas gameScreen;

	/**
	 * Constructor of the MIDlet. It sets the appInstance.
	 */

	public Init() {
		// Keeps a static reference to the MIDlet as soon as the platform constructs it.
		appInstance = this;
	}

	/**
	 * Signals the MIDlet to start and to enter the Active state. Creates a new Game object if not already created else
	 * resumes the game.
	 */
	public void startApp() {
		// startApp runs on first launch and again on every resume. When both fields are set, the
		// existing game is reactivated and shown instead of being rebuilt.
		if (displayInstance != null && gameScreen != null) {
			gameScreen.paused = false;
			gameScreen.active = true;
			Display.getDisplay(this).setCurrent(gameScreen);
		} else {
			displayInstance = Display.getDisplay(this);
			// First launch only. The display is handed to the GameCanvas, and what is shown first
			// is left to its constructor.
			gameScreen = new GameCanvas(this, displayInstance);
		}
	}

	/**
	 * Signals the MIDlet to enter the Paused state. It pauses the game.
	 */
	public void pauseApp() {
		if (gameScreen != null) {
			gameScreen.paused = true;
		}
	}

	/**
	 * Signals the MIDlet to terminate and enter the Destroyed state. We set the game screen and the display to null.
	 * Note the order of calls.
	 * 
	 * @param unconditional
	 *            Whether the MIDlet has to be destroyed unconditionally
	 */
	public void destroyApp(boolean unconditional) {
		// The static screen is cleared so that a later startApp in the same VM takes the creation
		// branch.
		gameScreen = null;
		displayInstance = null;
		// Clears the current displayable before notifyDestroyed reports the MIDlet as finished.
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}
}
