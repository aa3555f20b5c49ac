/*
 * Checks three parts of LiftyShiftyGame: the integer square root, reached by reflection through
 * Rules.call; where drawNumber puts digits cut from a digit strip in each of its three alignment
 * modes; and which key sequences set the cheatActivated flag. Rules.set writes straight into the
 * game's static fields, so these tests share the game's static state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GameRulesTest {
    /**
     * Each digit gets its own colour and none is white, so a pixel read from the screen shows
     * which digit was drawn there, or that nothing was.
     */
    private static final int[] COLOURS = {0x100000, 0x200000, 0x300000, 0x400000, 0x500000, 0x600000, 0x700000,
            0x800000, 0x900000, 0xA00000};

    @BeforeClass
    public static void canvas() {
        // Runs once, before any test here makes image or key calls.
        Rules.canvas();
    }

    private static int isqrt(int value) throws Exception {
        // The parameter types are passed so the int version of the method is found, and the boxed
        // result is unboxed.
        return (Integer) Rules.call(LiftyShiftyGame.class, "isqrt", new Class<?>[] {int.class}, value);
    }

    @Test
    public void isqrtRoundsDown() throws Exception {
        assertEquals(0, isqrt(0));
        assertEquals(1, isqrt(1));
        assertEquals(1, isqrt(3));
        // 3 * 3 = 9 ≤ 10 < 16, so the root is rounded down, not to the nearest; 1000001 checks the
        // same just past 1000 squared.
        assertEquals(3, isqrt(10));
        assertEquals(4, isqrt(16));
        assertEquals(9, isqrt(99));
        assertEquals(1000, isqrt(1000001));
    }

    private static int[] row(Image image, int y) {
        int[] rgb = new int[image.getWidth()];
        image.getRGB(rgb, 0, rgb.length, 0, y, rgb.length, 1);
        for (int i = 0; i < rgb.length; i++) {
            // Dropping the alpha byte lets pixels be compared as plain 0xRRGGBB values.
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    @Test
    public void drawNumberAlignsRightCentredOrLeft() throws Exception {
        // a strip of ten 8x10 digits, each its own colour
        Image strip = Image.createImage(80, 10);
        Graphics s = strip.getGraphics();
        for (int d = 0; d < 10; d++) {
            s.setColor(COLOURS[d]);
            s.fillRect(d * 8, 0, 8, 10);
        }
        // Digit d sits at x = d * 8 in the strip, so each 8-pixel cell drawn from it carries
        // COLOURS[d].
        Rules.set(LiftyShiftyGame.class, null, "digits", strip);
        LiftyShiftyGame.setScreenSize(240, 60);
        Image screen = Image.createImage(240, 60);
        Graphics g = screen.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 240, 60);
        // Mode 0 right-aligns at x 100: four digits take 32 pixels, so 4250 fills 68 to 99, and 67
        // and 100 stay white.
        LiftyShiftyGame.drawNumber(g, 4250, 100, 2, 0);
        // Mode 1 centres on both axes: 42 is 16 by 10 pixels, so it spans x 92 to 107 and rows 25
        // to 34, which is why row 24 stays white.
        LiftyShiftyGame.drawNumber(g, 42, 100, 30, 1);
        // Mode 2 starts at the given x: the single 0 fills 150 to 157 in row 45.
        LiftyShiftyGame.drawNumber(g, 0, 150, 45, 2);
        int[] right = row(screen, 2);
        assertEquals(0xFFFFFF, right[67]);
        assertEquals(COLOURS[4], right[68]);
        assertEquals(COLOURS[2], right[76]);
        assertEquals(COLOURS[5], right[84]);
        assertEquals(COLOURS[0], right[99]);
        assertEquals(0xFFFFFF, right[100]);
        int[] centred = row(screen, 25);
        assertEquals(0xFFFFFF, centred[91]);
        assertEquals(COLOURS[4], centred[92]);
        assertEquals(COLOURS[2], centred[107]);
        assertEquals(0xFFFFFF, row(screen, 24)[95]);
        int[] left = row(screen, 45);
        assertEquals(COLOURS[0], left[150]);
        assertEquals(0xFFFFFF, left[158]);
    }

    /**
     * Clears the flag first, so the result reflects only the keys fed in this call, each passed as
     * its character code.
     */
    private static boolean typed(String keys) throws Exception {
        Rules.set(LiftyShiftyGame.class, null, "cheatActivated", false);
        for (char key : keys.toCharArray()) {
            LiftyShiftyGame.keyPressed(key);
        }
        return (Boolean) Rules.get(LiftyShiftyGame.class, null, "cheatActivated");
    }

    @Test
    public void theDigitCodeCountsOnlyItsSixKeysInOrder() throws Exception {
        assertFalse(typed("430627"));
        // The space breaks the run even though all six keys are present.
        assertFalse(typed("4306 26"));
        // Drops the first key, leaving only five.
        assertFalse(typed("430626".substring(1)));
        // Keys typed before the six do not matter once the last six match.
        assertTrue(typed("91430626"));
    }
}
