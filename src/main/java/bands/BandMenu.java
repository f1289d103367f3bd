/*
 * Hosts a single dialog holding one band line per row of the built-in band table, laid out in a
 * 14-column grid between a header row and a button row. The constructor stores itself in the
 * static self, and most static accessors delegate to that instance, returning an empty or null
 * result when none exists yet. Lines are looked up by matching a name against each enabled line's
 * pattern, and optionally by a frequency that falls within a line's from-to range. Band state is
 * written out only when some line differs from the snapshot taken after the last reset to the
 * built-in table.
 */
package bands;

import jalnobex.CircuitMenu;
import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.PreferencesMenu;

import interp.AnArray;
import interp.Dictionary;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;

import parameters.CaptureButton;
import parameters.Fitters;
import parameters.LoadSave;
import parameters.SmithButton;
import parameters.SmithLabel;
import parameters.WeakActionListener;

import params.SCSimpleParam;

import storage.Memory;
import storage.Storage;

import utilities.S;
import utilities.SatelliteDialog;
import utilities.XMLLike;

public class BandMenu extends SatelliteDialog
  {
  /**
   * Set by the constructor, so the most recently constructed dialog is the one every static
   * accessor uses.
   */
  public static BandMenu self          = null;
  public static final String BANDMENU  = "NEWBANDMENU";
  public static final int LABELWIDTH   =3;
  public static final int ENWIDTH      =1;
  public static final int PARAMWIDTH   =3;
  public static final int GRIDWIDTH    =14;
  public static final int ENOFF        =0;
  /**
   * Offsets derive from the widths: en at 0, name at 1, pattern at 4, from at 7 and to at 10, the
   * same columns BandLine uses for its own fields.
   */
  public static final int NAMEOFF      =ENOFF     + ENWIDTH;
  public static final int PARAMOFF     =NAMEOFF   + PARAMWIDTH;
  public static final int FROMOFF      =PARAMOFF  + LABELWIDTH;
  public static final int TOOFF        =FROMOFF   + LABELWIDTH;
  SmithLabel     enLabel        = new SmithLabel ("en",0);
  SmithLabel     nameLabel      = new SmithLabel ("name",0);
  SmithLabel     paramLabel     = new SmithLabel ("pPtrn",0);
  SmithLabel     fromLabel      = new SmithLabel ("from",0);
  SmithLabel     toLabel        = new SmithLabel ("to",0);
  SmithButton    allButton      = new SmithButton("en");
  SmithButton    setToARRLButton= new SmithButton("set to ARRL");
  SmithButton    saveButton     = new SmithButton("S");
  SmithButton    loadButton     = new SmithButton("L");
  SmithButton    cButton        = new SmithButton("C");
  /**
   * Loading parses text through the static fromXMLLike; saving writes the beautified output of the
   * static toXMLLike, and the title is updated through setTitle.
   */
  LoadSave       loadSave       = new LoadSave((s)->setTitle(s),
                                                 null,loadButton,
                                                 (s)->fromXMLLike(new XMLLike(s)),
                                                 saveButton,
                                                 ()->new XMLLike(BandMenu.toXMLLike()).beautify());
  CaptureButton captureButton   = new CaptureButton(cButton, ()-> BandMenu.self);

  /**
   * Each row holds a name, a lower bound and an upper bound; the row order fixes the line count,
   * which line each band goes to, and each line's color index.
   */
  Object[][] ARRLBands =   {{"2200m",  0.1357,     0.1378},
                            {"630m",   0.472,      0.479},
                            {"160m",   1.800,      2.000},
                            {"80m",    3.5,        4.0},
                            {"60m",    5.3306,     5.4064000000000005},
                            {"40m",    7.0,        7.3},
                            {"30m",   10.100,     10.150},
                            {"20m",   14.000,     14.350},
                            {"17m",   18.068,     18.168},
                            {"15m",   21.0,       21.450},
                            {"12m",   24.890,     24.990},
                            {"10m",   28.0,       29.700},
                            {"6m",    50.0,       54.0},
                            {"2m",   144.0,      148.0},
                            {"1.25m",222.0,      225.0 },
                            {"70cm", 420.0,      450.0 },
                            {"33cm", 902.0,      928.0 },
                            {"23cm",1240.0,     1300.0 }};
  
  static S myS = new S();
  /**
   * Field initializers run in textual order, so ARRLBands is already filled here, which gives 18
   * lines.
   */
  final int NUMLINES = ARRLBands.length;
  BandLine[] bandLines;
  
  void layOut()
    {
    Rectangle area=new Rectangle(0,0, getWidth()-1, getContentPane().getHeight()-1);
    // Grid rows: row 0 is the header, rows 1 to NUMLINES hold the band lines, and row NUMLINES+1
    // holds the buttons.
    Dimension grid=new Dimension(GRIDWIDTH,NUMLINES+2); // header row, band lines, button row
    Fitters.placeAtInGrid(enLabel      , 0,  0.0, grid, area, 1, 1);
    Fitters.placeAtInGrid(nameLabel    , 1,  0.0, grid, area, PARAMWIDTH, 1);
    Fitters.placeAtInGrid(paramLabel, PARAMOFF,  0.0, grid, area, LABELWIDTH, 1);
    Fitters.placeAtInGrid(fromLabel,  FROMOFF,   0.0, grid, area, LABELWIDTH, 1);
    Fitters.placeAtInGrid(toLabel,       TOOFF,  0.0, grid, area, LABELWIDTH, 1);
    for(int i=0; i<NUMLINES; i++)
      {Fitters.placeAtInGrid(bandLines[i], 0, 1+i, grid, area, grid.width, 1);}
    Fitters.placeAtInGrid(allButton,       0,   NUMLINES+1, grid, area, 1, 1);
    Fitters.placeAtInGrid(setToARRLButton, 2,   NUMLINES+1, grid, area, 2, 1);
    
    Fitters.placeAtInGrid(loadButton, grid.width-4, NUMLINES+1, grid, area, 1,1);
    Fitters.placeAtInGrid(saveButton, grid.width-3, NUMLINES+1, grid, area, 1,1);
    // grid.height-1 equals NUMLINES+1, so this button sits on the same row as the others.
    Fitters.placeAtInGrid(cButton   , grid.width-2,grid.height-1, grid, area, 1,1);
    }
  
  void doAll()
    {
    // The button text doubles as state: when it reads "en", every line is enabled and the text
    // becomes "dis"; the next press disables every line and sets it back to "en".
    boolean all = allButton.getValue().equals("en");
    for(BandLine bl:bandLines){bl.setSelected(all);}
    allButton.setValue(all ? "dis" : "en");
    GBL.paintThis(GBL.theFrame);
    GBL.lazyUpdate(() -> "BandMenu: en/dis all");
    }
  
  WeakActionListener allAction = (t,e) -> doAll();
  
  public BandMenu(Window inside)
    {
    super(inside, "BandMenu");
    self = this;
    // With a null layout, all positions come from layOut.
    getContentPane().setLayout(null);
    bandLines = new BandLine[NUMLINES];
    add(enLabel);
    add(nameLabel);
    add(paramLabel);
    add(fromLabel);
    add(toLabel);
    add(setToARRLButton);
    add(allButton);
    add(loadButton);
    add(saveButton);
    add(cButton);
    setToARRLButton.addActionListener(toARRL);
    allButton      .addActionListener(allAction);
    for(int i=0; i<NUMLINES; i++)
      {
      // The placeholder names "0" through "17" and the range 1 to 30 are overwritten by
      // setToARRLBands at the end of the constructor.
      String name = ""+i;
      BandLine bl = new BandLine(name, 1.0, 30.0);
      bandLines[i]=bl;
      bl.setVisible(true);
      add(bandLines[i]);
      }
    this.addComponentListener
      (new ComponentAdapter()
        {
        public void componentResized(ComponentEvent e)
          {layOut();}});  // end of anon innerclass componentResized
    
      int fs = PreferencesMenu.getDialogFontSize(); 
      // For example, a font size of 12 gives 5*6*14 = 420 by 2*12*19 = 456; fs/2 uses integer
      // division, so 13 also gives 6.
      this.setSize(5 * (fs/2) * GRIDWIDTH,2 * fs * (NUMLINES+1));
      layOut();
      getContentPane().setBackground(Color.white);
      // This must run after the band lines exist; it also fills defaultXML, which toXMLLikeWorker
      // needs for change detection.
      setToARRLBands();
      }  // end of BandMenu constructor
  
  WeakActionListener toARRL = (t,e) -> {setToARRLBands(); GBL.lazyUpdate(() -> "BandMenu: set to ARRL");};

  public Object labelChange(SCSimpleParam p) { return null; }
  
  public void popup() {setVisible(true);}
  
  /**
   * When no line's text differs from its snapshot, the result is an empty BANDMENU wrapper, which
   * drops the load/save block as well.
   */
  public String toXMLLikeWorker()
    {
    String rval = "";
    boolean change = false;
    rval += loadSave.toXMLLike();
    for(int i=0; i<NUMLINES; i++)
      {
      String xml = bandLines[i].toXMLLike();
      if(!xml.equals(defaultXML[i])){change = true;}
      rval += xml;
      }
    if(!change){rval = "";}
    rval = XMLLike.encapsulate(BANDMENU, rval);
    return rval;
    }
  
  public static String toXMLLike() {if(self!=null){return self.toXMLLikeWorker();} return "";}
  
  public boolean fromXMLLikeWorker(XMLLike xmlLike)
    {int index=0;
    // The opening tag is optional; lines are filled in the order their entities appear.
    xmlLike.takeTagIf(BANDMENU);
    while(xmlLike.continueUntilEnd(BANDMENU))
      {if(xmlLike.takeTagIf("LOADSAVE"))
         {loadSave.fromXMLLike(xmlLike);}
       else if(xmlLike.takeTagIf(BandLine.BANDLINE))
         {bandLines[index++].fromXML(xmlLike);
         // The index is clamped, so with 18 lines, a 19th or later BandLine entity is read again
         // into the last line, overwriting it.
         if(index>NUMLINES-1){index=NUMLINES-1;}}
       else{xmlLike.discardEntity();}
       }
    return true;
    }
  
   public static boolean fromXMLLike(XMLLike xmlLike)
     {
     if(self==null)
       {
       // Consumes the rest of the block so the caller's parse can continue past it.
       while(xmlLike.continueUntilEnd(BANDMENU)){xmlLike.discardEntity();}
       return false;
       }
     return self.fromXMLLikeWorker(xmlLike);
     }

   //------------- just the band dictionaries, in an array.
   public static AnArray getAnArray()
     {AnArray rval = new AnArray();
     // Each element is a Memory named line0, line1 and so on, holding a dictionary freshly built
     // from that band line.
     if(self==null){return null;}
     for(int i=0; i<self.NUMLINES; i++)
       {rval.add(new Storage[]{new Memory("line"+i, self.bandLines[i].getDictionary())});}
     return rval;
     }
   //-------------------------------------------------------
  void setVisibleWorker(boolean t) {super.setVisible(t);}
  
  public static void reveal(boolean t)
    {
    // Does nothing until the dialog has been constructed.
    if(self == null) {return;} // no self yet.
    self.setVisible(t);
    }

  /**
   * Each line's saved text, recorded by setToARRLBands, against which toXMLLikeWorker detects
   * changes.
   */
  String[] defaultXML=new String[NUMLINES];
  
  /**
   * Clears the format dialogs, enables each line, sets its name, color, "MHz" pattern and range
   * from the table, then records the line's text as the new baseline.
   */
  void setToARRLBands()
    {for(int i=0; i<NUMLINES; i++)
       {BandLine bl = bandLines[i];
       bl.tParam.formatDialog=null;
       bl.fParam.formatDialog=null;
       Object[] b   = ARRLBands[i];
       bl.enButton.setSelected(true);
       bl.nParam  .setText((String)b[0]);
       // The color index wraps around, so lines beyond the wheel's length reuse its colors from
       // the start.
       bl.defaultColor = CircuitMenu.theColorWheel[i%CircuitMenu.theColorWheel.length];
       bl.setColor(bl.defaultColor);
       bl.pParam  .setText("MHz");
       bl.fParam.update(((Double)b[1]).doubleValue(), false);
       bl.tParam.update(((Double)b[2]).doubleValue(), false);
       defaultXML[i]=bl.toXMLLike();
       }
    }
  
  public static ArrayList<BandLine> getActiveBands(String n)
    {
    ArrayList<BandLine> rval = new ArrayList<BandLine>();
    // Leading and trailing whitespace is stripped from the name before matching.
    n=n.replaceAll("^\\s+","");
    n=n.replaceAll("\\s+$","");
    for(BandLine line:self.bandLines)
      {
    //make standard to regex; convert all . to \. and all * to .*; 
      String p= line.pParam.getText();
      // Dots are escaped before stars are expanded; in the other order, the dot produced from each
      // star would be escaped too, giving a literal-dot pattern.
      p=p.replaceAll("\\.","\\\\.");
      p=p.replaceAll("\\*",".*");
      // matches requires the whole name to match, so the pattern "*.s2p" (regex ".*\.s2p") matches
      // "dipole.s2p" but not "dipole.s2p.bak"; disabled lines are never returned.
      if( n.matches(p)
        &&line.enButton.isSelected())
        {
        rval.add(line);
        }
      }
    return rval;  
    }
  
  
  public static  Dictionary getBandLineFor(String p, double v)
    {
    if(self==null){return null;}
    return self.getBandLineForWorker(p,v);
    }
  
  public Dictionary getBandLineForWorker(String p, double v)
    {
      ArrayList<BandLine> bandLines = getMatchingBands(p);
      for(BandLine bl:bandLines)
        {
        // Endpoints are tested with essentiallyEquals and the interior strictly, using min and max
        // so reversed ranges work; the first matching line in line order wins, so 14.2 returns the
        // 20m line under the default table.
        if(Complex.essentiallyEquals(v, bl.getFrom())){return bl.getDictionary();}
        if(Complex.essentiallyEquals(v, bl.getTo  ())){return bl.getDictionary();}
        if(Math.min(bl.getFrom(),bl.getTo())<v && Math.max(bl.getFrom(), bl.getTo()) > v)
          {return bl.getDictionary();}
        }
      return null;
    }
  
  public static ArrayList<BandLine> getMatchingBands(String p)
    {
    if(self==null){return new ArrayList<BandLine>();}
    return self.getMatchingBandsWorker(p);
    }
  
  public ArrayList<BandLine> getMatchingBandsWorker(String p)
    {
    ArrayList<BandLine> bandLines=new ArrayList<BandLine>();
    bandLines = BandMenu.getActiveBands(p);
    // Fallback chain: the full name first, then "MHz" for names ending in ".file", then the text
    // after the first dot.
    if(bandLines.size()>0) {return bandLines;}
    
    // Requires at least one character before the ".file" ending.
    if(p.matches(".+\\.file") )
      {
      bandLines = BandMenu.getActiveBands("MHz");
      }
    if(bandLines.size()>0) {return bandLines;}
    
    // For example, "dipole.MHz" falls back to "MHz", and "a.b.c" falls back to "b.c".
    int suffixAt=p.indexOf('.');
    if(suffixAt<0){return bandLines;}
    if(suffixAt>=p.length()){return bandLines;}
    bandLines = BandMenu.getActiveBands(p.substring(suffixAt+1));
    return bandLines;
    }
  }  // end of BandMenu
//===================================================================
