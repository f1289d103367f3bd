/*
 * Pairs a load control with a save control. Each opens a file chooser, reads or writes a whole
 * text file, and passes the contents to, or takes them from, caller-supplied Load and
 * GetWhatToSave functions. A successful load or save records the path in newLastFile, which seeds
 * the next chooser and is reported through the optional SetTitle callback. toXMLLike and
 * fromXMLLike store and restore that path as a relative path and an absolute path. When an
 * orientation is given, both controls become children of this component and are placed in a grid
 * again on every resize.
 */
package parameters;

import jalnobex.FileStuff;
import jalnobex.SimNEC;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;

import myFileChooser.MyFileChooser;

import utilities.FileUtilities;
import utilities.S;
import utilities.WarningFrame;
import utilities.XMLLike;

public class LoadSave extends JComponent {
JComponent loadComponent;
JComponent saveComponent;
String newLastFile = "";
Boolean horizontal = false;
long lastModified;
boolean watching = false;
public void setWatch(boolean w) {
	watching = w;
}
 //----------------------------------------
public interface SetTitle {
	public void setTitle(String title);
}

SetTitle setTitle = null;
/**
 * Every accepted path goes through here, so the title callback and the watching flag stay in step
 * with newLastFile.
 */
void setLastFile(String s) {
	newLastFile = s;
	if (setTitle != null) setTitle.setTitle(s);
	setWatch(true);
}
//----------------------------------------------------------

public LoadSave(SetTitle titleSetter,Boolean h, JComponent loadButton, Load loadFunc, JComponent saveButton, GetWhatToSave saveFunc) {
	horizontal = h;
	setTitle = titleSetter;
	if (saveFunc != null) save = saveFunc;
	if (loadFunc != null) load = loadFunc;
	
	this.loadComponent = loadButton;
	this.saveComponent = saveButton;
	// With a null orientation the buttons are neither added nor laid out here, so the caller has
	// to place them.
	if (h != null) {
		this.add(loadButton);
		this.add(saveButton);
		this.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				Rectangle area = new Rectangle(0,0,LoadSave.this.getWidth(),LoadSave.this.getHeight());
				Dimension grid = new Dimension(2,2);
				// True puts load in column 0 and save in column 1 of a 2x2 grid; false stacks them
				// in rows 0 and 1.
				if (horizontal) {
				Fitters.placeAtInGrid(loadButton, 0, .0, grid, area,1d,2);
				Fitters.placeAtInGrid(saveButton, 1, .0, grid, area,1d,2);
				} else {
					Fitters.placeAtInGrid(loadButton, .0, 0., grid, area,2d,1);
					Fitters.placeAtInGrid(saveButton, .0, 1., grid, area,2d,1);

				}
			}
		});
	}
	// Precondition: each control must be a JButton or a SmithButton, because any other type is
	// cast to SmithButton.
	if (loadButton instanceof JButton) {
		((JButton)loadButton).addActionListener(loadAction);
	} else
		((SmithButton)loadButton).addActionListener(weakLoadAction);
    
	if (saveButton instanceof JButton)
		((JButton)saveButton).addActionListener(saveAction);
	else
		((SmithButton)saveButton).addActionListener(weakSaveAction);
}

public interface GetWhatToSave {
	public String f();
	}
public interface Load {
	public boolean f(String contents);
	}
/**
 * Used only when the constructor receives a null saveFunc.
 */
public GetWhatToSave save = ()->{
	return "dummy\nfile";
};

static S myS = new S();

ActionListener saveAction =(e)->{
    	// The chooser's result counts as a choice only when it is a String; anything else writes
    	// nothing.
    	Object what = MyFileChooser.showSaveDialog(MyFileChooser.title("Choose Save Location"),newLastFile,"*.txt");
    try {
        	if (what instanceof String) {
        		String saveStr = save.f();
        		// The path is recorded only if the write reports success; an exception from save.f
        		// or from writing raises a warning instead.
        		if (FileUtilities.writeEntireFile(new File((String)what), saveStr))
        			setLastFile((String)what);
        	}
    	} catch (Exception any) {
    		WarningFrame.addWarn("Save failed",true,"what");
    	}
};	
WeakActionListener weakSaveAction =(t,e)->{
	saveAction.actionPerformed(e);
};	
/**
 * Used when no loadFunc is given; it rejects all contents, so every load then counts as failed.
 */
public Load load = (String)->{ return false;};
ActionListener loadAction =(e)->{
    	Object what = MyFileChooser.showLoadDialog(MyFileChooser.title("File to Load"),newLastFile,"*");
    	// Starts true so that an exception while reading or loading leaves the attempt counted as
    	// failed.
    	boolean failed = true;
    	if (what instanceof String) {
    		try {
	    		String val = FileUtilities.readEntireFileToString(FileStuff.Errors.SILENT,new File((String)what));
	    		failed = !load.f(val);
	    		if (!failed)
	    			setLastFile((String)what);
    		} catch (Exception sigh) {}
    		WarningFrame.addWarn("Load failed, file:", failed, ""+what);
    	}
};	
WeakActionListener weakLoadAction =(t,e)->{
	loadAction.actionPerformed(e);
};	
public static final String LOADSAVE = "LOADSAVE";
public String toXMLLike() {
	String rval ="";
	// Stored relative here and turned back into an absolute path in fromXMLLike.
	String v = SimNEC.relativePath(newLastFile);
	rval += XMLLike.encapsEscaped("file", v);
	rval = XMLLike.encapsulate(LOADSAVE, rval);
	return rval;
}

public boolean fromXMLLike(XMLLike xmlLike) {
	// Entities other than "file" are discarded, so extra entries inside LOADSAVE are skipped;
	// restoring goes through setLastFile, which also sets the title and the watching flag.
	xmlLike.takeTagIf(LOADSAVE);
	while (xmlLike.continueUntilEnd(LOADSAVE)) {
		if (xmlLike.takeEntityIf("file")) {
			setLastFile(SimNEC.absolutePath(xmlLike.getEscapedTextString()));
		} else xmlLike.discardEntity();
	}
	return true;
}
public JComponent getLoadComponent() {
	return loadComponent;
	}

public JComponent getSaveComponent() {
	return saveComponent;
	}

public String getLastFile() {
	return newLastFile;
	}
}
