/*
 * Moves a rectangular physics shape back and forth between two points on a tick cycle of 2 *
 * halfCycle steps. The constructor builds the rectangle for the kind, computes halfCycle from
 * distance and speed, and registers the body with an active physics world. move starts the shape
 * or reverses it, step advances cycleTick and places the body by linear interpolation, getPhase
 * reports which leg it is on, and draw tiles image 235 over the shape.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Mover {
    public Shape body;
    public byte stopMode;
    public boolean moving;
    public boolean updated;
    public byte kind;
    private GameSession session;
    public IntVector2 startPoint;
    public IntVector2 endPoint;
    /**
     * halfCycle is the distance divided by speedScale * speed: 100000 units at speed 2 gives 100
     * ticks. It must come out positive, since step divides by it.
     */
    private final int speedScale = 500;
    public int cycleTick;
    public int halfCycle;

    public Mover(GameSession session, byte kind, IntVector2 start, IntVector2 end, int speed) {
        this.session = session;
        this.kind = kind;
        int size = 32;
        IntVector2[] corners = null;
        switch (this.kind) {
            case 0:
                corners = Geometry.makeRect(size * 3, size, true);
                break;
            case 1:
                corners = Geometry.makeRect(size, size * 3, true);
                // The tall kinds shift start and end up by their height less one 32-pixel tile,
                // converted by toFixed, so the bottom tile sits on the given points.
                IntVector2 offset = new IntVector2(0, size * 2).toFixed();
                start.subtract(offset);
                end.subtract(offset);
                break;
            case 2:
                corners = Geometry.makeRect(size * 2, size, true);
                break;
            case 3:
                corners = Geometry.makeRect(size, size * 9, true);
                offset = new IntVector2(0, size * 8).toFixed();
                start.subtract(offset);
                end.subtract(offset);
                break;
        }
        // A kind outside 0–3 leaves corners null and fails here. The corner trims are 512 units,
        // half a pixel at the 1024-per-pixel scale that draw shifts out.
        corners[0].vx -= 512;
        corners[0].vy -= 512;
        corners[1].vy -= 512;
        corners[3].vx -= 512;
        corners[4].vx -= 512;
        corners[4].vy -= 512;
        this.startPoint = new IntVector2(start);
        this.body = new Shape(this.session.physics, corners, start);
        this.endPoint = new IntVector2(end);
        this.halfCycle = end.difference(start).length() / (this.speedScale * speed);
        this.cycleTick = 0;
        this.moving = false;
        // Without an active physics world the body is built but not added as a cluster.
        if (this.session.physics != null && this.session.physics.active) {
            this.session.physics.addCluster(this.body);
        }
    }

    /**
     * Stop mode 1 stops at each end. A reversal mirrors cycleTick into the other half so the body
     * keeps its place: with halfCycle 100, cycleTick 30 becomes 170.
     */
    public void move(byte stopMode, int delta) {
        this.stopMode = stopMode;
        this.moving = true;
        // Already at the end it is heading for, stopMode 1 stops at once.
        if (this.stopMode == 1
            && ((delta > 0 && this.cycleTick == this.halfCycle) || (delta < 0 && this.cycleTick == 0))) {
            this.stop();
        }
        // A negative delta heads back toward the start and a positive one heads out; zero keeps
        // the current leg.
        if (delta < 0 && this.cycleTick < this.halfCycle) {
            this.cycleTick = this.halfCycle + this.halfCycle - this.cycleTick;
        } else if (delta > 0 && this.cycleTick >= this.halfCycle) {
            this.cycleTick = this.halfCycle + this.halfCycle - this.cycleTick;
        }
    }

    public void stop() {
        this.moving = false;
    }

    /**
     * 0 is stopped at the start, 2 stopped at the far end, 1 outbound and 3 returning; stopped
     * with halfCycle 100 at tick 40 gives 1.
     */
    public byte getPhase() {
        if (this.moving) {
            if (this.cycleTick < this.halfCycle) {
                return 1;
            } else {
                return 3;
            }
        } else {
            if (this.cycleTick == 0) {
                return 0;
            }
            if (this.cycleTick == this.halfCycle) {
                return 2;
            }
            if (this.cycleTick < this.halfCycle) {
                return 1;
            } else {
                return 3;
            }
        }
    }

    /**
     * Advances one tick and wraps to 0 after a full trip. Stop modes 1 and 2 stop there, and
     * stopMode 1 also stops at halfCycle.
     */
    public void step() {
        if (!this.moving) {
            return;
        }
        this.cycleTick++;
        // Reaching 2 * halfCycle completes the round trip and wraps to the start.
        if (this.cycleTick >= this.halfCycle << 1) {
            this.cycleTick = 0;
            if (this.stopMode == 2 || this.stopMode == 1) {
                this.stop();
            }
        } else if (this.cycleTick == this.halfCycle && this.stopMode == 1) {
            this.stop();
        }
        // cycleTick still advances without a physics world, but the body is not moved.
        if (this.session.physics != null) {
            // The outbound leg: start x 0, end x 10240, halfCycle 100 and tick 25 give x 2560.
            if (this.cycleTick < this.halfCycle) {
                // Linear interpolation. (end - start) * cycleTick must fit in an int.
                this.body
                    .moveTo(
                        new IntVector2(
                            this.startPoint.vx + (this.endPoint.vx - this.startPoint.vx) * this.cycleTick / this.halfCycle,
                            this.startPoint.vy
                                + (this.endPoint.vy - this.startPoint.vy) * this.cycleTick
                                / this.halfCycle));
            } else {
                // The return leg retraces the outbound one: with halfCycle 100, cycleTick 150 maps
                // to 50, halfway back.
                int mirrored = (this.halfCycle << 1) - this.cycleTick;
                this.body
                    .moveTo(
                        new IntVector2(this.startPoint.vx + (this.endPoint.vx - this.startPoint.vx) * mirrored / this.halfCycle,
                            this.startPoint.vy + (this.endPoint.vy - this.startPoint.vy) * mirrored / this.halfCycle));
            }
        }
    }

    /**
     * Tiles 32-pixel images along the shape's long axis, 3, 3, 2 or 9 of them by kind, at the body
     * offset shifted down from fixed point; other kinds draw nothing.
     */
    public void draw(Graphics graphics) {
        switch (this.kind) {
            case 0:
                for (int i = 0; i < 3; i++) {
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
