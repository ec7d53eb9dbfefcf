import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: Select level lists only the slot's unlocked levels and loads the chosen one. */
public class SelectLevelTest {

    @Test
    public void lockedLevelsAreHiddenAndTheChosenLevelLoads() {
        Phone.start();
        Phone.await(19);
        Phone.press(Phone.FIRE);
        Phone.await(3);
        // Slot 1 has unlocked levels 2 and 5 (level 0 is open by default): winning them by keys
        // takes too long
        Phone.call("ScriptEngine", "setFlagBit", 2, 1);
        Phone.call("ScriptEngine", "setFlagBit", 5, 1);
        Phone.press(Phone.FIRE);
        Phone.await(6);
        Phone.choose(65539);
        Phone.await(22);
        Phone.press(Phone.UP); // slot 1
        Phone.press(Phone.FIRE);
        Phone.await(21);
        int[] states = (int[]) Phone.get("GameState", "itemStates");
        String hidden = "";
        for (int level = 0; level < 8; level++) {
            hidden += (states[level] & 2) != 0 ? "x" : "" + level;
        }
        assertEquals("0x2xx5xx", hidden);
        assertEquals("cursor on the highest open level", 5, Phone.intOf("GameState", "menuCursor"));
        Phone.press(Phone.UP); // skips the hidden 4 and 3
        assertEquals(2, Phone.intOf("GameState", "menuCursor"));
        Phone.press(Phone.FIRE);
        Phone.loaded(10);
        assertEquals(2, Phone.intOf("GameState", "currentLevel"));
        assertEquals(1, Phone.intOf("GameState", "selectedSlot"));
    }
}
