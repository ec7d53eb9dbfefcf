import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 9: the options screen (25) toggles sound and vibration, and leaving it saves them. */
public class OptionsTest {

    @Test
    public void soundAndVibrationToggleAndAreSavedOnLeaving() throws Exception {
        Phone.startToMenu(); // answers "no" to "enable sound?"
        Phone.choose(65540);
        Phone.await(25);
        assertEquals(false, Phone.get("GameState", "soundOn"));
        boolean vibration = (Boolean) Phone.get("GameState", "vibrateOn");
        Phone.press(Phone.FIRE); // on the sound row
        assertEquals(true, Phone.get("GameState", "soundOn"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT); // on the vibration row
        assertEquals(!vibration, Phone.get("GameState", "vibrateOn"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(6);

        RecordStore rs = RecordStore.openRecordStore(Phone.store(), false);
        byte[] saved = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals("sound saved on", 1, saved[0]);
        assertEquals("vibration saved", vibration ? 0 : 1, saved[1]);
    }
}
