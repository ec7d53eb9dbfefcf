import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6, losing: a life lost (18) and the respawn, then game over (15), retry, main menu. */
public class LoseTest {

    static int[] stats() {
        return (int[]) Phone.get("GameState", "stats");
    }

    static int playerX() {
        return (Integer) Phone.field(Phone.get("GameState", "player"), "x");
    }

    /** Walks into the enemy with one point of health left: the lost-life screen (18) follows. */
    static void loseALife() {
        Phone.walkRight(150);
        // Health down to its last point, as after earlier hits (each costs some seconds of
        // chasing the enemy): the next touch of the enemy takes the life
        stats()[3] = 1;
        Phone.walkRight(600);
        Phone.await(18);
    }

    @Test
    public void aLostLifeRespawnsAndTheLastOneEndsTheGame() {
        Phone.startToLevel();
        int lives = stats()[5];

        loseALife();
        Phone.await(10);
        assertEquals("one life less", lives - 1, stats()[5]);
        assertEquals("back at the level's start", 40, playerX());
        assertEquals("health refilled", stats()[7], stats()[3]);

        stats()[5] = 1; // the last life (losing each one is the path above)
        loseALife();
        Phone.await(15);
        Phone.await(19); // after 60 ticks or a key
        Phone.press(Phone.UP); // "yes": try again
        Phone.press(Phone.FIRE);
        Phone.loaded(10);
        assertEquals("the same level", 0, Phone.intOf("GameState", "currentLevel"));
        assertEquals(40, playerX());
        assertEquals("lives given back", lives, stats()[5]);

        stats()[5] = 1;
        loseALife();
        Phone.await(15);
        Phone.await(19); // after 60 ticks or a key
        Phone.press(Phone.FIRE); // "no"
        Phone.await(6);
    }
}
