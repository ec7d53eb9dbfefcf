import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator headless (through its MIDlet class loader, as
 * a player runs it), presses the phone's keys on the canvas and reads the game's static state.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static MIDlet midlet;

    /** Starts the MIDlet; extra arguments go to MicroEmulator before the class name. */
    static void start(String... args) {
        String[] all = new String[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "GloftSTTH";
        Headless.main(all);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the game and answers the start-up questions up to the main menu (screen 6). */
    static void startToMenu() {
        start();
        await(0);
        press(FIRE);
        await(3);
        press(FIRE);
        await(6);
    }

    /** Starts a new game on a free slot up to play in the first level (screen 10). */
    static void startToLevel() {
        startToMenu();
        press(FIRE); // new game
        await(22);
        press(FIRE); // a free slot
        loaded(10);
    }

    /** Starts the game up to its first question (screen 0) and pauses its loop (it then idles). */
    static void startPaused() {
        start();
        await(0);
        pause();
    }

    /** Pauses the game's loop as the phone does (pauseApp); the loop then idles. */
    static void pause() {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        sleep(300);
    }

    /** A new instance of a game class (no-argument constructor). */
    static Object make(String cls) {
        try {
            java.lang.reflect.Constructor<?> c = type(cls).getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads (value omitted) or writes an instance field of a game object. */
    static Object field(Object o, String name, Object... value) {
        try {
            Field f = null;
            for (Class<?> c = o.getClass(); f == null; c = c.getSuperclass()) {
                try {
                    f = c.getDeclaredField(name);
                } catch (NoSuchFieldException e) {
                    if (c.getSuperclass() == null) {
                        throw e;
                    }
                }
            }
            f.setAccessible(true);
            if (value.length > 0) {
                f.set(o, value[0]);
            }
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The name of the game's one record store (the game names it), "none" before it exists. */
    static String store() throws javax.microedition.rms.RecordStoreException {
        String[] names = javax.microedition.rms.RecordStore.listRecordStores();
        return names == null ? "none" : names[0];
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** One key press as a player makes it: down for a few ticks, then up. */
    static void press(int keyCode) {
        display().keyPressed(keyCode);
        sleep(250);
        display().keyReleased(keyCode);
        sleep(250);
    }

    static void hold(int keyCode, long ms) {
        display().keyPressed(keyCode);
        sleep(ms);
        display().keyReleased(keyCode);
        sleep(100);
    }

    /** Moves the menu cursor down to the item with this id (GameState.menuItems) and fires it. */
    static void choose(int item) {
        for (int i = 0; i < 12 && ((int[]) get("GameState", "menuItems"))[intOf("GameState", "menuCursor")] != item; i++) {
            press(DOWN);
        }
        if (((int[]) get("GameState", "menuItems"))[intOf("GameState", "menuCursor")] != item) {
            throw new AssertionError("menu item " + item + " not reached on screen " + screen());
        }
        press(FIRE);
    }

    /** Waits out the loading screen (9), pressing a key when it waits for one, up to the screen given. */
    static void loaded(int screen) {
        for (long end = System.currentTimeMillis() + 30000; screen() != screen && System.currentTimeMillis() < end; ) {
            if (screen() == 9 && (Boolean) call("GameController", "isAtQueueEnd")) {
                press(FIRE);
            }
            sleep(20);
        }
        await(screen);
    }

    /** Holds right until the player reaches x or the screen changes, jumping where it is stopped. */
    static void walkRight(int x) {
        display().keyPressed(RIGHT);
        long end = System.currentTimeMillis() + 60000;
        for (int last = -1, now; screen() == 10 && (now = (Integer) field(get("GameState", "player"), "x")) < x
                && System.currentTimeMillis() < end; last = now) {
            if (now == last) {
                press(UP);
            }
            sleep(300);
        }
        display().keyReleased(RIGHT);
        sleep(100);
    }

    static int screen() {
        return intOf("GameState", "currentScreen");
    }

    /** Waits until the given screen is current; fails after 30 s. */
    static void await(int screen) {
        long end = System.currentTimeMillis() + 30000;
        while (screen() != screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + screen + " not reached; still on " + screen());
            }
            sleep(20);
        }
        sleep(300);
    }

    static Class<?> type(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(String cls, String name) {
        try {
            Field f = type(cls).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int intOf(String cls, String name) {
        return ((Number) get(cls, name)).intValue();
    }

    static void set(String cls, String name, Object value) {
        try {
            Field f = type(cls).getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a static method of the game by name and argument count. */
    static Object call(String cls, String name, Object... args) {
        return invoke(type(cls), null, name, args);
    }

    /** Calls an instance method of a game object (superclasses too) by name and argument count. */
    static Object on(Object target, String name, Object... args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                return invoke(c, target, name, args);
            } catch (NoSuchMethodError e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static Object invoke(Class<?> type, Object target, String name, Object... args) {
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                // Through a method handle: Method.invoke, after 15 calls, defines an accessor class
                // in the MIDlet class loader, which that loader refuses.
                try {
                    m.setAccessible(true);
                    java.lang.invoke.MethodHandle h = java.lang.invoke.MethodHandles.lookup().unreflect(m);
                    return target == null ? h.invokeWithArguments(args) : h.bindTo(target).invokeWithArguments(args);
                } catch (Throwable e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new NoSuchMethodError(type.getName() + "." + name);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
