import javax.microedition.lcdui.Canvas;

/**
 * Key state functionality providing the pressed states for different keys.
 */
public final class KeyState {
	/**
	 * Object of Canvas.
	 */
	private static Canvas canvas;
	/**
	 * Up key.
	 */
	private static int keyUp;
	/**
	 * Down key.
	 */
	private static int keyDown;
	/**
	 * Left key.
	 */
	private static int keyLeft;
	/**
	 * Right key.
	 */
	private static int keyRight;
	/**
	 * Fire key.
	 */
	private static int keyFire;
	/**
	 * Clear key.
	 */
	private static int keyClear;
	/**
	 * Soft left key.
	 */
	private static int keySoftLeft = 1000;
	/**
	 * Soft right key.
	 */
	private static int keySoftRight = 2000;
	/**
	 * This field indicates which keys are currently pressed.
	 */
	public static int pressedKeys;
	/**
	 * This field is updated every time that a key is pressed and holds the bits that changed.
	 */
	public static int changedKeys;

	/**
	 * Initializes the <c>KeyState</c> class to use the canvas provided.
	 *
	 * @param _canvas
	 *            Canvas to be used
	 */
	public static void init(Canvas _canvas) {

		if (_canvas == null) {
			throw new IllegalArgumentException("n");
		}

		canvas = _canvas;
		// Fixed negative codes for arrows, fire, clear and softkeys. Before init, the soft keys
		// hold 1000 and 2000.
		keyUp = -1;
		keyDown = -2;
		keyLeft = -3;
		keyRight = -4;
		keyFire = -5;
		keyClear = -8;
		keySoftLeft = -6;
		keySoftRight = -7;
	}

	public static final boolean isUp(int key) {
		// Key code 0 never matches, even if a mapping is still 0 before init.
		if (key == 0) {
			return false;
		}
		return (key == keyUp || key == Canvas.KEY_NUM2);

	}

	public static final boolean isDown(int key) {
		if (key == 0) {
			return false;
		}
		return (key == keyDown || key == Canvas.KEY_NUM8);
	}

	public static final boolean isLeft(int key) {
		if (key == 0) {
			return false;
		}
		return (key == keyLeft || key == Canvas.KEY_NUM4);
	}

	public static final boolean isRight(int key) {
		if (key == 0) {
			return false;
		}
		return (key == keyRight || key == Canvas.KEY_NUM6);
	}

	public static final boolean isFire(int key) {
		if (key == 0) {
			return false;
		}
		return (key == keyFire || key == Canvas.KEY_NUM5);
	}

	public static final boolean isSoftLeft(int key) {
		if (key == 0) {
			return false;
		} else {
			return key == keySoftLeft;
		}
	}

	public static final boolean isSoftRight(int key) {
		if (key == 0) {
			return false;
		} else {
			return key == keySoftRight;
		}
	}

	public static final int getSoftLeftKey() {
		return keySoftLeft;
	}

	public static final int getSoftRightKey() {
		return keySoftRight;
	}

	/**
	 * This method should be called after the developer has overridden the method
	 * <code>keyPressed</code> of an object of the class <code>Canvas</code>.
	 * 
	 * @param key
	 *            Actual key pressed
	 * @return Bit mask of the currently pressed keys
	 */
	public static int pressKey(int key) {

		// Bits: 0 up, 1 down, 2 left, 3 right, 4 fire, 5-14 digits 0-9, 15 star, 16 pound, 17/18
		// soft left/right. Both chains run, so KEY_NUM5 sets bit 4 and bit 10.
		int previousKeyState = pressedKeys;

		// Directional and action keys.
		if (isFire(key)) {
			pressedKeys |= (1 << 4);
		} else if (isLeft(key)) {
			pressedKeys |= (1 << 2);
		} else if (isRight(key)) {
			pressedKeys |= (1 << 3);
		} else if (isUp(key)) {
			pressedKeys |= (1 << 0);
		} else if (isDown(key)) {
			pressedKeys |= (1 << 1);
		}

		// Numeric keys
		if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
			pressedKeys |= (1 << (key - Canvas.KEY_NUM0 + 5));
		} else if (key == Canvas.KEY_STAR) {
			pressedKeys |= (1 << 15);
		} else if (key == Canvas.KEY_POUND) {
			pressedKeys |= (1 << 16);
		} else if (isSoftLeft(key)) {
			pressedKeys |= (1 << 17);
		} else if (isSoftRight(key)) {
			pressedKeys |= (1 << 18);
		}

		// Holds only bits newly set by this press; a repeated press gives 0.
		changedKeys = pressedKeys ^ previousKeyState;

		return pressedKeys;
	}

	/**
	 * This method should be called after the developer has overridden the method <code>keyReleased</code> of an object
	 * of the class <code>Canvas</code>.
	 * 
	 * @param key
	 *            Actual key released
	 * 
	 * @return Bit mask of the currently pressed keys
	 */
	public static int releaseKey(int key) {

		// Directional and action keys.
		if (isFire(key)) {
			// releaseKey leaves changedKeys untouched, and releasing KEY_NUM5 clears bits 4 and
			// 10.
			pressedKeys &= ~(1 << 4);
		} else if (isLeft(key)) {
			pressedKeys &= ~(1 << 2);
		} else if (isRight(key)) {
			pressedKeys &= ~(1 << 3);
		} else if (isUp(key)) {
			pressedKeys &= ~(1 << 0);
		} else if (isDown(key)) {
			pressedKeys &= ~(1 << 1);
		}

		// Numeric keys
		if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
			pressedKeys &= ~(1 << (key - Canvas.KEY_NUM0 + 5));
		} else if (key == Canvas.KEY_STAR) {
			pressedKeys &= ~(1 << 15);
		} else if (key == Canvas.KEY_POUND) {
			pressedKeys &= ~(1 << 16);
		} else if (isSoftLeft(key)) {
			pressedKeys &= ~(1 << 17);
		} else if (isSoftRight(key)) {
			pressedKeys &= ~(1 << 18);
		}

		return pressedKeys;
	}
}
