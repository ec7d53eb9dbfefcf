import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: the high-score table (7) totals each level's best score of a slot; left/right change the slot. */
public class HighScoresTest {

    static void best(int level, int slot, int score) {
        Phone.call("ScriptEngine", "setLevelScore", level, slot, score);
    }

    static void shows(int slot, int total) {
        assertEquals(slot, Phone.intOf("GameState", "selectedSlot"));
        assertEquals(total, Phone.intOf("GameState", "totalScore"));
    }

    @Test
    public void tableShowsTheSlotsBestScoresAndSideKeysCycleTheSlots() {
        Phone.startToMenu();
        // Best scores come from won levels; winning several takes too long with keys, so they are
        // put in the save record directly.
        best(0, 1, 1200);
        best(3, 1, 300);
        best(0, 2, 5000);
        best(7, 3, 70);
        Phone.choose(65541);
        Phone.await(7);
        shows(1, 1500);
        Phone.press(Phone.RIGHT);
        shows(2, 5000);
        Phone.press(Phone.RIGHT);
        shows(3, 70);
        Phone.press(Phone.RIGHT);
        shows(1, 1500);
        Phone.press(Phone.LEFT);
        shows(3, 70);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(6);
    }
}
