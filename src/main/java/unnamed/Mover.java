package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shuttles a body between startPoint and endPoint. One round trip is 2 * halfCycle ticks: the
 * first half goes outbound and the second half comes back.
 */
public class Mover {
    public Shape body;
    public byte direction;
    public boolean moving;
    public boolean updated;
    public byte kind;
    private GameSession session;
    public IntVector2 startPoint;
    public IntVector2 endPoint;
    private final int speedScale = 500;
    public int position;
    public int halfCycle;

    public Mover(GameSession session, byte kind, IntVector2 start, IntVector2 end, int speed) {
        this.session = session;
        this.kind = kind;
        int size = 32;
        IntVector2[] rects = null;
        switch (this.kind) {
            case 0:
                rects = Geometry.makeRect(size * 3, size, true);
                break;
            case 1:
                rects = Geometry.makeRect(size, size * 3, true);
                // Tall kinds shift start and end up by all cells but one (2 here, 8 for kind 3),
                // so the given points mark the bottom cell.
                IntVector2 offset = new IntVector2(0, size * 2).toFixed();
                start.subtract(offset);
                end.subtract(offset);
                break;
            case 2:
                rects = Geometry.makeRect(size * 2, size, true);
                break;
            case 3:
                rects = Geometry.makeRect(size, size * 9, true);
                offset = new IntVector2(0, size * 8).toFixed();
                start.subtract(offset);
                end.subtract(offset);
                break;
        }
        // A kind outside 0–3 leaves rects null and fails here. The corner trims are 512 units,
        // half a pixel at the 1024-per-pixel scale that draw shifts out.
        rects[0].vx -= 512;
        rects[0].vy -= 512;
        rects[1].vy -= 512;
        rects[3].vx -= 512;
        rects[4].vx -= 512;
        rects[4].vy -= 512;
        this.startPoint = new IntVector2(start);
        this.body = new Shape(this.session.physics, rects, start);
        this.endPoint = new IntVector2(end);
        // Distance divided by 500 * speed: 512000 units at speed 2 gives 512 ticks. halfCycle must
        // not be zero because step divides by it, so speed 0 or a very short path fails.
        this.halfCycle = end.difference(start).length() / (this.speedScale * speed);
        this.position = 0;
        this.moving = false;
        if (this.session.physics != null && this.session.physics.active) {
            this.session.physics.addCluster(this.body);
        }
    }

    /**
     * Direction 1 stops at each end. A reversal mirrors position into the other half so the body
     * keeps its place: with halfCycle 100, position 30 becomes 170.
     */
    public void move(byte direction, int delta) {
        this.direction = direction;
        this.moving = true;
        // Already at the end it is heading for, direction 1 stops at once.
        if (this.direction == 1
            && ((delta > 0 && this.position == this.halfCycle) || (delta < 0 && this.position == 0))) {
            this.stop();
        }
        if (delta < 0 && this.position < this.halfCycle) {
            this.position = this.halfCycle + this.halfCycle - this.position;
        } else if (delta > 0 && this.position >= this.halfCycle) {
            this.position = this.halfCycle + this.halfCycle - this.position;
        }
    }

    public void stop() {
        this.moving = false;
    }

    /**
     * 0 = at start, 2 = at far end, 1 = outbound, 3 = returning. A moving body is always 1 or 3.
     */
    public byte getPhase() {
        if (this.moving) {
            if (this.position < this.halfCycle) {
                return 1;
            } else {
                return 3;
            }
        } else {
            if (this.position == 0) {
                return 0;
            }
            if (this.position == this.halfCycle) {
                return 2;
            }
            if (this.position < this.halfCycle) {
                return 1;
            } else {
                return 3;
            }
        }
    }

    /**
     * Advances one tick and wraps to 0 after a full trip. Directions 1 and 2 stop there, and
     * direction 1 also stops at halfCycle.
     */
    public void step() {
        if (!this.moving) {
            return;
        }
        this.position++;
        if (this.position >= this.halfCycle << 1) {
            this.position = 0;
            if (this.direction == 2 || this.direction == 1) {
                this.stop();
            }
        } else if (this.position == this.halfCycle && this.direction == 1) {
            this.stop();
        }
        if (this.session.physics != null) {
            if (this.position < this.halfCycle) {
                // Linear interpolation. (end - start) * position must fit in an int.
                this.body
                    .moveTo(
                        new IntVector2(
                            this.startPoint.vx + (this.endPoint.vx - this.startPoint.vx) * this.position / this.halfCycle,
                            this.startPoint.vy
                                + (this.endPoint.vy - this.startPoint.vy) * this.position
                                / this.halfCycle));
            } else {
                // The return leg retraces the outbound one: with halfCycle 100, position 150 maps
                // to 50, halfway back.
                int mirrored = (this.halfCycle << 1) - this.position;
                this.body
                    .moveTo(
                        new IntVector2(this.startPoint.vx + (this.endPoint.vx - this.startPoint.vx) * mirrored / this.halfCycle,
                            this.startPoint.vy + (this.endPoint.vy - this.startPoint.vy) * mirrored / this.halfCycle));
            }
        }
    }

    public void draw(Graphics graphics) {
        switch (this.kind) {
            case 0:
                for (int i = 0; i < 3; i++) {
                    // The offset shifted right by 10 gives pixels, and each tile is 32 pixels.
                    graphics.drawImage(this.session.gameView.getImage(235), (this.body.offset.vx >> 10) + 32 * i,
                        this.body.offset.vy >> 10, 0);
                }
                break;
            case 1:
                for (int i = 0; i < 3; i++) {
                    graphics.drawImage(this.session.gameView.getImage(235), this.body.offset.vx >> 10,
                        (this.body.offset.vy >> 10) + 32 * i, 0);
                }
                break;
            case 2:
                for (int i = 0; i < 2; i++) {
                    graphics.drawImage(this.session.gameView.getImage(235), (this.body.offset.vx >> 10) + 32 * i,
                        this.body.offset.vy >> 10, 0);
                }
                break;
            case 3:
                for (int i = 0; i < 9; i++) {
                    graphics.drawImage(this.session.gameView.getImage(235), this.body.offset.vx >> 10,
                        (this.body.offset.vy >> 10) + 32 * i, 0);
                }
                break;
        }
    }
}
