/*
 * A Swing text field that is also a named script storage: scripts read its text and may assign a
 * string to it. While the field is editable and focused, any edit turns it pink. A successful
 * check through the optional Verifier restores the saved colours, notifies the change listeners
 * and queues a redraw. Focus changes couple the field to the ScreenImage edit line and record it
 * in a static slot. Painting takes its background from the nearest MasterBackground ancestor, and
 * resizes are passed on to the mirror component made in the constructor.
 */
package params;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.ScreenImage;

import fonts.MyFonts;

import interfaces.TagSupport;

import interp.BadAssign;
import interp.Environment;
import interp.ICode;
import interp.SrcTag;
import interp.Token;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import lists.SafeChangeListener;

import parameters.LineEditable;
import parameters.SmithAutoFont;

import storage.Storage;

import utilities.HoverInformer;
import utilities.MouseEventContainer;
import utilities.MyExecuteLater;

/**
 * An editable text field added to a container together with a mirrored
 * auto-font copy of its text, which follows this field's size.
 */
public class SmithTextInBox extends JTextField implements FocusListener, DocumentListener,LineEditable, HoverInformer, Storage {


    /**
     * Set to this field on focus gain and cleared on focus loss. Because it is static, it is a
     * single slot shared by all instances.
     */
    public static SmithTextInBox focused = null; // what to be editing on the text line.
    /**
     * Implemented by an ancestor component that supplies the background color
     * this field should take on.
     */
    public static interface MasterBackground {
        /**
         * paintComponent calls equals on the result, so an implementation must not return null.
         */
        public Color inheritBackground();
    }
    
    SmithAutoFont fieldMirror;
    ArrayList<SafeChangeListener> changeListeners = new ArrayList<SafeChangeListener>();


    /**
     * The initial text is set by super before the document listener is attached, so building the
     * field does not turn it pink. The font is rescaled from its current size through MyFonts.
     */
    public SmithTextInBox(Container to, String name, String text, int just) {
        super(text);
        setName(name);
        this.srcTag = new SrcTag(new Token(name));
        this.setHorizontalAlignment(just);
        fieldMirror = new SmithAutoFont(name, text, this, true, 4);
        setLocation(0, 0);  // dup but make safe
        setMargin(new Insets(0, 0, 0, 0));
        setBorder(null);
        
        fieldMirror.setF(false);
        fieldMirror.setBorder(null);
        to.add(this);
        to.add(fieldMirror);
        
        
        // Swing runs the verifier when focus is about to leave, and the action listener runs it
        // when Enter is pressed.
        setInputVerifier(new InputVerifier() {
            @Override
            public boolean verify(JComponent input) {
                return doVerify();
            }
        });
        
        addActionListener((e)->{
            doVerify();
        });

        
        this.addFocusListener(this);
        getDocument().addDocumentListener(this);

        Font font = getFont();
        this.setFont(MyFonts.scale(font.getSize()));
    }   

    /**
     * Removing first means a listener is never added twice, and a listener that is added again
     * moves to the end.
     */
    public void addChangeListener(SafeChangeListener cl) {
        changeListeners.remove(cl);
        changeListeners.add(cl);
    }

    public void removeChangeListener(SafeChangeListener cl) {
        changeListeners.remove(cl);
    }

    public void tell() {
        for (SafeChangeListener cl : changeListeners) {
            cl.stateChanged(new ChangeEvent(this));
        }
    }
    /**
     * fieldMirror is still null while the JTextField constructor runs, so this check covers any
     * resize made then. Afterwards the mirror always gets the same size as this field.
     */
    public void setSize(int w,int h) {
        if (fieldMirror!=null) {
            fieldMirror.setSize(w, h);
        }
        super.setSize(w, h);
        redraw();
    }
    public void setSize(Dimension d) { setSize(d.width,d.height); }



    @Override
    public void focusGained(FocusEvent e) {
        focused = this;
        // Any earlier edit-line coupling is dropped first. A field that is not editable stays
        // uncoupled, because it is only being used as a label.
        ScreenImage.uncoupleEditLine();
        if (this.isEditable()) {
            ScreenImage.coupleEditLine(this);
            this.selectAll();
        } // otherwise it is being used as a label
    }

    @Override
    public void focusLost(FocusEvent e) {
        focused = null;
        // On a failed check the field takes focus back, selects its text and keeps the pink
        // highlight.
        if (!doVerify()) {
            System.out.println("grabbingfocus");
            this.grabFocus();
            this.selectAll();
            pinkify();
        }
    }
    
    public static interface Verifier {
        public boolean isOK();
    }
    Verifier verifier = null;

    /**
     * A null verifier counts as OK. Colours are restored and listeners told only when the result
     * is true.
     */
    boolean doVerify() {
        if (!hasFocus()) { return true; }
        if (!this.isEditable()) { return true; } // was used as a label only
        boolean rval = true;
        rval = verifier == null || verifier.isOK();
        unpinkify(rval);
        return rval;
    }
    public void setMyVerifier(Verifier v) {
        verifier = v;
    }

    /**
     * Every document change, including one made by set or setText, lands here. Pinkify only
     * colours the field when it is editable and focused.
     */
    @Override
    public void insertUpdate(DocumentEvent e) {
        pinkify();
    }
    @Override
    public void removeUpdate(DocumentEvent e) {
        pinkify();
    }
    @Override
    public void changedUpdate(DocumentEvent e) {
        pinkify();
    }

    Color foregroundBeforePink = null;;
    Color backgroundBeforePink = null;
    SrcTag srcTag;

    void pinkify() {
        if (!isEditable()) { return; }
        if (hasFocus()) {
            // Colours are saved only on the first pink edit, so later edits do not overwrite the
            // originals with pink.
            if (foregroundBeforePink == null) {
                foregroundBeforePink = getForeground();
                backgroundBeforePink = getBackground();
            }
            setBackground(Color.PINK);
            setForeground(Color.BLACK);
        }
        redraw();
    }

    void unpinkify(boolean ok) {
        // A failed check leaves the field pink and notifies no listeners.
        if (!ok) { return; }
        if (foregroundBeforePink != null) {
            setForeground(foregroundBeforePink);
            setBackground(backgroundBeforePink);
            foregroundBeforePink = null;
            backgroundBeforePink = null;
        }
        tell();
        MyExecuteLater.later("SmithTextBox_Unpink",()->{
            redraw();
        });
    }
    void redraw() {
        // Repaints the grandparent, the container that holds this field's parent. Nothing happens
        // if either link is missing.
        Component comp = getParent();
        if (comp != null) { comp = comp.getParent(); }
        if (comp != null) {
            if (comp instanceof Container) {
                GBL.paintThis((Container) comp);
            } else {
                System.out.println("paint in SmithTextInBox");
                comp.repaint();
            }
        }
    }
    @Override
    public void paintComponent(Graphics g) {
        Component comp = this;
        // A pink field paints as it is, so the invalid-edit highlight is not replaced by the
        // inherited background.
        if (Color.PINK.equals(getBackground())) { super.paintComponent(g); return; }
        // Walks ancestors up to the nearest MasterBackground; if its colour differs it
        // updates this field and stops the paint.
        do {
            comp = comp.getParent();
            if (comp != null) {
                if (comp instanceof MasterBackground) {
                    Color bg = ((MasterBackground) comp).inheritBackground();
                    if (!bg.equals(getBackground())) { 
                        setBackground(bg); 
                        redraw(); 
                        return; // the redraw repaints with the new background
                    }
                    break;
                }
            }
        } while (comp != null);
        super.paintComponent(g);
    }
    
    
    public void setJustification(int jst) {
        /**
         * alignment is one of the JTextField horizontal alignments:
         * SwingConstants.LEFT, CENTER, RIGHT, LEADING or TRAILING
         */
        this.setHorizontalAlignment(jst);;
        
    }


    

    @Override
    public void processMouseWheel(MouseEventContainer meh) {
        
        
    }

    /**
     * The tuning hooks do nothing here: both setters report success without changing the text, and
     * the tune type is always 0.
     */
    @Override
    public boolean doTune(int clicks, double clickScale, double controlScale) {
        return true;
    }

    @Override
    public boolean setTune(String to) {
        return true;
    }

    @Override
    public void setTuneType(int type) {
        
    }

    @Override
    public int getTuneType() {
        return 0;
    }

    @Override
    public JTextComponent getTextComponent() {
        return this;
    }



    @Override
    public boolean toVerify(JComponent arg0) {
        return true;
    }

    @Override
    public void onActionPerformed(ActionEvent e) {
        // Drops the edit-line coupling and notifies listeners without running the verifier.
        ScreenImage.uncoupleEditLine();
        System.err.println("Action Performed????");
        this.tell();
    }

    @Override
    public void hoverEntered() {
        ScreenImage.setEquation(this,this.getText());
    }

    @Override
    public void hoverExited() {
       ScreenImage.clearEquation("SmithTextInBox");
    }

    @Override
    public String getKey() {
        return this.getName();
    }

    /**
     * Only a String is accepted, and anything else raises BadAssign with this field's source tag.
     * The new text goes through the document listener just like a user edit.
     */
    @Override
    public Object set(Environment e, Object v) {
        if (!(v instanceof String)) { throw new BadAssign(srcTag,"Expected string but got '"+v+"'"); }
        this.setText((String)v);
        return v;
    }


    @Override
    public Object get(Environment e) {
        return this.getText();
    }

    /**
     * A text field has no numeric value, so every call reports a NonNumeric error through doThrow.
     */
    @Override
    public Complex n(Environment e) {
        ICode.doThrow(srcTag, "NonNumeric", "Can't get numeric value of text field:"+this.getText());
        return null;
    }

    @Override
    public boolean getReadOnly() { return false; }

    @Override
    public SrcTag getSrcTag() {
        return srcTag;
    }

    TagSupport.TagData tagData = new TagSupport.TagData();
    @Override
    public TagSupport.TagData getTagData() {return tagData;}
    /**
     * Tokens are appended as given, duplicates included.
     */
    ArrayList<Token> references = new ArrayList<Token>();
    @Override
    public void addReference(Token t) { references.add(t); }
    @Override
    public ArrayList<Token> getReferences() { return references; }
}
