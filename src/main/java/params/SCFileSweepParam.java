/*
 * Sweeps a circuit over the points of an impedance or Touchstone data file whose path is held by
 * the parameter returned by sweepFor(). setTheFile reads the file under a shared lock, using the
 * Touchstone reader for s2p, s3p and s4p extensions and the impedance reader otherwise, and
 * derives the other representation from the one read. impedancesData keeps the last successful
 * read and newImpedances the latest attempt; colorButtons compares them to show white, red or
 * yellow. To sweep, initSweep fills valuesToSweep and saves the operating frequency,
 * setNumPointsToSweep picks a fractional step, and peekValue walks the points, setting the
 * operating MHz at each one and restoring it when the end is passed. poll reloads, substitutes or
 * marks the file gone according to FileReloadState.
 */
package params;

import jalnobex.Complex;
import jalnobex.FileStuff;
import jalnobex.GBL;
import jalnobex.Impedances;
import jalnobex.ScatterGun;
import jalnobex.ScatteringParameters;

import analyze.AnalyzeEnv;

import components.ComponentBase;

import interfaces.Holder;

import interp.Dictionary;

import java.awt.Color;
import java.awt.Dimension;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import lists.ComplexListList;

import parameters.Fitters;
import parameters.SCParamCallBack;
import parameters.SmithButton;
import parameters.ValueOfPair;
import parameters.WeakActionListener;

import storage.Storage;

import utilities.FileReloadState;
import utilities.HasDropTarget;
import utilities.MyDropTargetListener;
import utilities.S;
import utilities.XMLLike;

public class SCFileSweepParam extends SCSweepParam implements HasDropTarget {
	static final S myS = new S();
	/**
	 * The last data that loaded successfully; a failed read never replaces it.
	 */
	public Impedances impedancesData;

	/**
	 * The result of the most recent read attempt, set to null when a read fails or the file is
	 * reported gone.
	 */
	public Impedances newImpedances;


	@Override
	public void setActiveFlag(boolean arg){
		// Both point lists are emptied on any change of the flag, so the next sweep has to rebuild
		// them.
		valuesToSweep.clear();
		filteredValues.clear();
		// The warning appears only when turning on without data outside of loading; while loading
		// the request is silently refused.
		if(arg && impedancesData==null && !AnalyzeEnv.getLoading()) {
			GBL.doDialog("WARNING: no impedance data available");
		}
		// The sweep cannot be active without data, whatever was asked for.
		arg = arg && impedancesData!=null;
		if(arg != sweepButton.getValue().equalsIgnoreCase("y")){
			String val = arg?"y":"n";
			sweepButton.setValue(val);
		}
	}

	@Override
	public boolean activeSweep() {return	true;}

	@Override
	public boolean getActiveFlag(){
		String val = sweepButton.getValue();
		// Active only when the parameter is listed and the sweep button reads "y", in any case.
		if(getListed() && val.equalsIgnoreCase("y")){
			return true;
		}
		return false;
	}

	boolean amActive;
	public ScatteringParameters scatterings;

	{
		amActive = false;
	}
	public SmithButton sweepButton = new SmithButton("n");

	public SmithButton fileButton;
	public SmithButton clrButton;

	public String getFileButtonText() { return fileButton.getWorkingValue();	}

	// reads the selected file
	private void readImpedances(String name) {
		// This takes a shared lock over the whole file and waits until it is granted. The
		// resources close in reverse order, so the lock is released before the channel. A missing
		// or unreadable file keeps the loaded data, shown yellow as after a failed read.
		try (FileInputStream fw = new FileInputStream(name);
			 FileChannel channel = fw.getChannel();
			 FileLock lock = channel.lock(0,Long.MAX_VALUE,true))
			/* lock is automatically released*/ {
			safeReadImpedances(name);
		} catch (IOException e) {
			newImpedances = null;
		}
		// Channel and file will be closed automatically
	}

	// Gets the Big Story on which type of file it is
	private void safeReadImpedances(String name) {
		// Cleared first, so the early return for names containing ']' leaves no stale scatterings,
		// while newImpedances and the colors stay as they were.
		this.scatterings = null;
		if(name.indexOf("]")>0) {
			return; // names containing ']' are not read
		}

		// The extension test ignores case, so "ant.S2P" is read as a Touchstone file.
		if(		"s2p".equalsIgnoreCase(FileStuff.getExtension(name)) ||
				"s3p".equalsIgnoreCase(FileStuff.getExtension(name)) ||
				"s4p".equalsIgnoreCase(FileStuff.getExtension(name))   ) {
			// s2p s3p s4p --> S
			try {
				// Reader exceptions are swallowed; a null result below stands for any failure.
				scatterings = FileStuff.readTouchstoneFile(FileStuff.Errors.REPORT, name);
			} catch (Exception e) {
			}
			if(scatterings != null){
				// Each branch derives the other representation so scatterings and impedances
				// describe the same file.
				newImpedances = scatterings.getImpedances();
			} else {
				newImpedances = null;
			}
		}  else { // other --> impedances file
			try {
				newImpedances = FileStuff.readImpedancesFile(FileStuff.Errors.REPORT, name);
			} catch (Exception e) {
			}
			if(newImpedances != null){
				scatterings = newImpedances.getScatterings();
			} else {
				scatterings = null;
			}
		}
		if(newImpedances != null) {
			// Only a successful read replaces the loaded data; after a failure the old data stays
			// and the mismatch shows yellow.
			impedancesData = newImpedances;		// success!  update flags
			GBL.thePreferencesMenu.setLastImpedanceFileName(name);
			double lower = impedancesData.getLowestFreq();
			double upper = impedancesData.getHighestFreq();
			double MHz = GBL.getOperatingMHz();
			// For a file covering 10 to 30 MHz and an operating frequency of 50, the midpoint 20
			// is offered; the generator's frequency is updated without informing listeners.
			if( MHz < lower || upper < MHz) {
				double mid = (lower+upper)/2;
				// see if the user wants to jump there
				boolean change = true;
				// While loading there is no question, and the frequency is moved to the midpoint.
				if(!AnalyzeEnv.getLoading()) // don't ask while loading
					change = GBL.confirmDialog("File does not cover G.MHz = "+MHz+"\n Change it to "+mid+"?");
				if(change) {
					GBL.theGenerator.newFParam.update(new Complex(mid), false);
				}
			}
		} else {
			amActive = false;
		}
		updateComponent();
	}

	/**
	 * Colors the buttons if this parameter belongs to a component.
	 */
	public void updateComponent() {
		// Buttons are recolored only when a holding component is found; otherwise an error is
		// logged.
		ComponentBase cb = holder.findHoldingCB();
		if(cb != null){
			colorButtons();
		} else {
			S.e("Couldn't find component who's buttons to color");
		}
	}


	/**
	 * Load the named file, or clear it when the name is "&lt;none&gt;".
	 * @param name -  Full name of the file.
	 */
	public void setTheFile(String name) {
		if (!name.equals("<none>")) {
			// Each load starts a fresh reload watch, and the file is read under the name the watch
			// reports.
			fileReloadState = new FileReloadState(name);
			readImpedances(fileReloadState.getFileName());
		} else {
			setActiveFlag(false);
			fileReloadState = null;
			impedancesData = null;
			scatterings = null;
			colorButtons();
		}
		// The sweeper menu is rebuilt on both paths so it reflects the new file state.
		GBL.theSweeperMenu.doRebuild();
		updateComponent();
	}

	/**
	 * Is called when the value of the file name is changed.
	 * Calls setTheFile() to do the real work.
	 */
	public SCParamCallBack fileAction = new SCParamCallBack() {
		@Override
		public Object cb(SCSimpleParam param) {
			SCFileSweepParam.this.setTheFile(param.asText());
			return null;
		}
	};

	public void colorButtons() {

		Color color = Color.WHITE;
		// White for no file or a name containing ']', red when nothing loaded, yellow when the
		// latest read differs from the loaded data, otherwise white.
		if(   sweepFor().asText().equals("<none>") ) {
			color = Color.WHITE;
		} else if (sweepFor().asText().indexOf("]") >= 0) {
			color = Color.WHITE;
		} else if(impedancesData == null) 				color = Color.RED;
		else if(newImpedances != impedancesData) {
			String name = sweepFor().asText();
			if(name.indexOf("]") < 0)
					color = Color.YELLOW;
		}
		sweepFor().setBackground(color);
		fileButton.setFillColor(color);
		// The file button mirrors the full path held by the file-name parameter.
		fileButton.setValue(sweepFor().asText());
		GBL.updateChart("File Sweep consistency");
		GBL.paintThis(this);
	}

	public Color getColor() {
		return fileButton.getFillColor();
	}

	public void setColor(Color c) {
		sweepFor().setBackground(c);
		fileButton.setFillColor(c);
	}

	public void clearFile() {
		impedancesData = null;
		// impedancesData is cleared before the informing update, and the reload watch is dropped
		// afterwards.
		sweepFor().update("<none>", true);
		updateComponent();
		fileReloadState = null;
	}

	FileReloadState	fileReloadState = null;

	public void poll() {
		if(fileReloadState == null){
			return;
		}
		// recover and Nop do nothing, substitute switches to an alternate name, Reload rereads the
		// current path, and Gone nulls newImpedances so loaded data shows yellow.
		String action = fileReloadState.poll();
		if(action.equals("recover")) 		return;
		 if(action.equals("substitute"))  {
		 	String alt = fileReloadState.findAlternate(false);
			sweepFor().update(alt, true);
			return;
		}
		 if(action.equals("Nop")) 	return;
		 if(action.equals("Reload")){
			readImpedances( sweepFor().asText() );
			return;
		 }
		 if(action.equals("Gone")) {
			 newImpedances = null;
			 updateComponent();
			 return;
		 }
		 System.out.println("SCFileSweepParam: Import: weird poll answer:"  + action);
	}

	public Complex getValue(Complex ifNone) {
		Complex rval;
		if(impedancesData != null) {
			// The impedance at the current operating frequency, with ExtrapWarn mode when that
			// frequency lies outside the file's range.
			rval = impedancesData.findImpedance(GBL.getOperatingMHz(),Impedances.Mode.ExtrapWarn).getZ();
		} else {
			rval = ifNone;
		}
		return rval;
	}

	@Override
	public void layOut() {
		Dimension grid = ScatterGun.getGrid();
		grid.height = 1;		// row height
		// One grid row: file button in columns 0 to 10, clr in 10 to 12, label from 12, sweep
		// button from 16.
		Fitters.placeAtInGrid(fileButton, 0.0, 0, grid, getSize(),10, 1);
		Fitters.placeAtInGrid(clrButton, 10, 0, grid, getSize(), 2.0, 1);
		Fitters.placeAtInGrid(nameLabel, 12, 0, grid, getSize(),3.9, 1);
		Fitters.placeAtInGrid(sweepButton, 16, 0, grid, getSize(), 1.9, 1);
		// Shrinking the clr and file buttons after placing them leaves small gaps, e.g. a
		// 100-pixel clr button becomes 90.
		clrButton.setSize( (int) (0.9 * clrButton.getWidth()), clrButton.getHeight());
		fileButton.setSize((int) (0.985 * fileButton.getWidth()), fileButton.getHeight());
		GBL.paintThis(this);
	}

	@Override
	public void setFrom(double from){
		// The range comes from the file, so setFrom, setTo and setNumPoints only print a message.
		System.out.println("SCFileSweepParam setFrom called!");
	}
	@Override
	public void setTo(double to){
		System.out.println("SCFileSweepParam setTo called!");
	}

	@Override
	public void setNumPoints(double numPoints){
		System.out.println("SCFileSweepParam setnumPoints called!");
	}

	 WeakActionListener fileButtonActionListener = (t,e) -> {
			// A click on the file button is forwarded to the file-name parameter's own action
			// handler.
			sweepFor().actionPerformed(e);
	};


	@Override
	public void whenDeleted(){
			// left blank
	}

	/**
	 * Used inside sweepButtonAction to pass this sweep to setExclusive.
	 */
	SCSweepParam upperThis = this;

	public SCFileSweepParam(Holder h) {
		super(h, "fileSweepParam");

		// Set to accept drops
		MyDropTargetListener dtl = new MyDropTargetListener(sweepFor(), this);
		dtl.setBorderCrossingHandler((c) -> paramHighlight(c));

		fileButton = new SmithButton("<none>");
		add(fileButton);
		fileButton.addActionListener(fileButtonActionListener);
		fileButton.setNumChars(25);

		clrButton = new SmithButton("clr");
		add(clrButton);
		clrButton.setF(false);
		clrButton.addActionListener(clearAction);
		// Called before the sweep button is added; since no data is loaded yet, it starts
		// inactive.
		setActiveFlag(false);
		add(sweepButton);
		sweepButton.setF(true);
		sweepButton.addActionListener(sweepButtonAction);

	}

	WeakActionListener clearAction = (t,e) ->
			clearFile();

	WeakActionListener sweepButtonAction = (t,ae) ->  {
		// The flag is read again after toggling because setActiveFlag refuses activation when no
		// data is loaded.
		boolean am = getActiveFlag();
			setActiveFlag( !am);
			am = getActiveFlag();
			if(am) {
				// Only a sweep that really became active is made exclusive in the scatter gun.
				GBL.theScatterGun.setExclusive(upperThis);
			}
			GBL.updateChart("File Sweep sweep button");
	};

	boolean lastHighlight = false;

	 void paramHighlight(boolean yes) {
		// Green on entering and restored colors on leaving; lastHighlight keeps repeated calls
		// with the same value from repainting over again.
		if (lastHighlight && !yes) {
			colorButtons();
		} else if (!lastHighlight & yes) {
			sweepFor().setBackground(Color.GREEN);
		}
		lastHighlight = yes;
		GBL.paintThis(sweepFor());
	}

	@Override
	public String toString(){
		String rval = "";
		// Only the active and listed flags are saved; the path is not part of this text.
		rval += XMLLike.encapsulate("active", getActiveFlag());
		rval += XMLLike.encapsulate("listed", getListed());
		rval = XMLLike.encapsulate("sweepParam", rval);
		return rval;
	}

	@Override
	public void setDefaultRange() {
	}

	@Override
	public boolean fromXMLLike(XMLLike xmlLike) {
		// Stored impedancesData and scatteringsData entries are skipped, and active is refused if
		// no file has been loaded yet.
		while(xmlLike.continueUntilEnd("sweepParam")){
			if(xmlLike.takeEntityIf("active")){
				boolean active = "true".equalsIgnoreCase(xmlLike.getEscapedTextString());
				setActiveFlag(active);
			} else if(xmlLike.takeEntityIf("listed")) {
				setListed("true".equalsIgnoreCase(xmlLike.getEscapedTextString()));

			} else if("impedancesData".equals(xmlLike.peekName())){
				xmlLike.discardEntity();

			} else if("scatteringsData".equals(xmlLike.peekName())){
				xmlLike.discardEntity();

			} else {
				xmlLike.discardEntity();
			}
		}
		return true;
	}

	@Override
	public void setVisible(boolean visible) {
		System.out.println("SWEEPER VISIBILITY!");
	}

	public ComplexListList getFileData() {
		// Touchstone scatterings take precedence; with no data an empty list is returned.
		if(scatterings != null){
			return scatterings.getFileData();
		}
		if(impedancesData == null) {
			return new ComplexListList();
		}
		return impedancesData.getFileData();
	}


	@Override
	public int getNumPointsToSweep(){
		if(impedancesData != null) {
			// initSweep also resets the index and clears the swept values, so calling this during
			// a sweep restarts it.
			initSweep(); // VERY expensive!
			int cnt = impedancesData.getSize();
			// At least 1 whenever data is loaded, and 0 when none is.
			return Math.max(1, cnt);
		}
		return 0;
	}

	/**
	 * Tells how many values of our parameter have been swept.
	 *
	 * @return size
	 */
	@Override
	public int getNumPointsSwept(){
		return sweptValues.size();
	}

	@Override
	public double getLeftVal() {
		if(impedancesData != null) {
			return impedancesData.getLowestFreq();
		}
		// With no data, both ends of the range report 1.0.
		return 1.0;
	}

	@Override
	public double getRightVal() {
		if(impedancesData != null) {
			return impedancesData.getHighestFreq();
		}
		return 1.0;
	}

	@Override
	public SCSimpleParam seekFocus() {
		return null;
	}

	double oldOperatingMHz = 1.0;

	int numDataPoints;

	double index;
	double increment;

	@Override
	public int setNumPointsToSweep(int num) {
		// step through the file's values so that num points are taken
		if(num<2) num = 2;
		// Needs valuesToSweep filled by initSweep; with 101 values and num 11 the step is 100/10 =
		// 10, visiting indices 0, 10 and so on up to 100.
		double tmp = valuesToSweep.size()-1;
		increment = tmp/(num-1);
		filter(valuesToSweep, increment);
		return num;
	}

	@Override
	public void clearWarnings() {
	}

	void stuffValuesToSweep(){
		valuesToSweep.clear();
		if(impedancesData == null){
			return;
		}
		for (int i = 0; i < impedancesData.getSize(); i++) {
			// Each point's value is the first stamped parameter-value pair of the matching entry
			// in the data path.
			valuesToSweep.add(impedancesData.getPath().get(i).stampedParamValuePairs[0].vOfPOf());
		}
	}
	// The parameter-specific implementations:
	@Override
	public void initSweep() {
		valuesToSweep.clear();
		if(impedancesData == null){
			numDataPoints = 0;
			index = 0;
			return;
		}
		stuffValuesToSweep();
		sweptValues.clear();
		// Saved so peekValue can restore the operating frequency when the sweep ends.
		oldOperatingMHz = GBL.getOperatingMHz();
		index = 0;
	}

	@Override
	public ValueOfPair peekValue() {
		if(impedancesData == null){ return null; }
		// The fractional index is rounded, so a step of 2.5 visits 0, 3, 5, 8 and so on.
		int sel = (int) Math.round(index);
		if( sel >= impedancesData.getSize() ) {
			// Done processing value range
			GBL.setOperatingMHz(oldOperatingMHz, nameLabel.getValue());
			return null;
		}
		ValueOfPair val = null;
		try {
			val = impedancesData.getPath().get(sel).stampedParamValuePairs[0].vOfPOf();
		} catch (IndexOutOfBoundsException e) {
			impedancesData.getPath().get(sel).stampedParamValuePairs[0].vOfPOf();
		}
		// The real part of the value becomes the operating MHz, and the holding parameter gets the
		// value without informing listeners.
		GBL.setOperatingMHz(val.value.real(), nameLabel.getValue());
		sweptValues.add(val);
		findHoldingParam().update(val.value, false);
		index += increment;
		return val;
	}

	@Override
	public boolean amUsing(){
		if(impedancesData != null) {
			return true;
		}
		return false;
	}

	/**
	 * Handles things dragged and dropped onto the tab for this parameter
	 * @param dtl - drop target, has a lot of info about the source
	 * @return - true if target is consumed, false otherwise
	 */
	 @Override
	public boolean  dropToTarget(MyDropTargetListener dtl){
		String delivery = dtl.getDelivery();
		// A drop with no delivery leaves everything unchanged and is not consumed.
		if(delivery == null) return false; // fail!
		// The path is shown in the file-name parameter, and then setTheFile loads it directly.
		sweepFor().update(delivery, true);
		setTheFile(delivery);
		return true;
	}
	/**
	 * Takes a file name to import and loads it.
	 */
	public boolean deliverImport(String name) {
		sweepFor().update(name, true);
		setTheFile(name);
		return true;
	}

	@Override
	public Dictionary getSweepInfoOf() {
		Dictionary d = new Dictionary();
		// type is fixed as "file"; active and listed can be read and written; points, from and to
		// are read-only, and points runs the expensive initSweep.
		d.add(Storage.makeDerived(null, "type", (e)-> "file"));
		d.add(Storage.makeDerived(null, "active",
				(e)-> new Complex(getActiveFlag()),
				(e,v)-> setActiveFlag(e, v)
				));
		d.add(Storage.makeDerived(null, "listed",
				(e)-> new Complex(getListed()),
				(e,v)-> setListed(e, v)
				));
		d.add(Storage.makeDerived(null, "points", (e)-> new Complex(this.getNumPointsToSweep() )));
		d.add(Storage.makeDerived(null, "from", (e)-> new Complex(this.getLeftVal() )));
		d.add(Storage.makeDerived(null, "to", (e)-> new Complex(this.getRightVal() )));
		d.add(Storage.makeDerived(null, "rawValuesToSweep", (e)-> {
			// Filled on demand when empty, so the list can be asked for without starting a sweep.
			if(valuesToSweep.size() == 0){
				stuffValuesToSweep();
			}
			return makeValuesArray(valuesToSweep);
		} ));
		d.add(Storage.makeDerived(null, "filteredValuesToSweep", (e)-> {
			if(filteredValues.size() == 0){
				stuffValuesToSweep();
				// The filtered list is rebuilt from the raw values with a step of 1.0.
				filter(valuesToSweep,1.0);
			}
			return makeValuesArray(filteredValues);
		} ));


		return d;
	}

	public Object getTheFile() {
		if(fileReloadState != null)
			return fileReloadState.getFileName();
		return null;
	}

	public String getFileName() {
		String name = "<none>";
		if (fileReloadState != null) {
			name = fileReloadState.getFileName();
		}
		return name;
	}
}
