/*
 * Indexes integer ids by the grid cells their boxes cover, with cells 32768 units wide. Each x
 * column and each y row owns a bitset of wordsPerCell longs, and an id's bit is set where its box
 * spans that column or row; add, remove and move keep the bits current through setRange and
 * clearRange. query and queryMany OR the column bitsets over a box's x range and the row bitsets
 * over its y range, then AND the two results. They return the surviving ids in ascending order,
 * with the count in slot 0.
 */
package unnamed;

public class SpatialBitIndex
{
    /**
     * Number of columns, the limit divided by 32768 rounded up: xLimit 70000 gives 2, plus 1 for
     * the remainder, so 3.
     */
    private int xCells;
    private int yCells;
    private int wordsPerCell;
    /**
     * The id capacity rounded up to whole words; it sizes both result arrays, so a result listing
     * every id still fits after the count slot.
     */
    private int totalCapacity;
    
    private long[] xBits;
    private long[] yBits;
    
    // First element holds the count.
    private int[] queryResult;
    /**
     * A second output buffer, used when reuseResult is set and always by queryMany, so a result
     * held in queryResult survives a later call that writes here.
     */
    private int[] reusedResult;
    /**
     * Per-box cell ranges for queryMany, stored as word offsets; kept between calls and
     * reallocated only when the number of boxes changes.
     */
    private int[][] rangeBuffer;

    public SpatialBitIndex(int xLimit, int yLimit, int totalCapacity)
    {
        xCells = xLimit >> 15;
        yCells = yLimit >> 15;
        
        if (xLimit % 32768 != 0)
            ++xCells;
        
        if (yLimit % 32768 != 0)
            ++yCells;
        
        // One word more than capacity / 64: a capacity of 100 gives 2 words (128 ids) and 128
        // gives 3 words (192 ids).
        wordsPerCell = (totalCapacity >> 6) + 1;
        this.totalCapacity = wordsPerCell << 6;
        
        xBits = new long[xCells * wordsPerCell];
        yBits = new long[yCells * wordsPerCell];
        
        queryResult = new int[this.totalCapacity + 1];
        reusedResult = new int[this.totalCapacity + 1];
    }
    
    public int[] query(int resumeID, int entryCount, int[] aabb, boolean reuseResult)
    {
        // The method returns the internal buffer itself, and the next call using the same buffer
        // overwrites it, so callers must read or copy it first.
        int[] result = reuseResult ? reusedResult : queryResult;
        
        if (entryCount == 0 || wordsPerCell == 0)
        {
            result[0] = 0;
            return result;
        }
        
        // Coordinates become cell indices; >> 15 is an arithmetic shift, so negative coordinates
        // land in negative cells, which are clamped to 0 below.
        int x1 = aabb[0] >> 15;
        int y1 = aabb[1] >> 15;
        int x2 = aabb[2] >> 15;
        int y2 = aabb[3] >> 15;
        
        // Clamp coordinates to cells bounds.
        x1 = x1 < 0 ? 0 : x1;
        y1 = y1 < 0 ? 0 : y1;
        
        // A box wholly outside the grid ends with x1 > x2 or y1 > y2 after clamping, so the loops
        // below run zero times and no ids are returned.
        x2 = x2 >= xCells ? (xCells - 1) : x2;
        y2 = y2 >= yCells ? (yCells - 1) : y2;
        
        
        int ax1 = x1 * wordsPerCell;
        int ay1 = y1 * wordsPerCell;
        
        int ax2 = x2 * wordsPerCell;
        int ay2 = y2 * wordsPerCell;
        
        int count = 0;
        
        int resumeWord = resumeID >> 6;
        int resumeBit = resumeID == -1 ? -1 : resumeID - (resumeWord << 6);
        // Masks ids up to and including resumeID in its word. resumeID 70 gives word 1, bit 6
        // and mask 0x7F, so output starts at 71. Bit 63 needs -1L because a shift by 64 wraps
        // to a shift by 0.
        long startMask = resumeID == -1 ? 0 : (resumeBit == 63 ? -1L : ((1L << (resumeBit + 1)) - 1));
        // -1 >> 6 is -1, so a fresh query must start at word 0 explicitly; startMask is 0 then and
        // skips nothing.
        resumeWord = resumeID == -1 ? 0 : resumeWord;
        
        // Words go upward and bits are taken lowest first, so ids come out ascending; with
        // resumeID set, only ids above it are reported.
        for (int si = resumeWord; si != wordsPerCell; ++si)
        {
            long xOr = 0;
            long yOr = 0;
            
            for (int k = ax1; k <= ax2; k += wordsPerCell)
            {
                xOr |= xBits[k + si];
            }
            
            for (int k = ay1; k <= ay2; k += wordsPerCell)
            {
                yOr |= yBits[k + si];
            }
            
            // An id survives when its box spans a column in the query's x range and a row in its y
            // range, which for boxes means their cell ranges overlap.
            long running = xOr & yOr;
            
            while (running != 0)
            {
                // Isolates the lowest set bit: running 0b1100 gives running - 1 = 0b1011, XOR
                // 0b0111, and the AND leaves 0b0100.
                long lowBit = running & ((running) ^ (running - 1));
                
                if ((lowBit & startMask) != 0 && si == resumeWord)
                {
                    running ^= lowBit;
                    continue;
                }
                
                // Binary search for the index of the single set bit. For bit 40, the low 32 bits
                // are empty (32), bits 32..47 hold it (32), bits 32..39 don't (40), and the last
                // three tests pass, giving 40.
                int bitRank = 0;
                
                if ((lowBit & (0xFFFFFFFFL << bitRank)) != 0)
                {
                    // Do nothing.
                }
                else
                    bitRank += 32;
                
                if ((lowBit & (0xFFFFL << bitRank)) != 0)
                {
                    // Do nothing.
                }
                else
                    bitRank += 16;
                
                if ((lowBit & (0xFFL << bitRank)) != 0)
                {
                    // Do nothing.
                }
                else
                    bitRank += 8;
                
                if ((lowBit & (0xFL << bitRank)) != 0)
                {
                    // Do nothing.
                }
                else
                    bitRank += 4;
                
                if ((lowBit & (0x3L << bitRank)) != 0)
                {
                    // Do nothing.
                }
                else
                    bitRank += 2;
                
                if ((lowBit & (0x1L << bitRank)) != 0)
                {
                    // Do nothing.
                }
                else
                    bitRank += 1;
                
                running ^= lowBit;
                
                result[++count] = bitRank + (si << 6);
            }
        }
        
        result[0] = count;
        return result;
    }
    
    /**
     * Returns the union of the ids query would give for each box, in the shared reusedResult
     * buffer.
     */
    public int[] queryMany(int resumeID, int entryCount, int[][] aabbs)
    {
        int[] result = reusedResult;
        
        if (entryCount == 0 || wordsPerCell == 0)
        {
            result[0] = 0;
            return result;
        }
        
        int aabbCount = aabbs.length;
        
        if (rangeBuffer == null || aabbCount != rangeBuffer.length)
        {
            rangeBuffer = null;
            rangeBuffer = new int[aabbCount][4];
        }
        
        for (int i = 0; i < aabbCount; ++i)
        {
            int[] range = rangeBuffer[i];
            range[0] = aabbs[i][0] >> 15;
            range[1] = aabbs[i][1] >> 15;
            range[2] = aabbs[i][2] >> 15;
            range[3] = aabbs[i][3] >> 15;

            range[0] = range[0] < 0 ? 0 : range[0];
            range[1] = range[1] < 0 ? 0 : range[1];

            range[2] = range[2] >= xCells ? (xCells - 1) : range[2];
            range[3] = range[3] >= yCells ? (yCells - 1) : range[3];

            range[0] *= wordsPerCell;
            range[1] *= wordsPerCell;

            range[2] *= wordsPerCell;
            range[3] *= wordsPerCell;
        }
        
        int count = 0;
        
        int resumeWord = resumeID >> 6;
        int resumeBit = resumeID == -1 ? -1 : resumeID - (resumeWord << 6);
        long startMask = resumeID == -1 ? 0 : (resumeBit == 63 ? -1L : ((1L << (resumeBit + 1)) - 1));
        resumeWord = resumeID == -1 ? 0 : resumeWord;
        
        for (int si = resumeWord; si != wordsPerCell; ++si)
        {
            long unionBits = 0;
            
            for (int k = 0; k < aabbCount; ++k)
            {
                long xOr = 0;
                long yOr = 0;
                
                int bound = rangeBuffer[k][2];
                for (int a = rangeBuffer[k][0]; a <= bound; a += wordsPerCell)
                {
                    xOr |= xBits[a + si];
                }
                
                bound = rangeBuffer[k][3];
                for (int a = rangeBuffer[k][1]; a <= bound; a += wordsPerCell)
                {
                    yOr |= yBits[a + si];
                }
                
                // ORing the hits from each box merges an id matched by several boxes into one bit,
                // so it is listed once.
                unionBits |= (xOr & yOr);
            }
            
            // At this point, unionBits contains the final of or of all queries.
            // What's left is to extract bit positions.
            
            long running = unionBits;
            
            while (running != 0)
            {
                long lowBit = running & ((running) ^ (running - 1));
                
                if ((lowBit & startMask) != 0 && si == resumeWord)
                {
                    running ^= lowBit;
                    continue;
                }
                
                int bitRank = 0;
                
                if ((lowBit & (0xFFFFFFFFL << bitRank)) != 0)
                {
                    // Do nothing.
                }
                else
                    bitRank += 32;
                
                if ((lowBit & (0xFFFFL << bitRank)) != 0)
                {
                    // Do nothing.
                }
                else
                    bitRank += 16;
                
                if ((lowBit & (0xFFL << bitRank)) != 0)
                {
                    // Do nothing.
                }
                else
                    bitRank += 8;
                
                if ((lowBit & (0xFL << bitRank)) != 0)
                {
                    // Do nothing.
                }
                else
                    bitRank += 4;
                
                if ((lowBit & (0x3L << bitRank)) != 0)
                {
                    // Do nothing.
                }
                else
                    bitRank += 2;
                
                if ((lowBit & (0x1L << bitRank)) != 0)
                {
                    // Do nothing.
                }
                else
                    bitRank += 1;
                
                running ^= lowBit;
                
                result[++count] = bitRank + (si << 6);
            }
        }
        
        result[0] = count;
        return result;
    }
    
    /**
     * Takes the old and new box corners; only cells are stored, so a move that stays in the same
     * cells changes nothing and returns early.
     */
    public void move(int id, int oldX1, int oldY1, int oldX2, int oldY2, int x1, int y1, int x2, int y2)
    {
        int oldminrx = oldX1 >> 15;
        int oldminry = oldY1 >> 15;
        
        int oldmaxrx = oldX2 >> 15;
        int oldmaxry = oldY2 >> 15;
        
        int minrx = x1 >> 15;
        int minry = y1 >> 15;
        
        int maxrx = x2 >> 15;
        int maxry = y2 >> 15;
        
        if (oldminrx == minrx && oldminry == minry && oldmaxrx == maxrx && oldmaxry == maxry)
            return;
        
        // Clearing before setting matters: when the old and new ranges overlap, the reverse order
        // would erase the id from cells it still covers.
        clearRange(id, oldminrx, oldminry, oldmaxrx, oldmaxry);
        setRange(id, minrx, minry, maxrx, maxry);
    }
    
    public void add(int id, int[] aabb)
    {
        int x1 = aabb[0] >> 15;
        int y1 = aabb[1] >> 15;
        
        int x2 = aabb[2] >> 15;
        int y2 = aabb[3] >> 15;
        
        setRange(id, x1, y1, x2, y2);
    }
    
    /**
     * The box must cover the same cells as when the id was added or last moved; cells outside it
     * keep the id's bit.
     */
    public void remove(int id, int[] aabb)
    {
        int x1 = aabb[0] >> 15;
        int y1 = aabb[1] >> 15;
        
        int x2 = aabb[2] >> 15;
        int y2 = aabb[3] >> 15;
        
        clearRange(id, x1, y1, x2, y2);
    }
    
    /**
     * id must lie in 0 until totalCapacity; word is id >> 6 and bit its low six bits. Parts of the
     * box outside the grid are dropped by the clamps.
     */
    private void setRange(int id, int x1, int y1, int x2, int y2)
    {
        x1 = x1 < 0 ? 0 : x1;
        y1 = y1 < 0 ? 0 : y1;

        x2 = x2 >= xCells ? (xCells - 1) : x2;
        y2 = y2 >= yCells ? (yCells - 1) : y2;
        
        // Set x and y entries.
        
        int ax1 = x1 * wordsPerCell;
        int ay1 = y1 * wordsPerCell;
        
        int word = id >> 6;
        int bit = id - (word << 6);
        long mask = 1L << bit;
        
        while (x1 <= x2)
        {
            xBits[ax1 + word] |= mask;
            ++x1;
            ax1 += wordsPerCell;
        }
        
        while (y1 <= y2)
        {
            yBits[ay1 + word] |= mask;
            ++y1;
            ay1 += wordsPerCell;
        }
    }
    
    /**
     * Same clamping and walk as setRange, but ANDs with the inverted mask, so only this id's bit
     * in each cell is cleared.
     */
    private void clearRange(int id, int x1, int y1, int x2, int y2)
    {
        x1 = x1 < 0 ? 0 : x1;
        y1 = y1 < 0 ? 0 : y1;

        x2 = x2 >= xCells ? (xCells - 1) : x2;
        y2 = y2 >= yCells ? (yCells - 1) : y2;
        
        // Clear x and y entries.
        
        int ax1 = x1 * wordsPerCell;
        int ay1 = y1 * wordsPerCell;
        
        int word = id >> 6;
        int bit = id - (word << 6);
        long mask = ~(1L << bit);
        
        while (x1 <= x2)
        {
            xBits[ax1 + word] &= mask;
            ++x1;
            ax1 += wordsPerCell;
        }
        
        while (y1 <= y2)
        {
            yBits[ay1 + word] &= mask;
            ++y1;
            ay1 += wordsPerCell;
        }
    }
}
