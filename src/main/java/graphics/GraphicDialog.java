/*
 * Shows two AGraphic layers, a trackball and a zoom slider in a dialog, and turns mouse events on
 * its inner canvas into view changes. The canvas passes each mouse event to handleMouseEvent,
 * which updates the maps of the graphics and then calls updateDrawing to lay them out again.
 * Resizing the dialog runs resizedTo, which sizes the layers, stacks any VerticalAxis children
 * along the left or right edge and gives the canvas the remaining width. toString and fromXMLLike
 * write and read visibility and bounds under a tag built from the constructor's name.
 */
package graphics;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;

import utilities.MouseEventContainer;
import utilities.WeakMouseEventHandler;
import utilities.XMLLike;
import utilities.XY;

public class GraphicDialog extends JDialog {
    @Override
	public String toString() {
	String rval="";
	// A hidden dialog writes only the empty wrapper tag, so reading that text back leaves
	// visibility as it is and applies the 10 by 10 default bounds.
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
    String xmlNameTag;
    public boolean fromXMLLike (XMLLike xmlLike) {
	xmlLike.takeTagIf(xmlNameTag);
	// Any of the four fields missing from the input keeps its default of 10; values are cast to
	// int, so 12.7 becomes 12.
	double newX=10;
	double newY=10;
	double newW=10;
	double newH=10;
	// Unknown entities are discarded so extra fields do not stop the loop; "visible" can only show
	// the dialog, never hide it.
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
    
    AGraphic userGraphic;
    AGraphic axesGraphic;
    TrackBall trackBall = new TrackBall("dialog");
    /**
     * Assigned by the Canvas constructor, which runs while the canvas field is initialised, before
     * the dialog constructor body.
     */
    Slider zoomSlider;

    /**
     * Registers itself as both source and handler with MouseEventContainer and passes every event
     * on to handleMouseEvent.
     */
    class Canvas extends JComponent implements WeakMouseEventHandler {
	public Canvas(String name) {
	    setName("dialog canvas");
	    new MouseEventContainer(this,this);
	    zoomSlider = new Slider("dialog");
	    add(zoomSlider);
	}
	@Override
	public boolean mouseEventHandler(MouseEventContainer meh) {
	    handleMouseEvent(meh);
	    return false;
	}
    }
    Canvas canvas = new Canvas("canvas");

    public GraphicDialog(String name,JFrame inside) {
	super(inside);
	setName("GraphicDialog");
	// With no layout manager, child positions come only from resizedTo.
	setLayout(null);
	xmlNameTag = XMLLike.nameTagEscape(name);
	addComponentListener(new ComponentAdapter() {
		@Override
		public void componentResized(ComponentEvent e) {
		    resizedTo(getContentPane().getSize());
		}
	    });

	userGraphic = new AGraphic("userGraphic");
	axesGraphic = new AGraphic("axesGraphic");
	canvas.add(trackBall);
	canvas.add(userGraphic);
	canvas.add(axesGraphic);
	add(canvas);
	
	setVisible(true);
	// Changing the size fires componentResized, which lays the children out through resizedTo.
	setSize(300,300);
	setLocation(100,100);
    }

    /**
     * The trackball is a square one eighth of the dialog width at the top left, with the slider
     * under it a third as tall: for width 400 the trackball is 50 by 50 and the slider sits at y
     * 50, 50 by 16.
     */
    public void resizedTo(Dimension size) {
	axesGraphic.setSize(size);
	userGraphic.setSize(size);
	axesGraphic.map.setScale(size.width/8);
	canvas.setSize(size);
	trackBall.setLocation(0,0);
	trackBall.setSize(getWidth()/8,getWidth()/8);
	zoomSlider.setLocation(0,getWidth()/8);
	zoomSlider.setSize(getWidth()/8,getWidth()/8/3);
	int axesOnLeft=0;
	int axesOnRight=0;
	Dimension d=size;
	// Justification 4 stacks axes rightward from x 0; any other value stacks them inward from the
	// right edge. Example: content 400 by 300 with two right axes, each 20 wide, puts them at x
	// 380 and 360 and leaves the canvas 360 wide at x 0.
	for (Component comp : getContentPane().getComponents()) {
	    if (comp instanceof VerticalAxis) {
		VerticalAxis va = (VerticalAxis)comp;
		va.setSize(d.height/15,d.height);
		int just = va.getJustification();
		// justification 4 places the axis on the left
		if (just == 4) {
		    va.setLocation(axesOnLeft,0);
		    axesOnLeft+=va.getWidth();
		}
		else {
		    axesOnRight+=va.getWidth();
		    va.setLocation( d.width-axesOnRight,0);
		}
	    }
	}
	canvas.setSize( d.width-axesOnLeft-axesOnRight,d.height);
	canvas.setLocation(axesOnLeft,0);
    }
    
    public void updateDrawing() {
	userGraphic.layOut();
	axesGraphic.layOut();
    }
    /**
     * Drag deltas are measured against this point, which is updated at the end of each event not
     * taken by the trackball.
     */
    public XY previousMouseLocation= new XY(0,0);
    public XY pressedPoint= new XY(0,0);
    
    public void handleMouseEvent(MouseEventContainer meh) {
	XY location = new XY(meh.getLocationInThis(canvas));
	// Events inside the trackball go only to it and return early, so previousMouseLocation is not
	// moved.
	if ( XY.isInside( trackBall,meh.getLocationInThis(null) ) ) {
	    trackBall.mouseEventHandler(meh);
	    return;
	}
	if (meh.pressedP()) {
	    pressedPoint = new XY(meh.getLocationInThis(canvas));
	}
	// A button 1 drag changes both maps by the pixel delta over 100, so 50 pixels gives 0.5; the
	// horizontal term flips sign when the pointer is above half the dialog height.
	if (meh.draggedP() && meh.btn1P()) {
	    int sign=1;
	    if (location.y <getHeight()/2) sign= -sign;
	    userGraphic.map.updatePhiAndTheta( ((double)previousMouseLocation.y-location.y)/100.0, 
					       ((double)previousMouseLocation.x-location.x)/100.0*sign);
	    axesGraphic.map.updatePhiAndTheta( ((double)previousMouseLocation.y-location.y)/100.0, 
					       ((double)previousMouseLocation.x-location.x)/100.0*sign);
	    updateDrawing();
	}
	// Button 3 drags and the wheel act on the user map only, leaving the axes map unchanged.
	if (meh.draggedP() && meh.btn3P()) {
	    userGraphic.map.moveInObjectSpace(location, previousMouseLocation);
	    updateDrawing();
	}
	if (meh.wheelP()) {
	    userGraphic.map.zoom(location,meh.wheelAmount()/100.0);
	    updateDrawing();
	}
	previousMouseLocation=location;
    }
	               
    public void addView( ArrayList<GraphicElement> view) {
	userGraphic.addView(view);
	updateDrawing();
    }

    /**
     * Clears before adding, so axes are replaced, while addView appends to the existing view.
     */
    public void addAxes( ArrayList<GraphicElement> axes) {
	axesGraphic.clear();
	axesGraphic.addView(axes);
	updateDrawing();
    }

    public static void main(String [] args) { 
	GraphicDialog gd = new GraphicDialog("foo",null);
	gd.addView(GraphicElement.test());
    }
}
