/*
 * Checks the main font's measuring, wrapping and drawing against the real /f pack. The font object
 * comes from the canvas's createFont through Phone and is driven only by reflection, so methods
 * and fields are named as strings. Expected widths are built from frameWidth and charIndex rather
 * than fixed numbers, and drawing is checked by scanning the lit pixels of an offscreen image.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FontTest {
    static final String CHARSET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()"
            + "\u00c1\u00c4\u00c8\u00c9\u00cd\u00d3\u00d6\u00da\u00dd\u00c7\u00d0\u00ca\u00d1\u00ae\u00dc\u00a6\u00db$";

    // the main font, loaded from the /f pack as GameCanvas does at boot
    final Object font;

    public FontTest() throws Exception {
        Phone phone = new Phone();
        phone.call("loadResources", "/f");
        font = phone.call("createFont", 0, 0, CHARSET);
    }

    /**
     * Calls the first public method with that name and argument count; the arguments arrive boxed,
     * and invoke unboxes them for int and char parameters.
     */
    Object run(String name, Object... args) throws Exception {
        for (java.lang.reflect.Method m : font.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                return m.invoke(font, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    int width(String s) throws Exception {
        return (Integer) run("stringWidth", s);
    }

    // glyphs are the frames in charset order
    int glyph(char c) throws Exception {
        // Width of the frame at the character's charset position, since glyphs are frames of
        // animation 0 in charset order.
        return (Integer) run("frameWidth", run("charIndex", c));
    }

    @Test
    public void stringWidthAddsTheAdvancesOfTheWidestLine() throws Exception {
        // each glyph advances its width plus one
        assertEquals(glyph('A') + 1 + glyph('W') + 1 + glyph('I') + 1, width("AWI"));
        // '^' resets the running width to zero, so the result is the widest line whichever line
        // comes first.
        assertEquals(width("AW"), width("AW^I"));
        assertEquals(width("AW"), width("I^AW"));
        // A space is not in the charset, so it advances half the width of the first glyph, 'A'
        // since the charset begins with it, plus one.
        assertEquals("a space is half the first glyph", glyph('A') / 2 + 1, width(" "));
        assertEquals(width("A") + width(" ") + width("W"), width("A W"));
        // charIndex upper-cases before the lookup, so lower case measures the same as upper case.
        assertEquals(width("AW"), width("aw"));
        int widest = 0;
        for (char c : CHARSET.toCharArray()) {
            widest = Math.max(widest, glyph(c) + 1);
        }
        // With fixedWidth every character, the space included, advances the widest glyph plus one,
        // so three characters give 3 * widest; this expects the widest charset glyph to equal the
        // widest frame of animation 0.
        font.getClass().getField("fixedWidth").set(font, true);
        assertEquals(3 * widest, width("I W"));
        // Restored so the last check measures a real glyph width again.
        font.getClass().getField("fixedWidth").set(font, false);
        assertEquals(glyph('I') + 1, width("I"));
    }

    @Test
    public void wrapTextFillsLinesUpToTheWidthWithWholeWords() throws Exception {
        String text = "THE BANKER WANTS TO MAKE YOU AN OFFER FOR YOUR CASE";
        String[] lines = (String[]) run("wrapText", text, 100);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], width(lines[i]) <= 100);
            if (i + 1 < lines.length) {
                // Each line but the last must be full: adding the next line's first word would
                // pass 100.
                assertTrue("no room for the next word", width(lines[i] + " " + lines[i + 1].split(" ")[0]) > 100);
            }
        }
        // Joining the lines with single spaces gives the text back, so no word was split, dropped
        // or reordered.
        assertEquals(text, String.join(" ", lines));
        // '^' ends a line even though both lines would fit in 200.
        assertArrayEquals(new String[] {"DEAL", "NO DEAL"}, (String[]) run("wrapText", "DEAL^NO DEAL", 200));
        // A word wider than the width keeps a line to itself, since a line only breaks once it
        // already holds text; "A B" then starts a fresh line.
        assertArrayEquals(new String[] {"WWWWWWWWWW", "A B"}, (String[]) run("wrapText", "WWWWWWWWWW A B", 60));
    }

    // bounding box {left, top, right, bottom} of the lit pixels, the glyphs being light
    int[] ink(String s, int x, int y, int w, int h, int lineHeight, int anchor) throws Exception {
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // A negative anchor selects a plain drawString at the pen position instead of the box.
        if (anchor < 0) {
            run("drawString", g, s, x, y);
        } else {
            run("drawStringInBox", g, s, x, y, w, h, lineHeight, anchor);
        }
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        // Starts inverted so the first lit pixel sets every edge; with no ink it stays {240, 320,
        // -1, -1}.
        int[] box = {240, 320, -1, -1};
        for (int i = 0; i < pixels.length; i++) {
            // Only the RGB bits count; the background is black, so any non-zero colour is glyph
            // ink.
            if ((pixels[i] & 0xffffff) != 0) {
                box[0] = Math.min(box[0], i % 240);
                box[1] = Math.min(box[1], i / 240);
                box[2] = Math.max(box[2], i % 240);
                box[3] = Math.max(box[3], i / 240);
            }
        }
        return box;
    }

    @Test
    public void drawStringInBoxPlacesTheLinesByTheAnchor() throws Exception {
        // where the ink of "AW" lies from the pen position
        int[] pen = ink("AW", 100, 100, 0, 0, 0, -1);
        // dx and dy are where the ink starts relative to the pen, so the boxes below can be
        // checked as pen positions.
        int dx = pen[0] - 100, dy = pen[1] - 100, inkHeight = pen[3] - pen[1];
        int[] left = ink("AW", 30, 40, 180, 0, 16, Graphics.TOP | Graphics.LEFT);
        assertEquals(30 + dx, left[0]);
        assertEquals(40 + dy, left[1]);
        int[] centred = ink("AW", 30, 40, 180, 0, 16, Graphics.TOP | Graphics.HCENTER);
        assertEquals(30 + (180 - width("AW")) / 2 + dx, centred[0]);
        // two lines 20 apart, the block of 40 centred on y 200
        int w = width("AW") + 4;
        // w leaves only 4 pixels spare, so "AW AW" wraps into two "AW" lines; with VCENTER and h 0
        // the top is 200 + (0 - 2 * 20) / 2 = 180.
        int[] block = ink("AW AW", 30, 200, w, 0, 20, Graphics.VCENTER | Graphics.HCENTER);
        assertEquals(30 + (w - width("AW")) / 2 + dx, block[0]);
        assertEquals(200 - 20 + dy, block[1]);
        // The second line is drawn 20 lower, so the ink spans one line's ink height plus 20.
        assertEquals(20 + inkHeight, block[3] - block[1]);
    }
}
