import static org.junit.Assert.*;

import org.junit.Test;

/** Job 12: Exit from the main menu asks to confirm, then ends the loop and destroys the MIDlet. */
public class ExitTest {

    static boolean loopRunning() {
        for (StackTraceElement[] s : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : s) {
                if (e.getClassName().equals("GameState") && e.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void exitFromTheMainMenuAsksThenEndsTheGame() {
        Phone.startToMenu();
        Phone.choose(65544);
        Phone.await(19);
        assertEquals("exit question", 4, Phone.intOf("GameState", "textId"));
        Phone.press(Phone.FIRE); // "no" first: back to the menu
        Phone.await(6);
        Phone.choose(65544);
        Phone.await(19);
        yesEndsTheGame();
    }

    @Test
    public void exitFromThePauseMenuEndsTheGame() {
        Phone.startToMenu();
        Phone.choose(65537); // new game on the empty active slot
        Phone.await(22);
        Phone.press(Phone.FIRE);
        Phone.loaded(10);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(16);
        Phone.choose(65544);
        Phone.await(19);
        assertEquals("exit question", 4, Phone.intOf("GameState", "textId"));
        yesEndsTheGame();
    }

    static void yesEndsTheGame() {
        Phone.press(Phone.UP); // "yes"
        Phone.display().keyPressed(Phone.FIRE); // the game ends before the key comes up
        long end = System.currentTimeMillis() + 5000;
        while (loopRunning() && System.currentTimeMillis() < end) {
            Phone.sleep(20);
        }
        assertEquals(12, Phone.screen());
        assertFalse("the loop ended", loopRunning());
        assertNotSame("the MIDlet was destroyed", Phone.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
