import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** ScriptEngine's rules under job 5: track starts and flag words, the effect timer, the looping clip, collision layers. */
public class ScriptTest {

    static Object player;

    @BeforeClass
    public static void up() {
        Phone.startPaused();
        player = Phone.make("Actor");
        Phone.set("GameState", "player", player);
    }

    @Test
    public void aTrackStartsPastByte255AndItsFlagWordsReadAllFourBytes() {
        // One script, one track driving actor 0 (the player): its block sits at byte 256, as the
        // start offset in the track's last two bytes says; it turns the player (tag 23, bit 16,
        // with bit 0 set) and sets its flag 0x80 (tag 44, bit 23, with bit 0 set)
        byte[] track = new byte[256 + 13 + 2];
        track[0] = 2;
        byte[] block = { 0, 0, 2, 23, 1, 0, 1, 0, 44, 1, 0, (byte) 0x80, 0 };
        System.arraycopy(block, 0, track, 256, block.length);
        track[track.length - 1] = 1;
        Phone.set("GameState", "frameData", new byte[][][] { { track } });
        Phone.set("GameState", "frameIds", new short[] { 1 });
        Phone.set("GameState", "frameTimers", new short[1]);
        Phone.set("GameState", "frameOffsets", new int[][] { { 0 } });
        Phone.set("GameState", "frameActors", new int[][] { { 0 } });
        Phone.call("ScriptEngine", "reset");
        assertEquals("rewound", 256, ((int[][]) Phone.get("GameState", "frameOffsets"))[0][0]);
        ((int[][]) Phone.get("GameState", "frameOffsets"))[0][0] = 0;
        Phone.set("GameState", "pendingIndex", 0);
        Phone.call("ScriptEngine", "tryAdvance");
        assertEquals("started at its offset", 256, ((int[][]) Phone.get("GameState", "frameOffsets"))[0][0]);
        Phone.call("ScriptEngine", "update");
        assertEquals("turned", true, Phone.field(player, "facingLeft"));
        assertEquals("flag 0x80", 0x80, (Integer) Phone.field(player, "flags") & 0x80);
        assertEquals("ran through", 0, Phone.intOf("GameState", "activeFrames"));
    }

    @Test
    public void anEffectStopsWhenItsTimerRunsOut() {
        Phone.field(player, "link", 5);
        Phone.call("ScriptEngine", "startEffect", 0, 1);
        for (int t = 0; t < 12; t++) {
            assertEquals("running at tick " + t, 5, Phone.field(player, "link"));
            Phone.call("ScriptEngine", "tickEffect");
        }
        assertEquals("stopped", 0, Phone.field(player, "link"));
        assertEquals(-1, Phone.intOf("GameState", "effectTimer"));
    }

    @Test
    public void droppingALoopingClipsGroupFreesOtherSounds() {
        int[] table = (int[]) Phone.get("GameState", "soundTable");
        try {
            // entry 0: group 0x1000, looping, clip 3
            Phone.set("GameState", "soundTable", new int[] { 0x10001003 });
            Phone.set("GameState", "playingId", 3);
            Phone.call("ScriptEngine", "unloadSegment", 0x1000);
            assertEquals(-1, Phone.intOf("GameState", "playingId"));
        } finally {
            Phone.set("GameState", "soundTable", table);
        }
    }

    @Test
    public void aLayerLargerThanTheCollisionLayerKeepsItsFlagsInItself() {
        // layer 0 is 4x4 with tiles up to 0x90 and a flagged cell at 10; the collision layer is 2x2
        short[][] tiles = (short[][]) Phone.get("GameState", "tileData");
        short[][] info = (short[][]) Phone.get("GameState", "spriteInfo");
        tiles[0] = new short[16];
        tiles[0][3] = 0x90;
        tiles[0][10] = (short) 0x8010;
        tiles[1] = null;
        tiles[2] = new short[4];
        info[0][0] = info[0][1] = 4;
        info[2][0] = info[2][1] = 2;
        Phone.set("GameState", "mapWidth", 2);
        Phone.set("GameState", "mapHeight", 2);
        Phone.call("ScriptEngine", "buildCollision");
        byte[][] layers = (byte[][]) Phone.get("GameState", "layerData");
        assertEquals("its own flag layer", 0, info[0][5]);
        assertEquals(0x80, layers[0][10] & 0x80);
        assertEquals(0, layers[0][9] & 0x80);
    }
}
