import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Job 1: the start-up chain of screens, answered with keys, up to the main menu. */
public class StartTest {

    @Test
    public void startGoesThroughSplashesNoticesSoundQuestionAndTitleToTheMainMenu() {
        final List<Integer> seen = new ArrayList<Integer>();
        final boolean[] on = {true};
        Thread watch = new Thread() {
            public void run() {
                while (on[0]) {
                    int s = Phone.midlet == null ? -1 : Phone.screen();
                    if (s != -1 && (seen.isEmpty() || seen.get(seen.size() - 1) != s)) {
                        seen.add(s);
                    }
                    Phone.sleep(2);
                }
            }
        };
        Phone.start();
        watch.start();
        Phone.await(19); // "enable sound?" over its host screen 0
        Phone.press(Phone.UP); // cursor from "no" to "yes"
        Phone.press(Phone.FIRE);
        Phone.await(3);
        assertEquals("yes turned the sound on", true, Phone.get("GameState", "soundOn"));
        Phone.press('7'); // any key
        Phone.await(6);
        on[0] = false;
        assertEquals("[1, 9, 2, 9, 4, 5, 0, 19, 0, 3, 6]", seen.toString());
        assertSame("the main menu is shown", Phone.get("GameState", "mainMenuItems"), Phone.get("GameState", "menuItems"));
    }
}
