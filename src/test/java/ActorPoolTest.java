/*
 * Checks animation timing and the actor pool by reflection, with the game's loop paused so that
 * only the test's own calls tick actors. One Renderer is loaded from bytes in set-up and shared by
 * every Actor the tests build. The pool is static and outlives each test, so each pool test
 * releases all entities first.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Actor's animation end (tick/isFinished on Renderer.getFrameLength) and the entity pool. */
public class ActorPoolTest {

    static Object sprite;

    @BeforeClass
    public static void up() {
        // The loop is paused first, so it neither ticks nor spawns actors while the tests inspect
        // them.
        Phone.startPaused();
        // One 8x8 frame; animation 0: step 0 for 2 ticks then step 1 for 3 ticks; animation 1: empty
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        int[] bytes = { 1, 0, 0, 1, 0, 0, 0, 0, 0, 8, 0, 8, 0, 2, 0,
                2, 0, 0, 0, 2, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0 };
        for (int b : bytes) {
            d.write(b);
        }
        sprite = Phone.make("Renderer");
        // The sprite is loaded from offset 0 of the byte array, and every actor below shares it.
        Phone.on(sprite, "load", d.toByteArray(), 0);
    }

    static Object actor(int anim) {
        Object a = Phone.make("Actor");
        Phone.field(a, "sprite", sprite);
        Phone.on(a, "setAnimation", anim);
        return a;
    }

    static boolean finished(Object a) {
        return (Boolean) Phone.on(a, "isFinished");
    }

    @Test
    public void anAnimationEndsAfterTheSumOfItsStepTicksThenLoops() {
        assertEquals(5, Phone.on(sprite, "getFrameLength", 0));
        Object a = actor(0);
        // The step drawn before each of the first four ticks is recorded. With steps of 2 and 3
        // ticks, that gives 0, 0, 1, 1.
        int[] steps = new int[5];
        for (int t = 0; t < 4; t++) {
            steps[t] = (Integer) Phone.on(sprite, "getFrameAt", 0, Phone.field(a, "frame"));
            Phone.on(a, "tick");
            assertFalse("tick " + (t + 1), finished(a));
        }
        // The fifth place is 0 on both sides, so only the four recorded steps are compared.
        assertArrayEquals("steps drawn", new int[] { 0, 0, 1, 1, 0 }, new int[] { steps[0], steps[1], steps[2], steps[3], 0 });
        assertEquals(1, Phone.on(sprite, "getFrameAt", 0, Phone.field(a, "frame")));
        // On the fifth tick the 2 + 3 ticks are used up, so the animation ends and its frame wraps
        // to 0.
        Phone.on(a, "tick");
        assertTrue(finished(a));
        assertEquals("loops to its start", 0, Phone.field(a, "frame"));
        Phone.on(a, "setAnimation", 0);
        assertFalse("a new animation is not finished", finished(a));
    }

    @Test
    public void anEmptyOrMissingAnimationEndsAtItsFirstTick() {
        // Animation 1 has no steps and 7 lies past those the sprite holds. Both have length 0.
        for (int anim : new int[] { 1, 7 }) {
            assertEquals(0, Phone.on(sprite, "getFrameLength", anim));
            Object a = actor(anim);
            Phone.on(a, "tick");
            assertTrue("animation " + anim, finished(a));
        }
    }

    static Object create() {
        return Phone.call("EntityManager", "createEntityWithGroup", sprite, 0, 10, 20, 1, 0);
    }

    static Object[] pool() {
        return (Object[]) Phone.get("Actor", "entities");
    }

    @Test
    public void createFillsTheFirstFreeSlotsAndReleaseEmptiesThePool() {
        // Earlier tests may have filled the static pool; releasing it first makes slot 0 the first
        // free one.
        Phone.call("EntityManager", "releaseAllEntities");
        Object a = create(), b = create();
        assertSame(a, pool()[0]);
        assertSame(b, pool()[1]);
        assertEquals(2, Phone.intOf("Actor", "activeCount"));
        assertNotEquals(Phone.field(a, "id"), Phone.field(b, "id"));
        assertEquals(10, Phone.field(b, "x"));
        Phone.call("EntityManager", "releaseAllEntities");
        assertEquals(0, Phone.intOf("Actor", "activeCount"));
        assertNull(pool()[0]);
        Object c = create();
        // After a release, the freed slot gets a new object, not the old actor.
        assertNotSame("a released actor is not handed out again", a, c);
        assertSame(c, pool()[0]);
    }

    @Test
    public void removedEntitiesAreUsedAgainSoThePoolDoesNotRunOut() {
        Phone.call("EntityManager", "releaseAllEntities");
        Object keep = create();
        // Each pass creates, ticks and removes one entity, then runs the per-frame reset. If
        // activeCount is still below the pool's length after 400 passes, removed slots were freed.
        for (int i = 0; i < 400; i++) {
            Object e = create();
            assertEquals("a fresh entity plays from the start", 0, Phone.field(e, "frame"));
            Phone.on(e, "tick");
            Phone.on(e, "remove");
            Phone.call("EntityManager", "resetAllEntities"); // a frame of the game
        }
        assertTrue(Phone.intOf("Actor", "activeCount") < pool().length);
        assertSame(keep, pool()[0]);
    }
}
