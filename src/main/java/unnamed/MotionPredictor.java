package unnamed;

/**
 * Verlet-style point tracker: the next position is computed from the current
 * and previous positions plus the impulses accumulated since the last update.
 * A mass of {@code Integer.MAX_VALUE} disables impulses; the point then only
 * remembers its previous position.
 */
public class MotionPredictor {
    public IntVector2 position; // the 2D position being predicted
	public IntVector2 lastPosition; // remember the previous position
    public IntVector2 velocity; // impulses accumulated since the last update
    public int mass; // fixed-point mass, 1024 == 1.0
    public int flags;
    /**
     * velocity and scratch are only allocated when impulses are enabled. Each method tests for
     * Integer.MAX_VALUE first because both are null otherwise.
     */
    private IntVector2 scratch; // for internal calculations

    /**
     * Constructor.
     * @param pos position being predicted
     * @param mass fixed-point mass (1024 == 1.0), or Integer.MAX_VALUE to disable impulses
     */
    public MotionPredictor(IntVector2 pos, int mass) {
        super();
        this.position = pos;
        this.mass = mass;
        this.lastPosition = new IntVector2(pos);
        if (mass != Integer.MAX_VALUE) {
            this.velocity = new IntVector2();
            this.scratch = new IntVector2();
        }
    }

    /**
     * Called each frame update.
     */
    public void update() {
        if (this.mass == Integer.MAX_VALUE) {
            this.lastPosition.vx = this.position.vx;
            this.lastPosition.vy = this.position.vy;
            return;
        }

        // Keeps the pre-update position, because position is overwritten in place and this value
        // becomes lastPosition below.
        this.scratch.vx = this.position.vx;
        this.scratch.vy = this.position.vy;

		// new = 2*position - lastPosition + velocity*1024/mass. For example, position 10, last
		// 8, velocity 4 and mass 1024 give 20 - 8 + 4 = 16.
		this.position.vx <<= 1; // 2*position.vx
		this.position.vy <<= 1;
        this.position.vx -= this.lastPosition.vx;
        this.position.vy -= this.lastPosition.vy;
		// apply accumulated impulses
        if (this.mass == 1024) {
            this.position.vx += this.velocity.vx;
            this.position.vy += this.velocity.vy;
        }
        else if (this.mass == 2048) {
            this.position.vx += (this.velocity.vx >> 1);
            this.position.vy += (this.velocity.vy >> 1);
        }
        else {
            // Widened to long so the shift cannot overflow. Division truncates toward zero, and a
            // mass of 0 throws ArithmeticException.
            this.position.vx += (int) (((long) this.velocity.vx << 10) / this.mass);
            this.position.vy += (int) (((long) this.velocity.vy << 10) / this.mass);
        }

        this.lastPosition.vx = this.scratch.vx;
        this.lastPosition.vy = this.scratch.vy;

        // clear velocity
        this.velocity.vx = this.velocity.vy = 0;
    }

    /**
     * Add a velocity impulse.
     * @param v velocity vector to add
     */
    public void addVelocity(IntVector2 v) {
        if (this.mass == Integer.MAX_VALUE) {
            return;
        }
        this.velocity.vx += v.vx;
        this.velocity.vy += v.vy;
    }

    /**
     * Add a force impulse, scaled by the fixed-point factor.
     * @param f force vector to add
     */
    public void addForce(IntVector2 f) {
        if (this.mass == Integer.MAX_VALUE) {
            return;
        }
        // Forces are scaled by mass/1024 here and divided by it again in update(). For example,
        // f 3 with mass 1536 adds 4608>>10 = 4, then update() adds 4*1024/1536 = 2. The
        // compound += narrows the long back to int.
        if (this.mass == 1024) {
            this.velocity.vx += f.vx;
            this.velocity.vy += f.vy;
        }
        else if (this.mass == 2048) {
            this.velocity.vx += (f.vx << 1);
            this.velocity.vy += (f.vy << 1);
        }
        else {
			// round-off shift
            this.velocity.vx += ((long) f.vx * this.mass) >> 10;
            this.velocity.vy += ((long) f.vy * this.mass) >> 10;
        }
    }
}
