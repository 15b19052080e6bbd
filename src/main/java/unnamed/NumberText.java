package unnamed;

import com.hardwire.blob.Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The view of the running level that the session and its objects share (their mapView): the
 * view rectangle, the effects detail level, the level-script stage, the
 * world palette, the hint and effects waiting to be drawn, and the view settings kept in the
 * "settings" record. Positions in the view rectangle are fixed point (pixels << 10).
 */
public class NumberText {

    /**
     * The palette of each background; loadLevel picks a background whose palette matches the
     * level's. One background per palette (AIM_COLORS in Player has three).
     */
    public static final byte[] backgroundPalettes = {0, 1, 2};
    /**
     * The background images, one per entry of backgroundPalettes, loaded by the drawing code.
     */
    public static final Image[] backgrounds = new Image[backgroundPalettes.length];

    /**
     * Pending effects, oldest first: {type, x, y, a, b, age}. Type 0 is an effect of kind a at
     * pixel (x, y), 1 is a of particles of kind b, 2 is a score popup of size a by b (a is the
     * points: 30 for a kill, 10 for a pickup). When the queue is full the oldest entry is dropped;
     * an entry goes after EFFECT_TICKS ticks.
     */
    private final int[][] effects = new int[16][];
    public int effectCount;
    private static final int EFFECT_TICKS = 12;
    /** Ticks a hint stays up, and the won box before the level is left (phase 5 to 8). */
    private static final int HINT_TICKS = 100;
    private static final int WON_TICKS = 60;
    private int hintTimer;

    private final GameSession session;

    /** The visible part of the map, {left, top, right, bottom}, fixed point. */
    public int[] viewport = new int[4];
    /** Effects detail 0..2 (the 3-way settings row): 0 plain, 1 splashes, 2 particles too. */
    public int effectsDetail;
    /** Hints are shown (the settings' Hints row); on until the player turns them off. */
    public boolean hintsEnabled = true;
    public boolean flagSetting;
    /** The level script's stage; 0 when a level starts. */
    public int stage;
    /** Frames played since the level started or was last won. */
    public int animationTick;
    /** Ticks played since the level loaded; loadLevel holds it at MAX_VALUE while loading. */
    public int elapsed;
    /** The level's world palette, 0..2; it picks the background and the aim guide's colours. */
    public int palette;
    /** The palette of the previous level, -1 before the first. */
    public int previousPalette = -1;
    public int backgroundIndex;
    public boolean loadingScreen;
    public int hintCount;
    public int achievements;
    /** Offset of the item picture in the item dialog. */
    public int offsetX;
    public int offsetY;
    public int flags;
    /** The hint id (TextUtil.getHint) shown for HINT_TICKS ticks, -1 for none. */
    public int hint = -1;
    /** The level's item flags (1 found, 0 not) after the last pickup; null for none. */
    public int[] itemFlags;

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
        this.itemFlags = null;
        this.effectCount = 0;
        this.animationTick = 0;
        this.previousPalette = this.palette;
        refresh();
    }

    /**
     * Called when the level data is dropped.
     */
    public void clear() {
        this.hint = -1;
        this.itemFlags = null;
        this.effectCount = 0;
    }

    /**
     * One tick of play (phase 0) and of the level's end (phases 4 and 5). The effects age and the
     * hint times out. When every blob (kind 0) is at the goal, the level's score, time (ms) and
     * items are added to the stats and the end starts: phase 4 saves the next level, phase 5 shows
     * the won box for WON_TICKS ticks, then phase 8 leaves the level. The client (mode 4) learns
     * the end from the host's command 3.
     */
    public void update() {
        GameSession s = this.session;
        this.animationTick++;
        for (int i = this.effectCount - 1; i >= 0; i--) {
            if (++this.effects[i][5] > (this.effects[i][0] == 2 ? EFFECT_TICKS * 2 : EFFECT_TICKS)) {
                System.arraycopy(this.effects, i + 1, this.effects, i, --this.effectCount - i);
            }
        }
        if (this.hint != -1 && ++this.hintTimer > HINT_TICKS) {
            this.hint = -1;
        }
        if (s.phase == 0) {
            this.elapsed++;
            boolean won = s.mode != 4;
            for (int i = 0; i < s.units.length; i++) {
                won &= s.units[i].kind != 0 || s.units[i].nearGoal;
            }
            // Once: in mode 2 the phase waits a frame for command 3 to go out.
            if (won && s.nextPhase == 0) {
                s.totalScore += s.counters[s.primaryIndex];
                s.totalTime += this.elapsed * (int) Main.frameInterval;
                s.totalItems += s.itemsFound[s.primaryIndex];
                s.nextPhase = 4;
                if (s.mode == 2) {
                    s.pendingCommand = 3;
                }
            }
        } else if (s.phase == 4) {
            s.nextPhase = 5;
        } else if (s.phase == 5 && this.animationTick > WON_TICKS) {
            s.nextPhase = 8;
        }
    }

    /**
     * Moves the view so the player's unit is at its centre, kept inside the map; the physics world
     * simulates what lies in the view rects (session.viewRects).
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
        if (this.session.viewRects != null) {
            // The physics runs where the players look: this view and, on the host, the client's.
            this.session.viewRects[0] = this.viewport;
            if (this.session.viewRects.length > 1) {
                this.session.viewRects[1] = this.session.viewBounds;
            }
        }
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
     * Drops the found-items count.
     */
    public void clearItemFlags() {
        this.itemFlags = null;
    }

    /**
     * Drops the pending effects, e.g. when the level's objects are replaced.
     */
    public void clearEffects() {
        this.effectCount = 0;
    }

    /**
     * Shows the item flags the game returned for a collected pickup.
     */
    public void setItemFlags(int[] itemFlags) {
        this.itemFlags = itemFlags;
    }

    /**
     * Asks for hint (message) id to be shown, while hints are on (hintsEnabled).
     */
    public void showHint(int id) {
        if (this.hintsEnabled) {
            this.hint = id;
            this.hintTimer = 0;
        }
    }

    /** Effect of the given kind at pixel (x, y): 1 break, 2 splash, 4 and 5 pickups. */
    public void spawnEffect(int x, int y, int kind) {
        addEffect(0, x, y, kind, 0);
    }

    public void spawnParticles(int x, int y, int count, int kind) {
        addEffect(1, x, y, count, kind);
    }

    /** Score popup at pixel (x, y): 30 by 30 for a kill, 10 by 10 for a pickup. */
    public void showScore(int x, int y, int w, int h) {
        addEffect(2, x, y, w, h);
    }

    private void addEffect(int type, int x, int y, int a, int b) {
        if (this.effectCount == this.effects.length) {
            System.arraycopy(this.effects, 1, this.effects, 0, this.effectCount - 1);
            this.effectCount--;
        }
        this.effects[this.effectCount++] = new int[] {type, x, y, a, b, 0};
    }

    /** Colours of effect kinds 0..5 (poof, break, splash, -, score, power) and particle kinds 0..2. */
    private static final int[] EFFECT_COLOURS = {0xC8C8C8, 0x8C6E4B, 0x6496FF, 0xFFFFFF, 0xFFD232, 0x50D2FF};
    private static final int[] PARTICLE_COLOURS = {0x8C6E4B, 0x6496FF, 0xB4B4B4};

    /**
     * Draws over the level (Display has translated g to the view): the effects as growing rings,
     * the particles flying apart and falling, the score popups rising; then, on the screen, the
     * HUD (the level's score and the power left, the time right, the items found) and the won box
     * in phases 4 and 5; the hint (showHint) in a box under the HUD while it is up.
     */
    public void paint(Graphics g) {
        GameSession s = this.session;
        for (int i = 0; i < this.effectCount; i++) {
            int[] e = this.effects[i];
            int age = e[5];
            if (e[0] == 0) {
                g.setColor(EFFECT_COLOURS[e[3] % EFFECT_COLOURS.length]);
                g.drawArc(e[1] - age * 2, e[2] - age * 2, age * 4, age * 4, 0, 360);
            } else if (e[0] == 1) {
                g.setColor(PARTICLE_COLOURS[e[4] % PARTICLE_COLOURS.length]);
                for (int k = 0; k < (e[3] == 0 ? 1 : e[3]); k++) {
                    IntVector2 dir = new IntVector2(k * Geometry.FULL_TURN / (e[3] == 0 ? 1 : e[3]), 1024, false);
                    g.fillRect(e[1] + (dir.vx * age * 3 >> 10), e[2] + (dir.vy * age * 3 >> 10) + age * age / 4, 2, 2);
                }
            } else {
                TextUtil.drawString(g, 1, "+" + e[3], e[1], e[2] - age, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
        int left = -g.getTranslateX();
        int top = -g.getTranslateY();
        Player player = s.units[s.primaryIndex];
        TextUtil.drawString(g, 0, String.valueOf(s.counters[s.primaryIndex]), left + 2, top + 2, 0);
        int seconds = this.elapsed * (int) Main.frameInterval / 1000;
        TextUtil.drawString(g, 0, seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60, left + Display.width - 2, top + 2, Graphics.RIGHT);
        g.setColor(0xFFFFFF);
        g.drawRect(left + 2, top + Display.height - 8, 51, 5);
        g.setColor(0x50D2FF);
        g.fillRect(left + 4, top + Display.height - 6, player.power * 48 / 102400, 2);
        if (this.itemFlags != null) {
            int found = 0;
            for (int i = 0; i < this.itemFlags.length; i++) {
                found += this.itemFlags[i];
            }
            TextUtil.drawString(g, 3, found + "/" + this.itemFlags.length, left + Display.width - 2, top + Display.height - 2, Graphics.RIGHT | Graphics.BOTTOM);
        }
        if (s.phase == 4 || s.phase == 5) {
            int h = TextUtil.lineHeight(3) + 1;
            g.setColor(0x4F4F4F);
            g.fillRect(left + Display.centerX - 50, top + (Display.height >> 1) - h - 4, 100, h * 2 + 8);
            TextUtil text = s.textUtil;
            TextUtil.drawClipped(g, 3, TextUtil.concat(new byte[][] {text.getText(37), {TextUtil.encodeChar(3, ' ')}, TextUtil.encodeNumber(3, s.counters[s.primaryIndex])}),
                    left + Display.centerX, top + (Display.height >> 1) - h, 0, left + Display.width, Graphics.HCENTER);
            TextUtil.drawClipped(g, 3, TextUtil.concat(new byte[][] {text.getText(38), {TextUtil.encodeChar(3, ' ')}, format(this.elapsed * (int) Main.frameInterval)}),
                    left + Display.centerX, top + (Display.height >> 1), 0, left + Display.width, Graphics.HCENTER);
        }
        if (this.hint != -1) {
            byte[][] lines = TextUtil.wrap(3, s.textUtil.getHint(this.hint), Display.width - 24);
            int h = TextUtil.lineHeight(3) + 1;
            g.setColor(0x4F4F4F);
            g.fillRect(left + 6, top + 20, Display.width - 12, lines.length * h + 6);
            for (int i = 0; i < lines.length; i++) {
                TextUtil.drawClipped(g, 3, lines[i], left + Display.centerX, top + 23 + i * h, 0, left + Display.width, Graphics.HCENTER);
            }
        }
    }

    /**
     * True when the box is in the view of either player: the own view or, on the host, the
     * client's (viewBounds, known once its first input packet arrived).
     */
    public boolean isInView(int[] box) {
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
