/*
 * Edits text through a JTextField laid over a SmithAutoSize mirror that draws the text and decides
 * the size. A resize of the mirror copies its size to this container and re-applies the stored
 * anchor location. Typing while focused turns the field pink. The subclass's checkIt runs on
 * Enter, on input verification and on focus loss: a pass restores the saved background and
 * opacity, and a failure on focus loss posts a warning and asks FocusForum to return focus.
 * setLocation treats its point as an anchor placed according to the horizontal alignment. The
 * tuning and mouse-wheel methods required by LineEditable do nothing.
 */
package parameters;

import jalnobex.ScreenImage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import utilities.FocusForum;
import utilities.HoverInformer;
import utilities.MouseEventContainer;
import utilities.Resizable;
import utilities.S;
import utilities.WarningFrame;

public abstract class SmithTextField
extends Resizable
implements
ActionListener,
FocusListener,
LineEditable,
HoverInformer,
SwingConstants {

	public SmithAutoSize fieldMirror;	// display use only
	public JTextField field;			// process user input

	
	/**
	 * Restores the opacity and background saved at construction, undoing the pink set by
	 * setFieldActive.
	 */
	public void unPinkify() {
		field.setOpaque(requestedOpaque);
		field.setBackground(oldBackground);
		jalnobex.GBL.paintThis(field);
	}
	
	/**
	 * Subclasses decide whether the current text is acceptable; true clears the pink and lets
	 * focus leave.
	 */
	public abstract boolean checkIt();

	@Override
	public String toString() {
		return "STextField: " + field.getText();
	}


	public void setFont(Font f) {
		field.setFont(f);
		fieldMirror.setFont(f);
	}



	/**
	 * Left empty because sizing follows the mirror's resize events, not layOut.
	 */
	@Override
	public void layOut() {

	}
	private Color oldBackground = Color.gray;
	private boolean requestedOpaque = false;
	int horizontalAlignment = LEFT;
	public void setHorizontalAlignment(int align) {

		// Re-applying the last anchor lets the new alignment move the component. For example,
		// going from LEFT to CENTER at x=100 with width 40 moves the left edge to 80.
		if (this.horizontalAlignment != align) {
			horizontalAlignment = align;
			setLocation(lastRawX, lastRawY);
			field.setHorizontalAlignment(align);
			fieldMirror.setHorizontalAlignment(align);
			jalnobex.GBL.paintThis(field);
			jalnobex.GBL.paintThis(fieldMirror);
		
		}
	}
	public SmithTextField(String s1, int align) {
		super("SmithTextField"+s1);
		this.field = new JTextField(s1) {
			@Override
			public void setBackground(Color c) {
				super.setBackground(c);
			}
		};
		field.setName("SmithTextField.field");
		this.fieldMirror = new SmithAutoSize("SmithTextField", s1, field,true, align);
		fieldMirror.setHorizontalAlignment(align);
		// The container always takes the mirror's size, and it is relocated because the CENTER and
		// RIGHT offsets depend on the width.
		fieldMirror.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				SmithTextField.this.setSize(fieldMirror.getSize());
				SmithTextField.this.setLocation(lastRawX,lastRawY);
			}
		});
		// The mirror color stays null while the field is editable; setJustReport switches it to
		// black when the field is hidden.
		fieldMirror.setColor(null);
		fieldMirror.setAutoB(true);
		field.setLocation(0,0);
		field.setHorizontalAlignment(align);
		field.setMargin(new Insets(0,0,0,0));
		field.setBorder(null);
		// The field is borderless and transparent so that the mirror shows through until editing
		// makes it pink.
		field.setOpaque(false);
		fieldMirror.setLocation(0,0);
		fieldMirror.setBorder(null);
		this.add(field);
		this.add(fieldMirror);
		field.addActionListener(this);
		field.addFocusListener(this);
		// The background captured here is what unPinkify restores.
		this.oldBackground = field.getBackground();
		
		field.setInputVerifier(new InputVerifier() {
			@Override
			public boolean verify(JComponent c) {
				// Returning false makes Swing keep focus in the field until checkIt passes.
				boolean rval = checkIt();
				if (rval) {
					unPinkify();
				}
				return rval;
			}
		});

		// Every document change calls setFieldActive, which turns the field pink only while it
		// owns focus, so changes made while it is unfocused leave the color alone.
		field.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent arg0) {
				setFieldActive();
			}
			@Override
			public void insertUpdate(DocumentEvent arg0) {
				setFieldActive();
			}
			@Override
			public void removeUpdate(DocumentEvent arg0) {
				setFieldActive();
			}
		});
		// Starts at 1x1 until the mirror's first resize sets the real size.
		this.setSize(1,1);
		field.setSize(1,1);
		fieldMirror.setSize(1,1);
	}
	public void setFieldActive() {
		if (this.field.isFocusOwner()) {
			field.setBackground(Color.PINK);
			field.setOpaque(true);
		}
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		boolean rval = checkIt();
		if (rval) {
			unPinkify();
		}
	}
	@Override
	public void setSize(Dimension d) {
		setSize(d.width, d.height);
	}
	
	@Override
	public void setSize(int w, int h) {
		super.setSize(w,h);
	}

	public void getFocus() {
		field.selectAll();
	}
	public boolean hasFocus() {
		return field.isFocusOwner();
	}
	public void focusGained(FocusEvent e) {
	}

	public void focusLost(FocusEvent e) {
		// A failed check warns and pulls focus back without uncoupling the edit line; only a pass
		// restores the color and uncouples it.
		if (!checkIt()) {
			WarningFrame.addWarn("SmithTextField verify failed:", "\n    "+field.getText()+" is not a legal value");
			FocusForum.grabFocus("SmithTextField:", field);
			return;
		}
		else {
			unPinkify();
			jalnobex.ScreenImage.uncoupleEditLine();
		}
	}
	public String getText() {
		String rval = field.getText();
		return rval;
	}
	
	long firstCallTime = 0;
	int numCalls =0;
	public void setText(String txt) {
		// Equal text skips field.setText, so no document events fire and the field does not turn
		// pink.
		if (txt.equals(getText())) {
			return;
		}
		field.setText(txt);
	}

	public boolean justReport = false;
	public void setJustReport(boolean just) {
		// Report mode hides the input field and draws the mirror in black.
		justReport = just;
		field.setVisible(!justReport);
		if (justReport) {
			fieldMirror.setColor(Color.BLACK);
		}
		else {
			fieldMirror.setColor(null);
		}
	}
	public boolean getJustReport() {
		return justReport;
	}

	boolean isDerived = false;
	public boolean getIsDerived() {
		return isDerived;
	}

	public void setIsDerived(boolean val) {
		this.isDerived = val;
	}
	public void setReportBackgroundColor(Color c) {
		// Also turns on the mirror's fill flag; the mirror ignores a null color.
		fieldMirror.setFillColor(c);
		fieldMirror.setF(true);
	}
	public void setReportColor(Color c) {
	}

	int lastRawX=0, lastRawY=0;
	public void setLocation(Point p) {
		setLocation(p.x, p.y);
	}
	public void setLocation(int x, int y) {
		lastRawX = x;
		lastRawY = y;
		// The point is an anchor: CENTER places the left edge at x minus half the width, and RIGHT
		// at x - w - 4. For example, x=200 with width 50 gives 146. Any other alignment prints a
		// message and does not move the component.
		if (horizontalAlignment == CENTER) {
			int xloc = x - this.getWidth()/2;
			super.setLocation(xloc, y);
		}
		else if (horizontalAlignment == LEFT) {
			super.setLocation(x,y);
		}
		else if (horizontalAlignment == RIGHT) {
			int w = getWidth();
			super.setLocation(x-w-4,y);
		}
		else {
			System.out.println("unrecognized alignment:"+horizontalAlignment);
		}
	}
	
	public void setValue(String name) {
		// Unlike setText, this writes even when the text is unchanged.
		if (field != null) {
			field.setText(name);
		}
	}
	
	public String getValue() {
		if (field != null) {
			return field.getText();
		}
		return null;
	}

	static S myS = new S();
	
	public void setColor(Color color) {
		field.setForeground(color);
	}
	
	@Override
	public void processMouseWheel(MouseEventContainer meh) {
		
	}

	@Override
	public boolean doTune(int clicks, double clickScale, double controlScale) {
		// Tuning is not supported here; doTune and setTune both report success without doing
		// anything.
		return true;
	}

	@Override
	public boolean setTune(String to) {
		return true;
	}

	@Override
	public void setTuneType(int type) {
		return;
	}

	@Override
	public int getTuneType() {
		return 0;
	}

	@Override
	public JTextComponent getTextComponent() {
		return field;
	}

	@Override
	public boolean toVerify(JComponent component) {
		return checkIt();
	}

	@Override
	public void onActionPerformed(ActionEvent e) { 
		ScreenImage.uncoupleEditLine();
	}
	
	@Override
	public void hoverEntered() {
		ScreenImage.setEquation(field,field.getText());
	}

	@Override
	public void hoverExited() {
		ScreenImage.clearEquation("SmithTextField");
	}
	
}
