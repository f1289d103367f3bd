package parameters;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.lang.ref.WeakReference;

import javax.swing.JComponent;

import utilities.S;

public class WeakFocusListener implements FocusListener{
	//holds only weak references to the component and the focusListener.
	//events are forwarded while the focusListener is still alive; once it is
	//gone this listener removes itself from the component.
	
	WeakReference<FocusListener> focusListener;
	WeakReference<JComponent> listenTo;
	public WeakFocusListener(JComponent comp, FocusListener fl){
		listenTo = new WeakReference<>(comp);
		focusListener = new WeakReference<>(fl);
		comp.addFocusListener(this);
	}
	static S myS = new S();

	@Override
	public void focusGained(FocusEvent e) {
		FocusListener fl = getFocusListener(); 
		if(fl!=null)
			fl.focusGained(e);
	}

	/**
	 * Returns the live listener. Once it has been collected, detaches this wrapper from the
	 * component, if the component still exists, and returns null.
	 */
	private FocusListener getFocusListener() {
		FocusListener fl = focusListener.get();
		if(fl!=null)
			return fl;
		// The component may also have been collected, leaving nothing to detach from.
		JComponent target = listenTo.get();
		if(target!=null){
			S.p("removing listener from ",target);
			target.removeFocusListener(this);
		}
		return null;
	}

	@Override
	public void focusLost(FocusEvent e) {
		FocusListener fl = focusListener.get();
		if(fl!=null)
			fl.focusLost(e);
	}
	
}
