/*
 * Each 8-pixel cell of the component holds the mineAge value current when it was marked. A cell
 * counts as marked only while it equals the current mineAge, so changing mineAge makes every
 * earlier mark read as empty without clearing the array. Resizing the component rebuilds the grid
 * at no less than 10 by 10 cells and resets the age to 1. Until then the grid is 1 by 1.
 * Screen-coordinate variants map through the component's screen location, and active=false turns
 * every call into a no-op.
 */
package utilities;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;

// Grid of marked cells over a component, used to record and test occupied areas.
public class MineField {
    
    public boolean active = true;
    public int mineAge = 1;
    /**
     * Indexed [row][column], that is [y][x].
     */
    int[][] mines = new int[1][1];
    JComponent minesFor = null;
    
    public static final int mineSize = 8;
    
    public MineField(
            JComponent in
            ) {
        minesFor=in;
        // Grid sized from the component's pixel size; e.g. 200x50 pixels gives 25 columns and
        // max(6,10)=10 rows.
        minesFor.addComponentListener(new ComponentAdapter(){
            public void componentResized(ComponentEvent e) {
                int width = minesFor.getWidth()/(mineSize);
                width =Math.max(width,10);
                int height = minesFor.getHeight()/(mineSize);
                height=Math.max(height,10);

                if (mines.length != height || mines[0].length != width) {
                    mines = new int[height][width];
                    for(int w = 0; w < width;w++)
                        for(int h = 0; h < height;h++)
                            mines[h][w] = 0;
                    mineAge = 1;
                }
            }
        });
    }
    public XY layMine(
            XY xy
            ) {
        if (!active) return xy; // disabled
        // Rounds to the nearest cell: x=3 maps to cell 0, x=4 to cell 1, x=11 to cell 1.
        int x = (4 + xy.x) / 8;
        int y = (4 + xy.y) / 8;
        if (x < 0 || mines[0].length <= x)
            return xy;
        if (y < 0 || mines.length <= y)
            return xy;
        mines [y][x] = mineAge;
        // Returns the argument unchanged in every case, so calls can be chained.
        return xy;
    }
    public XY layMine(
            double x,
            double y
            ) {
        if (!active) return new XY(x,y); // disabled
        return layMine(new XY(x,y));
    }
    public boolean mineAt(Point xy) {
        if (!active) return false;// disabled        
        if (mineAt(xy.x,xy.y))
            return true;
        return false;
    }
    public boolean mineAt(
            int x,
            int y
            ) {
        if (!active) return false;// disabled        

        x = (4 + x) / 8;
        y = (4 + y) / 8;
        if (x < 0 || mines[0].length <= x)
            return false;
        if (y < 0 || mines.length <= y)
            return false;
        if (mines [y][x] == mineAge)
            return true;
        else
            return false;
    }

    public void layMines (Rectangle rect) {
        if (!active) return;// disabled

        int x = rect.x;
        int y = rect.y;
        int width = rect.width;
        int height = rect.height;
        // Samples every 8 pixels, including offset 0, in both directions; e.g. width 20 marks
        // points at x, x+8 and x+16.
        for(int w = 0; w <= width;w +=8)
            for(int h = 0; h <= height;h +=8)
                layMine(x + w, y +h);
                
    }
    public boolean isMineAt(Rectangle rect) {
        if (!active) return false;// disabled

        int x = rect.x;
        int y = rect.y;
        int width = rect.width;
        int height = rect.height;
        for(int w = 0; w <= width;w +=8)
            for(int h = 0; h <= height;h +=8)
                if (mineAt(x + w, y +h)) return true;
        return false;
                
    }
    
    public void minesOut(String who) {
        // Hands S a header with the grid size, then for each row one "." or " " per cell, with "."
        // for cells of the current age.
        S.p("--------------- for " + who +  "------------------" + mines[0].length + " by " + mines.length);
        for (int y = 0; y < mines.length; y++) {
            for (int x =0; x < mines[0].length; x++)
              S.dangle(mines [y][x] == mineAge ?  "." : " ");
            S.p();
        }
    }
    /**
     * Rounds to the nearest int.
     */
    int r(double d) { return (int) Math.round(d);}
    public boolean mineAtOnScreen(TBLR ib) {
        if (!active) return false;// disabled

        // getLocationOnScreen throws when the component is not showing.
        Point los = minesFor.getLocationOnScreen();
        // Right and bottom are treated as inclusive: left 100, right 109 and a screen x of 90 give
        // x=10 and width 10.
        Rectangle rect = new Rectangle(r(ib.left-los.x),r(ib.top-los.y),r(ib.right-ib.left + 1.0),r(ib.bottom-ib.top + 1.0));
        boolean wasMine = isMineAt(rect);
        return wasMine;
    }
    public void layMinesOnScreen(TBLR ib) {
        if (!active) return;// disabled

        Point los = minesFor.getLocationOnScreen();
        Rectangle rect = new Rectangle(r(ib.left-los.x),r(ib.top-los.y),r(ib.right-ib.left + 1.0),r(ib.bottom-ib.top + 1.0));
        layMines (rect);
        minesOut("layMineOnScreen");
    }
}
