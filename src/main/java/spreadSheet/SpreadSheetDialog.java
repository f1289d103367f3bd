/*
 * Shows a 40-row by 10-column grid of editable parameter cells named a1 to j40, laid out by hand
 * in a null-layout pane and repositioned on every resize. The cells live in the param list of an
 * inner component, which gives the interpreter the cells named through text patterns as
 * dictionaries, plus an asArray method that gathers a rectangular block. When a cell reports lost
 * focus, anneal re-evaluates every defined cell in passes. A static self holds the latest dialog,
 * and the static helpers use it to save, restore, clear or re-evaluate, doing nothing when it is
 * null.
 */
package spreadSheet;

import jalnobex.PreferencesMenu;

import analyze.AnalyzeEnv;

import components.ComponentBase;
import components.SmithComponent;

import interp.ClassStruct;
import interp.Dictionary;
import interp.Environment;
import interp.ICode;
import interp.SetGet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lists.ComplexList;
import lists.ComplexListList;
import lists.HashList;
import lists.ParamList;

import parameters.Fitters;
import parameters.SmithLabel;

import params.SCParam;
import params.SCSimpleParam;

import storage.Storage;
import storage.StorageIndirect;

import misaNex.VI;

import utilities.MyExecuteLater;
import utilities.S;
import utilities.SatelliteDialog;
import utilities.XMLLike;

public class SpreadSheetDialog extends SatelliteDialog
{
	public static SpreadSheetDialog self=null;
	public static final String SPREADSHEET="SPREADSHEET";
	
	SmithLabel[] columnLabels;
	SmithLabel[] rowLabels;
	
	/**
	 * Width and height of one cell as multiples of the dialog font size, used by layOut and the
	 * constructor.
	 */
	double scalex=7;
	double scaley=1.5;

	
	/**
	 * Holds the cell params; its members are the axis dictionaries, and its saved param list
	 * leaves out blank cells.
	 */
	public class FakeCB extends ComponentBase
	{
		public FakeCB()
		{
			super(new SmithComponent(SmithComponent.FIRST_UNUSED));
			setSweeperLabel("SS");
		}
		
		public void derivedMembers(Dictionary d)
		{
			// Rebuilt from the current cell text on every request, so renamed cells show up at
			// once.
			buildAxisDictionaries();
			for(Storage st:axisDictionaries)
				d.add(st);
		}
		
		public ParamList getParamList()
		{
			ParamList all=super.getParamList();
			
			ParamList nonEmpty=new ParamList();
			
			for(SCSimpleParam p:all)
			{
				if(p.dontSaveIf(p)) continue;
				
				nonEmpty.add(p);
			}
			
			return(nonEmpty);
		}

		public String viReport()
		{
			return(null);
		}
		
		public void generateABCD()
		{
			
		}
		
		public void setRotationGroup()
		{
			
		}

		
		public VI propRight(VI in)
		{
			return(null);
		}
		
		public void addMethods(ClassStruct cls)
		{
			// Lets scripts call asArray with two corner cells.
			cls.addInternalMethod("asArray",(env,all)->SpreadSheetDialog.this.asArray(env,all));
		}
	}
	
	/**
	 * Corners may be given in any order because the loops run from min to max; corners a3 and c5
	 * give rows 2..4 and columns 0..2, a 3 by 3 block. A single row comes back as one flat list, a
	 * single column as getColumn(0), and anything else as one list per row.
	 */
	Object asArray(Environment env,SetGet[] all)
	{
		if(all.length!=3) ICode.error(all[0],"need corner cells of array");

		SetGet cell1=ICode.getAddrOf(env,all[1],false);
		if(!(cell1 instanceof AParam)) ICode.error(all[1],"corner cell must be in spreadsheet");
		
		SetGet cell2=ICode.getAddrOf(env,all[2],false);
		if(!(cell2 instanceof AParam)) ICode.error(all[2],"corner cell must be in spreadsheet");
		
		AParam corner1=(AParam)cell1;
		AParam corner2=(AParam)cell2;
		
		ComplexListList cll=new ComplexListList();
		
		for(int r=Math.min(corner1.row,corner2.row);r<=Math.max(corner1.row,corner2.row);r++)
		{
			// Despite its name this holds the values of one row.
			ComplexList column=new ComplexList();
			
			for(int c=Math.min(corner1.col,corner2.col);c<=Math.max(corner1.col,corner2.col);c++)
			{
				column.add(params[r][c].asComplex());
			}
			
			cll.add(column);
		}
		
		if(cll.size()==1) return(cll.get(0));
		
		if(cll.get(0).size()==1) return(cll.getColumn(0));
		
		return(cll);
	}
	
	FakeCB fakeCB=new FakeCB();
	
	public static ComponentBase getCB()
	{
		return(getInstance().fakeCB);
	}
	

	static S myS=new S();
	
	final int NUMROWS=40;
	final int NUMCOLUMNS=10;
	
	AParam[][] params;
	
	/**
	 * Each cell spans this many grid units across; row labels take one unit.
	 */
	int cellWidth=5;
	
	/**
	 * The grid is cellWidth*10+1 units wide and 41 high, with grid column 0 and grid row 0 kept
	 * for labels. The area is font size times scale times count, so a font of 12 gives 12*7*10 =
	 * 840 by 12*1.5*40 = 720, whatever the window size.
	 */
	void layOut()
	{
		int fs=PreferencesMenu.getDialogFontSize();
		
		Dimension dim=new Dimension((int)(fs*scalex*params[0].length),(int)(fs*scaley*params.length));
		Rectangle area=new Rectangle(0,0,dim.width,dim.height);
		
		Dimension grid=new Dimension(cellWidth*params[0].length+1,params.length+1);
		
		for(int col=0;col<params[0].length;col++)
			Fitters.placeAtInGrid(columnLabels[col], cellWidth*col+1, 0, grid, area, cellWidth, 1);
			
		for(int row=0;row<params.length;row++)
		{
			Fitters.placeAtInGrid(rowLabels[row], 0, row+1, grid, area, 1, 1);
			
			for(int col=0;col<params[0].length;col++)
				Fitters.placeAtInGrid(params[row][col], cellWidth*col+1, row+1, grid, area, cellWidth, 1);
		}
	}
	
	int changes=0;
	
	ChangeListener changeListener=new ChangeListener()
	{
		public void stateChanged(ChangeEvent e)
		{
			Object src=e.getSource();
			
			// Only lost-focus events reset the counter and trigger a re-evaluation.
			if("lostFocus".equals(src))
			{
				changes=0;
				anneal("lostFocus");
			}
		}
	};
	
	public static void safeAnneal(String who)
	{
		if(self!=null)
			self.anneal("safe_"+who);
	}
	
	// ="::name" names the cell to the left, ="name::" the cell to the right, ="name:" a row and column axis
	Pattern leftCell=Pattern.compile("\\=\"\\:\\:(.+)\"");
	Pattern rightCell=Pattern.compile("\\=\"(.+)\\:\\:\"");
	Pattern line=Pattern.compile("\\=\"(.+)\\:\"");
	
	static Dictionary axisDictionaries=new Dictionary();

	void buildAxisDictionaries()
	{
		axisDictionaries.clear();
		
		HashList<Integer,String> rowNames=new HashList<Integer,String>();
		HashList<Integer,String> colNames=new HashList<Integer,String>();
	
		HashList<String,Integer> rowFromName=new HashList<String,Integer>(true);
		HashList<String,Integer> colFromName=new HashList<String,Integer>(true);
	
		HashMap<String,SCSimpleParam> singleCells=new HashMap<String,SCSimpleParam>();

		for(int row=0;row<params.length;row++)
			for(int col=0;col<params[0].length;col++)
			{
				String txt=params[row][col].getSaveText();
			
				Matcher m;
			
				// lookingAt anchors only at the start, and ="name::" also fits the axis pattern,
				// so rightCell has to be tried before line.
				if((m=leftCell.matcher(txt)).lookingAt())
				{
					// A neighbour cell past the grid edge is ignored, and a later cell with the
					// same name replaces an earlier one.
					if(col>0) singleCells.put(m.group(1),  params[row][col-1]);
				}
				else if((m=rightCell.matcher(txt)).lookingAt())
				{
					if(col<params[0].length-1) singleCells.put(m.group(1),  params[row][col+1]);
				}
				else if((m=line.matcher(txt)).lookingAt())
				{
					// Text ="p:" at row 3, column 2 makes "p" both the name of row 3 and the name
					// of column 2.
					rowNames.add(row, m.group(1));
					colNames.add(col, m.group(1));
				
					rowFromName.add(m.group(1),row);
					colFromName.add(m.group(1),col);
				}
			}
	
		LinkedList<String> rNames=new LinkedList<String>();

		for(Integer r:rowNames.keySet())
		{
			ArrayList<String> names=rowNames.get(r);
			// Only rows with exactly one axis name take part; the same goes for columns below.
			if(names.size()==1) rNames.add(names.get(0));
		}
	
		LinkedList<String> cNames=new LinkedList<String>();

		for(Integer c:colNames.keySet())
		{
			ArrayList<String> names=colNames.get(c);
			if(names.size()==1) cNames.add(names.get(0));
		}
		
		// For each row name, each column name maps to the cell where they cross. With row axis p
		// on row 1 and column axis q on column 4, p's dictionary gets q -> params[1][4]. A name
		// given more than once uses its first position.
		for(String rName:rNames)
		{
			Dictionary d=new Dictionary();
			
			for(String cName:cNames)
			{
				if(rName.equals(cName)) continue;
				
				int row=rowFromName.get(rName).get(0);
				int col=colFromName.get(cName).get(0);
				
				if(params[row][col].overlayIsBADString) continue;
				
				Storage st=new StorageIndirect(cName,params[row][col]);
				d.add(st);
			}
			
			// A row name with no usable crossing gets no dictionary.
			if(d.size()==0) continue;
			
			axisDictionaries.put(rName,d);
		}
		
		for(String name:singleCells.keySet())
		{
			Storage p=singleCells.get(name);
			// Colons are stripped, so a captured name b:c is stored as bc.
			name=name.replaceAll(":","");
			Storage st=new StorageIndirect(name,p);
			axisDictionaries.add(st);
		}
	}
	
	/**
	 * Static guard: a call made while a pass is running returns true at once without doing any
	 * work.
	 */
	static boolean running=false;
	
	public boolean anneal(String who)
	{
		if(running) return(true);
	
		try
		{
			running=true;
			int changesWas=changes;
			
			// Runs whole passes while changes differs from its starting value and stays at or
			// under 100. The result is true when the final count is under 100, and the counter
			// goes back to 0 in finally.
			do
			{
				for(int row=0;row<params.length;row++)
					for(int col=0;col<params[0].length;col++)
					{
						AParam param=params[row][col];
					
						// Only cells with a definition are visited, and the returned value is
						// discarded.
						if(param.definedParam!=null) param.asComplex();
					}
			}
			while(changes<=100&&changesWas!=changes);
	
			return(changes<100);
		}
		finally
		{
			running=false;
			changes=0;
		}
	}
	
	/**
	 * Keeps its grid position so that asArray can turn corner cells into index ranges.
	 */
	class AParam extends SCParam
	{
		int row;
		int col;
		
		public AParam(String name,int r,int c)
		{
			super(null,"",name,null);
			row=r;
			col=c;
		}
		
		public void restoreText(String str)
		{
			super.restoreText(str);
		}
		
		/**
		 * Tests the argument rather than this: a param whose save text is empty is not saved.
		 */
		public boolean dontSaveIf(SCSimpleParam self)
		{
			String s=self.getSaveText();
			boolean rval="".equals(s);
			
			return(rval);
		}
	}
	
	/**
	 * Removes every component and makes fresh label and cell arrays; each new cell is added to
	 * fakeCB's param list.
	 */
	public void buildSpreadSheet()
	{
		getContentPane().removeAll();
		
		params=new AParam[NUMROWS][NUMCOLUMNS];
		
		columnLabels=new SmithLabel[params[0].length];
		rowLabels=new SmithLabel[params.length];
		
		for(int col=0;col<params[0].length;col++)
		{
			// The letter is 'a' plus the column index, so columns 0..9 become a..j and cell c5
			// sits at row index 4, column 2.
			char a='a';
			a+=col;
			String colName=""+a;
			
			SmithLabel lbl=new SmithLabel(colName,0);
			columnLabels[col]=lbl;
			add(lbl);
		}

		for(int row=0;row<params.length;row++)
		{
			SmithLabel lbl=new SmithLabel(""+(row+1),4);
			rowLabels[row]=lbl;
			add(lbl);
		
			for(int col=0;col<params[0].length;col++)
			{
				char a='a';
				a+=col;
				String colName=""+a;
			
				String name=colName+(row+1);
				AParam p=new AParam(name,row,col);
				// Edits go to changeListener, which acts only on lost focus.
				p.setWatchAllChanges(changeListener);
				p.sweepParam=null;
				p.setRatio(.999);
			
				fakeCB.getTheParamList().addParam(p);
				params[row][col]=p;
			
				add(p);
			}
		}
	}
	
	public SpreadSheetDialog(Window inside)
	{
		super(inside, "SpreadSheet");
		
		self=this;
		
		// Null layout, so layOut places everything itself through Fitters.
		getContentPane().setLayout(null);
		
		buildSpreadSheet();

		addComponentListener(new ComponentAdapter()
		{
			public void componentResized(ComponentEvent e)
			{
				layOut();
			}
		});

		int fs=PreferencesMenu.getDialogFontSize();

		// The starting window is 2.5 cells wide and 20 rows high; a font of 12 gives 210 by 360.
		Dimension dim=new Dimension((int)(fs*scalex*2.5),(int)(fs*scaley*20));
			
		setSize(dim);
		
		layOut();
		
		getContentPane().setBackground(Color.WHITE);
	}
	
	public void popup()
	{
		setVisible(true);
	}
	
	public String toXMLLikeWorker()
	{
		// Stored so that a restore can reopen the dialog.
		boolean wasVisible=isShowing()&&isVisible();
		
		String rval="";
		
		// Writes the parameters, then the geometry and visibility, all wrapped in a SPREADSHEET
		// tag.
		rval=XMLLike.encapsulate("parameters",fakeCB.getTheParamList().toString());
		
		rval+=XMLLike.encapsulate("w",getWidth());
		rval+=XMLLike.encapsulate("h",getHeight());
		rval+=XMLLike.encapsulate("x",getX());
		rval+=XMLLike.encapsulate("y",getY());
		rval+=XMLLike.encapsulate("wasVisible",wasVisible);
		
		return(XMLLike.encapsulate(SPREADSHEET, rval));
	}
	
	public static String toXMLLike()
	{
		if(self!=null) return(self.toXMLLikeWorker());
		return("");
	}
	
	public boolean fromXMLLikeWorker(XMLLike xmlLike)
	{			
		// The grid is rebuilt before the saved parameters are read into it.
		clear();
		
		boolean wasVisible=false;

		xmlLike.takeTagIf(SPREADSHEET);
		
		int x=0;
		int y=0;
		int w=0;
		int h=0;
		
		while(xmlLike.continueUntilEnd(SPREADSHEET))
		{
			if(xmlLike.takeEntityIf("x"))
			{
				x=xmlLike.getInteger();
			}
			else if(xmlLike.takeEntityIf("y"))
			{
				y=xmlLike.getInteger();
			}
			else if(xmlLike.takeEntityIf("w"))
			{
				w=xmlLike.getInteger();
			}
			else if(xmlLike.takeEntityIf("h"))
			{
				h=xmlLike.getInteger();
			}
			else if(xmlLike.takeEntityIf("wasVisible"))
			{
				wasVisible=xmlLike.getBoolean();
			}
			else if(xmlLike.takeTagIf("parameters"))
				fakeCB.getTheParamList().fromXMLLike(xmlLike,"parameters");
			else
				xmlLike.discardEntity();
		}

		// Geometry fields missing from the input stay 0.
		setSize(w,h);
		setLocation(x,y);
		
		layOut();
		
		if(wasVisible)
			popup();
		
		return(true);
	}
	
	public static boolean fromXMLLike(XMLLike xmlLike)
	{
		if(self==null)
		{
			// With no dialog the section is still consumed so the reader stays in step, and false
			// is returned.
			while(xmlLike.continueUntilEnd(SPREADSHEET))
				xmlLike.discardEntity();
			return(false);
		}
		
		return(self.fromXMLLikeWorker(xmlLike));
	}
	
	public static SpreadSheetDialog getInstance()
	{
		return(self);
	}
	
	void setVisibleWorker(boolean t)
	{
		super.setVisible(t);
	}
	
	public void reveal(boolean t)
	{
		// Acts on self, not on this.
		if(self==null) return;
		
		self.setVisible(t);
	}
	
	public static void main(String... args)
	{
		// Stand-alone run with no owner window; it sleeps ten seconds before main returns.
		SpreadSheetDialog dialog=new SpreadSheetDialog(null);
		
		dialog.reveal(true);

		AnalyzeEnv.setLoading(false);
		
		MyExecuteLater.safeSleep(10000);
	}
	
	public void doClear()
	{
		// Rebuilding drops every cell's content, and the new components then have to be placed.
		buildSpreadSheet();
		layOut();
	}
	
	public static void clear()
	{
		if(self!=null)
			self.doClear();
	}
}
