/*
 * Tracks rectangular touch areas keyed by integer id and turns pointer events into game input.
 * While the grid is locked, each event goes to ComponentTree and onTouch, and releases inside the
 * two corner areas build a streak when they alternate, starting at the top left. Five in a row add
 * a 3 by 4 grid of cells with ids 92 to 103. While the grid is open, events bypass ComponentTree
 * and onTouch, and a release on a cell sends its key, until the last cell closes the grid.
 * drawGrid paints the crosshair and the open grid.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class TouchKeypad extends ScrollBarBase
{
    private boolean crosshairShown;
    
    private int pointerX;
    private int pointerY;

    /**
     * Each element is an int[5] holding id, x, y, width and height. It stays null until addArea
     * runs, and isPointInArea reads it, so addCornerAreas must run before pointer events arrive.
     */
    private Vector areas;
        
    /**
     * Indexed by cell order 3 * row + column, which equals id minus 92; the twelfth label marks
     * the closing cell.
     */
    private static String[] keyLabels = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "#", "x" };
    private boolean unlocked = false;
    
    /**
     * streak counts consecutive corner hits. toggle is the corner id the next release must hit (90
     * top left, 91 top right); while the grid is open it holds the id of the cell that was hit.
     */
    private int streak = 0;
    private int toggle = 90;

    static
    {
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_".toCharArray();
    }
    
    public final void addCornerAreas()
    {
        // Both corners are 50 by 50 squares; the right one's x is taken from width when this runs.
        addArea(0, 0, 50, 50, 90);
        addArea(width - 50, 0, 50, 50, 91);
    }

    public abstract void onTouch(int x, int y, short type);

    public final void handlePointerEvent(int x, int y, short type)
    {
        if(!unlocked)
        {
            ComponentTree.onPointer(x, y, type);
            onTouch(x, y, type);
        }

        // The last position is kept for the crosshair in drawGrid and for the hit tests below.
        pointerX = x;
        pointerY = y;

        switch(type)
        {
        // Type 0 is a press and type 1 a release; hit tests run only on release, and other types
        // only update the position.
        case 0:    
            pressed = true;
            break;

        case 1:
            
            pressed = false;

            if(!unlocked)
            {
                if(isPointInArea(pointerX, pointerY, toggle))
                {
                    // Example: releases in 90, 91, 90, 91, 90 bring streak to 5; a miss anywhere
                    // resets streak to 0 and expects 90 again.
                    toggle = ( toggle == 90 ? 91 : 90 );
                    streak++;

                    if(streak == 5)
                    {
                        unlocked = true;
                        streak = 0;
                        
                        int areaIndex = 92;
                        
                        for(int i = 0; i < 4; ++i)
                        {
                            // Cells are 50 by 50 from (50, 50), three per row, so id 97 is row 1,
                            // column 2, covering x 150 to 200 and y 100 to 150.
                            int row = i * 50;

                            for(int j = 0; j < 3; ++j)
                            {
                                addArea(j * 50 + 50, row + 50, 50, 50, areaIndex++);
                            }
                        }
                    }
                }
                else
                {
                    streak = 0;
                    toggle = 90;
                }
            }
            else
            {
                //If unlocked.
                for(int i = 0; i < 12; ++i)
                {
                    // Edges are inclusive, so a point on a shared border matches the lower id,
                    // which is tested first.
                    if(this.isPointInArea(pointerX, pointerY, 92 + i))
                    {
                        // If no cell is hit, toggle keeps a corner id, which sends no key.
                        toggle = 92 + i;
                        break;
                    }
                }

                // Ids 92 to 101 send '0' to '9' and 102 sends '#', each as a press immediately
                // followed by a release.
                switch(toggle)
                {
                    case 92:
                        keyPressed('0');
                        keyReleased('0');
                    break;
                
                    case 93:
                        keyPressed('1');
                        keyReleased('1');
                    break;

                    case 94:
                        keyPressed('2');
                        keyReleased('2');
                    break;

                    case 95:
                        keyPressed('3');
                        keyReleased('3');
                    break;

                    case 96:
                        keyPressed('4');
                        keyReleased('4');
                    break;

                    case 97:
                        keyPressed('5');
                        keyReleased('5');
                    break;

                    case 98:
                        keyPressed('6');
                        keyReleased('6');
                    break;

                    case 99:
                        keyPressed('7');
                        keyReleased('7');
                    break;

                    case 100:
                        keyPressed('8');
                        keyReleased('8');
                    break;

                    case 101:
                        keyPressed('9');
                        keyReleased('9');
                    break;

                    case 102:
                        keyPressed('#');
                        keyReleased('#');
                    break;

                    case 103:
                        // Removing ids 92 to 103 closes the keypad; toggle is set back to 90 below,
                        // so the next corner tap at the top left counts.
                        unlocked = false;
                        
                        for(int i = 0; i < 12; ++i)
                        {
                            removeArea(i + 92);
                        }
                    break;
                }                
                toggle = 90;
            }
            break;
        }
    }
        
    public final void drawGrid(Graphics g)
    {
        // The crosshair is a 17-pixel cross at the last pointer position, drawn only while a press
        // is held.
        if(this.crosshairShown && this.pressed)
        {
            if (this.crosshairShown)
            {
                   g.setColor(0);
                   g.drawLine(pointerX - 8, pointerY, pointerX + 8, pointerY);
                   g.drawLine(pointerX, pointerY - 8, pointerX, pointerY + 8);
            }
        }
        
        BoardBase board = this;
        
        if(this.unlocked)
        {
            // The background covers the cell grid exactly, 150 by 200 from (50, 50); each label is
            // centred 25 pixels into its cell.
            g.setColor(0x8FBBFF);
            g.fillRect(50, 50, 150, 200);
            g.setColor(0xC5893D);

            for(int i = 0; i < 4; ++i)
            {
                g.drawLine(50, (i * 50) + 50, 200, (i * 50) + 50);
                int j = i * 50;
                
                for(int k = 0; k < 3; ++k)
                {
                    g.drawLine((i * 50) + 50, 50, (i * 50) + 50, 250);
                    board.getMenuFont().drawChars(g, keyLabels[(i * 3) + k].toCharArray(), 0, keyLabels[(i * 3) + k].length(), (k * 50) + 50 + 25, j + 50 + 25, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
    }
        
    public final boolean isCrosshairShown()
    {
        return this.crosshairShown;
    }
        
    public final void setCrosshairShown(boolean visible)
    {
        this.crosshairShown = visible;
    }
        
    /**
     * Only the first entry with the id is removed.
     */
    public final void removeArea(int id)
    {
        for(int i = 0; i < this.areas.size(); ++i)
        {
            int[] etmp = (int[])this.areas.elementAt(i);
            
            if(etmp[0] == id)
            {
                areas.removeElementAt(i);
                break;
            }
        }
    }
        
    private boolean hasArea(int id)
    {
        for (int i = 0; i < this.areas.size(); ++i)
        {
            int[] etmp = (int[])this.areas.elementAt(i);

            if(etmp[0] == id)
            {
                return true;
            }
        }

        return false;
    }
        
    public final void addArea(int x, int y, int width, int height, int id)
    {    
        // The vector is created on first use.
        if(this.areas == null)
        {
            if (this.areas == null)
            {
                this.areas = new Vector();
            }
        }

        int[] nsa = null;

        // A new id gets a fresh array; for an id already present, its existing array is rewritten
        // with the new bounds.
        if(!hasArea(id))
        {
            nsa = new int[5];
        }
        else
        {
            for(int i = 0; i < areas.size(); ++i)
            {
                nsa = (int[])areas.elementAt(i);

                if(nsa[0] == id)
                {
                    break;
                }
            }
        }

        nsa[0] = id;
        nsa[1] = x;
        nsa[2] = y;
        nsa[3] = width;
        nsa[4] = height;

        areas.addElement(nsa);
    }
        
    public final boolean isPointInArea(int pointerX, int pointerY, int id)
    {
        System.out.println("isPointerInTouchArea"+pointerX+" "+pointerY);
        for(int i = 0; i < areas.size(); ++i)
        {
            int[] nsa = (int[])areas.elementAt(i);

            if(nsa[0] == id)
            {
                int nsa1 = nsa[1];
                int nsa2 = nsa[2];
                int nsa3 = nsa[3];
                int nsa4 = nsa[4];

                int nsa1c = nsa1;
                int nsa2c = nsa2;
                int nsa3c = nsa3;
                int nsa4c = nsa4;

                int pointerXc = pointerX;
                int pointerYc = pointerY;

                // Right and bottom edges are inclusive, so a 50-wide area at x 50 accepts x from
                // 50 to 100.
                boolean area = (pointerXc >= nsa1c) 
                    && (pointerYc >= nsa2c)
                    && (pointerXc <= nsa1c + nsa3c)
                    && (pointerYc <= nsa2c + nsa4c);

                if(area)
                {
                    System.out.println("In area: "+id);
                    return true;
                }
            }
        }
        return false;
    }
}
