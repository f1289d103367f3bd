/*
 * Turns a solved Task into drawable line lists and report panels on an NECDisplay through one
 * lazily created instance held in self. render feeds renderWorker, which computes the total field,
 * records lastTask, and moves the x location to follow the chosen mode. It then rebuilds the
 * static line lists for wires, currents, the 3D pattern, the shaded shapes and the azimuth and
 * elevation cuts, and fills the max, beam and x reports. The lists share one visibility bitmask,
 * and every element and cut line lists itself by the current gain point (gainFieldPoint).
 * Right-clicks on pattern elements call back into self to move the x location, and the display,
 * visibility and x parameters are saved to and restored from XMLLike text.
 */
package nec2;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.SCMath;

import interfaces.Holder;

import interp.MyValueOf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.util.TreeSet;

import javax.swing.JPanel;

import lists.HashList;
import lists.SafeChangeListener;

import nec2.Fields.FieldPoint;
import nec2.NECDisplay.Surface;
import nec2.UserLine.UserLineList;
import nec2.UserLine.UserLineList.Axes;
import nec2.Wire.WireList;

import parameters.LineEditable;
import parameters.SCParamCallBack;

import params.SCParam;
import params.SCParamList;
import params.SCSimpleParam;
import params.SCTextParam;

import evsaZa.LowPass;

import utilities.MouseEventContainer;
import utilities.S;
import utilities.WeakMouseEventHandler;
import utilities.XMLLike;
import utilities.XYZ;

/**
 * A Component that acts as a Holder for its parameter lists. The static methods below reach the
 * single instance only through ensureSelf.
 */
public class NECRender extends Component implements Holder {
  static S myS = new S();

  /**
   * The display that owns every line list, the shared scales, the notes and the report panel.
   */
  NECDisplay nd;
  /**
   * Reports the pattern maximum, and its dBi feeds the max-minus-x calculator.
   */
  FieldReport maxParamList;
  /**
   * Reports the field at the x location. Its az and ele parameters also act as the inputs that
   * pick that location, and it holds the mode text parameter.
   */
  FieldReport xParamList;
  SCParamList beamList;
  SCParamList xModeList;
  SCTextParam xModeParam;
  /**
   * The most recently rendered task. trackIfTracking, badElevation, currentAtEnd, doThruReport and
   * reRender all read it, so each is a no-op or unsafe to call before the first render.
   */
  Task lastTask;

  /**
   * Turns chart updating off for every parameter in each list passed in.
   */
  void setUpdateChartToNone(SCParamList... lists) {
    for (SCParamList lst : lists) {
      for (SCSimpleParam p : lst.params) p.setChartUpdateMode(SCSimpleParam.ChartUpdateMode.NONE);
    }
  }

  static NECRender self = null;

  /**
   * Creates the instance if needed, then drops all lines, the task and the notes, so the next
   * reRender does nothing until render is given a new task.
   */
  static public void clear() {
    clearLines();
    ensureSelf().nd.setTask(null);
    ensureSelf().lastTask = null;
    if (ensureSelf().nd != null) ensureSelf().nd.clearNotes();
  }

  /**
   * The constructor assigns self itself, so the new object needs no local reference here.
   */
  static NECRender ensureSelf() {
    if (self == null) new NECRender();
    return self;
  }

  /**
   * Returns a new label on each call, because an AWT component can sit in only one container and
   * adding the same label twice would move it.
   */
  SimpleLabel space() { return new SimpleLabel(" ", false); }
  SimpleLabel maxLabel = new SimpleLabel("max location", false);
  SimpleLabel beamLabel = new SimpleLabel("-3dB points", false);
  SimpleLabel reportLabel = new SimpleLabel("x location", false);
  SimpleLabel calcLabel = new SimpleLabel("calculator",false);
  SimpleLabel calcLabel1 = new SimpleLabel("(max-x)",false);

  SCParam thruAz;
  SCParam thruEle;
  static final String SIDELOBE = "sideLobe";
  static final String BACKWARD = "backward";
  static final String INDEPENDENT = "free";
  static final String MAX = "max";
  /**
   * The first entry, MAX, is the default mode set in the constructor. MAX, BACKWARD and SIDELOBE
   * make the x location follow a computed point, while INDEPENDENT leaves it to typing and
   * right-clicks.
   */
  final static String[] xModes = {
    MAX,
    INDEPENDENT,
    BACKWARD,
    SIDELOBE,
  };
  
  /**
   * Mode and az/ele changes restart this filter rather than rendering directly, so the redraw
   * happens through the filter's reRender callback.
   */
  LowPass reRenderFilter = new LowPass(25, (e) -> reRender());
  public Object xModeChanged() {
    reRenderFilter.restart();
    return null;
  }
  SCParam diffDB;
  /**
   * Recomputes the calculator value as max dBi minus x dBi, so max 7.5 and x 1.5 give 6.0. It is
   * attached to both dBi parameters at the end of the constructor, after diffDB exists.
   */
  SafeChangeListener calcChange = new SafeChangeListener((e)->diffDB.update(maxParamList.get("dBi").asdouble(0.0)-xParamList.get("dBi").asdouble(0.0), false));

  /**
   * Four read-only cells for the -3dB beam limits, laid out in one row. updateBeamList fills them
   * from Fields.beam.
   */
  public void buildBeamList() {
    beamList = new SCParamList(this);
    beamList.addParam(0.0, "minAz", null);
    beamList.addParam(0.0, "maxAz", null);
    beamList.addParam(0.0, "minEle", null);
    beamList.addParam(0.0, "maxEle", null);
    for (SCSimpleParam p : beamList.params) p.setFocusable(false);
    beamList.getPrimaryImage().setName("beam");
    beamList.setGrid(1, beamList.params.size());
  }
  
  /**
   * A single read-only cell holding the max-minus-x difference written by calcChange.
   */
  public void buildXModeList() {
    xModeList = new SCParamList(this);
    diffDB = xModeList.addParam("0", "dB", null);
    diffDB.setFocusable(false);
    xModeList.setGrid(1, xModeList.params.size());
  }


  /**
   * Fires on edits of the x az or ele and routes them to the filtered redraw.
   */
  SafeChangeListener safeAzEle = new SafeChangeListener((e)->xModeChanged());

  /**
   * Order matters here: self is set first so static calls made during construction find this
   * object. xParamList is built with includeDir true so that its az and ele exist before they are
   * fetched below. The report panel then shows, in order, the max, beam, x and calculator groups.
   */
  public NECRender() {
    setName("NECRender");
    self = this;
    nd = new NECDisplay(GBL.theFrame);

    maxParamList = new FieldReport(this, true);
    buildBeamList();
    xParamList = new FieldReport(this, true);
    xModeParam = xParamList.addTextParam(xModes[0], "mode", (a) -> xModeChanged(), 4);
    xModeParam.addOption(xModes);
    buildXModeList();
    
    thruAz = (SCParam) xParamList.get("az");
    thruAz.addChangeListener(safeAzEle);
    thruEle = (SCParam) xParamList.get("ele");
    thruEle.addChangeListener(safeAzEle);

    // FieldReport makes every parameter non-focusable, so only the two x angle inputs are made
    // editable again here.
    thruAz.setFocusable(true);
    thruEle.setFocusable(true);

    JPanel reportPanel = nd.getFieldReportPanel();
    reportPanel.add(maxLabel);
    reportPanel.add(maxParamList.getPrimaryImage());
    reportPanel.add(space());

    reportPanel.add(beamLabel);
    reportPanel.add(beamList.getPrimaryImage());
    reportPanel.add(space());

    reportPanel.add(reportLabel);
    reportPanel.add(xParamList.getPrimaryImage());
    reportPanel.add(space());
    reportPanel.add(calcLabel);
    reportPanel.add(calcLabel1);
    reportPanel.add(xModeList.getPrimaryImage());

    reportPanel.add(space());
    reportPanel.add(space());
    reportPanel.add(space());

    setUpdateChartToNone(maxParamList, xParamList, beamList, xModeList);
    thruAz.setIncrementMode("linear", Complex.ONE);
    thruEle.setIncrementMode("linear", Complex.ONE);
    maxParamList.get("dBi").addChangeListener(calcChange);
    xParamList.get("dBi").addChangeListener(calcChange);
  }

  /**
   * Looks up the field at the x az/ele, truncating each to an int (45.7 gives 45), and writes that
   * point into the x report.
   */
  void doThruReport() {
    if (lastTask == null) return;
    if (lastTask.field == null) return;
    FieldPoint fp = lastTask.field.getFieldAt((int) thruAz.asdouble(0.0), (int) thruEle.asdouble(0.0));
    xParamList.report(fp);
  }

  // called from the field line mouse handlers on btn3P
  boolean snapXToThisFieldPoint(FieldPoint fp, MouseEventContainer mec) {
    // Only a button-3 press is handled. In INDEPENDENT mode the x location jumps to the clicked
    // point, while in the tracking modes the redraw re-tracks and the click only forces a render.
    // Returning true marks the event as consumed.
    if (mec.btn3P()) {
      if (xModeParam.asText().equals(INDEPENDENT)) {
        xParamList.get("az").update(fp.phi, false);
        xParamList.get("ele").update(fp.ele, false);
      }
      render(lastTask);
      return true;
    }
    return false;
  }

  /**
   * In each tracking mode the x az/ele move to the max, back or largest side-lobe point. A null
   * result keeps the previous values, and INDEPENDENT mode changes nothing. The elevation cell
   * turns red whenever badElevation holds.
   */
  void trackIfTracking() {
    if (lastTask == null) return;
    if (lastTask.field == null) return;
    String xMode = xModeParam.asText();
    if (xMode.equals(MAX)) {
      FieldPoint max = lastTask.field.getMaxFieldPoint();
      if (max != null) {
        xParamList.get("az").update(max.phi, false);
        xParamList.get("ele").update(max.ele, false);
      }
    }
    if (xMode.equals(BACKWARD)) {
      FieldPoint back = lastTask.field.findBackFieldPoint();
      if (back != null) {
        xParamList.get("az").update(back.phi, false);
        xParamList.get("ele").update(back.ele, false);
      }
    }
    if (xMode.equals(SIDELOBE)) {
      FieldPoint side = lastTask.field.maxSideLobe();
      if (side != null) {
        xParamList.get("az").update(side.phi, false);
        xParamList.get("ele").update(side.ele, false);
      }
    }
    xParamList.get("ele").setFieldBackground(badElevation()?Color.RED:Color.WHITE);
  }

  /**
   * The ground setting decides whether elevations at or below zero are allowed. When it does not
   * allow them, for example, an ele of 0 is flagged. lastTask must be non-null.
   */
  boolean badElevation() {
    if (lastTask.gs.elevationZeroOK()) return false;
    boolean rval = xParamList.get("ele").asdouble(0.0) <= 0.0;
    return rval;
  }

  static public void expose() {
    ensureSelf();
    self.nd.expose();
  }

  /**
   * Gives focus to an x parameter first, and only when none takes it asks the display.
   */
  static public LineEditable seekFocus() {
    LineEditable rval = ensureSelf().xParamList.seekFocus();
    if (rval == null) rval = ensureSelf().nd.seekFocus();
    return rval;
  }

  static public void clearLines() {
    ensureSelf().nd.clearLines();
  }

  /**
   * Maps each segment end point to the currents of every segment touching it. A segment's current
   * is stored negated at its start and unchanged at its end, so currents at a joint carry a
   * direction sign.
   */
  static HashList<XYZ, Complex> currentsHash;

  /**
   * Splits each wire into numSegments equal pieces. A 2 m wire with 4 segments gives segLen 0.5,
   * so segment 1 runs from 0.5 to 1.0 along it. Wires with no currents add nothing.
   */
  void buildSegmentHash(WireList wl) {
    currentsHash = new HashList<>();
    for (Wire wire : wl) {
      double segLen = wire.ftr.length()/wire.numSegments;
      for (double seg = 0; seg < wire.numSegments; seg++) {
        XYZ f = wire.ftr.along(seg*segLen);
        XYZ t = wire.ftr.along((seg+1)*segLen);
        if (wire.currents.size() != 0) { // error check
          Complex current = wire.currents.get((int) seg);
          currentsHash.add(f, current.negate());
          currentsHash.add(t, current);
        }
      }
    }
  }

  /**
   * One bit per line list: 0 wires, 1 currents, 2 3D field, 3 azimuth cut, 4 elevation cut, 5
   * shapes. The initial -1 has every bit set, so all lists start visible. It is saved and restored
   * through the visibility entity.
   */
  int visibleBits = -1;
  static UserLineList NECWireLines;
  static UserLineList currentLines;
  static UserLineList shapeLines;
  static UserLineList fieldLines;
  static UserLineList elevationLines;
  static UserLineList azimuthLines;

  /**
   * Tests bit sel, so visibleBits 0b101 makes sel 2 visible and sel 1 hidden.
   */
  boolean getElementVisible(int sel) {
    if (((visibleBits >> sel) & 0x1) != 0) return true;
    return false;
  }

  /**
   * Clears the bit, then sets it only when b is true. Starting from -1, hiding sel 3 leaves every
   * bit set except bit 3.
   */
  void setElementVisible(int sel, boolean b) {
    int mask = (1 << sel);
    visibleBits &= ~mask;
    if (b) visibleBits |= mask;
  }

  int getVisibles() {
    return visibleBits;
  }

  /**
   * The value arrives as a double from the XMLLike reader and is truncated to the int mask.
   */
  void setVisibles(double v) {
    visibleBits = (int) v;
  }

  static boolean suppressRender = false;

  /**
   * The list is created and added to the display only once; later calls clear and refill the same
   * object, so the display keeps its reference. Each wire becomes one line with a dot per segment.
   */
  public UserLineList buildWireLines(UserLineList was, Task task) {
    if (was == null) {
      was = new UserLineList(nd.sharedScales, 0, Axes.XYZ, "WIRES", 2, Color.BLACK, 4, Color.GREEN) {
        @Override public void setVisible( boolean b) { setElementVisible( 0, b); }
        @Override public boolean getVisible() { return getElementVisible( 0); } 
      };
      nd.add(was);
    } else was.clear();

    for (Wire wire : task.wires) {
      UserLine ul = new UserLine("", wire.ftr.from, wire.ftr.to) {
        // Builds the hover text from the end points and length converted out of meters with the
        // task's XYZ scale, followed by the diameter and segment count.
        @Override public String toString() {
          XForm XYZScale = task.NECWireXYZScale;
          XForm radiusScale = task.NECWireRadiusScale;
          String msg = wire.getUserName() + ":" + wire.ftr.from.times(XYZScale.fromMeters).toString(6) + " " + wire.ftr.to.times(XYZScale.fromMeters).toString(6) + task.NECWireXYZScale.abbrev;
          msg += "\n" + SCMath.doubleToEng(wire.ftr.from.distance(wire.ftr.to)*XYZScale.fromMeters, 4) + " " + task.NECWireXYZScale.abbrev; 
          String diaStr = "diameter:" + diameterMessage(wire.ftr.fRadius(), radiusScale);
          msg += "  " + diaStr + ", " + wire.numSegments + " segments";
          return msg; 
        } 
      };
      ul.dots = wire.numSegments;
      was.add(ul);
    }
    return was;
  }

  /**
   * Doubles the radius and converts meters to inches, so a 0.001 m radius gives 0.002 m, about
   * 0.0787 in. A gauge name is used when MyValueOf finds one; otherwise the diameter is shown in
   * the radius scale's units.
   */
  static String diameterMessage(double radius, XForm radiusScale) {
    double diameter = radius*2.0;
    double diameterInInches = diameter * 39.3701;
    String gauge = MyValueOf.approxGaugeFromDiameterInInches(diameterInInches);
    if (gauge != null) return gauge;
    return SCMath.doubleToEng(diameter * radiusScale.fromMeters, 3) + " " + radiusScale.abbrev;
  }

  static long counter = 0;
  static public void render(Task task) {
    ensureSelf().renderWorker(task);
  }
  
  public void reRender() {
    render(lastTask);
  }
  
  /**
   * lastTask is stored before trackIfTracking because tracking reads it. Source currents are
   * judged from the first source only. Each static list is built on first use and cleared
   * afterwards, so the display always holds the same list objects.
   */
  public void renderWorker(Task task) {
    if (task == null) return;
    Fields.computeTotalField(task);
    lastTask = task;
    nd.setTask(task);
    boolean haveSourceCurrents =
      task.sources != null &&
      task.sources.size() > 0 &&
      task.sources.get(0).sourceCurrents != null;

    trackIfTracking();

    // Azimuth cut, visibility bit 3, drawn with a 3-pixel stroke. Its unity point is scaled by the
    // list's own scale.
    if (azimuthLines == null) {
      azimuthLines = new UserLineList(nd.sharedScales, 2, Axes.GAIN, "2DAzimuth", 1, Color.RED, 4, Color.GREEN) {
        @Override public void setVisible( boolean b) { setElementVisible( 3, b); }
        @Override public boolean getVisible() { return getElementVisible( 3); } 
        @Override public BasicStroke getStroke(boolean hi) { return new BasicStroke(3.0f); }
        @Override public XYZ getAxisUnityPoint() { return axisUnityPoint.times(getScale()); }
      };
      nd.add(azimuthLines);
    } else azimuthLines.clear();

    if (elevationLines == null) {
      elevationLines = new UserLineList(nd.sharedScales, 2, Axes.GAIN, "2DElevation", 1, Color.GREEN, 4, Color.GREEN) {
        @Override public void setVisible( boolean b) { setElementVisible( 4, b); }
        @Override public boolean getVisible() { return getElementVisible( 4); } 
        @Override public BasicStroke getStroke(boolean hi) { return new BasicStroke(3.0f); }
        @Override public XYZ getAxisUnityPoint() { return axisUnityPoint.times(getScale()); }
      };
      nd.add(elevationLines);
    } else elevationLines.clear();

    if (shapeLines == null) {
      shapeLines = new UserLineList(nd.sharedScales, 2, Axes.GAIN, "SHAPES", 1, Color.BLACK, 4, Color.GREEN) {
        @Override public void setVisible( boolean b) { setElementVisible( 5, b); }
        @Override public boolean getVisible() { return getElementVisible( 5); } 
        @Override public XYZ getAxisUnityPoint() { return axisUnityPoint.times(getScale()); }
      };
      nd.add(shapeLines);
    } else shapeLines.clear();

    if (fieldLines == null) {
      fieldLines = new UserLineList(nd.sharedScales, 2, Axes.GAIN, "3DFIELD", 1, Color.BLACK, 4, Color.GREEN) {
        @Override public void setVisible( boolean b) { setElementVisible( 2, b); }
        @Override public boolean getVisible() { return getElementVisible( 2); } 
        @Override public XYZ getAxisUnityPoint() { return axisUnityPoint.times(getScale()); }
      };
      nd.add(fieldLines);
    } else fieldLines.clear();

    NECWireLines = buildWireLines(NECWireLines, task);

    // Currents show only when both their own bit and the wire bit are set. Rescaling multiplies
    // sharedScales[1], which the current lines read at draw time as their magnification.
    if (currentLines == null) {
      currentLines = new UserLineList(nd.sharedScales, 0, Axes.XYZ, "CURRENTS", 1, Color.RED, 4, Color.GREEN) {
        @Override public void setVisible( boolean b) { setElementVisible( 1, b); }
        @Override public boolean getVisible() { 
          if (getElementVisible( 1) && getElementVisible( 0)) return true;
          return false;
        }
        @Override public void updateScale(double f) { sharedScales[1] *= f; }
      };
      nd.add(currentLines);
    } else currentLines.clear();

    // Each source is marked at the midpoint of its own segment, with the position given as a
    // percentage of the parent wire. For a 2.0 m parent and a midpoint 0.5 m from its start,
    // 0.5/2.0*1000 = 250 rounds to 250 and /10 gives 25.0%.
    for (int i = 0; i < task.sources.size(); i++) {
      Source s = task.sources.get(i);
      Wire onWire = s.wire;
      if (onWire.partOf != null) onWire = onWire.partOf; // avoid confusion with segments

      XYZ f = s.wire.ftr.from;
      XYZ t = s.wire.ftr.to;
      XYZ at = f.plus(t).times(0.5);
      double onLength = onWire.ftr.length();
      double toDrive = onWire.ftr.from.distance(at);
      double resultingAt = Math.round(toDrive/onLength*1000.0)/10.0;

      // The text is assembled in a block so it can be held in a final variable captured by the
      // anonymous UserLine. Each z, i, v and p value appears only when findValueOf returns a
      // Complex.
      final String message;
      {
        String m = s.getUserName() + " ";
        m += " @ " + resultingAt + "% of wire " + onWire.getUserName();
        if (haveSourceCurrents) {
          Object obj;
          obj = s.findValueOf("z", null);
          if (obj instanceof Complex) m += ("     z:" + (Complex) obj);
          m += "\n";
          obj = s.findValueOf("i", null);
          if (obj instanceof Complex) m += (" amps:" + complexToMagAngle((Complex) obj));
          obj = s.findValueOf("v", null);
          if (obj instanceof Complex) m += (" volts:" + complexToMagAngle((Complex) obj));
          obj = s.findValueOf("p", null);
          if (obj instanceof Complex) m += (" watts:" + SCMath.doubleToEng(((Complex) obj).real(), 4));
        }
        message = m;
      }
      // A zero-length line drawn with symbol 2 and added to the wire list, so source markers hide
      // and show with the wires.
      UserLine ul = new UserLine(s.getUserName(), at, at) {
        public String toString() { return message; }
      };
      ul.symbol = 2;
      NECWireLines.add(ul);
    }
    if (haveSourceCurrents) buildCurrentLines(task, currentLines);

    // gainFieldPoint is set from the x az/ele before any cut or shape is built, because those
    // builders place their edges and dots on it. The azimuth cut is skipped when the elevation is
    // flagged.
    Fields totalField = task.field;
    if (totalField != null) {
      task.field.gainFieldPoint = task.field.getFieldAt(thruAz.asdouble(0.0), thruEle.asdouble(0.0));
      buildFieldLines(fieldLines, shapeLines, task);
      if (!badElevation()) buildAzimuthLines(azimuthLines, shapeLines, task);
      buildElevationLines(elevationLines, shapeLines, task);
      maxParamList.report(totalField.getMaxFieldPoint());
      updateBeamList(totalField);
    }
    doThruReport();
    String f = SCMath.doubleToEng(GBL.getOperatingMHz());
    nd.addNotes(0, new DisplayNotes("ground:", Color.BLUE, task.gs.toString()));
    nd.addNotes(0, new DisplayNotes("freq:", Color.BLUE, f + " MHz"));
    // When no maximum exists the max angles fall back to the x angles, so newlyRendered always
    // gets four numbers.
    double tAz = thruAz.asdouble(0.0);
    double tEl = thruEle.asdouble(0.0);
    double maxAz = tAz;
    double maxEl = tEl;
    if (totalField != null) {
      FieldPoint max = totalField.getMaxFieldPoint();
      if (max != null) {
        maxAz = max.phi;
        maxEl = max.ele;
      }
    }
    nd.newlyRendered(maxAz, maxEl, tAz, tEl);
  }

  /**
   * buildSegmentHash must run first, because currentAtEnd reads currentsHash. Each segment is
   * drawn with its ends raised off the wire by the joint current at each end times 10 and times
   * the live sharedScales[1].
   */
  void buildCurrentLines(Task task, UserLineList currentLines) {
    buildSegmentHash(task.wires);
    for (Wire w : task.wires) {
      int num = w.numSegments;
      double magnify = 10.0;
      double segLen = w.ftr.length()/num;
      for (int i = 0; i < num; i++) {
        final XYZ at1 = w.ftr.along(i*segLen);
        final XYZ at2 = w.ftr.along((i+1)*segLen);
        final double cae1;
        final double cae2;
        if (w.currents.size() == 0) return;
        Complex myCurrent = w.currents.get(i);
        cae1 = currentAtEnd(at1, myCurrent);
        cae2 = currentAtEnd(at2, myCurrent.negate());
        final String message = "amps: " +  complexToMagAngle(myCurrent) + "\n wire:" +  w.getUserName() + ":" + (i + 1);
        UserLine ul = new UserLine("", at1, at2) {
          double mag1 = cae1*magnify;
          double mag2 = cae2*magnify;
          String msg = message;
          // Returns a unit vector perpendicular to the segment that points upward. A segment along
          // +x gives z×x = +y, and x×y = +z, straight up. A vertical segment has a zero z cross,
          // so +x is used as the horizontal instead.
          XYZ normal() {
            XYZ dir = secondPoint().minus(firstPoint());
            XYZ mid = (secondPoint().plus(firstPoint())).div(2.0);
            mid.z = 0.0;
            XYZ horizontal = XYZ.UNITZ.cross(dir);
            if (horizontal.equals(XYZ.ZERO)) horizontal = XYZ.UNITX;
            XYZ cross = dir.cross(horizontal);
            if (cross.length() == 0.0) cross = new XYZ(0, 0, 1); 
            cross = cross.div(cross.length());
            if (cross.z < 0.0) cross = cross.negate();
            return cross;
          }
          // sharedScales[1] is read on every call, so a scale change moves the drawn currents
          // without rebuilding the lines.
          public XYZ getFrom() {
            XYZ off = normal().times(mag1*nd.sharedScales[1]);
            return off.plus(firstPoint()).times(getScale());
          }
          public XYZ getTo() {
            XYZ off = normal().times(mag2*nd.sharedScales[1]);
            return off.plus(secondPoint()).times(getScale());
          }
          public String toString() { return msg; }
        };
        currentLines.add(ul);
      }
    }
  }

  /**
   * evaluateBeam must run first to fill beam. Row 0 holds the azimuth limits and row 1 the
   * elevation limits, each as min then max.
   */
  void updateBeamList(Fields tf) {
    tf.evaluateBeam();
    beamList.get("minAz").update(tf.beam.get(0).get(0), false);
    beamList.get("maxAz").update(tf.beam.get(0).get(1), false);
    beamList.get("minEle").update(tf.beam.get(1).get(0), false);
    beamList.get("maxEle").update(tf.beam.get(1).get(1), false);
  }

  /**
   * Builds an icosahedron on the unit sphere: a top vertex, a ring of five at theta, a ring of
   * five at pi-theta offset by half a step, and a bottom vertex. That gives 20 faces. r = sin 72°
   * ≈ 0.951 and theta = 2·asin(1/(2r)) ≈ 63.43°. With depth 3, each face splits into 16 triangles,
   * for 960 edge lines in all.
   */
  UserLineList buildGeodesic() {
    UserLineList ull = new UserLineList(nd.sharedScales, 1, Axes.XYZ, "BUCKEYBALL", 1, Color.RED, 4, Color.GREEN) {
      @Override public void setVisible( boolean b) { setElementVisible( 1, b); }
      @Override public boolean getVisible() { return true; } 
    };
    final double r = Math.sin(Math.PI*0.4);
    final double a = 1.0/r;
    final double theta = 2.0*Math.asin(a/2);
    final double antiTheta = Math.PI-theta;
    final double deltaPhi = 0.4*Math.PI;
    XYZ top = new XYZ(0, 0, 1);
    XYZ bot = new XYZ(0, 0, -1);
    for (int i = 0; i < 5; i++) {
      double phi1 = deltaPhi*i;
      double phi2 = deltaPhi*(i+1);
      XYZ xyz1 = fromThetaPhi(theta, phi1);
      XYZ xyz2 = fromThetaPhi(theta, phi2);
      geoTriangle(ull, top, xyz1, xyz2, 3);
      XYZ xyz3 = fromThetaPhi(antiTheta, phi1+deltaPhi/2);
      geoTriangle(ull, xyz1, xyz2, xyz3, 3);
      XYZ xyz4 = fromThetaPhi(antiTheta, phi1-deltaPhi/2);
      geoTriangle(ull, xyz3, xyz4, xyz1, 3);
      geoTriangle(ull, bot, xyz3, xyz4, 3);
    }
    return ull;
  }

  /**
   * At depth 1 draws the three edges. Otherwise it splits into four triangles through the edge
   * midpoints lifted onto the sphere, so depth d gives 4^(d-1) triangles.
   */
  static void geoTriangle(UserLineList ull, XYZ p1, XYZ p2, XYZ p3, int depth) {
    if (depth == 1) {
      UserLine ul = new UserLine("", p1, p2);
      ull.add(ul);
      ul = new UserLine("", p2, p3);
      ull.add(ul);
      ul = new UserLine("", p3, p1);
      ull.add(ul);
    } else {
      XYZ pa = bisect(p1, p2);
      XYZ pb = bisect(p2, p3);
      XYZ pc = bisect(p3, p1);
      geoTriangle(ull, pa, pb, pc, depth-1);
      geoTriangle(ull, p1, pc, pa, depth-1);
      geoTriangle(ull, p2, pa, pb, depth-1);
      geoTriangle(ull, p3, pb, pc, depth-1);
    }
  }

  /**
   * Takes the chord midpoint back to the unit sphere through its spherical angles, which amounts
   * to normalizing it. The midpoint of (1,0,0) and (0,1,0) becomes about (0.707, 0.707, 0).
   */
  static XYZ bisect(XYZ p1, XYZ p2) {
    XYZ mid = p1.plus(p2).div(2.0);
    double opposite = Math.sqrt(mid.x*mid.x+mid.y*mid.y);
    double theta = Math.atan2(opposite, mid.z);
    double phi = Math.atan2(mid.y, mid.x);
    double z = Math.cos(theta);
    double x = Math.cos(phi)*Math.sin(theta);
    double y = Math.sin(phi)*Math.sin(theta);
    return new XYZ(x, y, z);
  }

  /**
   * Here x takes sin(phi) and y takes cos(phi), so phi = 0 points along +y.
   */
  static XYZ fromThetaPhi(double theta, double phi) {
    double z = Math.cos(theta);
    double x = Math.sin(theta)*Math.sin(phi);
    double y = Math.sin(theta)*Math.cos(phi);
    return new XYZ(x, y, z);
  }

  /**
   * Formats a phasor as magnitude∠degrees°, so 3+4i shows as 5∠53.13°.
   */
  static String complexToMagAngle(Complex current) {
    String rval = SCMath.doubleToEng(current.magnitude(), 7) + "\u2220" +
                  SCMath.doubleToEng(current.degrees(), 4) + "\u00B0";
    return rval;
  }

  /**
   * The stored entry for this segment cancels the current passed in, which is negated for the far
   * end, so sum is the signed current of the other segments at the point. An open end sums to zero
   * and gives 0, unless ground connection is allowed and the end lies at z = 0, in which case the
   * segment's own magnitude is used. The end points must compare equal as keys for neighbours to
   * be found.
   */
  double currentAtEnd(XYZ at, Complex myCurrent) {
    Complex sum = Complex.ZERO;
    for (Complex c : currentsHash.get(at)) sum = sum.plus(c);
    sum = sum.plus(myCurrent);
    if (sum.essentiallyEqualsZero()) {
      if (lastTask.gs.connectionOK() && at.z == 0.0) return myCurrent.magnitude();
      return 0.0;
    }
    // average of this segment's current and the sum at the shared end
    double others = sum.magnitude();
    double me = myCurrent.magnitude();
    double tmp = (me+others)/2.0;
    return tmp;
  }

  /**
   * Takes the maximum point as the axis unity point, then builds the cut inside a try so an
   * exception is printed rather than stopping renderWorker.
   */
  static void buildAzimuthLines(UserLineList ull, UserLineList shapell, Task task) {
    try {
      if (task != null) { 
        if (task.field != null) {
          if (task.field.getMaxFieldPoint() != null) {
            ull.axisUnityPoint = task.field.getMaxFieldPoint().at();
          }
        }
      }
      buildAzimuthLinesWorker(ull, shapell, task);
    } catch(Exception e) { e.printStackTrace(); }
  }

  static int count = 0;
  static final double perDegree = 0.017453292519943295; // pi/180
  /**
   * Set and returned through the Holder interface.
   */
  Holder holder;

  /**
   * Wraps phi into [0,360): -30 becomes 330 and 370 becomes 10. The scan crosses the zenith.
   * Negative steps use the opposite azimuth phi+180 at elevation 90-|scn|, so with dTheta 5 the
   * step at -10 spans 85 to 80 on the back side and the step at 0 spans 85 to 90 on the front.
   * Each step adds a thick segment and a thin clickable marker at elevation0.
   */
  static void buildElevationLinesWorker(UserLineList ull, UserLineList shapell, Task task) {
    Fields totalField = task.field;
    if (totalField == null) return;
    FieldPoint through = totalField.gainFieldPoint;
    double phi = through.phi%360.0;
    phi += 360.0;
    phi %= 360.0;
    double dTheta = totalField.getDeltaTh();
    int maxTheta = (int) (dTheta*(totalField.fieldHeight()-1));
    count = 0;
    for (double scn = -maxTheta; scn < maxTheta; scn += dTheta) {
      double phiDegrees = phi;
      if (scn < 0) phiDegrees = (phiDegrees+180.0)%360.0;
      double thetaDegrees = scn;
      double elevation0 = 90.0 - Math.abs(thetaDegrees+dTheta);
      double elevation1 = 90.0 - Math.abs(thetaDegrees);
        FieldPoint from = totalField.getFieldAt(phiDegrees, elevation0);
        FieldPoint to = totalField.getFieldAt(phiDegrees, elevation1);
        UserLine ul;
        ul = new UserLine("", from.at(), to.at()) { public String toString() { return " "; } public BasicStroke getStroke(boolean highlighted) { return new BasicStroke(3); }};
        ull.add(ul, false); 
        ul = new UserLineForField(totalField, phiDegrees, elevation0) {public BasicStroke getStroke(boolean highlighted) { return new BasicStroke(1);  }};
        ull.add(ul);
    }
    addThroughDot(task, ull);
  }

  static void buildElevationLines(UserLineList ull, UserLineList shapell, Task task) {
    try {
      if (task != null) { 
        if (task.field != null) {
          if (task.field.getMaxFieldPoint() != null) {
            ull.axisUnityPoint = task.field.getMaxFieldPoint().at();
          }
        }
      }
      buildElevationLinesWorker(ull, shapell, task);
    } catch(Exception e) { e.printStackTrace(); }
  }

  /**
   * Pushes each point 0.01 outward along its own direction so markers sit just off the pattern
   * surface.
   */
  static XYZ[] nudge(XYZ... points) {
    XYZ[] rval = new XYZ[points.length]; 
    for (int i = 0; i < points.length; i++) rval[i] = points[i].unitfy().times(0.01).plus(points[i]);
    return rval;
  }

  /**
   * Draws the constant-elevation cut at the gain point's elevation, one segment per azimuth step.
   * With 73 columns and a 5° step, the segments run 0→5 up to 355→360, each with a clickable
   * marker at its start.
   */
  static void buildAzimuthLinesWorker(UserLineList ull, UserLineList shapell, Task task) {
    Fields totalField = task.field;
    if (totalField == null) return;
    FieldPoint through = totalField.gainFieldPoint;
    double elevation = through.ele;
// draw azimuths
    double dPhi = totalField.getDeltaPh();
    for (int phi = 0; phi < totalField.fieldWidth()-1; phi++) {
        FieldPoint from = totalField.getFieldAt(phi*dPhi, elevation);
        FieldPoint to = totalField.getFieldAt(phi*dPhi + dPhi, elevation);
        if (phi < totalField.fieldWidth()-1) {
          UserLine ul = new UserLine("", from.at(), to.at()) {public String toString() {return " ";} public BasicStroke getStroke(boolean highlighted) { return new BasicStroke(3); }}; 
          ull.add(ul, false);
          ul = new UserLineForField(totalField, phi*dPhi, elevation){public BasicStroke getStroke(boolean highlighted) { return new BasicStroke(1);  }};
          ull.add(ul);
        }
     }
    addThroughDot(task, ull);
  }

  /**
   * A non-selectable line with a fixed colour and a 3-pixel stroke.
   */
  static class BasicLine extends UserLine {
    Color color;
    public BasicLine(String s, Color c, XYZ... args) { super(s, args); setSelectable(false); color = c;}
    public BasicStroke getStroke(boolean hi) { return new BasicStroke(3); }
    public Color getColor(boolean hi) { return color; }
  }

  /**
   * Both the mesh and the shape list take the maximum point as their unity point, before the
   * worker runs inside a try.
   */
  static void buildFieldLines(UserLineList ull, UserLineList shapell, Task task) {
    if (task != null) { 
      if (task.field != null) {
        if (task.field.getMaxFieldPoint() != null) {
          shapell.axisUnityPoint = ull.axisUnityPoint = task.field.getMaxFieldPoint().at();
        }
      }
    }
    try {
      buildFieldLinesWorker(ull, shapell, task);
    } catch(Exception e) { e.printStackTrace(); }
  }

  /**
   * Computes 0.89^((1-dB)/2): dB 1 gives 1.0, dB -1 gives 0.89, and dB 3 gives about 1.124.
   */
  static public double dBtoFraction(double dB) { return Math.exp(Math.log(0.89)*((1.0-dB)/2.0)); }

  /**
   * A quad on the pattern surface with corners at (phi0,ele0), (phi1,ele0), (phi1,ele1) and
   * (phi0,ele1). Its flags mark whether an edge lies on the cuts through gainFieldPoint; a phi
   * edge also counts when it is 180° away, so gain phi 30 and phi0 210 give 180%180 = 0.
   */
  static public class ShapePoly extends UserLine {
    FieldPoint thisFieldPoint;
    Fields field;
    double phi;
    double ele;
    boolean onGainPhi0 = false;
    boolean onGainEle0 = false;
    boolean onGainPhi1 = false;
    boolean onGainEle1 = false;
    public ShapePoly(Fields tf, double phi0, double ele0, double phi1, double ele1) {
      super(" ", tf.getFieldAt(phi0, ele0).at(), tf.getFieldAt(phi1, ele0).at(), tf.getFieldAt(phi1, ele1).at(), tf.getFieldAt(phi0, ele1).at());
      field = tf;
      phi = phi0;
      ele = ele0;
      thisFieldPoint = tf.getFieldAt(phi, ele);
      onGainPhi0 = ((phi0 -= tf.gainFieldPoint.phi)%180) == 0.0; // may be -180?
      onGainEle0 = ele0 == tf.gainFieldPoint.ele;
      onGainPhi1 = ((phi1 -= tf.gainFieldPoint.phi)%180) == 0.0; // may be -180?
      onGainEle1 = ele1 == tf.gainFieldPoint.ele;
      addMouseHandler(mouseEventHandler);
    }
    WeakMouseEventHandler mouseEventHandler = (mec) -> { return self.snapXToThisFieldPoint(thisFieldPoint, mec); };
    /**
     * Wraps the distance into a 0 to 1 cycle, folds it to at most 0.5, and triples it. The channel
     * is therefore 254 at its own offset and 0 at a third away or more, so 0.1 gives 254·0.7 →
     * 177.
     */
    int colorComp(double distance) {
      if (distance < 0.0) distance += 1.0;
        if (distance > 0.5) distance = 1.0 - distance;
        distance *= 3.0;
        int tmp = (int)(254.0*(1.0-distance));
        if (tmp < 0) tmp = 0;
        if (tmp > 255) S.p("how");
        return tmp;
    }

    /**
     * Colours by how far this point's radius falls short of the maximum's, scaled by 5/6. The
     * maximum gives (254,0,0), pure red. A zero radius gives distance 5/6, which comes out as
     * (127,0,127).
     */
    public Color getFillColor(Surface s) {
      double max = field.getMaxFieldPoint().at().length();
      double me = thisFieldPoint.at().length();
      double distance = (1.0-me/max);
      distance = distance*5.0/6.0;
      if (distance > 1.0) distance = 1.0;
      if (distance < 0.0) distance = 0.0;
      int red = colorComp(distance);
      int green = colorComp(distance-1.0/3.0);
      int blue = colorComp(distance-2.0/3.0);
      return new Color(red, green, blue);
    }

    /**
     * Simple diffuse shading: the dot product with the light direction (1,-1,0.5) is mapped from
     * -1..1 to 0..1. A face turned toward the light gives 254, and one turned away gives 0.
     */
    public Color getGreyColor(Surface s) {
      XYZ normal = s.normal.unitfy();
      XYZ light = (new XYZ(1.0, -1.0, 0.5)).unitfy();
      double bright = normal.dot(light)/2.0+0.5;
      int tmp = (int) (bright*254.0);
      Color rval = new Color(tmp, tmp, tmp);
      return rval;
    }
  
    public String toString() {
      return generateFieldReport(field, phi, ele);
    }

    /**
     * An edge on a constant-azimuth line counts only while the elevation cut is shown, and an edge
     * on a constant-elevation line only while the azimuth cut is shown.
     */
    public boolean getOnGainPhi0() { if (!onGainPhi0) return false; return elevationLines.getVisible(); }
    public boolean getOnGainEle0() { if (!onGainEle0) return false; return azimuthLines.getVisible(); }
    public boolean getOnGainPhi1() { if (!onGainPhi1) return false; return elevationLines.getVisible(); }
    public boolean getOnGainEle1() { if (!onGainEle1) return false; return azimuthLines.getVisible(); }
    public BasicStroke getStroke(boolean hi) { return new BasicStroke(1); }
  }

  /**
   * Two lines of text: the point's angles, truncated to ints, with Eh, Ev, dBW and dBi, then the
   * same figures for the peak.
   */
  static String generateFieldReport(Fields field, double phi, double ele) {
    FieldPoint fp = field.getFieldAt(phi, ele);
    String label1 = " az:" + (int) phi + " ele:" + (int) ele + " Eh:" + SCMath.doubleToEng(fp.Ephi.magnitude(), 5) + " Ev:" + SCMath.doubleToEng(fp.Eele.magnitude(), 5) + " dBW:" + SCMath.doubleToEng(fp.getDBW(), 5) + "  dBi:" + SCMath.doubleToEng(fp.getDBi(), 5);
    String label2 = "Peak @ az:" + (int) field.getMaxFieldPoint().phi + " ele:" + (int) field.getMaxFieldPoint().ele + " dBW:" + SCMath.doubleToEng(field.getMaxFieldPoint().getDBW(), 5) + " dBi:" + SCMath.doubleToEng(field.getMaxFieldPoint().getDBi(), 5);
    return label1 + "\n" + label2;
  }


  /**
   * Needs at least one source with a field store. The mesh angles are the field's own plus the
   * gain point's azimuth and its opposite, every 45° from 0 to 360, and the gain elevation. The
   * sorted set removes duplicates and makes the mesh edges lie exactly on the cuts. With 10°
   * columns and gain phi 37, both 37 and 217 are added, so patches run 30–37 and 37–40.
   */
  static void buildFieldLinesWorker(UserLineList ull, UserLineList shapell, Task task) {
    if (task.sources.size() == 0) return;
    Fields totalField = task.field;
    if (totalField == null) return;
    FieldStore base = task.sources.get(0).getFieldStore();
    if (base == null) return;
    TreeSet<Double> pAngles = totalField.getPhiAngles();
    pAngles.add(task.field.gainFieldPoint.phi); // in case it isn't already in the set
    for (double add1 = 0.0; add1 <= 360.0; add1 += 45) pAngles.add(add1);
    pAngles.add((task.field.gainFieldPoint.phi+180.0)%360);
    Double[] phis = pAngles.toArray(new Double[0]);
    TreeSet<Double> eAngles = totalField.getElevationAngles();
    eAngles.add(task.field.gainFieldPoint.ele); // in case it isn't already in the set
    Double[] eles = eAngles.toArray(new Double[0]);
    double twdl = 1.0/100; // to avoid overlap at the poles ele=+-90.0
// shapes
    for (int i = 0; i < phis.length-1; i++) {
      double phi0 = phis[i];
      double phi1 = phis[i+1];
      for (int j = 0; j < eles.length-1; j++) {
        double ele0 = eles[j];
        double ele1 = eles[j+1];
        // Only the lower corner elevation is moved 0.01 off a pole.
        if (ele0 == 90.0) ele0 -= twdl;
        if (ele0 == -90.0) ele0 += twdl;
        // Each patch goes into both lists. It adds a constant-phi edge and a green clickable
        // marker at its lower corner.
        UserLine ul = new ShapePoly(totalField, phi0, ele0, phi1, ele1);
        shapell.add(ul, true);
        ull.add(ul, true);
        ul = new UserLine("", totalField.getFieldAt(phi0, ele0).at(), totalField.getFieldAt(phi0, ele1).at()) {public String toString() { return " "; }};
        ull.add(ul, false); 
        ul = new UserLineForField(totalField, phi0, ele0) {public Color getColor(boolean hi) { return Color.GREEN; }public BasicStroke getStroke(boolean highlighted) { return new BasicStroke(1);  }};
        ull.add(ul);
      }
    }

    addThroughDot(task, shapell);
    addThroughDot(task, ull);
  }

  /**
   * Marks the gain point with symbol 8 and the maximum with symbol 1. It needs both to be
   * non-null.
   */
  static void addThroughDot(Task task, UserLineList ull) {
    Fields totalField = task.field;
    FieldPoint through = totalField.gainFieldPoint;
    FieldPoint max = totalField.getMaxFieldPoint();
    UserLine ul = new UserLineForField(totalField, through.phi, through.ele){public BasicStroke getStroke(boolean highlighted) { return new BasicStroke(3); }};
    ul.symbol = 8;
    ull.add(ul);
    ul = new UserLineForField(totalField, max.phi, max.ele){public BasicStroke getStroke(boolean highlighted) { return new BasicStroke(3); }};
    ul.symbol = 1;
    ull.add(ul);
  }

  /**
   * A zero-length, nudged marker at one field point. It keeps that point and the maximum for its
   * hover text, and a right-click on it moves the x location there.
   */
  static class UserLineForField extends UserLine {
    Fields field;
    FieldPoint fp;
    FieldPoint max;
    public UserLineForField(Fields totalField, double phi, double ele) {
      super("", nudge(totalField.getFieldAt(phi, ele).at(), totalField.getFieldAt(phi, ele).at()));
      field = totalField;
      fp = field.getFieldAt(phi, ele);
      max = field.getMaxFieldPoint();
      addMouseHandler(mouseEventHandler);
    }

    WeakMouseEventHandler mouseEventHandler = (mec) -> { return self.snapXToThisFieldPoint(fp, mec); };

    public String toString() {
      String label1 = " az:" + (int) fp.phi + " ele:" + (int) fp.ele + " Eh:" + SCMath.doubleToEng(fp.Ephi.magnitude(), 5) + " Ev:" + SCMath.doubleToEng(fp.Eele.magnitude(), 5) + " dBW:" + SCMath.doubleToEng(fp.getDBW(), 5) + " dBi:" + SCMath.doubleToEng(fp.getDBi(), 5);
      String label2 = "max @ az:" + (int) max.phi + " ele:" + (int) max.ele + " Eh:" + SCMath.doubleToEng(max.Ephi.magnitude(), 5) + " Ev:" + SCMath.doubleToEng(max.Eele.magnitude(), 5) + " dBW:" + SCMath.doubleToEng(max.getDBW(), 5) + " dBi:" + SCMath.doubleToEng(max.getDBi(), 5);
      return label1 + "\n" + label2;
    }
  } 

  @Override public Holder getHolder() { return holder; }
  @Override public void setHolder( Holder h) {holder = h; }

  SCParamCallBack dummy = (e) -> true; // dummy callback
  /**
   * Field initializers run after super(h) but before the constructor body, so Eh is added first.
   * The order is Eh, Ev, Etot, dBW, dBi, then az and ele when includeDir is true, with ele
   * starting at 10.
   */
  class FieldReport extends SCParamList {
    SCParam az;
    SCParam ele;
    SCParam Eh = addParam("0", "Eh", (e) -> true);
    SCParam Ev;
    SCParam Etot;
    SCParam dBW;
    SCParam dBi;
    
    public FieldReport(Holder h, boolean includeDir) {
      super(h);
      Eh.setDspFormat("polar");
      Ev = addParam("0", "Ev", (e) -> true);
      Ev.setDspFormat("polar");
      Etot = addParam("0", "Etot", (e) -> true);
      dBW = addParam("0", "dBW", (e) -> true);
      dBi = addParam("0", "dBi", (e) -> true);
      if (includeDir) {
        az = addParam("0", "az", (e) -> true);
        az.setDspFormat("polar");
        ele = addParam("10", "ele", (e) -> true);
        ele.setDspFormat("polar");
      }
      for (SCSimpleParam p : params) p.setFocusable(false);
      setGrid(1, params.size());
    }

    /**
     * Fills every cell from fp. The angles are written only when the direction cells exist.
     */
    public void report(FieldPoint fp) {
      if (az != null) az.update(fp.phi, false);
      if (ele != null) ele.update(fp.ele, false);
      Eh.update(fp.Ephi.magnitude(), false);
      Ev.update(fp.Eele.magnitude(), false);
      Etot.update(fp.computeEtot(), false);
      dBW.update(fp.getDBW(), false);
      dBi.update(fp.getDBi(), false);
    }
  }


 public static String XPARAMS = "XPARAMS";
 public static String RENDERSTRING = "NECRENDER";

 /**
  * Wraps the display's own text, the visibility mask and the x parameter text inside one NECRENDER
  * element.
  */
 public static String toXMLLike() {
   return ensureSelf().toXMLLikeWorker();
 }

 public String toXMLLikeWorker() {
   String rval = "";
   if (nd != null) rval = nd.toXMLLike();
   rval += XMLLike.encapsulate("visibility", getVisibles());
   if (xParamList != null) rval += XMLLike.encapsulate(XPARAMS, xParamList.toString());
   rval = XMLLike.encapsulate(RENDERSTRING, rval);
   return rval;
 }

 public static void fromXMLLike(XMLLike xmlLike) {
   ensureSelf().fromXMLLikeWorker(xmlLike);
 }

 /**
  * Accepts input with or without the opening tag. It reads until the matching end and sends each
  * known child to its reader; any other entity is discarded so unknown content is skipped.
  */
 public void fromXMLLikeWorker(XMLLike xmlLike) {
   xmlLike.takeTagIf(RENDERSTRING);
   while(xmlLike.continueUntilEnd(RENDERSTRING)) {
     if (xmlLike.takeTagIf("NEC2DISPLAY")) {
       nd.fromXMLLike(xmlLike);
     } else if (xmlLike.takeTagIf(XPARAMS)) {
       xParamList.fromXMLLike(xmlLike, XPARAMS, false);
     } else if (xmlLike.takeEntityIf("visibility")) {
       setVisibles(xmlLike.getDouble());
     } else xmlLike.discardEntity();
   }
 }

 /**
  * Notes added here use slot 99, apart from the ground and frequency notes that renderWorker puts
  * in slot 0.
  */
 public static void addNotes(DisplayNotes displayNotes) {
   if (ensureSelf().nd != null) ensureSelf().nd.addNotes(99, displayNotes); 
 }
}
