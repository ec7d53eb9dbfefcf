/*
 * Reorders level 0's script so that the player's record comes last, parses it again and checks
 * that the sector flags and actor ids match those of the stored order. A second test marks sector
 * 1 as removed and checks that updateActors gives it the culling mask computed from its own box.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The spawn tables of a loaded level (job 5): the level script's records and the sectors' culling masks. */
public class LevelTest {

    @BeforeClass
    public static void up() {
        Phone.startToLevel();
        // The loop is paused after loading, so it does not spawn or cull while the tables are
        // changed.
        Phone.pause();
    }

    @Test
    public void recordsBeforeThePlayerRecordAreStoredToo() {
        Phone.call("ScriptEngine", "openResource", "/7"); // level 0
        byte[] script = (byte[]) Phone.call("ScriptEngine", "readBlock", 12);
        short[] flags = ((short[]) Phone.get("GameState", "sectorFlags")).clone();
        short[] ids = ((short[]) Phone.get("GameState", "actorIds")).clone();
        // the same records with the player's (id 0) moved to the end
        java.io.ByteArrayOutputStream moved = new java.io.ByteArrayOutputStream();
        int at = -1;
        // A record is a count byte followed by that many 16-bit values, 1 + 2 * count bytes in
        // all; a count of 3 spans 7 bytes.
        for (int i = 0; i < script.length; i += 1 + 2 * script[i]) {
            // The player's record is the one whose first value has both bytes 0.
            if (script[i + 1] == 0 && script[i + 2] == 0) {
                at = i;
            } else {
                moved.write(script, i, 1 + 2 * script[i]);
            }
        }
        assertEquals("the player's record comes first in the level", 0, at);
        moved.write(script, at, 1 + 2 * script[at]);
        try {
            Phone.set("GameState", "levelScript", moved.toByteArray());
            Phone.call("GameLogic", "parseObjects");
            assertArrayEquals(flags, (short[]) Phone.get("GameState", "sectorFlags"));
            assertArrayEquals(ids, (short[]) Phone.get("GameState", "actorIds"));
        } finally {
            // Parsing the stored script again and reloading the tiles puts the level back as the
            // other test expects it.
            Phone.set("GameState", "levelScript", script);
            Phone.call("GameLogic", "parseObjects");
            Phone.set("GameState", "levelScript", null);
            Phone.call("GameLogic", "clearAll");
            Phone.call("GameLogic", "loadLevelTiles");
        }
    }

    @Test
    public void aRemovedSectorGetsTheMaskOfItsOwnBox() {
        Phone.call("GameLogic", "clearAll");
        Phone.call("GameLogic", "loadLevelTiles");
        long[] masks = (long[]) Phone.get("GameState", "sectorMasks");
        // Every mask is set to -1 first, so sector 1's value afterwards is the one updateActors
        // wrote.
        java.util.Arrays.fill(masks, -1L);
        byte[] states = (byte[]) Phone.get("GameState", "levelStates");
        states[1] = 1; // as removeActor leaves it
        Phone.call("GameController", "updateActors");
        short[] box = ((short[][]) Phone.get("GameState", "sectorBoxes"))[1];
        // A copy of the box is passed, so the call cannot alter the stored box.
        assertEquals(Phone.call("GameController", "computeSectorMaskOf", box.clone()), masks[1]);
        assertNull("not spawned", ((Object[]) Phone.get("GameState", "spawnActors"))[1]);
    }
}
