/*
 * Holds the components of one schematic, and on each paint rebuilds its wiring from the signal
 * names stored on component pins. The pins of each net are joined by a nearest-neighbour chain of
 * Between wires, each bent into an arc that is offset further for every parallel wire. Tying,
 * splitting and detaching nets only rewrite pin signal strings, so their wires appear on the next
 * rebuildNets. doDRC checks the connection rules before toN turns the components into text and a
 * parallel list of InputStreams, in a fixed order by component type. The add override gives each
 * new component a working scale and then renumbers locations and names empty pins across the
 * canvas.
 */
package schematics;

import jalnobex.GBL;

import interfaces.FOfB;

import interp.InputStream;
import interp.Syntax;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import parameters.WeakActionListener;

import utilities.KeyEventHolder;
import utilities.MouseEventContainer;
import utilities.S;
import utilities.Strokes;
import utilities.TBLR;
import utilities.XY;

//--------------------------------------------------------------------------------

public class Canvas extends Visual {
  /**
   * Wires derived from the nets. rebuildNets clears and refills the list on every paint, and
   * splitNet and the hit tests read whatever the last rebuild left here.
   */
  public ArrayList<Between> betweens = new ArrayList<Between>();
  /**
   * Leaves schematic, the wire level and the callbacks unset; only the four-argument constructor
   * fills them.
   */
  public Canvas(){
    setName("Schematic Canvas");
  }
  @Override
  public void setName(String n){
    super.setName(n);
    if (theTextBlock != null)
      theTextBlock.setTitle(n);
  }

  /**
   * Alias of this that WireLevel and the getXY calls use as the coordinate reference.
   */
  Canvas thisCanvas = this;

  STextBlock theTextBlock;
  ArrayList<InputStream> inputStreams;
  /**
   * Selection rectangle in the parent's coordinates; WireLevel subtracts the canvas position
   * before drawing it and skips it when either side is zero.
   */
  public Rectangle box = new Rectangle(0,0,0,0);
  WeakActionListener dialogListener;
  FOfB setErrorIndication;
  Schematic schematic;
  /**
   * When addWiring is true a WireLevel child is added, and its paint drives DRC and the net
   * rebuild, so a canvas built without it never rebuilds wires while painting.
   */
  public Canvas(Schematic s, FOfB sei, boolean addWiring, WeakActionListener al){
    setName("Schematic Canvas");
    schematic = s;
    setErrorIndication = sei;
    dialogListener = al;
    if (addWiring){
      wireLevel = new WireLevel();
      add(wireLevel);
    }
  }
  /**
   * A component that reports itself not deletable is left in place without any message.
   */
  public void removeDeletable(SComponent c){
    Log.p(getName(), " remove if deletable:", c);
    if (!c.deletable())
       return;
    remove(c);
  }
  @Override public void remove(Component c){
    Log.p(getName(), " remove:", c);
    super.remove(c);
  }

  //--------------------------------------------------------------------------------
  // draws the wires.
  class WireLevel extends Visual {
    public WireLevel(){}
    /**
     * Painting is what refreshes the model: doDRC first names every empty pin, so the later
     * rebuildNets can group all pins by signal. ensureConnected inside doDRC still reads the nets
     * map from the previous rebuild.
     */
    @Override public void itemSpecificPaint(){
      


      // box is kept in parent coordinates, so the canvas offset is removed to draw it in this
      // layer's space.
      if (box != null && box.width != 0 && box.height != 0)
        g2.drawRect(box.x - Canvas.this.thisCanvas.getX(),
                    box.y -Canvas.this.thisCanvas.getY() , box.width, box.height);
      // Between.draw works on a separate Graphics2D made by create, so stroke or color changes it
      // makes stay off g2.
      Graphics2D g2d = (Graphics2D)g2.create();

      doDRC();  // rebuilds selected signal names...renders everything ok
      rebuildNets();                   

      for (Between b : betweens){
        b.draw(thisCanvas, g2d);
      }
    }

    @Override public void visualResized(){}
  }


  //--------------------------------------------------------------------------------
  //--------------------------------------------------------------------------------
  void mirrorPlacements(){
    // Reflects each component's left x about the midpoint of the leftmost and rightmost left
    // edges: newx = max - (x - min). With min 10 and max 100, x 30 becomes 80. With no components
    // both loops are skipped.
    int max = Integer.MIN_VALUE;  // find the horizontal extent of the drawing
    int min = Integer.MAX_VALUE;
    for (SComponent scomp : findSComponents()){
      max = Math.max(max, scomp.getX());
      min = Math.min(min, scomp.getX());
    }
    for (SComponent scomp : findSComponents()){
      int newx = max - (scomp.getX() - min);
      if (newx != scomp.getX())
        scomp.setLocation(newx, scomp.getY());
    }
  }

  WireLevel wireLevel = null;
  static S myS = new S();
  public void itemSpecificPaint(){
    // The reversal flag is copied into generatorOnLeft before mirroring, so later paints with the
    // same flag do not mirror the placements again.
    if (generatorOnLeft != schematic.isDisplayReversed()){ // the canvas got flipped left to right
      generatorOnLeft = schematic.isDisplayReversed();
      mirrorPlacements();
    }

    // Clears to white, then draws a one-pixel black border inset by one so the right and bottom
    // edges stay visible.
    g2.setColor(Color.WHITE);
    g2.fillRect(0,0,getWidth(),getHeight());
    g2.setColor(Color.BLACK);
    g2.drawRect(0,0,getWidth()-1,getHeight()-1);
  }
  //--------------------------------------------------------------------------------
  TreeMap<String, VisualList> nets = new TreeMap<String, VisualList>();

  /**
   * Only ever incremented, so a number tried once is never tried again by this canvas, even after
   * the name it produced has been freed.
   */
  int uniqueNetNumberSeed = 0;
  /**
   * Prefixes "_nec" for an NECPin and "_net" for any other pin or null, then bumps the seed until
   * no pin on the canvas uses the name. With the seed at 4 and "_net5" taken, the result is
   * "_net6".
   */
  String findUniqueNetName(ComponentPin proto){
    String maybe,base;
    if (proto != null && proto instanceof SComponent.NECPin)
      base = "_nec";
    else
      base = "_net";
    while (true){
      uniqueNetNumberSeed ++;
      maybe = base + uniqueNetNumberSeed;
      if (newNetNameOK(maybe))
        return maybe;
    }
  }

  //--------------------------------------------------------------------------------
  boolean newNetNameOK(String maybe){
    // Only pins returned by this canvas's findPins are compared, so names in use on other layers
    // do not block a candidate.
    VisualList pins = findPins();
    for (Visual v : pins){
      ComponentPin pin = (ComponentPin)v;
      if (maybe.equals(pin.signal))
        return false;
    }
    return true;
  }

  /**
   * Groups the showing, named pins found under inside into nets keyed by signal. rebuildNets calls
   * it for the canvas, the floater level and the wiring sprite, so pins with the same signal on
   * different layers land in one net.
   */
  void addToNets(Visual inside){
    VisualList pins = inside.findPins();
    for (Visual v : pins){
      ComponentPin pin = (ComponentPin)v;
      if ("".equals(pin.signal))
        continue;
      // Pins that are not showing get no wires, because they never enter a net.
      if (pin.isShowing()){
        VisualList tmp = nets.get(pin.signal);
        if (tmp == null){
          tmp = new VisualList();
          nets.put(pin.signal, tmp);
        }
        tmp.add(pin);
      }
    }
  }

  //--------------------------------------------------------------------------------
  // It is safe to delete the others
  void removeRedundantSIGPAIRS(){
    // Keeps the first SIGPAIR for each ordered pair of signals (pin 0, pin 1) and removes the
    // later ones. A pair holding the same two signals in swapped order does not match here.
    SComponentList seen = new SComponentList();
    for (SComponent c : findSComponents()){
      if (!c.isSIGPAIR())
        continue;
      boolean already = false;
      for (SComponent scan : seen){
        if (scan.pins[0].signal.equals(c.pins[0].signal) &&
          scan.pins[1].signal.equals(c.pins[1].signal)){
            already = true;
          }
      }
      if (already){
        S.p("removed redundant");
        remove(c);
      }
      else
        seen.add(c);
    }
  }

  /**
   * The order matters: nets are collected first, wires are cleared and rebuilt from them per net,
   * then every wire gets its parallelIndex before any arc is shaped, since buildWireAsArc scales
   * its bend by that index. The rubber-band cursor is drawn last.
   */
  void rebuildNets(){
    WiringSprite wiringSprite = Schematic.getSchematicObject(this).wiringSprite;
    nets.clear();
    addToNets(this);
    addToNets(Schematic.getSchematicObject(this).floaterLevel);
    addToNets(Schematic.getSchematicObject(this).wiringSprite);

    betweens.clear();

    removeRedundantSIGPAIRS();
    for (String k : nets.keySet()){
      buildIslands(nets.get(k));
    }
    for (Between between : betweens){
      findParallel(betweens, between);
    }
    for (Between between : betweens){
      buildWireAsArc(between);
    }
    drawWiringCursor(wiringSprite);
  }

  /**
   * Scratch state for splitNet, cleared at the start of each split.
   */
  ArrayList<ArrayList<ComponentPin>> splittingIslands = new ArrayList<ArrayList<ComponentPin>>();
  void createSplittingIsland(ComponentPin pin){
    ArrayList<ComponentPin> lst = new ArrayList<ComponentPin>();
    lst.add(pin);
    splittingIslands.add(lst);
  }
  /**
   * Adds whichever pin is missing to the first island that holds the other pin, and returns true
   * only when a pin was added. This lets splitNet stop after a pass that changes nothing. A wire
   * whose pins are in no island is ignored.
   */
  boolean addToSplittingIsland(ComponentPin pin1, ComponentPin pin2){
    for (ArrayList<ComponentPin> lst : splittingIslands){
      if (lst.contains(pin1)){
        if (lst.contains(pin2))
          return false;  // islands are the same already
        else {
          lst.add(pin2);
          return true;
        }
      }
      if (lst.contains(pin2)){
        if (lst.contains(pin1))
          return false;
        else {
          lst.add(pin1);
          return true;
        }
     }
    }
    return false;
  }

  // break apart a betweens net from the named ComponentPin
  // a new name will be appended
  void splitNet(ComponentPin at){
    // Each wire touching at seeds its own island with its far pin. The remaining wires then grow
    // the islands, pass after pass, until a pass adds nothing. Each island finally gets a fresh
    // name, while at keeps its signal. If at has wires to A and B and a wire joins B to C, the
    // islands are {A} and {B, C}, which get, for example, _net7 and _net8.
    splittingIslands.clear();
    ArrayList<Between> remaining = new ArrayList<Between>();
    for (Between between : betweens){
      if (between.pin1 == at){
        createSplittingIsland(between.pin2);
      }
      else if (between.pin2 == at){
        createSplittingIsland(between.pin1);
      }
      else {
        remaining.add(between);
      }
    }
    boolean change = true;
    while (change){
      change = false;
      for (Between between : remaining){
        change |= addToSplittingIsland(between.pin1, between.pin2);
      }
    }
    for (ArrayList<ComponentPin> island : splittingIslands){
      String name = findUniqueNetName(island.get(0));
      for (ComponentPin pin : island){
        pin.signal = name;
      }
    }
  }

  //--------------------------------------------------------------------------------
  // this draws a partial rubber band line...
  void drawWiringCursor(WiringSprite ws){
    // The line starts at the last pin in canvas coordinates and ends at the sprite's center, taken
    // as the sprite's screen position less the canvas's screen position plus half its size. Color
    // and stroke are set for both wiring modes, but a line is drawn only while NEC wiring.
    if (ws.amWiringNEC() || ws.amWiringNormal()){  // was wiring and there is a last pin
      XY canvasLOS = new XY(getLocationOnScreen());
      XY f = ws.getLastPin().getXY(thisCanvas);
      XY t = ws.getLocationOnScreen().sub(canvasLOS);
      t=t.plus(ws.getWidth()/2,ws.getHeight()/2);
      g2.setColor(Color.GREEN);
      g2.setStroke(new BasicStroke(2));
      if (ws.amWiringNEC()){
        g2.drawLine(f.x,f.y,t.x,t.y);
      }
    }
  }

  class Wire {
    Visual pin;   // the pin location
    XY center;
    XY at;        // the bump point position center
    public Wire(Visual p, XY xy){
      pin = p;
      center = xy;
    }
  }

  // used to draw a small chain of pins
  void drawDaisyChain(Comparator<XY> comp, ArrayList<XY> points){
    // Sorts points in place and joins each one to the next. The first pass draws a zero-length
    // line from the first point to itself. The list must hold at least one point.
    points.sort(comp);
    g2.setStroke(Strokes.basic(2));
    XY start = points.get(0);
    for (XY point : points){
      g2.drawLine(start.x, start.y, point.x, point.y);
      start = point;
    }
  }


  /**
   * One step of a nearest-neighbour tree: returns the closest pair with a in done and b in undone,
   * measured in canvas coordinates. The strict less-than keeps the first pair found on ties. The
   * result is an empty array only when done or undone is empty, which buildIslands never passes.
   */
  ComponentPin [] findPair(ArrayList<ComponentPin> done, ArrayList<ComponentPin>undone){
    double distance = Integer.MAX_VALUE;
    ComponentPin [] pair = {};
    for (ComponentPin a : done){
      for (ComponentPin b : undone){
        if (a.getXY(this).distance(b.getXY(this))< distance){
          pair = new ComponentPin[]{a,b};
          distance = a.getXY(this).distance(b.getXY(this));
        }
      }
    }
    return pair;
  }

  //--------------------------------------------------------------------------------
  public ArrayList<PinOf> getOrderedPins(XY mouseInCanvas, boolean amWiringNEC, boolean amWiringNormal, int reach){
    // Collects wires and pins within reach of the mouse, nearest first, using the TreeMap's
    // ascending keys; entries at the same distance share one bucket. Wiring mode filters wires by
    // the type of pin1 only. A wire whose closestApproach leaves lastClosestPin null can create an
    // empty bucket but is not listed.
    TreeMap<Double, ArrayList<PinOf>> tree = new TreeMap<Double, ArrayList<PinOf>>();
    for (Between b : betweens){
      if (b.pin1 == null || b.pin2 == null)
        continue;
      if (amWiringNEC && !(b.pin1 instanceof SComponent.NECPin)){
        continue;
      }
      if (amWiringNormal && (b.pin1 instanceof SComponent.NECPin))
        continue;
      double d = b.closestApproach(thisCanvas, mouseInCanvas);
      if (d > reach)
        continue;
      ArrayList<PinOf> lst = tree.get(d);
      if (lst == null){
        lst = new ArrayList<PinOf>();
        tree.put(d, lst);
      }
      if (b.lastClosestPin != null)        
        lst.add(b);
    }
    // A pin's position is its top-left corner plus its parent's location, which gives canvas
    // coordinates when the owning component sits directly on the canvas.
    for (Visual v : findPins()){
      XY tmp = new XY(v.getLocation());
      tmp = tmp.plus(v.getParent().getLocation());
      double d = tmp.distance(mouseInCanvas);
      if (d > reach)
        continue;
      if (amWiringNEC && !(v instanceof SComponent.NECPin))
        continue;
      if (amWiringNormal && (v instanceof SComponent.NECPin))
        continue;
      ArrayList<PinOf> lst = tree.get(d);
      if (lst == null){
        lst = new ArrayList<PinOf>();
        tree.put(d, lst);
      }
      lst.add((ComponentPin)v);
    }
    ArrayList<PinOf> rval = new ArrayList<PinOf>();
    for (Map.Entry<Double, ArrayList<PinOf>> entry  : tree.entrySet()){
       for (PinOf scan : entry.getValue())
         rval.add(scan);
    }
    return rval;
  }
  
  //--------------------------------------------------------------------------------
  public Between findClosestBetween(XY mouseInCanvas){
    // Wires with a missing end are never chosen; returns null when there are no wires.
    double distance = Double.MAX_VALUE;
    Between bestBetween = null;
    for (Between b : betweens){
      double tmp=b.closestApproach(thisCanvas, mouseInCanvas);
      if (tmp < distance){
        if (b.pin1 != null && b.pin2 !=null){
          bestBetween = b;
          distance = tmp;
        }
      }
    }
    return bestBetween;
  }
  //--------------------------------------------------------------------------------


  boolean isSIGPAIRorNECPin(ComponentPin p){
    // NEC pins and pins of SIGPAIR components never get ordinary wires in buildIslands; a pin with
    // no owning component is treated as neither.
    if (p instanceof SComponent.NECPin)
      return true;
    if (p.pinOfComp == null) // pin without an owning component
      return false;
    return p.pinOfComp.isSIGPAIR();
  }
  /**
   * Builds one net's wires as a nearest-neighbour spanning tree: it starts from the first pin,
   * then repeatedly links the closest remaining pin to the linked set. Pins at x = 0, 10 and 25 on
   * a line give 0–10, then 10–25, not 0–25. A link whose end is an NEC or SIGPAIR pin is skipped,
   * but that pin still joins the linked set so later pins can link to it.
   */
  void buildIslands(VisualList pins){

    if (pins.size() == 0)
      return;
    ArrayList<ComponentPin> done = new ArrayList<ComponentPin>();
    ArrayList<ComponentPin> undone = new ArrayList<ComponentPin>();
    g2.setStroke(Strokes.basic(2));
    for (Visual pin : pins){
      if (pin instanceof ComponentPin){
        undone.add((ComponentPin)pin);
      }
      else {
        // Anything in the list that is not a ComponentPin is reported and left out of the tree.
        S.e("Not a pin in pinlist?", pin);
      }
    }
    if (undone.size() == 0)
      return;
    done.add(undone.get(0));
    undone.remove(0);

    while (undone.size() != 0){
      ComponentPin [] pair = findPair(done, undone);
      undone.remove(pair[1]);
      done.add(pair[1]);
      if (isSIGPAIRorNECPin(pair[0]) || isSIGPAIRorNECPin(pair[1]) || pair[0] == pair[1])
        continue;
      betweens.add(new Between(pair[0], pair[1]));
    }
    
    // every SIGPAIR must be converted to a wire unless the signal to which it is adjacent lacks a corresponding NEC point.
    for (SComponent c : this.findSComponents()){
      // Looks up the NEC pins of the SIGPAIR's two nets in the current nets map. If either is
      // missing, the SIGPAIR is removed. Otherwise it is moved to the midpoint of the two NEC
      // pins' screen centers and a wire is added between them, its ends in sorted signal order.
      if (c.isSIGPAIR()){
        String [] tmp = orderStrings(c.pins[0].signal, c.pins[1].signal);
        SComponent.NECPin pin1 = findNECPin(tmp[0]);
        SComponent.NECPin pin2 = findNECPin(tmp[1]);
        if (pin1 == null || pin2 == null){
          remove(c);
          continue;
        }
        XY cntr=pin1.getCenterLOS().plus(pin2.getCenterLOS()).divide(2);
        c.setCenterLOS(cntr);
        betweens.add(new Between(pin1, pin2));
      }
    }
  }
  /**
   * Returns the first NEC pin in the named net, or null when the net does not exist or holds none.
   */
  SComponent.NECPin findNECPin(String name){
    VisualList lst = nets.get(name);
    if (lst == null)
      return null;
    for (Visual v : lst){
      if (v instanceof SComponent.NECPin)
        return (SComponent.NECPin)v;
    }
    return null;
  }


  //--------------------------------------------------------------------------------
  // return true if X of a1a2 and b1b2 overlap

  boolean doIntersect(ComponentPin wa1, ComponentPin wa2, ComponentPin wb1, ComponentPin wb2){
    // Tests that the bounding boxes of the two segments overlap on both axes. Segments that share
    // an endpoint count as not overlapping. For (0,0)–(10,10) and (5,20)–(15,30) the second box
    // starts at y 20, above 10, so the result is false.
    XY a1 = wa1.getXY(this);
    XY a2 = wa2.getXY(this);
    XY b1 = wb1.getXY(this);
    XY b2 = wb2.getXY(this);

    if (a1.equals(b1)) return false;
    if (a1.equals(b2)) return false;
    if (a2.equals(b1)) return false;
    if (a2.equals(b2)) return false;

    if (Math.max(a1.x,a2.x)<Math.min(b1.x,b2.x)){
       return false;
    }
    if (Math.max(b1.x,b2.x)<Math.min(a1.x,a2.x)){
      return false;
    }
    if (Math.max(a1.y,a2.y)<Math.min(b1.y,b2.y)){
     return false;
    }
    if (Math.max(b1.y,b2.y)<Math.min(a1.y,a2.y)){
      return false;
    }
    return true;
  
  }
  //--------------------------------------------------------------------------------
  void findParallel(ArrayList<Between> between, Between me){
    int rval = 1;
    int deltax = Math.abs(me.pin1.getXY(this).x - me.pin2.getXY(this).x);
    int deltay = Math.abs(me.pin1.getXY(this).y - me.pin2.getXY(this).y);
    for (Between scan : between){
      if (scan == me){
        me.parallelIndex = rval;
        return;
      }
      if (scan.isArc() && doIntersect(scan.pin1, scan.pin2, me.pin1, me.pin2)){
        int thisx = Math.abs(scan.pin1.getXY(this).x - scan.pin2.getXY(this).x);
        int thisy = Math.abs(scan.pin1.getXY(this).y - scan.pin2.getXY(this).y);
        if (thisx == deltax && thisy == deltay)
          rval ++;
      }
    }
    me.parallelIndex = rval;
  }

  //--------------------------------------------------------------------------------
  void buildArcThrough(Between between, XY thruXY, Color color, int width){

    // The arc runs from pin1 through thruXY to pin2, all in canvas coordinates.
    XY startXY = between.pin1.getXY(this);
    XY endXY = between.pin2.getXY(this);

    between.setArc(startXY, thruXY, endXY);
  }

  //--------------------------------------------------------------------------------
  void buildWireAsArc(Between between){

    // After the two swaps, a is the end with the larger x where x differs, and the larger y
    // otherwise. The bend is a fifth of a's offset from the midpoint, with the axes crossed, times
    // parallelIndex. For a=(0,0) and b=(100,0) the midpoint is (50,0), a becomes (100,0), incx is
    // 0 and incy is 10, so the handles are (50,10) and (50,-10).
    XY a = between.pin1.getXY(this);
    XY b = between.pin2.getXY(this);

    XY center = new XY((a.x+b.x)/2,(a.y+b.y)/2);
    if (a.y < b.y){
      XY tmp = a;
      a = b;
      b = tmp;
    }
    if (a.x < b.x){
      XY tmp = a;
      a = b;
      b = tmp;
    }
    XY compA = a;
    XY compB = b;
    
    int incx = ((a.y-center.y)/5) * between.parallelIndex;
    int incy = ((a.x-center.x)/5) * between.parallelIndex;

    // Any nonzero offset is raised to at least 5 pixels. A zero offset stays zero because
    // signum(0) is 0, so a purely horizontal wire bends only vertically.
    if (Math.abs(incx) < 5)
      incx = (int)Math.signum(incx) * 5;
    if (Math.abs(incy) < 5)
      incy  = (int)Math.signum(incy) * 5;

    int lhandx = -incx;
    int lhandy = incy;
    int rhandx = incx;
    int rhandy = -incy;
    XY lhandc = center.plus(lhandx,lhandy);
    XY rhandc = center.plus(rhandx,rhandy);

    // The end positions are recomputed from the pins' screen centers relative to the canvas. The
    // handle with the larger summed distance to them wins, and ties go to the right handle, as for
    // the symmetric example above, which picks (50,-10).
    if (between.pin1 != null)
      compA = between.pin1.getCenterLOS().minus(getLOS());
    if (between.pin2 != null)
      compB = between.pin2.getCenterLOS().minus(getLOS());
    
    // choose the lhandle if the sum of distances from the ends
    // (to the arc control) is greater than the corresponding right handle.
    double tolhandc = compA.distance(lhandc) + compB.distance(lhandc);
    double torhandc = compA.distance(rhandc) + compB.distance(rhandc);

    XY chosen;
    if (tolhandc > torhandc)
      chosen = lhandc;            
    else
      chosen = rhandc;
    buildArcThrough(between, chosen, Color.BLACK, 2);
  }

  //--------------------------------------------------------------------------------
  void drawDaisyChain(VisualList pins){
    // Two or fewer pins, or a roughly square spread, are drawn as a rats nest. Otherwise the pins
    // are chained in order along the long axis once it exceeds 1.5 times the short one: a spread
    // 300 wide and 100 tall exceeds 150, so the pins are sorted by x.
    g2.setStroke(Strokes.basic(2));
    ArrayList<XY>points = new ArrayList<XY>();
    if (pins.size() == 0)
      return;
    int minX = Integer.MAX_VALUE;
    int minY = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE;
    int maxY = Integer.MIN_VALUE;

    if (pins.size() <= 2){
      drawRatsNest(pins);    // two pins are drawn as a rats nest, not a daisy chain
      return;
    }
    XY myLOS = getLOS();

    for (Visual pin : pins){
      XY target = pin.getCenterLOS().minus(myLOS);
      minX = Math.min(minX,target.x);
      maxX = Math.max(maxX,target.x);
      minY = Math.min(minY,target.y);
      maxY = Math.max(maxY, target.y);
      points.add(target);          
    }
    int width = Math.abs(maxX - minX);
    int height = Math.abs(maxY - minY);

    double ratio = 1.5;
    if (width > ratio*height){
      drawDaisyChain((a,b) -> a.x - b.x, points);
    }
    else if (width * ratio < height){
      drawDaisyChain((a,b) -> a.y - b.y, points);
    }
    else {
      drawRatsNest(pins);
    }
  }
  //--------------------------------------------------------------------------------
  void drawRatsNest(VisualList pins){
      // Draws a line from the pins' average screen center, found by integer division and shifted
      // into canvas space, to each pin. A single pin draws nothing.
      g2.setStroke(Strokes.basic(2));
      if (pins.size() == 0)
        return;
      XY centerLOS = new XY(0,0);
      for (Visual pin : pins){
        centerLOS = pin.getCenterLOS().plus(centerLOS);
      }
      centerLOS = new XY(centerLOS.x / pins.size(), centerLOS.y / pins.size());
      XY myLOS = this.getLOS();
      XY center = centerLOS.minus(myLOS);
      if (pins.size()>1){
        for  (Visual pin : pins){
          XY target = pin.getCenterLOS().minus(myLOS);
          g2.drawLine(center.x, center.y, target.x, target.y);
        }
      }
  }
  //--------------------------------------------------------------------------------
  public void setSize(Dimension p){
    setSize(p.width, p.height);
  }
  //--------------------------------------------------------------------------------
  public void setSize(int nw, int nh){
    // The wire level is resized with the canvas so its drawing covers the same area, and both are
    // repainted.
    super.setSize(nw,nh);
    GBL.paintThis(this);
    if (wireLevel != null){
      wireLevel.setSize(nw,nh);
      GBL.paintThis(wireLevel);
    }
  }

  public void detachPin(ComponentPin pin){
    // A fresh unique name gives the pin a net of its own, so its wires disappear on the next
    // rebuild.
    pin.signal = this.findUniqueNetName(pin);
    Log.p("Schematic canvas detatch", pin.signal);
  }

  //--------------------------------------------------------------------------------
  String [] orderStrings(String... args){

    // Exchange-sorts the arguments into ascending order in place and returns the same array.
    for (int i = 0; i < args.length - 1; i++){
      for (int j = i + 1; j < args.length; j++){
        int cmp = args[i].compareTo(args[j]);
        if (cmp > 0){
          String tmp = args[i];
          args[i] = args[j];
          args[j] = tmp;
        }
      }
    }
    return args;
  }
  //--------------------------------------------------------------------------------
  public void tieNECPins(SComponent.BodyPin pin1, SComponent.BodyPin pin2){
    // Adds a new component of type 19, then replaces its pins with two BodyPins carrying the two
    // signals in sorted order. The sort means the same pair of nets always gets the same pin
    // order.
    SComponent comp = new SComponent(this.schematic, 19);

    add(comp);
    String [] names = orderStrings(pin1.signal, pin2.signal);
    comp.pins = new SComponent.BodyPin[2];
    comp.pins[0] = new SComponent.BodyPin(comp, names[0]);
    comp.pins[1] = new SComponent.BodyPin(comp, names[1]);
  }

  /**
   * For ordinary body pins, every pin on the canvas named b is renamed a, merging the two nets.
   * p1's name is kept unless it starts with FLOATPREFIX. When both start with it, p2's name is
   * kept. Only p1 is checked for being an NEC pin.
   */
  public void tieNets(ComponentPin p1, ComponentPin p2){
    if (p1 instanceof SComponent.BodyPin && p2 instanceof SComponent.BodyPin){
      if (p1 instanceof SComponent.NECPin){
        tieNECPins((SComponent.BodyPin)p1, (SComponent.BodyPin)p2);
        return;
      }
      String a = p1.signal;
      String b = p2.signal;
      if (a.startsWith(Schematic.FLOATPREFIX)){ // favor names that don't start with floater.
        String tmp = a;
        a = b;
        b = tmp;
      }
      VisualList pins = findPins();
      for (Visual v : pins){
        if (v instanceof ComponentPin){
          ComponentPin pin = (ComponentPin) v;
          if (pin.signal.equals(b))
            pin.signal = a;
        }
      }
    }
    else {
      S.e("BAD PIN ARG TO TIENETS", p1, p2);
    }
  }

  /**
   * Filters findComponents down to SComponent instances.
   */
  public SComponentList findSComponents(){
    VisualList comps = super.findComponents();
    comps = comps.select((a) -> a instanceof SComponent);
    return new SComponentList(comps);
  }
  
  /**
   * Matches the whole location text exactly and returns the first match, or null.
   */
  public SComponent findSComponent(String name){
    SComponentList comps = findSComponents();
    comps = comps.select((a) -> ((SComponent)a).getLocPropertyText().equals(name));
    if (comps.size() == 0)
      return null;
    return comps.get(0);
  }


  /**
   * Picks the smallest n from 1 for which prefix plus n names no component: with R1 and R2 taken,
   * prefix R yields R3.
   */
  private void instantiateLocation(SComponent.LocationProperty locProperty){
    int number = 1;
    String base = locProperty.prefix;

    while (true){
      if (null == findSComponent(base + number))
        break;
      number ++;
    }
    locProperty.setText(base+number);
  }

  Dimension knownSize = null;

  DblD scale;
  /**
   * scale is the ratio of the new size to the size seen on the last call, or 1.0 on the first
   * call. Text blocks are stretched to the full canvas height, and those whose size sprite has
   * zero width are pinned to the bottom-right corner.
   */
  public void visualResized(){
    scale = new DblD(1.0,1.0);
    if (knownSize != null)
      scale = new DblD((double)getWidth()/knownSize.width, (double)getHeight()/knownSize.height);


    for (Component comp : getComponents()){
      if (comp instanceof STextBlock){
        STextBlock tb = (STextBlock)comp;
        tb.setSize(tb.getWidth(), getHeight());
        if (tb.sizeSprite.getWidth() == 0)
          tb.setLocation((double)(getWidth() - tb.getWidth()), (double)(getHeight()-tb.getHeight()));
      }
    }

    knownSize = getSize();
  }
  @Override public void removeAll(){
    Log.p(getName(), " removeAll");
    super.removeAll();
  }

  //--------------------------------------------------------------------------------
  //--------------------------------------------------------------------------------
  public void clearCanvas(){
    // removeAll also drops the wire level, so it is added back when present.
    removeAll();
    if (wireLevel != null)
      add(wireLevel);
  }

  /**
   * sawText becomes true only if some text block's size sprite has zero width. theTextBlock is
   * then set to the last text block found. Components of types 6 and 7 are created through
   * SElementMenu when absent.
   */
  public void ensureBasics(){
   boolean sawP1 = false;
   boolean sawP2 = false;
   boolean sawText = false;
   STextBlock tb = null;
    for (Component comp : getComponents()){
      if (comp instanceof STextBlock){
        tb = (STextBlock)comp;
        sawText |= tb.sizeSprite.getWidth() == 0;
      }
      if (comp instanceof SComponent){
        SComponent scomp = (SComponent)comp;
        sawP1 |= scomp.type == 6;
        sawP2 |= scomp.type == 7;
      }
    }
    if (sawText)
      theTextBlock = tb;
    else {
      // Errors from the text block are passed to setErrorIndication only when one was supplied.
      theTextBlock = new STextBlock( b -> { if (setErrorIndication != null){setErrorIndication.f(b);}}, this, dialogListener);
      theTextBlock.setLocation(0.0,0.0);
      theTextBlock.setSize(100,100);
      theTextBlock.sizeSprite.setSize(0,0);
    }
    if (!sawP1){
      SComponent p1 = SElementMenu.instantiate(this.schematic, 6);
      add(p1);
    }
    if (!sawP2){
      SComponent p2 = SElementMenu.instantiate(this.schematic, 7);
      add(p2);
    }
  }

  public void clearErrors(){
    for (SComponent c : this.findSComponents()){
      c.clearErrors();
    }
  }
  //--------------------------------------------------------------------------------
  boolean doDRC(){

    // ok starts false while a floater exists, so DRC cannot pass while a drag is in progress. Both
    // connection checks always run, so every offending component gets marked before the result is
    // combined.
    ensurePinNames();
    boolean working = schematic.getFloater() != null;
    boolean ok = !working;
    if (!ensureConnected())
      ok = false;
    if (!ensureSinglyConnected())
      ok = false;
    buildSynonyms();
    return ok;
  }

  TreeMap<String, String> netToName = new TreeMap<String, String>();
  /**
   * Maps the signal on pin 0 of each type 8 component to its value text; the first such component
   * per signal, in findSComponents order, wins.
   */
  void buildSynonyms(){
    netToName.clear();
    for (SComponent scomp : this.findSComponents()){
      if (scomp.type != 8)
        continue;
      String previously = netToName.get(scomp.pins[0].signal);
      if (previously == null){
        String name = scomp.valueProperty.getText();
        netToName.put(scomp.pins[0].signal, name);
      }
    }
  }

  /**
   * Returns the signal itself when no type 8 name is mapped to it.
   */
  public String getSynonym(String signal){
    String name = netToName.get(signal);
    if (name != null)
      return name;
    return signal;
  }

  //--------------------------------------------------------------------------------
  @SuppressWarnings("unused")
  void ensureUniqueLocations(){
    // A component whose location is still the bare prefix gets numbered. Any other component with
    // the same trimmed text is reset to its prefix and renumbered. Two components named R3, with
    // R1 and R2 also present, leave the second one as R4. loc1 is read before numbering, so later
    // comparisons use the old text.
    SComponentList comps = this.findSComponents();
    SComponentList scan  = this.findSComponents();

    for (SComponent scomp : comps){
      String loc1 = scomp.getLocPropertyText().trim();
      if (loc1.equals(scomp.locProperty.prefix))
        instantiateLocation(scomp.locProperty);
      for (SComponent scomp1 : scan){
        String loc2 = scomp1.getLocPropertyText().trim();
        if (scomp1 != scomp && loc1.equals(loc2)){
          scomp1.locProperty.setText(scomp1.locProperty.prefix);
          instantiateLocation(scomp1.locProperty);
        }
      }
    }
  }

  
  //--------------------------------------------------------------------------------
  // give unset pins names
  void ensurePinNames(){
    // Runs on every add and in every DRC, so each component pin has a non-empty signal before nets
    // are built.
    SComponentList scomps = findSComponents();
    for (SComponent scomp : scomps){
      for (int i = 0; i < scomp.pins.length; i++){
        String s = scomp.pins[i].signal;
        if (s == null ||s.equals(""))
          scomp.pins[i].signal = findUniqueNetName(scomp.pins[i]);
      }
    }
  }
  //--------------------------------------------------------------------------------

  InputStream locationReservations(){
    // The tests run in order: type 17 gives "dcl" with trimmed text, type 8 is skipped, sources
    // give "dcl" with untrimmed text, type 19 is skipped, and anything else gives
    // ReserveComponentLocation. A source V1 and a resistor R1 produce "dcl V1;" and
    // "ReserveComponentLocation R1;". NECBLOCK is declared when any POINT or SOURCE was seen.
    String rval = "";
    boolean sawNECComponent = false;
    for (SComponent scomp : findSComponents()){  // lock names in the biz program
      String loc = scomp.locProperty.getText();
      sawNECComponent |= scomp.isPOINT() || scomp.isSOURCE();
      if (scomp.type == 17){
        rval += "dcl "+scomp.locProperty.getText().trim()+";\n";
        continue;  // dont log location
      }
      // dont declare the wire declarations.
      if (scomp.type == 8)
        continue;
      // or the locations of the sources
      if (scomp.isSOURCE()){
        rval += "dcl "+loc+";\n";  // ACTUALLY THIS HAS TO DECLARE THE LOCATION
        continue;
      }
      // or wire sizes
      if (scomp.type == 19)
        continue;
      rval += "ReserveComponentLocation "+loc+";\n";
    }
    if (sawNECComponent)  // tell bizarro to define this block
          rval += "dcl "+Syntax.NECBLOCK+";\n";
    return new InputStream(rval);
  }

 //--------------------------------------------------------------------------------
 //--------------------------------------------------------------------------------
  //--------------------------------------------------------------------------------
  String toN(){
    // Builds the text and, in step, the inputStreams list: reservations, then the text block's
    // first line, then one WireDeclaration per distinct type 8 value. After DRC, types 6 and 7
    // come first, then the full text block with a ";" stream, then the other types, then 17, 19
    // and 18. A failed DRC puts a marker in place of all component output. Plot commands follow in
    // either case.
    String rval="";
    // theTextBlock is reset and taken from the first STextBlock child, so it is null when the
    // canvas has none.
    theTextBlock = null;
    inputStreams = new ArrayList<InputStream>();
    inputStreams.add(locationReservations());
    for (Component comp : getComponents()){
      if (comp instanceof STextBlock){
        theTextBlock = (STextBlock)comp;
        break; // for, not while
      }
    }
    if (theTextBlock != null){
      String [] lines = theTextBlock.getText().split("\n");
      if (lines.length>0){
        rval += lines[0]+"\n";
        inputStreams.add(new InputStream(rval));
      }
    }
    ArrayList<String> labels = new ArrayList<String>();
    for (Component comp : getComponents()){    // generate the wire declarations
      if (comp instanceof SComponent){
        if (((SComponent)comp).type != 8)
          continue;
        SComponent scomp = (SComponent)comp;
        String label = scomp.valueProperty.getText();
        if (labels.contains(label))
          continue;
        labels.add(label);
        String line = "WireDeclaration "+label+";";
        rval += line+"\n";
        inputStreams.add(scomp.tagValueProperty(theTextBlock,line));
      }
    }

    boolean drcOK = doDRC();
    if (drcOK == false){
     rval += "\n<DRCERROR>\n";
    }
    else {
      for (SComponent scomp : sortComponents(findSComponents())){
        rval += scomp.toN(this, inputStreams, theTextBlock, 6, 7);
      }
    if (theTextBlock != null){
        inputStreams.add(theTextBlock.getInputStream());
        inputStreams.add(new InputStream("\n;\n"));
        String compText = theTextBlock.getText();
        rval += compText+"\n";
      }
      // every other component type, then the special ones
      for (SComponent scomp : sortComponents(findSComponents())){
        rval += scomp.toN(this, inputStreams, theTextBlock,
          -17,
          -19,
          -18,
          -6, -7);
      }
      for (SComponent scomp : sortComponents(findSComponents())){
        rval += scomp.toN(this, inputStreams, theTextBlock, 17);
      }
      for (SComponent scomp : sortComponents(findSComponents())){
        rval += scomp.toN(this, inputStreams, theTextBlock, 19);
      }
      for (SComponent scomp : sortComponents(findSComponents())){
        rval += scomp.toN(this, inputStreams, theTextBlock, 18);
      }
    }
    
    ArrayList<PlotSelection> processed = new ArrayList<PlotSelection>();

    // The block name is the canvas name up to its first dot, when the dot is not the first
    // character: "amp.sch" gives "amp", and ".x" stays as it is.
    String blockName = this.getName();
    if (blockName != null){
      int x = blockName.indexOf(".");
      if (x > 0){  // must be at least one character in front of the dot
        blockName = blockName.substring(0,x);
      }
    }


    for (SComponent scomp : sortComponents(findSComponents())){
      scomp = choosePlotSelectionRep(scomp);
      PlotSelection psm = scomp.plotSelection;
      // Each distinct PlotSelection, found with equals, produces its commands once, from its first
      // component in sorted order.
      if (processed.contains(psm))
        continue;
      processed.add(psm);
      rval += scomp.getPlotCommands(psm, blockName, inputStreams, theTextBlock);
    }

    return rval;
  }


  /**
   * The leading group is greedy, so group 2 holds only the last digit: "C12" splits into "C1", "2"
   * and "", giving "2C1".
   */
  public static final Pattern numericFieldPattern = Pattern.compile("(.*)(\\d+)(.*)");
  /**
   * Returns null when the location text contains no digit, so the pattern cannot match.
   */
  String numericField(SComponent comp){
    if (!(comp instanceof SComponent))
      return null;
    String s = comp.getLocPropertyText();

    Matcher matcher = numericFieldPattern.matcher(s);
    if (!matcher.lookingAt())
      return null;
    s = matcher.group(2)+matcher.group(1)+matcher.group(3);
    return s;
  }
  //--------------------------------------------------------------------------------
  // sort by the numeric field first: C1 becomes 1C
  SComponentList sortComponents(SComponentList comps){

    // Exchange-sorts in place by the rearranged key, comparing strings: C2 gives "2C" and R1 gives
    // "1R", so R1 comes first. A pair is never swapped when either key is null.
    for (int i = 0; i < comps.size() - 1; i++){
      for (int j = i + 1; j < comps.size(); j++){
        String ni = numericField(comps.get(i));
        String nj = numericField(comps.get(j));
        if (ni != null && nj != null){
          if (ni.compareTo(nj) > 0){
            SComponent tmp = comps.get(i);
            comps.set(i, comps.get(j));
            comps.set(j, tmp);
          }
        }
      }
    }
    return comps;
  }

  //--------------------------------------------------------------------------------
  // the first wire label with the same value represents the plot selection
  SComponent choosePlotSelectionRep(SComponent scomp){
    // Returns the first type 8 child whose value text matches. The scan includes scomp itself, so
    // the error below is reached only when scomp is not a child of this canvas.
    if (scomp.type != 8)
      return scomp;
    for (Component comp : this.getComponents()){
      if (comp instanceof SComponent){
        SComponent scan = (SComponent)comp;
        if (scan.type == 8){
          String nameA = (scan.getValuePropertyText());
          String nameB = scomp.getValuePropertyText();
          if (nameA.equals(nameB))
            return scan;
        }
      }
    }
    S.e("Can't find plot selection menu for "+scomp.getLocPropertyText());
    return scomp;
  }

  //--------------------------------------------------------------------------------
  public Component add(Component comp){
    // The working scale is set before the component joins the canvas. Afterwards locations and pin
    // names are fixed across the whole canvas, not only for the new component.
    Log.p(getName(), " adding:", comp);
    if (comp instanceof SComponent){
      SComponent sc = (SComponent)comp;             // a new component needs to know what the scale is at
      sc.setWorkingScale(findAWorkingScale());
    }
    Component rval = super.add(comp);
    ensureUniqueLocations();
    ensurePinNames();
    return rval;
  }
  //--------------------------------------------------------------------------------
  public double findAWorkingScale(){
    // Takes the scale of the first component on the canvas, then of the first on the floater
    // level. It falls back to .0625 when neither exists.
    for (Component comp : this.getComponents()){
      if (comp instanceof SComponent){
        return ((SComponent)comp).getWorkingScale();
      }
    }
    Schematic schematic = Schematic.getSchematicObject(this);
    if (schematic != null){
      Visual floaterLevel = schematic.floaterLevel;
      if (floaterLevel != null){
        for (Component comp : floaterLevel.getComponents()){
          if (comp instanceof SComponent){
            return ((SComponent)comp).getWorkingScale();
          }
        }
      }
      else
         return .0625;
    }
    else
       return .0625;
    return .0625; // if absolutely no information
  }
  //--------------------------------------------------------------------------------
  //--------------------------------------------------------------------------------
  //--------------------------------------------------------------------------------

  public ArrayList<InputStream> getInputStreams(){
    for (SComponent scomp : findSComponents())
      scomp.clearPropertyErrors();
    this.toN();
    return inputStreams;
  }

  //--------------------------------------------------------------------------------
  public void processArrow(MouseEventContainer meh, KeyEventHolder keh){
    // Up zooms in by 1%; any other key zooms out by the reciprocal, so an up and a down step
    // cancel.
    double gain;
    if (keh.isKeyCode(KeyEvent.VK_UP))
      gain = 1.01;
    else
      gain = 1.0/1.01;
    zoomWorker(meh.getLocationInThis(this), gain);
  }

  //--------------------------------------------------------------------------------
  void zoomWorker(XY around, double gain){
    // Moves each component's center so its distance from around scales by gain, and multiplies its
    // working scale by the same gain. Around (100,100) with gain 2, a center at (150,100) moves to
    // (200,100).
    for (Component scn : getComponents()){
      if (scn instanceof SComponent){
        SComponent c = (SComponent)scn;
        double [] at = c.getDoubleCenter();

        double newx = (at[0] - around.x)*gain + around.x;
        double newy = (at[1] - around.y)*gain + around.y;

        c.setWorkingScale(c.getWorkingScale() * gain);

        c.setCenter(newx, newy);
      }
    }
  }
  //--------------------------------------------------------------------------------
  // have to gather all of the components..get their centers. expand or contract
  // around the mouse position
  public void processWheel(MouseEventContainer e){
    // The magnitude is 1 plus the preference value. A negative result is turned into its
    // reciprocal, so with a preference of 0.1 one direction zooms by 1.1 and the other by 1/1.1.
    XY around = e.getLocationInThis(this);
    double gain = GBL.thePreferencesMenu.getWheelScale(4);
    gain = (1.0 + gain) * Math.signum(e.wheelAmount());
    if (gain < 0) gain = -1.0/gain;
    zoomWorker(around, gain);
  }
  public void closeErrorFrame(){
    // Requires theTextBlock to be set, which ensureBasics or toN does.
    theTextBlock.closeErrorFrame();
  }
  /**
   * Returns the first canvas pin whose signal equals n, or null.
   */
  ComponentPin findPinByName(String n){
    for (Visual v : findPins()){
      if (n.equals(((ComponentPin)v).signal))
        return (ComponentPin)v;
    }
    return null;
  }
  /**
   * Matches only type 17 components whose first pin carries net.
   */
  public SComponent findPointByName(String net){
    for (SComponent c : findSComponents()){
      if (c.type == 17 &&
        c.pins != null &&
        c.pins[0] != null && 
        net.equals(c.pins[0].signal))
          return c;
    }
    return null;
  }
  /**
   * Matches POINT components by the signal on pin 0.
   */
  public SComponent findNECPOINTBySigName(String sig){
    for (SComponent c : this.findSComponents()){
      if (c.isPOINT() && c.pins[0].signal.equals(sig))
        return c;
    }
    return null;
  }
  /**
   * A source matches when either of pins 2 and 3 carries the signal.
   */
  public SComponent findNECSOURCEBySigName(String sig){
    for (SComponent c : this.findSComponents()){
      if (!c.isSOURCE())
        continue;
      if (c.pins[2].signal.equals(sig))
        return c;
      if (c.pins[3].signal.equals(sig))
        return c;
    }
    return null;
  }

  // the giving component is a SIGPAIR
  // returns the endpoints of a parallel wire or NULL if the wire is not a parallel wire
  public SComponent [] getWireEnds(SComponent sigpair){
    // When both signals end at POINTs, the pair comes back in location-name order. When only one
    // does, the other side is traced from the opposite pin and the found POINT comes first,
    // unordered. Returns null when neither signal ends at a POINT or the trace fails.
    SComponent pnta = findNECPOINTBySigName(sigpair.pins[0].signal);
    SComponent pntb = findNECPOINTBySigName(sigpair.pins[1].signal);
    if (pnta != null && pntb != null)
      return orderWire(pnta,pntb);  // the two points form a parallel wire
    if (pnta != null)
      pntb = traceToPOINT(sigpair.pins[1]);
    else if (pntb != null){
      pnta = pntb;
      pntb = traceToPOINT(sigpair.pins[0]);
    }
    else
      return null;
    SComponent [] pair = {pnta, pntb};
    if (pnta != null && pntb != null)
      return pair;
    S.p("SHOULDN'T GET HERE");
    return null;
  }


  /**
   * Returns the opposite pin of the first SIGPAIR that has a pin on this signal, or null.
   */
  public ComponentPin getOtherPinOfSigPair(ComponentPin pin){
    String signal = pin.signal;
    for (SComponent c : this.findSComponents()){
        if (!c.isSIGPAIR())
          continue;
        if (c.pins[0].signal.equals(signal))
          return c.pins[1];
        if (c.pins[1].signal.equals(signal))
          return c.pins[0];
    }
    return null;
  }
  /**
   * Each type 18 component's pins at indexes 2 and 3, reported as pins 3 and 4, must each appear
   * on exactly one type 19 pin. A count of 0 or 2 marks an error.
   */
  public boolean ensureSinglyConnected(){
    boolean bad = false;
    for (SComponent c : findSComponents()){
      if (c.type != 18)
        continue;
      for (int i = 2; i <= 3; i++){
        String signal = c.pins[i].signal;
        int cnt = findSigPairsContaining(signal);
        if (cnt != 1){
          bad = true;
          c.error("pin "+(i+1)+" must be singly connected");
        }
      }
    }
    return !bad;
  }
  /**
   * Counts pin matches rather than components, so a type 19 component with both pins on s counts
   * twice.
   */
  public int findSigPairsContaining(String s){
    VisualList v = new VisualList();
    for (SComponent c : findSComponents()){
      if (c.type != 19)
        continue;
      if (c.pins[0].signal.equals(s))
        v.add(c);
      if (c.pins[1].signal.equals(s))
        v.add(c);
    }
    return v.size();
  }
  // for the menu choices of parallel points
  // all components and points must be complete
  public boolean ensureConnected(){
    // Sources and type 7 components need pins 0 and 1 used; POINTs need their signal on at least
    // one type 19 pin. bad takes the value returned by c.error. Usage comes from the nets map
    // built by the previous rebuild.
    boolean bad = false;
    for (SComponent c : findSComponents()){
      if (c.isSOURCE()){
        if (isUnused(c.pins[0]))
          bad = c.error("pin 1 not connected");
        if (isUnused(c.pins[1]))
          bad = c.error("pin 2 not connected");
        continue;
      }
      if (c.isPOINT()){
        int cnt = findSigPairsContaining(c.pins[0].signal);
        if (cnt == 0)
          bad = c.error("pin not connected");
        continue;
      }
      if (c.type == 7){
        if (isUnused(c.pins[0]))
          bad = c.error("pin 1 not connected");
        if (isUnused(c.pins[1]))
          bad = c.error("pin 2 not connected");
      }
    }
    return !bad;
  }
  /**
   * An empty signal counts as unused. A signal absent from nets counts as used, since the
   * component is not placed yet. Otherwise the pin is unused when its net holds only one showing
   * pin, so a net of two pins is in use.
   */
  boolean isUnused(ComponentPin pin){
    if (pin == null)
      return false;
    String s = pin.signal;
    if (s.equals(""))
      return true;
    VisualList lst = nets.get(s);
    if (lst == null) // component has not been placed
      return false;
    if (lst.size() == 1)
      return true;
    return false;
  }
  // follow a PIN to the place where the current ends.
  // straight path no managing Y connections
  SComponent traceToPOINT(ComponentPin pin){
    // Follows the signal through the first unvisited SOURCE (pins 2 and 3) or SIGPAIR (pins 0 and
    // 1) carrying it to its other pin, until some POINT carries the current signal. visited stops
    // the walk from using a component twice. The loop ends only through its returns, with null at
    // a dead end.
    ArrayList<SComponent> visited = new ArrayList<SComponent>();
    visited.add(pin.pinOfComp);
    String signal = pin.signal;
    while (pin != null){
      ComponentPin nextPin = null;
      SComponent point = findNECPOINTBySigName(signal);
      if (point != null){
        return point;
      }
      for (SComponent c : this.findSComponents()){  // lets traverse the wiring
        if (visited.contains(c))
          continue;
        if (c.isSOURCE()){
          if (signal.equals(c.pins[2].signal))
            nextPin = c.pins[3];
          else if (signal.equals(c.pins[3].signal))
            nextPin = c.pins[2];
        }
        else if (c.isSIGPAIR()){
          if (signal.equals(c.pins[0].signal))
            nextPin = c.pins[1];
          else if (signal.equals(c.pins[1].signal))
            nextPin = c.pins[0];
        }
        if (nextPin != null){
          break;
        }
      }
      if (nextPin == null)
        return null;
      signal = nextPin.signal;
      visited.add(nextPin.pinOfComp);
    }
    return null;
  }


  // return the POINTs reached from both sides of the source, or null
  SComponent [] getCompositeWire(SComponent src){
    // Traces from pin 3 for the first point and from pin 2 for the second; null if either side
    // reaches no POINT.
    SComponent point1 = traceToPOINT(src.pins[3]);
    SComponent point2 = traceToPOINT(src.pins[2]);
    if (point1 == null || point2 == null)
      return null;
    SComponent [] rval = {point1, point2} ;
    return rval;
  }

  /**
   * Swaps the array's entries in place when the first location sorts after the second, and reports
   * whether it swapped: "P2" then "P1" is swapped.
   */
  boolean wasBadWireOrder(SComponent ... point){
    String loc1=point[0].locProperty.getText();
    String loc2=point[1].locProperty.getText();

    boolean bad = loc1.compareTo(loc2) > 0;
    if (bad){
      SComponent tmp = point[0];
      point[0]=point[1];
      point[1]=tmp;
    }
    return bad;
  }
  // order the points by their location names
  SComponent [] orderWire(SComponent point1, SComponent point2){
    // Returns null when either point is missing; otherwise a new pair in location-name order.
    if (point1 == null || point2 == null)
      return null;
    SComponent [] rval = {point1, point2} ;
    wasBadWireOrder(rval);
    return rval;
  }

  public void findImage(){
    // Moves each component's offset from the centers' bounding-box midpoint to the same offset
    // from the canvas center. It then zooms by .5/gain, where gain is span over canvas width: a
    // span of 2000 on a 1000-wide canvas zooms by 0.25, leaving 500, half the width. Working
    // scales are reset after the zoom, so only positions keep it.
    TBLR range =  new TBLR(1e9,-1e9, 1e9,-1e9);  // top is bottom, right is left, left is right...whatever
    for (SComponent scomp : this.findSComponents()){
      range = range.enclose(scomp.getCenter());
    }
    S.p("drawing range:",range);
    double centerY = (range.bottom + range.top)/2;
    double centerX = (range.left + range.right)/2;

    XY centerOfMass = new XY(centerX, centerY);
    double gain = (range.right - range.left)/this.getWidth();

    for (Component comp : this.getComponents()){
      if (comp instanceof SComponent){
        SComponent scomp = (SComponent) comp;
        XY loc = scomp.getCenter();
        XY relative=loc.minus(centerOfMass);
        XY los= relative.plus(this.getLocationOnScreen()).plus(this.getWidth()/2, this.getHeight()/2);
        scomp.moveToLOS(los);
        scomp.setWorkingScale(.0625);
      }
    }
    zoomWorker(getCenter(),.5/gain);
    for (SComponent scomp : findSComponents()) scomp.setWorkingScale(.0625);
  }
 
}
