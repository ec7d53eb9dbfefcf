import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The screen stack (GameController.pushScreen/popScreen/setScreen) and screen 12 ending the loop. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // screen 12 last: it ends the game
public class ScreenStackTest {

    @BeforeClass
    public static void up() {
        Phone.startPaused();
    }

    static void gc(String method, Object... args) {
        Phone.call("GameController", method, args);
    }

    static int depth() {
        return Phone.intOf("GameState", "menuDepth");
    }

    @Test
    public void stackPopReturnsToEachPushedScreenWithItsMenuAndCursor() {
        int depth = depth(), first = Phone.screen(), type = Phone.intOf("GameState", "menuType");
        Phone.set("GameState", "menuCursor", 1);
        gc("pushScreen", 22);
        assertEquals(22, Phone.screen());
        assertEquals(depth + 1, depth());
        int slotsType = Phone.intOf("GameState", "menuType");
        Phone.set("GameState", "menuCursor", 2);
        gc("pushScreen", 20);
        assertEquals(22, Phone.call("GameController", "getIndexedLevel", 20));
        gc("popScreen");
        assertEquals(22, Phone.screen());
        assertEquals(slotsType, Phone.intOf("GameState", "menuType"));
        assertEquals(2, Phone.intOf("GameState", "menuCursor"));
        gc("popScreen");
        assertEquals(first, Phone.screen());
        assertEquals(type, Phone.intOf("GameState", "menuType"));
        assertEquals(1, Phone.intOf("GameState", "menuCursor"));
        assertEquals(depth, depth());
    }

    @Test
    public void stackSetReplacesTheScreenAndLeavesTheStack() {
        int depth = depth(), first = Phone.screen();
        gc("pushScreen", 22);
        gc("setScreen", 20);
        assertEquals(20, Phone.screen());
        assertEquals(depth + 1, depth());
        gc("popScreen");
        assertEquals("pop goes below the replaced screen", first, Phone.screen());
        assertEquals(depth, depth());
    }

    static boolean loopRunning() {
        for (StackTraceElement[] s : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : s) {
                if (e.getClassName().equals("GameState") && e.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void thenScreen12EndsTheLoopAndDestroysTheMidlet() {
        assertTrue(loopRunning());
        gc("setScreen", 12);
        long end = System.currentTimeMillis() + 5000;
        while (loopRunning() && System.currentTimeMillis() < end) {
            Phone.sleep(20);
        }
        assertFalse("the loop ended", loopRunning());
        assertNotSame("the MIDlet was destroyed", Phone.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
