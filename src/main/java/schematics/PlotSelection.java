/*
 * Keeps, per component, a popup menu of check boxes naming quantities to plot, with the choices
 * picked by the component's type. fromXML reads saved choices into xmlMenu. The first
 * ensurePlotSelection builds the menu, seeds each box's state from that list and then clears the
 * list. toXML writes back the checked boxes, and getPlotCommands turns each checked box into one
 * plot command line.
 */
package schematics;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPopupMenu;

import utilities.XMLLike;

public class PlotSelection
{
	/**
	 * Stays null until ensurePlotSelection builds it; toXML and getPlotCommands return empty
	 * strings while it is null.
	 */
	JPopupMenu									menu			= null;

	static class XMLMenuItem
	{
		String	name;
		boolean	selected;

		public XMLMenuItem(String n, boolean s)
		{
			name = n;
			selected = s;
		}
	}

	ArrayList<XMLMenuItem>						xmlMenu			= new ArrayList<XMLMenuItem>();
	static String								PLOTSELECTIONMENUSTRING	= "PlotSelectionMenu";
	static String[]								rlcChoices		=
			{ "Wave V", "Wave I", "Wave v", "Wave i", "Wave pin1", "Wave pin2", "RMS V", "RMS I", "RMS v", "RMS i",
					"RMS pin1", "RMS pin2", "Z on Smith", "Z on SWR", "P on Power", "p on Power" };
	static String[]								labelChoices	=
			{ "RMS", "Wave" };
	static String[]								tLineChoices	=
			{ "Wave V", "Wave v", "Wave i", "RMS V", "RMS v", "RMS i", "Z on Smith", "z on Smith", "Z on SWR",
					"z on SWR", "P on Power", "p on Power" };

	/**
	 * The first saved entry with a matching name decides; names that were never saved count as
	 * unchecked.
	 */
	boolean checkedInXMLMenu(String name)
	{
		for (XMLMenuItem item : xmlMenu)
		{
			if (name.equals(item.name))
				return item.selected;
		}
		return false;
	}

	/**
	 * Carries its owning PlotSelection so the shared listener can hide the right menu.
	 */
	class DoneButton extends JButton
	{
		PlotSelection	psm;

		public DoneButton(String name, PlotSelection m)
		{
			super(name);
			psm = m;
		}
	}

	public interface CB
	{
		public void f(String name, boolean value);
	}

	public boolean ensurePlotSelection(SComponent comp)
	{
		final String[] choices;
		{
			String[] tmp = new String[0];
			// Types 1-3, type 8 and types 4-5 each get their own choice list; any other type gets
			// no menu and a false result.
			switch (comp.type)
			{
			case 1:
			case 2:
			case 3:
				tmp = rlcChoices;
				break;
			case 8:
				tmp = labelChoices;
				break;
			case 4:
			case 5:
				tmp = tLineChoices;
				break;

			default:
				return false;
			}
			choices = tmp;
		}

		// The menu is built only once; later calls keep the existing boxes and their states.
		if (menu == null)
		{
			menu = new JPopupMenu("Items to Plot");
			JButton doneButton = new DoneButton("done", this);
			doneButton.addActionListener((e) ->
			{
				Object src = e.getSource();
				if (src instanceof DoneButton)
				{
					((DoneButton) src).psm.menu.setVisible(false);
				}

			});
			menu.add(doneButton);
			for (String s : choices)
			{
				JCheckBox box = new JCheckBox(s);
				menu.add(box);
				box.setSelected(checkedInXMLMenu(s));
				box.addActionListener(comp.plotSelectionMenuListener);
			}
			// Saved states apply to the first build only.
			xmlMenu.clear();
			return true;
		}
		return true;
	}

	public void popup(SComponent comp)
	{
		ensurePlotSelection(comp);
		if (menu == null)
			return;
		Dimension sz = comp.getSize();
		menu.show(comp, sz.width / 2, sz.height / 2);
	}

	public String toXML(SComponent comp)
	{
		String rval = "";
		if (menu == null)
			return rval;
		// Only checked boxes are written, each as a plot entry with name n and v true, so
		// unchecked boxes come back false through fromXML.
		for (Component scn : menu.getComponents())
		{
			if (!(scn instanceof JCheckBox))
				continue;
			JCheckBox box = (JCheckBox) scn;
			if (!box.isSelected())
				continue;
			String name = box.getText();
			String pair = XMLLike.encapsulate("n", name) + XMLLike.encapsulate("v", true);
			rval += " " + XMLLike.encapsulate("plot", pair);
		}
		rval = XMLLike.encapsulate(PLOTSELECTIONMENUSTRING, rval);
		return rval;
	}

	public static PlotSelection fromXML(XMLLike xmlLike)
	{
		PlotSelection rval = new PlotSelection();
		// Entities other than plot are discarded; a plot entry without v is read as false.
		while (xmlLike.continueUntilEnd(PLOTSELECTIONMENUSTRING))
		{
			if (xmlLike.takeTagIf("plot"))
			{
				String name = xmlLike.mustTakeEscaped("n");
				boolean value = false;
				if (xmlLike.takeEntityIf("v"))
				{
					value = "true".equals(xmlLike.getEscapedTextString());
				}
				rval.xmlMenu.add(new XMLMenuItem(name, value));
				xmlLike.mustEnd("plot");
				continue;
			}
			xmlLike.discardEntity();
		}
		return rval;
	}

	/**
	 * builds one plot command line per checked item in the menu
	 * 
	 * @param blockName
	 *            prefix for the plotted paths, "_" when null
	 * @param sComponent
	 * @return
	 */
	public String getPlotCommands(String blockName, SComponent sComponent)
	{
		if (menu == null)
			return "";
		if (blockName == null)
			blockName = "_";
		String rval = "";
		int prefix = 0;
		for (Component comp : menu.getComponents())
		{
			if (!(comp instanceof JCheckBox))
				continue;
			JCheckBox box = (JCheckBox) comp;
			if (!box.isSelected())
				continue;
			String txt = box.getText();
			String what = oneOf(txt, "Z", "pin1", "pin2", "v", "i", "V", "I", "z", "P", "p");
			String path;
			if (what == null)// no quantity given: plot the component's value
				path = blockName + "." + sComponent.valueProperty.getText();
			else
				path = blockName + "." + sComponent.locProperty.getText() + "." + what;
			String cmd = oneOf(txt, "Wave", "RMS", "Smith", "SWR", "Power");
			if (cmd.equals("PWR"))
				cmd = "Power";
			// For 'Wave I' with block _ and loc R1, the finished line is
			// Wave('{0}_.R1.I',_.R1.I,'I','y2'); and the number in braces counts checked boxes
			// from 0.
			rval += cmd + "(" + "'{" + prefix + "}" + path + "'" + "," + path;

			prefix++;


			if (cmd.equals("Wave") || cmd.equals("RMS"))
			{
				if (oneOf(what, "I", "i") != null)
					rval += ",'I','y2'";
				else
					rval += ",'V'";
			}
			if (cmd.equals("Power"))
				rval += ",'PWR'";

			rval += ");\n";
		}
		return rval;
	}

	/**
	 * Splits in on single spaces and checks the candidates in the given order, so candidate order,
	 * not word order, decides ties; null input gives null.
	 */
	String oneOf(String in, String... of)
	{
		if (in == null)
			return null;
		String[] parts = in.split(" ");
		for (String one : of)
			for (String part : parts)
				if (part.equals(one))
					return one;
		return null;
	}

}
