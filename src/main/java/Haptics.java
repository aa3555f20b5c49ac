import javax.microedition.lcdui.Display;

/**
 * This is a utility class responsible for vibrations.
 */

public final class Haptics {

	/**
	 * Stores the display object used in vibration.
	 */
	private static Display display = null;
	/**
	 * Indicates whether vibrations are disabled.
	 */
	private static boolean disableVibrations;

	/**
	 * Sets the display object.
	 * 
	 * @param display
	 *            Display object used in triggering vibrations
	 */
	private static final void setDisplay(Display display) {
		Haptics.display = display;
	}

	/**
	 * Utility method for vibrating the device
	 * 
	 * @param duration
	 *            Time in ms for which vibration lasts.
	 */
	private static void doVibrate(int duration) {
		try {
			// Any exception from vibrate is swallowed, so feedback never interrupts the game.
			// Until a Haptics instance has been constructed, display is null and the resulting
			// exception is absorbed here as well.
			display.vibrate(duration);
		} catch (Exception e) {
		}
	}

	/**
	 * Hook for applying the enabled state; it does nothing.
	 * 
	 * @param enabled
	 *            Whether haptics should be enabled
	 */
	private static void applyEnabled(boolean enabled) {
	}

	/**
	 * Creates an instance of <c>Haptics</c> class
	 * 
	 * @param display
	 *            Display object used to start the MIDlet
	 * @throws IllegalArgumentException
	 *             If the display is null
	 */
	public Haptics(Display display) throws IllegalArgumentException {
		// The display is stored statically, so constructing one instance enables vibrate for every
		// static caller.
		if (display == null)
			throw new IllegalArgumentException("n");
		setDisplay(display);
	}

	/**
	 * Enables or disables the feedback, i.e. vibration.
	 * 
	 * @param enabled
	 *            Whether vibration should be enabled
	 */
	public static void setEnabled(boolean enabled) {
		// applyEnabled is empty, so only setVibrationDisabled actually switches vibration off.
		applyEnabled(enabled);
	}

	/**
	 * Disables vibrations. This method can be used to disable vibrations throughout the game by setting the state
	 * <code>disableVibrations</code> to true, or if you intend to use vibrations only at some places in the game.
	 * 
	 * @param vibrationDisabled
	 *            Binary indicating whether vibrations are disabled
	 */
	public static void setVibrationDisabled(boolean vibrationDisabled) {
		disableVibrations = vibrationDisabled;
	}

	/**
	 * Vibrates the device. Does nothing if vibrations are disabled, i.e. if the state <code>disableVibrations</code>
	 * is set to true
	 * 
	 * @param duration
	 *            Duration (in ms) of the desired vibration.
	 */
	public static void vibrate(int duration) {
		// Negative durations are ignored. Zero is passed on, and Display.vibrate treats zero as a
		// request to stop any running vibration.
		if (duration >= 0) {
			if (!disableVibrations)
				doVibrate(duration);
		}
	}
}
