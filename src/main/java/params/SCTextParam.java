package params;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.ScreenImage;

import analyze.AnalyzeEnv;

import fonts.MyFonts;

import interfaces.Holder;

import interp.AnArray;
import interp.BadAssign;
import interp.Environment;
import interp.SrcTag;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

import myFileChooser.MyFileChooser;

import parameters.SCDialogs;
import parameters.SCParamCallBack;
import parameters.SmithButton;
import parameters.WeakActionListener;

import universe.Universe;

import utilities.BigSelection;
import utilities.FocusForum;
import utilities.S;
import utilities.TextDialog;
import utilities.XMLLike;
import utilities.XY;

/**
 * When the user must select some sort of input text. This may be
 * text, impedance, or an aribtrary file
 *
 */
public class SCTextParam extends SCSimpleParam {

	/**
	 * The SmithButton that shows the value on screen
	 */
	public SmithButton field = null;
	
	/**
	 * the natural width of the additionalTag is the length of the field
	 * text.  When true, reduce the actual dispalyed text to be only the
	 * virst line
	 */
	boolean labelIsJustFirstLine = false;
	
	/**
	 * If options are configured, the initiate Simple Text dialog
	 * will provide a popup selection button with the options
	 */
	ArrayList<String> options = new ArrayList<String> ();

	/**
	 * The subtype detrmines the action, and the sweep too
	 */
	private int subType = 0;
	public int getSubType() {return subType;}

	@Override
	public ParamType getParamType() {
	    // Subtypes 2, 3 and 7 have no ParamType here. They report an error and return null.
	    switch(subType) {
	    case 0:
		return ParamType.NATIVESIMPLETEXT;
	    case 1:
		// Subtype 1 means a file param when optional and a native impedance otherwise.
		if (getOptional())
		    return ParamType.FILEPARAM;
		else
		    return ParamType.NATIVEIMPEDANCE;
	    case 4:
		    return ParamType.LISTSELECTION;
	    case 5:
		    return ParamType.MENUSELECTION;
	    }
	    S.e("Unknown text param subtype:"+subType);
	    return null;
	}
	
   /**
     * the window and associated recipricol links
     */
    TextDialog textDialog = null;

    static S myS = new S();

    public SCTextParam(SrcTag srcTag,ParamType pt) {
    	// The superclass is built with impedanceAction as its callback. For FILEPARAM, init() then
    	// sets subtype 1 and attaches a file sweep param, which impedanceAction reads back.
    	super(null, "<none>", srcTag.get().gets(),impedanceAction);
    	   	
    	switch(pt) {
    	case FILEPARAM:
    	    init(null,"<none>", srcTag.get().gets(),null,1);
    	    setOptional(true);
    	    sweepParam = new SCFileSweepParam(this);
    	    break;
    	// Only FILEPARAM is handled. Any other type only reports an error and leaves the field,
    	// the subtype and the sweep param unset.
    	default: S.e("Bad optional text param type"+pt);
    	}
    }

    /**
     * Construct a text parameter
     * 
     * @param h the holder I am attached to
     * @param value the initial text of the field
     * @param lbl the title field of the SCSimpleParam
     * @param cb the enclosed CB to be executed when value is changed
     * @param st the subType signaling my various functions
     */
    public SCTextParam(Holder h, String value, String lbl, SCParamCallBack cb,int st) {
    	super(h,value, lbl,cb);
    	init(h,value, lbl,cb,st);
    }   
    
MyFileChooser.Title fileChooserTitle = null;
    
    public void setFileChooserTitle(String t) {
    	fileChooserTitle = MyFileChooser.title(t);
    }
    
    void init(Holder h, String value, String lbl, SCParamCallBack cb,int st) {
        subType = st;

        field = new SmithButton(value);
        // The superclass field is replaced by a SmithButton. The uncouple listener is always added
        // first, so every press releases the edit line before the subtype action runs.
        super.removeField();
        add(field);	
        field.addActionListener(uncouple);
        // Subtype 0 edits text in a TextDialog, subtype 5 opens a selection popup, and every other
        // subtype goes through weakActionPerformed to checkAndAction.
        if (subType==0) {
            /**
             * If the subType is NORMAL_TEXT, then I must set up a window for user input
             */
            textDialog = new TextDialog("TextDialogFor:"+getName(),true);
            field.addActionListener(initiateAction);
        } else if (subType==5) {
        	field.addActionListener(initiatePopup);
        } else {
            field.addActionListener(this);	
        }
	}

    WeakActionListener initiateAction = (t, arg) -> initiateSimpleTextDialog();
    WeakActionListener initiatePopup = (t, arg) -> initiatePopupSelection();
    WeakActionListener uncouple = (t, arg) -> ScreenImage.uncoupleEditLine();

    public void doButtonAction() {
    	field.doAction();
    }

    @Override 
    public void setBackground(Color c) {
    	if (c==null) field.setFillColor(Color.WHITE);
    	else  field.setFillColor(c);
    }
    
    //-------------------------------------------------------
    // Stuff for Pulldown menu handling for  MENU_SELECTION
    //-------------------------------------------------------

    String menuTitle=""; // Like a pulldown title
    // provider for option menu items
	public interface GetOptionsRoutine {Object [] get();}

    GetOptionsRoutine getOptionsRoutine;

    GetOptionsRoutine defaultGetOptionsRoutine = new GetOptionsRoutine() {
    	public Object [] get() {
    		Object [] data = new Object[ options.size()];
    		for (int i=0; i<options.size(); ++i) data[i] = options.get(i);
    		return data;
    	}
    };
    
    {getOptionsRoutine=defaultGetOptionsRoutine;}
  
    public void setMenuTitle(String title) {menuTitle = title;}
    public void setGetOptionsRoutine(GetOptionsRoutine gor) {getOptionsRoutine = gor;}
    
    // record last list of options so I can cross-ref item seleted	
    Object [] optionArray;
    
    boolean alwaysCallBack=false;
    public void setAlwaysCallBack(boolean always) {
    	alwaysCallBack = always;
    }
    
    public void initiatePopupSelection() {
    	optionArray = getOptionsRoutine.get();
    	String [] strs = new String[optionArray.length];
    	for (int i=0; i<strs.length; ++i) strs[i] = optionArray[i].toString();
    	
    	new BigSelection(getLabelText(),field,strs,asText(),
    			(String s)-> {if(s!= null) update(s,true);}
    			,BigSelection.Style.BASIC);
    }

    JDialog listDialog;
    JList listList;
    MouseListener mouseListener = null;
    WindowListener listWindowListener = null;

    public void oldinitiatePopupSelection() {
	optionArray = getOptionsRoutine.get();
	listList = new JList(optionArray);
		
		listList.setFont(MyFonts.scale(15));
		listList.setCellRenderer(new MyCellRenderer());
		listList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		listList.setLayoutOrientation(JList.VERTICAL_WRAP);
		listList.setVisibleRowCount(-1);

	mouseListener = new MouseAdapter() {
	    public void mouseClicked(MouseEvent e) {
		  int index = listList.locationToIndex(e.getPoint());
		  // A click outside any cell can give index -1. The cast also requires the options to be
		  // Strings.
		  concludeListSelection((String) optionArray[index]);
		  executeCallBacks();
	    }
	};
	listList.addMouseListener(mouseListener);

	JScrollPane listScroller = new JScrollPane(listList);
	listDialog = new JDialog(GBL.theFrame);
	listDialog.setLayout(new BorderLayout());
	listDialog.setTitle(menuTitle);
	Point at = GBL.theFrame.getContentPane().getLocationOnScreen();
	listDialog.setLocation(at.x+20, at.y+20);
	listDialog.add(listScroller,BorderLayout.CENTER);
	Dimension size  =  GBL.theFrame.getContentPane().getSize();
	listDialog.setSize(size.width-40, size.height-40);

	listDialog.setVisible(true);
		
	listWindowListener = new WindowListener() {

	    @Override public void windowOpened(WindowEvent e) {}
	    @Override public void windowClosing(WindowEvent e) {}
	    // Closing, iconifying or deactivating the list dialog all conclude the selection with the
	    // current field value.
	    @Override public void windowClosed(WindowEvent e) {concludeListSelection();}
	    @Override public void windowIconified(WindowEvent e) {concludeListSelection();}
	    @Override public void windowDeiconified(WindowEvent e) {}
	    @Override public void windowActivated(WindowEvent e) {}
	    @Override public void windowDeactivated(WindowEvent e) {
                concludeListSelection();
	    }};
	    
	listDialog.addWindowListener(listWindowListener );

	}
	
	/**
	 * Concluding with the field's own value closes the list dialog without changing the selection,
	 * apart from callbacks when alwaysCallBack is set.
	 */
	void concludeListSelection() {concludeListSelection(field.getValue());}
	
	/**
	 * @param val defaults to field value
	 */
	public void concludeListSelection(String val) {
		if (listDialog!= null) listDialog.dispose();
		// The comparison is made before the field is overwritten. Callbacks run only on a real
		// change, or when alwaysCallBack is set.
		boolean unChanged = field.getValue().equals(val);
		field.setValue(val);
		// update() gets false so it doesn't fire callbacks as well; the line below decides once.
		update(val,false);
		if (!unChanged || alwaysCallBack) executeCallBacks();
    }
	
	//-------------------------------------------------
	// hmm ... wonder if it would be better to have a
	// separate class instead of the subType variable
	//-------------------------------------------------

    // Special case
    public static SCParamCallBack impedanceAction = new SCParamCallBack() {
	    public Object cb(SCSimpleParam param) {
	    	SCFileSweepParam fsp = ((SCFileSweepParam) param.sweepParam);
		// Params with no SCFileSweepParam do nothing. A rebuild is only queued outside of model
		// loading.
		if (fsp == null) return null;

		fsp.fileAction.cb(param);
		
		if(!AnalyzeEnv.getLoading())Universe.queueBuild("SCTextParam.impedanceAction");
		return null;
	    }
	};



    //---------------------------------------------
    // overriding the update in SCSimple
    //---------------------------------------------

    /**
     * One of the points of this parameter is to set the simple variable
     */
    @Override
    public void update(String txt,boolean exec)  {
		if (doPrintFlag) printChanges("TextParam",getEditableText(),txt);
    	// The change is measured before the field is overwritten, because afterwards asText()
    	// already returns txt. Callbacks run when exec is set and the text differs or
    	// alwaysCallBack is set.
    	boolean change = !txt.equals(asText());
    	field.setValue(txt);
    	setDisplayValue(txt);
    	// The superclass is always told not to execute, so callbacks fire at most once, from the
    	// check below.
    	super.update(txt,false);
    	if (exec&&(change || alwaysCallBack)) executeCallBacks();
    }
    
    
    public interface BOfS {boolean f(String txt);}
    
 
	TextDialog.Verifier textVerifier=null;

    public void setVerifier(TextDialog.Verifier foo) {
    	textVerifier = foo;
    }
    
    public void initiateSimpleTextDialog() {
		String present = getFieldText();
		textDialog.popUp(GBL.theFrame,present,textVerifier,options,
				(td,cmd) -> processSelection(td,cmd));
    }

    // ProcessSelection will be invoked for legal terminations
     TextDialog.ProcessSelection userProcessSelection = new TextDialog.ProcessSelection() {
	     public boolean shouldTerminate(TextDialog td,String cmd) {return true;}
    };
    
    public void setProcessSelection(TextDialog.ProcessSelection ps) {
    	userProcessSelection=ps;
    }
    
    boolean processSelection (TextDialog td,String s) {
    	// The user hook decides whether this command ends the dialog. The default ends it on every
    	// command.
    	boolean end = userProcessSelection.shouldTerminate(td,s);
    	if(end)concludeSimpleTextDialog(s);
    	return end;
    }
    
    public void concludeSimpleTextDialog(String cmd) {
    	String value = cmd;
    	// "done" and "cancel" both take the dialog's text. Any other command, such as a chosen
    	// option, is used as the value itself. Callbacks always run, even when nothing changed.
    	if (value.equals("done"))value = textDialog.getText();
    	else if (value.equals("cancel"))value = textDialog.getText();

    	setFieldText(value);
    	update(value,false);
    	executeCallBacks();
    }

    /**
     * Add an option to the list of choices.  Inclusion of options is taken to
     * signal that the popup menu is desired.
     * @param items
     */
    public void addOption(String... items) {
    	for (String item : items) {
    		// Duplicates are skipped, so the options keep their first-added order without repeats.
    		if (options.indexOf(item)<0)options.add(item);
    	}
    }
    
    public boolean optionOK(Object s) {
    	return options.contains(s);
    }
    
    public String getFieldText() {
    	String rval = field.getValue();
    	return rval;
    }
    
    public String firstLine(String txt) {
    	String [] parts = txt.split("\n");
    	// A split never gives an empty array for non-empty text. The "//empty" branch is hit only
    	// when the text is just newlines, since "".split gives one empty part. A leading "//" is
    	// stripped, so "//Note\nx" shows "Note".
    	if (parts.length==0) return "//empty";
    	else if (parts[0].startsWith("//")) return parts[0].substring(2);
    	else return parts[0];

    }
    
    public void forceFieldText(String txt) {
        	field.setValue(txt);
        	update(txt,false);
    }

    
    public void setFieldText(String txt) {
    	field.setValue(txt);
    	update(txt,false);
    	setDisplayValue(txt);
    }
    
    public void setDisplayValue(String txt) {
    	if (labelIsJustFirstLine) {
    		field.setDisplayValue(firstLine(txt));
    	}
    	// File params show only the file name in 15 characters, for example "/a/b/z.s1p" shows
    	// "z.s1p". This replaces any first-line display.
    	if (1 == subType) {
    		field.setNumChars(15);
    		String name = new File(txt).getName();
    		field.setDisplayValue(name);
    	}
    }
    
    Font requestedFont=null;
    
    @Override
    public void setFont(Font f) {
    	requestedFont = f;
    	super.setFont(f);
    	field.setFont(f);
    }


    
    @Override
    public void layOut() {
    	super.layOut();
    	field.setLocation(super.getFieldLocation());
    	field.setSize(super.getFieldSize());   	
    }

    public boolean checkAndAction(boolean autoConfirm) {
		String newValue=getFieldText();
		boolean forceCallBack = false;
		if (!autoConfirm) {
			if (subType==0) {
				newValue = SCDialogs.simpleTextUpdate(getLabelText(),getFieldText());
			}
			else if (subType==1) {
				String name = getFieldText();
				if (name.equalsIgnoreCase("<none>")) name = GBL.thePreferencesMenu.getLastImpedanceFileName();
				if (fileChooserTitle==null) fileChooserTitle = MyFileChooser.title("Choose Impedance File for "+getPath());
				newValue = SCDialogs.newReadFileChooser(fileChooserTitle,name,getLabelText());
			} 
			else if (subType == 2) {
				if (fileChooserTitle==null) fileChooserTitle = MyFileChooser.title("Choose where to Save "+getPath());
				newValue = SCDialogs.newSaveFileChooser(fileChooserTitle,getFieldText(),"");
				forceCallBack = true;
			}
			else if (subType==7) {
				if (fileChooserTitle==null) fileChooserTitle = MyFileChooser.title("Choose A File for "+getLabelText());
				newValue = SCDialogs.newReadFileChooser(fileChooserTitle,getFieldText(),getPath());
				// For subtype 7, a cancelled chooser keeps the current text. A chosen file is
				// tinted white or pink by loadFileVerifier, which accepts everything unless
				// replaced.
				if (newValue==null) newValue=asText();
				else if (loadFileVerifier.f(newValue)) field.setFillColor(Color.WHITE);
				else field.setFillColor(Color.PINK);
			} 
			else if (subType == 3) {
				if (fileChooserTitle==null) fileChooserTitle = MyFileChooser.title("Backing File for "+getPath());
				newValue = SCDialogs.newBackingFileChooser(fileChooserTitle,getFieldText(),getLabelText(),false);
				forceCallBack = true;
			}
			else if (subType == 4) {
			    Object [] foo = getOptionsRoutine.get();
			    ArrayList<String> choices = new ArrayList<String>();
			    for (Object o:foo) if (o instanceof String) choices.add((String) o); 
			    newValue = SCDialogs.listSelection(getFieldText(),choices);
			}
			else newValue=null;
		}

		// A null from a chooser or dialog means the user cancelled, or the subtype has no
		// interactive action. The value is left alone, yet true is still returned.
		if (newValue ==null) return true;
		
		boolean unChanged = asText().equals(newValue);
		update(newValue,true);
		// If the update didnt justify a recalc because the value
		// hadnt changed, then trigger it directly
		if (unChanged && forceCallBack) {
			executeCallBacks();
		}
		setFieldText(newValue);
		FocusForum.grabFocus("SCTextParam",field);
	
		return true;
    }
	
	 BOfS loadFileVerifier = s->true;
    public void setLoadFileVerifier(BOfS lfv) {loadFileVerifier = lfv;}


    //=====================================================
    //ActionListener
    //=====================================================

    
	@Override
	public void weakActionPerformed(Object t, ActionEvent e) {
		checkAndAction(false);
	}

    public void setF(boolean fill){
    	if (field != null) field.setF(fill);
    }

    /**
     * By setting the tuneable, then this field can be tied to tune
     */
    @Override
    public boolean setTune(String s) {
    	// Tuning drives the generator's frequency from the real part of s. Other subtypes only log
    	// and still return true.
    	if (subType==1)
        GBL.theGenerator.tuneMHz(Complex.valueOf(s).real());
        else S.e("SCTextparam tune stub called");
    	return true;
    }
    
    public void buttonLabelFirstLineOnly(boolean only) {
    	if (labelIsJustFirstLine != only) {
    		labelIsJustFirstLine = only;
    		// Re-setting the same text redraws the label in the new mode.
    		setFieldText(getFieldText()); // refresh display
    	}
    }
    
    @Override
    public String getSaveText(){return getFieldText();}
    
    /**
     * This is one case were component size has an impact on the saved model.
     * So I need to save the size
     */
    public String toXMLLike() {
    	String rval="";
    	Dimension size = null;
    	XY relativeLocated = null;
    	if (textDialog != null) {
    		size = textDialog.sizedTo;
    		relativeLocated = textDialog.relativeLocatedTo;
    	}
    	
    	// Only the dialog's size and relative position are saved. The button value is saved
    	// separately through getSaveText.
    	if (!XMLLike.unInteresting("SCTextParamLocation") ) {
    		if (size != null)rval += XMLLike.encapsulate("w", size.width)+
    				XMLLike.encapsulate("h", size.height);
    		if (relativeLocated != null) rval += XMLLike.encapsulate("relx", relativeLocated.x) +
    				XMLLike.encapsulate("rely", relativeLocated.y);
    	}
    	return rval;
    }
    
   public void fromXMLLike(XMLLike xmlLike) {
	   	int relx = 0;
		int rely = 0;
		int h = 0;
		int w = 0;
		// Entities are read in any order until an unknown one appears. "x" and "y" are consumed
		// and dropped.
		for(;;) {
		    if (xmlLike.takeEntityIf("x")) continue;
		    if (xmlLike.takeEntityIf("y")) continue;
		    if (xmlLike.takeEntityIf("relx")) {
		    	relx = (int) xmlLike.getDouble();
		    	continue;
		    }
		    if (xmlLike.takeEntityIf("rely")) {
		    	rely = (int) xmlLike.getDouble();
		    	continue;
		    }
		    if (xmlLike.takeEntityIf("w")) {
		    	w = (int) xmlLike.getDouble();
		    	continue;
		    }
		    if (xmlLike.takeEntityIf("h")) {
		    	h = (int) xmlLike.getDouble();
		    	continue;
		    }
		    break;
		}
		// Zero means absent, so a position or size of exactly 0 is never restored. Params with no
		// text dialog, meaning subtype 0 only, ignore these values.
		if (relx!=0||rely!=0) 		
			if (textDialog != null)	textDialog.presetLocation(relx,rely);
		if (w!=0||h!=0) 		
			if (textDialog != null)	textDialog.presetSize(w,h);
		
    }
    
    @Override
    public void whenDeleted() {
    	if (textDialog != null) {
    		textDialog.whenDeleted();
    		textDialog=null;
    	}
    	// This assumes listListener and listDialog are set together by the old list popup.
    	if (listDialog != null) listDialog.removeMouseListener(mouseListener);
    	mouseListener = null;
    	if (listWindowListener != null) listDialog.removeWindowListener(listWindowListener);
    	listWindowListener = null;
    	if (listDialog!= null) listDialog.dispose();
    	listDialog = null;
    }
    
    @Override
    public String getCharacterizer() {
    	String str = field.getDisplayValue();
    	return str;
    }
    
    public void setDialogTitle(String name) {
    	if (textDialog!= null)textDialog.setDialogTitle(name);
    }
    
    @Override
    public boolean willBeOK(String s){return true;}

    @Override
    public boolean execute(String s){return false;}

    @Override
    public void restoreText(String s) {
    	setFieldText(s);
    	super.restoreText(s);
    	executeCallBacks();
    }
    
    @Override
    public String asText() {return getFieldText();}

    @Override 
    public boolean  doTune(int clicks,double clickScale, double controlScale) {return false;}

    /**
     * Code which supports display of the list in a drop down list.  The using application
     * provides the collection of items which are offered user for selection: notably, the
     * getOptionsRoutine collects that list and gives it to optionArray.  The selected item
     * is selected from this collection and string is displayed
     *
     */
    class MyCellRenderer extends JLabel implements ListCellRenderer {

    	// This is the only method defined by ListCellRenderer.
    	// We just reconfigure the JLabel each time we're called.

    	public Component  getListCellRendererComponent(
    			JList list,
    			Object value, // value to display
    			int index, // cell index
    			boolean isSelected, // is the cell selected
    			boolean cellisFocusOwner) // the list and the cell have the focus
    	{
    		String s = value.toString();
    		String presentValue = field.getValue();
    		setText(s);
    		if (s.equals(presentValue)) {
    			setBackground(list.getSelectionBackground());
    			setForeground(list.getSelectionForeground());
    		} else {
    			setBackground(list.getBackground());
    			setForeground(list.getForeground());
    		}
    		setEnabled(list.isEnabled());
    		setFont(list.getFont());
    		setOpaque(true);
    		return this;
    	}
    }

    public boolean setToListSelection(Object val) {
    	// Only values in the static options list are accepted, so options from a custom
    	// getOptionsRoutine are not checked here.
    	int index = options.indexOf(val);
    	if (index < 0) return false;
    	// Ya gotta tell me tho call-back
    	update((String) val,true);
    	return true;
    }

    public boolean setToMenuSelection(String val) {
    	
    	// The menu is rebuilt from the routine at assignment time. Only String entries can match.
    	optionArray = getOptionsRoutine.get();
    	for (Object o : optionArray) {
    		if (o instanceof String) {
    			if (o.equals(val)) {
    				concludeListSelection(val);
    				return true;
    			}
    		}
    	}
    	return false;
    }

    public Object getOptions() {
    	AnArray rval = new AnArray();
    	// Each option is wrapped as a one-element row. Other subtypes yield an empty array.
    	if (subType==4) {
    		for (String s: options) {
    			rval.add(new Object [] {s});
    		}
    	} else if (subType==5) {
    		Object [] tmp = getOptionsRoutine.get();
    		
    		for (Object obj:tmp) {
    			Object []  ooo = new Object [1];
    			ooo[0]= obj.toString();
    			rval.add(ooo);
    		}
    	}
    	return rval;
    }
    
    @Override
    public Object set(Environment e, Object v) {
    	if (!(v instanceof String)) {
    		throw new BadAssign(srcTag,"Expected String value but got "+v);
    	}
    	String str = (String) v;
    	switch (subType) {
    	case 5:
    		if (!setToMenuSelection(str)) {
    			throw new BadAssign (srcTag,"Value not on menu");
    		}
    		break;
    	// This compares by reference, so only the literal empty string is rejected.
    	case 1: if (str == "") throw new BadAssign(srcTag,"empty string");
    		else update(str,true);
    	break;
    	case 4:
    		if (!setToListSelection(str)) {
    			throw new BadAssign (srcTag,"Value not in list");
    		}
    		break;
    	default: 
    		throw new BadAssign(srcTag,"Not a legal target (3)");
    	}
    	
    	return v;
    }
    

    @Override
    public Object get(Environment e) {

    	switch (subType) {
    	case 0:
    		return asText();
    	case 1:
    		// Subtype 1 returns the sweep param object rather than text. The other subtypes return
    		// the field string.
    		return sweepParam;
    	case 5:
    		return field.getValue();
    	case 4:
    		return field.getValue();
    	case 7:
    		return field.getValue();
    	default:
    		S.e("unsupported access to SCTextParam type "+subType);
    	}
    	return null;
    }

}
