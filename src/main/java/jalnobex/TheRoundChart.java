/*
 * Draws an interactive impedance chart in the gamma plane, along with its on-chart controls, and
 * turns mouse and key input into zoom, pan, point reports, drag-tuning and marker snapping. Each
 * repaint of the inner ChartImage first rebuilds the grid as GraphicElements in basicElements and
 * renders it clipped to the unit disk. It then draws sweeps, plot items, imports, component paths,
 * SWR circles and Q arcs straight onto the shared g2. While drawing, every plotted point is fed to
 * the closest* trackers, and reportSplat and processFloater then choose the nearest one within the
 * snap distance. Gamma maps to pixels through zoom, gammaOffset and centerOfChart in
 * xlateX/xlateY, and gammaOfPoint reverses that mapping. Chart state is written by toString and
 * read back by fromXMLLike.
 */
package jalnobex;

import analyze.AnalyzeEnv;

import components.ComponentBase;
import components.SmithComponent;

import graphics.GraphicElement;
import graphics.Map3Dto2D;
import graphics.Utilities;

import interfaces.Holder;

import interp.BuiltIns;
import interp.ClassStruct;

import java.awt.AWTException;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;

import javax.swing.JLabel;

import linearAlgebra.MatricesException;

import parameters.ParamValuePair;
import parameters.SCParamCallBack;
import parameters.SmithButton;
import parameters.SmithLabel;
import parameters.ValueOfPair;
import parameters.WeakActionListener;

import params.SCMultiParam;
import params.SCSimpleParam;

import evbeBex.EvbeBexEnv;
import evbeBex.EvbeBexItem;
import evbeBex.PlotPen;

import traces.Gofer;
import traces.WriteTrace;

import misaNex.VI;
import misaNex.VIArray;

import utilities.KeyEventHolder;
import utilities.LinearInterpolation;
import utilities.MineField;
import utilities.MouseEventContainer;
import utilities.PolyLine;
import utilities.ReportSheet;
import utilities.Resizable;
import utilities.S;
import utilities.SmallShapes;
import utilities.Strokes;
import utilities.TBLR;
import utilities.Tags;
import utilities.WarningFrame;
import utilities.XMLLike;
import utilities.XY;

public class TheRoundChart extends Resizable implements Holder {
  /**
   * Parent holder, only stored and returned through the Holder accessors below.
   */
  Holder holder=null;
  public Holder getHolder() {
    return holder;
  }
  public void setHolder(Holder h1) {
    this.holder=h1;
  }

	
	/**
	 * The three display modes; their text is the sweepButton label, and advanceDisplayMode cycles
	 * through them.
	 */
	public static String pathString="Path";
	public static String sweepString="Sweep";
  public static String bothString="Both";
	/**
	 * The button label is the display mode itself; starting at "Both" shows sweeps and paths
	 * together.
	 */
	SmithButton sweepButton=new SmithButton(bothString);
	SmithLabel showingLabel=new SmithLabel("showing",0);
	SmithLabel markLabel=new SmithLabel("Mark",0);
	Color zColor=Color.red;
	int gridStrokeWidth=1;
	int lineStrokeWidth=2;
	boolean drawingIcon=false;
	Color yColor=Color.blue;
	/**
	 * Switches between icon rendering (black resistance lines, 6-pixel traces, full opacity, no
	 * labels or reactance grid) and normal rendering; drawBasic calls it on every paint with the
	 * icon preference.
	 */
	public void setMagic(boolean doIcon) {
		if (doIcon) {
			this.zColor=Color.black;
			this.gridStrokeWidth=1;
			this.lineStrokeWidth=6;
			this.drawingIcon=true;
			this.yColor=Color.blue;
		}
		else {
			this.zColor=Color.red;
			this.gridStrokeWidth=1;
			this.lineStrokeWidth=2;
			this.drawingIcon=false;
			this.yColor=Color.blue;
		}
	}
  /**
   * Holds zero or more SWR values; drawSWRCircle draws a circle for each one other than 0 or 1,
   * and writeSplatReport and generateInformation add a bandwidth line for each.
   */
  SCMultiParam swrParam;
	public Complex[] getSWRValues() {
		return swrParam.getComplexArray();
	}
  /**
   * Holds zero or more Q values; drawQArc skips zeros and draws a pair of arcs for each of the
   * others.
   */
  SCMultiParam qParam;
  public Complex[] getQValues() {
    return qParam.getComplexArray();
  }
	boolean showEvbeBexMenu=true;
	ReportSheet reportSheet=new ReportSheet("roundReportSheet",7);
	/**
	 * Report rows built by writeSplatReport or reportImport; buildReportSheet turns them into
	 * pages.
	 */
	ArrayList<String[]> paramStrings=new ArrayList<String[]>();

	ArrayList<ArrayList<String>> splatPages;
	/**
	 * The impedance last chosen with the mouse, starting at 50+j0; it is kept as an impedance
	 * rather than a pixel, so getLastMouseXY moves the splat correctly after zoom, pan or a change
	 * of center impedance.
	 */
	Complex maintainedLMI=new Complex(50,0); 
	public void setLMI(Complex lmi,String who) {
		this.maintainedLMI=lmi;
	}
	public Complex getLMI() {
		return maintainedLMI;
	}
	/**
	 * Case-insensitive check: "Sweep" and "Both" give true and "Path" gives false; showPath
	 * excludes only "Sweep", so "Both" turns on both.
	 */
	public boolean showSweeps() {
		boolean rval=!this.sweepButton.getValue().equalsIgnoreCase(TheRoundChart.pathString);
		return rval;
	}
	public boolean showPathMenu() {
		boolean rval=!showSweeps();
		return rval;
	}
	public boolean showPath() {
		boolean rval=!this.sweepButton.getValue().equalsIgnoreCase(TheRoundChart.sweepString);
		return rval;
	}
	/**
	 * The report sheet is cleared unless the new mode is exactly "Sweep" or "Both" (case-sensitive
	 * here), so Path mode drops sweep readouts; the menus are then rebuilt and a repaint queued.
	 */
	public void setDisplayMode(String what) {
		sweepButton.setValue(what);
    if (!(what.equals(sweepString)||what.equals(bothString))) {
      reportSheet.clear();
    }
		updatePlotMenu();
		GBL.lazyUpdate(()->"RoundChart 1");
		GBL.paintThis(GBL.theRoundChart);
	}
	/**
	 * Returns the Y or Z label brightness from preferences; addLabel uses it as the alpha of the
	 * label color.
	 */
	public int fadedChars(boolean forY) {
    int rval;
    if (forY) {
      rval=GBL.thePreferencesMenu.getYCharBrightness();
    }
    else {
      rval=GBL.thePreferencesMenu.getZCharBrightness();
    }
    return rval;
  }
	/**
	 * Line alpha for grid arcs: icon mode forces 255, null asks for the brighter of the Y and Z
	 * settings, otherwise the matching preference.
	 */
	public int fadedLines(Boolean forY) {
		if (this.drawingIcon) return 255;
    if (forY==null) {
      int rval=Math.max(GBL.thePreferencesMenu.getYLineBrightness(),GBL.thePreferencesMenu.getZLineBrightness());
      return rval;
    }
    int rval;
    if (forY) {
      rval=GBL.thePreferencesMenu.getYLineBrightness();
    }
    else {
      rval=GBL.thePreferencesMenu.getZLineBrightness();
    }
    return rval;
	}
	/**
	 * Cycles Path → Sweep → Both → Path; any other label falls through to Path.
	 */
	public void advanceDisplayMode() {
		String s=this.sweepButton.getValue();
		if (s.equals(pathString)) {
			setDisplayMode(sweepString);
		}
    else if (s.equals(sweepString)) {
      setDisplayMode(bothString);
    }
    else {
      setDisplayMode(pathString);
    }
	}

	// ----------------------------------------- chart stuff -----------------------------------
	Graphics2D g2=null;
	/**
	 * Message label placed at the top-left by the constructor.
	 */
	JLabel message=new JLabel("");
 	boolean amPrinting=false;
	
	// ----------------------------------------- mouse stuff --------------------
	MouseEventContainer lastME=new MouseEventContainer();
	
	/**
	 * Mouse state: lastME is replaced on every forwarded event and read by the report, snap-tune
	 * and selection logic.
	 */
	double chartReduction=1.0;
	ComponentBase itemBeingDragged=null;

// ------------------------ closest stuff ----------------------------------
	
	XY[] closestOnPath=null;
  XY[] closestEndPath=null;
	XY closestSweepPoint=new XY(0,0);
	XY closestPlotPoint=new XY(0,0);
  XY closestImportPoint=new XY(0,0);

	/**
	 * Marker-snapping trackers, seeded from floatingXY rather than from the last mouse impedance.
	 */
	XY closestMarkerOnSweep=new XY(0,0);
	XY closestMarkerOnImport=new XY(0,0);
	XY closestMarkerOnPath=new XY(0,0);

	/**
	 * Changes the maintained impedance only while the action button or button 1 is down: a VI
	 * gives its impedance, a Complex is used as is, and a Point (including the XY from xyOf, which
	 * the code uses as a Point throughout) is mapped back through impedanceOfPoint; other objects,
	 * including null tags, are ignored.
	 */
	private void setLastMouseLocation(Object obj) {
	  if (lastME.actionBtnP()||lastME.btn1P()) {
      if (obj instanceof VI) {
        setLMI(((VI)obj).getZ(),"set to VI");
      }
      else if (obj instanceof Complex) {
        setLMI((Complex)obj,"set to complex number");
      }
      else if (obj instanceof Point) {
        Complex c=impedanceOfPoint((Point)obj);
        setLMI(c,"set to point");
      }
	  }
	}
	/**
	 * Pixel → gamma by reversing xlateX/xlateY, then gamma → impedance against the current center
	 * impedance.
	 */
	Complex impedanceOfPoint(Point p) {
		Complex gamma=gammaOfPoint(p);
		Complex c=SCMath.arcGamma(gamma,this.centerImpedance);
		return c;
	}
	/**
	 * The reverse of impedanceOfPoint: maps the maintained impedance to its current pixel.
	 */
	private Point getLastMouseXY() {
		Complex gamma=SCMath.gamma(getLMI(),this.centerImpedance);
		int x=Math.round(xlateX(gamma.real()));
		int y=Math.round(xlateY(gamma.imag()));
		return new Point(x,y);
	}

// ---------------------------- Plot menu ----------------------------------
	public PlotSelectionMenu pathMenu=new PlotSelectionMenu("PathTo","showInPath",1);
	public PlotSelectionMenu plotMenu=new PlotSelectionMenu("Plot","showInSmith",1);
  public PlotSelectionMenu evbeBexMenu=new PlotSelectionMenu("Plt","plotSmith",2);
	SmithLabel selectItemsToPlotMessage=new SmithLabel("SELECT ITEM FOR PLOT",0);
	SmithLabel noSweepParamsMessage=new SmithLabel("No Sweep Parameters Enabled",0);
	
	/**
	 * Small circle about 5 pixels across, scaled by the shape-size preference; with factor 1 at
	 * (100,100) the oval starts at (98,98), since sz/2 is 2.
	 */
	public void oAt(XY at) {
		final int sz= (int) Math.round(5*PreferencesMenu.getShapeSizeFactor());
		g2.drawOval(at.x-sz/2,at.y-sz/2,sz,sz);
	}
	/**
	 * Lays out every child relative to the current size; must run after swrParam and qParam exist,
	 * because it positions them.
	 */
	@Override
	public void layOut() {
		this.chartImage.setSize(this.getSize());
		this.centerOfChart=new XY(this.getWidth()/2,this.getHeight()/2);
		noSweepParamsMessage.setSize(this.getWidth(),this.getHeight()/8);
		noSweepParamsMessage.setLocation(0,0);
		selectItemsToPlotMessage.setSize(this.getWidth(),this.getHeight()/8);
		selectItemsToPlotMessage.setLocation(0,this.getHeight()/8);
		// Width of the corner outside the disk's inscribed square; for width 800 this is
		// 400·(1−0.707) ≈ 117 pixels, and it sizes the left-hand controls.
		final int smallChartSize=(int) (this.getWidth()/2.0*(1-Math.sqrt(2.0)/2));
		final double angle=40.0/180*Math.PI;
		final double tmp=(this.getWidth()/2);
		final double fudgeFactor=1.3;
		// Sheet width from the 40° geometry: with width 800, 1.3·400·(1−sin 40°) ≈ 185; the next
		// line makes the sheet square, and it is pinned to the bottom-right corner.
		Dimension rptSize=new Dimension((int) (fudgeFactor*(tmp-tmp*Math.sin(angle))),(int) (tmp-tmp*Math.cos(angle)));
		rptSize=new Dimension(rptSize.width,rptSize.width);
		reportSheet.setSize(rptSize);
		reportSheet.setLocation(this.getWidth()-1-rptSize.width,this.getHeight()-1-rptSize.height);
		reportSheet.layOut();
		sweepButton.setLocation(0,this.getHeight()*16/20);
		sweepButton.setSize(smallChartSize*2/3,this.getHeight()/20);
		showingLabel.setLocation(0,(int)(this.getHeight()*15.5/20.0));
		showingLabel.setSize(smallChartSize*2/3,this.getHeight()/40);
		// The bottom strip uses rows at 27/30, 28/30 and 29/30 of the height: Q, SWR, then the
		// Mark label and the path or plot menu.
		final int qSwrMarkWidth=smallChartSize*4/5;
		markLabel.setLocation(smallChartSize+2,this.getHeight()*29/30);
		markLabel.setSize((int)(qSwrMarkWidth*0.65),this.getHeight()/30);
		qParam.setLocation(smallChartSize+2,this.getHeight()*27/30);
		qParam.setSize(qSwrMarkWidth,this.getHeight()/30);
		swrParam.setLocation(smallChartSize+2,this.getHeight()*28/30);
		swrParam.setSize(qSwrMarkWidth,this.getHeight()/30);
    // The EvbeBex menu is two rows high (height/30·2), starting on the Q row.
    evbeBexMenu.setLocation(smallChartSize+qSwrMarkWidth+2,this.getHeight()*27/30);
    evbeBexMenu.setSize(this.getWidth()-smallChartSize*5/3-4-rptSize.width,this.getHeight()/30*2);
		// pathMenu and plotMenu share a slot; paint shows plotMenu in sweep modes and pathMenu in
		// Path mode, so only one is visible.
		pathMenu.setLocation(smallChartSize+qSwrMarkWidth+2,this.getHeight()*29/30);
		pathMenu.setSize(this.getWidth()-smallChartSize*5/3-4-rptSize.width,this.getHeight()/30);
		plotMenu.setLocation(smallChartSize+qSwrMarkWidth+2,this.getHeight()*29/30);
		plotMenu.setSize(this.getWidth()-qSwrMarkWidth-4-rptSize.width,this.getHeight()/30);
    PlotSelectionMenu.plotMenuGroup(plotMenu,evbeBexMenu);
		// Marker pixel targets depend on size, so markers are flagged for recomputation.
		Marker.setMarkersDirty("Round 1");
		GBL.paintThis(this);
	}
	/**
	 * With snap-tune enabled and ctrl plus the action button held, makes Z the start of the path
	 * for the tagged item; returning true makes reportSplat stop there.
	 */
	public boolean snapTuneLoad(Object tag, Complex Z) {
	  boolean assignLoad=GBL.thePreferencesMenu.snapTuneP()&&this.lastME.actionBtnP()&&this.lastME.ctrlP();
    if (assignLoad) ChartControl.assignStartOfPathTo(tag,Z);
    return assignLoad;
	}
  public ChartImage chartImage=new ChartImage();
	static S myS=new S();
  /**
   * Inner component that does all the painting; it is added last in the constructor, so Swing
   * paints it beneath the buttons and menus.
   */
  class ChartImage extends Resizable {
    public ChartImage() {
      super("RoundChartImage");
      mineField=new MineField(this);
    }
    @Override
    public void paintResizable(Graphics g) {
      // Painting is skipped completely while analysis reports that painting is not allowed.
      if (!AnalyzeEnv.paintOK()) return;
      // The center impedance is refreshed first because every transform and grid arc below depends
      // on it.
      setCenterImpedance();
      ChartImports.updateVisibility();
      if (ChartControl.showingRound()) {
        ChartImports.hideAll(false);
      }
      // Mines are laid only while some marker is active.
      mineField.active=Marker.anyActive();
      markLabel.setVisible(!amPrinting);	    
      // drawBasic appends to basicElements, so the list must be emptied on every paint or the grid
      // would pile up.
      basicElements.clear();
      if (GBL.theCircuitMenu==null) return;
      ArrayList<ComponentBase> items=GBL.theCircuitMenu.getComputeOrder();
      // The path count comes from the first item in compute order (0 when there are none);
      // drawNewPathTakenWorker skips path indexes beyond these arrays.
      final int numPaths=items.size()==0?0:items.get(0).itemPathTaken.length;
      closestOnPath=new XY[numPaths];
      closestEndPath=new XY[numPaths];
      if (GBL.theCircuitMenu==null) return;
      if (GBL.theChartControl==null) return;
      g2=(Graphics2D)g;
      g2.setColor(Color.white);
      Strokes.set(g2,Strokes.basic(1));
      g2.setBackground(Color.white);
      // Grid density grows with zoom: zoom 1 gives 6 divisions, zoom 3 to just under 6 gives 12,
      // zoom 6 gives 18.
      chartDivisions=6*((int)zoom/3+1);
      drawBasic();
      // The grid is rendered once, clipped to the disk; a MatricesException is printed and
      // painting goes on without the grid.
      try {
        TheRoundChart.this.doClipped(g2);
      }
      catch(MatricesException e) {
        System.out.println("THROWN:"+e);
      }
      ArrayList<SCSimpleParam> sweepParams=GBL.theScatterGun.getActiveSweepParams();
      sweepButton.setVisible(!amPrinting);
      noSweepParamsMessage.setVisible(showSweeps()&&sweepParams.size()==0);
      // Trackers are re-seeded at the maintained impedance's pixel, so this paint's drawn points
      // are measured against where the user last clicked.
      for (int i=0;i<numPaths;i++) {
        closestOnPath[i]=new XY(getLastMouseXY());
        closestEndPath[i]=new XY(getLastMouseXY());
      }
      
      closestSweepPoint=new XY(getLastMouseXY());
      closestImportPoint=new XY(getLastMouseXY());
      closestPlotPoint=new XY(getLastMouseXY());

      // Marker trackers are seeded at the floating marker location, because processFloater snaps
      // the marker being dragged.
      closestMarkerOnSweep=new XY(floatingXY);
      closestMarkerOnImport=new XY(floatingXY);
      closestMarkerOnPath=new XY(floatingXY);

      // && binds tighter than ||: normally a menu shows when relevant and not printing; while
      // printing it shows only if it offers more than one item.
      evbeBexMenu.setVisible(TheRoundChart.this.showEvbeBexMenu&&!amPrinting||printPlotMenu(getEvbeBexItems()));
	    plotMenu.setVisible(showSweeps()&&!amPrinting||printPlotMenu(getSmithPlotItems()));
	    pathMenu.setVisible(!pathMenuIsBoring&&showPathMenu()&&!amPrinting||
	        !pathMenuIsBoring&&showPathMenu()&&printPathMenu(getSmithPathItems()));
	    // Advances the mine age on each paint.
	    mineField.mineAge++;
	    checkItemToPlot();
      Strokes.set(g2,Strokes.basic(lineStrokeWidth));
      // Point-tagged EvbeBex items are drawn first, with throwaway trackers, so they can never be
      // picked by reportSplat.
      TheRoundChart.this.drawEvbeBexPoints(sweepParams);
      // In sweep modes EvbeBex items use the polar transform and circuit items the impedance
      // transform; their end values are marked afterwards.
      if (TheRoundChart.this.showSweeps()) {
        TheRoundChart.this.newPaintND(getEvbeBexItems(),sweepParams,plotXform,closestPlotPoint,closestMarkerOnSweep);
        TheRoundChart.this.newPaintND(getSmithPlotItems(),sweepParams,gammaXform,closestSweepPoint,closestMarkerOnSweep);
        TheRoundChart.this.drawSingleFreqFinalValue();
      }
      if (ChartControl.showingRound()) {
        Marker.setVisibility(getSmithPlotItems(),null,null,null,getEvbeBexItems(),getSmithPathItems(),null,null,GBL.theImports!=null&&GBL.theImports.isVisible());
      }
      // Only Z imports that are visible and not slashed are drawn; they feed closestImportPoint
      // and closestMarkerOnImport.
      if (GBL.theImports!=null) {
        for (ChartImports.Import imp:ChartImports.getImportsOnChart("Z")) {
          if (imp.isVisible()&&!imp.slashedP()) {
            drawImportOnSmith(imp,zXform);
          }
        }
      }
      if (showPath()) {
        TheRoundChart.this.drawNewPathTaken(gammaXform);
      }
      // Snaps the marker being dragged, if it moved since the last paint.
      if (TheWindow.getFloater() instanceof Marker) {
        processFloater();
      }
      Strokes.set(g2,Strokes.basic(lineStrokeWidth));
      // Reports after all drawing, when the trackers hold this paint's winners; reportedPoint then
      // stops re-reporting until the impedance changes or a button is pressed.
      reportSplat(true);
      updateReport();
      reportedPoint=getLMI();
      // Splat at the maintained impedance, with a radius of 1% of the height.
      TheRoundChart.this.splatAt(getLastMouseXY(),0.01);
      // reportSplat clears selectingObject when something snapped; a button-1 press that hit
      // nothing therefore starts panning, unless the pan button is a separate button. A forced pan
      // always pans.
      if ((selectingObject&&!panButtonIsUnique)||forcedPan) {
        objectBeingMoved=TheRoundChart.this.chartImage;
      }
      selectingObject=false;
	    // SWR circles and Q arcs come last, so they sit over the traces.
	    TheRoundChart.this.drawSWRCircle();
	    TheRoundChart.this.drawQArc();
    }
    /**
     * During printing a menu is worth showing only when it lists more than one item.
     */
    private boolean printPlotMenu(ArrayList<ComponentBase> plotItems) {
      if (amPrinting&&plotItems.size()>1) return true;
      return false;
    }
    private boolean printPathMenu(ArrayList<ComponentBase> pathItems) {
      if (amPrinting&&pathItems.size()>1) return true;
      return false;
      
    }
  }
  /**
   * Renders basicElements on a copy of the graphics, clipped to the ellipse through the pixel
   * images of −1, +1, j and −j with a 4-pixel margin; disposing the copy keeps the clip from
   * reaching later drawing.
   */
  void doClipped(Graphics g2) {
    final int extra=4;
    Graphics2D g2d=(Graphics2D)g2.create();
    XY left=xlateP(Complex.MONE);
    XY right=xlateP(Complex.ONE);
    XY top=xlateP(new Complex(0,1));
    XY bot=xlateP(new Complex(0,-1));
    g2d.clip(new Ellipse2D.Double(left.x-extra/2,top.y-extra/2,right.x-left.x+extra,bot.y-top.y+extra));

    Map3Dto2D.map(basicElements,map3Dto2D);
    GraphicElement.render(g2d,basicElements);
    g2d.dispose();
  }
  /**
   * Keeps items whose first swept VI carries the "point" tag when points is true, or lacks it when
   * false; items with empty sweeps are dropped in both cases.
   */
  ArrayList<ComponentBase> filterByPoint(ArrayList<ComponentBase> items, boolean points) {
    ArrayList<ComponentBase> rval=new ArrayList<ComponentBase>();
    for (ComponentBase item:items) {
      VIArray path=item.viOutToRightScaledSweep;
      if (path.size()==0) continue;
      ArrayList<Object> tags=path.get(0).getTags();
      if ((tags.indexOf("point")>=0)==points) rval.add(item);
    }
    return rval;
  }
  /**
   * Same "point" filter as filterByPoint, applied to the EvbeBex items selected in the menu.
   */
  private void drawEvbeBexPoints(ArrayList<SCSimpleParam> sweepParams) {
    ArrayList<ComponentBase> items=evbeBexMenu.getAxesItems(EvbeBexEnv.getEvbeBexItems(),4);
    ArrayList<ComponentBase> onlyPoints=new ArrayList<ComponentBase>();
    items=evbeBexMenu.getPlotItems(items);
    for (ComponentBase item:items) {
      VIArray path=item.viOutToRightScaledSweep;
      if (path.size()==0) continue;
      ArrayList<Object> tags=path.get(0).getTags();
      if (tags.indexOf("point")>=0) onlyPoints.add(item);
    }
    this.newPaintND(onlyPoints, sweepParams, plotXform,new XY(0,0),new XY(0,0));
  }
  /**
   * Runs once per move of the floating marker: it picks the nearest of the path, sweep and import
   * marker trackers within the snap distance and attaches the marker to that trace; with none in
   * range it attaches to the bare chart.
   */
  public void processFloater() {
    if (!floaterMoved) return;
    floaterMoved=false;
    Marker marker=(Marker)TheWindow.getFloater();
    // Branches below compare by identity, so exactly one of them matches the returned tracker, or
    // none does when it is null.
    XY closestMarker=XY.pickClosestNoMoreThan(getSnapDistance(),closestMarkerOnPath,closestMarkerOnSweep,closestMarkerOnImport);
    XY los=floatingXY.plus(getLocationOnScreen());
    if (closestMarker==closestMarkerOnImport) {
      Object tag=closestMarkerOnImport.getTag();
      ChartImports.Import imp=ChartControl.findImportContaining(tag);
      if (imp!=null) {
        ArrayList<String[]> vnPairs=ChartControl.getImportSweepParamStrings(tag,false);
        vnPairs.add(new String[]{"1","R"});
        vnPairs.add(new String[]{"-1","X"});
        vnPairs.add(new String[]{"1","SWR"});
        marker.attachToImport(imp,vnPairs);
        // The marker jumps to the snapped trace point instead of staying at the raw floating
        // location.
        los=new XY(closestMarker.closestP).plus(getLocationOnScreen());
      }
    }
    if (closestMarker==closestMarkerOnSweep) {
      Object tag=closestMarkerOnSweep.getTag();
      ComponentBase cb=ChartControl.findComponentContaining(tag);
      ArrayList<String[]> vnPairs=ChartControl.getSweepParamValueStrings(tag);
      if (cb instanceof EvbeBexItem) {
        // EvbeBex circles attach as circles with only the sweep values; other EvbeBex items and
        // circuit items also get R, X and SWR value/name pairs.
        EvbeBexItem pli=cb.asPLI();
        if (pli.isCircle) {
          marker.attachToCircle(pli, vnPairs);
        }
        else {
          vnPairs.add(new String[]{"1","R"});
          vnPairs.add(new String[]{"-1","X"});
          vnPairs.add(new String[]{"-1","SWR"});
          
          marker.attachToEvbeBexItem(cb,vnPairs);
        }
      }
      else if (cb!=null) {
        vnPairs.add(new String[]{"1","R"});
        vnPairs.add(new String[]{"-1","X"});
        vnPairs.add(new String[]{"-1","SWR"});
        marker.attachToComponentZ(cb,vnPairs);
      }
      los=new XY(closestMarker.closestP).plus(getLocationOnScreen());
    }
    if (closestMarker==closestMarkerOnPath) {
      Object tag=closestMarkerOnPath.getTag();
      ComponentBase cb=ChartControl.findComponentContaining(tag);
      if(cb==null) {
        WarningFrame.addWarn("ROUND CHART COULDN'T FIND COMPONENT CONTAINING",true,""+tag);
        return;
      }
      // i ends at the first path containing the tag, or at the path count if none does; it also
      // indexes the frequency array, so path p pairs with frequency p, and the marker attaches
      // only when i is within that array.
      int i=0;
      for (i=0;i<cb.itemPathTaken.length;i++) {
        int index=cb.itemPathTaken[i].indexOf(tag);
        if (index>=0) break;
      }
      if (i>=0) {
        Complex[] freqs=GBL.theGenerator.getFrequencyArray();
        ArrayList<String[]> vnPairs=new ArrayList<String[]>();
        if (i<freqs.length) {
          if(!isCircle(cb)) {
            vnPairs.add(new String[]{"1","R"});
            vnPairs.add(new String[]{"-1","X"});
            vnPairs.add(new String[]{"-1","SWR"});
          }
          vnPairs.add(new String[]{""+freqs[i],"MHz["+i+"]"});
          marker.attachToComponentPath(cb,i,vnPairs);
          los=new XY(closestMarker.closestP).plus(getLocationOnScreen());
        }
      }
    }
    // Nothing in range: the marker shows the impedance under the floater, with R and X in
    // engineering notation.
    if (closestMarker==null) {
      Complex impedance=impedanceOfPoint(floatingXY);
      ArrayList<String[]> vnPairs=new ArrayList<String[]>();
      vnPairs.add(new String[]{SCMath.doubleToEng(impedance.real()),".R"});
      vnPairs.add(new String[]{SCMath.doubleToEng(impedance.imag()),".X"});
      marker.attachToSmithChart(vnPairs);
    }
    marker.setFloatingLocation(los,getMarkerSize());
  }
	/**
	 * Only EvbeBex items can be circles; everything else is treated as a trace.
	 */
	boolean isCircle(ComponentBase cb) {
	  if (!(cb instanceof EvbeBexItem)) return false;
	  return cb.asPLI().isCircle;
	}
	/**
	 * Clicking the display-mode button advances the mode.
	 */
	WeakActionListener sweepActionListener=(source,e)-> {
		TheRoundChart.this.advanceDisplayMode();
	};
	public TheRoundChart() {
		super("RoundChart");
		// Projection used by doClipped and by the directly drawn arcs; the rotation is set once
		// here.
		map3Dto2D=new Map3Dto2D(2);
		map3Dto2D.rotateAboutX(Math.PI/2);
		this.add(sweepButton);
		this.add(showingLabel);
		sweepButton.addActionListener(sweepActionListener);
		this.add(selectItemsToPlotMessage);
		selectItemsToPlotMessage.setVisible(false);
		this.add(noSweepParamsMessage);
		noSweepParamsMessage.setVisible(false);
		this.add(plotMenu);
		// Each menu change redoes the layout (visibility and grouping depend on the selection) and
		// repaints.
		plotMenu.setActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {
				TheRoundChart.this.layOut();
				GBL.paintThis(GBL.theRoundChart);
			}});
		this.add(pathMenu);
		pathMenu.setActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {
				TheRoundChart.this.layOut();
				GBL.paintThis(GBL.theRoundChart);
			}});
    this.add(evbeBexMenu);
    evbeBexMenu.setActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {
        TheRoundChart.this.layOut();
        GBL.paintThis(GBL.theRoundChart);
      }});

		this.add(markLabel);
		markLabel.setF(false);
		markLabel.setB(true);
		// SWR starts at "1", which draws nothing; range and increment come from these settings,
		// and LAZY mode defers chart updates to UpdateSWR.
		swrParam=new SCMultiParam(this,"1","SWR",new UpdateSWR());
		swrParam.setChartUpdateMode(SCSimpleParam.ChartUpdateMode.LAZY);
		swrParam.setRange("0 {1,1k}");
		swrParam.setIncrementMode("linear",new Complex(0.01));
		swrParam.setRatio(0.5);
		this.add(swrParam);
		qParam=new SCMultiParam(this,"0","Q",new UpdateQ());
		qParam.setChartUpdateMode(SCSimpleParam.ChartUpdateMode.LAZY);
    qParam.setRatio(0.5);
		this.add(qParam);
    this.add(reportSheet);
		// The first layout runs before chartImage is added; chartImage is already built as a
		// field, so sizing it works.
		layOut();
		this.add(message);
		message.setLocation(0,0);
		message.setSize(1000,20);
		this.add(chartImage);
	}
	/**
	 * SWR edits only queue a lazy update.
	 */
	class UpdateSWR implements SCParamCallBack {
		public Object cb(SCSimpleParam param) {
      GBL.lazyUpdate(()->"roundChart swr");
			return null;
		}
	}
	/**
	 * Q edits also force an immediate repaint of the chart.
	 */
	class UpdateQ implements SCParamCallBack {
		public Object cb(SCSimpleParam param) {
      GBL.lazyUpdate(()->"roundChart q");
      GBL.paintThis(GBL.theRoundChart);
			return null;
		}
	}
	/**
	 * Same RGB with a new alpha; light(Color.red,128) gives half-transparent red.
	 */
	public static Color light(Color basic,int alpha) {
    Color rval=new Color(basic.getRed(),basic.getGreen(),basic.getBlue(),alpha);
		return rval;
	}
	/**
	 * For each nonzero Q, draws two dashed arcs from −1 to +1 through the points where X/R = Q at
	 * the reference resistance R, above and below the axis. With Zref 50: Q=2 passes through
	 * 25+j50, and Q=0.5 through 50+j25.
	 */
	public void drawQArc() {
		for (Complex scn:getQValues()) {
      double qVal=scn.real();
	    Complex Zref=GBL.theGenerator.getSmithCenterImpedance();
	    double res=Zref.real();
			if (qVal==0) continue;
			Point leftX=xlateP(new Complex(-1,0));
			Point rightX=xlateP(new Complex(1,0));
			Complex g=SCMath.gamma(new Complex(res/qVal,res),Zref);
			// The branch chooses which point on the X/R = Q line to pass through: below Q=1 the
			// resistance is kept at R and the reactance scaled, otherwise the reactance stays at
			// R.
			if (qVal<1) g=SCMath.gamma(new Complex(res,res*qVal),Zref);
			Point thru=xlateP(g);
			GraphicElement anArc=new GraphicElement(9,new Point[]{leftX,thru,rightX});
			anArc.setColor(Color.BLACK);
			anArc.setStroke(Utilities.makeStrokeDashed(lineStrokeWidth,5,5));
			anArc.doMap(map3Dto2D);
			anArc.render(g2);
		    // Mirror arc through the matching negative-reactance point.
		    g=SCMath.gamma(new Complex(res/qVal,-res),Zref);
		    if (qVal<1) g=SCMath.gamma(new Complex(res,-res*qVal),Zref);
		    thru=xlateP(g);
		  	anArc=new GraphicElement(9,new Point[]{leftX,thru,rightX});
		  	anArc.setColor(Color.BLACK);
		  	anArc.setStroke(Utilities.makeStrokeDashed(lineStrokeWidth,5,5));
		  	anArc.doMap(map3Dto2D);
		    anArc.render(g2);
		}
	}
	
	/**
	 * Reflects x about the horizontal center: width 800 and x=350 give 450.
	 */
	public int mirror(int x) {
		final int center=getWidth()/2;
		return center-(x-center);
	}
	
	/**
	 * Scales v by the label preference, keeps the real part, optionally inverts it, then moves any
	 * minus sign into a prefix so the number is formatted as positive.
	 */
	String makeLabel(double v,boolean inverse) {
	  String suffix="";
	  String prefix="";
    Complex val=GBL.thePreferencesMenu.scaleChartLabel(v);
    val=new Complex(val.real());
    if (inverse)
      val=val.inverse();
    if (val.real()<0) {
      val=val.negate();
      prefix="-";
    }
    String rval=val.toString(4,true,true);
		return prefix+rval+suffix;
	}
	ArrayList<GraphicElement> basicElements=new ArrayList<GraphicElement>();
	Map3Dto2D map3Dto2D;
  /**
   * @param i division index
   * @return the impedance of this division
   */
  public double impOfDivision(int i) {
    if (i==chartDivisions) return 1000;
    double gma=-1+2.0*i/chartDivisions;
    double val=SCMath.arcGamma(new Complex(gma,0),Complex.ONE).real();
      
    return val;
  }
  /**
   * Center impedance divided by its own resistance, so the real part is 1 and the imaginary part
   * is the center's X/R: 50+j25 gives 1+j0.5 and 50 gives 1. Grid arcs use it as their reference.
   */
  Complex warpGamma() {

    Complex ref=this.centerImpedance;
    Complex rval=ref.safeDiv(ref.real());
    return rval;
  }
  Complex ag(Complex g) {
    return SCMath.arcGamma(g,centerImpedance);
  }
	/**
	 * Constant-susceptance arcs: for each division, three admittances at conductance startAdm, 2
	 * and 0 are inverted to impedances and mapped, and the conjugates draw the mirror arc. Because
	 * startAdm comes from division N − (N−i)/3, with N=6 and i=1 the arc starts at division 5,
	 * while i=5 starts at the fixed 1000.
	 */
	public void drawReactanceCirclesY() {
	  final Complex warped=warpGamma();
  for (int i=1;i<chartDivisions;i++) {
      double adm=impOfDivision(i);
	    int tmp=(chartDivisions-i)/3;
	    double startAdm=impOfDivision(chartDivisions-tmp);
      Complex finalY=new Complex(0,-adm);
      Complex startY=new Complex(startAdm,-adm);
      Complex midY=new Complex(2,-adm);
      Complex finalZ=finalY.inverse();
      Complex midZ=midY.inverse();
      Complex startZ=startY.inverse();
      Complex start=SCMath.gamma(startZ,warped);
	    Complex mid=SCMath.gamma(midZ,warped);
      Complex end=SCMath.gamma(finalZ,warped);
      String lbl=makeLabel(1/adm,true);
	    addImpedanceArc("-"+lbl,this.yColor,basicElements,start,mid,end);
      start=SCMath.gamma(startZ.conj(),warped);
      mid=SCMath.gamma(midZ.conj(),warped);
      end=SCMath.gamma(finalZ.conj(),warped);
      addImpedanceArc(lbl,this.yColor,basicElements,start,mid,end);
	  }
	}
	/**
	 * Constant-reactance arcs: each runs from resistance startImpedance through resistance 2 to
	 * resistance 0 on the rim, where its label sits; the positive side gets a space prefix and the
	 * negative side a minus sign.
	 */
	public void drawReactanceCirclesR() {
	  final Complex warped=warpGamma();
	  for (int i=1;i<chartDivisions;i++) {
	    double imp=impOfDivision(i);
      String lbl=makeLabel(imp,false);
	    int tmp=(chartDivisions-i)/3;
	    double startImpedance=impOfDivision(chartDivisions-tmp);
	    Complex start=SCMath.gamma(new Complex(startImpedance,imp),warped);
      Complex middle=SCMath.gamma(new Complex(2,imp),warped);
      Complex end=SCMath.gamma(new Complex(0,imp),warped);
      addImpedanceArc(" "+lbl,this.zColor,basicElements,start,middle,end);
      lbl=makeLabel(imp,false);
      start=SCMath.gamma(new Complex(startImpedance,-imp),warped);
      middle=SCMath.gamma(new Complex(2,-imp),warped);
      end=SCMath.gamma(new Complex(0,-imp),warped);
      addImpedanceArc("-"+lbl,this.zColor,basicElements,start,middle,end);
	  }
	}
	/**
	 * Adds a three-point arc unless all three points are zero, fading it with the Y alpha when the
	 * color equals yColor and with the Z alpha otherwise, then labels it at its end point.
	 */
	public void addImpedanceArc(String lbl,Color clr,ArrayList<GraphicElement> elements,Complex s,Complex m,Complex e) {
		GraphicElement ge;
		ge=new GraphicElement(9,new Point[]{xlateP(s),xlateP(m),xlateP(e)});
		ge.setColor(light(clr,this.fadedLines(clr.equals(this.yColor))));
		ge.setStroke(this.gridStrokeWidth);
    if (!s.isZero()||!m.isZero()||!e.isZero()) {
      elements.add(ge);
    }
		addLabel(elements, lbl, clr, e);
	}
	/**
	 * Places a label near gamma point e; an empty label adds nothing. The point is first pulled
	 * onto the unit circle when it lies outside.
	 */
	void addLabel(ArrayList<GraphicElement> elements, String lbl, Color clr, Complex e) {
		if (lbl=="") return;
		double rho=e.magnitude();
	  if (rho>1) e=e.safeDiv(rho);
		XY labelBase=new XY(xlateP(e));
		// Font height scales with zoom but is capped at a fifth of the half-height: centerY 300
		// and zoom 1 give 16, so "0.5" gets a 24×16 box.
		int fh=(int)(this.centerOfChart.y/18*this.zoom);
    fh=Math.min(fh,this.centerOfChart.y/5);
		XY center=xlateP(Complex.ZERO);
		// The box height is negative, so subtracting it moves the label down on screen and adding
		// it moves the label up.
		Dimension box=new Dimension(lbl.length()*fh/2,-fh);
	  // Labels well inside the disk are centered horizontally on the point; Y labels are dropped
	  // one more text height.
	  if (rho<0.9) {
			labelBase=labelBase.minus(box.width/2,0);
			if (clr.equals(this.yColor)) {
				labelBase=labelBase.minus(0,box.height);
			}
		}
	  else {
	  	//above or (below)
			if (labelBase.y<center.y) {
				labelBase=labelBase.minus(0,box.height);
			}
			else {
				labelBase=labelBase.plus(0,box.height);
			}
			if (clr.equals(this.yColor)) {
				labelBase=labelBase.minus(0,box.height);
			}
	  	//in line with center
			if (labelBase.x/40==center.x/40) {
		  			labelBase=labelBase.minus(box.width/2,0);
	  		}
			else if (labelBase.x>center.x) {
				labelBase=labelBase.minus(box.width,0);
			}
		}
		GraphicElement ge=new GraphicElement(lbl,labelBase,box);
		ge.setColor(this.light(clr,this.fadedChars(clr.equals(this.yColor))));

		ge.setStroke(this.gridStrokeWidth);
    // Icon drawings carry no labels.
    if (!this.drawingIcon) elements.add(ge);
	}
	
	public void realLabels() {
	}
	/**
	 * Replaced on every paint from the zoom level.
	 */
	int chartDivisions=18;
	/**
	 * Constant-conductance arcs from −1: each passes through the admittance with conductance 1/imp
	 * and susceptance ±5 and ends at the real-axis point of imp; skipped in icon mode.
	 */
	public void drawReactanceCircles() {
		Strokes.set(g2,Strokes.basic(gridStrokeWidth));
    for (int i=1;i<chartDivisions;i++) {
      double imp=impOfDivision(i);
      Complex end=SCMath.gamma(new Complex(imp,0),warpGamma());
			Complex midImp=new Complex(1/imp,-5).inverse();
			Complex middle=SCMath.gamma(midImp,warpGamma());
			Complex midImp1=new Complex(1/imp,5).inverse();
			Complex middle1=SCMath.gamma(midImp1,warpGamma());
      imp=impOfDivision(chartDivisions-i);
      if (!this.drawingIcon) {
    			addImpedanceArc("",this.yColor,basicElements,Complex.MINUSONE,middle,end);
    			addImpedanceArc("",this.yColor,basicElements,Complex.MINUSONE,middle1,end);
      }
		}
	}
	/**
	 * Constant-resistance circles from +1: the upper half goes through imp+j1 by way of
	 * addImpedanceArc (unlabeled), and the lower half through imp−j1 is built here with the Z line
	 * alpha. Unlike the other grids it starts at division 0.
	 */
	public void drawResistanceCircles() {
		Strokes.set(g2,Strokes.basic(gridStrokeWidth));
    for (int i=0;i<chartDivisions;i++) {
      double imp=impOfDivision(i);
      Complex end=SCMath.gamma(new Complex(imp,0),warpGamma());
      Complex middle=SCMath.gamma(new Complex(imp,1),warpGamma());
      Complex middle1=SCMath.gamma(new Complex(imp,-1),warpGamma());
	    addImpedanceArc("",this.zColor,this.basicElements,Complex.ONE,middle,end);
			GraphicElement ge=new GraphicElement(9,new Point[]{xlateP(Complex.ONE),xlateP(middle1),xlateP(end)});
			ge.setColor(light(this.zColor,this.fadedLines(false)));
			ge.setStroke(this.gridStrokeWidth);
			basicElements.add(ge);
      middle=middle.negate().conj();
      middle1=middle1.negate().conj();
      end=end.negate().conj();
      imp=impOfDivision(chartDivisions-i);
		}
	}
	/**
	 * Puts inverted-value Y labels on the real axis; the position uses the scaled value against
	 * hackCorrection, so they line up with the displayed scale.
	 */
	void labelHAxisY() {
		Strokes.set(g2,Strokes.basic(gridStrokeWidth));
	   for (int i=1;i<chartDivisions;i++) {
	      String lbl="";
        double imp=impOfDivision(i);
        Complex val=GBL.thePreferencesMenu.scaleChartLabel(imp);
	      Complex end=SCMath.gamma(new Complex(val.real(),0),hackCorrection());
	      lbl=makeLabel(imp,false);
	      lbl=makeLabel(imp,true);
	      addLabel(basicElements,lbl,yColor,end);
		}
	}
	/**
	 * Same as labelHAxisY, but with non-inverted Z labels.
	 */
	void labelHAxisZ() {
    Strokes.set(g2,Strokes.basic(gridStrokeWidth));
    for (int i=1;i<chartDivisions;i++) {
			String lbl="";
      double imp=impOfDivision(i);
      Complex val=GBL.thePreferencesMenu.scaleChartLabel(imp);
	   	Complex end=SCMath.gamma(new Complex(val.real(),0),hackCorrection());
	   	lbl=makeLabel(imp,false);
	   	addLabel(basicElements,lbl,zColor,end);
	  }
	}
  /**
   * Reference for axis-label positions: the center impedance, or 1 when the normalized-chart
   * preference is set.
   */
  Complex hackCorrection() {
    Complex rval=this.centerImpedance;
    if (GBL.thePreferencesMenu.normalizedChart()) {
      rval=Complex.ONE;
    }
    return rval;
  }
	/**
	 * Builds the whole grid into basicElements in painting order, so later entries draw over
	 * earlier ones.
	 */
	public void drawBasic() {

    XY minus1;
    XY plus1;
    XY j1;
    GraphicElement ge;
    setMagic(PreferencesMenu.icon.has());
		Strokes.set(g2,Strokes.basic(gridStrokeWidth));
   	minus1=xlateP(Complex.MINUSONE);
		plus1=xlateP(Complex.ONE);
		j1=xlateP(Complex.J);
   	// A white-filled, outline-free element through −1, +1 and j goes first, so the disk background
   	// lies under every grid line.
   	ge=new GraphicElement(8,new Point[]{minus1,plus1,j1});
   	ge.setColor(null);
   	ge.setFillColor(Color.white);
   	basicElements.add(ge);
		drawResistanceCircles();
    if (!this.drawingIcon){
      drawReactanceCircles();
      drawReactanceCirclesR();
      drawReactanceCirclesY();
      labelHAxisY();
    }
		labelHAxisZ();
		ge=new GraphicElement(5,new Point[]{plus1,minus1});
		ge.setColor(light(Color.BLACK,this.fadedLines(false)));
		ge.setStroke(this.gridStrokeWidth);
		basicElements.add(ge);
    // Draws a black arc through the gamma of 1 only when the center has noticeable reactance: the
    // warp's imaginary part must reach 1/200 of its real part, so 1+j0.004 is skipped and 1+j0.005
    // is drawn.
    if (Math.abs(warpGamma().imag())>=Math.abs(warpGamma().real()/200)) {
      addImpedanceArc("",Color.BLACK,basicElements,Complex.MONE,SCMath.gamma(Complex.ONE,warpGamma()),Complex.ONE);
    }
		// The black outline, at least 2 pixels wide, is added last so it covers the ends of the
		// grid arcs.
		ge=new GraphicElement(8,new Point[]{minus1,plus1,j1});
		ge.setColor(Color.black);
		ge.setStroke(Math.max(2,this.gridStrokeWidth));
		basicElements.add(ge);
	}
	public XY xlateP(double r,double i) {
		return new XY(xlateX(r),xlateY(i));
	}
	public XY xlateP(Complex c) {
    XY rval=xlateP(c.real(),c.imag());
		return rval;
	}
	/**
	 * Snap radius in pixels, used by every closest-point pick.
	 */
	int getSnapDistance() {
		return 10;
	}
	/**
	 * zoom scales the disk; gammaOffset is the gamma point shown at the chart center, and its
	 * magnitude is held to at most 1 by setGammaOffset.
	 */
	double zoom=1;
	XY centerOfChart=new XY(1,1); // gets reset each layout
	Complex gammaOffset=Complex.ZERO;
	/**
	 * Pixel = centerX + (x − offset)·zoom·(centerX − 4), leaving a 4-pixel margin: width 800 at
	 * zoom 1 maps −1 to 4 and +1 to 796.
	 */
	public int xlateX(double x) {
		x-=gammaOffset.real();
		final double newX=this.centerOfChart.x+x*this.zoom*(this.centerOfChart.x-4);
		return (int)Math.round(newX);
	}
	/**
	 * Same as xlateX but subtracted, so positive imaginary parts go up the screen.
	 */
	public int xlateY(double y) {
		y-=this.gammaOffset.imag();
		final double newY=this.centerOfChart.y-y*this.zoom*(this.centerOfChart.y-4);
		return (int)Math.round(newY);
	}
  /**
   * Pan state: set when a button is pressed, used while dragging, and cleared on release.
   */
  Object objectBeingMoved=null;	
  Complex gammaOfPressedPoint=Complex.ZERO;
	boolean selectingObject=false;
	boolean forcedPan=false;
	boolean panButtonIsUnique=false;
	
	public void setPressedPoint(XY at) {
		this.gammaOfPressedPoint=this.gammaOfPoint(at);
	}
	/**
	 * Exact inverse of xlateP up to rounding: the offset is carried by the pixel of gamma 0, so
	 * the result is an absolute gamma.
	 */
	Complex gammaOfPoint(Point p) {
		Point centerP=this.xlateP(new Complex(0,0));
		double i=(p.x-centerP.x)/this.zoom;
		double j=-(p.y-centerP.y)/this.zoom;
		final Complex c=new Complex(i/(this.centerOfChart.x-4),j/(this.centerOfChart.y-4));
		return c;
	}
	/**
	 * One dashed circle per SWR value, through the gammas of Zref·SWR and Zref/SWR and through a
	 * third impedance on the same circle; 0 is treated as 1, and 1 is skipped because that circle
	 * shrinks to a point.
	 */
	public void drawSWRCircle() {
		for (Complex swrValue:getSWRValues()) {
      if (swrValue.equals(Complex.ZERO)) {
        swrValue=Complex.ONE;
      }
      if (swrValue.equals(Complex.ONE)) continue;
      Complex Zref=GBL.theGenerator.getSWRandGammaReference();
      Complex right=SCMath.gamma(Zref.times(swrValue),centerImpedance);
      Complex left=SCMath.gamma(Zref.safeDiv(swrValue),centerImpedance);
    	XY rightXY=xlateP(right);
    	XY leftXY=xlateP(left);
		  // cosh(jπ/4)=cos45° and sinh(jπ/4)=j·sin45°, so Zin = Zo(Zl + jZo)/(Zo + jZl), the
		  // lossless-line transform of Zl over π/4; with Zo=50 and SWR 2, Zl=25 gives Zin=40+j30,
		  // whose |Γ| is 1/3, as SWR 2 requires.
		  Complex angle=new Complex(0,Math.PI/4);
			Complex cosh=angle.cosh();
			Complex sinh=angle.sinh();
			Complex Zo=GBL.theGenerator.getSWRandGammaReference();
			Complex Zl=Zo.safeDiv(swrValue);
			Complex Zin=Zo.times(Zl.times(cosh).plus(Zo.times(sinh))).safeDiv(Zl.times(sinh).plus(Zo.times(cosh)));
			XY ZinXY=xlateP(SCMath.gamma(Zin,centerImpedance));
			GraphicElement ge=new GraphicElement(8,new Point[]{rightXY,ZinXY,leftXY});
			ge.setStroke(lineStrokeWidth,5,2);
			ge.setColor(Color.black);
			ge.doMap(map3Dto2D);
			ge.render(g2);
		}
	}
	/**
	 * Full Smith Chart Circle Transform
	 */
	Xform circleXform=new Xform() {
		public XY xyOf(Object from) {
      if (!(from instanceof VI)) return new XY(2,2);
			VI vi=(VI) from;
			Complex pointGamma=null;
			Complex r=new Complex(vi.i.magnitude());
			if (vi.v.real()>0) {
				pointGamma=vi.v.minus(r);
			}
			else {
				pointGamma=vi.v.plus(r);
			}
			return xlateP(pointGamma);
		}
		public Stroke getStroke() {
			return new BasicStroke(2);
		}
	};
	/**
	 * Smith Chart 
	 */
	Xform zXform=new Xform() {
		public XY xyOf(Object from) {
      if (!(from instanceof VI)) return new XY(2,2);
			VI tmpVI=(VI) from;
			Complex tmpZ=tmpVI.getZ();
			Complex gamma=SCMath.gamma(tmpZ,TheRoundChart.this.centerImpedance);
			return xlateP(gamma);
		}
		public Stroke getStroke() {
			return Utilities.makeStrokeDashed(TheRoundChart.this.lineStrokeWidth,2,2);
		}
	};
	/**
	 * Smith Chart
	 */
	Xform gammaXform=new Xform() {
		public XY xyOf(Object from) {
      if (!(from instanceof VI)) return new XY(0,0);
			VI tmpVI=(VI) from;
			Complex gamma=SCMath.gamma(tmpVI.getZ(),TheRoundChart.this.centerImpedance);
			if (!SCMath.isUsable(gamma)) {
				gamma=new Complex(-1,-1);
			}
			return xlateP(gamma);
		}
		public Stroke getStroke() {
			return Utilities.makeStrokeDashed(TheRoundChart.this.lineStrokeWidth,10000,0);
		}
	};
	/**
	 * True when any tag equals "THROUGHCOMMAND"; null tags give false.
	 */
	boolean isThroughCommand(VI tmpVI) {
		ArrayList<Object> tags=tmpVI.getTags();
		if (tags==null) return false;
		for (Object o:tags) {
			if ("THROUGHCOMMAND".equals(o)) return true;
		}
		return false;
	}
	/**
	 * Polar 
	 */
	Xform plotXform=new Xform() {
		public XY xyOf(Object from) {
      if (!(from instanceof VI)) return new XY(1,1);
			VI tmpVI=(VI) from;
			Complex val=tmpVI.v;
		  if (isThroughCommand(tmpVI)) {
		    val=tmpVI.v;
			}
			else {
				val=SCMath.gamma(tmpVI.v,TheRoundChart.this.centerImpedance);
			}
			return xlateP(val);
		}
		public Stroke getStroke() {
			return Utilities.makeStrokeDashed(TheRoundChart.this.lineStrokeWidth,6,2);
		}
	};

  /**
   * True when any stamped value marks the end of a partial; endingColonColon assumes values are
   * non-null, while startingColonColon checks for null.
   */
  static boolean endingColonColon(VI vi) {
    if (vi.stampedParamValuePairs==null) return false;
    for (ParamValuePair pvp:vi.stampedParamValuePairs) {
      ValueOfPair vop=pvp.value;
      if (vop.endColonColon) return true;
    }
    return false;
  }
  static boolean startingColonColon(VI vi) {
    if (vi.stampedParamValuePairs==null) return false;
    for (ParamValuePair pvp:vi.stampedParamValuePairs) {
      ValueOfPair vop=pvp.value;
      if (vop!=null&&vop.startColonColon) return true;
    }
    return false;
  }
  /**
   * Splits a path into drawable pieces: any run before a start mark, then each span from a run of
   * start-marked points through the next run of end-marked points. Tags n,n,S,n,n,E,n give [n,n],
   * [S,n,n,E], [n]. Every pass consumes at least one point, so the loop ends.
   */
  public static ArrayList<VIArray> parsePartials(VIArray path) {
    ArrayList<VIArray> rval=new ArrayList<VIArray>();
    VIArray partial=new VIArray();
    for (int index=0;index<path.size();) {
      while (index<path.size()&&!startingColonColon(path.get(index))) {
        partial.add(path.get(index++));
      }
      if (partial.size()!=0) rval.add(partial);
      partial=new VIArray();
      while (index<path.size()&&startingColonColon(path.get(index))) {
        partial.add(path.get(index++));
      }
      while (index<path.size()&&!endingColonColon(path.get(index))) {
        partial.add(path.get(index++));
      }
      while (index<path.size()&&endingColonColon(path.get(index))) {
        partial.add(path.get(index++));
      }
      if (partial.size()!=0) rval.add(partial);
      partial=new VIArray();
    }
    if (partial.size()!=0) rval.add(partial);
    return rval;
  }
  /**
   * Older splitter: a start mark closes the current piece before the point (a start at index 0
   * yields an empty first piece), and an end mark or the last point closes it after the point.
   */
  public static ArrayList<VIArray> oldparsePartials(VIArray path) {
    ArrayList<VIArray> rval=new ArrayList<VIArray>();
    VIArray partial=new VIArray();
    boolean last=false;
    for (int i=0;i<path.size();i++) {
      last=i==path.size()-1;
      VI tmp=path.get(i);
      if (TheRoundChart.startingColonColon(tmp)) {
        rval.add(partial);
        partial=new VIArray();
      }
      partial.add(tmp);
      if (last||TheRoundChart.endingColonColon(tmp)) {
        rval.add(partial);
        partial=new VIArray();
      }
    }
    return rval;    
  }
  /**
   * Draws each piece of a path; the start circle goes only on the first piece and the end mark
   * only on the last.
   */
  public void drawCurve(VIArray path,Xform xform, boolean drawO,final boolean drawX,int dotIndex) {
    ArrayList<VIArray> partials=parsePartials(path);
    for (int i=0;i<partials.size();i++) {
    	drawPartOfCurve(partials.get(i),xform,drawO,drawX&&(i==partials.size()-1),dotIndex);
    	drawO=false;
    }
  }
  public MineField mineField=new MineField(this);
  PolyLine polyLine=new PolyLine(100);
  /**
   * Draws one piece as polylines: the first VI's pen is set, each point's tags may change the dot
   * type, a dot at dotIndex flushes the current run, and points whose pen is not seeable are left
   * out.
   */
  public void drawPartOfCurve(VIArray path,Xform xform, boolean drawO,boolean drawX, int dotIndex) {
    PlotPen pp=null;
    PlotPen npp=null;
    if (path==null) return;
    if (path.size()==0) return;
    polyLine.clear();
    polyLine.setDotType(-1,this.getHeight(),this.getWidth(),false);
    int newDotType;
    for (int i=0;i<path.size();i++) {
      boolean hasDot=false;
      VI tmp=path.get(i);
      if (i==0) {
        pp=PlotPen.findPen(tmp.getTags());
        if (pp!=null) {
          pp.setPen(g2);
        }
      }
      // A dot-type tag on any point switches the polyline's dot style from that point on.
      newDotType=BuiltIns.hasDotTypeTag(tmp.getTags());
      if (newDotType>=0) {
        polyLine.updateDotType(newDotType);
      }
      if (tmp.stampedParamValuePairs!=null) {
        hasDot=(dotIndex>=0&&dotIndex<tmp.stampedParamValuePairs.length&&tmp.stampedParamValuePairs[dotIndex].hasDot());
      }
      npp=PlotPen.findPen(tmp.getTags());
      // A point whose stamped pair at dotIndex has a dot flushes what was collected, so the new
      // dot style applies to the following run.
      if (hasDot) {
        hasDot=(dotIndex>=0&&dotIndex<tmp.stampedParamValuePairs.length&&tmp.stampedParamValuePairs[dotIndex].hasDot());
        polyLine.setDotType(tmp.stampedParamValuePairs[dotIndex].value.getType(),this.getHeight(),this.getWidth(),false);
        if ((npp!=null)) {
          npp.setPen(g2);
        }
        polyLine.draw(g2);
        polyLine.clear();
      }
      if (npp==null||npp.seeable()) {
        polyLine.add(mineField.layMine(xform.xyOf(tmp)));
      }
      // A pen change flushes the run, which ends at this point, and restarts from the same point
      // so the segments join; at the last point nothing is restarted.
      if (PlotPen.compare(npp,pp)!=0) {
        polyLine.draw(g2);
        polyLine.clear();
        if (npp!=null) {
          npp.setPen(g2);
        }
        pp=npp;
        if (i!=path.size()-1) {
          polyLine.add(mineField.layMine(xform.xyOf(tmp)));
        }
      }
    }
    // A lone point is still drawn with its dot index, unless a start or end mark will stand for
    // it.
    if(polyLine.length>1) polyLine.draw(g2);
    else if (!(drawO|drawX)) polyLine.draw(g2,dotIndex);
    // The start circle is drawn unless the pen's color is fully transparent; with no pen it is
    // always drawn.
    if(drawO) {
      Strokes.set(g2,Strokes.basic(2));
      npp=PlotPen.findPen(path.get(0).getTags());
      if (npp==null) {
        oAt(mineField.layMine(xform.xyOf(path.get(0))));
      }
      else if (npp.safeGetPenColor(g2.getColor()).getAlpha()>0) {
        oAt(mineField.layMine(xform.xyOf(path.get(0))));
      }
      drawO=false;
    }
    // End mark: with the newPathEnds preference a shape is drawn at the last point (index 0
    // becomes −1), otherwise an X.
    if (drawX) {
      drawX=false;
      if (PreferencesMenu.newPathEnds.has()) {
        XY xy=xform.xyOf(path.get(path.size()-1));
        mineField.layMine(xy);
        if (dotIndex==0) dotIndex=-1;
        SmallShapes.drawShape(g2,(double)getHeight()*0.01,xy,dotIndex);
      }
      else {
        Strokes.set(g2,Strokes.basic(2));
        xAt(mineField.layMine(xform.xyOf(path.get(path.size()-1))));
      }
    }
  }
  /**
   * Draws the path on the smith chart; no other signals.
   * Also sets closest on path trace and closest on path marker
   * @param imps
   * @param xform
   * @param closestLog
   * @param closestMarker
   */
  void drawTracePath(Impedances imps,Xform xform, XY closestLog, XY closestMarker) {
    // Tagging both trackers with the Impedances lets a winning point be traced back to its import.
    VIArray path=imps.getPath();
    closestLog.setSpace(imps);
    closestMarker.setSpace(imps);
    this.newPaintPathND(path,xform,closestLog, closestMarker);    
  }

  
  /**
   * paints any operating points and the path trace if any.
   * @param chartImport
   * @param xForm 
   */
  public void drawImportOnSmith(ChartImports.Import chartImport,Xform xForm) {
    g2.setColor(chartImport.getColor());
    Impedances imps=chartImport.impedances;
    if (imps==null) return;
    if (imps.getPath()!=null) {
      drawTracePath(imps, xForm,closestImportPoint,closestMarkerOnImport);
    }
    for (int dotIndex=0;dotIndex<imps.operatingPoints.length;dotIndex++) {
      XY xy=xForm.xyOf(imps.operatingPoints[dotIndex]);
      SmallShapes.drawShape(g2,(double)getHeight()*0.01,xy,dotIndex);
    }
  }
	/**
	 * Path items are drawn twice: the first pass has no start/end marks, and the second adds them
	 * on the first and last items unless newPathEnds is on. The final values are then marked at
	 * pathEnds.
	 */
	public void drawNewPathTaken(final Xform xform) {
    ArrayList<ComponentBase> items=getSmithPathItems();
		this.drawNewPathTakenWorker(false, xform,items);
		if (PreferencesMenu.newPathEnds.has()) {
			this.drawNewPathTakenWorker(false, xform,items);
		}
		else {
			this.drawNewPathTakenWorker(true, xform,items);
		}
		// pathEnds and pathStarts were filled by getSmithPathItems above; they are cleared after
		// use.
		drawFinalValues(pathEnds, xform);
    items=getEvbeBexItems();
		pathStarts.clear();
		pathEnds.clear();
	}
	void drawCircles(EvbeBexItem pli,XY closestLog, XY closestMarker) {
		VIArray path=pli.viOutToRightScaledSweep;
		for (VI vi:path) {
			drawCircle(vi,closestLog,closestMarker);
		}
	}
	/**
	 * Returns the first tag equal to an entry of BuiltIns.fillTypes, checked in that list's order,
	 * or null.
	 */
	String findFillType(VI vi) {
	  if (vi==null) return null;
	  ArrayList<Object> tags=vi.getTags();
	  if (tags==null) return null;
	  String[] strs=BuiltIns.fillTypes;
	  for (int i=0;i<strs.length;i++) {
	    int x=tags.indexOf(strs[i]);
	    if (x>=0) return (String) tags.get(x);
	  }
	  return null;
	}
  /**
   * Draws one circle from its VI: center v, radius from i's real part. The circleXform point feeds
   * both trackers and gets a small 4-pixel ring as a grab spot.
   */
  void drawCircle(VI vi,XY closestLog, XY closestMarker) {
    String fillType=findFillType(vi);
    XY sensitive=TheRoundChart.this.circleXform.xyOf(vi);
    closestLog.keepClosest(sensitive,vi);
    closestMarker.keepClosest(sensitive,vi);
    Complex gma=vi.v;
    PlotPen pp=PlotPen.findPen(vi.getTags());
    if (pp!=null) {
      pp.setPen(g2);
    }
    double radius=vi.i.real();
    Complex gma1=gma.plus(new Complex(-radius,radius));
    Complex gma2=gma.plus(new Complex(radius,-radius));
    // Upper-left and lower-right corners, since xlateY flips the sign; a zero or negative width is
    // raised to 2 so something is still drawn.
    XY point1=xlateP(gma1);
    XY point2=xlateP(gma2);
    int wh=point2.x-point1.x;
    if (wh<=0) wh=2;
    g2.drawOval(point1.x,point1.y,wh,wh);
    g2.drawOval(sensitive.x-2,sensitive.y-2,4,4);
    double r=wh/2;
    XY center=xlateP(gma);
    // Mines are laid about every 8 pixels along the rim, never closer than 1°: r=100 gives 0.08
    // rad, about 79 mines.
    double delta=8/r;
    delta=Math.max(delta, Math.PI/180);
    for (double theta=0;theta<2*Math.PI;theta+=delta) {
      int x=(int) (center.x+Math.cos(theta)*r);
      int y=(int) (center.y+Math.sin(theta)*r);
      
      mineField.layMine(x,y);
    }

    
    if ((fillType!=null) && !fillType.equals("")) {
      // A leading '-' means hatch outside the circle; only the next character is kept as the
      // pattern.
      boolean outside=fillType.charAt(0)=='-'; 
      if (outside) {
        fillType=fillType.substring(1,2);
      }
      int inc=7;
      Graphics2D g2d=(Graphics2D)g2.create();
      final int extra=2;
      g2d.setStroke(new BasicStroke(1));
      Area outter=new Area(new Rectangle(0,0,getWidth(),getHeight()));
      Ellipse2D.Double inner=new Ellipse2D.Double(point1.x-extra/2,point1.y-extra/2,wh+extra,wh+extra);
      // The outside clip is the whole component minus the circle, which is widened by 2 pixels so
      // the hatch does not touch the outline.
      outter.subtract(new Area(inner));
      if (outside) {
        g2d.clip(outter);
      }
      else {
        g2d.clip(inner);
      }
      int w=getWidth();
      int h=getHeight();
      // Hatches across the whole component under the clip: '/' and '\' diagonals every 10 pixels,
      // '|' verticals every 7, '=' horizontals every 7.
      switch (fillType.charAt(0)) {
        case '/':
          inc=10;
          for (int i=0;i<w+h;i+=inc) {
            g2d.drawLine(i,0,i-h,h);
          }
          break;
        case '|':
          inc=7;
          for (int i=0;i<w;i+=inc) {
            g2d.drawLine(i,0,i,h);
          }
          break;
        case '\\':
          inc=10;
          for (int i=-h;i<w;i+=inc) {
            g2d.drawLine(i,0,i+h,h);
          }
          break;
        case '=':
          for (int i=0;i<h;i+=inc) {
            g2d.drawLine(0,i,w,i);
          }
          inc=7;
          break;
      }
      g2d.dispose();
    }
  }
	/**
	 * Draws every path of each selected item except daemons and generators, and feeds the on-path,
	 * end-of-path and marker trackers.
	 */
	public void drawNewPathTakenWorker(boolean startAndEnd, final Xform xform,ArrayList<ComponentBase> items) {
		if (GBL.theCircuitMenu==null) return;
		for (ComponentBase item:items) {
      if (item.isDaemon()|| item.isType(SmithComponent.GENERATOR)) {
        continue;
      }
			for (int p=0;p<item.itemPathTaken.length;p++) {
				if (p<this.closestOnPath.length) {
					VIArray path=item.itemPathTaken[p];
					this.g2.setPaint(item.getTagColor());
					if (!path.isEmpty()) {
						// The drag-tuned component is drawn 4 pixels wide; in sweep modes paths
						// are dashed so they stand apart from the sweeps.
						int strokeWidth=this.lineStrokeWidth; 
						if (item==dragTuneComponent) strokeWidth=4;
            Strokes.set(g2,Strokes.basic(strokeWidth));
            if (showSweeps()) {
              setStrokeDashed(strokeWidth,10,3);
            }
						// Circle items draw only their first VI and use its circle point as the
						// end target.
						if (isCircle(item)) {
							drawCircle(path.get(0), closestOnPath[p], closestMarkerOnPath);
							closestEndPath[p].keepClosest(circleXform.xyOf(path.get(0)),path.get(0));
						}
						else {
              this.closestOnPath[p].keepClosest(gammaXform,path);
              this.closestOnPath[p].setSpace(item);
              this.closestMarkerOnPath.keepClosest(gammaXform,path);
              this.closestMarkerOnPath.setSpace(item);
              VI tmpVI=path.get(path.size()-1);
              closestEndPath[p].keepClosest(xlateP(SCMath.gamma(tmpVI.getZ(),centerImpedance)),tmpVI);
              closestEndPath[p].setSpace(item);
              // Items with a single path take their end shape from the last VI's dot-type tag,
              // defaulting to the path index.
              int useP=p;
              if (item.itemPathTaken.length==1) {
                useP=getShapeFrom(tmpVI,p);
              }
              // With newPathEnds, only items in pathStarts get a start circle and the end is left
              // to drawFinalValues; otherwise the first and last items get the circle and the X on
              // the marked pass.
              if (PreferencesMenu.newPathEnds.has()) {
                boolean isStart=pathStarts.contains(item);
                drawCurve(path,xform,isStart,false,useP);
              }
              else {
                boolean start=(startAndEnd&&item==items.get(0));
                boolean end=(startAndEnd&&item==items.get(items.size()-1));
                this.drawCurve(path,xform,start,end,-1);
              }
            }
					}
				}
			}
		}
	}
  /**
   * Dot type from the VI's tags, or dflt when the VI or its tags are missing.
   */
  int getShapeFrom(VI vi,int dflt) {
    if (vi==null) return dflt;
    if (vi.getTags()==null) return dflt;
    int rval=TheRoundChart.getDotType(vi.getTags(),dflt);
  return rval;
  }
  public void xAt(Complex p,double s) {
  	int x=xlateX(p.real());
  	int y=xlateY(p.imag());
  	xAt(new XY(x,y),s);
  }
	/**
	 * Half-size is s·height times the shape factor: height 600 with s 0.0075 rounds to 5, so the X
	 * spans ±5 pixels.
	 */
	public void xAt(XY xy,double s) {
    int sz=(int)(Math.round(s*getHeight())*PreferencesMenu.getShapeSizeFactor());
    final int x=xy.x;
		final int y=xy.y;
    g2.drawLine(x-sz, y-sz, x+sz, y+sz);
    g2.drawLine(x+sz,y-sz, x-sz,y+sz);
	}
	public void xAt(XY xy) {
		xAt(xy,0.0075);
	}
	public void xAt(Complex p) {
		xAt(p,0.0075);
	}
  public void splatAt(Complex gamma,double radius) {
    Point p=new Point(xlateX(gamma.real()),xlateY(gamma.imag()));
    splatAt(p,radius);
  }
	boolean splatOutOfBounds=true;
  /**
	 * Draws a six-pointed asterisk at p, on screen. 
	 */
	public void splatAt(Point p, double radius) {
		g2.setColor(Color.black);
		Strokes.set(g2,Strokes.basic(2));
		radius=this.getHeight()*radius;
		final int s=(int)Math.round(Math.sin(Math.PI/6)*radius);
		final int c=(int)Math.round(Math.cos(Math.PI/6)*radius);
		final int r=(int)Math.round(radius);
		g2.drawLine(p.x,p.y+r,p.x,p.y-r);
		g2.drawLine(p.x-c,p.y-s,p.x+c,p.y+s);
		g2.drawLine(p.x+c,p.y-s,p.x-c,p.y+s);
	}
	
	/**
	 * Circle with a radius given as a fraction of the component height.
	 */
	public void oAt(Point p,double radius) {
		int r=(int)Math.round(this.getHeight()*radius);
		Strokes.set(g2,Strokes.basic(2));
		g2.drawOval(p.x-r,p.y-r,r*2,r*2);
	}
	public void operatingAt(XY xy) {
    oAt(new Point(xy.x,xy.y),.005*Math.sqrt(2));
	}
  public void oAt(Complex pnt,double radius) {
    Point p=new Point(xlateX(pnt.real()),xlateY(pnt.imag()));
    oAt(p,radius);
  }
	public void oAt(Complex p) {
		oAt(p,0.005);
	}
	public void operatingAt(Complex p) {
		oAt(p,0.0075);
	}
	/**
	 * Marks the last VI of every path of the non-circle items; with newPathEnds the last path gets
	 * shape 0 and earlier paths higher numbers, otherwise all use −1.
	 */
	public void drawFinalValues(ArrayList<ComponentBase> items,Xform xform) {
	  for (ComponentBase item:items) {
	    if (isCircle(item)) continue;
	    int last=item.itemPathTaken.length-1;
	    for (int i=0;i<=last;i++) {
	    	VIArray path=item.itemPathTaken[i];
	      if (path.size()>0) {
	        VI vi=path.get(path.size()-1);
	        this.g2.setPaint(item.getTagColor());
	        int index=last-i;
          if (!PreferencesMenu.newPathEnds.has()) {
            index=-1;
          }
	        SmallShapes.drawShape(g2,(double)getHeight()*0.012,xform.xyOf(vi),index);
	      }
	    }
	  }

	}
	/**
	 * End values for sweep-mode items: circuit items through gammaXform and EvbeBex items through
	 * plotXform.
	 */
	public void drawSingleFreqFinalValue() {
  	if (GBL.theCircuitMenu==null) return;
		ArrayList<ComponentBase> items=getSmithPlotItems();
		drawFinalValues(items, gammaXform);
		items=getEvbeBexItems();
		drawFinalValues(items, plotXform);
	}
  public void setStrokeDashed(int width,int on,int off) {
    Strokes.set(this.g2,Utilities.makeStrokeDashed(width,on,off));
  }
  OAt myOAt=new OAt();
  /**
   * Draws one interpolated dot per value of the inner sweep parameter: the path is stored with
   * parameter A outer (index = a·numB + b), and for each b the walk along A stops at the first
   * swept value ≥ the tag's point@value, interpolating v and i linearly from the previous step.
   */
  public void paintPointWorker(VIArray path, Xform xform, XY closestLog) {
    int numDataPointsA;
    int numDataPointsB;
    if (GBL.theCircuitMenu==null) return;
    if (path==null) return;
    if (path.size()==0) return;
    PlotPen pp=PlotPen.findPen(path.get(0).getTags());
    // The dot is 6 pixels across, or twice the pen width when that is larger; it shrinks to 2 when
    // the round chart is not showing.
    int diameter=6;
    if (pp!=null) {
      pp.setPen(g2);
      BasicStroke strk=(BasicStroke)g2.getStroke();
      diameter=(int) Math.max(2*strk.getLineWidth(),diameter);
      
    }
    else {
      Strokes.set(g2,Strokes.basic(2));
    }
    if (!ChartControl.showingRound()) {
      diameter=2;
    }
    numDataPointsA=ChartControl.getNumPrimeValues(path);
    numDataPointsB=1;
    // With a single stamped parameter there is only one column, so numDataPointsB stays 1.
    if (path.get(0).stampedParamValuePairs.length>1) {
      numDataPointsB=path.size()/numDataPointsA;
    }
    // Example: A values 1, 2, 3 with point@value 2.5 pass over 1 and 2 and interpolate halfway
    // between the VIs at 2 and 3.
    double primaryValue=Tags.getNamedDouble(path.get(0).getTags(),"point@value");
    for (int offsetB=0;offsetB<numDataPointsB;offsetB++) {
      VI lastVI=path.get(0);
      double lastVal=GBL.theScatterGun.getPrimeSweptValue(0);
      for (int offsetA=0;offsetA<numDataPointsA;offsetA++) {
        int index=offsetA*numDataPointsB+offsetB;
        if (index<path.size()) {
          double val=GBL.theScatterGun.getPrimeSweptValue(offsetA);
          VI tmpVI=path.get(index);
          if (val>=primaryValue) {
            Complex midV=LinearInterpolation.interp(lastVI.v,tmpVI.v,lastVal,primaryValue,val);
            Complex midI=LinearInterpolation.interp(lastVI.i,tmpVI.i,lastVal,primaryValue,val);
            VI midVI=new VI(midV,midI);
            XY loc=xform.xyOf(midVI);
            int atx=Math.round(loc.x- diameter/2);
            int aty=Math.round(loc.y- diameter/2);
            g2.drawOval(atx,aty,diameter,diameter);
            break;
          }
          lastVal=val;
          lastVI=tmpVI;
        }
      }
    }
  }

  /**
   * Dot type from the tags, or dflt when none is tagged.
   */
  public static int getDotType(ArrayList<Object> tags, int dflt) {
    int rval=BuiltIns.hasDotTypeTag(tags);
    if (rval<0) rval=dflt;
    return rval;
  }
  /**
   * Prints the current stroke width, flagging widths below 1.
   */
  void checkWidth(Graphics2D g2,int which) {
    BasicStroke bs=(BasicStroke)g2.getStroke();
    if (bs.getLineWidth()<1.0) {
      S.p("NARROWNESS",bs.getLineWidth(),which);
    }
    else {
      S.p("---OK-----",bs.getLineWidth(),which);
    }
  }
  /**
   * Draws every seeable VI as a 5×5 marker, with the shape from its tags or the default type,
   * undashed; only these markers lay mines and feed the trackers.
   */
  void paint3Dworker(int dotType,VIArray path, Xform xform, XY closest, XY closestMarker) {
    myOAt.setSize(this.getSize());
    for (VI tmpVI:path) {
      XY loc=xform.xyOf(tmpVI);
      PlotPen pp=PlotPen.findPen(tmpVI.getTags());
      myOAt.setType(getDotType(tmpVI.getTags(),dotType));
      if (pp!=null) {
        pp.setPen(g2);
      }
      PlotPen.removeDashed(g2);
      if (PlotPen.seeable(tmpVI)) {
        myOAt.draw(g2,loc.x,loc.y,5,5,false,false);
        mineField.layMine(loc);
        closest.keepClosest(loc,tmpVI);
        closestMarker.keepClosest(loc,tmpVI);
      }
    }
  }
  /**
   * 
   * @param items
   * @param params
   * @param xform
   * @param closestLog
   * @param closestMarker
   */
  public void newPaintND(ArrayList<ComponentBase> items,ArrayList<SCSimpleParam> params,Xform xform,XY closestLog, XY closestMarker) {
    for (ComponentBase item:items) {
      closestLog.setSpace(item);
      closestMarker.setSpace(item);
      VIArray path=item.viOutToRightScaledSweep;
      this.g2.setPaint(item.getTagColor());
      if (item instanceof EvbeBexItem) {
        EvbeBexItem pli=item.asPLI();
        if (pli.isCircle) {
          this.drawCircles(pli, closestLog, closestMarker);
          continue;
        }
      }
      this.newPaintPathND(path, xform, closestLog, closestMarker);
    }
  }
  /**
   * @param path
   * @param xform
   * @param closestLog
   * @param closestMarker
   */
  public void newPaintPathND(VIArray path,Xform xform,XY closestLog, XY closestMarker) {
    int dims;
    if (path==null) return;
    if (path.size()==0) return;
    Strokes.set(g2,xform.getStroke());
    VI first=path.get(0);
    PlotPen tmpPen=null;
    PlotPen pp=PlotPen.getPlotPen(first,null);
    dims=path.get(0).stampedParamValuePairs.length;
    ArrayList<Object> tags=first.getTags();
    int dotType=0;
    if (tags!=null) {
      tmpPen=PlotPen.findPen(first.getTags());
      if (tmpPen!=null) {
        pp=tmpPen;
      }
      if (tags.indexOf("grid")>=0) {
        dims=2;
      }
      if (tags.indexOf("lines")>=0) {
        dims=1;
      }
      dotType=BuiltIns.hasDotTypeTag(tags);
      if (dotType>=0) {
        dims=3;
      }
      if (tags.indexOf("point")>=0) {
        dims=-1;
      }
    }
    if (pp!=null) {
      pp.setPen(g2);
    }
    // 1 draws curves along the first parameter, 2 draws a mesh, −1 draws interpolated dots, and
    // anything else (0 or ≥3) draws individual markers.
    switch (dims) {
      case -1:
        this.paintPointWorker(path,xform,closestLog);
        break;
      case 1:
        paintLinesWorker(path,xform,closestLog,closestMarker,0);
        break;
      case 2:
        paint2Dworker(path,xform,closestLog,closestMarker);
        break;
      default:
        if (dotType<0) {
          dotType=0;
        }
        Strokes.set(g2,Strokes.basic(lineStrokeWidth));
        this.paint3Dworker(dotType,path,xform,closestLog,closestMarker);
        break;
    }
  }
	/**
	 * Draws each item's whole sweep as one marked curve, feeding both trackers.
	 */
	public void paint1D(ArrayList<ComponentBase> items,final Xform xform,final XY closest,XY closestMarker) {
		if (GBL.theCircuitMenu==null) return;
		for (ComponentBase item:items) {
      Strokes.set(g2,xform.getStroke());
			this.g2.setPaint(item.getTagColor());
			VIArray path=item.viOutToRightScaledSweep;
      closest.keepClosest(xform, path);
      closestMarker.keepClosest(xform,path);
			this.drawCurve(path,xform,true,true,0);
		}
	}
	public void paint2D(ArrayList<ComponentBase> items,ArrayList<SCSimpleParam> params,final Xform xform,XY closest,XY closestMarker) { 
		if (GBL.theCircuitMenu==null) return;
		for (ComponentBase item:items) {
      this.g2.setColor(item.getTagColor());
      Strokes.set(g2,xform.getStroke());
			paint2Dworker(item.viOutToRightScaledSweep,xform,closest,closestMarker);
		}
	}
  /**
   * One curve per value of the inner parameter, each following the outer parameter: with 12 points
   * and 3 outer values, numB is 4 and the first curve takes indices 0, 4, 8. Points left over by
   * the integer division are not drawn.
   */
  public void paintLinesWorker(VIArray path,final Xform xform,final XY closest,XY closestMarker,final int dotIndex) {
    VIArray curve;
    if (GBL.theCircuitMenu==null) return;
    int numParams=path.get(0).stampedParamValuePairs.length;
    if (numParams==0) return;
    Strokes.set(g2,xform.getStroke());
    
    int numDataPointsA=ChartControl.getNumPrimeValues(path);
    if (numDataPointsA==0) return;
    int numDataPointsB=path.size()/numDataPointsA;
    // Start and end marks appear only when the sweep has a single parameter.
    boolean startAndEnd=numParams==1;
    for (int offsetB=0;offsetB<numDataPointsB;offsetB++) {
      curve=new VIArray();
      for (int offsetA=0;offsetA<numDataPointsA;offsetA++) {
        int index=offsetA*numDataPointsB+offsetB;
        if (index<path.size()) {
          curve.add(path.get(index));
        }
      }
      closestMarker.keepClosest(xform,curve);
      closest.keepClosest(xform,curve);
      this.drawCurve(curve,xform,startAndEnd,startAndEnd,dotIndex);
    }
  }
  /**
   * Prints the first VI's parameter labels as a header, then each VI's impedance and stamped
   * values.
   */
  public void dumpPath(VIArray path) {
    if (path==null) return;
    if (path.size()==0) return;
    for(ParamValuePair pvp:path.get(0).stampedParamValuePairs) {
      S.dangle("",pvp.param.getLabelText());
    }
    S.p();
    for (VI p:path) {
      S.dangle(p.getZ());
      for (ParamValuePair pvp:p.stampedParamValuePairs) {
        S.dangle("",pvp.value);
      }
      S.p();
    }

  }
  /**
   * Mesh: first one curve per outer value through its consecutive inner points (dot index 1), then
   * the cross curves from paintLinesWorker.
   */
  public void paint2Dworker(VIArray path,final Xform xform,final XY closest,XY closestMarker) {
    VIArray curve;
    
    if (GBL.theCircuitMenu==null) return;
    int numParams=path.get(0).stampedParamValuePairs.length;
    if (numParams==0) return;
    Strokes.set(g2,xform.getStroke());
    int numDataPointsA=ChartControl.getNumPrimeValues(path);
    if (numDataPointsA==0) return;
    int numDataPointsB=path.size()/numDataPointsA;
    for (int offsetA=0;offsetA<numDataPointsA;offsetA++) {// follow param 0
      curve=new VIArray();
      for (int offsetB=0;offsetB<numDataPointsB;offsetB++) {// follow param 1 on the inside
        int index=offsetA*numDataPointsB+offsetB;
        if (index<path.size()) {
          curve.add(path.get(index));
        }
      }
      closestMarker.keepClosest(xform,curve);
      closest.keepClosest(xform,curve);
      this.drawCurve(curve,xform,false,false,1);
    }
    paintLinesWorker(path,xform,closest,closestMarker,0);
  }
  ComponentBase dragTuneComponent=null;
  /**
   * Acts only on a change: highlights the component, starts a drag in ChartControl and warns about
   * any tune parameter that cannot be swept. Passing null on release ends the highlight.
   */
  public void setDragTuneComponent(ComponentBase cb) {
    if (cb!=this.dragTuneComponent) {
      this.dragTuneComponent=cb;
      GBL.theCircuitMenu.setHighlighted(cb);
      ChartControl.initiateDrag();
      if (cb!=null){
        for (SCSimpleParam sp:cb.getDragTuneParameters()) {
          if (sp.sweepParam==null) {
            GBL.doDialog("INTERNAL ERROR, ROUNDCHART: TUNE NOT SWEEPABLE");
          }
        }
      } 
      GBL.paintThis(this);
    }
  }
  public ComponentBase getDragTuneComponent() {
    return dragTuneComponent;
  }
  /**
   * Import points go to the report sheet through the import's own parameter strings; snap-tune
   * assignment is asked for when the action button is down.
   */
  public void reportImport() {
    Object tag=closestImportPoint.getTag();
    boolean assign=GBL.thePreferencesMenu.snapTuneP()&&this.lastME.actionBtnP();
    setLastMouseLocation(tag); 
    ChartControl.setHighlightedComponent(tag);
    paramStrings=ChartControl.getImportSweepParamStrings(tag,assign);
    buildReportSheet(false);
  }
  /**
   * Sweep and plot reports differ only in the transform passed, which writeSplatReport uses to
   * recover the pixel.
   */
  public void reportSweep(Xform xform,Object tag) {
    writeSplatReport(xform,tag);
    ChartControl.setHighlightedComponent(tag);
  }
  public void reportPlot(Xform xform,Object tag) {
    writeSplatReport(xform,tag);
    ChartControl.setHighlightedComponent(tag);
  }
  /**
   * Path reports move the maintained impedance, highlight the owner and may start drag-tuning it.
   */
  public void reportEndPath(int p) {
    Object tag=this.closestEndPath[p].getTag();
    this.setLastMouseLocation(tag);
    ChartControl.setHighlightedComponent(tag);
    selectComponentContaining(tag);
  }
  public void reportOnPath(int p) {
    Object tag=this.closestOnPath[p].getTag();
    this.setLastMouseLocation(tag);
    ChartControl.setHighlightedComponent(tag);
    selectComponentContaining(tag);
  }
  public void selectComponentContaining(Object tag) {
    ComponentBase found=ChartControl.findComponentContaining(tag);
    if (found==null) return;
    // Drag-tuning starts only on an action-button press, not on hover or drag.
    if (lastME.pressedP()&&lastME.actionBtnP()) {
      AnalyzeEnv.setTuning(true);
      setDragTuneComponent(found);
    }
  }
  int counter=0;
  Complex reportedPoint=new Complex(-1000000,-1000000);
  /**
   * Reports on whatever lies nearest the maintained impedance. Nothing is done when no button is
   * pressed and the impedance has not changed since the last report.
   */
  public void reportSplat(boolean show) {
    if ((!this.lastME.pressedP())&&reportedPoint.equals(getLMI())) return;
    // While drag-tuning, the drag only triggers a chart update and consumes the event, so the
    // report does not jump to other traces.
    if ((dragTuneComponent!=null)&&(lastME.actionBtnP()&&lastME.draggedP())) {
      GBL.updateChart("RoundChart report Splat");
      lastME.consume();
      return;
    }
    XY closestOfOnPaths=XY.pickClosestNoMoreThan(getSnapDistance(),this.closestOnPath);
    XY closestOfEndPaths=XY.pickClosestNoMoreThan(getSnapDistance(),this.closestEndPath);
    
    // The best on-path and end-of-path candidates compete with the import, sweep and plot
    // trackers; everything beyond the snap distance is dropped, and null means nothing is in
    // range.
    XY closest=XY.pickClosestNoMoreThan(getSnapDistance(),closestOfEndPaths,closestOfOnPaths,closestImportPoint,closestSweepPoint,closestPlotPoint);
    // In save-trace mode the pick only chooses what to save: sweep and plot traces are written as
    // Z sweeps, anything else gets a refusal message.
    if (ChartControl.saveTraceButton.isVisible()){
      ChartControl.endSaveTrace();
      if (closestSweepPoint==closest||closestPlotPoint==closest) {
        ComponentBase cb=ChartControl.findComponentContaining(closest.getTag());
        String name=cb.getSweeperLabel();
        name=ComponentBase.hideDigits(name);
        WriteTrace.writeSmithSweep(name, cb.viOutToRightScaledSweep,new Gofer("Z", vi->{return vi.getZ();}));
        ChartControl.endSaveTrace();
      }
      else if (closest!=null) {
        ChartControl.endSaveTrace("Can't Save That Kind Of Trace... Sorry");
      }
      else {
        ChartControl.endSaveTrace();
      }
      return;
    }
    // Forced panning ignores every target.
    if (forcedPan) {
      closest=null;
    }
    if (snapTuneLoad(((closest==null)?null:closest.getTag()),maintainedLMI)) return;
    if (closest!=null) {
      selectingObject=false;
    }
    // Identity checks make the branches exclusive; imports return early, and an empty pick clears
    // the report.
    if (closest==closestImportPoint) {
      ChartControl.setHighlightedComponent(closest.getTag());
      this.reportImport();
      return;
    }
    else if (closest==closestPlotPoint) {
      this.reportPlot(plotXform,closest.getTag());
    }
    else if (closest==closestSweepPoint) {
      this.reportSweep(gammaXform,closest.getTag());
    }
    else {
      paramStrings.clear();
      buildReportSheet(false);
    }
    // End-of-path beats on-path; the index is found by identity, since the winner is one of the
    // array's own trackers.
    if (closest!=null&&closest==closestOfEndPaths){
        reportEndPath(this.genericIndexOf(closestOfEndPaths,this.closestEndPath));
        return;
    }
    if (closest!=null&&closest==closestOfOnPaths){
      reportOnPath(this.genericIndexOf(closestOfOnPaths,this.closestOnPath));
      
      return;
    }

  }
  /**
   * Identity search, −1 when absent.
   */
  int genericIndexOf(Object obj,Object[] ary) {
    for (int i=0;i<ary.length;i++) {
      if (ary[i]==obj) return i;
    }
    return -1;
  }
	/**
	 * Moves the maintained impedance to the tag's pixel, then builds report rows from the sweep
	 * values and appends one bandwidth row per SWR value. Snap assignment needs the action button
	 * without ctrl, because ctrl is taken by snapTuneLoad.
	 */
	public void writeSplatReport(Xform xform,Object tag) {
    setLastMouseLocation(xform.xyOf((VI)tag));
    boolean assign=GBL.thePreferencesMenu.snapTuneP()&&this.lastME.actionBtnP()&&!this.lastME.ctrlP();
    ArrayList<String[]> bWReports=new ArrayList<String[]>();
    for (Complex swr:this.getSWRValues()) {
      ChartControl.appendBWReport(bWReports,null,tag,swr.real(),false);
    }
    paramStrings=ChartControl.getSweepParamValueStrings(assign,tag);
    for (String[] tmp:bWReports) {
		  paramStrings.add(new String[]{tmp[0]+" ↔",tmp[1]+" <"+ tmp[4]});
		}
		buildReportSheet(false);
	}
	/**
	 * Ctrl+shift on the wheel jumps all the way instead of stepping.
	 */
	public void processWheel(MouseEventContainer meh) {
		int amount=meh.wheelAmount();
    XY locationInThis=meh.getLocationInThis(this);
    processZoom(amount,locationInThis,meh.ctrlP()&&meh.shiftP());
  }
  /**
   * Zooms by wheel or key steps while keeping the gamma under the cursor fixed on screen.
   */
  public void processZoom(int amount, XY locationInThis, boolean allTheWay) {
    final Complex gamma=gammaOfPoint(locationInThis);
    final double minZoom=GBL.thePreferencesMenu.getChartMinimumScale();
    Complex oldZoom=new Complex(zoom,0);
    // Each step divides (positive amount) or multiplies (negative) the zoom by 1+wheel scale:
    // scale 0.1 and amount 2 give zoom/1.21.
    double wg=GBL.thePreferencesMenu.getWheelScale(1);
    double dir=wg*amount;
    wg+=1;
    if (!allTheWay) {
      while (amount!=0) {
        if (amount>0) {
          zoom=zoom/wg;
        }
        else {
          zoom=zoom*wg;
        }
        amount-=Math.signum(amount);
      }
    }
    else {
      // All the way in sets zoom 10; all the way out goes just below the minimum, so the clamp
      // below runs.
      if (dir<0&&allTheWay) {
        zoom=10;
      }
      if (dir>0&&allTheWay) {
        zoom=minZoom-0.0001;
      }
    }
    // At the minimum the offset becomes j(zoom−1), for example −0.2j at minimum 0.8, and the mouse
    // pointer is moved to the chart center; if a Robot cannot be made, the pointer stays where it
    // is.
    if (zoom<minZoom) {
      zoom=minZoom;
      setGammaOffset(new Complex(0,zoom-1));
      Marker.setMarkersDirty("Round Zoom1");
      GBL.paintThis(this);
      // move the mouse to the chart center
      try {
        Robot robot=new Robot();
        XY center=xlateP(Complex.ZERO);
        center=center.plus(getLocationOnScreen());
        robot.mouseMove(center.x,center.y);
      }
      catch (AWTException e) {
        ;
      }
      return;
    }
    // New offset = gamma − (gamma − oldOffset)·old/new: with gamma 0.5, offset 0 and zoom 1 → 2,
    // the offset becomes 0.25 and the point stays 0.5 disk-radii from center.
    zoom=Math.min(zoom,200);
    Complex newZoom=new Complex(zoom,0);
    Complex tmp=gamma.minus(gammaOffset).times(oldZoom).minus(gamma.times(newZoom));
    tmp=tmp.safeDiv(newZoom).negate();
    setGammaOffset(tmp);
    Marker.setMarkersDirty("round Zoom 2");
    GBL.paintThis(this);
  }
  void centerCursor() {

  }
  /**
   * Holds the offset's magnitude to at most 1 and keeps its angle: 3+4j becomes 0.6+0.8j.
   */
  public void setGammaOffset(Complex tmp) {
    double mag=Math.min(1.0,tmp.magnitude());
    double arg=tmp.radians();
    gammaOffset=Complex.fromMagAndArg(mag,arg);
  }
  @Override
	public void forwardMouseEvent(MouseEventContainer meh) {
    lastME=meh;
    if (!isShowing()) return;
		XY loc=meh.getLocationInThis(this);
		if (meh.wheelP()) {
			processWheel(meh);
			return;
		}
		if (meh.actionBtnP()&&meh.draggedP()&&this.dragTuneComponent!=null) {
			if (ChartControl.dragParams==null||ChartControl.dragParams.size()==0) {
				GBL.doDialog("ERROR: no drag tunable parameters");
				return;
			}
		}
		// A fresh press decides between pan and select and records the gamma under the cursor.
		if (meh.pressedP()&&!meh.draggedP()) {
		  this.panButtonIsUnique=meh.panButtonIsUniqueP();
		  this.forcedPan=meh.panBtnP()&&this.panButtonIsUnique;
		  this.selectingObject=meh.btn1P()&&!this.forcedPan;
		  objectBeingMoved=null;
			setPressedPoint(loc);
		}
		if (meh.pressedP()|meh.draggedP()) {
			setLastMouseLocation(loc);
		}
		// Panning shifts the offset by the gamma moved since the press, so the grabbed gamma stays
		// under the cursor on every drag event.
		if (meh.draggedP()&&objectBeingMoved==chartImage) {
			final Complex newPoint=gammaOfPoint(loc);
			final Complex diff=newPoint.minus(this.gammaOfPressedPoint);
			setGammaOffset(gammaOffset.minus(diff));
			Marker.setMarkersDirty("Round pan");			
		}
		// Release ends tuning, panning, selection and drag-tuning and dims the momentary
		// highlight.
		if (meh.releasedP()) {
			AnalyzeEnv.setTuning(false);
			selectingObject=false;
			forcedPan=false;
			objectBeingMoved=null;
      this.setDragTuneComponent(null);
      ChartControl.dimMomentaryHighlight();
		}
	}
	/**
	 * Hides the report sheet while the maintained impedance's pixel is outside the bounds,
	 * otherwise rebuilds it; the same unchanged-impedance skip as reportSplat applies.
	 */
	public void updateReport() {
		 if ((!this.lastME.pressedP())&&reportedPoint.equals(getLMI())) return;
		 this.splatOutOfBounds=!this.getBounds().contains(getLastMouseXY());
		 this.reportSheet.setVisible(!this.splatOutOfBounds);
		 if (this.splatOutOfBounds) return;
		 buildReportSheet(false);
	}
  /**
   * Replaced from the global setting at the start of every paint.
   */
  Complex centerImpedance=Complex.FIFTY;
  void setCenterImpedance() {
    centerImpedance=GBL.getSmithCenterImpedance();
  }
	public void resetChart() {
    reportSheet.setVisible(false);
    this.setLMI(this.centerImpedance,"resetChart");
  }
  /**
   * Resets the report, switches to Path mode and sets SWR and Q to "0", which draws no circles or
   * arcs.
   */
  public void initChart() {
		this.resetChart();
    this.setDisplayMode(pathString);
    swrParam.setMultiValues("0",true);
    qParam.setMultiValues("0",true);
	}
  int reportSheetFormat=0;

  /**
   * advance only bumps the format counter; the pages come from paramStrings and the maintained
   * impedance.
   */
  public void buildReportSheet(boolean advance) {
    if (advance) reportSheetFormat++;
    splatPages=Reporters.getSWRReportPages(paramStrings,true,getLMI(),null,false);
    reportSheet.setPages(splatPages);
  }

  /**
   * Reads the fields written by toString in any order, except that lmiR must come before lmiX:
   * lmiR is only buffered and lmiX applies both, so if lmiX came first R would be 0. Unknown
   * entities are skipped, and the offset is set directly without the magnitude clamp.
   */
  public void fromXMLLike(XMLLike xmlLike) {
    double tmplmiR=0;
    while (xmlLike.continueUntilEnd("ROUNDCHART")) {
      if (xmlLike.takeEntityIf("gammaOffsetReal")) {
        gammaOffset=new Complex(xmlLike.getDouble(),gammaOffset.imag());
      }
      else if (xmlLike.takeEntityIf("gammaOffsetImag")) {
        gammaOffset=new Complex(gammaOffset.real(),xmlLike.getDouble());
      }
      else if (xmlLike.takeEntityIf("swr")) {
        this.swrParam.setMultiValues(xmlLike.getEscapedTextString(),true);
      }
      else if (xmlLike.takeEntityIf("q")) {
        this.qParam.setMultiValues(xmlLike.getEscapedTextString(),true);
      }
      else if (xmlLike.takeEntityIf("zoom")){
        zoom=xmlLike.getDouble();
      }
      else if (xmlLike.takeEntityIf("displayMode")) {
        setDisplayMode(xmlLike.getTextString());
      }
      else if (xmlLike.takeEntityIf("lmiR")){
        tmplmiR=xmlLike.getDouble();// in case it appears first.
      }
      else if (xmlLike.takeEntityIf("lmiX")){
        this.setLMI(new Complex(tmplmiR,xmlLike.getDouble()),"from xml");
      }
      else {
        xmlLike.discardEntity();
      }
    }
  }
  /**
   * Serializes display mode, offset, zoom, SWR and Q texts and the maintained impedance, writing
   * lmiR before lmiX as fromXMLLike needs.
   */
  public String toString() {
    String rval="";
    rval+=XMLLike.encapsulate("displayMode",sweepButton.getValue());
    Complex lmi=getLMI();
    rval+=XMLLike.encapsulate("gammaOffsetReal",gammaOffset.real());
    rval+=XMLLike.encapsulate("gammaOffsetImag",gammaOffset.imag());
    rval+=XMLLike.encapsulate("zoom",zoom);
    rval+=XMLLike.encapsulate("swr",swrParam.getSaveText());
    rval+=XMLLike.encapsulate("q",qParam.getSaveText());
    rval+=XMLLike.encapsulate("lmiR",lmi.real());
    rval+=XMLLike.encapsulate("lmiX",lmi.imag());
    rval=XMLLike.encapsulate("ROUNDCHART",rval);
    return rval;
  }
	/**
	 * Each rebuild lays out and repaints by itself.
	 */
	public void updatePlotMenu() {
		updateOldPlotMenu();
		updatePathMenu();
    updateEvbeBexMenu();
	}
	/**
	 * True when the circuit has fewer than two generators or isolators; the path menu is then
	 * hidden and oldPathItemsForPaths returns every item.
	 */
	boolean pathMenuIsBoring=false;
	public void updatePathMenu() {
    ArrayList<ComponentBase> items=GBL.theCircuitMenu.getDisplayOrder();
    ArrayList<ComponentBase> endpoints=new ArrayList<ComponentBase>();
    for (ComponentBase cb:items) {
      if (cb.isIsolator()) endpoints.add(cb);
      if (cb.getType()==SmithComponent.GENERATOR) endpoints.add(cb);
    }
    pathMenuIsBoring=(endpoints.size()<2);
		pathMenu.rebuild(endpoints,new int[0]);
		layOut();
		GBL.paintThis(this);
	}
	public void updateOldPlotMenu() {
    ArrayList<ComponentBase> items=GBL.theCircuitMenu.getDisplayOrder();
		plotMenu.rebuild(items,new int[0]);
		layOut();
		GBL.paintThis(this);
	}
 	public void updateOldPathMenu() {
    ArrayList<ComponentBase> items=GBL.theCircuitMenu.getDisplayOrder();
		plotMenu.rebuild(items,new int[0]);
		layOut();
		GBL.paintThis(this);
	}
	/**
	 * The EvbeBex menu is shown only when some items fit the axes; nothing happens until a
	 * generator exists.
	 */
	public void updateEvbeBexMenu() {
		if(GBL.theGenerator==null) return;
		ArrayList<ComponentBase> items=this.evbeBexMenu.getAxesItems(EvbeBexEnv.getEvbeBexItems(),4);
    this.showEvbeBexMenu=(items.size()!=0);
    this.evbeBexMenu.rebuild(items,new int[0]);
		layOut();
		GBL.paintThis(this);
	}
  /**
   * Empty in Path mode; otherwise the items ticked in the plot menu, in display order.
   */
  public ArrayList<ComponentBase> getSmithPlotItems() {
    if (!this.showSweeps()) return new ArrayList<ComponentBase>();
    return plotMenu.getPlotItems(GBL.theCircuitMenu.getDisplayOrder());
  }
  /**
   * Filled as a side effect of getSmithPathItems (which clears them first) and read by the path
   * drawing, so the item list must be fetched again before each draw.
   */
  public ArrayList<ComponentBase> pathEnds=new ArrayList<ComponentBase>();
	public ArrayList<ComponentBase> pathStarts=new ArrayList<ComponentBase>();
  
  public ArrayList<ComponentBase> getSmithPathItems() {
    pathEnds.clear();
    pathStarts.clear();
    ArrayList<ComponentBase> rval=new ArrayList<ComponentBase>(); 
    if (this.showSweeps()) {
      rval=pathItemsForSweeps();
    }
    for(ComponentBase cb:pathItemsForPlot()) {
      rval.add(cb);
    }
    return rval;
  }
  /**
   * Walks the compute order backwards. A generator, or the component visited right after an
   * isolator, takes show from its own showInSmith X flag; any other component without the flag
   * turns show on, and it stays on until the next reset. Shown isolators and loads become path
   * starts.
   */
  public ArrayList<ComponentBase> pathItemsForSweeps() {
    ArrayList<ComponentBase> items=GBL.theCircuitMenu.getComputeOrder();
    ArrayList<ComponentBase> shown=new ArrayList<ComponentBase>();
    boolean show=false;
    boolean sawIsolate=false;
    for (int i=items.size()-1;i>=0;i--) {
      ComponentBase cb=items.get(i);
      if (cb.isType(SmithComponent.GENERATOR)) sawIsolate=true;
      if (sawIsolate) {
        show=!cb.findButton("showInSmith").getXFlag();
      }
      else {
        show|=!cb.findButton("showInSmith").getXFlag();
      }
      if (show) shown.add(cb);
      sawIsolate=cb.isIsolator();
      if ((cb.isIsolator()||cb.isType(SmithComponent.LOAD))&&show) this.pathStarts.add(cb);
      
    }
    return shown;
  }
  /**
   * Adds the EvbeBex items not X-flagged on plotSmith to the path items.
   */
  public ArrayList<ComponentBase> pathItemsForPlot() {
    ArrayList<ComponentBase> items= oldPathItemsForPaths();
    for (ComponentBase cb:getEvbeBexItems()) {
      EvbeBexItem pli=(EvbeBexItem) cb;
      boolean xed=pli.findButton("plotSmith").getXFlag();
      if (!xed) {
        items.add(pli);
      }
    }
    return items;
  }
	/**
	 * Walks the compute order backwards, letting each generator or isolator switch show from its
	 * showInPath flag for the components visited after it. The first component visited after a
	 * shown endpoint becomes a path end, and shown loads and isolates become starts. For [Load, C,
	 * Gen] with Gen unflagged: shown [C, Load], end C, start Load.
	 */
	public ArrayList<ComponentBase> oldPathItemsForPaths() {
    ArrayList<ComponentBase> items=GBL.theCircuitMenu.getComputeOrder();
    if (items==null||items.size()==0) return items;
		if (this.pathMenuIsBoring) {
		  this.pathEnds.add(items.get(items.size()-1));
		  this.pathStarts.add(items.get(0));
		  return items;
		}
		ArrayList<ComponentBase> shown=new ArrayList<ComponentBase>();
		boolean show=false;
		boolean nextIsAnEnd=false;
		for (int i=items.size()-1;i>=0;i--) {
			ComponentBase cb=items.get(i);
			if (show) shown.add(cb);
			if (nextIsAnEnd) this.pathEnds.add(cb);
			nextIsAnEnd=false;
			boolean xed=cb.findButton("showInPath").getXFlag();
			if ((cb.isType(SmithComponent.LOAD)||cb.isType(SmithComponent.ISOLATE_Zalt)||cb.isType(SmithComponent.ISOLATE_Z))&&show) this.pathStarts.add(cb);
			if (cb.isType(SmithComponent.GENERATOR)||cb.isIsolator()) {
				show=!xed;
				nextIsAnEnd=show;
			}
		}
		
		return shown;
	}
  /**
   * EvbeBex items that fit the axes, filtered by the menu's plot selection.
   */
  public ArrayList<ComponentBase> getEvbeBexItems() {
    ArrayList<ComponentBase> items;
    items=this.evbeBexMenu.getAxesItems(EvbeBexEnv.getEvbeBexItems(),4);
    return this.evbeBexMenu.getPlotItems(items);
  }
	/**
	 * Shows the "select item" message when the current mode has nothing to draw (no plot or path
	 * items, no EvbeBex items and no Z imports), repainting only when its visibility changes.
	 */
	public void checkItemToPlot() {
	  if (GBL.theScatterGun!=null) {
	    boolean show=showSweeps()&&this.getSmithPlotItems().size()==0&&
	        getEvbeBexItems().size()==0&&(GBL.theImports==null||ChartImports.getImportsOnChart("Z").size()==0);
	    show|=!showSweeps()&&this.getSmithPathItems().size()==0&&
          getEvbeBexItems().size()==0&&(GBL.theImports==null||ChartImports.getImportsOnChart("Z").size()==0);
	    if (show!=this.selectItemsToPlotMessage.isVisible()) {
	      this.selectItemsToPlotMessage.setVisible(show);
	      GBL.paintThis(this.selectItemsToPlotMessage);
	    }
	  }
	}
	/**
	 * Hides the on-chart controls while printing; paint also reads amPrinting to decide which
	 * menus to show.
	 */
	public void prepareForPrint(boolean printing) {
    this.amPrinting=printing;
		this.showingLabel.setVisible(!printing);
		this.sweepButton.setVisible(!printing);
		this.qParam.setVisible(!printing);
    this.swrParam.setVisible(!printing);
	}
	/**
	 * Back to zoom 1 and no offset, followed by a chart update.
	 */
	public void resetChartSize() {
		setGammaOffset(Complex.ZERO);
		this.zoom=1;
		GBL.updateChart("theRoundChart reset");
	}

  public SCSimpleParam seekFocus() {
    if (qParam.isFocusOwner()) return qParam;
    if (swrParam.isFocusOwner()) return swrParam;
    return null;
  }
  /**
   * Height/30 scaled by the marker preference and capped at a fifth of the half-height: height 600
   * with factor 1.5 gives 30, under the cap of 60.
   */
  public int getMarkerSize() {
    int markerSize=Math.round(this.getHeight()/30);
    markerSize*=PreferencesMenu.getMarkerSizeFactor();
    markerSize=Math.min(this.centerOfChart.y/5,markerSize);
    return markerSize;
  }
  /**
   * Moves a marker's target to the current pixel of whatever it is attached to and sets its
   * visibility; markers are left alone while loading or while one is being dragged.
   */
  public void updateMarker(Marker marker) {
    if (AnalyzeEnv.getLoading()) return;
    if (marker==TheWindow.getFloater()) return; // ie, move with mouse
    if (marker.attached instanceof Marker.AttachedToSmithChart) {
      marker.setVisibility(true);
      String rString=marker.paramList.getParamValue(".R");
      String xString=marker.paramList.getParamValue(".X");
      // Missing R or X text falls back to 50 and 0, with a console note.
      if (rString==null||xString==null) {
        System.out.println("Bad R or X String");
        rString="50";
        xString="0";
      }
      double r=SCMath.engToDouble(rString);
      double x=SCMath.engToDouble(xString);
      VI vi=new VI(new Complex(r,x),Complex.ONE);
      marker.setTarget(gammaXform.xyOf(vi),getMarkerSize());
    }
    if (marker.attached instanceof Marker.AttachedToImport) {
      VI vi=GBL.theImports.findImpedance(marker,"Z");
      if (vi==null) {
        marker.setVisibility(false);
        return;
      }
      else {
        boolean show=GBL.theImports.isVisible()&&!marker.importIsCrossedOut();
        marker.setVisibility(show);
        marker.setZReport(vi.getZ());
        marker.setTarget(gammaXform.xyOf(vi),getMarkerSize());
      }
    }
    if (marker.attached instanceof Marker.AttachedToComponentPath) {
      // A path marker shows only when its host is among the path items and paths are displayed; an
      // out-of-range path index falls back to path 0, and circle hosts use circleXform without a Z
      // report.
      boolean show=marker.isInPlotList(this.getSmithPathItems())&&this.showPath();
      marker.setVisibility(show);
      if (!show) return;
      ComponentBase cb=marker.findHostComponent();
      if (cb==null) return;
      int which=marker.extractPathIndex();
      if (which>=cb.itemPathTaken.length) {
        which=0;
      }
      VI vi=cb.itemPathTaken[which].last();
      if (vi==null) return;
      XY at=gammaXform.xyOf(vi);
      if (isCircle(cb)) {
        at=circleXform.xyOf(vi);
      }
      else {
        marker.setZReport(vi.getZ());        
      }
      marker.setTarget(at,getMarkerSize());
      marker.updateMarkerFrequencyParam();
    }
    if (marker.attached instanceof Marker.AttachedToComponentZ) {
      if (!marker.isInPlotList(this.getSmithPlotItems())) return;
      VI vi=marker.findComponentValue(cb->cb.viOutToRightScaled);
      if (vi==null) return;
      XY at=gammaXform.xyOf(vi);
      marker.setTarget(at,getMarkerSize());
    }
    // Power markers are always hidden on this chart.
    if (marker.attached instanceof Marker.AttachedToComponentPwr) {
      marker.setVisibility(false);
    }
    if (marker.attached instanceof Marker.AttachedToCircle) {
      boolean display=marker.isInPlotList(this.getEvbeBexItems());
      marker.setVisibility(display);
      if (!display) return;
      VI vi=marker.findComponentValue(cb->cb.viOutToRightScaled);
      if (vi==null) return;
      marker.setTarget(circleXform.xyOf(vi),getMarkerSize());
    }
    if (marker.attached instanceof Marker.AttachedToEvbeBexItem) {
      if (!marker.isInPlotList(this.getEvbeBexItems())) return;
        VI vi=marker.findComponentValue(cb->cb.viOutToRightScaled);
        if (vi==null) return;
        marker.setTarget(plotXform.xyOf(vi),getMarkerSize());
    }
  }
  /**
   * A new marker is made only when the screen point lies inside the Mark label.
   */
  public Marker checkMarkerButton(XY locationOnScreen) {
    if (!locationOnScreen.isInside(markLabel)) return null;
    Marker marker=new Marker();
    updateMarker(marker);
    return marker;
  }
  /**
   * Floating marker location relative to the chart control; floaterMoved lets processFloater run
   * once per move.
   */
  XY floatingXY=new XY(0,0);
  boolean floaterMoved=false;
  public void setFloatingLocation(XY locationInWindow) {
    floatingXY=locationInWindow.minus(GBL.theChartControl.getLocation());
    floaterMoved=true;
  }
  public TBLR getMarkerBoundsOnScreen() {
    TBLR rval=new TBLR(getLocationOnScreen(),getSize());
    return rval;
  }

  static ClassStruct asClass;
  /**
   * While showing, left or down zooms in and right or up zooms out (ctrl+shift goes all the way);
   * other keys return false so they pass on, and a hidden chart consumes nothing.
   */
  public boolean interceptKeyEvent(KeyEventHolder keh,MouseEventContainer lastME) {
    boolean rval=false;
    if (isShowing()&&isVisible()) {
      rval=true;
      XY locationInThis=lastME.getLocationInThis(this);
      if (keh.isKeyCode(keh.VK_LEFT,keh.VK_DOWN)) {
        this.processZoom(-1,locationInThis,keh.shiftP()&&keh.ctrlP());
      }
      else if (keh.isKeyCode(keh.VK_RIGHT,keh.VK_UP)) {
        this.processZoom(1,locationInThis,keh.shiftP()&&keh.ctrlP());
      }
      else {
        return false;
      }
    }
    return rval;
    
  }
  /**
   * Rebuilds the RoundChart information lines in sweep modes: one-element rows carry an item's
   * name, and each following bandwidth row is printed under the most recent name.
   */
  public void generateInformation() {
    Information.clearBySourceOrTag("RoundChart",null);
    if (GBL.theCircuitMenu==null) return;
    if (!showSweeps()) return;
    ArrayList<String[]> bWReports=new ArrayList<String[]>();
    for (ComponentBase cb:this.getSmithPlotItems()) {
      String nm=cb.getSweeperLabel();
      nm=ComponentBase.hideDigits(nm);
      bWReports.add(new String[]{nm});
      for (Complex swr:this.getSWRValues()) {
        ChartControl.appendBWReport(bWReports,cb,null,swr.real(),true);
      }
    }
    for (ComponentBase cb:this.getEvbeBexItems()) {
      String nm=cb.getSweeperLabel();
      nm=ComponentBase.hideDigits(nm);
      bWReports.add(new String[]{nm});
      for (Complex swr:this.getSWRValues()) {
        ChartControl.appendBWReport(bWReports,cb,null,swr.real(),true);
      }
    }
    String name="";
    for (String[] one:bWReports) {
      if (one.length==1) {
        name=one[0];
      }
      else {
        Information.addLine("RoundChart",name+": "+"SWR<"+one[4]+" "+"Δ"+one[2]+" "+one[0]+" "+one[1],(" "+one[3]));
        
      }
    }
  }
  public void clearReportScreens() {
    this.reportSheet.clear();
    GBL.paintThis(this.reportSheet);
  }

  /**
   * Creates the struct once, then adds the SWR and Q parameters on every call once the chart
   * exists.
   */
  public static ClassStruct asClass() {
    if (asClass==null) {
      asClass=new ClassStruct();
    }
    if (GBL.theRoundChart!=null) {
      asClass.add(GBL.theRoundChart.swrParam);
      asClass.add(GBL.theRoundChart.qParam);
    }

    return asClass;
  }
	/**
	 * A point mapping plus the stroke its curves are drawn with.
	 */
	interface Xform extends XY.Mapping{
    public Stroke getStroke();
	}
}
