/*
 * Checks how KeyState maps key codes to bits of pressedKeys and reports newly pressed bits in
 * changedKeys. The key state is static, so it is tied once to the shared test canvas and the held
 * keys are cleared before every test.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class KeyStateTest {
    @BeforeClass
    public static void init() {
        KeyState.init(Rules.canvas());
    }

    @Before
    public void released() {
        // Only pressedKeys is cleared here; changedKeys keeps whatever the last press in an
        // earlier test left.
        KeyState.pressedKeys = 0;
    }

    @Test
    public void arrowsSetAndClearTheirBitsAndChangedKeysHoldsTheNewOnes() {
        KeyState.pressKey(-1);
        assertEquals(1, KeyState.pressedKeys);
        KeyState.pressKey(-4);
        assertEquals(1 | 8, KeyState.pressedKeys);
        // changedKeys holds just the bits this press set: with 1 already held, pressing -4 gives
        // 8, not 9.
        assertEquals(8, KeyState.changedKeys);
        KeyState.pressKey(-4);
        // Pressing a key that is already held sets no new bit, so changedKeys drops to 0.
        assertEquals(0, KeyState.changedKeys);
        KeyState.releaseKey(-1);
        assertEquals(8, KeyState.pressedKeys);
        KeyState.pressKey(-5);
        KeyState.pressKey(-3);
        KeyState.pressKey(-2);
        // The 8 from -4 is still held; -5, -3 and -2 add 16, 4 and 2, giving 30.
        assertEquals(2 | 4 | 8 | 16, KeyState.pressedKeys);
    }

    @Test
    public void digitsSetTheirBitsAndTheGameDigitsAlsoActAsArrowsAndFire() {
        KeyState.pressKey(Canvas.KEY_NUM5);
        // Digit n takes bit 5 + n, so 5 gives 1 << 10, and 5 also sets the fire bit 16 that -5
        // sets.
        assertEquals(1 << 4 | 1 << 10, KeyState.pressedKeys);
        KeyState.releaseKey(Canvas.KEY_NUM5);
        assertEquals(0, KeyState.pressedKeys);
        KeyState.pressKey(Canvas.KEY_NUM2);
        KeyState.pressKey(Canvas.KEY_NUM0);
        // 2 sets bit 7 and the up bit 1, while 0 sets only its own bit 5.
        assertEquals(1 | 1 << 7 | 1 << 5, KeyState.pressedKeys);
        assertTrue(KeyState.isLeft(Canvas.KEY_NUM4));
        assertTrue(KeyState.isDown(Canvas.KEY_NUM8));
        // Code 0 is no direction.
        assertFalse(KeyState.isUp(0));
    }

    @Test
    public void softKeysStarAndPoundHaveTheirOwnBits() {
        KeyState.pressKey(-6);
        KeyState.pressKey(-7);
        KeyState.pressKey(Canvas.KEY_STAR);
        KeyState.pressKey(Canvas.KEY_POUND);
        assertEquals(1 << 15 | 1 << 16 | 1 << 17 | 1 << 18, KeyState.pressedKeys);
        assertTrue(KeyState.isSoftLeft(KeyState.getSoftLeftKey()));
        assertFalse(KeyState.isSoftLeft(-7));
        assertTrue(KeyState.isSoftRight(-7));
        KeyState.releaseKey(-6);
        // Releasing -6 clears bit 17 alone, so that is the bit -6 took among 15 to 18.
        assertEquals(1 << 15 | 1 << 16 | 1 << 18, KeyState.pressedKeys);
    }
}
