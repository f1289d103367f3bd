package params;

import jalnobex.GBL;
import jalnobex.PreferencesMenu;

import interfaces.FOfInt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JComponent;

import parameters.DisplaySpace;
import parameters.Fitters;
import parameters.SmithLabel;

import utilities.S;

public class ParamListImage extends JComponent{
	private boolean maintainLayout = true;				//when false, layOut leaves the current layout alone

	private ArrayList<SCSimpleParam>	displayList = new ArrayList<>();//params in display order. top to bottom
	public Dimension 				layoutGrid = new Dimension(1,PreferencesMenu.getNumElementParams());
	public FOfInt					reportExtraRows;
	Integer					columns = null; //if set, override the layoutGrid.
	int						rows;
	public SmithLabel	label;

	/**
	 * c is the column count, and it must be nonzero. rpt is called with the new row count whenever
	 * processColumns sees that count change.
	 */
	public void setColumns(FOfInt rpt,int c){
		columns = c;
		reportExtraRows = rpt;
	}
	/**
	 * Each row is the font size plus 4 high, and each column is ten widths of "A". For example, a
	 * 12-point font and 5 rows give a height of 80.
	 */
	public Dimension getPreferredSize(){
		Dimension workGrid = getWorkGrid();
		//we need to know the pointSize. assume that size+4=glyphsize
		Font f = PreferencesMenu.getDialogFont();
		FontMetrics metrics = getFontMetrics(f);
		int height = f.getSize()+4;
		height *= workGrid.height;
		int width = 10*metrics.stringWidth("A");//a handy font measure to change a featurecount to points
		width *= workGrid.width;
		return new Dimension(width,height);
	}
	
	public void setMaintainLayout(boolean maintainLayout) {
		this.maintainLayout = maintainLayout;
	}
	public boolean isMaintainLayout() {
		return maintainLayout;
	}
	public void setLayoutGrid(Dimension d){
		layoutGrid = d;
	}
	public ParamListImage(){
		setName("ParamListImage");
		addComponentListener(new ComponentAdapter(){
			public void componentResized(ComponentEvent e){
				// A resize lays out in compact mode, packing the visible params without gaps.
				layOut(true);
			}});
		setBackground(Color.WHITE);
		setOpaque(true);
	}
	Dimension getWorkGrid(){
		// An explicit column count takes precedence over layoutGrid.
		Dimension workGrid = processColumns();
		if(workGrid==null){
			workGrid = expandGridIfNecessary(layoutGrid);
		}
		return workGrid;
	}
	public Dimension processColumns(){
		if(columns==null){
			return null;
		}
		int needRows,count =0;
		//count all visible SCSimpleParams, then do division and remainder.
		//sets the member rows as a side effect.
		for (Component comp:getComponents()){
			if(comp instanceof SCSimpleParam){
				if(((SCSimpleParam)comp).isVisible())
					count++;
			}
		}
		// Ceiling division: 7 visible params in 3 columns need 3 rows.
		needRows = count/columns;
		if(count%columns!=0)
			needRows++;
		//report a changed number of rows
		if(needRows!= rows){
			reportExtraRows.f(needRows);
		}
		rows = needRows;
		return new Dimension(columns,rows);
	}
	/**
	 * With compact false, each visible param goes to its displayList index. With compact true,
	 * visible params are packed in component order. Invisible params are placed at the current
	 * position but never advance it.
	 */
	public void layOut(boolean compact){
		if(!isMaintainLayout())
			return;
		int pos = 0;
		Dimension workGrid = getWorkGrid();
		for(Component comp:getComponents()){
			if(comp instanceof SCSimpleParam ){
				SCSimpleParam p = (SCSimpleParam)comp;
				int maybe = displayList.indexOf(p);
				boolean isVisible = p.isVisible();
				if(isVisible && !compact && maybe>=0)
					pos = maybe;
				if(workGrid.width==1){
					Dimension sz = this.getSize();
					Fitters.placeAtInGrid(p, 0.0, pos, workGrid, sz, 1.0, 1);
				}
				else{
					// Row-major fill: with 3 columns, position 7 lands in row 2, column 1.
					int y = pos/workGrid.width;
					int x = pos%workGrid.width;
					Fitters.placeAtInGrid(p, x, y, workGrid, getSize(), 1.0, 1);
				}
				if(isVisible)
					pos++;
			}			
		}		
		GBL.paintThis(this);
	}

	public void paintComponent(Graphics g){
		super.paintComponent(g);
	}
	public Dimension expandGridIfNecessary(Dimension initial){
		//returned Dimension expands if needed to contain all visible SCSimpleParams in the ParamListImage
		double height = (double)initial.height;
		double width = (double)initial.width;
		int count = 0;
		for(Component comp : getComponents()){
			if(comp instanceof SCSimpleParam)
				if(((SCSimpleParam)comp).isVisible())
					count++;
		}
		// Both values are truncated before multiplying. For example, a 1x4 grid with 6 visible
		// params goes from height 4 to 5.5, then to 7.15, and returns 1x7.
		while((int)height*(int)width<count){
			if(initial.width==1)
				height++; //expanding to vertical multiples is the usual case
			if(initial.height==1)
				width++;
			width *= 1.1;
			height *= 1.1;
		}
		Dimension rval = new Dimension((int)width,(int)height);
		return rval;
	}
	public void setLocation(Point p){
		setLocation(p.x,p.y);
	}
	public void setLocation(int x, int y){
		super.setLocation(x, y);
	}
	public void setSize(Dimension d){
		setSize(d.width,d.height);
	}
	public void setSize(int w, int h){
		super.setSize(w, h);
	}
	public void setNewParameterList(ArrayList<SCSimpleParam> toDisplay, DisplaySpace displaySpace) {
		//each member of the list is added here only once.
		//existing components not in toDisplay, or in another displaySpace, are removed.
		displayList.clear();
		for(Component comp:getComponents()){
			if(!(comp instanceof SCSimpleParam)){
				S.e("what's this in paramList?"+comp);
			}else{
				// indexOf uses equals to find the matching entry in toDisplay.
				int x = toDisplay.indexOf(comp);
				//members that are in both are kept
				if(x < 0 || toDisplay.get(x).displaySpace != displaySpace)
					remove(comp);
			}
		}

		//now run through all the desired components to display
		for(SCSimpleParam param:toDisplay){
				// Params that belong to another displaySpace are neither added nor listed.
				if(param.displaySpace != displaySpace)
					continue;
				// Re-read on every pass, so a param repeated in toDisplay is added only once.
				ArrayList<Component> comps = new ArrayList<>(Arrays.asList(this.getComponents()));
				if(! comps.contains(param)){
					this.add(param);  //param gets added at the end.
				}				
				// Only visible params get a displayList index, which layOut(false) uses as their
				// position.
				if(param.isVisible())
					displayList.add(param);
			}
		layOut(false);
	}

	/**
	 * Counts every visible child, not only SCSimpleParams.
	 */
	public int getNumLines() { //get actual number
		int rval = 0;
		for(Component comp : getComponents()){
			if(comp.isVisible())
				rval++;
		}
		return rval;
	}
	/**
	 * A child counts even when it is invisible.
	 */
	public boolean isUsed() {
		if (getComponents().length == 0)
			return false;
		return true;
	}

	public void setRatio(double d) {
		for(Component comp:getComponents()){
			if(comp instanceof SCSimpleParam)
				((SCSimpleParam)comp).setRatio(d);
		}
	}
}
