import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: the pause menu (16), opened in play by the left soft key or by the phone hiding the game. */
public class PauseTest {

    static void confirmYes() {
        Phone.await(19);
        Phone.press(Phone.UP); // the cursor starts on "no"
        Phone.press(Phone.FIRE);
    }

    /** Main menu -> New game -> a slot (overwriting it if used) -> level 0 in play. */
    static void play() {
        Phone.startToMenu();
        Phone.choose(65537);
        Phone.await(22);
        Phone.press(Phone.FIRE);
        if (Phone.screen() == 19) {
            confirmYes();
        }
        Phone.loaded(10);
    }

    @Test
    public void pauseMenuResumesRestartsAndQuitsToTheMainMenu() throws Exception {
        play();
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(16, Phone.screen());
        assertArrayEquals(new int[] {2, 3, 65540, 65542, 65536, 65544}, (int[]) Phone.get("GameState", "menuItems"));
        Phone.choose(2); // resume
        assertEquals(10, Phone.screen());

        // the phone hides the game and shows it again
        org.microemu.MIDletAccess app = org.microemu.MIDletBridge.getMIDletAccess(Phone.midlet);
        app.pauseApp();
        Phone.sleep(300);
        app.startApp();
        Phone.sleep(300);
        assertEquals("shown again on the pause menu", 16, Phone.screen());

        Phone.choose(3); // restart level, confirmed
        confirmYes();
        Phone.loaded(10);
        assertEquals(0, Phone.intOf("GameState", "currentLevel"));

        Phone.press(Phone.LEFT_SOFT);
        Phone.choose(65536); // main menu, confirmed
        confirmYes();
        Phone.await(6);
    }
}
