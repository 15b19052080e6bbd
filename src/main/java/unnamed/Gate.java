/*
 * A switch on the tile grid that drives a Mover. active is set from outside, and tick starts the
 * mover through activate, then keeps it going until active has been false for ten ticks, when
 * deactivate stops or reverses it by type. isAnimating picks the icon that paintIcon draws, and
 * paintShadow raises or lowers the shadow one pixel per paint as moving changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Gate {
    
    public byte type;
    public short column;
    public short row;
    public boolean active;
    public boolean moving;
    
    public int[] bounds;

    private GameSession session;
    public Mover mover;
    private byte timer;
    
    public Gate(GameSession session, byte type, Mover mover, int column, int row) {
        this.session = session;
        this.type = type;
        this.mover = mover;
        
        this.column = (short)column;
        this.row = (short)row;
        moving = false;
        // Bounds use 1<<15 per tile and span from one tile left of and above the gate to one tile
        // right on its row; e.g. column 5, row 3 gives {131072, 65536, 196608, 98304}.
        bounds = new int[] {
            ((this.column - 1) << 15),
            ((this.row - 1) << 15),
            ((this.column + 1) << 15),
            ((this.row) << 15),
        };
    }

    public int[] getBounds() {
        return bounds;
    }
    private byte frame;
    public void tick() {
        if(moving && active == false) {
            timer--;
            // Types 3 and 4 release ten ticks after active goes false; other types also wait until
            // isAnimating is false.
            if(timer <= 0 && (type == 3 ||
                    type == 4 || !isAnimating()))
            {
                deactivate();
            }
            
        }
        if(active) {
            timer = 10;
        }
        
        // activate runs once per rising edge of active, because it sets moving.
        if(moving == false && active == true) {
            activate();
        } 
    }
    
    
    public void deactivate() {
        
        moving = false;
        switch(type) {
            case 3:
                if(mover.moving) {
                    mover.stop();
                }
                break;
            case 4:
                // Type 4 drives its mover to phase 2 on activate and reverses it here.
                if(mover.getPhase() != 0) {
                    mover.move((byte) 1, -1);
                }
                break;
        }    
    }
    
    public void activate() {
        moving = true;
        switch(type) {
            case 1:
                if(!mover.moving) {
                    mover.move((byte) 0, 0);
                }
                break;
            case 2:
                if(!mover.moving) {
                    mover.move((byte) 1, 0);
                }
                break;
            case 3:
                if(!mover.moving) {
                    mover.move((byte) 0, 0);
                }
                break;
            case 4:
                if(mover.getPhase() != 2) {
                    mover.move((byte) 1, 1);
                }
                break;
        }
    }
    
    
    public boolean isAnimating() {
        // Type 4 counts as animating whenever moving. Types 1 and 2 count whenever their mover
        // moves, even if this object is not moving.
        if((this.moving || this.type == 1
                || this.type == 2)
            && (this.type == 4 || mover.moving))
        {
            return true;
        } 
        return false;
    }
    
    public void paintIcon(Graphics g)
    {
        Image img = session.gameView.getImage(isAnimating() ? 78 : 77);
        // E.g. column 2, row 1 draws at (35, 0).
        g.drawImage(img,
                ((column - 1) << 5) + 3,
                ((row - 1) << 5),
                Graphics.LEFT | Graphics.TOP);
    }

    public void paintShadow(Graphics g)
    {
        // On a tile whose shape id is -1, nothing is drawn and frame does not change.
        if(session.tileShapeIds[column][row] == -1) {
            return;
        }
        
        final int px = column * 32;
        final int py = row * 32;
        Image img = session.gameView.getImage(79);
        g.drawImage(img,
                px,
                py + -frame,
                0);
        
        
        // frame stays within 0..5: it climbs while idle, lifting the shadow up to 5 pixels, and
        // drops back to 0 while moving.
        if(!moving && frame < 5) {
            frame++;
        } else if(moving && frame > 0) {
            frame--;
        }
    }
}
