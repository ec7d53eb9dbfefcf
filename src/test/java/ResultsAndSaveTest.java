/*
 * Tests the results score and the save record through Phone's reflective helpers, on one paused
 * game started once for the whole class. score writes raw counters into GameState.scores slots 7
 * to 11, calls computeScore, and the tests read its parts back from slots 3 to 5. The save tests
 * drive ScriptEngine: loadSettings reads or creates the record, and packSettings, saveSettings and
 * updateRecords write it. reload blanks the in-memory copy before reading it back, so the
 * assertions see only what reached the record store. Every save test calls loadSettings before
 * changing anything, since all tests share one GameState.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

/** The results score (GameController.computeScore) and the save record (ScriptEngine). */
public class ResultsAndSaveTest {

    @BeforeClass
    public static void up() {
        Phone.startPaused();
    }

    static int[] scores() {
        return (int[]) Phone.get("GameState", "scores");
    }

    /** Raw counters: ticks, small, medium, large items, penalties; returns the total. */
    static int score(int ticks, int small, int medium, int large, int penalties) {
        int[] s = scores();
        s[10] = ticks;
        s[7] = small;
        s[8] = medium;
        s[9] = large;
        s[11] = penalties;
        return (Integer) Phone.call("GameController", "computeScore");
    }

    @Test
    public void totalIsItemsPlusTimeBonusLessPenalties() {
        assertEquals(21000, score(1200, 4, 2, 1, 1)); // 100 s: bonus (300 - 100) * 100
        // Slot 3 holds the time bonus, slot 4 the penalties (500 for one) and slot 5 the total.
        // The items therefore make up 21000 - 20000 + 500 = 1500.
        assertEquals(20000, scores()[3]);
        assertEquals(500, scores()[4]);
        assertEquals(21000, scores()[5]);
    }

    @Test
    public void noTimeBonusFromFiveMinutesOn() {
        // 3600 ticks is 300 s at the 12 ticks per second that 1200 ticks = 100 s implies, so the
        // bonus is 0 and only the small item's 100 counts.
        assertEquals(100, score(3600, 1, 0, 0, 0));
        assertEquals(0, scores()[3]);
        assertEquals(100, score(3599, 0, 0, 0, 0)); // 299 s still earns one second's bonus
    }

    @Test
    public void totalIsNeverBelowZero() {
        // One small item (100) less two penalties (1000) gives -900, which comes out as 0 both in
        // the return value and in slot 5.
        assertEquals(0, score(3600, 1, 0, 0, 2));
        assertEquals(0, scores()[5]);
    }

    static byte[] save() {
        return (byte[]) Phone.get("GameState", "saveData");
    }

    static Object se(String method, Object... args) {
        return Phone.call("ScriptEngine", method, args);
    }

    /** Throws the record away in memory and reads it back from the record store. */
    static void reload() {
        // The blank array has the record's size of 187 bytes, so any value seen after loadSettings
        // must come from the store.
        Phone.set("GameState", "saveData", new byte[187]);
        se("loadSettings");
    }

    @Test
    public void aMissingRecordIsWrittenWithDefaults() throws Exception {
        try {
            // The store is deleted so that loadSettings finds no record; the catch covers a first
            // run, when no store exists yet.
            RecordStore.deleteRecordStore(Phone.store());
        } catch (RecordStoreNotFoundException e) {
            // none yet
        }
        // These are the opposites of the defaults, so the asserts show that loadSettings overwrote
        // them.
        Phone.set("GameState", "soundOn", true);
        Phone.set("GameState", "vibrateOn", false);
        se("loadSettings");
        assertEquals(false, Phone.get("GameState", "soundOn"));
        assertEquals(true, Phone.get("GameState", "vibrateOn"));
        assertEquals("active slot", 2, se("getActiveParty"));
        // The flag bytes start at offset 138 of the record.
        assertEquals("flag byte 0: bits 1 and 2", 6, save()[138]);
        for (int slot = 1; slot <= 3; slot++) {
            assertEquals(-1, se("getSavedStage", slot));
            assertFalse(((Boolean) se("isUnlocked", slot)));
            assertEquals(0, se("getLevelScore", 0, slot));
        }
        RecordStore rs = RecordStore.openRecordStore(Phone.store(), false);
        try {
            // Creating the defaults writes exactly one record, holding the whole 187-byte array.
            assertEquals(1, rs.getNumRecords());
            assertEquals(187, rs.getRecordSize(1));
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void settingsAreKeptThroughTheRecordStore() {
        se("loadSettings");
        Phone.set("GameState", "soundOn", true);
        Phone.set("GameState", "vibrateOn", false);
        Phone.set("GameState", "difficulty", 2);
        se("packSettings");
        Phone.set("GameState", "soundOn", false);
        Phone.set("GameState", "vibrateOn", true);
        Phone.set("GameState", "difficulty", 0);
        reload();
        assertEquals(true, Phone.get("GameState", "soundOn"));
        assertEquals(false, Phone.get("GameState", "vibrateOn"));
        assertEquals(2, Phone.intOf("GameState", "difficulty"));
    }

    @Test
    public void eachSlotKeepsItsOwnLevelScores() {
        se("loadSettings");
        // 70000 is above 65535, so the round trip checks that a score this large keeps its value.
        se("setLevelScore", 7, 1, 70000);   // last level of slot 1: the end of its block
        se("setLevelScore", 0, 1, 300);
        se("setLevelScore", 7, 2, 5);
        se("setProfileParty", 9, 3);       // saved stage is kept at 7 at most
        se("saveSettings");
        reload();
        assertEquals(70000, se("getLevelScore", 7, 1));
        assertEquals(5, se("getLevelScore", 7, 2));
        assertEquals(0, se("getLevelScore", 7, 3));
        assertEquals(7, se("getSavedStage", 3));
        assertEquals(-1, se("getSavedStage", 1));
        Phone.set("GameState", "selectedSlot", 1);
        // For slot 1 this sums 70000 and 300 into totalScore.
        Phone.call("GameLogic", "computeScore");
        assertEquals("best scores of slot 1 summed", 70300, Phone.intOf("GameState", "totalScore"));
    }

    @Test
    public void unlockBitsAreSetAndClearedOneByOne() {
        se("loadSettings");
        se("setUnlockBit", 1);
        se("setUnlockBit", 3);
        se("clearUnlockBit", 1);
        se("saveSettings");
        reload();
        assertFalse((Boolean) se("isUnlocked", 1));
        assertFalse((Boolean) se("isUnlocked", 2));
        assertTrue((Boolean) se("isUnlocked", 3));
    }

    @Test
    public void levelEndKeepsOnlyABetterScore() {
        se("loadSettings");
        Phone.set("GameState", "selectedSlot", 2);
        Phone.set("GameState", "currentLevel", 3);
        // This leaves 100 in scores[5], the value that updateRecords compares with the stored
        // best.
        score(3600, 1, 0, 0, 0); // 100
        se("setLevelScore", 3, 2, 5000);
        // The stored 5000 beats 100, so it stays.
        se("updateRecords");
        assertEquals(5000, se("getLevelScore", 3, 2));
        se("setLevelScore", 3, 2, 50);
        // Now the stored 50 is below 100 and is replaced; the reload shows the new value reached
        // the store.
        se("updateRecords");
        reload();
        assertEquals(100, se("getLevelScore", 3, 2));
    }
}
