/*
 * Builds, simulates and draws one physics-driven level piece. build turns type into a point
 * outline in fixed point (tile coordinates shifted left 15, pixels shifted right 10 for the
 * screen), wraps it in a Cloth with constraints and registers it with the session's physics.
 * update then applies liquid buoyancy, a level-specific stage check and a self-removal check. draw
 * paints the body through the shared per-variant renderer plus a detail pattern, and handleContact
 * lets a fast-moving body kill a monster for points. initBodyRenderers must run before draw, and
 * build before draw, update or kill, since they all use body.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Physics-backed level piece: type selects the shape and behaviour, and variant selects the
 * renderer in bodyRenderers and the detail pattern drawn on top.
 */
public class Figure {

    /**
     * Shared by all figures and indexed by variant 0..4, so initBodyRenderers must run before any
     * draw.
     */
    private static PolygonShape[] bodyRenderers;

    private GameSession session;
    public Cloth body;
    private byte variant;
    public boolean updated;
    public byte type;
    public int posX;
    public int posY;
    /**
     * Blink animation step for type 5: -1 while idle, otherwise 0 to 2; build resets it to -1.
     */
    private int frame;
    /**
     * 0 while the figure is live; kill sets 2, and draw paints nothing unless it is 0.
     */
    public byte state;
    /**
     * Whether the previous update found liquid under the body; build clears it.
     */
    public boolean inLiquid;
    /**
     * Pixel-coordinate scratch buffer shared by all figures; draw grows it only when a body has
     * more points than it holds and otherwise reuses it.
     */
    private static int[][] screenPoints;

    public Figure(GameSession session, byte type, int posX, int posY) {
        this.session = session;
        this.type = type;
        this.posX = posX;
        this.posY = posY;
    }

    /**
     * Each call replaces body with a new Cloth built from type, posX and posY and resets state,
     * frame and inLiquid. Only types 0 to 11 produce a shape, so build expects type in that range.
     */
    public void build() {
        state = 0;
        frame = -1;
        inLiquid = false;

        // Tile position to fixed point: a tile is 32 pixels of 1024 units each, so tile 3 becomes
        // 3 << 15 = 98304.
        int offsetX = posX << 15;
        int offsetY = posY << 15;
        // Base edge length for the outlines below, which types scale, e.g. type 1 is 96 by 32 and
        // type 11 is 256 by 32.
        int size = 32;
        IntVector2[] points = null;

        switch (type) {
            case 0:
                points = Geometry.makeSquare(size);
                variant = 0;
                break;
            case 1:
                points = Geometry.makeRect(size * 3, size, false);
                variant = 1;
                break;
            case 2:
                points = Geometry.makeRect(size * 3, size, false);
                variant = 1;
                break;
            // A 32-wide, 96-tall column spanning -64 to 32 in y around the origin.
            case 3:
                points = new IntVector2[]{
                    new IntVector2(size, -size * 2),
                    new IntVector2(size, size),
                    new IntVector2(0, size),
                    new IntVector2(0, -size * 2)};
                Geometry.toFixedAll(points);
                variant = 1;
                break;
            case 4:
                points = new IntVector2[]{
                    new IntVector2(2, 2),
                    new IntVector2(size * 2 - 2, 2),
                    new IntVector2(size * 2 - 2, size * 2 - 2),
                    new IntVector2(1, size * 2 - 2)};
                Geometry.toFixedAll(points);
                variant = 2;
                // Raises the piece by size << 10 = 32768 units, which is 32 pixels at 1024 units
                // per pixel.
                offsetY -= size << 10;
                break;
            case 5:
                points = Geometry.makeCircle(size / 2, 10);
                variant = 3;
                // Shifts the circle right by size << 9 = 16384 units, 16 pixels, half of size.
                offsetX += size << 9;
                break;
            case 6:
                // Same column as type 3 with points 0 and 1 nudged by one unit each; after the
                // arrays are built, point 2 gets Integer.MAX_VALUE mass.
                points = new IntVector2[]{
                    new IntVector2(size + 1, -size * 2 + 1),
                    new IntVector2(size - 1, size - 1),
                    new IntVector2(0, size),
                    new IntVector2(0, -size * 2)};
                Geometry.toFixedAll(points);
                variant = 1;
                break;
            case 7:
                points = Geometry.makeRect(size * 2, size, false);
                variant = 0;
                break;
            case 8:
                points = Geometry.makeRect(size * 4, size, false);
                variant = 1;
                break;
            case 9:
                // size * 2 / 3 is 21 with integer division, so this outline is 96 by 21.
                points = Geometry.makeRect(size * 3, size * 2 / 3, false);
                variant = 4;
                break;
            case 10:
                points = new IntVector2[]{
                    new IntVector2(size, -size * 3),
                    new IntVector2(size, size),
                    new IntVector2(0, size),
                    new IntVector2(0, -size * 3)};
                Geometry.toFixedAll(points);
                variant = 1;
                break;
            case 11:
                points = Geometry.makeRect(size * 8, size, false);
                variant = 1;
                break;
        }

        body = null;
        // Types 2, 8 and 11 set the fourth flag and also get body.type 4; types 0, 4, 7 and 9 set
        // the fifth flag; only the circle gets a non-zero first argument.
        body = new Cloth(
                (type == 5) ? 100000 : 0,
                false,
                false,
                type == 2 || type == 8 || type == 11,
                type == 0 || type == 4 || type == 7 || type == 9);
        body.type = (type == 2 || type == 8 || type == 11) ? 4 : 3;
        if (type == 9) {
            body.iterations = 2;
        }
        body.owner = this;

        // Only the circle (type 5) is non-rigid; it also takes the other ring-constraint arguments
        // and skips span constraints below.
        body.setRigid(type != 5);

        // Moves the outline from origin-relative to its world position before addPoints receives
        // it.
        for (int i = 0; i < points.length; i++) {
            points[i].vx += offsetX;
            points[i].vy += offsetY;
        }
        body.addPoints(points, (type == 4) ? 51200 : 2048);
        if (type != 5) {
            body.addRingConstraints(1024, 1024, -512, -512);
            body.addSpanConstraints(1024, -512);
        } else {
            body.addRingConstraints(1024, 512, -512, -512);
        }
        body.finalizeArrays();

        if (type == 6) {
            body.points[2].mass = Integer.MAX_VALUE;
        }

        // Without an active physics system the body is built but not added by this call.
        if (session.physics != null && session.physics.active) {
            session.physics.addBody(body);
        }
    }

    /**
     * Paints only while state is 0, after refreshPrevious on the body. Type 5 gets a black fill, a
     * 0x372017 outline and a centred image; every other type gets a fill, an outline and, when
     * effectsDetail is above 1, a variant-specific line pattern.
     */
    public void draw(Graphics g) {
        if (state == 0) {
            body.refreshPrevious();
            if (type == 5) {
                bodyRenderers[variant].update(body.getRenderPoints(), null);
                // Fills the renderer's shape in opaque black through the view's direct graphics,
                // before the outline and image go on top.
                bodyRenderers[variant].fill(session.gameView.directGraphics, 0xff000000);

                body.draw(g, IntVector2.ZERO, 0x372017);

                IntVector2 center = body.getCentroid();
                if (frame == -1) {
                    // Anchor 3 is HCENTER | VCENTER, so image 140 is centred two pixels above the
                    // centroid.
                    g.drawImage(session.gameView.getImage(140), center.vx >> 10, (center.vy >> 10) - 2, 3);
                    // On every eighth animation tick, a randomInRange(0, 3) result of 0 starts the
                    // blink sequence.
                    if ((session.mapView.animationTick & 7) == 0) {
                        if (Geometry.randomInRange(0, 3) == 0) {
                            frame = 0;
                        }
                    }
                } else {
                    // Trace: frame 0 draws image 141 and becomes 1, frame 1 draws nothing and
                    // becomes 2, frame 2 draws 141 and becomes 3, which resets to -1; image 140 is
                    // not drawn during the sequence.
                    if (frame != 1) {
                        g.drawImage(session.gameView.getImage(141), center.vx >> 10, (center.vy >> 10) - 2, 3);
                    }
                    frame++;
                    if (frame == 3) {
                        frame = -1;
                    }
                }
            } else {
                int fillColor;
                int lineColor;
                // Variants 2 and 4 have fixed colours; the rest use a lighter pair when
                // effectsDetail is 0 and a darker pair otherwise.
                if (variant == 2) {
                    fillColor = 0xFF242424;
                    lineColor = 0xFF2A3A2A;
                } else if (variant == 4) {
                    fillColor = 0xFF3F4438;
                    lineColor = 0xFF565B51;
                } else {
                    if (session.mapView.effectsDetail == 0) {
                        fillColor = 0xFF736357;
                        lineColor = 0xFF998675;
                    } else {
                        fillColor = 0xFF3E3930;
                        lineColor = 0xFF27231F;
                    }
                }
                bodyRenderers[variant].update(body.getRenderPoints(), null);
                bodyRenderers[variant].fill(session.gameView.directGraphics, fillColor);

                MotionPredictor[] bodyPoints = body.getRenderPoints();
                int count = bodyPoints.length;
                if (screenPoints == null || screenPoints.length < count) {
                    screenPoints = new int[count][2];
                }
                // Shifting right by 10 turns fixed-point positions into pixels.
                for (int i = 0; i < count; i++) {
                    screenPoints[i][0] = bodyPoints[i].position.vx >> 10;
                    screenPoints[i][1] = bodyPoints[i].position.vy >> 10;
                }

                g.setColor(lineColor);
                // prev starts at count - 1, so the first segment joins the last point to point 0
                // and closes the outline.
                for (int i = 0, prev = count - 1; i < count; prev = i++) {
                    g.drawLine(screenPoints[i][0], screenPoints[i][1], screenPoints[prev][0], screenPoints[prev][1]);
                }

                // The patterns read points 0 to 3 and treat them as a quad in ring order.
                if (session.mapView.effectsDetail > 1) {
                    // Lines join points a quarter and three quarters along edge 0–1 to the
                    // matching points on edge 3–2, then the same across edges 0–3 and 1–2; for a
                    // 32-pixel edge the offsets are 32 >> 2 = 8, giving lines at 8 and 24, then
                    // darker midlines at 16.
                    if (variant == 0 || variant == 2) {
                        g.setColor(0x2E3027);
                        g.drawLine(screenPoints[0][0] + ((screenPoints[1][0] - screenPoints[0][0]) >> 2), screenPoints[0][1] + ((screenPoints[1][1] - screenPoints[0][1]) >> 2), screenPoints[3][0] - ((screenPoints[3][0] - screenPoints[2][0]) >> 2), screenPoints[3][1] - ((screenPoints[3][1] - screenPoints[2][1]) >> 2));
                        g.drawLine(screenPoints[1][0] - ((screenPoints[1][0] - screenPoints[0][0]) >> 2), screenPoints[1][1] - ((screenPoints[1][1] - screenPoints[0][1]) >> 2), screenPoints[2][0] + ((screenPoints[3][0] - screenPoints[2][0]) >> 2), screenPoints[2][1] + ((screenPoints[3][1] - screenPoints[2][1]) >> 2));
                        g.drawLine(screenPoints[0][0] + ((screenPoints[3][0] - screenPoints[0][0]) >> 2), screenPoints[0][1] + ((screenPoints[3][1] - screenPoints[0][1]) >> 2), screenPoints[1][0] + ((screenPoints[2][0] - screenPoints[1][0]) >> 2), screenPoints[1][1] + ((screenPoints[2][1] - screenPoints[1][1]) >> 2));
                        g.drawLine(screenPoints[3][0] - ((screenPoints[3][0] - screenPoints[0][0]) >> 2), screenPoints[3][1] - ((screenPoints[3][1] - screenPoints[0][1]) >> 2), screenPoints[2][0] - ((screenPoints[2][0] - screenPoints[1][0]) >> 2), screenPoints[2][1] - ((screenPoints[2][1] - screenPoints[1][1]) >> 2));

                        g.setColor(variant == 2 ? 0x2A3A2A : 0x27231F);
                        g.drawLine((screenPoints[0][0] + screenPoints[1][0]) >> 1, (screenPoints[0][1] + screenPoints[1][1]) >> 1, (screenPoints[2][0] + screenPoints[3][0]) >> 1, (screenPoints[2][1] + screenPoints[3][1]) >> 1);
                        g.drawLine((screenPoints[0][0] + screenPoints[3][0]) >> 1, (screenPoints[0][1] + screenPoints[3][1]) >> 1, (screenPoints[2][0] + screenPoints[1][0]) >> 1, (screenPoints[2][1] + screenPoints[1][1]) >> 1);
                    } else if (variant == 1) {
                        g.setColor(0x2E3027);
                        // Right shifts of negative differences round toward minus infinity, so a
                        // mirrored offset can land one pixel off its partner.
                        g.drawLine(screenPoints[0][0] + ((screenPoints[1][0] - screenPoints[0][0]) >> 3), screenPoints[0][1] + ((screenPoints[1][1] - screenPoints[0][1]) >> 3), screenPoints[3][0] - ((screenPoints[3][0] - screenPoints[2][0]) >> 3), screenPoints[3][1] - ((screenPoints[3][1] - screenPoints[2][1]) >> 3));
                        g.drawLine(screenPoints[1][0] - ((screenPoints[1][0] - screenPoints[0][0]) >> 3), screenPoints[1][1] - ((screenPoints[1][1] - screenPoints[0][1]) >> 3), screenPoints[2][0] + ((screenPoints[3][0] - screenPoints[2][0]) >> 3), screenPoints[2][1] + ((screenPoints[3][1] - screenPoints[2][1]) >> 3));
                        g.drawLine(((screenPoints[0][0] + screenPoints[1][0]) >> 1) + ((screenPoints[1][0] - screenPoints[0][0]) >> 3), ((screenPoints[0][1] + screenPoints[1][1]) >> 1) + ((screenPoints[1][1] - screenPoints[0][1]) >> 3), ((screenPoints[2][0] + screenPoints[3][0]) >> 1) - ((screenPoints[3][0] - screenPoints[2][0]) >> 3), ((screenPoints[2][1] + screenPoints[3][1]) >> 1) - ((screenPoints[3][1] - screenPoints[2][1]) >> 3));
                        g.drawLine(((screenPoints[0][0] + screenPoints[1][0]) >> 1) - ((screenPoints[1][0] - screenPoints[0][0]) >> 3), ((screenPoints[0][1] + screenPoints[1][1]) >> 1) - ((screenPoints[1][1] - screenPoints[0][1]) >> 3), ((screenPoints[2][0] + screenPoints[3][0]) >> 1) + ((screenPoints[3][0] - screenPoints[2][0]) >> 3), ((screenPoints[2][1] + screenPoints[3][1]) >> 1) + ((screenPoints[3][1] - screenPoints[2][1]) >> 3));
                        g.drawLine(screenPoints[0][0] + ((screenPoints[3][0] - screenPoints[0][0]) >> 2), screenPoints[0][1] + ((screenPoints[3][1] - screenPoints[0][1]) >> 2), screenPoints[1][0] + ((screenPoints[2][0] - screenPoints[1][0]) >> 2), screenPoints[1][1] + ((screenPoints[2][1] - screenPoints[1][1]) >> 2));
                        g.drawLine(screenPoints[3][0] - ((screenPoints[3][0] - screenPoints[0][0]) >> 2), screenPoints[3][1] - ((screenPoints[3][1] - screenPoints[0][1]) >> 2), screenPoints[2][0] - ((screenPoints[2][0] - screenPoints[1][0]) >> 2), screenPoints[2][1] - ((screenPoints[2][1] - screenPoints[1][1]) >> 2));

                        g.setColor(0x27231F);
                        g.drawLine((screenPoints[0][0] + screenPoints[1][0]) >> 1, (screenPoints[0][1] + screenPoints[1][1]) >> 1, (screenPoints[2][0] + screenPoints[3][0]) >> 1, (screenPoints[2][1] + screenPoints[3][1]) >> 1);
                        g.drawLine((screenPoints[0][0] + screenPoints[3][0]) >> 1, (screenPoints[0][1] + screenPoints[3][1]) >> 1, (screenPoints[2][0] + screenPoints[1][0]) >> 1, (screenPoints[2][1] + screenPoints[1][1]) >> 1);
                        g.drawLine(screenPoints[0][0] + ((screenPoints[1][0] - screenPoints[0][0]) >> 2), screenPoints[0][1] + ((screenPoints[1][1] - screenPoints[0][1]) >> 2), screenPoints[3][0] - ((screenPoints[3][0] - screenPoints[2][0]) >> 2), screenPoints[3][1] - ((screenPoints[3][1] - screenPoints[2][1]) >> 2));
                        g.drawLine(screenPoints[1][0] - ((screenPoints[1][0] - screenPoints[0][0]) >> 2), screenPoints[1][1] - ((screenPoints[1][1] - screenPoints[0][1]) >> 2), screenPoints[2][0] + ((screenPoints[3][0] - screenPoints[2][0]) >> 2), screenPoints[2][1] + ((screenPoints[3][1] - screenPoints[2][1]) >> 2));
                    } else if (variant == 4) {
                        g.setColor(0xFF565B51);
                        g.drawLine(screenPoints[0][0] + ((screenPoints[3][0] - screenPoints[0][0]) >> 2), screenPoints[0][1] + ((screenPoints[3][1] - screenPoints[0][1]) >> 2), screenPoints[1][0] + ((screenPoints[2][0] - screenPoints[1][0]) >> 2), screenPoints[1][1] + ((screenPoints[2][1] - screenPoints[1][1]) >> 2));
                        g.drawLine(screenPoints[3][0] - ((screenPoints[3][0] - screenPoints[0][0]) >> 2), screenPoints[3][1] - ((screenPoints[3][1] - screenPoints[0][1]) >> 2), screenPoints[2][0] - ((screenPoints[2][0] - screenPoints[1][0]) >> 2), screenPoints[2][1] - ((screenPoints[2][1] - screenPoints[1][1]) >> 2));
                        g.drawLine((screenPoints[0][0] + screenPoints[3][0]) >> 1, (screenPoints[0][1] + screenPoints[3][1]) >> 1, (screenPoints[2][0] + screenPoints[1][0]) >> 1, (screenPoints[2][1] + screenPoints[1][1]) >> 1);
                    }
                }

                // Types 2, 8 and 11 get an 8-pixel dot centred on the centroid.
                if (type == 2 || type == 8 || type == 11) {
                    g.setColor(0x27231F);
                    IntVector2 center = body.getCentroid();
                    g.fillArc((center.vx >> 10) - 4, (center.vy >> 10) - 4, 8, 8, 0, 360);
                }
            }
        }
    }

    /**
     * Nothing happens on level 0, for a settled monster, for monster type 5, or for monster type 2
     * unless this figure is type 4; otherwise a fast enough body kills the monster and adds 30 to
     * each counter.
     */
    public void handleContact(Monster monster) {
        if (session.levelId != 0 && monster.isSettled() == false &&
                (monster.type != 2 || type == 4)) {

            // 10485760 is 10 × 1024 squared, so with 1024 units per pixel the mean delta must be
            // longer than about 3.16 pixels (the square root of 10).
            if (monster.type != 5 &&
                    body.getMeanDelta().squaredLength() > 10485760L) {
                // The loop runs over units.length but writes counters, so counters needs at least
                // as many entries as units.
                for (int i = 0; i < session.units.length; i++) {
                    session.counters[i] += 30;
                }
                IntVector2 position = monster.body.getPosition();
                session.mapView.showScore(position.vx >> 10, position.vy >> 10, 30, 30);
                monster.kill();
            }
        }
    }

    public void update() {
        // -1 means no liquid row under the bounds.
        int groundY = session.findLiquidRow(body.getBounds());
        if (groundY != -1) {
            // The splash shows only on the frame the body enters, because inLiquid is still false
            // from the previous update.
            if (inLiquid == false && session.mapView.effectsDetail > 0 && GameSession.inAcid == false) {
                if (Geometry.intersects(session.mapView.viewport, body.getBounds())) {
                    session.mapView.spawnEffect(body.getCentroid().vx >> 10, groundY << 5, 2);
                }
            }
            inLiquid = true;

            // groundY << 15 converts the row to fixed point. In world palette 2, type 0 uses 600
            // and type 1 uses 3000; everything else uses 200. The last flag is set only for bodies
            // of at most four points that are not type 1.
            body.applyBuoyancy((groundY << 15), (session.mapView.palette == 2 && type == 0) ? 600 : (session.mapView.palette == 2 && type == 1) ? 3000 : 200, 6,
                    (body.points.length <= 4 && type != 1));
        } else {
            inLiquid = false;
        }

        // On level 23 at stage 1, moves to stage 3 when points 2 and 3 are within 2048 units (2
        // pixels) vertically and layer 1 holds tile 44 one column left and one row below the
        // centroid's tile.
        if (session.levelId == 23 && session.mapView.stage == 1) {
            IntVector2 center = body.getCentroid();
            int cx = center.vx >> 15;
            int cy = center.vy >> 15;
            int deltaY = body.points[2].position.vy - body.points[3].position.vy;
            if (((deltaY < 0) ? -deltaY : deltaY) < 2048) {
                if (session.tileLayers[1][cx - 1][cy + 1] == 44) {
                    session.mapView.stage = 3;
                }
            }
        }

        // A non-type-9 body with no neighbors or constraints, flag bit 2 set and a non-convex
        // outline is removed from physics at its slot before kill runs, so kill's constraint loop
        // has nothing to release here.
        if (type != 9 && body.neighbors == null && body.constraints == null &&
                (body.flags & 2) != 0 && !body.isConvex()) {
            session.physics.removeBodyAt(body.slot);
            kill();
        }
    }

    /**
     * Stops drawing by setting state 2, has each unit cancel a shot that hits this body, releases
     * any constraints and spawns effect 0 at the centroid in pixels. It does not remove the body
     * from physics itself.
     */
    public void kill() {
        state = 2;
        for (int i = 0; i < session.units.length; i++) {
            session.units[i].cancelShotIfHit(body);
        }
        if (body.constraints != null) {
            for (int i = 0; i < body.constraints.length; i++) {
                body.constraints[i].release();
            }
        }
        IntVector2 center = body.getCentroid();
        session.mapView.spawnEffect(center.vx >> 10, center.vy >> 10, 0);
    }

    /**
     * Five body renderers, one per variant. Only renderer 3 (the circle) has 10 points; the rest
     * have 4.
     */
    public static void initBodyRenderers(GameSession session) {
        // Replaces any earlier array; each renderer gets first argument 2, a null image and null
        // points, so its shape comes only from the update call in draw.
        bodyRenderers = new PolygonShape[5];
        for (int i = 0; i < bodyRenderers.length; i++) {
            Image image = null;
            IntVector2[] points = null;

            int count = -1;
            switch (i) {
                case 0:
                    count = 4;
                    break;
                case 1:
                    count = 4;
                    break;
                case 2:
                    count = 4;
                    break;
                case 3:
                    count = 10;
                    break;
                case 4:
                    count = 4;
                    break;
            }

            // Both branches pass the same arguments, so count is the only value that differs
            // between renderers.
            if (i == 3) {
                bodyRenderers[i] = new PolygonShape((byte)2,
                        count,
                        image,
                        points);
            } else {
                bodyRenderers[i] = new PolygonShape((byte)2,
                        count,
                        image,
                        points);
            }
        }
    }
}
