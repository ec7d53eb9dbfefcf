/*
 * Writes a two-chunk container, /t9 and /t9.1, into the game's class folder and reads its entries
 * through the game's resource reader in mixed order, one entry having no data. Each test opens its
 * file before reading, because the open file's table is static state. Text ids put the bank in the
 * high 16 bits and the row in the low 16, so 65536 + 14 is bank 1, row 14.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The container reader (ScriptEngine.openResource/seekTo/readBlock) and the text bank reader. */
public class ContainerTest {

    /**
     * BIG is longer than 255 bytes, so the offsets after it need a second byte.
     */
    static final byte[] BIG = new byte[600], B = { 7, 8, 9 }, C = { 1 }, D = { 4, 5 };

    @BeforeClass
    public static void up() throws Exception {
        for (int i = 0; i < BIG.length; i++) {
            BIG[i] = (byte) i;
        }
        // "/t9": entries 0..2 in chunk 0 (entry 1 missing), entries 3..4 in the chunk file "/t9.1",
        // beside the game's files (the MIDlet class loader serves the game's class folder)
        File dir = new File(ContainerTest.class.getResource("/GloftSTTH.class").toURI()).getParentFile();
        write(T9 = new File(dir, "t9"), new byte[] { 5, 0, 2, 0, 0, 0, 3, 0 }, BIG, null, B);
        write(T91 = new File(dir, "t9.1"), new byte[0], C, D);
        Phone.startPaused();
    }

    static File T9, T91;

    @AfterClass
    public static void down() {
        T9.delete(); // keep them out of the jar
        T91.delete();
    }

    // Offsets are absolute in their file: after the header, len + 1 little-endian u32, then each
    // entry as a dropped tag byte and its payload.
    static void write(File f, byte[] header, byte[]... entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header);
        // The table holds one offset more than there are entries, so data starts after entries + 1
        // u32 values; for /t9.1 that is 0 + 4 * 3 = 12.
        int pos = header.length + 4 * (entries.length + 1);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The last pass, with i equal to entries.length, writes only the end offset that closes
        // the final entry.
        for (int i = 0; i <= entries.length; i++) {
            for (int k = 0; k < 4; k++) {
                // ByteArrayOutputStream.write keeps the low 8 bits, so the four shifts write pos
                // least significant byte first.
                out.write(pos >> 8 * k);
            }
            // A null entry writes no data, so its offset equals the next one. In /t9, entries 1
            // and 2 both start at 625 = 24 + 1 + 600, which leaves entry 1 empty.
            if (i < entries.length && entries[i] != null) {
                data.write(0x5A);
                data.write(entries[i]);
                pos += 1 + entries[i].length;
            }
        }
        out.write(data.toByteArray());
        FileOutputStream o = new FileOutputStream(f);
        o.write(out.toByteArray());
        o.close();
    }

    static byte[] block(int i) {
        return (byte[]) Phone.call("ScriptEngine", "readBlock", i);
    }

    @Test
    public void entriesAreReadAcrossChunksInAnyOrder() {
        Phone.call("ScriptEngine", "openResource", "/t9");
        assertArrayEquals("after a 600-byte entry", B, block(2));
        assertArrayEquals("first entry of chunk 1", C, block(3));
        assertArrayEquals("back to chunk 0: its header is skipped", BIG, block(0));
        assertArrayEquals("chunk 1 again, last entry", D, block(4));
        assertArrayEquals("backwards within chunk 1", C, block(3));
    }

    @Test
    public void aMissingEntryIsNullAndTheNextReadStillWorks() {
        Phone.call("ScriptEngine", "openResource", "/t9");
        assertNull(block(1));
        assertArrayEquals(B, block(2));
        // the game's own picture file has missing entries too (5: nothing)
        Phone.call("ScriptEngine", "openResource", "/1");
        assertNull(block(5));
        assertNotNull(block(4));
    }

    @Test
    public void openingAnotherFileReadsItsOwnTable() {
        Phone.call("ScriptEngine", "openResource", "/t9");
        block(4);
        Phone.call("ScriptEngine", "openResource", "/26");
        assertEquals(7, Phone.intOf("GameState", "totalSize"));
        assertEquals(1, ((byte[]) block(6))[0]); // sprite entry version byte
        // The /26 table replaced that of /t9, so /t9 is opened again before its entry 4 is read.
        Phone.call("ScriptEngine", "openResource", "/t9");
        assertArrayEquals(D, block(4));
    }

    static String text(int id) {
        byte[] b = (byte[]) Phone.call("GameLogic", "getAsset", id);
        // A missing row stays null rather than becoming a string, so it can be asserted as null.
        return b == null ? null : new String(b);
    }

    @Test
    public void textBankRowsSplitAtTheirEndOffsets() {
        assertEquals("Resume", text(2));
        assertEquals("Restart", text(3));
        // A row that is present but empty gives "", which aMissingTextIsNull keeps apart from
        // null.
        assertEquals("", text(4));
        assertEquals("Choose a slot", text(65536 + 14));
        assertEquals("No", text(16));
    }

    @Test
    public void aMissingTextIsNull() {
        assertNull("row past the bank", text(62));
        assertNull("bank 1 row past its end", text(65536 + 95));
        assertNull("bank 5 is not mapped", text(5 << 16));
    }

    @Test
    public void banksFromTwoGoThroughTheBankMap() {
        byte[][][] banks = (byte[][][]) Phone.get("GameState", "textBanks");
        // textBanks is the game's static table, so the real slot is put back in finally for the
        // later tests.
        byte[][] old = banks[5];
        banks[5] = new byte[][] { {}, "hi".getBytes() };
        try {
            assertEquals("bank 6 -> slot 2 + 3", "hi", text(6 << 16 | 1));
        } finally {
            banks[5] = old;
        }
    }

    @Test
    public void aLevelBankIsReadIntoItsSlot() {
        byte[][] t = (byte[][]) Phone.call("GameLogic", "readChunkTable", 2, 0);
        assertEquals("level 0's bank holds its dialogue line", 1, t.length);
        byte[][] menu = (byte[][]) Phone.call("GameLogic", "readChunkTable", 1, 0);
        assertEquals(95, menu.length);
        assertEquals("New game", new String(menu[1]));
    }
}
