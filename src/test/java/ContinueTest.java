import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: Continue is hidden without a save; with one it loads the active slot's saved level. */
public class ContinueTest {

    static Object se(String method, Object... args) {
        return Phone.call("ScriptEngine", method, args);
    }

    static boolean continueHidden() {
        return (((int[]) Phone.get("GameState", "itemStates"))[0] & 2) != 0;
    }

    @Test
    public void continueAppearsWithASaveAndLoadsTheActiveSlotsLevel() {
        Phone.startToMenu();
        assertTrue("a new phone has no save", continueHidden());
        assertEquals(1, Phone.intOf("GameState", "menuCursor"));
        // Slots 1 and 3 have reached levels 3 and 5, slot 3 played last: winning levels by keys
        // takes too long
        se("setFlagBit", 3, 1);
        se("setProfileParty", 3, 1);
        se("setFlagBit", 5, 3);
        se("setProfileParty", 5, 3);
        se("resetProgress", 3);
        Phone.choose(65540); // options and back: the main menu is built again
        Phone.await(25);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(6);
        assertFalse(continueHidden());
        Phone.press(Phone.UP);
        Phone.choose(65538);
        Phone.loaded(10);
        assertEquals(5, Phone.intOf("GameState", "currentLevel"));
        assertEquals(3, Phone.intOf("GameState", "selectedSlot"));
    }
}
