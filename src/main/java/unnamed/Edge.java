package unnamed;

public class Edge
{
    public MotionPredictor pointA;
    public MotionPredictor pointB;
    
    public short cost;
    
    public Edge(MotionPredictor f, MotionPredictor t, int cost)
    {
        pointA = f;
        pointB = t;
        
        // Cost is narrowed to short; values outside -32768..32767 wrap.
        this.cost = (short)cost;
    }
}
