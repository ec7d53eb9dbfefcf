import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: help (20) pages with the side keys; the credits (20) scroll their text. */
public class HelpTest {

    static int page() {
        assertEquals(Phone.intOf("GameState", "menuCursor") + 65599, Phone.intOf("GameState", "textId"));
        return Phone.intOf("GameState", "menuCursor");
    }

    @Test
    public void helpPagesWrapAndCreditsScrollUntilBack() {
        Phone.startToMenu();
        Phone.choose(65542);
        Phone.await(20);
        assertEquals(0, page());
        Phone.press(Phone.RIGHT);
        assertEquals(1, page());
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT); // wraps to the last page
        assertEquals(4, page());
        Phone.press(Phone.FIRE); // fire on the last page leaves
        Phone.await(6);

        Phone.choose(65543);
        Phone.await(20);
        assertEquals(true, Phone.get("GameState", "showingMessage"));
        int offset = Phone.intOf("GameState", "scrollOffset");
        Phone.sleep(500);
        assertTrue("the text scrolls up", Phone.intOf("GameState", "scrollOffset") < offset);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(6);
    }
}
