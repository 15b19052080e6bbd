/*
 * Two-dimensional integer vector in which 1024 stands for a length of one, as normalize and
 * snapDirection show. Most arithmetic methods change the vector in place, while negate, sum and
 * difference return new vectors. Conversion between angles and components goes through the sine,
 * arctangent and distance helpers in Geometry.
 */
package unnamed;

public class IntVector2
{
    public IntVector2()
    {
        vy = 0;
        vx = 0;
    }

    public IntVector2(int vx, int vy)
    {
        this.vx = vx;
        this.vy = vy;
    }

    public IntVector2(IntVector2 vector2)
    {
        vx = vector2.vx;
        vy = vector2.vy;
    }

    // Angles are fixed point with 6588397 as a full turn.
    public IntVector2(int angle, long length, boolean fixedPoint)
    {
        angle = Geometry.wrapAngle(angle);
        boolean flipX = false;
        boolean flipY = false;
        // Folds the angle into the first quarter turn and remembers which components to negate.
        // Example: 4000000 exceeds the half turn, so it becomes FULL_TURN - 4000000 with y
        // flipped, which is still above a quarter turn, so it becomes 3294198 minus that with x
        // flipped.
        if(angle > 3294198)
        {
            flipY = true;
            angle = Geometry.FULL_TURN - angle;
        }
        if(angle > 1647099)
        {
            flipX = true;
            angle = 3294198 - angle;
        }
        // Maps the folded angle onto a table index; x reads the table from the opposite end, using
        // the cosine as the sine of the complementary angle.
        int sinIndex = angle * (Geometry.sinTable.length - 1) / 1647099;
        vx = Geometry.sinTable[(Geometry.sinTable.length - 1) - sinIndex];
        vy = Geometry.sinTable[sinIndex];
        if(flipX)
            vx = -vx;
        if(flipY)
            vy = -vy;
        // Multiplies by length and shifts right by 10 bits, or by 20 when fixedPoint is set.
        int s = fixedPoint ? 20 : 10;
        vx = (int)(((long)vx * length) >> s);
        vy = (int)(((long)vy * length) >> s);
    }

    public IntVector2 negate()
    {
        return new IntVector2(-vx, -vy);
    }

    public int getAngle()
    {
        if(isZero())
            return 0;
        boolean swapped = false;
        int a;
        int b;
        if(vx < 0)
            a = -vx;
        else
            a = vx;
        if(vy < 0)
            b = -vy;
        else
            b = vy;
        // Swaps so that a >= b, keeping the ratio that indexes the arctangent table within 0..1; a
        // swapped result is turned back by subtracting it from a quarter turn.
        if(a < b)
        {
            swapped = true;
            a ^= b;
            b ^= a;
            a ^= b;
        }
        int angle = b * (Geometry.atanTable.length - 1) / a;
        angle = Geometry.atanTable[angle] << 10;
        if(swapped)
            angle = 1647099 - angle;
        // Moves the first-quadrant angle into the quadrant given by the original signs.
        if(vx < 0 && vy < 0)
            angle += 3294198;
        else
        if(vx < 0)
            angle = 3294198 - angle;
        else
        if(vy < 0)
            angle = Geometry.FULL_TURN - angle;
        return angle;
    }

    public IntVector2 toFixed()
    {
        // Changes this vector in place and returns it, so a call can be chained.
        vx <<= 10;
        vy <<= 10;
        return this;
    }

    public void add(IntVector2 v)
    {
        vx += v.vx;
        vy += v.vy;
    }

    public void addXY(int x, int y)
    {
        vx += x;
        vy += y;
    }

    public void subtract(IntVector2 v)
    {
        vx -= v.vx;
        vy -= v.vy;
    }

    public void scale(int factor)
    {
        // factor is fixed point; 512 halves the vector. Long math avoids overflow before the shift.
        vx = (int)((((long)vx * factor) >> 10));
        vy = (int)((((long)vy * factor) >> 10));
    }

    public void divide(int divisor)
    {
        vx /= divisor;
        vy /= divisor;
    }

    public void divideToFixed(int divisor)
    {
        // Shifts before dividing so the quotient keeps 10 fractional bits: x = 3 divided by 2
        // gives 1536.
        vx = (int)((((long)vx << 10) / divisor));
        vy = (int)((((long)vy << 10) / divisor));
    }

    public IntVector2 sum(IntVector2 v)
    {
        return new IntVector2(vx + v.vx, vy + v.vy);
    }

    public IntVector2 difference(IntVector2 v)
    {
        return new IntVector2(vx - v.vx, vy - v.vy);
    }
    
    public int cross(IntVector2 v) {
        return vx * v.vy - vy * v.vx;
    }

    public boolean isZero()
    {
        return vx == 0 && vy == 0;
    }

    public void copyFrom(IntVector2 v)
    {
        vx = v.vx;
        vy = v.vy;
    }

    public void set(int vx, int vy)
    {
        this.vx = vx;
        this.vy = vy;
    }

    public int normalize()
    {
        int len = length();
        // A vector that is already unit length is left alone to avoid rounding drift; the length
        // before scaling is returned.
        if(len == 1024)
            return len;
        vx = (int)((((long)vx << 10) / len));
        vy = (int)((((long)vy << 10) / len));
        return len;
    }

    public void snapDirection()
    {
        // Axis-aligned and exact diagonal directions get exact unit values, 724 being about 1024
        // divided by the square root of two; a zero vector becomes (0, 1024).
        if(vx == 0)
        {
            if(vy < 0)
                vy = -1024;
            else
                vy = 1024;
        } else
        if(vy == 0)
        {
            if(vx < 0)
                vx = -1024;
            else
                vx = 1024;
        } else
        if(vx == vy)
        {
            if(vx < 0)
            {
                vx = -724;
                vy = -724;
            } else
            {
                vx = 724;
                vy = 724;
            }
        } else
        if(vx == -vy)
        {
            if(vx < 0)
            {
                vx = -724;
                vy = 724;
            } else
            {
                vx = 724;
                vy = -724;
            }
        } else
        {
            normalize();
        }
    }

    public int length()
    {
        return Geometry.approxDistance(vx, vy);
    }

    public int lengthSquared()
    {
        // Shifted right by 10 to stay in the same fixed-point scale; squaredLength returns the raw
        // sum.
        return (int)(((long)vx * (long)vx + (long)vy * (long)vy) >> 10);
    }

    public long squaredLength()
    {
        return (long)vx * (long)vx + (long)vy * (long)vy;
    }

    public int vx;
    public int vy;
    public static final IntVector2 ZERO = new IntVector2(0, 0);
}
