package unnamed;

public class Edge
{
    public MotionPredictor pointA;
    public MotionPredictor pointB;
    
    public short fraction;
    
    public Edge(MotionPredictor a, MotionPredictor b, int fraction)
    {
        pointA = a;
        pointB = b;
        
        // The fraction is narrowed to short; values outside -32768..32767 wrap.
        this.fraction = (short)fraction;
    }
}
