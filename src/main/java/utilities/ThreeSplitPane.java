/*
 * Stacks three components vertically (an error pane, a source pane and an output pane) with a
 * draggable divider between each pair, and lays them out by hand instead of using a layout
 * manager. Each divider keeps its position as a fraction of the pane height. relayout turns those
 * fractions into pixel positions and sizes the panes around them, and it runs on every setSize or
 * setBounds, so the split scales when the pane is resized. Hiding the error or output pane gives
 * its space to the source pane. setDocuments must run before setSize or relayout, because they use
 * the dividers and panes it creates.
 */
package utilities;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

import evsaZa.ScrolledDocument;

public class ThreeSplitPane extends JPanel {
  ArrayList<Divider> dividers = new ArrayList<>();
  class Divider extends JComponent {
    /**
     * Turns the mouse's screen y into a y relative to the parent, centred on the divider. For a
     * mouse at screen y 500, a parent at 300 and a divider 13 high, y is 500-6-300=194. Events
     * that are not drags return false.
     */
    WeakMouseEventHandler meh =(mec)-> {
      if ( !mec.draggedP()) return false;
      int mouseLos=mec.getLocationOnScreen().y;
      int parentLos=this.getParent().getLocationOnScreen().y;
      moveDividerTo(this, mouseLos-getHeight()/2-parentLos);
      return true;
    };
    double fraction;
    public Divider(double fraction) {
      this.fraction=fraction;
      setName("multiPane divider");
      new MouseEventContainer( this, meh);
    }
    @Override
    public Dimension getPreferredSize() {
      // as high as the font, made odd
      int sz=getFont().getSize();
      // Clears the low bit, then adds one, so the height is always odd: 12 becomes 13 and 13 stays
      // 13.
      sz=(sz &~1)+1;
      return new Dimension(1,sz);
    }
    @Override
    public void paintComponent(Graphics g) {
      Graphics2D g2=(Graphics2D)g;
      g2.setColor( new Color( 250,250,250));
      g2.fillRect(0,0,getWidth(),getHeight());
      g2.setColor(Color.BLACK);
      BasicStroke pen= Strokes.basic(2, BasicStroke.CAP_BUTT,BasicStroke.JOIN_BEVEL,0,new float[] {5,5},0);
      g2.setStroke(pen);
      g2.drawLine(0,getHeight()/2,getWidth(),getHeight()/2);
    }
  }
  ArrayList<JComponent> getJComponents() {
    ArrayList<JComponent> rval=new ArrayList<>();
    // Each cast assumes every child is a JComponent, as setDocuments adds only those.
    for (Component comp : getComponents() )
      rval.add( (JComponent) comp);
    return rval;
  }

  // keep the divider inside the pane and the dividers in order
  void moveDividerTo(Divider d,int y) {
    // A position above the top, or one that would push the divider past the bottom edge, is
    // ignored. Otherwise the position is clamped so divErr never passes below divOut, or divOut
    // above divErr.
    if (y<0) return;
    if (y+d.getHeight()>getHeight()) return;
    if ( d==divErr) y=Math.min( y,divOut.getY()-divErr.getHeight());
    else if (d==divOut) y=Math.max(y,divErr.getY()+divOut.getHeight());
    d.setLocation( d.getX(), y);
    // For example, y=150 in a pane 600 high stores 0.25, which keeps the divider at the same
    // proportion after a resize.
    d.fraction=(double)y/getHeight();
      relayout();
  }

  /** the preferred size is the current size
   */
  @Override
  public Dimension getPreferredSize() {
    // Reporting the current size lets pack keep the size that initialLayout set through setSize.
    Dimension r= getSize();
    return r;
  }
  public void setDividerFractions(double err,double out) {
    this.divErr.fraction=err;
    this.divOut.fraction=out;
    relayout();
  }
  public double[] getDividerFractions() { return new double[]{divErr.fraction,divOut.fraction};}

  Divider divErr,divOut;
  JComponent err,out,src;

  // keep these, and lay them out ourselves
  public void setDocuments(JComponent err,JComponent src,JComponent out) {
    // Null layout; the setSize and setBounds overrides call relayout on every resize.
    setLayout(null);
    setBackground(Color.WHITE);
    divErr =new Divider(0.2);
    add( divErr);
    divOut=new Divider(0.8);
    add( divOut);
    this.err=err;
    add(err);
    this.src=src;
    add(src);
    this.out=out;
    add(out);
    initialLayout();
  }

  /** positions dividers and panes from the divider fractions and the current size */
  public void relayout() {
    // With a height of 600 and a divOut fraction of 0.8, the divider lands at y=480.
    divOut.setLocation(0,(int)(divOut.fraction*getHeight()));
    divErr.setLocation(0,(int)(divErr.fraction*getHeight()));
    int h=getHeight();
    int w=getWidth();
    int srcTop=0,srcBottom=h;
    int errBottom;
    // When the error pane is hidden, err gets zero height and src starts at the top.
    if ( errorVisible) errBottom=divErr.getY()+divErr.getHeight();
    else errBottom=0;
    err.setLocation(0, 0);
    err.setSize(w, errBottom);
    srcTop=errBottom;
    int tmp;
    // When output is hidden, outTop stays at the full height, so out gets zero height and src
    // reaches the bottom.
    int outTop=getHeight();
    if ( outputVisible) {
      srcBottom = divOut.getY();
      outTop=divOut.getY()+divOut.getHeight();
    }
    tmp=h-outTop;
    out.setLocation(0, outTop);
    out.setSize(w,  tmp);
    src.setLocation(0, srcTop);
    src.setSize(w, srcBottom-srcTop);
    err.validate();
    src.validate();
    out.validate();
    divErr.setSize( w, divErr.getHeight());
    divOut.setSize( w, divOut.getHeight());
    validate();
    repaint();
  }

  int maxWidth(JComponent...comps) {
    int w=0;
    for (JComponent c : comps ) {
      w=Math.max(w,c.getPreferredSize().width);
    }
    return w;
  }
  boolean errorVisible = true;

  /** shows or hides the error pane and its divider */
  public void setErrorVisibility(boolean b) {
    errorVisible =b;
     divErr.setVisible(b);
     relayout();
  }
  boolean outputVisible = true;
  public void setOutputVisibility(boolean b) {
    outputVisible =b;
    divOut.setVisible(b);
    relayout();
  }

  public void initialLayout() {
    // Stacks all five parts at their preferred heights, at the width of the widest pane. The
    // closing setSize then calls relayout, which moves the dividers to their fractions.
    int w=maxWidth( err, src,out);
    int y=0;
    JComponent[] comps={err,divErr ,src,divOut, out};
    Dimension d;
    for (JComponent c : comps) {
      d=c.getPreferredSize();
      c.setSize(w,d.height);
      c.setLocation(0,y);
      y+=d.height;
    }
    setSize(w,y);
    repaint();
  }
  @Override
  public void setSize(Dimension d) { setSize(d.width,d.height); }
  @Override
  public void setSize(int w,int h) {
    super.setSize(w,h);
    relayout();
  }
  @Override
  public void setBounds(int x,int y,int w,int h) {
    super.setBounds(x,y,w,h);
    // The null check covers calls to setBounds before setDocuments has created the dividers.
    if (divErr!=null) relayout();
  }
  static S myS =new S();
  /**
   * Demo that shows the three documents and then toggles each pane off and back on.
   */
  public static void main(String...args) {
    JDialog dialog=new JDialog();
    dialog.setLayout( new BorderLayout());
    ScrolledDocument sd1=new ScrolledDocument("errors");
    ScrolledDocument sd2=new ScrolledDocument("source");
    ScrolledDocument sd3=new ScrolledDocument("output");
    sd1.safeSetText("this\nis\nerrors");
    sd2.safeSetText("this\nis\nsource");
    sd3.safeSetText( "this\nis\nsoutput");
    ThreeSplitPane pane=new ThreeSplitPane();
    pane.setDocuments( sd1,sd2,sd3);
    dialog.add(pane, BorderLayout.CENTER);
    dialog.setLocation(100,100);
    dialog.pack();
    dialog.setVisible(true);
    dialog.revalidate();
     S.p("here");
    pane.setOutputVisibility(false);
     S.p("here 1");
    pane.setErrorVisibility(false);
     S.p("here 2");
    pane.setOutputVisibility(true);
     S.p("here 3");
    pane.setErrorVisibility(true);
     S.p("here 4");
  }
  public final String
    tag="ThreeSplitPane";
    public boolean fromXMLLike(XMLLike xmlLike) {
    // Returns false when the tag is absent and skips unknown entities. The fractions read here
    // take effect only at the next relayout.
    if ( !xmlLike.takeTagIf(tag)) return false;
      while ( xmlLike.continueUntilEnd(tag)) {
        if ( xmlLike.takeEntityIf("errDiv")) divErr.fraction=xmlLike.getDouble();
        else if ( xmlLike.takeEntityIf("outDiv")) divOut.fraction=xmlLike.getDouble();
        else xmlLike.discardEntity();
      }
      return true;
    }

    public String toXMLLike() {
    String rval="";
    // Writes the same errDiv and outDiv entities that fromXMLLike reads back, wrapped in the tag.
    rval+= XMLLike.encapsulate("errDiv",divErr.fraction);
    rval+= XMLLike.encapsulate("outDiv",divOut.fraction);
    rval=XMLLike.encapsulate( tag,rval);
    return rval;
    }
}
