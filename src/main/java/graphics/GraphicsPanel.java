/*
 * Shows a white bordered canvas that draws faint grid lines and a crosshair at the last point hit
 * with button 1 or 3, surrounded by HVAxis components on its four sides. addHVAxis creates an axis
 * whose change callback copies its grid line positions into the panel's line lists and repaints.
 * resizedTo sorts visible axes by justification and splits the panel into strips for the axes and
 * a remaining area for the canvas. toString and fromXMLLike save and restore visibility and bounds
 * under the fixed tag "GraphicsPanel".
 */
package graphics;

import jalnobex.GBL;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;

import utilities.KeyEventHolder;
import utilities.MouseEventContainer;
import utilities.S;
import utilities.Strokes;
import utilities.WeakMouseEventHandler;
import utilities.XMLLike;
import utilities.XY;

public class GraphicsPanel extends JPanel {
    
    S myS= new S();
    /**
     * Pixel positions in canvas coordinates: vertical lines come from horizontal axes and
     * horizontal lines from vertical axes, as set in setGridLines.
     */
    ArrayList<Integer> verticalLines = new ArrayList<Integer>();
    ArrayList<Integer> horizontalLines = new ArrayList<Integer>();
    XY lastAt = new XY(0,0);

    class Canvas extends JComponent implements WeakMouseEventHandler {
	public Canvas(String name) {
	    setBorder(BorderFactory.createLineBorder(Color.BLACK,Strokes.scaled(1)));
	    setBackground(Color.WHITE);
	    new MouseEventContainer(this,this);
	}

	@Override
	public void paintComponent(Graphics g) {
	    super.paintComponent(g);
	    Graphics2D g2 = (Graphics2D)g;
	    g2.setColor(getBackground());
	    g2.fillRect(0,0,getWidth(),getHeight());
	    g2.setColor(Color.RED);
	    // Grid lines and the full crosshair use alpha 50 of 255; the 20 pixel marker at lastAt is
	    // drawn darker at alpha 125 with a 2 pixel stroke.
	    g2.setColor(new Color(0,0,0,50));
	    for (Integer at : verticalLines) {
		g2.drawLine(at,0,at,getHeight());
	    }
	    for (Integer at : horizontalLines) {
		g2.drawLine(0,at,getWidth(),at);
	    }
	    g2.drawLine(0,lastAt.y,getWidth(),lastAt.y);
	    g2.drawLine(lastAt.x,0,lastAt.x,getHeight());
	    g2.setColor(new Color(0,0,0,125));
	    g2.setStroke(new BasicStroke(2));
	    g2.drawLine(lastAt.x-10,lastAt.y,lastAt.x+10,lastAt.y);
	    g2.drawLine(lastAt.x,lastAt.y-10,lastAt.x,lastAt.y+10);
	}
	
	@Override
	public boolean mouseEventHandler(MouseEventContainer meh) {
	    if (meh.btn1P() || meh.btn3P()) {
		lastAt=meh.getLocationInThis(this);
		GBL.paintThis(this);
	    }
	    return true;
	}
    }
    Canvas canvas = new Canvas("canvas");


    public GraphicsPanel() {
	setLayout(null);
	addComponentListener(new ComponentAdapter() {
		@Override
		public void componentResized(ComponentEvent e) {
		    resizedTo(getSize());
		}
	    });
	add(canvas);
	setVisible(true);
    }
    
    ArrayList<HVAxis> tops=new ArrayList<HVAxis>();
    ArrayList<HVAxis> bottoms=new ArrayList<HVAxis>();
    ArrayList<HVAxis> lefts=new ArrayList<HVAxis>();
    ArrayList<HVAxis> rights=new ArrayList<HVAxis>();
    /**
     * Thickness of a left or right axis strip (wInc) and of a top or bottom strip (hInc),
     * recomputed on each resize.
     */
    int wInc=1;
    int hInc=1;
    /**
     * Works from getSize() rather than the argument, and counts only axes that are both showing
     * and visible; justifications outside 1 to 4 are ignored.
     */
    public void resizedTo(Dimension size) {
	Dimension d=getSize();
	tops.clear();
	bottoms.clear();
	lefts.clear();
	rights.clear();
	for (Component comp : getComponents()) {
	    if (comp instanceof HVAxis) {
		HVAxis va = (HVAxis)comp;
		if (va.isShowing() && va.isVisible()) {
		    int just = va.getJustification();
		    // justification: 1 bottom, 2 right, 3 top, 4 left
		    switch (just) {
		    case 1:
			bottoms.add(va);
			break;
		    case 2:
			rights.add(va);
			break;
		    case 3:
			tops.add(va);
			break;
		    case 4:
			lefts.add(va);
			break;
		    default:
			break;
		    }
		}
	    }
	}
	// The height is split into 20 slots plus one per top or bottom axis, and side strips are 2.5
	// slots wide. Example: 600 by 500 with one axis per side gives 22 slots, hInc 22, wInc 55, and
	// a 490 by 456 canvas at (55,22).
	int slots = 20+tops.size()+bottoms.size();
	hInc=d.height/slots;
	wInc=(int)(hInc*2.5);
	Dimension cSz = new Dimension(d.width-wInc*lefts.size()-wInc*rights.size(),
				      d.height-hInc*tops.size()-hInc*bottoms.size());
	canvas.setSize(cSz);
	canvas.setLocation(wInc*lefts.size(),hInc*tops.size());
	int off;
	off=0;for (HVAxis a : lefts) {
	    a.setLocation(off,hInc*tops.size());
	    a.setSize(wInc,cSz.height);
	    off+=wInc;
	}
	// Right and bottom axes are placed inward from the far edge, so the first one listed sits
	// outermost.
	off=getWidth();for (HVAxis a : rights) {
	    off-=wInc;
	    a.setLocation(off,hInc*tops.size());
	    a.setSize(wInc,cSz.height);
	}
	off=0;for (HVAxis a : tops) {
	    a.setLocation(wInc*lefts.size(),off);
	    a.setSize(cSz.width,hInc);
	    off+=hInc;
	}
	off=getHeight();for (HVAxis a : bottoms) {
	    off-=hInc;
	    a.setLocation(wInc*lefts.size(),off);
	    a.setSize(cSz.width,hInc);
	}
    }

    @Override
    public void paintComponent(Graphics g) {
	super.paintComponent(g);
    }

    
    @Override
	public String toString() {
	String rval="";
	if (isVisible()) {
	    rval+= XMLLike.encapsulate("visible","");
	    rval+= XMLLike.encapsulate("x",getX());
	    rval+= XMLLike.encapsulate("y",getY());
	    rval+= XMLLike.encapsulate("width",getWidth());
	    rval+= XMLLike.encapsulate("height",getHeight());
	}
	rval = XMLLike.encapsulate(xmlNameTag,rval);
	return rval;
    }
    String xmlNameTag="GraphicsPanel";
    public boolean fromXMLLike (XMLLike xmlLike) {
	xmlLike.takeTagIf(xmlNameTag);
	double newX=10;
	double newY=10;
	double newW=10;
	double newH=10;
	for ( ;xmlLike.continueUntilEnd(xmlNameTag); ) {
	    if (xmlLike.takeEntityIf("visible")) {
		setVisible(true);
	    }
	    else if (xmlLike.takeEntityIf("x")) {
		newX=xmlLike.getDouble();
	    }
	    else if (xmlLike.takeEntityIf("y")) {
		newY=xmlLike.getDouble();
	    }
	    else if (xmlLike.takeEntityIf("width")) {
		newW=xmlLike.getDouble();
	    }
	    else if (xmlLike.takeEntityIf("height")) {
		newH=xmlLike.getDouble();
	    }
	    else xmlLike.discardEntity();
	}
	setLocation((int)newX,(int)newY);
	setSize((int)newW,(int)newH);
	return true;
    }

    /**
     * Registers the axis as its own mouse and key handler and routes its change events to
     * setGridLines; returns the axis so callers can chain setters, as main does.
     */
    HVAxis addHVAxis(String title,int just,double top,double bottom) {
	HVAxis a=new HVAxis(title, just, top, bottom 
			    ,e->setGridLines(e)
			    );
	new MouseEventContainer(a,a);
	new KeyEventHolder(a,a);
	add(a);
	return a;
    }
    /**
     * The list returned by getGridLines is stored as is, replacing the previous lines for that
     * direction.
     */
    void setGridLines(ChangeEvent ce) {
	HVAxis a=(HVAxis)ce.getSource();
	if (a.isVertical()) {
	    horizontalLines = a.getGridLines();
	}
	else {
	    verticalLines = a.getGridLines();
	}
	GBL.paintThis(this);
    }
    
    public static void main(String [] args) { 
	JDialog dialog = new JDialog();
	GraphicsPanel gp = new GraphicsPanel();
	dialog.add(gp);
	gp.addHVAxis("right", 2, 1, 0)
	    .setBannerListener( (e)->S.p("banner listener") )
	    .setGenerateValueMap(generateValueMap);
	gp.addHVAxis("left", 4, 11, 1);
	gp.addHVAxis("bottom", 1, 1, 11);
	gp.addHVAxis("top", 3, 11, 1)
	    .flipLogMode();
	dialog.pack();
	dialog.setVisible(true);
	dialog.setSize(600,500);
	dialog.setLocation(100,100);
    }

    /**
     * Fills the first six slots with (swr-1)/(swr+1) paired with swr as the display value, so swr
     * 3 maps to 0.5 and swr 10 to about 0.818. The remaining slots get Double.MAX_VALUE; top and
     * bottom are not used, and arrays shorter than six throw.
     */
    static HVAxis.GenerateValueMap generateValueMap = (values, displayValues, top, bottom) -> {
	double [] swrs = new double[] {1, 1.5, 2, 3, 5, 10.0};
	int ptr=0;
	for (double swr : swrs) {
	    double gma = (swr-1)/(swr+1);
	    values[ptr]=gma;
	    displayValues[ptr++]=swr;
	}
	while ( ptr < values.length) {
	    values[ptr]= Double.MAX_VALUE;
	    displayValues[ptr++]= Double.MAX_VALUE;
	}
	return true;
    };

}
