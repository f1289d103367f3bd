package jalnobex;

import javax.swing.JComponent;

import utilities.S;
import utilities.XY;

//This is a JComponent Sprite, with a proxy and a conventional area.
public abstract class ProxySprite extends JComponent {
	abstract public  void  released();
	abstract public void floatToInsideHolder(XY location);
	JComponent holder;
	int margin = 0;
	public  ProxySprite(JComponent inside,int m) {
		holder = inside;
		margin = m;
	}
	static S myS = new S();
	/**
	 * The sprite always follows the pointer in its parent, but floatToInsideHolder runs only when
	 * the point is inside the holder's margins.
	 */
	public void floatToLocationOnScreen(XY locationOnScreen) {
		//first set this thing to draw as it moves
		if (this.getParent() != null) {
			XY locationInParent = locationOnScreen.minus(getParent().getLocationOnScreen());
			this.setLocation(locationInParent);
		}
		//now determine how to react in the holder.
	
		
		XY locInHolder = locationOnScreen.minus(holder.getLocationOnScreen());
		if (locInHolder.x<margin) return;
		if (locInHolder.x>holder.getWidth()-margin) return;
		// The top edge has no margin, so the sprite can still be dragged up into the holder's top
		// strip.
		if (locInHolder.y<0) return;//so it can get hidden at top
		if (locInHolder.y>holder.getHeight()-margin) return;
		floatToInsideHolder(locInHolder);

		
	}
}
