package utilities;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;

/**
 * a utility class to support objects implementing HoverInformer. <p>
 * The idea is that any cursor movement that triggers an event, should call this routine
 * this class will call the appropriate hoverEntered and hoverExited routines for the 
 * side effect of updating the object's display.
 *
 */
public class MouseVoyer {

	/**
	 * the one that the mouse is currently hovering over
	 */
	static HoverInformer lastHoverInformer;
	
	/**
	 *  if xy is inside c, then we check to see if it is inside a child
	 * @param c
	 * @param xy
	 * @return
	 */
	static HoverInformer findHoverInformer(Component c, XY xy) {
		HoverInformer rval = null;
		if(xy.isInside(c)) {
			if(c instanceof Container) {
				Container cont = (Container)c;
				for(Component comp : cont.getComponents())  {
						HoverInformer tmp = findHoverInformer(comp, xy);
						if(tmp != null)
							rval = tmp;
				}
			}
			if(rval != null)
				return rval;
			if(c instanceof HoverInformer) {
				return (HoverInformer)c;
			}	
		}
		return rval;
	}
	
	
/**
 * Voyer.<br>
 * given a Component and mouse event, send the component a "hovering" notification
 * @param c - target
 * @param e - mouse event
 */
public static void voyer(Container c, MouseEvent e) {
	XY los = new XY(e.getPoint());
	if(!(e.getSource() instanceof Component)) {
		System.out.println("voyer saw non component");
		return;
	}
	Component comp = (Component)e.getSource();
	// getLocationOnScreen requires a showing component, so hidden sources are ignored.
	if(! comp.isShowing()) {
		return;
	}
	
	// Converts the event point to screen coordinates by adding the source component's screen
	// position.
	los = los.plus(comp.getLocationOnScreen());
	switch(e.getID()) {
	case MouseEvent.MOUSE_MOVED:
		case MouseEvent.MOUSE_DRAGGED:
			 HoverInformer newHoverInformer = findHoverInformer(c, los);
			 // Notifies only on change, with exit on the old target before enter on the new one.
			 if(newHoverInformer != lastHoverInformer) {
				 if(lastHoverInformer != null) {
					 lastHoverInformer.hoverExited();
				 }
				 if(newHoverInformer != null) {
					 newHoverInformer.hoverEntered();
				 }
				 lastHoverInformer = newHoverInformer;
			 }
	default:{
		// do nothing
	}
	}
}
}
