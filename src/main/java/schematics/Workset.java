/*
 * Builds a menu of named checkboxes that records which part types are allowed, and reads and
 * writes the checked states as "allow" entries under a WORKSETMENU tag. The VSRC and CSRC entries
 * are added only when the matching preference is set, and NEC2 starts out checked. Any checkbox
 * click is forwarded as a ChangeEvent to the single listener stored by addChangeListener.
 */
package schematics;

import jalnobex.PreferencesMenu;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import utilities.S;
import utilities.XMLLike;

// a dropdown able to determine what parts are allowed

public class Workset extends JMenu {
	
	public static String WORKSETMENUSTRING = "WORKSETMENU";
	
	 static String [] choiceStrings = {
			"SPRM","VCVS","VCCS","CCCS", "PORTS3" , "PORTS4" , "SPST", "SPDT"
	};
	
	/**
	 * Matches component names without regard to case. Each box's name is set to its untranslated
	 * label, so lookups stay correct even if the displayed text changes.
	 */
	JCheckBox findCheckBox(String s) {
		for (Component scn:getMenuComponents()) {
			String n = scn.getName();
			if (s.equalsIgnoreCase(n)) {
				return (JCheckBox)scn;
			}
		}
		return null;
	}
	
		// is the item refered to by s enabled?
	public boolean ok(String s) {
			// A name with no matching box counts as not allowed.
			JCheckBox b = findCheckBox(s);
			if (b != null && b.isSelected()) { return true; }
			return false;
		}
		
		ChangeListener changeListener = null;
		
		@Override
		public void addChangeListener(ChangeListener cl) {
			changeListener = cl;
		}
		
		static S myS = new S();
		
		ActionListener listener = e -> {
			if (changeListener != null) { changeListener.stateChanged(new ChangeEvent(e.getSource())); }
		};
	
	public Workset(String name) {
		super(name);
		ArrayList<String> choices = new ArrayList<String>(Arrays.asList(choiceStrings));
		if (PreferencesMenu.allowVSRCandCSRC.has()) {
			choices.add("VSRC");
			choices.add("CSRC");
		}
		choices.add("NEC2");
		
		for (String s:choices) {
			JCheckBox box =  new JCheckBox(s);
			box.setName(s); // internal name has to be same as non-I18N name
			add(box);
			box.addActionListener(listener);
			// NEC2 is selected by default
			if (s.equals("NEC2")) {
				box.setSelected(true);
			}
		}
	}

	static PlotSelection factory = new PlotSelection();
	
	/**
	 * An entry without "v", or with any "v" text other than "true", unchecks its box. Names with
	 * no matching box are skipped, and tags other than "allow" are discarded.
	 */
	public PlotSelection fromXMLLike(XMLLike xmlLike) {
		
		PlotSelection rval = new PlotSelection();
		
		while (xmlLike.continueUntilEnd(WORKSETMENUSTRING)) {
			if (xmlLike.takeTagIf("allow")) {
				String name  = xmlLike.mustTakeEscaped("n");
				boolean value = false;
				if (xmlLike.takeEntityIf("v")) {
					String ss = xmlLike.getEscapedTextString();
					
					value = "true".equals(ss);
				}
				JCheckBox box = findCheckBox(name);
				if (box != null) { box.setSelected(value); }
				
				xmlLike.mustEnd("allow");
			} else {
				xmlLike.discardEntity();
			}
		}
		
		return rval;
	}
	
	public String toXMLLike() {
		String rval = "";
	
		for (Component scn:getMenuComponents()) {
			if (scn instanceof JCheckBox) {
				JCheckBox box = (JCheckBox)scn;
				boolean wasSelected = box.isSelected();
				// The label text is written as the name. It equals the internal name set in the
				// constructor, so fromXMLLike finds the box again.
				String name = box.getText();
				String pair = XMLLike.encapsulate("n", name) + 
									   XMLLike.encapsulate("v", wasSelected);
				rval = rval + " " + XMLLike.encapsulate("allow" , pair);
			}
		}
		// A menu with no checkboxes produces an empty string instead of an empty wrapper tag.
		if (!rval.equals("")) {
			rval = XMLLike.encapsulate(Workset.WORKSETMENUSTRING, rval);
		}
		return rval;
	}
	
}
