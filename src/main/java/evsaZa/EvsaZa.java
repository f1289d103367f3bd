/*
 * A Swing panel for editing source text, with three stacked documents (errors, source, output) in
 * a ThreeSplitPane and up to two rows of buttons at the bottom. Interpreter output and errors
 * reach the documents through two MyPrintStream wrappers, whose change listeners reveal the
 * matching pane. Edits to the source clear stale output and errors and, after 250 ms of quiet,
 * send SOURCECHANGED to the owner's listener. Layout work goes through refactor, which debounces
 * calls to doRefactor. Fonts are the dialog font times fontScale, changed by the "+" and "-"
 * buttons.
 */
package evsaZa;

import jalnobex.GBL;
import jalnobex.PreferencesMenu;

import fonts.FontChangeListener;
import fonts.FontUtils;
import fonts.MyFonts;

import interfaces.FOfB;

import interp.Dictionary;
import interp.InputStream;
import interp.Token;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

import parameters.LoadSave;
import parameters.SmithButton;
import parameters.WeakActionListener;

import storage.Memory;

import universe.Universe;

import utilities.MyExecuteLater;
import utilities.PNGSupport;
import utilities.S;
import utilities.ThreeSplitPane;
import utilities.TourGuides;
import utilities.XMLLike;

public class EvsaZa extends JPanel implements FontChangeListener {
    /**
     * The string constants are button names and action commands; one-letter names become square
     * buttons, except "L" and "S", which are replaced by the load and save components when a
     * LoadSave handler is given.
     */
    public static final String LASTPREFIX = "<last>(";
    public static final String CLEARFORCOMPILE = "clearForCompile";
    public static final String SOURCECHANGED = "sourceChanged";
    public static final String VERIFIEDSTRING = "evsaZaVerified";
	public static final String INTERRUPTSTRING = "interrupt";
    public static final String COMMITSTRING = "commit";
    public static final String CLEARSTRING = "clear output";
    public static final String CLEARERROR = "clear error";
	public static final String CLOSESTRING = "close";
	public static final String LOADSTRING = "L";
	public static final String SAVESTRING = "S";
    Font font = PreferencesMenu.getDialogFont();
    double fontScale = 1.0;
    public double getFontScale() {
        return fontScale;
    }
    /**
     * Sets the scale outright; changeFontScale(1.0) then rebuilds the font without changing the
     * scale.
     */
    public void setFontScale(double d) {
        fontScale = d;
        changeFontScale(1.0);
    }
    /**
     * The scale is multiplicative. Example: a 12-point dialog font after one "+" gives fontScale
     * 1.05 and round(12.6) = 13 points.
     */
    void changeFontScale(double factor) {
        fontScale *= factor;
        int newSize = (int) Math.round(PreferencesMenu.getDialogFontSize()*fontScale);
        font = MyFonts.scale(newSize);
        refont();
    }
    
    @Override
	public void fontChanged(Font f, Object arg) {
        changeFontScale(1.0) ;
	}
    
    WeakActionListener buttonListener=null;
    /**
     * Defaults to a no-op so errorListener can call it whether or not the constructor received an
     * indicator.
     */
    FOfB setErrorIndication=(v)->{};

    /**
     * A marker type: layoutButtons pins trailing instances as squares at the right edge.
     */
    public static class SquareButton extends SmithButton {
		public SquareButton(String name) { super(name); }
    }
    public static JComponent makeLoadSaveButton(String name) {
    	JComponent rval = new SquareButton(name);
    	return rval;
    }
    
    ScrolledDocument errDocument;
    ScrolledDocument srcDocument;
    ScrolledDocument outDocument;
  
	public ThreeSplitPane three;

    JPanel optionsPanel;
    JPanel controlPanel;
    public MyPrintStream myStdout;
    MyPrintStream myStderr;
    Component inComponent;

	String title;
	public void setTitle(String name) {
		setName(name);
		title = name;
	}
    /**
     * Only opens the error pane, never closes it. When errors exist, it registers a closure with
     * Universe on each notification so that a global clear also empties and closes this panel.
     */
    ChangeListener errorListener = (e)->{ 
    	boolean someErrors = !myStderr.isEmpty();
    	
    	if (someErrors) {
    		three.setErrorVisibility(true);
    	}
    	setErrorIndication.f(someErrors);
        if (someErrors) {  
			Universe.addErrorToClear(
				() -> {
					clearErrors(); 
					closeErrorFrame();
				}
			);
        } 
        refactor();
    };
    ChangeListener stdoutListener = (e)->{ 
     	three.setOutputVisibility(true);
     	refactor();
    };
       ArrayList<ActionListener> actionListeners = new ArrayList<>();
     public void addActionListener(ActionListener al) {
    	 actionListeners.add(al);
     }
	LoadSave loadSave=null;
	static int count = 0;
    /**
     * loadSave must be set before layoutButtonPanel runs, since that method substitutes the load
     * and save components. Without an error indicator, the control row holds only close, copy and
     * the font buttons, whatever loadSave is.
     */
    public EvsaZa(String who,FOfB errorIndication,Component in,String name,
            WeakActionListener bListener,LoadSave loadSaveHandler,String[] buttonNames) {
		if (errorIndication!=null) setErrorIndication=errorIndication;
        this.loadSave = loadSaveHandler;
        setLayout(null);
        inComponent = in;
        setName(name);
        buttonListener = bListener;
        errDocument=new ScrolledDocument("errors");
        errDocument.setNormalColor(Color.RED);
        srcDocument=new ScrolledDocument(name);
        srcDocument.setMatchThings(true);
        outDocument=new ScrolledDocument("output");
        
        // The title is read through a supplier, so a later setTitle is reflected.
        outDocument.setWarnSize(()->title, 10000);
        optionsPanel = layoutButtonPanel("Options",bListener,buttonNames);
        String[] cmds;
        if (loadSave!=null) {
        	cmds = new String[] {  CLEARERROR, CLEARSTRING, COMMITSTRING, LOADSTRING, SAVESTRING, "C", "+", "-"};
        } else {
        	cmds = new String[] {  CLEARERROR, CLEARSTRING, COMMITSTRING, "C", "+", "-"};
        }
        if (errorIndication==null) {
        	cmds =  new String[] {  CLOSESTRING,"C", "+", "-" };
        }
        controlPanel = layoutButtonPanel("Control",controlListener, cmds);
        three = new ThreeSplitPane(); 
        add(three);
        three.setDocuments(errDocument,srcDocument,outDocument);
        three.setDividerFractions(
                0.3,0.7
        );
        if (optionsPanel!=null) add(optionsPanel);
        if (controlPanel!=null)add(controlPanel);
        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                refactor();
            }
        });
        srcDocument.addChangeListener(sawSourceChange);
        // Both streams are built after the split pane exists, because their overrides and
        // listeners use it.
        myStdout=new MyPrintStream("myStdout",null,outDocument) {
        	@Override
        	public void anvilClear() {
        		super.anvilClear();
        		refactor();
        	}
        }; myStdout.addChangeListener(stdoutListener);
        myStderr=new MyPrintStream("myStderr",null,errDocument)  {		
        	@Override
        	public void anvilClear() {
        		sawErrors=false;
        		super.anvilClear();
        		refactor();
        	}
        };
        // The error and output panes stay hidden until text first arrives.
        three.setErrorVisibility(false);
        three.setOutputVisibility(false);
        myStderr.addChangeListener(errorListener);
      
        refont();
        doRefactor();
        FontUtils.addFontChangeListener(this, null);
    }
    /**
     * A single-shot 250 ms timer restarted on every edit, so SOURCECHANGED is sent only once
     * typing has paused.
     */
    LowPass monitorChange = new LowPass(250,(e)->{
        if (buttonListener!=null)buttonListener.weakActionPerformed(null,
                new ActionEvent(this,1,EvsaZa.SOURCECHANGED));
    });
    /**
     * Clearing is deferred through MyExecuteLater; restarting monitorChange postpones the
     * notification to the owner.
     */
    ChangeListener sawSourceChange = (e)-> MyExecuteLater.later(
    		"EvsaZa_sourceChange",()-> {
		clearOutput();
		clearErrors();
		monitorChange.restart();
    });
	public void fontChangedTo(Font f) {
		changeFontScale(1.0);
	}
	Container enclosingFrame() {
		Container comp=(Container) inComponent;
		return comp;
	}
	/**
	 * Dispatches on the button's component name. "C" copies an image of the enclosing component to
	 * the clipboard; "+" and "-" scale by 21/20 and 20/21, which undo each other.
	 */
	WeakActionListener singleLetterAction = (x,e)->{
        Component source = (Component) e.getSource();
        String cmdName = source.getName();
        if ("C".equals(cmdName)) {
        	GBL.theClipboard.setContents(PNGSupport.captureImage(enclosingFrame()));
        } else if ("+".equals(cmdName)) {
            changeFontScale(21.0/20);
        } else if ("-".equals(cmdName)) {
            changeFontScale(20.0/21);
        }
	};
    /**
     * Returns null for an empty name list, which is why callers check the panels for null. Only
     * multi-letter buttons use the given listener.
     */
    JPanel layoutButtonPanel(String panelName,WeakActionListener listener,String...names) {
		if (names.length==0) {
			return null;
		}
		JPanel panel = new JPanel();
		panel.setName(panelName);
		panel.setLayout(null);
		for (String name : names) {
            SmithButton btn = null;
			JComponent comp = null;
			if (name.equals(LOADSTRING)&&loadSave!=null) { 
				
				comp = loadSave.getLoadComponent();
			} else
			if (name.equals(SAVESTRING)&&loadSave!=null) {
				comp = loadSave.getSaveComponent();
			} else
			if (name.length()==1) {
				btn = new SquareButton(name);
				btn.addActionListener(singleLetterAction);
				comp = (JComponent)btn;
			} else {
				btn = new SmithButton(name);
				btn.addActionListener(listener);
				comp = (JComponent)btn;
			}
			panel.add(comp);
		}
		panel.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				layoutButtons(panel);
			}
		});
		panel.setBackground(Color.WHITE);
		return panel;
	}
	/**
	 * Trailing square buttons are placed right to left, each panel height minus 4 pixels wide. The
	 * rest share the remaining width: one button sits at the right with width four times the panel
	 * height; two sit at the edges, each at most half the space; more get equal slots. Example:
	 * 338 usable pixels and 4 buttons give slots starting at 0, 84, 169 and 253.
	 */
	void layoutButtons(JPanel panel) {
		Component[]comps=panel.getComponents();
		
		int num = comps.length;
		if (comps.length==0) {
			return;
		}
		int margin=2;
        int btnH = panel.getHeight() -margin-margin;
		int btnW  = panel.getHeight()*4;
		int rightSide = panel.getWidth();
		while (num>0&&comps[num-1] instanceof SquareButton) {
			--num;
			comps[num].setSize(btnH,btnH);
			comps[num].setLocation(rightSide-btnH,margin);
			rightSide -= btnH;
		}
		if (num==1) {
			comps[0].setSize(btnW,btnH);
			comps[0].setLocation(rightSide-btnW,margin);
			return;
		}
		if (num==2) {
            if (btnW>rightSide/2) {
                btnW = rightSide/2;
            }
			comps[0].setSize(btnW,btnH);
			comps[0].setLocation(margin,margin);
			comps[1].setSize(btnW,btnH);
			comps[1].setLocation(rightSide-btnW-margin,margin);
			return;
		}
		for (int i=0;i<num;++i) {
			int left = (rightSide-margin)*i/num;
			int right = (rightSide-margin)*(i+1)/num;
			comps[i].setSize(right-left-margin,btnH);
			comps[i].setLocation(left+margin,margin);
		}
	}
    public static final boolean SHOWINSOURCE = true;
    boolean sawErrors = false;
    int sawOutputLines = 0;
	public void closeErrorFrame() {
    	sawErrors = false;
        three.setErrorVisibility(false);
        refactor();
    }
    public void closeOutputFrame() {
    	sawOutputLines = 0;
        refactor();
    }
    /**
     * Each command is tested on its own, and every added ActionListener then receives the event,
     * whatever the command.
     */
    WeakActionListener controlListener = (x,e) -> {
        String cmd = e.getActionCommand();
        if (INTERRUPTSTRING.equals(cmd)) {
        	Universe.abortAllUniverses();
        }
        if (COMMITSTRING.equals(cmd)&&buttonListener!=null) {
            buttonListener.weakActionPerformed(null,e);
        }
        if (CLEARSTRING.equals(cmd)) {
    		clearOutput();
        	closeOutputFrame();
        }
        if (CLEARERROR.equals(cmd)) {
            clearErrors();
        	closeErrorFrame();
            // Besides this panel, it asks Universe to clear errors globally.
            Universe.newClearErrors();
        }
		if (CLOSESTRING.equals(cmd)&&buttonListener!=null) {
			buttonListener.weakActionPerformed(null,new ActionEvent(
				this, 1,
				CLOSESTRING
			));
		}
		for (ActionListener al : actionListeners) {
			al.actionPerformed(e);
		}
    };
    double lastOutputLineCount = 0;
    double lastErrorLineCount = 0;
    /**
     * Calls to refactor within 250 ms of each other collapse into one doRefactor.
     */
    LowPass lowPassRefactor=new LowPass(250,(e)->doRefactor());
    public void refactor() {
        lowPassRefactor.restart();
    }
    /**
     * Stacks the control row at the bottom and the options row above it, and gives the split pane
     * the rest. Row height is 5/3 of the base dialog font size, not the scaled one; e.g. 12 points
     * gives 20 pixels.
     */
    void doRefactor() {
        int bottom=getHeight();
		int buttonHeight = PreferencesMenu.getDialogFont().getSize()*5/3;
		if (controlPanel!=null) {
            bottom -= buttonHeight;
            controlPanel.setLocation(0,bottom);
            controlPanel.setSize(getWidth(),buttonHeight);
		}
        if (optionsPanel!=null) {
            bottom -= buttonHeight;
            optionsPanel.setLocation(0,bottom);
            optionsPanel.setSize(getWidth(),buttonHeight);
        }
        three.setLocation(0,0);
		int w=getWidth();
		three.setSize(w, bottom);
    }
	@Override
	public void setVisible(boolean yes) {
		super.setVisible(yes);
		if (yes) {
			srcDocument.obtainFocus();		
		}
	}
    /**
     * Clamps to [0,1]; NaN fails both comparisons and becomes 0.5.
     */
    public double enforceFraction(double f) {
        if (f>1) f=1;
        if (f<0) f=0;
        if (Double.isNaN(f)) f=0.5;
        return f;
    }
    public void refont() {
        super.setFont(font);
        errDocument.setFont(font);
        srcDocument.setFont(font);
        outDocument.setFont(font);
        TourGuides.visitComponentAndChildren(optionsPanel,(c)->{
            c.setFont(font);
        	return false;
        });
        TourGuides.visitComponentAndChildren(controlPanel,(c)->{
            c.setFont(font);
        	return false;
        });
        refactor();
    }
    static S myS = new S();
    public void clearErrors() {
        myStderr.clear();
        srcDocument.clearErrors();
        refactor();
    }
    /**
     * The pane is hidden before the text is cleared.
     */
    public void clearOutput() {
    	three.setOutputVisibility(false);
    	myStdout.clear();
    }
    public void clearDialogFrames() {
        clearErrors();
    	clearOutput();
    }
    public MyPrintStream getStdout() {
        return myStdout;
    }
    public MyPrintStream getStderr() {
        return myStderr;
    }
  
    public String getSource() {
    	return srcDocument.safeGetText();
    }
	/**
	 * Replaces the source outright, dropping old error text, and asks the chart to update.
	 */
	public void jam(String s) {
		myStderr.clear();
		srcDocument.jam(s);
		GBL.updateChart("EvsaZaJam");
    }
    /**
     * Queued through MyExecuteLater, so the message, the pane and the highlight of the token's
     * span in the source change together later.
     */
    public void addError(Token t,String m,boolean showInSource) {
        MyExecuteLater.later("EvsaZa_addError",()->{
            myStderr.println(m);
            three.setErrorVisibility(true);
            if (showInSource) {
                srcDocument.showAsError(t.getStart(),t.getEnd());
            }
            refactor();
        });
    }
    /**
     * Exposes the two streams to the interpreter as memories named "stdout" and "stderr".
     */
    public Dictionary ioDictionary() {
    	Dictionary rval = new Dictionary();
    	rval.add(
                new Memory(new Token("stdout"),myStdout,true)
        		);
    	rval.add(
	        new Memory(new Token("stderr"),myStderr,true)
			);
		return rval;
    }
	/**
	 * Scan errors from the stream go to addError and are always highlighted in the source.
	 */
	public InputStream getInputStream(boolean clrErr) {
		String source = srcDocument.safeGetText();
		InputStream inputStream = new InputStream(getName(),source,(tok,msg) -> addError(tok,msg,SHOWINSOURCE));
		return inputStream;
	}
    public boolean hasSelection() {
        return srcDocument.hasSelection();
    }
    public void replaceSelection(String str) {
        srcDocument.replaceSelection(str);
    }
    /**
     * Skips jam when the text is unchanged, so error output is not cleared without need.
     */
    public void setSource(String src) {
        String currentSource = getSource();
        if (currentSource.equals(src)) {
            return;
        }
        this.jam(src);
    }
    public void whenDeleted() {
    	for (Component comp : this.getComponents()) {
    		remove(comp);
    	}
    	errDocument.whenDeleted();
    	srcDocument.whenDeleted();
    	outDocument.whenDeleted();
    }
	/**
	 * Routed through controlListener so that both the owner and any added listeners see the close.
	 */
	public void closing() {
		controlListener.weakActionPerformed(null,new ActionEvent(this,1,CLOSESTRING));
	}
	public final String tag = "EvsaZa";
	/**
	 * Returns false without consuming anything if the tag is missing; inner entities the split
	 * pane does not accept are discarded.
	 */
	public boolean fromXMLLike(XMLLike xmlLike) {
		if (!xmlLike.takeTagIf(tag)) {
			return false;
		}
		while (xmlLike.continueUntilEnd(tag)) {
			if (three.fromXMLLike(xmlLike)) {   
 			} else {
				xmlLike.discardEntity();
			}
		}
		return true;
	}
	/**
	 * Only the split pane state is saved.
	 */
	public String toXMLLike() {
		String rval = "";
		rval = rval +three.toXMLLike();
		
		rval = XMLLike.encapsulate(tag,rval);
		return rval;
	}

}
