/*
 * Shows one page of text lines at a time in a column of labels; when more than one page is held, a
 * press on the mouseRegion hit area advances to the next page. set, setPage and setPages replace
 * the pages and lead to doSet, which fits the label list to the page and fills it, calling layOut
 * only when the label count or the number of clickable rows changes.
 */
package utilities;

import jalnobex.GBL;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.JComponent;

import parameters.Fitters;
import parameters.SmithLabel;

public class ReportSheet extends Resizable
{
	ArrayList<SmithLabel> labels = new ArrayList<SmithLabel>();
	int optionShowing = 0, defaultNumLines = 4, numSensitive = 0;

	ArrayList<ArrayList<String>> pages = new ArrayList<ArrayList<String>>();

	class MouseRegion extends JComponent
	{
	}

	MouseRegion mouseRegion = new MouseRegion();
	MouseEventContainer mouseEventContainer;
	// a press cycles through the pages when there is more than one
	WeakMouseEventHandler mouseEventHandler = (MouseEventContainer meh) -> {
		if (meh.pressedP())
		{
			if (pages.size() <= 1) return false;
			// Wraps to page 0 after the last, so three pages show 0, 1, 2, 0.
			optionShowing=(optionShowing+1)%pages.size();
			doSet(pages.get(optionShowing));
		}
		return false;
	};
	public void buttonPushed()
	{
	}
	public ReportSheet(String name, int lines)
	{
		super(name);
		setPages(pages);
		add(mouseRegion);
		defaultNumLines=lines;
		mouseRegion.setSize(0, 0);
		mouseRegion.setLocation(0, 0);
		mouseRegion.setName("ReportSheet");
		mouseEventContainer = new MouseEventContainer(mouseRegion, mouseEventHandler);
	}
	public void set(ArrayList<String[]> params)
	{
		pages.clear();
		ArrayList<String> sa=new ArrayList<String>();
		// Each entry needs at least two elements, joined by a space into one line of a single
		// page.
		for (String[] param:params)sa.add(param[0]+" "+param[1]); 
		pages.add(sa);
		setPages(pages);
	}
	public void doSet(ArrayList<String> strings)
	{
		boolean relayout = false;
		// Rows are clickable only when there is another page to switch to.
		int newSensitive = pages.size()>1 ? strings.size():0;
		relayout = newSensitive!=numSensitive;
		numSensitive = newSensitive;
		// Grows the list to at least defaultNumLines and to the string count; the next loop trims
		// from the front back down to the larger of the two.
		while (strings.size() > labels.size() || labels.size()<defaultNumLines)
		{
			SmithLabel n=new SmithLabel("<>", 4);
			n.setVisible(false);
			add(n);
			labels.add(n);
			relayout = true;
		}
		while (labels.size() > strings.size()&&labels.size()>defaultNumLines)
		{
			SmithLabel tmp = labels.get(0);
			labels.remove(tmp);
			remove(tmp);
			relayout = true;
		}
		// fill from the bottom up; unused labels at the top are hidden
		for (int j = strings.size() - 1, i = labels.size() - 1; i >= 0; i--, j--)
		{
			if (j>=0)
			{
				labels.get(i).setVisible(true);
				labels.get(i).setValue(strings.get(j));
			} else
			{
				labels.get(i).setVisible(false);
			}
		}
		if (relayout)layOut();
	}

	public void setPage(ArrayList<String> lines)
	{
		pages.clear();
		pages.add(lines);
		setPages(pages);
	}
	public void setPages(ArrayList<ArrayList<String>> p)
	{
		// The list is kept, not copied, so later set or setPage calls clear it in place. The
		// modulo keeps the shown page index valid after the page count shrinks.
		pages = p;
		if (pages.size() != 0)
		{
			optionShowing %= pages.size();
			doSet(pages.get(optionShowing));
		} else
		{
			clear();
		}
	}
	public void clear()
	{
		numSensitive=0;
		pages = new ArrayList<ArrayList<String>>();
		for (SmithLabel lbl : labels)
			lbl.setVisible(false);
	}

	@Override
	public void layOut()
	{
		Dimension grid = new Dimension(1, labels.size());
		Rectangle area = new Rectangle(0, 0, getWidth() - 1, getHeight() - 1);
		for (int i = 0; i < labels.size(); i++)
			Fitters.placeAtInGrid(labels.get(i), 0.0, grid.height-labels.size()+i, grid, area,1.0,1);
		if (numSensitive!=0) labels.get(labels.size() - 1).setFillColor(Color.WHITE);
		if (numSensitive!=0) labels.get(labels.size()- 1 ).setF(true);
		// Example with 4 labels showing a 2-string page out of several: the strings fill rows 2
		// and 3, numSensitive is 2, and the hit area starts at row 4-2=2, the same rows.
		if (numSensitive!=0) Fitters.placeAtInGrid(mouseRegion, 0.0, grid.height - numSensitive, grid, area,1.0,numSensitive);
		else {
			mouseRegion.setSize(1,1);
			mouseRegion.setLocation(0,0);
		}
		GBL.paintThis(this);
	}

}
