import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5, play a level: the start script, moving, jumping, acting, items on the HUD, an enemy, the 3-part item. */
public class PlayTest {

    static int of(Object actor, String field) {
        return (Integer) Phone.field(actor, field);
    }

    static int[] stats() {
        return (int[]) Phone.get("GameState", "stats");
    }

    @Test
    public void thePlayerMovesJumpsActsAndCollectsUpToTheUpgradeScreen() {
        Phone.startToLevel();
        // Level 0's start script: its dialogue line (bank 2, row 0) shows while the camera eases
        // ahead of the player, who stands at x 40; then the script ends and play goes on
        boolean said = false;
        int cameraX = 0;
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && (Phone.intOf("GameState", "activeFrames") > 0 || Phone.get("GameState", "currentText") != null); Phone.sleep(20)) {
            said |= Phone.intOf("GameState", "currentTextId") == 131072;
            cameraX = Math.max(cameraX, Phone.intOf("GameState", "cameraX"));
        }
        assertTrue("dialogue shown", said);
        assertTrue("camera moved", cameraX > 150);
        assertEquals("script ended", 0, Phone.intOf("GameState", "activeFrames"));
        Object player = Phone.get("GameState", "player");
        Phone.hold(Phone.RIGHT, 800);
        assertTrue("walked right", of(player, "x") > 50);
        Phone.press(Phone.UP);
        assertTrue("in the air", of(player, "y") < 192);
        Phone.walkRight(140); // over the small item at x 120
        assertEquals("small item on the HUD counter", 1, stats()[0]);
        assertEquals("and in the results count", 1, ((int[]) Phone.get("GameState", "scores"))[7]);
        Phone.walkRight(250); // on the step, the enemy at x 320 in view
        Object enemy = null;
        for (int i = 0; i < Phone.intOf("GameState", "actorCount"); i++) {
            Object a = ((Object[]) Phone.get("GameState", "actorPool"))[i];
            enemy = of(a, "type") == 30 ? a : enemy;
        }
        int enemyX = of(enemy, "x");
        Phone.hold(Phone.FIRE, 150);
        assertEquals("act animation", 4, of(player, "animation"));
        assertNotEquals("the enemy walks", enemyX, of(enemy, "x"));

        // Two parts of the 3-part item as found on earlier plays (stat 1 is kept per level); the
        // level holds the third, the large item at x 400
        stats()[1] = 3;
        int max = stats()[7];
        Phone.walkRight(420);
        Phone.await(23);
        Phone.await(10);
        assertEquals("all three parts", 7, stats()[1]);
        assertTrue("health maximum raised", stats()[7] > max);
        assertEquals("and filled", stats()[7], stats()[3]);
    }
}
