package unnamed;

public class Edge
{
    public MotionPredictor from;
    public MotionPredictor to;
    
    public short cost;
    
    public Edge(MotionPredictor f, MotionPredictor t, int cost)
    {
        from = f;
        to = t;
        
        // Cost is narrowed to short; values outside -32768..32767 wrap.
        this.cost = (short)cost;
    }
}
