import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the placeholder resources under src/main/resources that DESIGN.md ("Resources") lists:
 * the sprite/font packs, the logos, the lock icon, 13 silent MIDI files and the string tables
 * (read from tools/text/*.txt). Run from the repo root with the JDK alone:
 * {@code java tools/MakeResources.java [repo root]}. The output is the same on every run.
 *
 * Pack: little-endian u16 count N, N u32 absolute offsets, blocks 0..N-2. Block (BitmapFont):
 * u8 palettes, u16 frames, frames of (s16 x, s16 y, u16 w, u16 h, u16 sx, u16 sy), u8
 * animations of (u8 length, u16 frames), then per palette u32 length + PNG. Art: every sprite
 * frame a 1-pixel outline coloured by its frame number; glyph frames DejaVu Sans Bold.
 */
public class MakeResources {
    static final String CS_MAIN = "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()"
            + "\u00c1\u00c4\u00c8\u00c9\u00cd\u00d3\u00d6\u00da\u00dd\u00c7\u00d0\u00ca\u00d1\u00ae\u00dc\u00a6\u00db$";
    static final String CS_IGM = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_"
            + "\u00c1\u00c4\u00c8\u00c9\u00cd\u00d3\u00d6\u00da\u00dd\u00c7\u00d0\u00ca\u00d1\u00ae\u00dc\u00a6\u00db$.";
    static final String CS_NUM = "\u00a30123456789,P.M";
    static final String FONT_FILE = "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf";
    static final int WHITE = 0xffffff;
    static final int YELLOW = 0xffe000;
    // readable both on the white dialog box and on black
    static final int ORANGE = 0xd05000;
    static final FontRenderContext FRC = new FontRenderContext(null, false, false);

    static Font dejavu;
    static Path res;

    public static void main(String[] args) throws Exception {
        Path root = Paths.get(args.length > 0 ? args[0] : ".");
        if (!Files.isDirectory(root.resolve("src/main/java"))) {
            fail("run from the repo root (or pass it): no src/main/java under " + root.toAbsolutePath());
        }
        res = root.resolve("src/main/resources");
        Files.createDirectories(res.resolve("DNCZ"));
        dejavu = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_FILE));

        // /f 0: main font, palette 1 highlighted; anim 1 the arrows (0..3 side, 4 scroll)
        Block f0 = new Block(2).font(CS_MAIN, 12, WHITE, YELLOW);
        int a = f0.rects(4, 0, 1, 6, 10);
        f0.rect(0, 0, 9, 6);
        f0.anim(a, a + 1, a + 2, a + 3, a + 4);
        // /f 1: dialog-box text, drawn on white
        pack("f", f0, new Block(1).font(CS_MAIN, 12, ORANGE));
        pack("igms", new Block(1).font(CS_IGM, 13, WHITE));
        pack("igmus", new Block(1).font(CS_IGM, 13, WHITE));
        // banker background (palette 1 the later phases), frame 2 the menu panel's backdrop
        Block ab = new Block(2);
        ab.rects(3, -120, -160, 240, 320);
        pack("ab", ab);
        pack("sf", new Block(1).font(CS_NUM, 12, WHITE), new Block(1).font(CS_NUM, 12, WHITE));
        // 0 the splash logo centred on 120,160; 1 the title screen and its flash, which
        // paintPressKey draws over the whole screen, blinking its prompt by drawing frame 0 over it
        Block gl0 = new Block(1);
        gl0.rects(6, -90, -45, 180, 90);
        Block gl1 = new Block(1);
        for (int i = 0; i < 6; i++) {
            gl1.frames.add(new int[] {-120, -160, 240, 320, -2, 0});
        }
        pack("gl", gl0, gl1);
        // the page background is the one thing the pages paint first, so it is opaque
        Block sb = new Block(1);
        sb.frames.add(new int[] {-120, -160, 240, 320, -2, 0});
        pack("sb", sb);

        // /w 1 the studio; /w 2 the host, drawn at 108,160 (frame 26 and anim 28 at x,150 on the
        // result screen, anim 28 clipped to 38,165 42x43)
        Block studio = new Block(1);
        studio.rect(-120, -160, 240, 320);
        Block host = new Block(1);
        for (int i = 0; i < 30; i++) {
            if (i == 0) {
                host.rect(-45, -80, 90, 190); // body
            } else if (i == 3) {
                host.rect(-40, 66, 80, 50); // hand with the phone, inside the clip 0,225 240x95
            } else if (i == 20) {
                host.rect(-60, 40, 120, 40); // arms
            } else if (i == 26) {
                host.rect(4, -40, 110, 200); // result screen figure
            } else if (i >= 23 && i <= 25) {
                host.rect(40, 17, 38, 39); // result screen lips
            } else {
                host.rect(-16, -74, 32, 36); // face: talk, blink, nod, lips
            }
        }
        for (int i = 0; i <= 28; i++) {
            if (i == 15) {
                host.anim(4, 5);
            } else if (i == 19) {
                host.anim(15, 16, 17);
            } else if (i == 28) {
                host.anim(23, 24, 25);
            } else {
                host.anim(i);
            }
        }
        pack("w", null, studio, host);

        // /b 0: reveal dialog (anchor 113,149), own case (207,258), offer digits 38..52 (drawn on
        // the white box), case numbers, tile labels 124..149 and tiles 150..163 from their top-left
        Block b = new Block(1);
        b.rect(-60, -56, 120, 112);
        b.rect(-14, -20, 28, 40);
        b.rects(11, -60, -56, 120, 112);
        b.rects(25, 0, 0, 16, 16);
        b.font(CS_NUM, 16, ORANGE);
        b.rects(16, -8, -6, 16, 12);
        b.rects(26, -12, -44, 24, 14);
        b.rects(29, 0, 0, 16, 16);
        b.rects(26, 4, 6, 16, 12);
        b.rects(14, 0, 0, 37, 82);
        check(b.frames.size() == 164, "/b 0 has " + b.frames.size() + " frames");
        pack("b", b);

        // /pt 1: prize rows (0 opened, 1 closed) 22 px apart, 104x18 highlight; /pt 2 their digits
        Block rows = new Block(1);
        rows.rects(2, 0, 0, 105, 18);
        rows.anim(0, 1);
        pack("pt", null, rows, new Block(1).font(CS_NUM, 11, WHITE));
        // /bo 0: offer panel at 10,25 (220x54), phone frames 1..11 from the corner 240,320
        Block bo = new Block(1);
        bo.rect(0, 0, 220, 54);
        bo.rects(11, -90, -92, 90, 92);
        pack("bo", bo, new Block(1).font(CS_NUM, 16, WHITE));
        // /d 0: dialog top edge, side, corner; /d 1: the pointer under the box
        Block d = new Block(1);
        // setupMessage leaves the text 3 pixels of frame on each side
        d.rect(0, 0, 8, 3);
        d.rect(0, 0, 3, 8);
        d.rect(0, 0, 3, 3);
        d.anim(0, 1, 2);
        Block pointer = new Block(1);
        pointer.rect(0, 0, 26, 14);
        pointer.anim(0);
        pack("d", d, pointer);
        pack("cf", new Block(1).font(CS_NUM, 16, WHITE));
        // /c 0: result screen banners centred on 120,251
        Block c = new Block(1);
        c.rects(3, -100, -28, 200, 44);
        pack("c", c);
        // /s 0: the lowest/highest prize popup at 120,236, anim 0 plays once
        Block s = new Block(1);
        s.rects(6, -70, -30, 140, 60);
        s.anim(0, 1, 2, 3, 4, 5);
        pack("s", s);

        write(res.resolve("DNCZ/endemol.png"), png(outline(160, 60, 0x40a0ff)));
        write(res.resolve("DNCZ/rai.png"), png(outline(120, 60, 0x40ff80)));
        write(res.resolve("lock.png"), png(outline(12, 12, YELLOW)));

        // format 0, one track: a 64-tick pause (1/3 s at the default tempo), then end of track
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 4, 0x40, (byte) 0xff, 0x2f, 0};
        for (int i = 0; i <= 12; i++) {
            write(res.resolve("DNCZ/" + i), midi);
        }

        strings(root, "strings_7", 211);
        strings(root, "aboutmaster_7", 12);
        strings(root, "aboutport_7", 34);
    }

    /** One pack block: frames (outlines or glyphs), animations and P palette images. */
    static class Block {
        final int palettes;
        // x, y, w, h, character (-1 for an outline, -2 for an outline filled black), ink left of
        // the glyph
        final List<int[]> frames = new ArrayList<>();
        final List<int[]> anims = new ArrayList<>();
        Font font;
        int top;
        int[] colors;

        Block(int palettes) {
            this.palettes = palettes;
        }

        int rect(int x, int y, int w, int h) {
            frames.add(new int[] {x, y, w, h, -1, 0});
            return frames.size() - 1;
        }

        // n equal frames; returns the first index
        int rects(int n, int x, int y, int w, int h) {
            int first = frames.size();
            for (int i = 0; i < n; i++) {
                rect(x, y, w, h);
            }
            return first;
        }

        void anim(int... f) {
            anims.add(f);
        }

        // glyph frames in charset order, one per character, made the next animation (call it
        // before any other anim so it is animation 0); colors gives one colour per palette
        Block font(String charset, int size, int... colors) {
            font = dejavu.deriveFont((float) size);
            this.colors = colors;
            Rectangle[] ink = new Rectangle[charset.length()];
            int bottom = 0;
            for (int i = 0; i < ink.length; i++) {
                ink[i] = glyph(charset.charAt(i)).getPixelBounds(FRC, 0, 0);
                top = Math.max(top, -ink[i].y);
                bottom = Math.max(bottom, ink[i].y + ink[i].height);
            }
            int[] glyphs = new int[ink.length];
            for (int i = 0; i < ink.length; i++) {
                glyphs[i] = frames.size();
                frames.add(new int[] {0, 0, Math.max(1, ink[i].width), top + bottom,
                        charset.charAt(i), ink[i].x});
            }
            anim(glyphs);
            return this;
        }

        GlyphVector glyph(int ch) {
            return font.createGlyphVector(FRC, String.valueOf((char) ch));
        }

        byte[] bytes() throws IOException {
            check(palettes <= 255 && anims.size() <= 255 && frames.size() <= 0xffff, "block too big");
            // frames side by side in rows up to 256 px wide (wider frames get a row each)
            int limit = 256;
            for (int[] f : frames) {
                limit = Math.max(limit, f[2]);
            }
            int[] sx = new int[frames.size()];
            int[] sy = new int[frames.size()];
            int x = 0, y = 0, rowHeight = 0, width = 1;
            for (int i = 0; i < frames.size(); i++) {
                int[] f = frames.get(i);
                if (x + f[2] > limit) {
                    x = 0;
                    y += rowHeight;
                    rowHeight = 0;
                }
                sx[i] = x;
                sy[i] = y;
                x += f[2];
                width = Math.max(width, x);
                rowHeight = Math.max(rowHeight, f[3]);
            }
            int height = Math.max(1, y + rowHeight);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(palettes);
            u16(out, frames.size());
            for (int i = 0; i < frames.size(); i++) {
                int[] f = frames.get(i);
                for (int v : new int[] {f[0], f[1], f[2], f[3], sx[i], sy[i]}) {
                    u16(out, v & 0xffff);
                }
            }
            out.write(anims.size());
            for (int[] anim : anims) {
                check(anim.length <= 255, "animation too long");
                out.write(anim.length);
                for (int f : anim) {
                    check(f < frames.size(), "animation names missing frame " + f);
                    u16(out, f);
                }
            }
            for (int p = 0; p < palettes; p++) {
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = image.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
                for (int i = 0; i < frames.size(); i++) {
                    int[] f = frames.get(i);
                    if (f[4] == -2) {
                        g.setColor(Color.BLACK);
                        g.fillRect(sx[i], sy[i], f[2], f[3]);
                    }
                    if (f[4] < 0) {
                        g.setColor(outlineColor(i, p));
                        g.drawRect(sx[i], sy[i], f[2] - 1, f[3] - 1);
                    } else {
                        g.setClip(sx[i], sy[i], f[2], f[3]);
                        g.setColor(new Color(colors[p]));
                        g.drawGlyphVector(glyph(f[4]), sx[i] - f[5], sy[i] + top);
                        g.setClip(null);
                    }
                }
                g.dispose();
                byte[] data = png(image);
                u16(out, data.length & 0xffff);
                u16(out, data.length >>> 16);
                out.write(data);
            }
            return out.toByteArray();
        }
    }

    // neighbouring frame numbers get far-apart hues; palette 1 turns the hue half way round
    static Color outlineColor(int frame, int palette) {
        float hue = (frame * 0.618034f + palette * 0.5f) % 1f;
        return new Color(Color.HSBtoRGB(hue, 0.8f, 0.9f));
    }

    // blocks 0..n-1 (null: zero-length), header N = n + 1 offsets, the last one the end
    static void pack(String name, Block... blocks) throws IOException {
        byte[][] data = new byte[blocks.length][];
        for (int i = 0; i < blocks.length; i++) {
            data[i] = blocks[i] == null ? new byte[0] : blocks[i].bytes();
        }
        int n = blocks.length + 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        u16(out, n);
        int offset = 2 + 4 * n;
        for (int i = 0; i < n; i++) {
            u16(out, offset & 0xffff);
            u16(out, offset >>> 16);
            if (i < blocks.length) {
                offset += data[i].length;
            }
        }
        for (byte[] block : data) {
            out.write(block);
        }
        write(res.resolve("DNCZ/" + name), out.toByteArray());
    }

    // tools/text/NAME.txt (UTF-8, one entry a line) -> DNCZ/NAME.str (u16 count, u16 length +
    // Latin-1 bytes per entry)
    static void strings(Path root, String name, int needed) throws IOException {
        Path source = root.resolve("tools/text/" + name + ".txt");
        if (!Files.isRegularFile(source)) {
            fail("missing " + source + " (UTF-8, one string table entry a line)");
        }
        String text = new String(Files.readAllBytes(source), StandardCharsets.UTF_8);
        if (text.startsWith("\ufeff")) {
            text = text.substring(1);
        }
        List<String> lines = new ArrayList<>(Arrays.asList(text.split("\n", -1)));
        if (text.isEmpty() || text.endsWith("\n")) {
            lines.remove(lines.size() - 1);
        }
        if (lines.size() < needed) {
            fail(source + " has " + lines.size() + " lines, the game reads " + needed);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        u16(out, lines.size());
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            u16(out, line.length());
            for (int k = 0; k < line.length(); k++) {
                char ch = line.charAt(k);
                if (ch > 0xff) {
                    fail(source + " line " + (i + 1) + ": character U+"
                            + Integer.toHexString(ch) + " is not Latin-1");
                }
                out.write(ch);
            }
        }
        write(res.resolve("DNCZ/" + name + ".str"), out.toByteArray());
    }

    static BufferedImage outline(int w, int h, int rgb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.drawRect(0, 0, w - 1, h - 1);
        g.dispose();
        return image;
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        check(ImageIO.write(image, "png", out), "no PNG writer");
        return out.toByteArray();
    }

    static void u16(ByteArrayOutputStream out, int v) {
        check(v >= 0 && v <= 0xffff, "value out of u16 range: " + v);
        out.write(v & 0xff);
        out.write(v >>> 8);
    }

    static void write(Path path, byte[] data) throws IOException {
        Files.write(path, data);
        System.out.println(path + " (" + data.length + " bytes)");
    }

    static void check(boolean ok, String message) {
        if (!ok) {
            fail(message);
        }
    }

    static void fail(String message) {
        System.err.println("MakeResources: " + message);
        System.exit(1);
    }
}
