/*
 * Base Swing component for schematic items. paintComponent stores the Graphics2D and calls
 * itemSpecificPaint, and the constructor routes resize events to visualResized. It keeps a
 * double-precision location, rounded for Swing, and gives center and on-screen (LOS) helpers in
 * both parent and screen coordinates. Recursive searches gather descendant pins, component centers
 * or any Visual into VisualLists, optionally sorted by distance from a point.
 */
package schematics;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;

import utilities.S;
import utilities.XY;

public abstract class Visual extends JComponent{
	public int debug =0;
	/**
	 * Set only in paintComponent, so it holds a usable context only during painting.
	 */
	Graphics2D g2;
	public XY losWhenSelected = new XY(0,0);
	public XY offsetWhenSelected = new XY(0,0);
	double doubleX = 0;
	double doubleY = 0;
	boolean generatorOnLeft = false;
	public abstract void visualResized();
	public Visual() {
		addComponentListener(new ComponentAdapter() {
			@Override public void componentResized(ComponentEvent e){visualResized();}
			});
		}
	public void defaultCalled(String arg){System.out.println(this+":"+arg);}
	
	
	/**
	 * Default drawing is a black box crossed corner to corner.
	 */
	public void itemSpecificPaint(){
			g2.setColor(Color.BLACK);
			g2.drawRect(0,0,getWidth()-1,getHeight()-1);
			g2.drawLine(0,0,getWidth()-1,getHeight()-1);
			g2.drawLine(getWidth()-1,0,0,getHeight()-1);
			}
	@Override
	public void paintComponent(Graphics g){
		g2 = (Graphics2D)g;
		itemSpecificPaint();
		
		}
	
	public XY getLOS(){//where 0,0 is on screen.
		XY locLOS = new XY(getLocationOnScreen());
		return locLOS;
		}
	
	public XY getCenter(){//where 0,0 is the parents container
		return new XY(getLocation()).plus(getWidth()/2,getHeight()/2);
		}
	public double[] getDoubleCenter(){
		return new double[]{doubleX+getWidth()/2,doubleY+getHeight()/2};
		}
	/**
	 * Uses integer halves of the size: an 8-wide item centered at x=4 sits at x=0.
	 */
	public void setCenter(double x,double y){//where 0,0 is the parents container
		setLocation(x-getWidth()/2,y-getHeight()/2);
		}
	public XY getCenterLOS(){
		if(!isShowing())return new XY(0,0);//short cut for use while initializing
		return new XY(getLocationOnScreen()).add(getWidth()/2,getHeight()/2);
		}
	/**
	 * Shifts the parent-relative center by the difference between the target and current screen
	 * centers, so no coordinate conversion is needed.
	 */
	public void setCenterLOS(XY LOS){
		XY oldLOS = getCenterLOS();
		XY diff = LOS.minus(oldLOS);
		XY newlip = new XY(getCenter()).plus(diff);
		setCenter(newlip.x,newlip.y);
		}
	int rnd(double d){return (int)Math.round(d);}
	
	
	class PinList extends VisualList{}
	
	//gets all pins below this, recursively
	VisualList findPins(){return findPins(null);}
	/**
	 * Collects every ComponentPin below this one, nearest first when a point is given.
	 */
	VisualList findPins(XY xy){		
		VisualList pins = findRecurrance((a)->a instanceof ComponentPin, new VisualList(),this);
		if(xy!=null)pins.sort(xy);
		return pins;
		}
		
	/**
	 * Pre-order walk that adds a parent before its children. It descends into every Container,
	 * including plain Swing panels, so nested items are found. The selector must accept only
	 * Visuals, because matches are cast.
	 */
	VisualList findRecurrance(VisualSelector selector,VisualList rval,Container cont){
		for(Component comp:cont.getComponents()){
			if(selector.select(comp))rval.add((Visual)comp);
			if(comp instanceof Container)findRecurrance(selector,rval,(Container)comp);
			}
		return rval;
		}
		
	VisualList findComponents(XY xy){
		VisualList comps = findComponents();
		comps.sort(xy);
		return comps;
		}
	VisualList findComponents(){
		VisualList rval = findRecurrance((a)->a instanceof ComponentCenter, new VisualList(),this);
		return rval;
		}
	VisualList findVisuals(){
		VisualList rval = findRecurrance((a)->a instanceof Visual, new VisualList(),this);
		return rval;
		}
	
	
	/**
	 * Measures x from the right edge when generatorOnLeft is set: with width 40, x=10 becomes 30.
	 */
	double maybeMirror(double x){
		if(generatorOnLeft)return getWidth()-x;
		else return x;
		}
	static final S myS = new S();
	Point lastLOC;
/**********************************************
 * I use my own location and double where the components don't mind, because the super component is not as accurate.
 */
	public void setLocation(double x,double y){
		if(debug!=0)S.p("SETLOCATION ",debug,x,y);
		// Keeping doubles stops repeated fractional moves from accumulating rounding, while Swing
		// gets the rounded value, for example 2.6 becomes 3.
		doubleX = x;
		doubleY = y;
		super.setLocation((int)Math.round(doubleX),(int)Math.round(doubleY));
		}
	public void setLocation(int x,int y){
		// Integer and Point overloads go through the double version, so the stored doubles stay
		// current.
		setLocation(x*1.0d,y*1.0d);
		}
	public void setLocation(Point p){
		setLocation(p.x,p.y);
		}
	/**
	 * Built from the stored doubles, not from Swing's own bounds.
	 */
	public Point getLocation(){
		Point rval = new Point((int)Math.round(doubleX),(int)Math.round(doubleY));
		if(debug!=0)if(!rval.equals(lastLOC))S.p("DEBUG LOC",debug,lastLOC,rval);
		lastLOC = rval;
		return rval;
		}
	
	
	public double[] getDoubleLocation(){
		return new double[]{doubleX,doubleY};
		}
	
	XY lastLOS;//DEBUG
	@Override
	public XY getLocationOnScreen(){
		try{
			XY rval = new XY(super.getLocationOnScreen());
			if(debug!=0)if(!rval.equals(lastLOS))S.p("DEBUG LOS ",debug,lastLOS,rval);
			lastLOS=rval;
			return rval;
					   }catch(IllegalComponentStateException e){
						S.p("illegal component state exception for ",getName());
						return new XY(32000,32000);
					}
		}
	}
