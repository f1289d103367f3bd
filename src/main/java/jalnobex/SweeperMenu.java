package jalnobex;

import components.ComponentBase;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JPanel;

import parameters.Fitters;
import parameters.SmithLabel;

import params.SCSimpleParam;

import utilities.S;
import utilities.Strokes;
import utilities.XMLLike;

/**
 * This class provides a simple interface for picking
 * sweep parmeters.
 * It displays a clickable label for each visible sweep param
 * which is not already listed.
 *
 * Layout for viewings as column then row.
 */
public class SweeperMenu extends JPanel {

	//******************************************************************
	// The members of this panel are Choice objects
	//******************************************************************

/**
 * A choice is a click-able label. 
 * The label text is the holder's sweeper label and the param's label text.
 * 
 * This contains a Reverse Reference to the param so a click
 * on the choice can be mapped back to it.
 *
 */
	class Choice extends SmithLabel {

		public Choice(String name,SCSimpleParam p) {
			super(name, 0);
			setOpaque(true);
			param=p;
			setF(false);
			setB(true);
			setXFlag(false);
		}
		/**
		 * Reverse reference to the param which
		 * this is the sweep parm for.
		 * Used by findSelected to decide
		 * which parm has been selected.
		 */
		SCSimpleParam param;
	} // endof Choice

	//**********************************************************************
	// memneres of SweeperMenu
	//**********************************************************************

/**
 * The choices.
 * Filled in doRebuild.
 */
	ArrayList<Choice> choices = new ArrayList<Choice>();

	

	
	//*************************************************************************
	// Methods of SweeperMenu
	//*************************************************************************

	public SweeperMenu() {
		this.setName("A SweeperMenu");
		
		// no layout manager; uses fitters
		setLayout(null); 

		// paintComponent fills the whole background, so opaque is accurate.
		setOpaque(true); // we paint all of our background

		// lay the choices out again after a resize
		this.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				SweeperMenu.this.layOut();
			}
		});

	}

	//---------------------------------------------------------------
	// serialization
	//---------------------------------------------------------------
	/**
	 * We must be able to write ourselves out
	 */
	public String toString() {
		String rval = "";
		// Nothing is saved; the entity is always empty.
		rval = XMLLike.encapsulate("SWEEPERMENU", rval);
		return rval;
	}

	/**
	 * Nothing is stored; just consumes the end of our entity.
	 */
	public void fromXMLLike(XMLLike xmlLike) {

		// This only consumes the closing tag written by toString.
		xmlLike.mustEnd("SWEEPERMENU");
	}

	//**************************************************************************
	// paint, layout and doRebuild
	//***************************************************************************
	/**
	 * Draw white back ground, surround
	 * with a rectangle.
	 */
	public void paintComponent(Graphics g){
		Graphics2D g2=(Graphics2D) g;
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, getWidth()-1, getHeight()-1);
		// this draws the panel outline in
		Strokes.drawBorder(g2,this,1);
	}
	/**
	 * Pack the children into the grid
	 * 
	 * 
	 */
	public void layOut() {
		Dimension area = this.getSize();
		int fontSize = PreferencesMenu.getDialogFontSize();
		Dimension grid;
		while (true) {
			int cellHeight = fontSize;
			// Cells are font-size high and eight times as wide. For a 200x60 panel at font 12,
			// cells are 96x12, giving a 2x5 grid of 10 cells.
			int cellWidth = cellHeight * 8;
			grid = new Dimension(getWidth() / cellWidth,
					getHeight() / cellHeight);
			// This needs strictly more cells than choices. Otherwise the font shrinks one point at
			// a time, stopping at 10 even if the choices still do not fit.
			if (grid.width * grid.height > choices.size()) {
				break;
			}
			fontSize--;
			if (fontSize <= 10) {
				break;
			}
		}
		// The choices are laid out in column first order
		int i = 0;
		// shouldn't happen
		if (grid.height == 0) {
			// This guards the division and modulo by grid.height below, and skips placement when
			// the panel is too small.
			return;
		}
		if (grid.width == 0) {
			return;
		}
		for (Choice choice : choices) {
			// The layout is column-first: with grid height 5, choice 6 goes to column 1, row 1.
			Fitters.placeAtInGrid(choice, i / grid.height, i % grid.height, grid,
					area, 1.0, 1);
			i++;
		}

		GBL.paintThis(this);

	}

	
	
	
	
	/**
	 * Where all of the little taggies are setup.
	 * 
	 * Also hands the listed sweep params to the Scatterplot gun.
	 */
	public void doRebuild() {
		/*
		 * Create all the little menu items.
		 * 
		 * First we remove and clear it all,
		 * then for every visible param which is not just reported:
		 * 		set its sweep label,
		 * 		if not listed add as child and to choices,
		 * 		otherwise hand it to the scatter gun.
		 */
		HashMap<SCSimpleParam,String> holderNames = new HashMap<SCSimpleParam,String>();
		// Clearing first keeps repeated rebuilds from duplicating children and choices.
		this.removeAll();
		choices.clear();
		ArrayList<SCSimpleParam> toDisplay = new ArrayList<SCSimpleParam>();
		// Without a circuit menu the panel is left empty and the scatter gun is not updated.
		if (GBL.theCircuitMenu == null){
			return;
		}
		// get the all params gone over
		ArrayList<SCSimpleParam> tmp=GBL.theCircuitMenu.findSweepParams();
		// get the list of names and retain the params
		for (SCSimpleParam p: tmp){
			ComponentBase cb=p.findHoldingCB();
			if (cb != null){
				holderNames.put(p,cb.getSweeperLabel());
			}
		}
		// grab all visible params which are not just reported
		ArrayList<SCSimpleParam> params1 = new ArrayList<SCSimpleParam>();
		for (SCSimpleParam p: tmp){
			if (p.isVisible()&&!p.getJustReport()) {
				params1.add(p);
			}
		}
		// name all interesting params
		for (SCSimpleParam param : params1) {

			String itemName = param.getLabelText();
			// A param with no holding component has no map entry, so its name is prefixed with
			// "null".
			itemName = holderNames.get(param)+"."+itemName;
			param.sweepParam.getNameLabel().setValue(itemName);
			param.sweepParam.layOut();

			Choice choice = new Choice(itemName,param);
			// the listed ones go to the scatter gun instead
			if (!param.sweepParam.getListed()) {
				// Only unlisted params become clickable choices.
				add(choice);
				choices.add(choice);

			} else {
				// Listed params go to the scatter gun instead of being shown here.
				toDisplay.add(param);
			}

		}

		layOut();
		// The scatter gun gets the full listed set on every rebuild, even when it is empty.
		GBL.theScatterGun.setSweepParams(toDisplay);
	}
	


	static S myS = new S();
	/**
	 * find the choice containing a point in screen coordinates
	 * @param locationOnScreen
	 * @return the param of that choice, or null if none
	 */
	public SCSimpleParam findSelected(Point locationOnScreen) {
		for (Choice choice : choices) {

			// The first choice containing the point wins; null is returned if none does.
			if (choice.isInside(choice, locationOnScreen)) {
				return choice.param;
			}

		}
		return null;
	}

}
