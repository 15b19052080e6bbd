/*
 * Keeps one movable point at a set distance from a second point, a fixed anchor vector or a point
 * partway along an edge, with positions in fixed point at 1024 per unit of fraction. Each
 * constructor stores one of those three far ends and resolves the special values of restLength and
 * maxLength. solve measures the current gap, reports a break when asked, and moves positions to
 * remove part of the error, split by mass. release and reset only change point flags or the
 * anchor; after release pointA is null, so solve and reset must not be called again.
 */
package unnamed;

public class Constraint {
    /**
     * Set by every constructor. Exactly one of pointB, anchor and edge is the other end, and solve
     * picks its branch by which one is non-null.
     */
    public MotionPredictor pointA;
    public MotionPredictor pointB;
    public IntVector2 anchor;
    public Edge edge;
    public int restLength;
    /**
     * Fraction of the length error corrected per solve, in 1024ths; 1024 or more corrects all of
     * it.
     */
    public int stiffness;
    /**
     * Length at which a breakable solve reports a break; -1 disables the check.
     */
    public int maxLength;
    /**
     * Constructors set 0, which corrects both ways; 1 ignores a too-short gap and 2 a too-long
     * one.
     */
    public byte mode;
    /**
     * Scratch vector reused by measureToEdge, the edge constructor and solve, so no vector is
     * allocated per solve.
     */
    private IntVector2 delta = new IntVector2();

    public Constraint(MotionPredictor pointA, MotionPredictor pointB, int stiffness, int maxLength, int restLength) {
        this.pointA = pointA;
        this.pointB = pointB;
        this.edge = null;
        this.stiffness = stiffness;
        this.maxLength = maxLength;
        this.restLength = restLength;
        // A restLength of -1 takes the points' current distance as the rest length.
        if (this.restLength == -1) {
            this.restLength = this.pointA.position.difference(this.pointB.position).length();
        }
        // A maxLength below -1 is a negated multiple of restLength in 1024ths: rest 100 with
        // maxLength -1536 gives 100*1536>>10 = 150.
        if (this.maxLength < -1) {
            this.maxLength = (int) ((long) -this.restLength * this.maxLength >> 10);
        }
        this.mode = 0;
    }

    public Constraint(MotionPredictor pointA, IntVector2 anchor, int stiffness, int maxLength, int restLength) {
        this.pointA = pointA;
        this.anchor = anchor;
        this.pointB = null;
        this.edge = null;
        this.stiffness = stiffness;
        this.maxLength = maxLength;
        this.restLength = restLength;
        if (this.restLength == -1) {
            this.restLength = this.pointA.position.difference(this.anchor).length();
        }
        if (this.maxLength < -1) {
            this.maxLength = (int) ((long) -this.restLength * this.maxLength >> 10);
        }
        this.mode = 0;
    }

    public Constraint(MotionPredictor pointA, Edge edge, int stiffness, int maxLength, int restLength) {
        this.pointA = pointA;
        this.anchor = null;
        this.pointB = null;
        this.edge = edge;
        this.stiffness = stiffness;
        this.maxLength = maxLength;
        this.restLength = restLength;
        // -1 measures to the edge's point, as solve does.
        if (this.restLength == -1) {
            measureToEdge();
            this.restLength = this.delta.length();
        }
        if (this.maxLength < -1) {
            this.maxLength = (int) ((long) -this.restLength * this.maxLength >> 10);
        }
        this.mode = 0;
    }

    /**
     * Sets delta to pointA minus the edge's target point, which lies fraction/1024 of the way from
     * edge.pointA to edge.pointB. Fraction 256 gives a quarter.
     */
    private void measureToEdge() {
        int weight = 1024 - this.edge.fraction;
        this.delta.vx = this.pointA.position.vx
            - (int) ((long) this.edge.pointA.position.vx * weight >> 10)
            - (int) ((long) this.edge.pointB.position.vx * this.edge.fraction >> 10);
        this.delta.vy = this.pointA.position.vy
            - (int) ((long) this.edge.pointA.position.vy * weight >> 10)
            - (int) ((long) this.edge.pointB.position.vy * this.edge.fraction >> 10);
    }

    public boolean solve(boolean breakable) {
        // Flag 16 on either point, which release sets, skips the solve and returns true, the same
        // result as a break.
        if ((this.pointA.flags & 16) != 0 || (this.pointB != null && (this.pointB.flags & 16) != 0)) {
            return true;
        }
        if (this.pointB == null) {
            if (this.anchor == null) {
                measureToEdge();
            } else {
                this.delta.vx = this.pointA.position.vx - this.anchor.vx;
                this.delta.vy = this.pointA.position.vy - this.anchor.vy;
            }
        } else {
            this.delta.vx = this.pointA.position.vx - this.pointB.position.vx;
            this.delta.vy = this.pointA.position.vy - this.pointB.position.vy;
        }
        int len = this.delta.length();
        // A zero gap has no direction to normalise by, so nothing moves.
        if (len == 0) {
            return false;
        }
        // maxLength above restLength breaks on stretch and below it on compression: rest 100, max
        // 150 and length 160 returns true.
        if (breakable
            && this.maxLength != -1
            && ((this.maxLength > this.restLength && len > this.maxLength)
                || (this.maxLength < this.restLength && len < this.maxLength))) {
            return true;
        }
        int err = len - this.restLength;
        if (this.mode == 1 && err < 0) {
            return false;
        } else if (this.mode == 2 && err > 0) {
            return false;
        }
        // Stiffness below 1024 is in 1024ths: 256 turns an error of 40 into 10. At 1024
        // or more the full error is corrected.
        if (this.stiffness == 512) {
            err >>= 1;
        } else if (this.stiffness < 1024) {
            err = (int) ((long) this.stiffness * err >> 10);
        }
        // Makes delta a unit direction scaled by 1024: (30, 40) with length 50 becomes (614, 819).
        this.delta.vx = (this.delta.vx << 10) / len;
        this.delta.vy = (this.delta.vy << 10) / len;
        int share1 = err;
        int share2 = err;
        // Mass Integer.MAX_VALUE marks an immovable point, which is never moved. Each side
        // moves in proportion to the other's mass: masses 1 and 3 with error 40 move A by 30
        // and B by 10.
        if (this.pointB != null && this.pointB.mass != Integer.MAX_VALUE) {
            if (this.pointA.mass != Integer.MAX_VALUE) {
                if (this.pointA.mass == this.pointB.mass) {
                    share1 = share2 = err >> 1;
                } else {
                    share1 = err * this.pointB.mass / (this.pointA.mass + this.pointB.mass);
                    share2 = err - share1;
                }
            }
            // delta points from B to A, so a positive error pulls B toward A and A is pulled
            // toward B at the end.
            this.pointB.position.vx += this.delta.vx * share2 >> 10;
            this.pointB.position.vy += this.delta.vy * share2 >> 10;
        } else if (this.edge != null
            && this.edge.pointA.mass != Integer.MAX_VALUE
            && this.edge.pointB.mass != Integer.MAX_VALUE) {
            if (this.pointA.mass != Integer.MAX_VALUE) {
                // Edge ends share their part of the correction by fraction, like the target point
                // above.
                int avgMass = this.edge.pointA.mass + this.edge.pointB.mass >> 1;
                if (this.pointA.mass == avgMass) {
                    share1 = share2 = err >> 1;
                } else {
                    share1 = err * avgMass / (this.pointA.mass + avgMass);
                    share2 = err - share1;
                }
            }
            int fx = this.delta.vx * share2 >> 10;
            int fy = this.delta.vy * share2 >> 10;
            // The edge end nearer the target point takes more of the push: fraction 256 gives
            // edge.pointA 768/1024 of fx and edge.pointB 256/1024.
            this.edge.pointA.position.vx += fx * (1024 - this.edge.fraction) >> 10;
            this.edge.pointA.position.vy += fy * (1024 - this.edge.fraction) >> 10;
            this.edge.pointB.position.vx += fx * this.edge.fraction >> 10;
            this.edge.pointB.position.vy += fy * this.edge.fraction >> 10;
        }
        // An immovable pointA stays put; with an immovable far end share1 is still the full error,
        // so A takes the whole correction.
        if (this.pointA.mass != Integer.MAX_VALUE) {
            this.pointA.position.vx -= this.delta.vx * share1 >> 10;
            this.pointA.position.vy -= this.delta.vy * share1 >> 10;
        }
        return false;
    }

    /**
     * Points carrying flag 32 get flag 16, so later solves on their other constraints return true
     * at once.
     */
    public void release() {
        if ((this.pointA.flags & 32) != 0) {
            this.pointA.flags |= 16;
        }
        if (this.pointB != null && (this.pointB.flags & 32) != 0) {
            this.pointB.flags |= 16;
        }
        this.pointA = null;
    }

    /**
     * Clears flag bits 4 and 8 on the points; an anchor instead gets Integer.MAX_VALUE as its x,
     * which later solves measure against.
     */
    public void reset() {
        this.pointA.flags &= ~12;
        if (this.pointB != null) {
            this.pointB.flags &= ~12;
        } else if (this.anchor != null) {
            this.anchor.vx = Integer.MAX_VALUE;
        }
    }
}
