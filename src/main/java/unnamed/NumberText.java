package unnamed;

import com.hardwire.blob.Main;

import javax.microedition.lcdui.Image;

/**
 * The view of the running level that the session and its objects share (GameSession's mapView,
 * Player's avatar): the view rectangle, the effects detail level, the level-script stage, the
 * world palette, the hint and effects waiting to be drawn, and the view settings kept in the
 * "settings" record. Positions in the view rectangle are fixed point (pixels << 10).
 */
public class NumberText {

    /**
     * The palette of each background; loadLevel picks a background whose palette matches the
     * level's. One background per palette (SHADE_COLORS in Player has three).
     */
    public static final byte[] backgroundThemes = {0, 1, 2};
    /**
     * The background images, one per entry of backgroundThemes, loaded by the drawing code.
     */
    public static final Image[] backgrounds = new Image[backgroundThemes.length];

    /**
     * Pending effects, oldest first: {type, x, y, a, b}. Type 0 is an effect of kind a at pixel
     * (x, y), 1 is a of particles of kind b, 2 is a score popup of size a by b. When the queue is
     * full the oldest entry is dropped.
     */
    private final int[][] effects = new int[16][];
    public int effectCount;

    private final GameSession session;

    /** The visible part of the map, {left, top, right, bottom}, fixed point. */
    public int[] viewport = new int[4];
    /** Effects detail 0..2 (the 3-way settings row): 0 plain, 1 splashes, 2 particles too. */
    public int progress;
    public boolean toggleSetting;
    public boolean flagSetting;
    /** The level script's stage; 0 when a level starts. */
    public int stage;
    /** Frames played since the level started or was last won. */
    public int animationTick;
    /** Ticks played since the level loaded; loadLevel holds it at MAX_VALUE while loading. */
    public int elapsed;
    /** The level's world palette, 0..2; it picks the background and the blob's shade colours. */
    public int palette;
    /** The palette of the previous level, -1 before the first. */
    public int previousTheme = -1;
    public int backgroundIndex;
    public boolean loadingScreen;
    public int hintCount;
    public int achievements;
    /** Offset of the item picture in the item dialog. */
    public int offsetX;
    public int offsetY;
    public int flags;
    /** The text id of the hint waiting to be shown, -1 for none. */
    public int hint = -1;
    /** The item collected last, as the game's entry for it; null for none. */
    public int[] item;

    /**
     * The game is not kept: the view reads everything it needs through the session.
     */
    public NumberText(Main game, GameSession session) {
        this.session = session;
    }

    /**
     * Formats a time in milliseconds as minutes and seconds, "m:ss", in font 3.
     */
    public static byte[] format(int millis) {
        int seconds = millis / 1000;
        int s = seconds % 60;
        return TextUtil.encode(3, (seconds / 60) + (s < 10 ? ":0" : ":") + s);
    }

    /**
     * Called when a level has loaded: the script, hints and effects start afresh and the view
     * moves to the player. The palette is remembered so the next load can tell a change.
     */
    public void init() {
        this.stage = 0;
        this.hintCount = 0;
        this.hint = -1;
        this.item = null;
        this.effectCount = 0;
        this.animationTick = 0;
        this.previousTheme = this.palette;
        refresh();
    }

    /**
     * Called when the level data is dropped.
     */
    public void clear() {
        this.hint = -1;
        this.item = null;
        this.effectCount = 0;
    }

    /**
     * One tick of play (phase 0).
     */
    public void update() {
        this.animationTick++;
        this.elapsed++;
    }

    /**
     * Moves the view so the player's unit is at its centre, kept inside the map.
     */
    public void refresh() {
        if (this.session.units == null || this.session.units[this.session.primaryIndex].body == null) {
            return;
        }
        IntVector2 center = this.session.units[this.session.primaryIndex].body.getCentroid();
        int w = Display.width << 10;
        int h = Display.height << 10;
        int x = center.vx - (w >> 1);
        int y = center.vy - (h >> 1);
        int maxX = (this.session.mapWidth << 15) - w;
        int maxY = (this.session.mapHeight << 15) - h;
        x = x > maxX ? maxX : x;
        y = y > maxY ? maxY : y;
        x = x < 0 ? 0 : x;
        y = y < 0 ? 0 : y;
        this.viewport[0] = x;
        this.viewport[1] = y;
        this.viewport[2] = x + w;
        this.viewport[3] = y + h;
    }

    /**
     * A frame while a dialog covers the map (phase 6): the view's animations keep counting.
     */
    public void show() {
        this.animationTick++;
    }

    /**
     * Back to the game from the pause menu: pending effects are dropped and the view moves to
     * the player.
     */
    public void reset() {
        this.effectCount = 0;
        refresh();
    }

    /**
     * Drops the item picture.
     */
    public void resetState() {
        this.item = null;
    }

    /**
     * Drops the pending effects, e.g. when the level's objects are replaced.
     */
    public void resetBallCount() {
        this.effectCount = 0;
    }

    /**
     * Shows the item the game returned for a collected pickup.
     */
    public void attachItem(int[] entry) {
        this.item = entry;
    }

    /**
     * Asks for hint (message) id to be shown.
     */
    public void playAnim(int id) {
        this.hint = id;
    }

    /** Effect of the given kind at pixel (x, y): 1 break, 2 splash, 4 and 5 pickups. */
    public void spawnEffect(int x, int y, int kind) {
        addEffect(0, x, y, kind, 0);
    }

    public void spawnParticles(int x, int y, int count, int kind) {
        addEffect(1, x, y, count, kind);
    }

    /** Score popup at pixel (x, y): 30 by 30 for a kill, 10 by 10 for a pickup. */
    public void invalidate(int x, int y, int w, int h) {
        addEffect(2, x, y, w, h);
    }

    private void addEffect(int type, int x, int y, int a, int b) {
        if (this.effectCount == this.effects.length) {
            System.arraycopy(this.effects, 1, this.effects, 0, this.effectCount - 1);
            this.effectCount--;
        }
        this.effects[this.effectCount++] = new int[] {type, x, y, a, b};
    }

    /**
     * True when the box is in the view of either player: the own view or, on the host, the
     * client's (viewBounds, known once its first input packet arrived).
     */
    public boolean canReach(int[] box) {
        return Geometry.intersects(this.viewport, box)
                || (this.session.viewBounds != null && Geometry.intersects(this.session.viewBounds, box));
    }

    /**
     * Line of sight from (x0, y0) to (x1, y1), fixed point: false when a solid tile of layer 1
     * lies on the way. The line is sampled every 8 pixels; the end cell is not tested.
     */
    public boolean canSee(int x0, int y0, int x1, int y1) {
        int dx = x1 - x0;
        int dy = y1 - y0;
        int steps = Geometry.approxDistance(dx, dy) >> 13;
        for (int i = 0; i < steps; i++) {
            int col = (int) (x0 + (long) dx * i / steps) >> 15;
            int row = (int) (y0 + (long) dy * i / steps) >> 15;
            if (col == x1 >> 15 && row == y1 >> 15) {
                break;
            }
            if (col >= 0 && row >= 0 && col < this.session.mapWidth && row < this.session.mapHeight) {
                byte tile = this.session.tileLayers[1][col][row];
                if (tile >= 0 && GameSession.SOLID_TILES[tile]) {
                    return false;
                }
            }
        }
        return true;
    }
}
