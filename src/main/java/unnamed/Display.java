package unnamed;

import com.hardwire.blob.Main;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game's canvas (the session calls it its GameView). It paints the current screen (the menus,
 * the running level, or the AudioManager screen, by Main.screen) and hands the keys to the same
 * screen. It also keeps the art by id, the scrolling text page the menus and the item dialog
 * show, and the text input of the name screens.
 *
 * Art is read from /unnamed/img/ID.png; art that is missing there becomes a blank placeholder of
 * the size its callers draw it at.
 */
public class Display extends Canvas {

    public static int width;
    public static int height;
    public static int centerX;

    /** While set, a "please wait" box is drawn over the screen. */
    public boolean showLoading;
    /** While set, paint first clears the whole screen. */
    public boolean fullRedraw;
    /** Set while the canvas is hidden (a call, another application). */
    public boolean paused;
    /** The Nokia graphics of the Graphics being painted, for polygon fills. */
    public DirectGraphics directGraphics;

    private final Hashtable images = new Hashtable();

    /** Placeholder sizes {first id, last id, width, height}; any other id is one 32-pixel tile. */
    private static final short[][] SIZES = {
        {0, 1, 20, 20},         // select and back icons
        {52, 52, 40, 40},       // save icon
        {77, 78, 26, 32},       // gate icons
        {109, 109, 8, 8},       // burst piece
        {118, 118, 8, 8},       // aim markers
        {129, 129, 8, 8},
        {110, 128, 16, 12},     // eyes and faces
        {516, 530, 16, 12},
        {140, 141, 16, 8},      // figure face
        {231, 232, 8, 12},      // option arrows
        {233, 233, 16, 8},      // more-rows hint
        {238, 241, 24, 24},     // screen corners
        {242, 243, 30, 30},     // background decorations
        {244, 244, 160, 80},    // banner
    };

    // The text page: lines in textFont, shown in a box of boxColour, textHeight pixels high, and
    // scrolled scrollStep pixels per update while a scroll key is held.
    public byte[][] lines;
    private int textFont;
    private int scrollStep;
    private int boxColour;
    private int textHeight;
    private int scrollY;
    private int scrollDirection;

    // Text input. The digit keys type letters the phone way: pressing the same key again within a
    // second turns the last letter into the next one on that key.
    public StringBuffer inputText;
    private int promptId;
    private int inputMax;
    private int lastKey;
    private long lastKeyTime;
    private static final String[] KEYPAD = {" 0", ".,/:-_1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};

    /** Canvas game actions by the game's action numbers: 0 up, 1 down, 2 left, 3 right, 8 fire. */
    private static final int[] ACTIONS = {UP, DOWN, LEFT, RIGHT, -1, -1, -1, -1, FIRE};

    public Display() {
        setFullScreenMode(true);
        sizeChanged(getWidth(), getHeight());
    }

    protected void sizeChanged(int w, int h) {
        width = w;
        height = h;
        centerX = w >> 1;
    }

    protected void hideNotify() {
        paused = true;
    }

    protected void showNotify() {
        paused = false;
    }

    /** A synchronous repaint. */
    public void redraw() {
        repaint();
        serviceRepaints();
    }

    // =========================================================================
    // Keys
    // =========================================================================

    public static boolean isSelectKey(int key) {
        return key == -6;
    }

    public static boolean isBackKey(int key) {
        return key == -7;
    }

    public static boolean isFireKey(int key) {
        return key == -5;
    }

    /** The key code of a game action (0 up, 1 down, 2 left, 3 right, 8 fire). */
    public int keyCode(int action) {
        return getKeyCode(ACTIONS[action]);
    }

    /** The game action of a key (0 up, 1 down, 2 left, 3 right, 8 fire), -1 for none. */
    public int gameAction(int key) {
        try {
            int action = getGameAction(key);
            for (int i = 0; i < ACTIONS.length; i++) {
                if (ACTIONS[i] == action) {
                    return i;
                }
            }
        } catch (IllegalArgumentException e) {
            // not a key of this phone
        }
        return -1;
    }

    /**
     * The menus and the AudioManager screen take the keys as they come. In a level, the item
     * dialog (phase 6) closes on select, fire or back and scrolls on up and down; while playing,
     * the soft keys open the pause menu and the other keys steer the player's blob (see setInput).
     */
    protected void keyPressed(int key) {
        Main main = Main.instance;
        GameSession session = main.session;
        if (main.screen == 6) {
            GameMenu.audio.keyPressed(key);
        } else if (main.screen != 0) {
            main.menu.handleKey(key);
        } else if (session.phase == 6) {
            if (isSelectKey(key) || isBackKey(key) || isFireKey(key) || gameAction(key) == 8) {
                session.nextPhase = 0;
            } else if (gameAction(key) == 0) {
                scrollUp();
            } else if (gameAction(key) == 1) {
                scrollDown();
            }
        } else if (session.phase == 0) {
            if (isSelectKey(key) || isBackKey(key)) {
                session.units[session.primaryIndex].clearInput();
                main.screen = 1;
                main.menu.setMode((byte) 1);
            } else {
                setInput(session.units[session.primaryIndex], key, true);
            }
        }
    }

    protected void keyReleased(int key) {
        Main main = Main.instance;
        GameSession session = main.session;
        if (main.screen != 0 && main.screen != 6) {
            main.menu.handleKeyRelease(key);
        } else if (main.screen == 0) {
            stopScroll();
            if (session.phase == 0) {
                setInput(session.units[session.primaryIndex], key, false);
            }
        }
    }

    /**
     * A play key pressed or let go: up, down, left and right push the blob, fire is its action,
     * and 1 and 3 hold it in form 2 (sticky) or form 1 (slippery); letting go returns to form 0.
     */
    private void setInput(Player player, int key, boolean down) {
        if (key == KEY_NUM1 || key == KEY_NUM3) {
            player.pendingState = (byte) (!down ? 0 : key == KEY_NUM1 ? 2 : 1);
            return;
        }
        switch (gameAction(key)) {
            case 0:
                player.wantsUp = down;
                break;
            case 1:
                player.wantsDown = down;
                break;
            case 2:
                player.wantsLeft = down;
                break;
            case 3:
                player.wantsRight = down;
                break;
            case 8:
                player.shotReady = down;
                break;
        }
    }

    // =========================================================================
    // Art
    // =========================================================================

    public Image loadImage(int id) {
        Image image;
        try {
            image = Image.createImage("/unnamed/img/" + id + ".png");
        } catch (java.io.IOException e) {
            int i = 0;
            while (i < SIZES.length && (id < SIZES[i][0] || id > SIZES[i][1])) {
                i++;
            }
            int w = i < SIZES.length ? SIZES[i][2] : 32;
            int h = i < SIZES.length ? SIZES[i][3] : 32;
            image = Image.createRGBImage(new int[w * h], w, h, true);
        }
        images.put(new Integer(id), image);
        return image;
    }

    public Image getImage(int id) {
        Image image = (Image) images.get(new Integer(id));
        return image != null ? image : loadImage(id);
    }

    public void releaseImage(int id) {
        images.remove(new Integer(id));
    }

    /** The frames first..first+count-1; with mirrored, followed by their mirror images. */
    public Image[] getImages(int first, int count, boolean mirrored) {
        Image[] frames = new Image[mirrored ? count << 1 : count];
        for (int i = 0; i < count; i++) {
            frames[i] = getImage(first + i);
            if (mirrored) {
                frames[count + i] = mirror(frames[i]);
            }
        }
        return frames;
    }

    /**
     * The eight heading frames of a sprite, each turned one eighth further: frames id..id+4 are
     * read; the other three are the mirror images of frames 3..1 when mirrored is set, otherwise
     * they are read from id+5..id+7.
     */
    public Image[] getImageSet(int id, boolean mirrored) {
        Image[] set = new Image[8];
        for (int i = 0; i < 8; i++) {
            set[i] = i < 5 || !mirrored ? getImage(id + i) : mirror(set[8 - i]);
        }
        return set;
    }

    private static Image mirror(Image image) {
        return Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR);
    }

    /**
     * Draws a frame, mirrored when flip is set: from the mirror images at the back of frames when
     * mirrored is set (a set from getImages(..., true)), otherwise mirrored while drawing.
     */
    public void drawSprite(Graphics g, Image[] frames, int x, int y, int frame, boolean flip, boolean mirrored, int anchor) {
        if (!flip) {
            g.drawImage(frames[frame], x, y, anchor);
        } else if (mirrored) {
            g.drawImage(frames[(frames.length >> 1) + frame], x, y, anchor);
        } else {
            Image image = frames[frame];
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
        }
    }

    /**
     * Draws the frame of a getImageSet set nearest to the angle, in 1/1048576 radians from the
     * first frame's heading; centred on pos, or with its top left corner there.
     */
    public void drawRotated(Graphics g, Image[] set, IntVector2 pos, int angle, boolean centred) {
        angle = Geometry.wrapAngle(angle);
        int frame = (angle + Geometry.FULL_TURN / 16) / (Geometry.FULL_TURN / 8) % 8;
        g.drawImage(set[frame], pos.vx, pos.vy, centred ? Graphics.HCENTER | Graphics.VCENTER : Graphics.TOP | Graphics.LEFT);
    }

    // =========================================================================
    // Level
    // =========================================================================

    /** Loads the art the level's players, monsters and figures draw with. */
    public void prepareLevel() {
        Player.loadImages(this);
        Monster.loadImages(this);
        Figure.initBodyRenderers(Main.instance.session);
    }

    /** On a change of world palette the monster art of the previous one is let go. */
    public void reloadTheme() {
        for (int row = 0; row < Monster.images.length; row++) {
            Monster.releaseImages(this, row);
        }
    }

    /** A new level starts with no dialog and no overlay. */
    public void resetView() {
        lines = new byte[0][];
        scrollY = 0;
        scrollDirection = 0;
        showLoading = false;
    }

    /** One tick of the item dialog (session phase 6): the held scroll moves on. */
    public void update() {
        updateScroll();
    }

    /** The height of a menu row in font (initMenu's rowHeight). */
    public int getLineHeight(int font) {
        return TextUtil.lineHeight(font) - 2;
    }

    // =========================================================================
    // Text page
    // =========================================================================

    /** Shows lines in font, scrolling step pixels per update, in a box of colour height pixels high. */
    public void setText(byte[][] lines, int font, int step, int colour, int height) {
        this.lines = lines;
        textFont = font;
        scrollStep = step;
        boxColour = colour;
        textHeight = height;
        scrollY = 0;
        scrollDirection = 0;
    }

    public void scrollUp() {
        scrollDirection = -1;
    }

    public void scrollDown() {
        scrollDirection = 1;
    }

    public void stopScroll() {
        scrollDirection = 0;
    }

    public void updateScroll() {
        int max = lines.length * (TextUtil.lineHeight(textFont) + 1) - textHeight;
        int y = Math.max(0, Math.min(max, scrollY + scrollDirection * scrollStep));
        if (y != scrollY) {
            scrollY = y;
            repaint();
        }
    }

    /** Draws the page in its box from x to right, h pixels from y, with a scroll bar when it is taller. */
    public void drawText(Graphics g, int x, int y, int h, int right) {
        g.setColor(boxColour);
        g.fillRect(x - 2, y - 2, right - x + 4, h + 4);
        int pitch = TextUtil.lineHeight(textFont) + 1;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, right - x, h);
        for (int i = 0; i < lines.length; i++) {
            int top = y + i * pitch - scrollY;
            if (top + pitch > y && top < y + h) {
                TextUtil.drawClipped(g, textFont, lines[i], x, top, x, right, 0);
            }
        }
        g.setClip(cx, cy, cw, ch);
        int total = lines.length * pitch;
        if (total > h) {
            g.setColor(0xFFFFFF);
            g.fillRect(right, y + scrollY * h / total, 2, h * h / total);
        }
    }

    // =========================================================================
    // Text input
    // =========================================================================

    public void startInput(short promptId, String text, int maxLength) {
        this.promptId = promptId;
        inputText = new StringBuffer(text);
        inputMax = maxLength;
        lastKey = 0;
    }

    /** Digits type letters, clear or left deletes, any other character key is typed as it is. */
    public void inputKey(int key) {
        long now = System.currentTimeMillis();
        int length = inputText.length();
        if (key >= KEY_NUM0 && key <= KEY_NUM9) {
            String letters = KEYPAD[key - KEY_NUM0];
            if (key == lastKey && now - lastKeyTime < 1000L) {
                char c = inputText.charAt(length - 1);
                inputText.setCharAt(length - 1, letters.charAt((letters.indexOf(c) + 1) % letters.length()));
            } else if (length < inputMax) {
                inputText.append(letters.charAt(0));
            } else {
                key = 0;
            }
        } else if (key == -8 || gameAction(key) == 2) {
            if (length > 0) {
                inputText.setLength(length - 1);
            }
            key = 0;
        } else if (key > 0 && length < inputMax) {
            inputText.append((char) key);
            key = 0;
        } else {
            key = 0;
        }
        lastKey = key;
        lastKeyTime = now;
        repaint();
    }

    /** Draws the prompt and, below it, the text typed so far in font in a box of colour up to right. */
    public void drawInput(Graphics g, int x, int y, int right, int colour, int font) {
        TextUtil text = Main.instance.textUtil;
        text.drawClipped(g, text.fontOf(promptId), text.getText(promptId), x, y, x, right, 0);
        int lineHeight = TextUtil.lineHeight(font) + 1;
        y += lineHeight;
        g.setColor(colour);
        g.fillRect(x - 1, y, right - x, lineHeight);
        byte[] typed = TextUtil.encode(font, inputText.toString());
        int w = TextUtil.measure(font, typed);
        // A text longer than the box keeps its end in view.
        int left = Math.min(x + 1, right - 4 - w);
        TextUtil.drawClipped(g, font, typed, left, y, x, right - 2, 0);
        if ((System.currentTimeMillis() / 500 & 1) == 0) {
            g.setColor(0xFFFFFF);
            g.fillRect(left + w + 1, y + 1, 1, lineHeight - 2);
        }
    }

    // =========================================================================
    // Painting
    // =========================================================================

    protected void paint(Graphics g) {
        directGraphics = DirectUtils.getDirectGraphics(g);
        Main main = Main.instance;
        if (fullRedraw) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
        }
        if (main.screen == 6) {
            GameMenu.audio.paint(g);
        } else if (main.screen != 0) {
            main.menu.paint(g);
        } else if (main.session.phase == 7) {
            main.menu.paintBackground(g);
        } else {
            paintLevel(g, main.session);
            if (main.session.phase == 6) {
                drawText(g, 22, height - textHeight >> 1, textHeight, width - 20);
            }
        }
        if (showLoading) {
            TextUtil text = main.textUtil;
            int w = text.textWidth(54) + 16;
            int h = TextUtil.lineHeight(text.fontOf(54)) + 12;
            g.setColor(0x4F4F4F);
            g.fillRect(centerX - (w >> 1), (height - h) >> 1, w, h);
            text.drawClipped(g, text.fontOf(54), text.getText(54), centerX, (height - h >> 1) + 6, 0, width, Graphics.HCENTER);
        }
    }

    /** The shade of the ground in each world palette. */
    private static final int[] GROUND = {0xFF5A4632, 0xFF3C5046, 0xFF46465A};
    private static final int[] BACKDROP = {0x1E1914, 0x141E1E, 0x14141E};

    /**
     * The level under the view: the backdrop, the liquids, the ground as the tiles' collision
     * shapes (hurting tiles red), the pickups, then the gates, movers, figures, monsters and
     * players through their own drawing.
     */
    private void paintLevel(Graphics g, GameSession s) {
        NumberText view = s.mapView;
        g.setColor(BACKDROP[view.palette]);
        g.fillRect(0, 0, width, height);
        int dx = view.viewport[0] >> 10, dy = view.viewport[1] >> 10;
        g.translate(-dx, -dy);
        try {
            int c0 = Math.max(0, dx >> 5), r0 = Math.max(0, dy >> 5);
            int c1 = Math.min(s.mapWidth - 1, dx + width >> 5), r1 = Math.min(s.mapHeight - 1, dy + height >> 5);
            int[] xs = new int[16], ys = new int[16];
            for (int c = c0; c <= c1; c++) {
                for (int r = r0; r <= r1; r++) {
                    byte liquid = s.tileLayers[2][c][r];
                    if (liquid == 6 || liquid == 7 || liquid == 36) {
                        g.setColor(liquid == 36 ? 0x3C8C28 : 0x28509B);
                        g.fillRect(c << 5, r << 5, 32, 32);
                    }
                    byte tile = s.tileLayers[1][c][r];
                    IntVector2[] shape = s.tileShapeIds[c][r] >= 0 ? s.tileShapes[s.tileShapeIds[c][r]] : null;
                    if (shape != null) {
                        boolean hurts = tile == 7 || tile >= 10 && tile <= 12 || tile == 68 || tile == 71 || tile == 72;
                        int n = 0;
                        for (int i = 0; i <= shape.length; i++) {
                            if (i == shape.length || shape[i] == null) {
                                directGraphics.fillPolygon(xs, 0, ys, 0, n, hurts ? 0xFFB42828 : GROUND[view.palette]);
                                n = 0;
                            } else if (n < xs.length) {
                                xs[n] = (c << 5) + (shape[i].vx >> 10);
                                ys[n++] = (r << 5) + (shape[i].vy >> 10);
                            }
                        }
                    } else if (tile == 8 || tile == 9 || tile == 13 || tile == 43 || tile == 70) {
                        g.setColor(tile == 8 ? 0x50D2FF : tile == 9 ? 0xFFD232 : tile == 13 ? 0xFFFFFF : 0xFF50C8);
                        g.fillArc((c << 5) + 10, (r << 5) + 10, 12, 12, 0, 360);
                    }
                }
            }
            for (int i = 0; i < s.gates.length; i++) {
                s.gates[i].paintShadow(g);
                s.gates[i].paintIcon(g);
            }
            for (int i = 0; i < s.movers.length; i++) {
                s.movers[i].draw(g);
            }
            for (int i = 0; i < s.figures.length; i++) {
                s.figures[i].draw(g);
            }
            for (int i = 0; i < s.monsters.length; i++) {
                s.monsters[i].paint(g, directGraphics);
            }
            for (int i = 0; i < s.units.length; i++) {
                s.units[i].draw(g);
            }
            view.paint(g);
        } catch (RuntimeException e) {
            // the level was let go while it was being drawn
        }
        g.translate(dx, dy);
    }
}
