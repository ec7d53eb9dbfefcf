import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Job 7, winning: level complete (17), results (24), saving, the next level; the ending (14),
 * then a new game's loading screen (9).
 */
public class WinTest {

    static int[] scores() {
        return (int[]) Phone.get("GameState", "scores");
    }

    static Object se(String method, Object... args) {
        return Phone.call("ScriptEngine", method, args);
    }

    /** Reaching the level end (x 600) from next to it (walking the level is PlayTest's path). */
    static void finishLevel() {
        Phone.field(Phone.get("GameState", "player"), "x", 560);
        Phone.walkRight(700);
    }

    @Test
    public void aWonLevelIsTalliedSavedAndFollowedByTheNextThenTheEnding() throws Exception {
        Phone.startToMenu();
        Phone.press(Phone.FIRE); // new game
        Phone.await(22);
        Phone.press(Phone.FIRE);
        Phone.loaded(10);
        int slot = Phone.intOf("GameState", "selectedSlot");
        finishLevel();
        Phone.await(17);
        Phone.press(Phone.FIRE);
        Phone.await(24);
        for (long end = System.currentTimeMillis() + 30000; Phone.intOf("GameState", "stage") < 6 && System.currentTimeMillis() < end; ) {
            Phone.sleep(100); // the rows count up
        }
        int total = scores()[5];
        assertTrue("time bonus", scores()[3] > 0);
        assertEquals("total of the rows", scores()[0] + scores()[1] + scores()[2] + scores()[3] - scores()[4], total);
        Phone.press(Phone.FIRE);
        Phone.loaded(10);
        assertEquals("next level", 1, Phone.intOf("GameState", "currentLevel"));
        assertEquals("best score saved", total, se("getLevelScore", 0, slot));
        assertEquals("progress saved", 1, se("getSavedStage", slot));

        // The last level (reaching it by play means winning the six between)
        // (called with the loop paused, as the game's own thread would: a level teardown under a
        // running tick would pull the level from under it)
        org.microemu.MIDletAccess phone = org.microemu.MIDletBridge.getMIDletAccess(Phone.midlet);
        phone.pauseApp();
        Phone.sleep(300);
        Phone.call("GameController", "setupLevelBlock", 7);
        phone.startApp();
        Phone.loaded(10);
        finishLevel();
        List<Integer> seen = new ArrayList<Integer>();
        for (long end = System.currentTimeMillis() + 60000; Phone.screen() != 6 && System.currentTimeMillis() < end; ) {
            if (seen.isEmpty() || seen.get(seen.size() - 1) != Phone.screen()) {
                seen.add(Phone.screen());
            }
            Phone.press(Phone.FIRE);
        }
        assertTrue("ending, notice, results, scores, credits: " + seen,
                seen.containsAll(java.util.Arrays.asList(14, 13, 24, 7, 20)));
        Phone.await(6);

        // A new game after the ending: its loading screen draws the intro entities
        Phone.choose(65537);
        Phone.await(22);
        Phone.press(Phone.FIRE);
        Phone.await(19);
        Phone.press(Phone.UP); // overwrite: yes
        Phone.press(Phone.FIRE);
        Phone.await(9);
        Object[] actors = (Object[]) Phone.get("Actor", "entities");
        for (int i = 0; i < Phone.intOf("Actor", "activeCount"); i++) {
            if ((Integer) Phone.field(actors[i], "group") == 1 && ((Integer) Phone.field(actors[i], "stateFlags") & 0x40) == 0) {
                assertNotNull("intro entity " + i + " has its sprite", Phone.field(actors[i], "sprite"));
            }
        }
        Phone.loaded(10);
    }
}
