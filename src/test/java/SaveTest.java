import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;

/** Job 13: settings, slots and unlocks are one record, loaded at start-up, kept over a restart. */
public class SaveTest {

    static Object se(String method, Object... args) {
        return Phone.call("ScriptEngine", method, args);
    }

    @Test
    public void theRecordSurvivesARestart() throws Exception {
        // A file record store in a new folder, as on a new phone that keeps its store when off
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        Phone.start("--rms", "file");
        Phone.await(19);
        assertEquals("a new phone: defaults", -1, se("getSaveState"));
        Phone.press(Phone.FIRE);
        Phone.await(3);
        Phone.press(Phone.FIRE);
        Phone.await(6);
        // Slot 1 has won levels 0 to 3 with a best score on level 2, slot 3 is unlocked and
        // vibration is off: winning levels by keys takes too long
        for (int level = 1; level <= 4; level++) {
            se("setFlagBit", level, 1);
        }
        se("setProfileParty", 4, 1);
        se("setLevelScore", 2, 1, 12345);
        se("setUnlockBit", 3);
        se("resetProgress", 1);
        Phone.set("GameState", "vibrateOn", false);
        Phone.choose(65540); // leaving the options saves the record
        Phone.await(25);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(6);
        byte[] saved = ((byte[]) Phone.get("GameState", "saveData")).clone();
        Class<?> firstRun = Phone.type("GameState");
        Phone.choose(65544); // exit
        Phone.await(19);
        Phone.press(Phone.UP);
        Phone.display().keyPressed(Phone.FIRE);
        while (org.microemu.MIDletBridge.getCurrentMIDlet() == Phone.midlet) {
            Phone.sleep(20);
        }

        Phone.start("--rms", "file");
        assertNotSame("a new start of the game", firstRun, Phone.type("GameState"));
        Phone.await(19);
        assertArrayEquals("the record read at start-up", saved, (byte[]) Phone.get("GameState", "saveData"));
        assertEquals(false, Phone.get("GameState", "vibrateOn"));
        assertEquals(1, se("getActiveParty"));
        assertEquals(4, se("getSavedStage", 1));
        assertEquals(12345, se("getLevelScore", 2, 1));
        assertTrue((Boolean) se("isUnlocked", 3));
        Phone.press(Phone.FIRE);
        Phone.await(3);
        Phone.press(Phone.FIRE);
        Phone.await(6);
        assertEquals("Continue is offered", 0, ((int[]) Phone.get("GameState", "itemStates"))[0] & 2);
    }
}
