/*
 * Checks GameController's screen stack on one paused game, reading the current screen through
 * Phone.screen and the depth through GameState.menuDepth. pushScreen must keep each screen's
 * menuType and menuCursor, so that popScreen can bring them back. setScreen swaps the top screen
 * without changing the depth.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The screen stack (GameController.pushScreen/popScreen/setScreen). */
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
        // The cursor is set before each push so that each pop can be checked to restore the cursor
        // that was current at that level.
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
        // The pushed 22 is replaced, so the depth stays at depth + 1 and the next pop skips 22
        // entirely.
        gc("setScreen", 20);
        assertEquals(20, Phone.screen());
        assertEquals(depth + 1, depth());
        gc("popScreen");
        assertEquals("pop goes below the replaced screen", first, Phone.screen());
        assertEquals(depth, depth());
    }
}
