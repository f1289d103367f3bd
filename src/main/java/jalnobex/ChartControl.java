/*
 * Hosts the chart area: a large chart, a small chart in the lower-left corner, a marker layer, the
 * imports panel and a save-trace button, all stacked in one resizable control. Clicking the corner
 * swaps which chart is large. Data updates are deferred: updateChart only bumps a shared counter,
 * and the next paint calls updateDataIfNecessary, which drag-tunes the circuit toward the round
 * chart's target point and then resweeps. Drag tuning needs initiateDrag to fill the static
 * parameter list first. The same class also writes Touchstone files through sweep callbacks,
 * builds bandwidth and SWR report strings, and finds the component or import that owns a swept
 * point.
 */
package jalnobex;

import analyze.AnalyzeEnv;
import analyze.Driver;

import components.ComponentBase;
import components.SmithComponent;

import interfaces.MakeMessage;

import interp.EvalPhase;
import interp.InterpException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import optimization.NelderMead;
import optimization.OptimizationException;

import parameters.ParamRange;
import parameters.ParamValuePair;
import parameters.SmithButton;
import parameters.ValueOfPair;
import parameters.WeakActionListener;

import params.Extended;
import params.SCSimpleParam;

import evbeBex.EvbeBexEnv;
import evbeBex.EvbeBexItem;

import evsaZa.LowPass;

import misaNex.ABCD;
import misaNex.SPRM;
import misaNex.VI;
import misaNex.VIArray;
import misaNex.Y;
import misaNex.Z;

import utilities.HasDropTarget;
import utilities.KeyEventHolder;
import utilities.MouseEventContainer;
import utilities.MyDropTargetListener;
import utilities.MyExecuteLater;
import utilities.PNGSupport;
import utilities.Resizable;
import utilities.S;
import utilities.TBLR;
import utilities.WarningFrame;
import utilities.XMLLike;
import utilities.XY;

public class ChartControl extends Resizable
	{
	Graphics2D g2 = null;
	int width;
	int height;
	/**
	 * Not read by any code in this class.
	 */
	int tuneDepth = 20;
	public static final String PRINTWARNING = "PRINT WARNING";
	public static final String ABORTEXECUTED = "ABORT EXECUTED";
	/**
	 * Static and shared by all instances. startSaveTrace shows it, and endSaveTrace or a press on
	 * it hides it again.
	 */
	static SmithButton saveTraceButton = new SmithButton("Select Trace To Save\nor (Here) to Cancel");

	public interface OnSweepDone
		{
		/**Callback for when a sweep is done.
		 */
		public void f();
		}
	
	/**
	 * Returns the squared distance with no square root, so it only suits comparisons; for example
	 * (0,0) to (3,4) gives 25, not 5.
	 */
	public int distanceFrom(int x, int y, int x1, int y1)
		{
		int rval = (x-x1)*(x-x1) + (y-y1)*(y-y1);
		return rval;
		}
	
	@Override
	public void layOut()
		{
		width = getWidth();
		height = getHeight();
		// Side of the largest corner square that stays outside a circle filling the control,
		// r(1-√2/2) with r half the height. For a height of 400 this is 200×0.2929, truncated to
		// 58.
		int smallChartSize = (int)(height/2.0*(1-Math.sqrt(2)/2));
		// The big chart and the marker layer both cover the whole control, so marker positions
		// line up with the big chart's pixels.
		bigChart.setSize(getSize());
		bigChart.setLocation(0,0);
		markerLayer.setSize(getSize());
		markerLayer.setLocation(0,0);
		smallChart.setSize(smallChartSize,smallChartSize-2);
		smallChart.setLocation(2, height-smallChartSize-2);
		// The button area sits exactly over the small chart, so a press anywhere on the small
		// chart lands in it and swaps the charts (see doMousePressed).
		chartButtonArea.setSize(smallChartSize,smallChartSize);
		chartButtonArea.setLocation(2, height-smallChartSize-2); 
		GBL.theImports.setSize(getWidth(),getHeight()*5/6);
		GBL.theImports.setLocation(getWidth()/6,0);
		int fh = PreferencesMenu.getDialogFontSize();
		saveTraceButton.setSize(width/4,fh*2);
		GBL.paintThis(this);
		}
	
	static class MarkerLayer extends JComponent
		{
		}
	
	/**
	 * A single static layer shared by every instance; its empty paintComponent means only the
	 * child Markers draw.
	 */
	static MarkerLayer markerLayer = new MarkerLayer()
		{
		@Override
		public void paintComponent(Graphics g) { }
		};
	
	public static void setMarkersVisible(boolean b)
		{
		if(GBL.theChartControl == null)
			return;
		}
	
	public void addMarker(Marker m)
		{
		// Index 0 puts the newest marker first in Swing's stacking order, so it paints above older
		// markers.
		markerLayer.add(m,0);
		}
	public void removeMarker(Marker m)
		{
		markerLayer.remove(m);
		}
	@Override
	public Component add(Component comp)
		{
		return super.add(comp);
		}
	
	/**
	 * Kept in a field; a press on the save-trace button ends trace saving with no message.
	 */
	WeakActionListener endSave = (t,e)->{endSaveTrace();};
	public ChartControl()
		{
		super("ChartControl");
		markerLayer.setName("MarkerLayer");
		markerLayer.setLayout(null);
		markerLayer.setVisible(true);
		// Both chart references must be set before the layOut call below, which sizes and places
		// them.
		bigChart = GBL.theRoundChart;
		smallChart = GBL.theSquareChart;
		
		chartButtonArea = new Resizable("smallChartArea");
		// Swing paints components added earlier above later ones, so this order stacks the save
		// button, markers, corner button area, imports, square chart and round chart from top to
		// bottom.
		saveTraceButton.setVisible(false);
		saveTraceButton.addActionListener(endSave);
		add(saveTraceButton);
		add(markerLayer);
		
		add(chartButtonArea);
		
		//imports
		add(GBL.theImports);
		
		add(GBL.theSquareChart);
		add(GBL.theRoundChart);
		JComponent dropHere = this;
		new MyDropTargetListener(dropHere,importHelper);
		layOut();
		
		// Plot menus are rebuilt whenever the EvbeBex environment changes, except during a sweep.
		EvbeBexEnv.addChangeListener(new ChangeListener()
			{
			@Override
			public void stateChanged(ChangeEvent event) 
				{
				if(AnalyzeEnv.getSweeping() == true)
					return;
				updatePlotMenu(); 
				}
			});
		}
	/**Passes dropped items to the imports handler.*/
	HasDropTarget importHelper = (dtl)->
		{GBL.theImports.dragDropHandler(dtl.getDelivery());return false;};
	
	
	/**The most recent message maker passed to updateChart.*/
	static MakeMessage lastMaker;
	/**
	 * Drag-tune target set by doDragTune from the round chart's LMI and read by getDistance; it
	 * must be set before any climb or Nelder-Mead step runs.
	 */
	static Complex target;
	
	/**
	 * Does no drawing itself: it records the maker and counts a pending update, which the next
	 * paint consumes. While loading, calls are dropped and not counted.
	 */
	public void updateChart(MakeMessage mm)
		{
		if(AnalyzeEnv.getLoading() == true)
			return;
		lastMaker = mm;
		updateCount.getAndIncrement();
		}
	
	/**
	 * Clears every component's sweep paths, the EvbeBex items, the ABCD list and the square
	 * chart's axis ranges so a new sweep starts from empty data. It does nothing before a
	 * controller exists.
	 */
	public void initSweepCapture()
		{
		if(GBL.theController == null)
			return;
		for(ComponentBase item : GBL.theCircuitMenu.getComputeOrder())
			item.clearSweepPaths();
		EvbeBexEnv.clearEvbeBexItems();
		GBL.theCircuitMenu.clearABCDList();
		if(GBL.theSquareChart != null)
			GBL.theSquareChart.clearAxesRanges();
		}
	
	/**
	 * Compares two impedances as points in the reflection-coefficient plane, with both converted
	 * to gamma against the Smith-chart centre impedance. The result is their Euclidean distance, 0
	 * for equal impedances.
	 */
	private static double distance(Complex a, Complex b)
		{
		a = SCMath.gamma(a,GBL.getSmithCenterImpedance());
		b = SCMath.gamma(b,GBL.getSmithCenterImpedance());
		double diffX = a.real() - b.real();
		double diffY = a.imag() - b.imag();
		double rval = Math.sqrt(diffX*diffX + diffY*diffY);
		return rval;
		}

	private static double getDistance()
		{
		// Recomputes the circuit's drag-tune value from the current parameter values, so every
		// parameter update changes the next result.
		Complex tmp = GBL.theCircuitMenu.computeDragTuneValue();
		double howFar = distance(tmp,target);
		return howFar;
		}
	
	/**
	 * Tries moving the parameter by increment times its range length. The new value is kept only
	 * if it is inside the range and strictly closer to the target; otherwise the old value is
	 * written back. Example: range 0 to 10, value 5, increment 0.1 gives a trial of 6.
	 */
	private boolean isCloser(SCSimpleParam param, double increment)
		{
		double val = param.asdouble(0);
		ParamRange fromto = param.getDragTuneRange();
		double distanceBefore = getDistance();
		double newVal = val + fromto.length()*increment;
		if(fromto.min() > newVal || newVal > fromto.max())
			;
		else
			{
			param.update(newVal,false);
			double distanceAfter = getDistance();
			if(distanceAfter < distanceBefore)
				return true;
			}
		param.update(val,false);
		return false;
		}
	
	private boolean matrixClimbRoutine(ArrayList<SCSimpleParam> paramList)
		{
		boolean improved = false;
		// The loop condition stops at the first parameter that improves, so later parameters are
		// untried on that call.
		for(int i = 0; i < paramList.size() && improved == false; i++)
			improved |= matrixClimb(paramList.get(i));
		return improved;
		}
	
	/**
	 * Steps forward while that helps, then backward while that helps, then halves the step.
	 * Starting from 0.1, the seventeenth halving (about 7.6e-7) is the first at or below 1e-6 and
	 * ends the loop.
	 */
	private boolean matrixClimb(SCSimpleParam param)
		{
		double increment = .1;
		boolean closer = false;
		
		for( ; ; )
			{
			if(isCloser(param,increment))
				closer |= true;
			else
				{
				while(isCloser(param,-increment))
					closer |= true;
				increment /= 2;
				if(increment > .000001)
					continue;
				break;
				}
			}
		return closer;
		}
	
	/**
	 * With the increment unchanged, each pass tries a forward and then a backward step. The
	 * increment is halved only when a pass fails to reduce the distance, so the loop runs as long
	 * as steps keep helping and ends after the same seventeen halvings.
	 */
	void priorityClimbOneLevel(SCSimpleParam param)
		{
		double increment = .1;
		while(increment > .000001)
			{
			double distance = getDistance();
			boolean tmp = isCloser(param,increment);
			if(tmp == false)
				tmp = isCloser(param,-increment);
			if(getDistance() >= distance)
				increment /= 2;
			}
		
		}
	/**
	 * Treats the list order as priority: after tuning one level, any improvement restarts from the
	 * first parameter. The loop ends only after a full pass in which no level reduces the
	 * distance. An empty list returns at once.
	 */
	boolean priorityClimbRoutine(ArrayList<SCSimpleParam> paramList)
		{
		if(paramList.size() == 0)
			return false;
		int level = 0;
		boolean improved = false;
		do
			{
			double distance = getDistance();
			SCSimpleParam param = paramList.get(level);
			priorityClimbOneLevel(param);
			double newDistance = getDistance();
			if(newDistance < distance)
				{
				level = 0;
				}
			else
				level++;
			}
		while(level < paramList.size());
		return improved;
		}
	
	/**
	 * When this preference is on, doDragTune uses Nelder-Mead in place of the priority climb.
	 */
	static Feature dragTuneNelderMead = PreferencesMenu.addFeature("Use Nelder Mead in Drag Tune",true);
	
	/**
	 * Objective for Nelder-Mead, where argument i belongs to dragParams entry i. Any argument
	 * outside its drag-tune range returns Double.MAX_VALUE, so the simplex moves away from it.
	 * Otherwise all values are written into the parameters before measuring, which leaves the
	 * parameters at the last point tried.
	 */
	NelderMead.Func nmFunc = (args)->
			{
			double distance = Double.MAX_VALUE;
			
			// Range check the arguments..if out of range return big Num
			for(int i = 0; i < args.length; i++)
				{
				SCSimpleParam p = dragParams.get(i);
				ParamRange fromto = p.getDragTuneRange();
				if(fromto.isInRange(args[i]) == false)
					return distance;
				}
			
			// Stamp the solutions into the params.
			for(int i = 0; i < args.length; i++)
				{
				SCSimpleParam p = dragParams.get(i);
				p.update(args[i],false);
				}
			// Recompute the distance for all the params
			distance = getDistance();
			return distance;
			};
	
	/**
	 * Static list shared by initiateDrag, stampDragParams, nmFunc and the climbs. initiateDrag
	 * must run first, since it both fills the list and sets each parameter's drag-tune range.
	 */
	public static ArrayList<SCSimpleParam> dragParams = new ArrayList<SCSimpleParam>();
	public static void initiateDrag()
		{
		dragParams = GBL.theCircuitMenu.gatherUpDragTuneParams(false);
		for(SCSimpleParam p: dragParams)
			p.setDragTuneRange();
		}
	/**
	 * Builds the Nelder-Mead start point in dragParams order.
	 */
	public static double[] stampDragParams()
		{
		int sz = dragParams.size();
		double[] vals = new double[sz];
		for(int i = 0; i < vals.length; i++)
			{
			vals[i] = dragParams.get(i).asdouble(1);
			if(vals[i] == 0)
				vals[i] = 1; // a zero start value is replaced by 1
			}
		return vals;
		}
	
	public void doDragTuneNelderMead()
		{
		double[] dragStart = stampDragParams();
		// Holds n+1 vertices of n coordinates. Vertex 0 is the start point, and vertex i moves
		// only coordinate i-1. With two parameters a and b the rows are [a,b], [a+s1,b] and
		// [a,b+s2].
		double[][] simplex = new double[dragStart.length+1][dragStart.length];
		for(int i = 0; i < simplex.length; i++)
			{
			for(int j = 0; j < dragStart.length; j++)
				simplex[i][j] = dragStart[j];
			if(i > 0)
				{
				SCSimpleParam p = dragParams.get(i-1);
				Complex from = p.ascomplex(0);
				// The step size comes from one tune step of the parameter, taken downward when an
				// upward step leaves the value unchanged. It is measured as the change in
				// magnitude.
				Complex to = p.tuneWorker(from,1,1,1);
				if(from.equals(to))
					to = p.tuneWorker(from,-1,1,1);
				double step = to.magnitude()-from.magnitude();
				simplex[i][i-1] += step;
				}
			}
		try
			{
			NelderMead rslt = new NelderMead(null,nmFunc,simplex,1000,1e-12,false);
			double[] answer = rslt.getBest();
			// The best vertex is written back because nmFunc leaves the parameters at whatever
			// point it evaluated last. If the optimizer throws, the parameters keep those last
			// evaluated values.
			for(int i = 0; i < dragParams.size(); i++)
				dragParams.get(i).update(answer[i],false);
			}
		catch(OptimizationException e)
			{
			}
		}
	
	/**
	 * dragTune retunes the drag tune parameters of the circuit
	 * in an effort to bring the drag tune value to the LMI
	 * position of the round chart.
	 */
	public void doDragTune()
		{
		// With no drag parameters the target is left unchanged and nothing is tuned.
		if(dragParams.size() == 0)
			return;
		target = GBL.theRoundChart.getLMI();

		if(dragTuneNelderMead.has() == true)
			{
			doDragTuneNelderMead();
			return;
			}
			
		// The climb loop repeats only while priorityClimbRoutine reports improvement, for at most
		// 100 passes. Only this path turns the final values into tune strings with setTune; the
		// Nelder-Mead path returns before it.
		int loopCount = 0;
		boolean improved;
		do
			{
			loopCount++;
			improved = false;
			improved = priorityClimbRoutine(dragParams);
			}
		while(improved && loopCount < 100);
		for(int i = 0; i < dragParams.size(); i++)
			{
			double newVal = dragParams.get(i).asdouble(0);
			String val = SCMath.doubleToEng(newVal);
			dragParams.get(i).setTune(val);
			}
		}
	
	public void sweepAllData()
		{
		Driver.initiate(ComponentBase.TRACESWEEPn);
		}
	
	/**Appends bandwidth reports for the sweep of <em>cb</em>, or, when <em>cb</em> is null,
	 * of the component containing <em>tag</em>.
	 * A report covers each run of sweep points whose SWR is at most <em>belowThis</em>.
	 * If there is not exactly one active sweep parameter, or no component or sweep data is found,
	 * <em>returnValue</em> is returned unchanged.
	 * Reports whose run contains <em>tag</em> are always added. The other reports are added
	 * only when no report contained <em>tag</em> and either <em>includeAll</em> is set
	 * or there is exactly one of them.
	 * @param returnValue Used as the list returned, this is modified and used as the result.
	 * @param cb The ComponentBase for the report, or null to search for <em>tag</em>.
	 * @param tag The marker tag searched for within the sweep.
	 * @param belowThis The SWR limit of the reported bandwidth.
	 * @param includeAll If set true, the reports not containing <em>tag</em> may be added even when there are several.
	 */
	public static ArrayList<String[]> appendBWReport(ArrayList<String[]> returnValue, ComponentBase cb, Object tag, double belowThis, boolean includeAll)
		{
		// Widens the limit by 0.01%; for example 2.0 becomes 2.0002, so values just above the
		// limit still count. The widened value is also what the reports show.
		belowThis *= 1.0001;
		ArrayList<String[]> didntContain = new ArrayList<String[]>();
		ArrayList<String[]> contained = new ArrayList<String[]>();
		// Bandwidth only makes sense against a single swept variable, so any other count of active
		// sweep parameters yields no reports.
		if(GBL.theScatterGun.getActiveSweepParams().size() != 1)
			return returnValue;
		
		if(cb == null)
			cb = findComponentContaining(tag);
		if(cb == null)
			return returnValue;
		
		
		VIArray path = cb.viOutToRightScaledSweep;
		if(path.size() == 0)
			return returnValue;
		
		VI start = null;
		VI last = null;
		boolean containedTag = false;
		for(int i = 0;  i < path.size(); i++)
			{
			Complex z = path.get(i).getZ();
			Complex gma = SCMath.gamma(z,GBL.getSWRandGammaReference());
			double tmp = SCMath.swrGivenGamma(gma);
			// A point is in band when its SWR is within the limit and its gamma magnitude is at
			// most 1.
			boolean below = tmp <= belowThis && gma.magnitude() <= 1;
			if(below && start == null)
				start = path.get(i);
			if(below)
				last = path.get(i);
			// The tag is matched by identity, from a run's first in-band point up to and including
			// the point that closes the run.
			containedTag |= (start != null && tag == path.get(i));
			// A run closes at the first out-of-band point or at the last point. Example with limit
			// 2 and SWRs 3, 1.5, 1.8, 2.5, 1.2: one report covers points 1 to 2 and another covers
			// point 4 alone.
			if(start != null && (below == false || i == path.size()-1))
				{
				String[] rpt = makeBWReport(cb,start,last,belowThis);
				if(rpt != null)
					{
					if(containedTag)
						contained.add(rpt);
					else
						didntContain.add(rpt);
					// The run is reset only when a report was built; if makeBWReport returns null,
					// the same run keeps extending.
					start = null;
					last = null;
					containedTag = false;
					}
				continue;
				}
			}
		
		// didnt is the reports that didn't hold the marker
		// contained is reports that held the marker.
		
		for(String[] tmp: contained)
			returnValue.add(tmp);
		// Reports holding the tag are always added. The rest are added only when none held the tag
		// and either includeAll is set or exactly one such report exists.
		boolean doTheRestore = includeAll == true || didntContain.size() == 1;
		if(doTheRestore && contained.size() == 0)
			for(String[] tmp: didntContain)
				returnValue.add(tmp);
		return returnValue;
		}
	
	/**Returns null if the report cannot be built.*/
	static String[] makeBWReport(ComponentBase cb, VI start, VI end, double belowThis)
		{
		// Only the first pair of each end point, the prime sweep value, is used. An end point with
		// no named pairs makes the whole report null.
		ArrayList<String[]> startVNPairs = getSweepParamValueStrings(start);
		ArrayList<String[]> endVNPairs = getSweepParamValueStrings(end);
		if(startVNPairs.size() == 0)
			return null;
		if(endVNPairs.size() == 0)
			return null;
		String units = GBL.theScatterGun.getPrimeUnits();
		// Width is the absolute difference of the prime values; for example 144e6 and 148e6 give
		// 4e6. The result holds start, end, width, units and the SWR limit.
		double val = SCMath.engToDouble(endVNPairs.get(0)[0]) - SCMath.engToDouble(startVNPairs.get(0)[0]);
		val = Math.abs(val);
		return new String[] {startVNPairs.get(0)[0],endVNPairs.get(0)[0],SCMath.doubleToEng(val,4,false),units,SCMath.doubleToEng(belowThis,4,false)};
		}
	static S myS = new S();
	/**
	 * Pending update requests. Being atomic, an increment that arrives between the read and the
	 * reset in updateDataIfNecessary is not lost.
	 */
	static public AtomicInteger updateCount = new AtomicInteger(0);
	static public int getUpdateCount() {return updateCount.get();}
	/**Conditional on the update count not being zero,
	 * the drive expression is updated for the load and the dragTune is done.
	 * Then AFTER that, the resweep of all data is done.
	 */
	public void updateDataIfNecessary()
		{
		// Takes and clears every pending request at once, so three updateChart calls before a
		// paint cause one tune and one sweep.
		int get = updateCount.getAndSet(0);
		if(get == 0)
			return;
		try
			{
			GBL.theGenerator.getDriveExpression().setLoadAffectsDrive();
			}
		catch(InterpException e)
			{}
		doDragTune();
		sweepAllData();
		}
	
	static public boolean isPendingUpdate()
		{
		if(updateCount.get() != 0)
			return true;
		return false;
		}
	
	int tuneCount = 0;
	/**The matching circuits are re-tuned.
	 */
	public void tuneXMatches()
		{
		double lastFreq = Double.MAX_VALUE;
		// Only a frequency that differs from the one just before is tuned, so repeats are skipped
		// only when adjacent.
		ArrayList<Double> freqs = GBL.theCircuitMenu.getXMatchFrequencies();
		if(freqs.size() == 0)
			return;
		// Saved after the empty check so that the closing restore returns the operating frequency
		// to its prior value.
		double oldFreq = GBL.getOperatingMHz(); // to restore operating frequency
		for(double freq : freqs)
			{
			if(freq != lastFreq)
				{
				GBL.setOperatingMHz(freq, "chartControl tune xmatches");
				GBL.theCircuitMenu.updatePathsWorker(EvalPhase.tunePhase, 0);
				lastFreq = freq;
				}
			}
		GBL.setOperatingMHz(oldFreq, "chartControl restore xmatches");
		}
	
	@Override
	public void paintResizable(Graphics g)
		{
		if(Driver.isPaintingOK() == false)
			return;
	
		// Data updates are driven by painting, and only when the Driver allows painting.
		updateDataIfNecessary();
		}
	
	MouseEventContainer lastME = new MouseEventContainer();
	
	@Override
	public void forwardMouseEvent(MouseEventContainer meh)
		{
		// Must be stored before doMousePressed runs, because that method reads the position from
		// lastME and not from its argument.
		lastME = meh;
		
		// A press is handled here, so a press on the corner area can swap charts; every other
		// event kind goes straight to the big chart.
		if(meh.pressedP())
			doMousePressed(meh.getLocationInThis(this));
		if(meh.releasedP())
			bigChart.forwardMouseEvent(meh);
		if(meh.draggedP())
			bigChart.forwardMouseEvent(meh);
		if(meh.wheelP())
			bigChart.forwardMouseEvent(meh);
		if(meh.movedP())
			bigChart.forwardMouseEvent(meh);
		}
	public void doMousePressed(Point locationInWindow)
		{
		XY los = new XY(lastME.getLocationInThis(null));
		if(XY.isInside(chartButtonArea,los))
			{
			// Consuming the event and handling only one branch keeps a corner press from also
			// reaching the big chart. Markers are marked dirty because the chart under them has
			// changed.
			lastME.consume();
			selectRound(!showingRound());
			Marker.setMarkersDirty("ChartControl");
			}
		else
			{
			bigChart.forwardMouseEvent(lastME);
			}
		return;
		}
	public java.awt.image.BufferedImage captureImage()
		{
		// Both charts are put into print mode for the capture and taken back out afterwards.
		GBL.theSquareChart.prepareForPrint(true);
		GBL.theRoundChart.prepareForPrint(true);
		BufferedImage bi = PNGSupport.captureImage(this);
		GBL.theSquareChart.prepareForPrint(false);
		GBL.theRoundChart.prepareForPrint(false);
		return bi;
		}
	public void writeTouchstoneS1P(Writer output, String format, double workingZo) throws IOException 
		{
		if(GBL.theScatterGun.isFrequencySweep() == false)
			{
			GBL.doDialog("ERROR: primary sweep parameter isn't a frequency parameter");
			return;
			}
		// The write itself is handed to Driver.initiate with the trace-sweep code as a callback.
		Driver.initiate(ComponentBase.TRACESWEEPn,()->
			{
			actualWriteS1P(output,format,workingZo);
			});
		}
	void actualWriteS1P(Writer output, String format, double workingZo)
		{
		try
			{
			VIArray vals = GBL.theCircuitMenu.findEndOfPathForS1P();
			ArrayList<ValueOfPair> sweptValues = GBL.theScatterGun.getPrimeSweepParamValues();
			// Swept value i is paired with path point i, so the two lists must have the same
			// length.
			if(vals.size() != sweptValues.size())
				{
				GBL.doDialog("INTERNAL ERROR: touchstone sizes mismatched");
				return;
				}
			ValueOfPair lastSweptValue = new ValueOfPair(Complex.NaN,0);
			for(int i = 0; i < sweptValues.size(); i++)
				{
				// Adjacent repeats are skipped only when they are the same object.
				if(sweptValues.get(i) == lastSweptValue)
					continue; //if the values are the same (same object not two different objects with same value)
				lastSweptValue = sweptValues.get(i);
				VI tmpVI = vals.get(i);
				Complex val = tmpVI.getZ();
				// "S" writes gamma against workingZo, "Z" writes Z/workingZo, and any other format
				// writes the inverse of that. For Z=100 and workingZo=50 these give 2 for Z and
				// 0.5 for the admittance form.
				if("S".equals(format))
					val = SCMath.gamma(val,new Complex(workingZo));
				else if("Z".equals(format))
					val = val.safeDiv(workingZo);
				else
					val = val.safeDiv(workingZo).inverse();
				output.write(touchstoneLineFormat(sweptValues.get(i).value.real(), val) + "\n");
				}
			output.flush();
			// The caller's writer is closed here once all lines are written.
			output.close();
			}
		catch(IOException ie)
			{
			WarningFrame.addWarn("Write Touchsone S1P file failed",ie.getMessage());
			}
		}
	
	
	/**XMLNote: {@code <writeTouchstoneS2P>}
	 *  [output writer] 
	 *  <string> [S, Z or Y] 
	 *  <double> [working impedance] 
	 * {@code </writeTouchstoneS2P>}
	 * @throws IOException */
	public void writeTouchstoneS2P(java.io.Writer output, String fmt, double scale) throws IOException 
		{
		Driver.initiate(ComponentBase.TRACESWEEPn,()->
			{
			actualWriteS2P(output,fmt,scale);
			});
		return;
		}
	
	void actualWriteS2P(java.io.Writer output, String fmt, double scale)
		{
		try 
			{
			Complex reference = new Complex(scale);
			ArrayList<ValueOfPair> sweptValues = GBL.theScatterGun.getPrimeSweepParamValues();
			ArrayList<Complex[]> abcdList = GBL.theCircuitMenu.getABCDList();
			double lastSweptValue = Double.NaN;
			// Unlike the S1P writer, repeated frequencies are skipped by value, and ABCD entry i
			// must match swept value i.
			for(int i = 0; i < sweptValues.size(); i++)
				{
				double freq = sweptValues.get(i).value.real();
				if(freq == lastSweptValue)
					continue;
				lastSweptValue = freq;
				ABCD abcd = new ABCD(abcdList.get(i));
				Complex s11,s21,s12,s22;
				// Both ports use the same reference impedance. The Y and Z forms are derived from
				// these S parameters, and any format other than Y or Z writes S.
				SPRM sprm = abcd.sprm(reference, reference);
				if(fmt.equals("Y"))
					{
					Y yprm = sprm.y();
					s11 = yprm.y11;
					s21 = yprm.y21;
					s12 = yprm.y12;
					s22 = yprm.y22;
					// Any entry above 1e12 in magnitude raises a warning, but the line is still
					// written.
					boolean warn = s11.magnitude() > 1e12 || s21.magnitude() > 1e12 || s12.magnitude() > 1e12 || s22.magnitude() > 1e12; 
					WarningFrame.addWarn("Write Touchstone2 file format Y", warn, " some Y\n    parameter (conductance) is too big");
					}
				else if(fmt.equals("Z"))
					{
					Z zprm = sprm.z();
					s11 = zprm.z11;
					s21 = zprm.z21;
					s12 = zprm.z12;
					s22 = zprm.z22;
					boolean warn = s11.magnitude() > 1e12 || s21.magnitude() > 1e12 || s12.magnitude() > 1e12 || s22.magnitude() > 1e12; 
					WarningFrame.addWarn("Write Touchstone2 file format Z", warn, " some Z\n    parameter (impedance) is too big");
					}
				else
					{
					s11 = sprm.s11;
					s21 = sprm.s21;
					s12 = sprm.s12;
					s22 = sprm.s22;
					}
				// Each line holds the frequency, then S11, S21, S12 and S22, each written as real
				// and imaginary parts.
				output.write(touchstoneLineFormat(freq,s11,s21,s12,s22) + "\n");
				}
			output.flush();
			output.close();
			}
		catch(IOException ie)
			{
			WarningFrame.addWarn("Failure writing S2P file ", ie.getMessage());
			}
		}
	
	/**Doubles, longs and integers are formatted as doubles, Complex values as their real and imaginary parts.
	 * Strings are formatted as strings; any other object is formatted as NaN.
	 */
	public static String touchstoneLineFormat(Object ...args)
		{
		return fmtRecurrent(true,args);
		}
	/**
	 * A Complex value is expanded through recursive calls into its real and imaginary parts.
	 * Numbers use Locale.ROOT so the decimal mark is always a point. Leading blanks are stripped
	 * only at the top level, so a Complex(0.5,-0.25) line reads "0.50000000 -0.25000000".
	 */
	static String fmtRecurrent(boolean stripLead, Object ...args)
		{
		String rval = "";
		for(Object obj  : args)
			{
			if(obj instanceof Complex)
				{
				rval += fmtRecurrent(false,((Complex)obj).real());
				rval += fmtRecurrent(false,((Complex)obj).imag());
				}
			else
				{
				double scaler = Double.NaN;
				if(obj instanceof String)
					rval += String.format("%10s",(String)obj);
				else
					{
					if(obj instanceof Double) scaler = (Double)obj;
					// Only Double, Long and Integer are converted; a Float, for example, stays
					// NaN.
					if(obj instanceof Long) scaler = (Long)obj;
					if(obj instanceof Integer) scaler = (Integer)obj;
					rval += " " + String.format(java.util.Locale.ROOT,"%10.8g",scaler);
					}
				}
			}
		if(stripLead)
			rval = rval.replaceAll("^\\s*","");
		return rval;
		}
	
	Complex expectV(Complex[] atGen, Complex[] drive)
		{
		Complex driveZ = drive[0];
		Complex driveV = drive[1];
	
		// Voltage-divider result Z/(Z+Zdrive)·Vdrive; for example Z=50, Zdrive=50 and V=2 give 1.
		Complex expected = atGen[0].safeDiv(atGen[0].plus(driveZ)).times(driveV);
		return expected;
		}
	Complex adjustV(Complex[] atGenTerm, Complex[]atLoadTerm, Complex[] drive)
		{
		Complex expected = expectV(atGenTerm,drive);
		Complex vAtL = atLoadTerm[1];
		Complex vAtG = atGenTerm[1];
		
		// Scales the expected generator voltage by the ratio of load-terminal to
		// generator-terminal voltage.
		Complex lOverGVRatio = vAtL.safeDiv(vAtG);
		Complex adjusted = expected.times(lOverGVRatio);
	
		return adjusted;
		}
	
	
	
	static Resizable bigChart;
	static Resizable smallChart;
	Resizable chartButtonArea;
	/**
	 * Returns false until the constructor has set bigChart.
	 */
	public static boolean showingRound()
		{
		if(bigChart == null)
			return false;
		if(bigChart == GBL.theRoundChart)
			return true;
		return false;
		}
	
	/**
	 * Swaps which chart is large, then lays out again so sizes and positions follow the swap.
	 */
	public void selectRound(boolean round)
		{
		if(round)
			{
			bigChart = GBL.theRoundChart;
			smallChart = GBL.theSquareChart;
			}
		else
			{
			bigChart = GBL.theSquareChart;
			smallChart = GBL.theRoundChart;
			}
		layOut();
		}
	
	/**XMLNote: {@code <CHARTCONTROL> [showRound] <boolean> [true/false] </CHARTCONTROL>}*/
	public void fromXMLLike(XMLLike xmlLike)
		{
		while(xmlLike.continueUntilEnd("CHARTCONTROL"))
			{
			if(xmlLike.takeEntityIf("showRound"))
				{
				// Only the exact text "true" selects the round chart, and any other text selects
				// the square chart. Unknown entities are discarded.
				selectRound("true".equals(xmlLike.getEscapedTextString()));
				continue;
				}
			xmlLike.discardEntity();
			}
		}
	
	/**XMLNote: {@code <CHARTCONTROL> [showRound if round displayed] <boolean> [true/false] </CHARTCONTROL>}*/
	@Override
	public String toString()
		{
		String rval = "";
		// Produces the same element form that fromXMLLike reads.
		rval = XMLLike.encapsulate("showRound",showingRound());
		rval = XMLLike.encapsulate("CHARTCONTROL",rval);
		return rval;
		}

	public void checkChartSize()
		{
		adjustChart(false);
		}
	
	LowPass lowPassUpdatePlot = new LowPass(100, (e)->{GBL.theSquareChart.updatePlotMenu();GBL.theRoundChart.updatePlotMenu();});
	
	public void updatePlotMenu()
		{
		GBL.theSquareChart.updatePlotMenu();
		GBL.theRoundChart.updatePlotMenu();
		}
	
	/**
	 * Makes the square chart the large one and hides the round chart while capturing, so no corner
	 * copy appears. The original layout is restored afterwards.
	 */
	public java.awt.image.BufferedImage captureSWR()
		{
		boolean wasRound = false;
		if(GBL.theRoundChart == bigChart)
			wasRound = true;
		selectRound(false);
		GBL.theRoundChart.setVisible(false);
		BufferedImage bi = captureImage();
		GBL.theRoundChart.setVisible(true);
		selectRound(wasRound);
		return bi;
		}
	
	/**
	 * @return Captured image of the round chart alone.
	 */
	public java.awt.image.BufferedImage captureSmith()
		{
		// Mirror of captureSWR: the round chart is made large and the square chart is hidden
		// during the capture.
		boolean wasRound = false;
		if(GBL.theRoundChart == bigChart)
			wasRound = true;
		selectRound(true);
		GBL.theSquareChart.setVisible(false);
		BufferedImage bi = captureImage();
		GBL.theSquareChart.setVisible(true);
		selectRound(wasRound);
		return bi;
		}
	
	public static JComponent highlightedAction(int what)
		{
		// The circuit menu is asked first, and the imports are asked only if it returns null.
		JComponent rval = GBL.theCircuitMenu.highlightedAction(what);
		if(rval == null)
			rval = GBL.theImports.highlightedAction(what);
		return rval;
		}
	
	public static void setHighlightedComponent(Object tag)
		{
		// All three highlights are cleared first, so at most one owner is highlighted afterwards.
		GBL.theCircuitMenu.setHighlighted(null);
		EvbeBexEnv.setHighlighted(null);
		GBL.theImports.setHighlighted(null);
		
		Object obj = findComponentContaining(tag);
		ChartImports.Import imp = findImportContaining(tag);
		// A circuit component that owns the tag wins over an import; if neither owns it, the tag
		// itself is dispatched.
		if(obj != null)
			tag = obj;
		else if(imp != null)
			tag = imp;
		
		if(tag instanceof EvbeBexEnv)
			EvbeBexEnv.setHighlighted((EvbeBexItem)tag);
		else if(tag instanceof ComponentBase)
			GBL.theCircuitMenu.setHighlighted((ComponentBase)tag);
		else if(tag instanceof ChartImports.Import)
			GBL.theImports.setHighlighted((ChartImports.Import)tag);
		}
	
	public static void dimMomentaryHighlight()
		{
		GBL.theCircuitMenu.dimMomentaryHighlight();
		EvbeBexEnv.dimMomentaryHighlight();
		}
	
	
	
	
	public static Color getColorForTag(Object tag)
		{
		// Red is used for tags that no component owns.
		ComponentBase cb = ChartControl.findComponentContaining(tag);
		if(cb == null)
			return Color.RED;
		return cb.getTagColor();
		}
	
	static String getComponentForX(String joiner, double x, double omega)
		{
		String comp = "";
		// Negative reactance becomes a capacitance 1/(|X|ω), positive a inductance X/ω, and zero
		// an empty string. At 10 MHz, X=-50 gives about 318 pF and X=50 about 796 nH.
		if(x < 0)
			{
			x = 1/(-x*omega);
			comp = joiner + SCMath.doubleToEng(x) + "F";
			}
		else if(x > 0)
			{
			x = x/omega;
			comp = joiner + SCMath.doubleToEng(x) + "H";
			}
		return comp;
		}
	/**
	 * 
	 * @param params Value and name pairs; a MHz pair sets the frequency used for the components.
	 * @param prepend A prepended copy of the <em>params</em> is included if true is passed for <em>prepend</em>.
	 * @param impedance Is the impedance of interest for which Smith and components are returned.
	 * @param formatOption 0 displays Z and Y, 1 displays the parallel equivalent (ohms || component),
	 * 2 displays the series equivalent (ohms + component)
	 * @return Strings formatted according to the formatOption.
	 */
	public static ArrayList<String> getSWRReportStrings(ArrayList<String[]> params, boolean prepend, Complex impedance, int formatOption)
		{
		boolean sawFreq = false;
		double freqMHz = GBL.getOperatingMHz();
		ArrayList<String> rval = new ArrayList<String>();
		if(params != null)
			for(String[] sa : params)
				{
				// A MHz pair, with the unit matched ignoring case, replaces the operating
				// frequency used for component values.
				if(sa[1].equalsIgnoreCase("MHz"))
					{
					freqMHz = SCMath.engToDouble(sa[0]);
					sawFreq = true;
					}
				if(prepend)
					rval.add(sa[0] + " " + sa[1]);
				}
		// Imaginary parts below 1e-50 are treated as exactly zero, so a near-real impedance shows
		// no reactive component.
		if(Math.abs(impedance.imag()) < 1E-50)
			impedance = new Complex(impedance.real());
		String comp = "";
		double omega = freqMHz * 1e6 * 2 * Math.PI;
		Complex gamma = SCMath.gamma(impedance,GBL.getSWRandGammaReference());
		double swr = SCMath.swrGivenGamma(gamma);
		Complex admittance = impedance.inverse();
		// The SWR line is added only for SWR values of 1 or more.
		if(swr >= 1)
			rval.add("SWR=" + SCMath.doubleToEng(swr));
		rval.add("\u0393 = " + SCMath.complexToMagAngle(gamma));
		double rs = impedance.real();
		double xs = impedance.imag();
		// A negative formatOption leaves a negative remainder, which matches no case, so only the
		// gamma line (and any SWR line) is returned.
		switch(formatOption  % 3)
			{
			case 0:
				rval.add("Z=" + SCMath.complexToEng(impedance,4,4));
				rval.add("Y=" + SCMath.complexToEng(admittance,4,4));
				break;
			case 1:
				// Parallel equivalent: Rp=(R²+X²)/R and Xp=(R²+X²)/X. For 50+j50 both are 100,
				// giving a 100-ohm line with an inductor in parallel.
				double num = rs*rs + xs*xs;
				double rp = num/rs;
				double xp = num/xs;
				rval.add("Yp=" + SCMath.complexToEng(impedance.inverse(),4,4));
				String ohms = SCMath.doubleToEng(rp);
				if(xs != 0)
					comp = getComponentForX(" || ",xp,omega);
				rval.add(ohms + "\u2126" + comp);
				if(sawFreq == false && xs != 0)
					rval.add("@" + freqMHz + "MHz");
				break;
			case 2:
				rval.add("Zs=" + SCMath.complexToEng(impedance,4,4));
				// Unlike the parallel case, the ohms line is added only when there is reactance.
				ohms = SCMath.doubleToEng(rs);
				if(xs != 0)
					{
					comp = getComponentForX(" + ",xs,omega);
					rval.add(ohms + "\u2126" + comp);
					}
				if(sawFreq == false && xs != 0)
					rval.add("@" + freqMHz + "MHz");
				break;
			}
		return rval;
		
		}
	
	public static void assignStartOfPathTo(Object tag, Complex maintainedLMI)
		{
		ArrayList<ComponentBase> items = GBL.theCircuitMenu.getComputeOrder();
		// The scan starts at the component holding the tag, or at the last component when none
		// holds it.
		int startScanAt = items.size()-1;
		ComponentBase cb = findComponentContaining(tag);
		int tmpInt = items.indexOf(cb);
		if(tmpInt >= 0)
			startScanAt = tmpInt;
		
		int scan = -1;
		// Walks back toward the start of the path and stops at the first load or isolator.
		// Whichever it stops at must have both ohms and johms parameters, or nothing is changed.
		for(scan = startScanAt; scan >= 0; scan--)
			{
			cb = items.get(scan);
			if(cb.isType(SmithComponent.LOAD))
				break;
			if(cb.isIsolator())
				// when you get to a isolator, give up.
				break;
			}
		if(scan < 0)
			return;
		
		cb = items.get(scan);
		if(cb == null)
			return;
		SCSimpleParam ohms = cb.findParamByName("ohms");
		SCSimpleParam johms = cb.findParamByName("johms");
		if(ohms == null)
			return;
		if(johms == null)
			return;
		ohms.update(maintainedLMI.real(),false);
		johms.update(maintainedLMI.imag(),true);
		}
	
	
	public static ComponentBase findComponentContaining(Object tag)
		{
		if(tag == null )
			return null;
		// Circuit components are searched before EvbeBex items, and a null tag matches nothing.
		for(ComponentBase cb :  GBL.theCircuitMenu.getComputeOrder())
			if(cb.findInSweeps(tag))
				return cb;
		for(EvbeBexItem pli : EvbeBexEnv.getEvbeBexItems())
			if(pli.findInSweeps(tag))
				return pli;
		return null;
		}
	
	public static ChartImports.Import findImportContaining(Object tag)
		{
		for(ChartImports.Import imp : ChartImports.imports)
			if(imp.impedances.contains(tag))
				return imp;
		return null;
		}
	/**
	 * assign is set true to assign the value to the frequency.
	 */
	public static ArrayList<String[]> getImportSweepParamStrings(Object tag, boolean assign)
		{
		ArrayList<String[]> paramStrings = new ArrayList<String[]>();
		paramStrings = buildValueNameStringsFromStamped((VI)tag);
		// The tag must be a VI, and its first stamped pair supplies the value given to the
		// generator.
		double val = ((VI)tag).stampedParamValuePairs[0].realOf();
		String valString = SCMath.doubleToEng(val);
		SCSimpleParam genParam = GBL.theGenerator.findParamByName("MHz");
		// The generator frequency is set only when asked, when the first pair is named MHz and
		// when the generator has a MHz parameter.
		assign = assign && paramStrings.size() > 0 && paramStrings.get(0)[1].equals("MHz");
		if(assign && genParam != null)
			genParam.setTune(valString);
		return paramStrings;
		}
	
	public static ArrayList<String[]> getSweepParamValueStrings(Object tag)
		{
		ArrayList<String[]> rval = getSweepParamValueStrings(false, tag);
		return rval;
		}
	public static ArrayList<String[]> getSweepParamValueStrings(boolean assign, Object tag)
		{
		ArrayList<String[]> rval = new ArrayList<String[]>();
		// The tag must be a VI. When assign is set, the stamped values are also written back into
		// their parameters.
		rval = buildValueNameStringsFromStamped((VI)tag);
		if(assign)
			assignFromTag(tag);
		return rval;
		}
	private static void assignFromTag(Object tag)
		{
		VI vi = (VI)tag;
		
		for(ParamValuePair pvp : vi.stampedParamValuePairs)
			{
			// Pairs without a parameter or without a value are skipped. Values are written at full
			// precision so that retuning reproduces the swept point.
			if(pvp.paramOf() == null)
				;
			else
				{
				Complex v = pvp.valueOf();
				if(v != null)
					pvp.paramOf().setTune(v.fullPrecisionString());
				}
			}
		}
	
	public static ArrayList<String[]> buildValueNameStringsFromStamped(VI vi)
		{
		ArrayList<String[]> rval = new ArrayList<String[]>();
		ParamValuePair[] pvps = vi.stampedParamValuePairs;
		if(pvps == null)
			return rval;
		for(int i = 0; i < pvps.length; i++)
			{
			ParamValuePair pvp = pvps[i];
			String name = pvp.nameOf();
			// Unnamed pairs are left out, yet reportValues stays indexed by the pair's original
			// position.
			if(name == null)
				continue;
			
			Complex val = new Complex(pvp.valueOf());
			if(vi.reportValues != null)
				{
				Object tmp = vi.reportValues[i];
				// A Complex report value at the same index replaces the stamped value in the
				// displayed string.
				if(tmp instanceof Complex)
					val = (Complex)vi.reportValues[i];
				}
			int numChars = pvp.getNumChars();
			String value = val.toString(numChars);
			rval.add(new String[] {value,name});
			}
		return rval;
		}
	
	
	public TBLR getMarkerBoundsOnScreen()
		{
		// Marker queries go to whichever chart is currently large.
		if(showingRound() == true)
			return GBL.theRoundChart.getMarkerBoundsOnScreen();
		return GBL.theSquareChart.getMarkerBoundsOnScreen();
		}
	
	public void updateMarker(Marker marker)
		{
		if(showingRound())
			GBL.theRoundChart.updateMarker(marker);
		else
			GBL.theSquareChart.updateMarker(marker);
		}
	public Marker checkMarkerButton(XY locationOnScreen)
		{
		if(showingRound())
			return GBL.theRoundChart.checkMarkerButton(locationOnScreen);
		else
			return GBL.theSquareChart.checkMarkerButton(locationOnScreen);
		}
	
	public void setFloatingLocation(Marker floater, XY locationInWindow)
		{
		if(showingRound())
			GBL.theRoundChart.setFloatingLocation(locationInWindow);
		else
			GBL.theSquareChart.setFloatingLocation(locationInWindow);
		}
	
	public boolean interceptKeyEvent(KeyEventHolder keh, MouseEventContainer lastME)
		{
		if(showingRound())
			return GBL.theRoundChart.interceptKeyEvent(keh,lastME);
		else
			return GBL.theSquareChart.interceptKeyEvent(keh,lastME);
		}
	
	XY getWindowLowerRight()
		{
		XY lowerRight = new XY(GBL.theWindow.getLocationOnScreen());
		lowerRight = lowerRight.plus(GBL.theWindow.getSize());
		return lowerRight;
		}
	void adjustChart(boolean force)
		{
		// The chart takes the larger of the horizontal and vertical room between the circuit's
		// lower-right corner and the window's lower-right corner.
		XY circuitBottomRight = GBL.theCircuitMenu.getCircuitLowerRightLOS();
		XY tmp = getWindowLowerRight().sub(circuitBottomRight);
		int sizeForCircuit = Math.max(tmp.x,tmp.y);
		int sizeForSprite = Integer.MAX_VALUE;
		if(GBL.controlPanelSprite != null && GBL.controlPanelSprite.isShowing())
			{
			XY sweepSpriteLocation = new XY(GBL.controlPanelSprite.getLocationOnScreen()).plus(5,5);
			sizeForSprite = getWindowLowerRight().minus(sweepSpriteLocation).x;
			}
		int size = Math.min(sizeForCircuit,sizeForSprite);
		size = Math.min(size, GBL.theWindow.getHeight());
		// Example: with 600 of room for the circuit, 500 for the sprite and a window height of
		// 800, size is 500; when Extended is not empty, 500 is less than 666, so size becomes 375.
		if(Extended.isEmpty() == false && sizeForSprite < size*8/6)
			size = sizeForSprite*6/8;
		Dimension wsize = GBL.theWindow.getSize();
		// Bounds are reset only when forced or when the width changes, which avoids repainting on
		// every check. The control is a square of side size-4 set 2 pixels in from the window's
		// lower-right corner.
		if(force == true || this.getWidth() != size-4)
			{
			this.setLocation(wsize.width-size + 2,wsize.height-size + 2);
			this.setSize(size-4,size-4);
			GBL.paintThis(this);
			}
		}
	
	
	void clearReportScreens()
		{
		GBL.theRoundChart.clearReportScreens();
		GBL.theSquareChart.clearReportScreens();
		}

	public static void endSaveTrace(String ...result)
		{
		if(saveTraceButton != null)
			{
			saveTraceButton.setVisible(false);
			// A message is shown only when a result is passed; it and the repaint are deferred, as
			// this runs inside the chart's paint, where a dialog could not paint itself.
			if(result.length != 0)
				MyExecuteLater.later("ChartControl_endSaveTrace_message", ()->JOptionPane.showMessageDialog(GBL.theFrame, result[0]));
			}
		// The repaint is queued even when the button does not exist.
		MyExecuteLater.later("ChartControl_endSaveTrace", ()->GBL.paintThis(GBL.theChartControl));
		}
	public static void startSaveTrace()
		{
		saveTraceButton.setVisible(true);
		}
	/**Counts the number of distinct prime sweep values along the path
	 * by comparing adjacent values and counting the ones that are different.
	 * The first stamped pair of each element is taken to hold the prime.
	 * If an element has no stamped pairs or no value, a zero is returned.
	 * @param path This VI Array holds the swept values of a trace.
	 * @return The number of distinct prime values.
	 */
	public static int getNumPrimeValues(VIArray path)
		{
		int rval = 0;
		// Starting from NaN makes the first value count. Only changes between adjacent values are
		// counted, so the prime values 1, 1, 2, 2, 1 give 3.
		Complex lastVal = Complex.NaN;
		for(VI vi : path)
			{
			ParamValuePair[] pvp = vi.stampedParamValuePairs;
			if(pvp == null || pvp.length == 0)
				return 0;
			Complex val = vi.stampedParamValuePairs[0].valueOf();
			if(val == null)
				return 0;
			if(!val.equals(lastVal))
				rval++;
			lastVal = val;
			}
		return rval;
		}
	public void setToRoundSweep()
		{
		selectRound(true);
		// Makes the round chart large and sets its display mode to "Both".
		GBL.theRoundChart.setDisplayMode("Both");
		}
	
	public static void flash()
		{
		if(GBL.theChartControl != null)
			{
			// Hiding and reshowing the control makes Swing redisplay it.
			GBL.theChartControl.setVisible(false);
			GBL.theChartControl.setVisible(true);
			}
		}
	}
