/*
 * Gives the tests of single classes one emulator, booted once, and one blank Canvas registered
 * with GraphicsUtil. It also offers reflective helpers to read, write and call private members.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** Set-up shared by the tests of single classes: the emulator, and a canvas for the resources. */
final class Rules {
    private static Canvas canvas;

    static Canvas canvas() {
        // The emulator is booted before the Canvas is made.
        Phone.boot();
        // The canvas is made and registered once, then reused by every test class that asks for
        // it.
        if (canvas == null) {
            canvas = new Canvas() {
                protected void paint(Graphics g) {
                }
            };
            GraphicsUtil.setCanvas(canvas);
        }
        return canvas;
    }

    static Object get(Class<?> cls, Object target, String name) throws Exception {
        // The field is looked up on cls, not on the target's class, so a field from a superclass
        // needs that class passed.
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static void set(Class<?> cls, Object target, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    static Object call(Class<?> cls, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = cls.getDeclaredMethod(name, types);
        m.setAccessible(true);
        // Invoked with no target, so only static methods can be called; types picks the exact
        // overload.
        return m.invoke(null, args);
    }
}
