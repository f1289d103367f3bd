package parameters;

import jalnobex.GBL;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JOptionPane;

import myFileChooser.MyFileChooser;

public class SCDialogs {
	public final static int SIMPLETEXT = 0;
	public final static int IMPEDANCEFILE = 1;
	public final static int SAVEFILE = 2;
	public final static int BACKINGFILE = 3;
	public final static int LISTSELECTION = 4;
	public final static int MENUSELECTION = 5;
	public final static int LOADFILE = 7;
	
static public String simpleTextUpdate(String name, String presentVal) {
	// JOptionPane returns null when the dialog is cancelled.
	String s = (String)JOptionPane.showInputDialog(GBL.theFrame,null,name,JOptionPane.PLAIN_MESSAGE,null,null,presentVal);
			return s;
}

    public String returnNull() {
    	return "<none>";
    }
    public void dumpContainers(String prefix, Container cont) {
    	for (Component comp: cont.getComponents()) {
        	System.out.println(prefix+ "container:"+cont);
    		if (comp instanceof Container)
    			dumpContainers("    "+prefix,(Container)comp);
    	}
    }
	static public String newReadFileChooser(MyFileChooser.Title t, String oldName,String fieldName) {
		Object obj = MyFileChooser.showLoadDialog(t,oldName,"*","<none>");
		if (obj == null) return null;
		String name =  (String)obj;
		if (name.equals("<none>")) return name;
		File aFile = new File(name);
		// Only a readable file that is not a directory is accepted; otherwise the old name is
		// kept.
		if ((aFile == null) || !aFile.canRead() || aFile.isDirectory()) {
			GBL.doDialog("Can't open or can't read file");
			return oldName;
		}
		return aFile.getAbsolutePath();
	}
	
	static public String newBackingFileChooser(MyFileChooser.Title t, String oldName,String wasFieldName,boolean create) {
		Object obj = MyFileChooser.showLoadStoreDialog(t,oldName,"*","<none>");
		if (!(obj instanceof String)) return null;
		String name =  (String)obj;
		if (name.equals("<none>")) return name;
		File aFile = new File(name);
		// With create false the path is returned without any existence or permission checks.
		if (!create) return aFile.getPath();
		// A missing file is created empty so that the read/write checks below can pass.
		if (!aFile.exists()) {
			try {
				aFile.createNewFile();
			} catch (IOException e) {
				GBL.doDialog("Can't create file");
				return oldName;
			}
		}
		if ((aFile == null) || !aFile.canRead() || !aFile.canWrite() || aFile.isDirectory()) {
			GBL.doDialog("Can't open read/write file");
			return oldName;
		}
		return aFile.getPath();
	}
	
	static public String newSaveFileChooser(MyFileChooser.Title t, String oldName,String extension) {
		// "txt" becomes the filter "*.txt"; an empty extension is passed as an empty filter.
		if (!extension.equals(""))
			extension = "*."+extension;
		Object obj = MyFileChooser.showSaveDialog(t,oldName,extension,"<none>");
		if (!(obj instanceof String)) return null;
		String name =  (String)obj;
		if (name.equals("<none>")) return name;
		return name;
	}
	
	/**
	 * Returns the option after the one matching s, ignoring case, and wraps to the first; no match
	 * also gives the first option, and an empty list returns s. Example: options [a, b, c] with s
	 * "C" give "a".
	 */
	static public String listSelection(String s, ArrayList<String> options) {
		String rval = s;
		if (options.size() == 0) {
			return rval;
		}
		for (int i = 0; i < options.size();i++) {
			if (rval.equalsIgnoreCase(options.get(i))) {
				i++;i %=options.size();
				return options.get(i);
			}
		}
		return options.get(0);
	}
}
