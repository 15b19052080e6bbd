package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's texts and fonts. The text table is read once from the resource /unnamed/text.txt
 * (see its header). Texts are kept in a per-font byte encoding: a byte is the index of the
 * character in its font's character set. Fonts 0 to 2 are the menu font in three tones
 * (highlighted, title, normal) and share one set; font 3 is the page font, whose set is the menu
 * set followed by the two layout marks "^" (new line) and "~" (divider), so menu-font bytes read
 * the same in font 3.
 *
 * Level ids: 0 training, 1-35 the single-player campaign, 36-40 bonus levels, 41-67 the co-op
 * campaign, 68-77 and 78-87 the two versus lists.
 */
public class TextUtil {

    private static final String MENU_CHARS =
            " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]_abcdefghijklmnopqrstuvwxyz";
    private static final String[] CHARS = {MENU_CHARS, MENU_CHARS, MENU_CHARS, MENU_CHARS + "^~"};
    private static final Font[] FONTS = {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)};
    private static final int[] COLOURS = {0xFFFFFF, 0xFFCC33, 0x8C8C8C, 0xE6E6E6};
    private static final byte NEWLINE = (byte) MENU_CHARS.length();
    private static final byte DIVIDER = (byte) (MENU_CHARS.length() + 1);

    /** The number of level ids. */
    private static final int LEVELS = 88;

    /** The resource name of each built-in level, by level id. */
    public static String[] levelNames = new String[LEVELS];

    /** The font set in use; saved with the settings. */
    public static byte currentFont;

    private final byte[][] texts = new byte[128][];
    private final byte[] fonts = new byte[128];
    private final byte[][] levelTitles = new byte[LEVELS][];
    /** Hint texts by hint id (NumberText.showHint; a level trigger's type), page font. */
    private final byte[][] hints = new byte[256][];

    static {
        for (int i = 0; i < LEVELS; i++) {
            levelNames[i] = "level" + i;
        }
    }

    public TextUtil() {
        try {
            String table = readResource("/unnamed/text.txt");
            int start = 0;
            while (start < table.length()) {
                int end = table.indexOf('\n', start);
                if (end < 0) {
                    end = table.length();
                }
                String line = table.substring(start, end > start && table.charAt(end - 1) == '\r' ? end - 1 : end);
                int eq = line.indexOf('=');
                if (eq > 0 && line.charAt(0) != '#') {
                    if (line.charAt(0) == 'L') {
                        levelTitles[Integer.parseInt(line.substring(1, eq))] = encode(0, line.substring(eq + 1));
                    } else if (line.charAt(0) == 'H') {
                        hints[Integer.parseInt(line.substring(1, eq))] = encode(3, line.substring(eq + 1));
                    } else {
                        int id = Integer.parseInt(line.substring(0, eq));
                        fonts[id] = (byte) (line.charAt(eq + 1) - '0');
                        texts[id] = encode(fonts[id], line.substring(eq + 3));
                    }
                }
                start = end + 1;
            }
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** The whole text of a UTF-8 resource file of the jar. */
    static String readResource(String name) throws IOException {
        InputStream in = TextUtil.class.getResourceAsStream(name);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] chunk = new byte[512];
        int n;
        while ((n = in.read(chunk)) > 0) {
            data.write(chunk, 0, n);
        }
        in.close();
        return new String(data.toByteArray(), "UTF-8");
    }

    // =========================================================================
    // The table
    // =========================================================================

    public byte[] getText(int textId) {
        return texts[textId];
    }

    public byte fontOf(int textId) {
        return fonts[textId];
    }

    public int textWidth(int textId) {
        return measure(fonts[textId], texts[textId]);
    }

    /** The text wrapped to the page width. */
    public byte[][] getLines(int textId) {
        return wrap(fonts[textId], texts[textId], wrapWidth());
    }

    public byte[] getLevelName(int levelId) {
        return levelTitles[levelId];
    }

    public byte[] getHint(int hintId) {
        return hints[hintId];
    }

    // =========================================================================
    // Encoding
    // =========================================================================

    /** A character missing from the font becomes "?". */
    public static byte encodeChar(int font, char c) {
        int code = CHARS[font].indexOf(c);
        return (byte) (code < 0 ? CHARS[font].indexOf('?') : code);
    }

    public static byte[] encode(int font, String s) {
        byte[] bytes = new byte[s.length()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = encodeChar(font, s.charAt(i));
        }
        return bytes;
    }

    public static byte[] encodeNumber(int font, int n) {
        return encode(font, String.valueOf(n));
    }

    public static byte[] concat(byte[][] parts) {
        int length = 0;
        for (int i = 0; i < parts.length; i++) {
            length += parts[i].length;
        }
        byte[] all = new byte[length];
        length = 0;
        for (int i = 0; i < parts.length; i++) {
            System.arraycopy(parts[i], 0, all, length, parts[i].length);
            length += parts[i].length;
        }
        return all;
    }

    private static String decode(int font, byte[] bytes, int from, int to) {
        char[] chars = new char[to - from];
        for (int i = from; i < to; i++) {
            chars[i - from] = CHARS[font].charAt(bytes[i]);
        }
        return new String(chars);
    }

    // =========================================================================
    // Measuring and wrapping
    // =========================================================================

    public static int lineHeight(int font) {
        return FONTS[font].getHeight();
    }

    public static int measure(int font, byte[] bytes) {
        return FONTS[font].stringWidth(decode(font, bytes, 0, bytes.length));
    }

    /** The width of a text page. */
    public static int wrapWidth() {
        return Display.width - 42;
    }

    /**
     * Breaks the text into lines no wider than width: at the new-line and divider marks, and
     * otherwise at the last space that fits (a word wider than the line is cut).
     */
    public static byte[][] wrap(int font, byte[] bytes, int width) {
        java.util.Vector lines = new java.util.Vector();
        int start = 0;
        int space = -1;
        int lineWidth = 0;
        for (int i = 0; i < bytes.length; i++) {
            if (font == 3 && (bytes[i] == NEWLINE || bytes[i] == DIVIDER)) {
                lines.addElement(copy(bytes, start, i));
                start = i + 1;
                space = -1;
                lineWidth = 0;
                continue;
            }
            lineWidth += FONTS[font].charWidth(CHARS[font].charAt(bytes[i]));
            if (bytes[i] == 0) {
                space = i;
            }
            if (lineWidth > width && i > start) {
                int end = space > start ? space : i;
                lines.addElement(copy(bytes, start, end));
                start = space > start ? space + 1 : i;
                space = -1;
                i = start - 1;
                lineWidth = 0;
            }
        }
        lines.addElement(copy(bytes, start, bytes.length));
        byte[][] result = new byte[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    private static byte[] copy(byte[] bytes, int from, int to) {
        byte[] part = new byte[to - from];
        System.arraycopy(bytes, from, part, 0, part.length);
        return part;
    }

    // =========================================================================
    // Drawing
    // =========================================================================

    /** Draws in the font's tone, clipped to the columns clipLeft..clipRight. */
    public static void drawClipped(Graphics g, int font, byte[] bytes, int x, int y, int clipLeft, int clipRight, int anchor) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(clipLeft, cy, clipRight - clipLeft, ch);
        drawString(g, font, decode(font, bytes, 0, bytes.length), x, y, anchor);
        g.setClip(cx, cy, cw, ch);
    }

    /** An anchor without a vertical part is taken as TOP, one without a horizontal part as LEFT. */
    public static void drawString(Graphics g, int font, String s, int x, int y, int anchor) {
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            anchor |= Graphics.LEFT;
        }
        g.setFont(FONTS[font]);
        g.setColor(COLOURS[font]);
        g.drawString(s, x, y, anchor);
    }

    // =========================================================================
    // Level ids
    // =========================================================================

    /** The level after levelId in its campaign, or -1 after the last one. */
    public static int nextLevel(int levelId) {
        if (levelId < 35 || levelId >= 41 && levelId < 67) {
            return levelId + 1;
        }
        return -1;
    }

    /** The 1-based place of a single-player level in the level list. */
    public static int getSingleIndex(int levelId) {
        return levelId;
    }

    /** The 1-based place of a co-op level in the co-op list. */
    public static int getMultiIndex(int levelId) {
        return levelId - 40;
    }

    public static boolean isMultiLevel(int levelId) {
        return levelId >= 41 && levelId <= 67;
    }

    public static boolean isBonusLevel(int levelId) {
        return levelId >= 36 && levelId <= 40;
    }

    /**
     * The index of a single-player level (1..35) in the per-level item tables (Main.levelItemCounts,
     * Main.itemNames); any other level, such as a downloaded one (id -1), gets 35: no finds are kept
     * for it and its award is the last of Main.itemNames.
     */
    public static int itemForLevel(int levelId) {
        return levelId >= 1 && levelId <= 35 ? getSingleIndex(levelId) - 1 : 35;
    }
}
