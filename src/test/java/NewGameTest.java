import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 2: New game on a used slot asks to overwrite it, then wipes it and plays the first level. */
public class NewGameTest {

    static Object se(String method, Object... args) {
        return Phone.call("ScriptEngine", method, args);
    }

    @Test
    public void newGameOnAUsedSlotConfirmsOverwriteThenPlaysLevelOne() throws Exception {
        Phone.start();
        Phone.await(19);
        Phone.press(Phone.FIRE);
        Phone.await(3);
        // Slot 2 (the active one) has reached level 3: winning three levels by keys takes too long
        se("setFlagBit", 3, 2);
        se("setProfileParty", 3, 2);
        Phone.press(Phone.FIRE);
        Phone.await(6);
        Phone.choose(65537);
        Phone.await(22);
        assertEquals("cursor on the active slot", 1, Phone.intOf("GameState", "menuCursor"));
        Phone.press(Phone.FIRE);
        Phone.await(19);
        assertEquals("overwrite question", 7, Phone.intOf("GameState", "textId"));
        Phone.press(Phone.UP); // "yes"
        Phone.press(Phone.FIRE);
        Phone.loaded(10);
        assertEquals(0, Phone.intOf("GameState", "currentLevel"));
        assertEquals(2, Phone.intOf("GameState", "selectedSlot"));
        assertEquals("the slot was wiped", -1, se("getSavedStage", 2));
        assertFalse((Boolean) se("isFlagBitSet", 3, 2));
        assertNotNull("the player is in the level", Phone.get("GameState", "player"));
        RecordStore rs = RecordStore.openRecordStore(Phone.store(), false);
        assertEquals("the wipe is saved", -1, rs.getRecord(1)[6 + 44]);
        rs.closeRecordStore();
    }
}
