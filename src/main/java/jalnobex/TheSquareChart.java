package jalnobex;

import analyze.AnalyzeEnv;

import bands.BandLine;
import bands.BandMenu;

import components.ComponentBase;

import graphics.HVAxis;
import graphics.VerticalAxis;

import interp.ClassStruct;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Predicate;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeListener;

import parameters.ParamValuePair;
import parameters.SmithLabel;

import evbeBex.EvbeBexEnv;
import evbeBex.EvbeBexItem;
import evbeBex.PlotPen;

import misaNex.ABCD;
import misaNex.SPRM;
import misaNex.VI;
import misaNex.VIArray;

import utilities.KeyEventHolder;
import utilities.MineField;
import utilities.MouseEventContainer;
import utilities.PolyLine;
import utilities.ReportSheet;
import utilities.Resizable;
import utilities.Strokes;
import utilities.TBLR;
import utilities.XMLLike;
import utilities.XY;

/**
 * The rectangular chart beside the Smith chart. Over the primary sweep it draws the SWR and power
 * gain of the elements that ask for them, their S-parameters (when the feature is on) and the user
 * plots on the square axes. The vertical axes are VerticalAxes, the horizontal one an HVAxis that
 * follows the sweep.
 */
public class TheSquareChart extends Resizable {

	enum Kind { SWR, POWER, SPARAM, PLOT }
	/**
	 * Index order matters: sOf maps 0 to 3 onto s11, s21, s12, s22; 1 and 2 are the transfer
	 * terms, 0 and 3 the reflections.
	 */
	static final String[] sNames={"S11","S21","S12","S22"};
	/** The user plot axes drawn here (everything but Smith). */
	static final int[] squareAxes={EvbeBexEnv.OnY1,EvbeBexEnv.OnY2,EvbeBexEnv.OnSWR,EvbeBexEnv.OnPWR,EvbeBexEnv.OnXY1,EvbeBexEnv.OnXY2};
	/** Vertical value of a marker left on the bare chart, read on the SWR axis. */
	static final String FREEY=".SWR";
	static final String PLOTVALUE="value";
	/**
	 * In canvas pixels, the farthest a press or a floating marker may be from a trace point and
	 * still pick it.
	 */
	static final int snapDistance=10;
	static final int lineWidth=2;

	class Canvas extends Resizable {
		Canvas() {
			super("SquareChartCanvas");
			setFillBoundingBox(true);
			setDrawBoundingBox(true);
		}
		@Override
		public void paintResizable(Graphics g) {
			paintCanvas((Graphics2D) g);
		}
	}
	/** The plot area; the traces and marker targets are in its coordinates. */
	public JComponent theCanvas=new Canvas();
	public MineField mineField=new MineField(theCanvas);

	// ----------------------------------------- axes -----------------------------------
	VerticalAxis swrAxis=new VerticalAxis("SWR",10,SwingConstants.RIGHT,-1,1,0.5,null) {
		@Override public boolean isSWR() { return true; }
		// SWR is never below 1, and on a log axis that limit is the exponent 0.
		@Override public boolean labelValueTooLow(double v) { return v<(getLogarithmic() ? 0 : 1); }	// log tics are exponents
	};
	VerticalAxis pwrAxis=new VerticalAxis(pwrBanner(),10,SwingConstants.LEFT,-1,0,0.1,null);
	VerticalAxis sAxis=new VerticalAxis("|S| dB",10,SwingConstants.LEFT,1,0,5,null);
	VerticalAxis y1=new VerticalAxis("y1",10,SwingConstants.RIGHT,0,0,1,null);
	VerticalAxis y2=new VerticalAxis("y2",10,SwingConstants.LEFT,0,0,1,null);
	/**
	 * Must keep the order of axisNames: saving, loading and scripts pair the two arrays by
	 * position.
	 */
	VerticalAxis[] axes={swrAxis,pwrAxis,sAxis,y1,y2};
	/** Names of the axes in the SQUARECHART section and for scripts, in the order of axes. */
	static final String[] axisNames={"SWR","PWR","Sprm","y1","y2"};
	VerticalAxis lastAxis=null;	// the axis the arrow keys go to
	/**
	 * Marker targets are placed through the axes, so any axis change moves them.
	 */
	ChangeListener axisChanged=e-> {
		lastAxis=(VerticalAxis) e.getSource();
		Marker.setMarkersDirty("SquareChart axis");
		GBL.paintThis(theCanvas);
	};
	HVAxis hAxis=null;
	String hName=null;
	double hLo=0;
	double hHi=1;

	// ----------------------------------------- plot menus --------------------------------
	PlotSelectionMenu swrMenu=new PlotSelectionMenu("SWR","showInSWR",1);
	PlotSelectionMenu pwrMenu=new PlotSelectionMenu("Pwr",ComponentBase.SHOWINPGAINSTRING,1);
	PlotSelectionMenu[] sMenus={
			new PlotSelectionMenu(sNames[0],sNames[0],1),new PlotSelectionMenu(sNames[1],sNames[1],1),
			new PlotSelectionMenu(sNames[2],sNames[2],1),new PlotSelectionMenu(sNames[3],sNames[3],1)};
	PlotSelectionMenu evbeBexMenu=new PlotSelectionMenu("Plt","plotSquare",2);
	// A shown element may change swrMode, so the circuit is evaluated again.
	ActionListener menuAction=e-> {
		layOut();
		GBL.lazyUpdate(()->"SquareChart plot menu");
		GBL.paintThis(this);
	};

	SmithLabel markLabel=new SmithLabel("Mark",0);
	ReportSheet reportSheet=new ReportSheet("squareReportSheet",7);
	boolean amPrinting=false;

	public TheSquareChart() {
		super("SquareChart");
		for (VerticalAxis axis:axes) {
			new MouseEventContainer(axis,axis);
			axis.addChangeListener(axisChanged);
			add(axis);
		}
		// Must come before layOut, which uses hAxis and would fail while it is null.
		makeHAxis("<none>",0,1);
		markLabel.setF(false);
		markLabel.setB(true);
		add(markLabel);
		for (PlotSelectionMenu menu:allMenus()) {
			menu.setActionListener(menuAction);
			add(menu);
		}
		add(reportSheet);
		add(theCanvas);
		layOut();
	}

	PlotSelectionMenu[] allMenus() {
		return new PlotSelectionMenu[] {swrMenu,pwrMenu,sMenus[0],sMenus[1],sMenus[2],sMenus[3],evbeBexMenu};
	}
	static String pwrBanner() {
		// Before the power unit preference is set the banner shows watts.
		return "Pwr "+(PreferencesMenu.powerUnit==null ? "W" : PreferencesMenu.powerUnits());
	}
	/**
	 * True when SWR or power gain is shown: the components then drive 1 W into a matched load.
	 */
	public boolean swrMode() {
		return swrMenu.anyActive()||pwrMenu.anyActive();
	}

	// ----------------------------------------- layout ----------------------------------
	ArrayList<ComponentBase> onAxes(int... which) {
		return evbeBexMenu.getAxesItems(EvbeBexEnv.getEvbeBexItems(),which);
	}
	int layoutState=-1;
	/**
	 * Bits: 1 big chart, 2 S-parameters enabled, 4 y1 in use, 8 y2 in use, 16 any user plot.
	 */
	int wantedLayout() {
		// Example: a big chart with S-parameters and a user plot on y1 gives 1|2|4|16 = 23.
		int rval=0;
		if (!ChartControl.showingRound()) rval|=1;
		if (PreferencesMenu.sp.has()) rval|=2;
		if (!onAxes(EvbeBexEnv.OnY1,EvbeBexEnv.OnXY1).isEmpty()) rval|=4;
		if (!onAxes(EvbeBexEnv.OnY2,EvbeBexEnv.OnXY2).isEmpty()) rval|=8;
		if (!onAxes(squareAxes).isEmpty()) rval|=16;
		return rval;
	}
	/**
	 * Small, the canvas fills the chart. Big, the axes stand left and right of the canvas and the
	 * sweep axis below it; the menu rows fill the bottom band right of the corner where ChartControl
	 * puts the small chart.
	 */
	@Override
	public void layOut() {
		layoutState=wantedLayout();
		boolean big=(layoutState&1)!=0;
		boolean sp=(layoutState&2)!=0;
		boolean plots=(layoutState&16)!=0;
		ArrayList<VerticalAxis> lefts=new ArrayList<VerticalAxis>();
		ArrayList<VerticalAxis> rights=new ArrayList<VerticalAxis>();
		lefts.add(swrAxis);
		if ((layoutState&4)!=0) lefts.add(y1);
		rights.add(pwrAxis);
		if (sp) rights.add(sAxis);
		if ((layoutState&8)!=0) rights.add(y2);
		int w=getWidth();
		int h=getHeight();
		// Font row height, never under 6 pixels: a 640 pixel chart gives 20.
		int fh=Math.max(h/32,6);
		// Each shown vertical axis is a fourteenth of the width (50 at 700 pixels); none in the
		// small chart.
		int aw=big ? w/14 : 0;
		// the small chart's corner, as ChartControl.layOut sizes it
		int corner=(int) (h/2.0*(1-Math.sqrt(2)/2));
		int menuRows=2+(plots ? 2 : 0)+(sp ? 1 : 0);
		// The menus must fit in the corner band. With 640 pixels and all 5 rows, (93 - 2) / 5 =
		// 18, below the font height of 20.
		int mh=Math.min(fh,(corner-2)/menuRows);
		int cx=lefts.size()*aw;
		int cy=big ? fh/2 : 0;
		int cw=w-cx-rights.size()*aw;
		// Room is kept under the canvas for the corner band and two font rows: 640 - 93 - 10 - 40
		// = 497.
		int ch=big ? h-corner-cy-2*fh : h;
		theCanvas.setLocation(cx,cy);
		theCanvas.setSize(cw,ch);
		for (VerticalAxis axis:axes) {
			axis.setVisible(big&&(lefts.contains(axis)||rights.contains(axis)));
			// Never below 1 pixel wide, even in the small chart where aw is 0.
			axis.setSize(Math.max(aw,1),ch);
		}
		for (int i=0;i<lefts.size();i++) lefts.get(i).setLocation(cx-(i+1)*aw,cy);
		for (int i=0;i<rights.size();i++) rights.get(i).setLocation(cx+cw+i*aw,cy);
		// VerticalAxis draws a little below the height it is given.
		int y=cy+ch+ch/40+1;
		hAxis.setVisible(big);
		hAxis.setLocation(cx,y);
		hAxis.setSize(cw,fh);
		spanHAxis();	// a capture paints before the resize event would lay it out
		y=h-corner+2;
		int mx=corner+2;
		int markWidth=3*mh;
		markLabel.setVisible(big&&!amPrinting);
		markLabel.setLocation(mx,y);
		markLabel.setSize(markWidth,mh);
		mx+=markWidth;
		int mw=w-mx-2;
		place(swrMenu,big,mx,y,mw,mh);
		y+=mh;
		place(pwrMenu,big,mx,y,mw,mh);
		y+=mh;
		// The four S-parameter menus share one row, a quarter of its width each.
		for (int k=0;k<sMenus.length;k++) place(sMenus[k],big&&sp,mx+k*mw/4,y,mw/4,mh);
		// The row is taken only when it is shown; otherwise the user plot menu moves up.
		if (sp) y+=mh;
		// Two rows high, matching the 2 rows menuRows counts for plots.
		place(evbeBexMenu,big&&plots,mx,y,mw,2*mh);
		reportSheet.setVisible(big);
		reportSheet.setSize(w/4,h/4);
		reportSheet.setLocation(cx+cw-w/4-2,cy+2);
		reportSheet.layOut();
		PlotSelectionMenu.plotMenuGroup(allMenus());
		for (PlotSelectionMenu menu:allMenus()) menu.layOut();
		Marker.setMarkersDirty("SquareChart layout");
		GBL.paintThis(this);
	}
	static void place(JComponent comp,boolean visible,int x,int y,int w,int h) {
		comp.setVisible(visible);
		comp.setLocation(x,y);
		comp.setSize(w,h);
	}
	public void updatePlotMenu() {
		if (GBL.theCircuitMenu==null) return;
		ArrayList<ComponentBase> items=GBL.theCircuitMenu.getDisplayOrder();
		swrMenu.rebuild(items,new int[0]);
		pwrMenu.rebuild(items,new int[0]);
		for (PlotSelectionMenu menu:sMenus) menu.rebuild(items,new int[0]);
		evbeBexMenu.rebuild(onAxes(squareAxes),new int[0]);
		layOut();
	}
	public void prepareForPrint(boolean printing) {
		amPrinting=printing;
		// The same rule as layOut: the label shows only on the big chart and not while printing.
		markLabel.setVisible(!printing&&!ChartControl.showingRound());
	}

	// ----------------------------------------- horizontal (sweep) axis -----------------------
	/**
	 * HVAxis sets its span only from its saved state, so the axis is built for the sweep and then
	 * given offset lo and magnification 1/(hi-lo): its full width shows lo to hi, as xPixel maps.
	 * Navigation is off so the axis keeps that span.
	 */
	void makeHAxis(String name,double lo,double hi) {
		// Only one HVAxis is ever a child; the old one goes before the new one is added.
		if (hAxis!=null) remove(hAxis);
		hName=name;
		hLo=lo;
		hHi=hi;
		hAxis=new HVAxis(name,1,lo,hi,null);
		hAxis.enableNavigation(false);
		spanHAxis();
		add(hAxis);
	}
	/** Sets the span; this also lays the labels out at once for the axis's present size. */
	void spanHAxis() {
		// Needs hHi above hLo, which every caller keeps. Example: a sweep of 100 to 200 gives off
		// 100 and mag 0.01.
		hAxis.fromXMLLike(new XMLLike(XMLLike.encapsulate("hAxis",
				XMLLike.encapsulate("off",hLo)+XMLLike.encapsulate("mag",1/(hHi-hLo)))));
	}
	/**
	 * Rebuilds the sweep axis when the primary sweep parameter or its range has changed.
	 */
	void fitHorizontalAxis() {
		ScatterGun gun=GBL.theScatterGun;
		gun.getActiveSweepParams();	// picks the primary sweep parameter
		String name=gun.getPrimeParamName();
		// Min and max, so a sweep that runs right to left still gives lo below hi.
		double lo=Math.min(gun.getPrimeSweepParamLeftVal(),gun.getPrimeSweepParamRightVal());
		double hi=Math.max(gun.getPrimeSweepParamLeftVal(),gun.getPrimeSweepParamRightVal());
		// With no usable sweep range the axis falls back to 0 to 1.
		if (Double.isNaN(lo)||Double.isNaN(hi)) {
			lo=0;
			hi=1;
		}
		// A single-valued sweep gets a span of 1 (5 becomes 5 to 6), so no division by zero
		// follows.
		if (hi==lo) hi=lo+1;
		// An unchanged sweep keeps its axis, since this runs on every paint.
		if (name.equals(hName)&&lo==hLo&&hi==hHi) return;
		makeHAxis(name,lo,hi);
		layOut();
	}
	int xPixel(double value) {
		double x=(value-hLo)/(hHi-hLo)*theCanvas.getWidth();
		// Clamped to plus or minus 31000, so a value far outside lo to hi still gives a bounded
		// int.
		return (int) Math.max(-31000,Math.min(31000,Math.round(x)));
	}
	double xValue(int pixel) {
		// The width is taken as at least 1. Example: lo 100, hi 200 and a 500 pixel canvas map
		// pixel 250 to 150.
		return hLo+(hHi-hLo)*pixel/Math.max(1,theCanvas.getWidth());
	}
	static double primeOf(VI vi) {
		ParamValuePair[] pvps=vi.stampedParamValuePairs;
		// The first stamped pair is read as the primary sweep value; NaN when it is missing.
		if (pvps==null||pvps.length==0||pvps[0].valueOf()==null) return Double.NaN;
		return pvps[0].valueOf().real();
	}

	// ----------------------------------------- traces ----------------------------------
	class Trace {
		final Kind kind;
		final int s;	// which S-parameter, an index in sNames
		final ComponentBase item;
		final VerticalAxis axis;
		final VIArray path;
		Trace(Kind kind,int s,ComponentBase item,VerticalAxis axis,VIArray path) {
			this.kind=kind;
			this.s=s;
			this.item=item;
			this.axis=axis;
			this.path=path;
		}
		String label() {
			switch (kind) {
			case SWR: return "SWR";
			case POWER: return PreferencesMenu.powerUnits();
			case SPARAM: return sNames[s]+" dB";
			// The banner is padded by setBanner, so the spaces are trimmed off.
			default: return axis.getBanner().trim();
			}
		}
	}
	VerticalAxis axisFor(int chosenAxis) {
		if (chosenAxis==EvbeBexEnv.OnY2||chosenAxis==EvbeBexEnv.OnXY2) return y2;
		if (chosenAxis==EvbeBexEnv.OnSWR) return swrAxis;
		if (chosenAxis==EvbeBexEnv.OnPWR) return pwrAxis;
		// Every other choice, OnY1 and OnXY1 included, goes to y1.
		return y1;
	}
	/**
	 * The traces the elements' plot buttons ask for, then the user plots, all over the sweep
	 * results the Smith chart draws from.
	 */
	ArrayList<Trace> getTraces() {
		ArrayList<Trace> rval=new ArrayList<Trace>();
		if (GBL.theCircuitMenu==null) return rval;
		ArrayList<ComponentBase> items=GBL.theCircuitMenu.getDisplayOrder();
		for (ComponentBase cb:swrMenu.getPlotItems(items))
			rval.add(new Trace(Kind.SWR,0,cb,swrAxis,cb.viOutToRightScaledSweep));
		for (ComponentBase cb:pwrMenu.getPlotItems(items))
			rval.add(new Trace(Kind.POWER,0,cb,pwrAxis,cb.powerLostSweep));
		if (PreferencesMenu.sp.has()) {
			for (int k=0;k<sMenus.length;k++) {
				for (ComponentBase cb:sMenus[k].getPlotItems(items))
					rval.add(new Trace(Kind.SPARAM,k,cb,sAxis,cb.viOutToRightScaledSweep));
			}
		}
		for (ComponentBase cb:evbeBexMenu.getPlotItems(onAxes(squareAxes))) {
			EvbeBexItem pli=cb.asPLI();
			if (pli.isCircle) continue;	// circles belong to the Smith chart
			rval.add(new Trace(Kind.PLOT,0,cb,axisFor(pli.chosenAxis),cb.viOutToRightScaledSweep));
		}
		return rval;
	}
	static ArrayList<ComponentBase> items(ArrayList<Trace> traces,Predicate<Trace> which) {
		ArrayList<ComponentBase> rval=new ArrayList<ComponentBase>();
		for (Trace t:traces) {
			if (which.test(t)) rval.add(t.item);
		}
		return rval;
	}
	static Complex sOf(SPRM sprm,int s) {
		switch (s) {
		case 0: return sprm.s11;
		case 1: return sprm.s21;
		case 2: return sprm.s12;
		default: return sprm.s22;
		}
	}
	static double dB(Complex s) {
		double mag=s.magnitude();
		// Squared first, so indB gets the power ratio |S|².
		return SCMath.indB(mag*mag);
	}
	/**
	 * The value drawn for the point at index of the trace's path: SWR and power in the powerUnit as
	 * the element reports them, the S-parameters of the sweep point's ABCD as the Touchstone writer
	 * computes them.
	 */
	double valueOf(Trace t,VI vi,int index) {
		switch (t.kind) {
		case SWR:
			return SCMath.swr(vi.getZ()).real();
		case POWER:
			return vi.v.real()/PreferencesMenu.powerBase();
		case SPARAM:
			ArrayList<Complex[]> abcds=GBL.theCircuitMenu.getABCDList();
			// A point past the end of the circuit's ABCD list gives NaN, which breaks the curve
			// there.
			if (index<0||index>=abcds.size()) return Double.NaN;
			return dB(sOf(new ABCD(abcds.get(index)).sprm(),t.s));
		// A user plot on the SWR or power axis is scaled as that axis's own traces; on y1 or y2
		// the raw real part is drawn.
		default:
			if (t.axis==swrAxis) return SCMath.swr(vi.getZ()).real();
			if (t.axis==pwrAxis) return vi.v.real()/PreferencesMenu.powerBase();
			return vi.v.real();
		}
	}

	// ----------------------------------------- painting --------------------------------
	Graphics2D g2;
	PolyLine polyLine=new PolyLine(100);
	XY closestMarker=new XY(0,0);
	XY closestReport=null;

	void paintCanvas(Graphics2D g) {
		if (!AnalyzeEnv.paintOK()) return;
		if (GBL.theCircuitMenu==null||GBL.theScatterGun==null) return;
		g2=g;
		// Fitted before the layout check, and traces are read from the new axis.
		fitHorizontalAxis();
		// Plots or preferences may have changed since the last layout, so the layout is redone on
		// the spot.
		if (wantedLayout()!=layoutState) layOut();
		setBanners();
		mineField.active=Marker.anyActive();
		mineField.mineAge++;
		drawBands();
		drawGrid();
		drawSWRLines();
		// The holders start at the floating marker and at the press, and keep the nearest point.
		closestMarker=new XY(floatingXY);
		closestReport=reportPending ? new XY(reportAt) : null;
		ArrayList<Trace> traces=getTraces();
		for (Trace t:traces) drawTrace(t);
		// Marker visibility is decided only by the big chart.
		if (!ChartControl.showingRound()) {
			Marker.setVisibility(items(traces,t->t.kind==Kind.SWR),
					items(traces,t->t.kind==Kind.PLOT&&t.axis==swrAxis),
					items(traces,t->t.kind==Kind.POWER),
					items(traces,t->t.kind==Kind.PLOT&&t.axis==pwrAxis),
					items(traces,t->t.kind==Kind.PLOT),
					null,
					items(traces,t->t.kind==Kind.SPARAM&&(t.s==1||t.s==2)),
					items(traces,t->t.kind==Kind.SPARAM&&(t.s==0||t.s==3)),
					false);
		}
		if (TheWindow.getFloater() instanceof Marker) processFloater();
		// Runs after the traces are drawn, since drawing fills closestReport.
		if (reportPending) report();
	}
	void setBanners() {
		setBanner(swrAxis,"SWR");
		setBanner(pwrAxis,pwrBanner());
		setBanner(sAxis,"|S| dB");
		setBanner(y1,EvbeBexEnv.getAxisLabel(EvbeBexEnv.OnY1));
		setBanner(y2,EvbeBexEnv.getAxisLabel(EvbeBexEnv.OnY2));
	}
	/**
	 * Pads the banner as VerticalAxis does, so an unchanged banner is not laid out again. A banner
	 * set by a script still wins.
	 */
	static void setBanner(VerticalAxis axis,String banner) {
		while (banner.length()<4) banner=" "+banner+" ";
		axis.setBanner(banner);
	}
	/** Shades the enabled bands that match the primary sweep parameter. */
	void drawBands() {
		for (BandLine band:BandMenu.getMatchingBands(GBL.theScatterGun.getPrimeSweepName())) {
			int from=xPixel(band.getFrom());
			int to=xPixel(band.getTo());
			g2.setColor(band.getColor(40));
			// Min and abs, so a band given high to low still fills.
			g2.fillRect(Math.min(from,to),0,Math.abs(to-from),theCanvas.getHeight());
		}
	}
	static final Color gridColor=new Color(0,0,0,40);
	void drawGrid() {
		// The grid follows the sweep axis, which is shown only on the big chart.
		if (!hAxis.isVisible()) return;
		g2.setColor(gridColor);
		Strokes.set(g2,Strokes.basic(1));
		for (int x:hAxis.getGridLines()) g2.drawLine(x,0,x,theCanvas.getHeight());
	}
	/** The Smith chart's SWR circles, as lines on the SWR axis. */
	void drawSWRLines() {
		if (!GBL.thePreferencesMenu.showSWRLinesOnSquare()) return;
		g2.setColor(Color.black);
		setStrokeCharacteristics(g2,1,5,2);
		for (Complex swr:GBL.theRoundChart.getSWRValues()) {
			if (swr.real()<=1) continue;
			int y=(int) Math.round(swrAxis.yFromValue(swr.real()));
			g2.drawLine(0,y,theCanvas.getWidth(),y);
		}
	}
	void setPen(Trace t) {
		g2.setColor(t.item.getTagColor());
		switch (t.kind) {
		case POWER:
			setStrokeCharacteristics(g2,lineWidth,8,3);
			break;
		case SPARAM:
			// The second number is 2, 4, 6 or 8 for S11 to S22, so the four S-parameter lines look
			// different.
			setStrokeCharacteristics(g2,lineWidth,2+2*t.s,2);
			break;
		default:
			Strokes.set(g2,Strokes.basic(lineWidth));
			// Safe to read point 0: drawTrace returns early on an empty path before setting the
			// pen.
			PlotPen pp=PlotPen.findPen(t.path.get(0).getTags());
			if (pp!=null) pp.setPen(g2);
		}
	}
	/**
	 * One curve along the primary sweep for each value of the other swept parameters; the points
	 * are stored prime-major, as the Smith chart reads them.
	 */
	void drawTrace(Trace t) {
		VIArray path=t.path;
		if (path==null||path.size()==0) return;
		int numPrime=ChartControl.getNumPrimeValues(path);
		if (numPrime==0) return;
		// Example: 30 points over 10 primary values give 3 curves, and point index = prime * 3 +
		// inner.
		int numInner=Math.max(1,path.size()/numPrime);
		setPen(t);
		for (int inner=0;inner<numInner;inner++) {
			polyLine.clear();
			polyLine.setDotType(-1,theCanvas.getHeight(),theCanvas.getWidth(),!PreferencesMenu.noSquareChartClip.has());
			for (int prime=0;prime<numPrime;prime++) {
				int index=prime*numInner+inner;
				// A path whose size is not a multiple of numPrime ends its last curve early.
				if (index>=path.size()) break;
				VI vi=path.get(index);
				double value=valueOf(t,vi,index);
				if (Double.isNaN(value)||!PlotPen.seeable(vi)) {
					// A missing or hidden point ends the line, so the curve is drawn in separate
					// pieces around it.
					flushPolyLine();
					continue;
				}
				XY at=new XY(xPixel(primeOf(vi)),(int) Math.round(t.axis.yFromValue(value)));
				polyLine.add(mineField.layMine(at));
				closestMarker.setAxis(t);
				closestMarker.keepClosest(at,vi);
				if (closestReport!=null) {
					closestReport.setAxis(t);
					closestReport.keepClosest(at,vi);
				}
			}
			flushPolyLine();
		}
	}
	void flushPolyLine() {
		if (polyLine.length>0) polyLine.draw(g2);
		polyLine.clear();
	}

	// ----------------------------------------- mouse, keys and reports -------------------
	MouseEventContainer lastME=new MouseEventContainer();
	boolean reportPending=false;
	boolean assignOnReport=false;
	XY reportAt=new XY(0,0);
	/**
	 * A press reports the nearest point at the next paint (an action click with snap tune also sets
	 * the swept parameters to it); a double click fits the axes to what was drawn.
	 */
	@Override
	public void forwardMouseEvent(MouseEventContainer meh) {
		lastME=meh;
		if (!isShowing()) return;
		if (meh.pressedP()) {
			// A double click fits the axes and still reports the nearest point.
			if (meh.getClickCount()==2) fitAxes();
			reportAt=meh.getLocationInThis(theCanvas);
			// Holding ctrl reports without setting the swept parameters.
			assignOnReport=GBL.thePreferencesMenu.snapTuneP()&&meh.actionBtnP()&&!meh.ctrlP();
			reportPending=true;
			GBL.paintThis(theCanvas);
		}
		if (meh.releasedP()) ChartControl.dimMomentaryHighlight();
	}
	void fitAxes() {
		for (VerticalAxis axis:axes) {
			if (!axis.isVisible()) continue;
			axis.find();
			axis.resized();
		}
		Marker.setMarkersDirty("SquareChart fit");
	}
	void report() {
		reportPending=false;
		// With no point within snapDistance the sheet is cleared instead.
		XY closest=XY.pickClosestNoMoreThan(snapDistance,closestReport);
		if (closest==null) {
			reportSheet.clear();
			return;
		}
		Trace t=(Trace) closest.closestAxis;
		VI vi=(VI) closest.getTag();
		ChartControl.setHighlightedComponent(vi);
		ArrayList<String[]> paramStrings=ChartControl.getSweepParamValueStrings(assignOnReport,vi);
		// SWR gets the full SWR report pages; every other kind gets one extra value line.
		if (t.kind==Kind.SWR) {
			reportSheet.setPages(Reporters.getSWRReportPages(paramStrings,true,vi.getZ(),null,false));
			return;
		}
		// The index in the path is also the index in the ABCD list, which S-parameter values need.
		paramStrings.add(new String[]{SCMath.doubleToEng(valueOf(t,vi,t.path.indexOf(vi))),t.label()});
		reportSheet.set(paramStrings);
	}
	public void clearReportScreens() {
		reportSheet.clear();
		GBL.paintThis(reportSheet);
	}
	/**
	 * Arrow keys go to the vertical axis last used, while it is shown.
	 */
	public boolean interceptKeyEvent(KeyEventHolder keh,MouseEventContainer lastME) {
		if (!isShowing()||lastAxis==null||!lastAxis.isVisible()) return false;
		if (!keh.isKeyCode(keh.VK_LEFT,keh.VK_DOWN,keh.VK_RIGHT,keh.VK_UP)) return false;
		lastAxis.keyEventHandler(keh);
		return true;
	}

	// ----------------------------------------- markers ----------------------------------
	XY floatingXY=new XY(0,0);
	boolean floaterMoved=false;
	public void setFloatingLocation(XY locationInWindow) {
		// From window coordinates through chart control and chart to canvas coordinates, the space
		// the traces use.
		floatingXY=locationInWindow.minus(GBL.theChartControl.getLocation()).minus(getLocation()).minus(theCanvas.getLocation());
		floaterMoved=true;
	}
	public TBLR getMarkerBoundsOnScreen() {
		return new TBLR(theCanvas.getLocationOnScreen(),theCanvas.getSize());
	}
	public Marker checkMarkerButton(XY locationOnScreen) {
		if (!locationOnScreen.isInside(markLabel)) return null;
		Marker marker=new Marker();
		updateMarker(marker);
		return marker;
	}
	int getMarkerSize() {
		// The height is divided by 30 in integers first: 600 pixels with factor 1 gives 20, and
		// never more than 60.
		int markerSize=(int) (getHeight()/30*PreferencesMenu.getMarkerSizeFactor());
		return Math.min(getHeight()/10,markerSize);
	}
	/** From canvas to marker layer (chart control) coordinates. */
	XY toLayer(XY at) {
		return at.plus(theCanvas.getLocation()).plus(getLocation());
	}
	/** The marker's primary sweep value: its first parameter after the attachment label. */
	static double markerX(Marker marker) {
		// params[0] is the attachment label, so the sweep value is params[1].
		if (marker.paramList.params.size()<2) return Double.NaN;
		return marker.paramList.params.get(1).asdouble(Double.NaN);
	}
	/**
	 * Attaches the floating marker to the nearest trace point within the snap distance, or else to
	 * the chart itself at the pointer.
	 */
	void processFloater() {
		// Recomputed only after the pointer moved, not on every paint.
		if (!floaterMoved) return;
		floaterMoved=false;
		Marker marker=(Marker) TheWindow.getFloater();
		XY closest=XY.pickClosestNoMoreThan(snapDistance,closestMarker);
		XY at=floatingXY;
		if (closest!=null) {
			Trace t=(Trace) closest.closestAxis;
			VI vi=(VI) closest.getTag();
			ArrayList<String[]> vnPairs=ChartControl.getSweepParamValueStrings(vi);
			switch (t.kind) {
			case SWR:
				vnPairs.add(new String[]{"1","R"});
				vnPairs.add(new String[]{"-1","X"});
				vnPairs.add(new String[]{"1","SWR"});
				marker.attachToComponentZ(t.item,vnPairs);
				break;
			case POWER:
				vnPairs.add(new String[]{"0","Pwr"});
				marker.attachToComponentPwr(t.item,vnPairs);
				break;
			case SPARAM:
				vnPairs.add(new String[]{"0",sNames[t.s]});
				if (t.s==1||t.s==2) marker.attachToXfer(t.item,vnPairs);
				else marker.attachToReflection(t.item,vnPairs);
				break;
			default:
				vnPairs.add(new String[]{"0",PLOTVALUE});
				marker.attachToEvbeBexItem(t.item,vnPairs);
			}
			at=new XY(closest.closestP);
		}
		else {
			ArrayList<String[]> vnPairs=new ArrayList<String[]>();
			vnPairs.add(new String[]{SCMath.doubleToEng(xValue(floatingXY.x)),GBL.theScatterGun.getPrimeUnits()});
			// A free marker's height is read on the SWR axis and stored under FREEY, which
			// updateMarker reads back.
			vnPairs.add(new String[]{SCMath.doubleToEng(swrAxis.valueFromY(floatingXY.y)),FREEY});
			marker.attachToSquareChart(vnPairs);
		}
		// at is in canvas coordinates, so the canvas's screen location is added.
		marker.setFloatingLocation(at.plus(theCanvas.getLocationOnScreen()),getMarkerSize());
	}
	/**
	 * Places a marker on its trace, re-evaluating the circuit at the marker's values. Markers of the
	 * Smith chart alone are hidden.
	 */
	public void updateMarker(Marker marker) {
		if (AnalyzeEnv.getLoading()) return;
		if (marker==TheWindow.getFloater()) return; // moves with the mouse
		Marker.AttachedTo attached=marker.attached;
		ArrayList<Trace> traces=getTraces();
		double y;
		VerticalAxis axis;
		if (attached instanceof Marker.AttachedToSquareChart) {
			marker.setVisibility(true);
			axis=swrAxis;
			y=marker.getParameterValue(FREEY);
		}
		else if (attached instanceof Marker.AttachedToComponentZ) {
			if (!marker.isInPlotList(items(traces,t->t.kind==Kind.SWR))) return;
			VI vi=marker.findComponentValue(cb->cb.viOutToRightScaled);
			if (vi==null) return;
			axis=swrAxis;
			y=SCMath.swr(vi.getZ()).real();
		}
		else if (attached instanceof Marker.AttachedToComponentPwr) {
			if (!marker.isInPlotList(items(traces,t->t.kind==Kind.POWER))) return;
			VI vi=marker.findComponentValue(cb->cb.viOutToRightScaled);
			if (vi==null) return;
			axis=pwrAxis;
			y=vi.v.real()/PreferencesMenu.powerBase();
		}
		else if (attached instanceof Marker.AttachedToXfer||attached instanceof Marker.AttachedToReflection) {
			int s=0;
			while (s<sNames.length-1&&marker.paramList.findParamByName(sNames[s])==null) s++;
			final int which=s;
			if (!marker.isInPlotList(items(traces,t->t.kind==Kind.SPARAM&&t.s==which))) return;
			// The ABCD is computed again at the marker's own parameter values.
			VI vi=marker.findComponentValue(cb->new VI(sOf(GBL.theCircuitMenu.getABCD(GBL.theCircuitMenu.computeOrder()).sprm(),which),Complex.ONE));
			if (vi==null) return;
			axis=sAxis;
			y=dB(vi.v);
			marker.assignParamValue(sNames[which],y);
		}
		else if (attached instanceof Marker.AttachedToEvbeBexItem) {
			if (!marker.isInPlotList(items(traces,t->t.kind==Kind.PLOT))) return;
			ComponentBase cb=marker.findHostComponent();
			VI vi=marker.findComponentValue(c->c.viOutToRightScaled);
			if (vi==null||!(cb instanceof EvbeBexItem)) return;
			Trace t=new Trace(Kind.PLOT,0,cb,axisFor(cb.asPLI().chosenAxis),cb.viOutToRightScaledSweep);
			axis=t.axis;
			// The index is unused for a PLOT trace, so -1 is passed.
			y=valueOf(t,vi,-1);
			marker.assignParamValue(PLOTVALUE,y);
		}
		else if (attached instanceof Marker.AttachedToWave) {
			return;	// Marker.setVisibility shows or hides it
		}
		else {
			marker.setVisibility(false);	// drawn on the Smith chart only
			return;
		}
		XY at=new XY(xPixel(markerX(marker)),(int) Math.round(axis.yFromValue(y)));
		marker.setTarget(toLayer(at),getMarkerSize());
	}

	// ----------------------------------------- axes state -------------------------------
	public void clearAxesRanges() {
		for (VerticalAxis axis:axes) axis.clearRange();
	}
	public void clearProgrammaticBanners() {
		for (VerticalAxis axis:axes) axis.clearProgrammaticBanner();
	}
	public void powerUnitsChanged() {
		setBanner(pwrAxis,pwrBanner());
		pwrAxis.clearRange();
		GBL.paintThis(this);
	}
	public void fromXMLLike(XMLLike xmlLike) {
		while (xmlLike.continueUntilEnd("SQUARECHART")) {
			// Unknown names are discarded, so files with other entries still load.
			int i=Arrays.asList(axisNames).indexOf(xmlLike.peekName());
			if (i>=0) axes[i].fromXMLLike(xmlLike);
			else xmlLike.discardEntity();
		}
	}
	public String toString() {
		String rval="";
		// Written in the order of axes, which fromXMLLike matches by name.
		for (int i=0;i<axes.length;i++) rval+=XMLLike.encapsulate(axisNames[i],axes[i].toString());
		return XMLLike.encapsulate("SQUARECHART",rval);
	}

	static ClassStruct asClass;
	/**
	 * The chart as scripts see it, SquareChart: its axes by name (SquareChart.y1.banner).
	 */
	public static ClassStruct asClass() {
		// Built once, on the first call after the chart exists; until then the answer is null.
		if (asClass==null&&GBL.theSquareChart!=null) {
			asClass=new ClassStruct();
			for (int i=0;i<axisNames.length;i++) asClass.add(axisNames[i],GBL.theSquareChart.axes[i].asClass(),true);
		}
		return asClass;
	}
}
