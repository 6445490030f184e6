/*
 * Checks text parsing and wrapping, font measuring, sprite sheet loading, and the clamp and
 * stepToward helpers. Most checks call App's static methods after Phone.start has loaded the
 * fonts.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.Test;

import unnamed.GameCanvas;
import unnamed.Phone;
import unnamed.Sprite;

public class TextsTest {
    @Test
    public void parseTextsSplitsLinesAndWrapsAtTheLastSpace() {
        Phone.start();
        // A null font turns wrapping off, and the trailing newline still yields an empty last
        // line.
        assertArrayEquals(new String[] { "one", "two words", "" }, App.loadTextsFromBytes("one\ntwo words\n".getBytes(), null, 0));
        Sprite font = App.smallFont;
        byte[] text = "aaa bbb ccc ddd".getBytes();
        // The width fits "aaa bbb cc", so the break falls at the last space before it. A width of
        // exactly "aaa bbb" still fits that line.
        assertArrayEquals(new String[] { "aaa bbb", "ccc ddd" }, App.loadTextsFromBytes(text, font, font.measureText("aaa bbb cc")));
        assertArrayEquals(new String[] { "aaa bbb", "ccc ddd" }, App.loadTextsFromBytes(text, font, font.measureText("aaa bbb")));
    }

    @Test
    public void parseTextsReadsUtf16AfterItsMark() {
        // The FE FF mark switches reading to big-endian UTF-16, so the last two bytes form the
        // single char 0x0141.
        byte[] data = { (byte) 0xFE, (byte) 0xFF, 0, 'h', 0, 'i', 0, '\n', 0x01, 0x41 };
        assertArrayEquals(new String[] { "hi", "\u0141" }, App.parseTexts(new ByteArrayInputStream(data), null, 0));
    }

    @Test
    public void fontsMeasureTextByAdvanceAndTheLastGlyphsWidth() {
        Phone.start();
        Sprite font = App.smallFont;
        String[] files = { "/texts.txt", "/menu.txt", "/help.txt", "/about.txt", "/end.txt", "/tut0", "/tut1", "/tut2", "/tut3",
            "/tut4", "/tut5", "/boss1.txt", "/boss2.txt", "/boss3.txt", "/boss4.txt", "/boss5.txt" };
        for (int f = 0; f < files.length; f++) {
            String[] lines = App.loadTexts(files[f], null, 0);
            for (int i = 0; i < lines.length; i++) {
                for (int c = 0; c < lines[i].length(); c++) {
                    // Every char of every text resource must have a glyph in both fonts, that is,
                    // charIndex must not be -1.
                    assertTrue(files[f] + " " + lines[i], font.charIndex[lines[i].charAt(c)] != -1 && App.largeFont.charIndex[lines[i].charAt(c)] != -1);
                }
            }
        }
        assertTrue(App.largeFont.posX > font.posX);
        assertEquals(font.charHeight('|'), font.posX);
        // The byte two past a glyph's index is its width. measureText adds the advances of all
        // glyphs but the last, which counts by its width, and the acute accent adds nothing.
        int lastWidth = font.data[font.charIndex['B'] + 2];
        assertEquals(font.charAdvance('A') + lastWidth, font.measureText("AB"));
        assertEquals(font.measureText("AB"), font.measureText("A\u00b4B"));
    }

    @Test
    public void spriteSheetsLoadTheirPartsByKey() throws IOException {
        Phone.start();
        Sprite sheet = new Sprite(0).load("/menu.s");
        assertEquals(5, sheet.parts.length);
        assertEquals(128, sheet.parts[0].image.getWidth());
        // findPartIndex looks parts up by key and gives -1 for a key that is not in the sheet.
        assertEquals(3, sheet.findPartIndex(3));
        assertEquals(-1, sheet.findPartIndex(9));
        Sprite game = new Sprite(0).load("/game.s");
        assertEquals(0, game.parts[5].image.getHeight() % 10);
        try {
            // Two bytes cannot fill four, so readFully must throw EOFException.
            GameCanvas.readFully(new ByteArrayInputStream(new byte[2]), new byte[4], 0, 4);
            fail("a file that ends early");
        } catch (EOFException e) {
        }
    }

    @Test
    public void clampTakesEitherOrderOfBoundsAndStepTowardStopsAtTheTarget() {
        // clamp accepts its bounds in either order. stepToward moves by at most the step and stops
        // on the target; for example, 3 toward -9 by 5 gives -2.
        assertEquals(5, App.clamp(9, 0, 5));
        assertEquals(0, App.clamp(-3, 5, 0));
        assertEquals(3, App.clamp(3, 5, 0));
        assertEquals(10, App.stepToward(7, 10, 6));
        assertEquals(4, App.stepToward(10, 4, 6));
        assertEquals(-2, App.stepToward(3, -9, 5));
    }
}
