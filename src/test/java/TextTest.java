/*
 * Tests font 0 (sprites[0]) and Renderer's argument slots on a paused game. In a string, bytes 1
 * and 2 stand for number slots 0 and 1, and bytes 0x11 and 0x12 for text slots 0 and 1.
 * stringWidth, countLines and drawTextWithColor measure, wrap and draw these with the arguments
 * filled in.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Renderer's text arguments and wrapping, on the game's own font 0 (lowercase: 6 px, space: 4 px). */
public class TextTest {

    static Object font;

    @BeforeClass
    public static void up() {
        Phone.startPaused();
        font = ((Object[]) Phone.get("GameState", "sprites"))[0];
    }

    static byte[] b(String s) {
        return s.getBytes();
    }

    static int width(String s) {
        return (Integer) Phone.on(font, "stringWidth", b(s));
    }

    static int lines(String s, int w) {
        // The end index is inclusive: s.length() - 1 is the last byte.
        return (Integer) Phone.on(font, "countLines", b(s), 0, s.length() - 1, w, Phone.intOf("Renderer", "wrapFlags"));
    }

    @Test
    public void numberArgumentsAreWrittenOutInDecimalFromTheirSlot() {
        Phone.call("Renderer", "setNumberArg", 7, 0);
        Phone.call("Renderer", "setNumberArg", -305, 1);
        // Slot 1 is written out as "-305", so byte 2 is exactly as wide as that text.
        assertEquals(width("-305"), width("\2"));
        assertEquals(width("x7/-305"), width("x\1/\2"));
        assertTrue(width("-305") > width("7"));
    }

    @Test
    public void textArgumentsPutInTheirTextAndNoneLeavesNothing() {
        Phone.call("Renderer", "setTextArg", 9, 0);   // "Sound"
        Phone.call("Renderer", "setTextArg", 11, 1);  // "On"
        assertEquals(width("Sound: On"), width("\u0011: \u0012"));
        Phone.call("Renderer", "setTextArg", -1, 0);
        // Text slot -1 puts in nothing, so the string has width 0.
        assertEquals(0, width("\u0011"));
    }

    @Test
    public void linesBreakAtLineBreaksAndAtTheLastSpaceThatFits() {
        assertEquals(2, lines("ab\ncd", 0));
        assertEquals("24 + 4 + 24 fits in 60", 2, lines("aaaa bbbb cccc", 60));
        // Only "aaaa" (24 px) fits in 30; adding the space and "bbbb" would make 52, so each word
        // takes its own line.
        assertEquals(3, lines("aaaa bbbb cccc", 30));
        assertEquals("a word wider than the line breaks inside", 2, lines("aaaaaaaaaa", 30));
        // Bytes 5 to 8 are "bbbb", 24 px, which fits in 30 with wrap flags 0.
        assertEquals(1, (int) (Integer) Phone.on(font, "countLines", b("aaaa bbbb"), 5, 8, 30, 0));
    }

    @Test
    public void argumentsCountWhenWrapping() {
        Phone.call("Renderer", "setNumberArg", 1234567890, 0); // 60 px of digits
        assertEquals(1, lines("\1", 60));
        // At 59 px one digit no longer fits, so the number breaks inside.
        assertEquals(2, lines("\1", 59));
    }

    /** Lit pixels in row y of the picture. */
    static int lit(Image img, int y) {
        int[] row = new int[176];
        img.getRGB(row, 0, 176, 0, y, 176, 1);
        int n = 0;
        for (int p : row) {
            n += (p & 0xFFFFFF) != 0 ? 1 : 0;
        }
        return n;
    }

    static int draw(Image img, String s, int first, int max) {
        Graphics g = img.getGraphics();
        g.setColor(0);
        // Clearing to black first makes every non-black pixel a glyph pixel.
        g.fillRect(0, 0, 176, 220);
        return (Integer) Phone.on(font, "drawTextWithColor", g, b(s), 0, 0, Graphics.TOP | Graphics.LEFT, 176, first, max);
    }

    @Test
    public void drawnLinesStartAtFirstAndStopAtMax() {
        Image img = Image.createImage(176, 220);
        // first = 1 skips "a" and max = -1 draws the rest: "bbbbb", "cc" and "ddd", three lines.
        assertEquals(3, draw(img, "a\nbbbbb\ncc\nddd", 1, -1));
        assertEquals("line 1 drawn on top: 5 glyphs of 5 px", 25, lit(img, 7));
        assertEquals("line 2, 13 px lower", 10, lit(img, 20));
        // Now "a" and "bbbbb" are drawn, so row 7 has one glyph's 5 px and the third line's row 33
        // stays dark.
        assertEquals(2, draw(img, "a\nbbbbb\ncc\nddd", 0, 2));
        assertEquals(5, lit(img, 7));
        assertEquals(0, lit(img, 33));
        // first = 2 is past both lines of "a\nb", so nothing is drawn.
        assertEquals(0, draw(img, "a\nb", 2, -1));
        assertEquals(0, lit(img, 7));
    }
}
