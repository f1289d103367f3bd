/*
 * Crosshair sprite that marks the end of a wire being drawn and remembers the pin where wiring
 * started. Its dummy pin copies that pin's signal and reports the sprite's center relative to a
 * given component, so it can stand in as a wire end. It counts as wiring only while showing with a
 * last pin set, and NEC pins are told apart from normal ones. moveToLOS recenters it, while drag
 * and release do nothing.
 */
package schematics;

import javax.swing.JComponent;

import utilities.Strokes;
import utilities.XY;

public class WiringSprite extends ComponentCenter implements Movable{
	ComponentPin dummyPin = new ComponentPin(null){
		@Override public ComponentPin pinOf(){return this;}
		@Override public XY getXY(JComponent in) {
			// Converts the sprite's screen center into the coordinates of the given component.
			XY rval = getSpriteCenterLOS().minus(in.getLocationOnScreen());
			return rval;
			}
		@Override public void visualResized() {}
		@Override public String toString() {return "WiringSpriteDummy";}
    	};
	public WiringSprite(String string){
		setName(string);
		add(dummyPin);
		}
	public String wiringName = null;
	@Override
	public void itemSpecificPaint(){
		g2.setStroke(Strokes.basic(2));
		int cx = getWidth()/2;
		int cy = getHeight()/2;
		int w = getWidth()-1;
		int h = getHeight()-1;
		
		g2.drawLine(cx,0,cx,h);
		g2.drawLine(0,cy,w,cy);
		// The inner circle is drawn only while wiring from an NEC pin.
		if(amWiringNEC()) g2.drawOval(3, 3, getWidth()-6, getHeight()-6);
		g2.drawOval(0, 0, getWidth()-1, getHeight()-1);
		
		}
	ComponentPin lastPin=null;
	public void setLastPin(ComponentPin p){
		lastPin=p;
		// A null pin clears lastPin but leaves the dummy's previous signal in place.
		if(p!=null)dummyPin.signal = p.signal;
		}
	public boolean amWiringNormal(){
		// A hidden sprite never counts as wiring, even when a pin is set.
		if(!isShowing())return false;
		if(lastPin==null)return false;
		return !(lastPin instanceof SComponent.NECPin);
		}
		
	public boolean amWiringNEC(){
		if(!isShowing())return false;
		if(lastPin==null)return false;
		return lastPin instanceof SComponent.NECPin;
		}
	public boolean amWiring(){
		if(amWiringNormal()||amWiringNEC())return true;
		else return false;
		}
	public ComponentPin getLastPin(){return lastPin;}
	public String lastPinSignal(){
		if(lastPin==null)return "<null>";
		return lastPin.signal;
		}
	
	public XY getSpriteCenterLOS(){
		XY rval = (new XY(getLocationOnScreen())).plus(getWidth()/2,getHeight()/2);
		return rval;
		}
	
	@Override
	public void visualResized() {}
	@Override
	public String toString() {return "Wiring Sprite";}
	@Override 		public void moveToLOS(XY xy) {setCenterLOS(xy);}
	@Override public void selected(XY mouseAt) {}
	@Override 		public void dragToLOS(XY xy) {}
	@Override 		public void releaseAtLOS(XY xy) {}
	}
