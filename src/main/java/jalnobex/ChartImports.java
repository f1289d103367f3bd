/*
 * Keeps a list of impedance files shown as coloured labels on the Smith chart panel, loaded from
 * disk, from saved records, by drag and drop or from the file chooser. Each Import reads its file
 * into Impedances and, when linked, joins the static imports list and the panel; it then takes a
 * colour from a six-colour wheel and exposes its name, colour and slash state through a
 * Dictionary. A one-second Swing timer polls each visible import so that changed files are
 * reloaded and vanished ones are removed. The static list and the static singleton, which points
 * at the most recently constructed panel, are shared state; ensureImport, clear and
 * setIndividualVisibility need a panel to have been built.
 */
package jalnobex;

import interp.Dictionary;
import interp.ICode;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.Timer;

import myFileChooser.MyFileChooser;

import evbeBex.PenColor;
import evbeBex.EvbeBex;

import misaNex.VI;

import utilities.FileExportTransferHandler;
import utilities.FileReloadState;
import utilities.LassoedText;
import utilities.MyExecuteLater;
import utilities.Resizable;
import universe.Log;
import utilities.S;
import utilities.WarningFrame;
import utilities.XMLLike;

/**
 * Display a set of impedance files on the
 * Smith Chart.
 */
public class ChartImports extends Resizable
implements ActionListener
{
	
	boolean doX = false;
	
	Log log = new Log();
	
	/**
	 * Stores the flag and asks for a repaint of this panel.
	 */
	public void setXFlag(boolean b)
	{
		doX = b;
		GBL.paintThis(this);
	}

	/**
	 * recolor assigns these in list order and starts over after the sixth.
	 */
	Color[] theColorWheel = new Color[]{
		Color.BLUE,Color.MAGENTA,Color.RED,Color.ORANGE,Color.GREEN,Color.BLACK,
	};
	
	/**
	 * Static and shared by every instance and by the static helpers; list order fixes both colour
	 * and vertical position.
	 */
	static ArrayList<Import>imports = new ArrayList<Import>();
	
	Timer timer;
	
	/**
	 * A (probably) already exist
	 * import wanted and we have 
	 * one, return ours.
	 * To make all _that_ work,
	 * be a singleton
	 */
	static public Import ensureImport(String path)
	{
		// Yields null until some ChartImports has been constructed.
		if (singleton == null)
			return null;
		
		// The Import constructor locks imports again, which Java's reentrant monitors allow on the
		// same thread.
		synchronized(imports) {
			for(Import imp : imports)
			{
				if (path.equals(imp.fileName))
					return imp;
			}

			// With linkIt true the constructor adds itself to the list, unless its file reads as
			// empty, in which case the returned Import is not listed.
			Import rval = singleton.new Import(path,true);
			singleton.layOut();
			GBL.updateChart("ChartImports add");
			GBL.paintThis(singleton);				
			return rval;
		}
	}
	
	/**
	 * Does nothing when the requested visibility is already in effect.
	 */
	@Override
	public void setVisible(boolean b) {
		if (super.isVisible() == b)
			return;
		
		super.setVisible(b);
	}

	@Override
	public void layOut() 
	{
		// Row pitch is five quarters of the dialog font height, and fonts under 5 are treated as
		// 15; at 12 points the pitch is 15, so the rows sit at y = 15, 30, 45, and hidden imports
		// take no row.
		int fh = PreferencesMenu.getDialogFont().getSize();
		if (fh < 5)
			fh = 15;
		int pitch = (fh*5)/4;
		int y = pitch;
		for(Import imp : imports)
		{
			if (!imp.isVisible())
				continue;
			
			imp.setLocation(2,y);
			imp.setFont(PreferencesMenu.getDialogFont());
			y += pitch;
			imp.repaint();
		}
		GBL.paintThis(this);
	}
	
	public void setSize(Dimension d)
	{
		setSize(d.width,d.height);
	}
	
	public void setSize(int w, int h)
	{
		super.setSize(w,h);
	}
	
	

	static S myS = new S();

	/**
	 * Both are set by every constructor to the newest panel; the static methods reach the panel
	 * through theseImports.
	 */
	static ChartImports singleton, theseImports;
	
	public ChartImports(String name) 
	{
		super(name);
		singleton = this;
		theseImports = this;
		
		// The timer fires on the Swing event thread once a second and drives polling of the
		// imports.
		timer = new Timer(1000,
				new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				timerFired();
			}
		});
		timer.setDelay(1000);
		timer.start();
		
		// Relays out the rows whenever the panel is resized.
		this.addComponentListener(new ComponentListener() {
			public void componentShown(ComponentEvent event) {}
			public void componentResized(ComponentEvent event) {
				layOut();
			}
			public void componentMoved(ComponentEvent event) {}
			public void componentHidden(ComponentEvent event) {}				
		});
	}

	@Override
	public String toString()
	{
		String rval = "";
		// The crossedOut and color entities are written after each import tag rather than inside
		// it, and fromXMLLike applies them to the import read just before; color is written only
		// when a preferred colour is set.
		for(Import imp : imports)
		{
			String entry = "";
			String fileName = SimNEC.relativePath(XMLLike.escape(imp.fileName));
			entry += XMLLike.encapsulate("name",fileName);
			rval += XMLLike.encapsulate("import",entry);
			if (imp.slashedP())
				rval += XMLLike.encapsulate("crossedOut",true);
			if (imp.preferredColor != null)
				rval += XMLLike.encapsulate("color",imp.getColor().getRGB());
		}
		return XMLLike.encapsulate("CHARTIMPORTS",rval);
	}

	/**
	 * Clears existing imports first, and always returns true; lastImport tracks the import created
	 * most recently from an import tag, so that the following color or crossedOut entities apply
	 * to it.
	 */
	public boolean fromXMLLike(XMLLike xmlLike)
	{
		Import lastImport = null;
		clear();
		while (xmlLike.continueUntilEnd("CHARTIMPORTS"))
		{
			if (xmlLike.takeTagIf("import"))
			{
				while (xmlLike.continueUntilEnd("import"))
				{
					if (xmlLike.takeEntityIf("name"))
					{
						String fileName = xmlLike.getEscapedTextString();
						fileName = SimNEC.absolutePath(fileName);
						lastImport = new Import(fileName,true);
						continue;
					}
					xmlLike.discardEntity();
				}
				continue;
			}
			if (xmlLike.takeEntityIf("color"))
			{
				if (lastImport != null)
				{
					// The integer is a packed RGB value, matching getRGB in toString; the
					// preferred colour is set first so that setColor keeps it.
					Color c = new Color(xmlLike.getInteger());
					lastImport.setPreferredColor(c);
					lastImport.setColor(c);
				}
				continue;
			}
			if (xmlLike.takeEntityIf("crossedOut"))
			{
				if (lastImport != null)
					lastImport.setSlash(true);
				continue;
			}
			// a name outside of an import tag
			if (xmlLike.takeEntityIf("name"))
			{
				String fileName = xmlLike.getEscapedTextString();
				fileName = SimNEC.absolutePath(fileName);
				new Import(fileName,true);
				continue;
			}
			xmlLike.discardEntity();
		}
		return true;
	}

	public Impedances getImpedancesOf(Import imp)
	{
		return imp.impedances;
	}

	/**
	 * One file shown as a label, whose displayed text is the file's base name.
	 */
	public class Import extends LassoedText {
		
		Import thisImport;
		
		/**
		 * Holds the name, color and slash getters and setters; getImports returns these
		 * dictionaries.
		 */
		Dictionary d = new Dictionary();
		
		public String fileName;
		Impedances impedances;
		FileReloadState fileReloadState;
		int locationWhenTaken = 0;
		Color preferredColor = null;
		
		public Import clone()
		{
			Import rval = new Import(fileName,false);
			rval.setSize(this.getSize());
			return rval;
		}

		
		/**
		 * Shown only when normal is true and hidden is false; hide(boolean) and setVisible each
		 * change one flag and reapply both.
		 */
		boolean hidden = false;  // hidden via hide()
		boolean normal = true;   // normally yes!
		
		// this more-specifically controls visibility
		public void hide(boolean h)
		{
			if (hidden == h)
				return;
			hidden = h;
			super.setVisible(normal && !hidden); 
		}
		
		public void setVisible(boolean n)
		{
			if (normal == n)
				return;
			normal = n;
			super.setVisible(normal && !hidden);
		}
		
		public boolean isWave()
		{
			if (  (impedances == null)||
				  (!impedances.isWave()))
				return false;
			else
				return true;
		}
		
		/**
		 * An unreadable file only adds a warning and returns early, before linking, layout, the
		 * transfer handler and the Dictionary are set up.
		 */
		public Import(String path, boolean linkIt) {
			super(new File(path).getName());
			thisImport = this;
			
			fileName = path;
			
			fileReloadState = new FileReloadState(path);
			
			impedances = FileStuff.readImpedancesFile(FileStuff.Errors.REPORT,path);
			if (impedances == null)
			{
				WarningFrame.addWarn("Import file:"+ path, " Seems Empty");
				return;
				}
			
			impedances.ensureZArray();
			impedances.setName(path);

			
			synchronized(imports) {
				// any imports already with that name?
				// then leave with a dialog
				if (linkIt)
				{
					// A path that is already listed produces a dialog and leaves this import out
					// of the list.
					for(Import imp : imports)
					{
						if (path.equals(imp.fileName))
						{
							GBL.doDialog("File already being shown:" + path);
							return;
						}
					}
	
					forced = true;
					imports.add(this);
					theseImports.add(this);
				}
			}

			ChartImports.this.recolor();
			
			GBL.updateChart("ChartImports 1");
			
			File file = new File(fileName);
			// Lets the label be dragged out as its file; onDone only logs when the transfer
			// completes.
			FileExportTransferHandler fth = new FileExportTransferHandler(
					this,
					this,
		    		file,
		    		onDone);
		
			setTransferHandler(fth);
			ChartImports.this.layOut();
			GBL.paintThis(this);
			
			d.add(
					"name",
					e->{
						return fileName;
					});
			
			d.add(
					"color", 
					(e)->{
						return PenColor.getColorDictionary(getColor());
					},
					(e,v)->{
						if (!(v instanceof Dictionary))
							ICode.error(null, "Attempt to set "+fileName+" color to:"+v);
						PenColor c = EvbeBex.parseColor(e,null,(Dictionary)v);
						if (c != null)
							setColor(c.getColor());
						return v;
					});	
			
			d.add(
					"slash",
					e->{
						return new Complex(slashedP());
					},
					(e,v)->{
						// The slash is cleared by Complex.ZERO, the string "no" or null, and any
						// other value sets it; a Complex one, for example, sets it.
						boolean f = (Complex.ZERO.equals(v)) || "no".equals(v)|| (v == null);
						setSlash(!f);
						return v;
					});
		
			// Queued through MyExecuteLater, so the layout runs again after the current work is
			// done.
			MyExecuteLater.later("new import",()-> ChartImports.this.layOut());
								
		}
		
		ActionListener onDone = e->S.p("transfer of ",fileName,"done");
		
		public void setOperatingPoint() {
			
			
		}
		
		public void setHighlight(boolean val)
		{
			setBox(val);
		}
		public boolean getHighlighted()
		{
			return boxedP();
		}
		
		/**
		 * Hidden imports are not polled. A "Reload" answer replaces impedances only if the file
		 * reads successfully; "Gone" removes this import, and any answer other than "Nop" updates
		 * the chart.
		 */
		public void poll()
		{
			if (!isVisible())
				return;
			
			String action = fileReloadState.poll();
			if (action.equals("Nop"))
				return;
			
			if (action.equals("Reload"))
			{
				Impedances reloaded = FileStuff.readImpedancesFile(FileStuff.Errors.REPORT,this.fileName);
				if (reloaded != null)
				{
					reloaded.ensureZArray();
					reloaded.setName(this.fileName);
					impedances = reloaded;
				}
			}
			else if (action.equals("Gone"))
			{
				ChartImports.this.removeImp(this);
			}
			else 
			{
				// Trouble
				System.out.println("ChartImports: " +
				"Import: weird poll answer"
				+action);
			}
			
			GBL.updateChart("ChartImports");
		}
		

		public String toString() {
			return (new StringBuilder())
			.append("ChartImports" + '$')
			.append("Import")
			.append(":")
			.append(fileName)
			.toString();
		}
	

		public boolean setVisibility(boolean b) {
			// XOR is true only when the request differs from the current state: a visible import
			// asked to be visible returns false and is left alone.
			boolean change = b ^ isVisible();
			if (change)
				setVisible(b);
			return change;
		}

		public void setPreferredColor(Color c) {
			preferredColor = c;
			GBL.paintThis(this);
		}
		@Override
		public void setColor(Color c) {
			// A preferred colour overrides any colour passed in, so recolor cannot replace a
			// colour the user chose.
			if (preferredColor != null)
				super.setColor(preferredColor);
			else
				super.setColor(c);
		}


		
		public Color getColor()
		{
			if (preferredColor != null)
				return preferredColor;
			else
				return super.getColor();
		}
	}

		

	public static void recordOperatingPoints() {
		for(Import imp : imports)
		{
			Impedances imps = imp.impedances;
			if (imps != null)
				imps.recordOperatingPoint();
		}
	}


	/**
	 * Walks a copy because removeImp changes imports; with no panel built, nothing is removed.
	 */
	public static void clear() {
		for(Import imp : new ArrayList<Import>(imports))
		{
			if (theseImports != null)
				theseImports.removeImp(imp);
		}
	}

	/**
	 * Replaces every import's operatingPoints with an empty array sized to the generator's
	 * frequency count, discarding earlier points.
	 */
	public static void setOperatingPointsSize() {
		
		Complex[] frequencies = GBL.theGenerator.getFrequencyArray();
		int length = frequencies.length;
		
		for(Import imp : imports)
		{
			Impedances imps = imp.impedances;
			if (imps != null)
				imps.operatingPoints = new VI[length];
		}
		
	}

	public static void hideAll(boolean h)
	{
		for(Import imp : imports)
		{
			imp.hide(h);
		}
	}

	public VI findImpedance(Marker marker, String... oneOf) {
		// With no oneOf names any result type is accepted; otherwise the lookup runs only if the
		// import's resultType matches one of them.
		Import imp = findImportByName(marker.attached.name);
		// A pasted copy whose file no longer reads is listed without impedances.
		if (imp == null || imp.impedances == null)
			return null;
		Impedances impedances = imp.impedances;
		if (oneOf.length == 0)
			return impedances.findImpedance(marker.paramList,Impedances.Mode.ExtrapNoWarn);
		for(String s :oneOf)
		{
			if (s.equals(impedances.resultType))
				return impedances.findImpedance(marker.paramList,Impedances.Mode.ExtrapNoWarn);
		}
		return null;
	}

	/**
	 * Only imports with a loaded zArray qualify, and an import is added once for each kind that
	 * matches, so passing "Z" twice lists it twice.
	 */
	public static ArrayList<Import> getImportsOnChart(String... kinds)
	{
		ArrayList<Import> rval = new ArrayList<Import>();
		for(Import imprt : imports)
		{
			if ((imprt.impedances == null) || (imprt.impedances.zArray == null))
				continue;
			for(String kind : kinds)
			{
				if (imprt.impedances.resultType.equals(kind))
					rval.add(imprt);
			}
		}
		return rval;
	}

	public ChartImports.Import findImportByName(
			String fileName) {
		for(Import imp : imports)
		{
			if (imp.fileName.equals(fileName))
				return imp;
		}
		return null;
	}

	/**
	 * Highlights exactly the given import and unhighlights the rest; passing null clears every
	 * highlight.
	 */
	public void setHighlighted(ChartImports.Import which) {
		for(Import imp : imports)
		{
			imp.setHighlight(imp == which);
		}
		if (which != null)
			which.setHighlight(true);
	}

	public VI findImpedance(String name, double mhz) {
		Import imp = findImportByName(name);
		if (imp == null)
			return null;
		if (imp.impedances == null)
			return null;
		return imp.impedances.findImpedance(mhz,Impedances.Mode.ExtrapNoWarn);
	}

	public void recolor() 
	{
		int i = 0;
		for(Import imp : imports)
		{
			// The index wraps after six, so the seventh import gets BLUE again.
			Color c = theColorWheel[i++];
			imp.setColor(c);
			i %= theColorWheel.length;
		}
		
	}
	

	/**
	 * Polling is skipped while the panel is hidden; a copy is iterated because poll can remove an
	 * import.
	 */
	public void timerFired() 
	{
		/**
		 * poll imports
		 */
		if (!isVisible())
			return;
		
		synchronized(imports)
		{
			for(Import imp : new ArrayList<Import>(imports))
			{
				imp.poll();
			}
		}
	}
	
	/**
	 * Removing an import recolours and relays out the rest, so the labels after it move up one row
	 * and may change colour.
	 */
	public void removeImp(
			Import imp) 
	{
		if (imp == null)
			return;
		
		imports.remove(imp);
		theseImports.remove(imp);
		recolor();
		layOut();
		GBL.updateChart("ChartImports remove");
	}

	public ArrayList<Dictionary> getImports()
	{
		ArrayList<Dictionary> rval = new ArrayList<Dictionary>();
		
		for(Import i : imports)
		{
			rval.add(i.d);
		}
		return rval;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		addFile();
	}

	/**
	 * A non-String result from the chooser gives null; any chosen path becomes previous, the
	 * chooser's next starting point.
	 */
	public File readFileChooser() {
		Object name = MyFileChooser.showLoadDialog(MyFileChooser.title("Load or Store"),previous,"*");
		if (!(name instanceof String))
			return null;
		File file = new File((String)name);
		if (!file.canRead() || file.isDirectory())
			GBL.doDialog((new StringBuilder())
							.append("Can't open or can read file\n")
							.append(name)
							.toString());
		previous = (String) name;
		return file;
	
	}
	String previous = "";


	public void addFile() 
	{
		File chosenFile = readFileChooser();
		if (chosenFile == null)
			return;
		
		new Import(chosenFile.getAbsolutePath(),true);
		layOut();
		GBL.updateChart("ChartImports add");
		GBL.paintThis(this);
	}

	public void dragDropHandler(String name) 
	{
		new Import(name,true);
		layOut();
	}

	/**
	 * Set the visibility of the individual 
	 * imports AND the group
	 */
	public static void setIndividualVisibility()
	{
		// On round charts only imports whose result type is Z are shown; on other charts every
		// import with impedances is shown, and those without impedances are hidden. The panel is
		// shown only if at least one import is, and it is relaid out only when some visibility
		// changed.
		if (GBL.theChartControl == null)
			return;
		
		
		boolean forRound = ChartControl.showingRound(); 
		boolean change = false;
		boolean some = false;
		
		for(Import imprt : imports )
		{
			if (imprt.impedances == null)
				imprt.setVisible(false);
			/**
			 * Only show the ones that Z plots
			 * in round charts
			 */
			else if (forRound)
			{
				boolean b = isRoundType(imprt.impedances.resultType);
				change |= imprt.setVisibility(b);
				some |= b;
			}
			else
			{
				change |= imprt.setVisibility(true);
				some |= true;
			}
		}
		/**
		 * Only if visibility changed
		 */
		if (change)
		{
			theseImports.layOut();
		}
		theseImports.setVisible(some);
	}
	

	/**
	 * Yes in case z is plotted on round
	 */
	 static boolean isRoundType(String s) {
		// Exact, case-sensitive comparison with "Z"; null gives false.
		return "Z".equals(s);
	}



	public static void updateVisibility() {
		setIndividualVisibility();
		
	}

	
	public static boolean isGone(Import sought) {
		
		// Membership is by identity, so an Import for a path that is listed under a different
		// Import object still counts as gone.
		if (GBL.theImports == null)
			return true;  // no imports, so it is gone
		
		for(Import imp : imports)
		{
			if (imp == sought)
				return false;
		}
		
		return true; // not in the list, so gone
	}
	


	/**
	 * @param locationOnScreen
	 * @param removeIt true to remove the found import
	 */
	public Import findSelected(Point locationOnScreen, boolean removeIt) 
	{
		
		// When several labels contain the point, the last in list order wins; its index is
		// recorded for reinsertion, and removeIt takes it out (a null result is ignored).
		Import rval = null;
		
		for(Import imp : imports)
		{
			if (isInside(imp,locationOnScreen))
			{
				rval = imp;
				rval.locationWhenTaken = imports.indexOf(imp);
			}
		}
	
		if (removeIt)
		{
			removeImp(rval);
		}
		
		return rval;
	}


	public boolean isInside(
			JComponent what,
			Point locationOnScreen) {
		
		// Bounds are inclusive, so a 100-pixel-wide label at screen x 50 covers 50 to 149;
		// components that are not showing are rejected before getLocationOnScreen is asked.
		if (locationOnScreen == null)
			return false;
		
		if (!what.isShowing())
			return false;
		
		int x,y,minX,maxX,minY,maxY;
		x = locationOnScreen.x;
		y = locationOnScreen.y;
		
		Point whatsLoc = what.getLocationOnScreen();
		minY = whatsLoc.y;
		minX = whatsLoc.x;
		maxX = minX - 1 + what.getWidth();
		maxY = minY - 1 + what.getHeight();
		Boolean rval = 
				( minX <= x ) &&
				( x <= maxX ) &&
				( minY <= y ) &&
				( y <= maxY );
		
		return rval;
	}


	public void droppedOutsideGarbageCan(Import what) 
	{
		
		// An import whose file is already listed is not added again; otherwise it goes back into
		// the list at the index recorded by findSelected.
		if (findImportByName(what.fileName) != null)
			return;
		
		add(what);
		what.forced = true;
		if (what.locationWhenTaken >= 0)
		{
			imports.add(what.locationWhenTaken,what);
		}
		
		what.forced = true;
		what.repaint();
		
		layOut();
		recolor();
		GBL.paintThis(this);
		
	}

	
	
	/**
	 * Return the highlighted import, or its clone.
	 */
	public JComponent highlightedAction(int what) {
		
		// Acts only on the first highlighted import: -1 removes it and returns it, 1 returns a
		// clone, and any other value returns the import itself.
		for(Import imp : new ArrayList<Import>(imports))
		{
			if (imp.getHighlighted())
			{
				if (what == -1)
					removeImp(imp);   
				else if (what == 1)
					imp = imp.clone();
				GBL.paintThis(null);
				return imp;
			}
		}
		return null;
	}
}//chartImport
