import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Runs Init in MicroEmulator's headless mode (record stores in memory), sends keys the way the host
 * does and reads the running program's own state, record stores and screen.
 */
final class Phone {
    /**
     * Key codes as the host sends them, the same that KeyState maps to arrows, fire and soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static Phone running;
    /**
     * Set by start too, so a later boot reuses that emulator.
     */
    private static boolean booted;

    final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** An emulator without the game, for tests of single classes. */
    static void boot() {
        if (!booted) {
            Headless.main(new String[] {"--resizableDevice", "240", "320"});
            booted = true;
        }
    }

    /** Starts the game in a new emulator: record stores start empty. */
    static Phone start() throws Exception {
        // The previous game must end first, or its thread keeps running beside the new one.
        stopRunning();
        Headless.main(new String[] {"--resizableDevice", "240", "320", "Init"});
        booted = true;
        return started(null);
    }

    /** Ends the program and starts it again in the same emulator: record stores stay. */
    Phone restart() throws Exception {
        stopRunning();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return started(midlet);
    }

    /**
     * Waits up to 10 s for an Init other than previous, so restart does not take the old instance
     * while it is still current.
     */
    private static Phone started(MIDlet previous) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        MIDlet m;
        while (!((m = MIDletBridge.getCurrentMIDlet()) != null && m != previous
                && m.getClass().getName().equals("Init"))) {
            if (System.currentTimeMillis() > end) {
                fail("Init did not start");
            }
            Thread.sleep(50);
        }
        running = new Phone(m);
        // gameThread is set only once the game runs; alive and stopRunning read it.
        running.waitUntil("the game thread runs", 10000, () -> running.get("GameCanvas", "gameThread") != null);
        return running;
    }

    /** Ends a game still running, as its own loop does when it quits. */
    static void stopRunning() throws Exception {
        if (running != null && running.alive()) {
            // Setting splashState to 1 makes the game's loop quit.
            running.set("GameCanvas", "splashState", 1);
            running.waitUntil("the game thread ends", 10000, () -> !running.alive());
        }
        // Cleared even when the thread had already ended.
        running = null;
    }

    boolean alive() {
        Thread t = (Thread) get("GameCanvas", "gameThread");
        return t != null && t.isAlive();
    }

    Class<?> type(String name) {
        try {
            // Loaded through the program's own loader, so the statics read and set are those of
            // the running game.
            return midlet.getClass().getClassLoader().loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private Field field(String cls, String name) {
        try {
            Field f = type(cls).getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    Object get(String cls, String name) {
        try {
            // Static fields only: the target is null.
            return field(cls, name).get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    Object get(Object target, String name) {
        try {
            // Only fields declared on the runtime class itself are found, not inherited ones.
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    int num(String cls, String name) {
        return ((Number) get(cls, name)).intValue();
    }

    void set(String cls, String name, Object value) {
        try {
            field(cls, name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Takes the first static method with that name and argument count; overloads of equal arity
     * are not told apart.
     */
    Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : type(cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** GameCanvas.state: 0 splash, 11 intro, 12 language, 1 menu, 20 levels, 2 play, 3 help ... */
    int state() {
        return num("GameCanvas", "state");
    }

    /** LiftyShiftyGame.state: 0 unlock screen, 1 flight, 2 walking in, 3 landed ... 7 end fade. */
    int play() {
        return num("LiftyShiftyGame", "state");
    }

    String caption() {
        return (String) get("GameCanvas", "menuCaption");
    }

    String text(String key) throws Exception {
        return (String) call("Localizer", "getText", key);
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    void press(int key) throws Exception {
        display().keyPressed(key);
        // The key is held briefly so the game loop sees it pressed; the longer pause lets it react
        // before the next key.
        Thread.sleep(40);
        display().keyReleased(key);
        Thread.sleep(300);
    }

    void keyDown(int key) {
        display().keyPressed(key);
    }

    void keyUp(int key) {
        display().keyReleased(key);
    }

    void waitUntil(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            Thread.sleep(10);
        }
    }

    void waitState(int state, long millis) throws Exception {
        // changeState sets the state before it ends (a level is built after that); busy is 1 until it has
        waitUntil("GameCanvas state " + state + " (now " + state() + ")", millis,
                () -> state() == state && num("GameCanvas", "busy") == 0);
        // a frame or two, so what the new state paints is there
        Thread.sleep(250);
    }

    /** From a new start: through the intro, English in the language picker, to the main menu. */
    Phone toMenu() throws Exception {
        // The intro runs before the language picker, hence the long wait.
        waitState(12, 20000);
        press(FIRE);
        waitState(1, 5000);
        return this;
    }

    /** Steps down the main or level menu to the caption and opens it. */
    void open(String caption) throws Exception {
        // At most 16 steps; an entry further down fails below.
        for (int i = 0; i < 16 && !caption.equals(caption()); i++) {
            move(DOWN);
        }
        if (!caption.equals(caption())) {
            fail("no menu entry " + caption + " (at " + caption() + ")");
        }
        press(FIRE);
    }

    /** Presses up or down in a menu and waits until the game shows the next caption. */
    void move(int key) throws Exception {
        String before = caption();
        press(key);
        // Fails after 3 s if the caption does not change, such as in a one-entry menu.
        waitUntil("the caption after " + before, 3000, () -> !before.equals(caption()));
    }

    /** The canvas's off-screen buffer, which every flush shows. */
    int pixel(int x, int y) throws Exception {
        // The buffer field is read from the library's GameCanvas; the game's own class holds its
        // instance in "me".
        Field f = javax.microedition.lcdui.game.GameCanvas.class.getDeclaredField("offscreenBuffer");
        f.setAccessible(true);
        Image buffer = (Image) f.get(get("GameCanvas", "me"));
        int[] rgb = new int[1];
        buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha: an opaque red pixel gives 0xFF0000.
        return rgb[0] & 0xFFFFFF;
    }

    static byte[] record(String store) throws Exception {
        // Opened without create, so an absent store throws; only record 1 is read.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /**
     * Unlike Supplier, a check may throw, so reflective reads can be used in it.
     */
    interface Check {
        boolean ok() throws Exception;
    }
}
