/*
 * Drives the game's key masks by calling the canvas's keyPressed and keyReleased directly and
 * ending ticks with GameUtil.updateFrame. The game's loop is paused, so no other tick moves the
 * masks. Pressed and released masks last one tick; held keys persist until they are released.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Key masks: GameState.keyPressed/keyReleased and the end of a tick (GameUtil.updateFrame). */
public class KeysTest {

    /**
     * These are masks as the game stores them, not the key codes the canvas receives (Phone.FIRE,
     * Phone.UP).
     */
    static final int FIRE = 0x10000, UP = 0x4000;

    @BeforeClass
    public static void up() {
        Phone.startPaused();
    }

    @Before
    public void clear() {
        // Clearing and then ending one tick drops both the held keys and any one-tick masks a
        // previous test left.
        Phone.call("ScriptEngine", "clearInput");
        tick();
    }

    static void down(int code) {
        Phone.on(Phone.get("GameState", "instance"), "keyPressed", code);
    }

    static void release(int code) {
        Phone.on(Phone.get("GameState", "instance"), "keyReleased", code);
    }

    static void tick() {
        Phone.call("GameUtil", "updateFrame");
    }

    static boolean is(String test, int mask) {
        return (Boolean) Phone.call("ScriptEngine", test, mask);
    }

    @Test
    public void aPressIsSeenForOneTickThenHeld() {
        down(Phone.FIRE);
        assertTrue(is("isPressed", FIRE));
        assertFalse(is("isKeyHeld", FIRE));
        tick();
        assertFalse("pressed lasts one tick", is("isPressed", FIRE));
        assertTrue(is("isKeyHeld", FIRE));
        tick();
        assertTrue("still held", is("isKeyHeld", FIRE));
    }

    @Test
    public void holdTicksCountWhileTheSameKeysStayDown() {
        down(Phone.UP);
        tick();
        tick();
        tick();
        assertEquals(1, Phone.intOf("GameState", "holdTicks"));
        down(Phone.FIRE); // the held keys change: the count starts again
        tick();
        assertEquals(0, Phone.intOf("GameState", "holdTicks"));
        // Each key of a combined hold tests as held both alone and together with the other.
        assertTrue(is("isKeyHeld", UP | FIRE) && is("isKeyHeld", UP) && is("isKeyHeld", FIRE));
    }

    @Test
    public void aReleaseIsSeenForOneTickAndEndsTheHold() {
        down(Phone.UP);
        down(Phone.FIRE);
        tick();
        release(Phone.UP);
        assertTrue(is("isKeyReleased", UP));
        assertFalse(is("isKeyReleased", FIRE));
        tick();
        assertFalse("released lasts one tick", is("isKeyReleased", UP));
        assertFalse(is("isKeyHeld", UP));
        assertTrue("the other key stays held", is("isKeyHeld", FIRE));
    }

    @Test
    public void aTapInsideOneTickReachesTheUpdateAsAReleaseOnly() {
        down(Phone.FIRE);
        release(Phone.FIRE);
        assertFalse(is("isPressed", FIRE));
        assertTrue(is("isKeyReleased", FIRE));
        tick();
        assertFalse(is("isKeyHeld", FIRE));
        // keyState is 0 once that tick ends, so the tap leaves no key behind.
        assertEquals(0, Phone.intOf("GameState", "keyState"));
    }

    @Test
    public void eachPhoneKeyHasItsOwnBitAndUnknownKeysNone() {
        down('5');
        down('#');
        down(Phone.LEFT_SOFT);
        down(99);
        // Three known keys give three distinct bits and code 99 adds none, so the mask is exactly
        // their OR.
        assertEquals(0x20 | 0x400 | 0x40000, Phone.intOf("GameState", "pressedKeys"));
    }
}
