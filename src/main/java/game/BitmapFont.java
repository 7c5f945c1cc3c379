package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One block of a pack: frames cut from one or more palette images, animations made of frames,
 * and, when a charset is given, a font whose glyphs are the frames of animation 0 in charset
 * order.
 *
 * Block layout, little-endian: u8 palettes P, u16 frames F, F times (s16 x, s16 y, u16 w, u16 h,
 * u16 sx, u16 sy), u8 animations, each u8 length and that many u16 frame indexes, then P times
 * (u32 length, PNG). A frame is drawn with its top-left at (x, y) from the anchor; transform 1
 * mirrors it left-right about the anchor, 2 top-bottom, 3 both.
 */
public final class BitmapFont {
    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR,
            Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};

    // true while the animation started by setAnimation runs
    public boolean visible = false;
    // index of the palette image that is drawn
    public int palette = 0;
    // pixels between lines that "^" breaks
    public int lineSpacing = 0;
    // every glyph advances as far as the widest one
    public boolean fixedWidth = false;

    private final String charset;
    private Image[] images;
    private short[] frames;
    private int[][] animations;
    private int animation;
    private int animationStep;
    private int animationX;
    private int animationY;
    // width of the widest frame of animation 0, the glyphs of a font
    private int widestGlyph;

    public BitmapFont(String charset) {
        this.charset = charset;
    }

    public void load(byte[] data, int offset) {
        int p = offset;
        int paletteCount = data[p++] & 0xff;
        int frameCount = readShort(data, p);
        p += 2;
        frames = new short[frameCount * 6];
        for (int i = 0; i < frames.length; i++, p += 2) {
            frames[i] = (short) readShort(data, p);
        }
        animations = new int[data[p++] & 0xff][];
        for (int a = 0; a < animations.length; a++) {
            animations[a] = new int[data[p++] & 0xff];
            for (int i = 0; i < animations[a].length; i++, p += 2) {
                animations[a][i] = readShort(data, p);
                if (a == 0) {
                    widestGlyph = Math.max(widestGlyph, frameWidth(animations[a][i]));
                }
            }
        }
        images = new Image[paletteCount];
        for (int i = 0; i < paletteCount; i++) {
            int length = readShort(data, p) | readShort(data, p + 2) << 16;
            images[i] = Image.createImage(data, p + 4, length);
            p += 4 + length;
        }
    }

    private static int readShort(byte[] data, int p) {
        return data[p] & 0xff | (data[p + 1] & 0xff) << 8;
    }

    public int frameWidth(int frame) {
        return frames[frame * 6 + 2];
    }

    public int frameHeight(int frame) {
        return frames[frame * 6 + 3];
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int transform, int dx, int dy) {
        int f = frame * 6;
        int w = frames[f + 2];
        int h = frames[f + 3];
        int left = (transform & 1) == 0 ? x + frames[f] : x - frames[f] - w;
        int top = (transform & 2) == 0 ? y + frames[f + 1] : y - frames[f + 1] - h;
        g.drawRegion(images[palette], frames[f + 4], frames[f + 5], w, h, TRANSFORMS[transform],
                left + dx, top + dy, Graphics.TOP | Graphics.LEFT);
    }

    public void drawAnimFrame(Graphics g, int anim, int frameInAnim, int x, int y, int transform,
            int dx, int dy) {
        drawFrame(g, animations[anim][frameInAnim], x, y, transform, dx, dy);
    }

    public void setAnimation(int anim, int x, int y) {
        animation = anim;
        animationStep = 0;
        animationX = x;
        animationY = y;
        visible = true;
    }

    public void paint(Graphics g, int dx, int dy) {
        if (!visible) {
            return;
        }
        drawAnimFrame(g, animation, animationStep, animationX, animationY, 0, dx, dy);
        if (++animationStep >= animations[animation].length) {
            visible = false;
        }
    }

    public int charIndex(char c) {
        return charset.indexOf(Character.toUpperCase(c));
    }

    private int lineHeight() {
        return frameHeight(animations[0][0]);
    }

    private int advance(char c) {
        if (fixedWidth) {
            return widestGlyph + 1;
        }
        int index = charIndex(c);
        // a character outside the charset, such as the space, leaves a blank
        return (index < 0 ? frameWidth(animations[0][0]) / 2 : frameWidth(animations[0][index])) + 1;
    }

    // width of the widest line that "^" breaks
    public int stringWidth(String s) {
        int widest = 0;
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            width = s.charAt(i) == '^' ? 0 : width + advance(s.charAt(i));
            widest = Math.max(widest, width);
        }
        return widest;
    }

    public void drawString(Graphics g, String s, int x, int y) {
        int left = x;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '^') {
                x = left;
                y += lineHeight() + lineSpacing;
                continue;
            }
            int index = charIndex(c);
            if (index >= 0) {
                drawAnimFrame(g, 0, index, x, y, 0, 0, 0);
            }
            x += advance(c);
        }
    }

    // Breaks s at "^" and between words so that no line is wider than width.
    public String[] wrapText(String s, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i < s.length() && s.charAt(i) != ' ' && s.charAt(i) != '^') {
                continue;
            }
            String word = s.substring(start, i);
            if (line.length() > 0 && stringWidth(line + " " + word) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
            if (i == s.length() || s.charAt(i) == '^') {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            start = i + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Wraps s to w and draws the lines lineHeight apart in the box x, y, w, h by the Graphics
     * anchor bits: LEFT, HCENTER or RIGHT across, TOP, VCENTER or BOTTOM down (h 0 centres on y).
     */
    public void drawStringInBox(Graphics g, String s, int x, int y, int w, int h, int lineHeight,
            int anchor) {
        String[] lines = wrapText(s, w);
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            top = y + (h - lines.length * lineHeight) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top = y + h - lines.length * lineHeight;
        }
        for (int i = 0; i < lines.length; i++) {
            int left = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                left = x + (w - stringWidth(lines[i])) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                left = x + w - stringWidth(lines[i]);
            }
            drawString(g, lines[i], left, top + i * lineHeight);
        }
    }
}
