/*
 * Enters a three-key sequence on the main menu. It checks that all eight levels of the active slot
 * unlock and that record 1 in the store then equals the game's saveData.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 14: a key sequence entered on the main menu (ScriptEngine.checkCombo) unlocks every level. */
public class CheatTest {

    static boolean unlocked(int level, int slot) {
        return (Boolean) Phone.call("ScriptEngine", "isFlagBitSet", level, slot);
    }

    @Test
    public void sequenceOfRow3OnTheMainMenuUnlocksAllLevelsOfTheActiveSlotAndSaves() throws Exception {
        Phone.startToMenu();
        int slot = (Integer) Phone.call("ScriptEngine", "getActiveParty");
        assertFalse(unlocked(7, slot));
        Phone.press('1'); // row 3 of GameState.sequences: secretFlags bit 8
        Phone.press('3');
        Phone.press('0');
        // The sequence leaves the game on the main menu (screen 6).
        assertEquals(6, Phone.screen());
        for (int level = 0; level < 8; level++) {
            assertTrue("level " + level, unlocked(level, slot));
        }
        RecordStore rs = RecordStore.openRecordStore(Phone.store(), false);
        // Record 1 holds the save data, so this compares what was written.
        byte[] saved = rs.getRecord(1);
        rs.closeRecordStore();
        assertArrayEquals("saved", (byte[]) Phone.get("GameState", "saveData"), saved);
    }
}
