/*
 * Keeps a sorted map from library folder paths to an active flag, shows each path as a checkable
 * item in one Swing menu, and passes the active paths to ElementMenu. Entries come from the
 * subfolders of the locale's Examples/libraries, from a file chooser, and from a saved XML-like
 * form. Changes are followed by buildMenu to redraw and, in most cases, by inform to publish. One
 * shared instance from singleton() holds the map and the menu, and buildMenu draws nothing until
 * addMenuItems has supplied the menu.
 */
package AllaTor;

import jalnobex.ElementMenu;
import jalnobex.MainMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import myFileChooser.MyFileChooser;

import utilities.S;
import utilities.SimNECLocale;
import utilities.XMLLike;

public class AllaTor_2 {

	/**
	 * Outer tag name written by toXMLLike and read by fromXMLLike.
	 */
	public static final String LIBRARIES = "SimNECLibraries";

	/**
	 * Null until addMenuItemsWorker runs, and buildMenuWorker returns early while it is null.
	 */
	JMenu librariesMenu; //sole menu associated with all libraries
	
	/**
	 * Created on the first call to singleton(); every static entry point works on this instance.
	 */
	static AllaTor_2 only = null;
	public static AllaTor_2 singleton(){
		if(only==null) only = new AllaTor_2();
		return only;
	}
	
	/**Map of path,active status*/
	TreeMap<String,Boolean> libs = new TreeMap<>();

	/**
	 * Collects only the paths flagged true, in the map's sorted key order; inactive entries are
	 * left out of the list.
	 */
	void inform(){
		ArrayList<String> libraries = new ArrayList<>();
		for(String s : libs.keySet()){
			if(libs.get(s)) libraries.add(s);
		}
		ElementMenu.singleton().setLibraries(libraries);
	}
	
	static final S myS = new S();
	
	/**
	 * Writes an item's new selection into libs under the item's name, which buildMenuWorker set to
	 * the path. The comparison skips inform when the stored flag already matches, because
	 * stateChanged also fires for pressed or rollover changes that leave selection unchanged.
	 */
	ChangeListener buttonListener = new ChangeListener(){

		@Override
		public void stateChanged(ChangeEvent e) {
			Object src = e.getSource();
			if(src instanceof JRadioButtonMenuItem){
				JRadioButtonMenuItem item = (JRadioButtonMenuItem)src;
				String n = item.getName();
				if(item.isSelected()!=libs.get(n)){
					libs.put(n, item.isSelected());
					inform();
				}
			}
		}
		
	};

	
	
	
	
	  // add (false) libraries found in Examples/libraries
	public void findDefaultLibraries(){
  	  // Only direct subfolders are added, each as inactive, and a path already present is reset to
  	  // false; a missing folder adds nothing.
  	  String localPath = SimNECLocale.getLocalePathTo("Examples/libraries");
  	  File libDir = new File(localPath);
  	  if(libDir.isDirectory()){
  		  File[] contents = libDir.listFiles();
  		  for (File child : contents){
  			if(child.isDirectory()) libs.put(child.getPath(), false);
  		  }
  	  }
	}

	/**
	 * A cancelled dialog (null) or a path that does not exist changes nothing; otherwise the path
	 * is stored as active and the menu is redrawn.
	 */
	public ActionListener addAction = (ActionEvent e)->{
		Object rslt = MyFileChooser.showSelectFileOrFolderDialog(
				MyFileChooser.title("SelectLibrary"),
				SimNECLocale.getUserHome(),"");
		if(rslt == null) return;
		File f = new File((String)rslt);
		if(!f.exists()) return; //should inform user
		libs.put((String)rslt, true);
		buildMenu();
		inform();
	};

	ActionListener pruneAction = (ActionEvent e)->{
		// Inactive keys are gathered first and removed afterwards, because removing while
		// iterating the key set would throw ConcurrentModificationException.
		ArrayList<String> tmp  = new ArrayList<>();
		String pathToLibs = SimNECLocale.getLocalePathTo("libraries");
		for(String n : libs.keySet()){
			if(!libs.get(n)){
				// Unchecked entries under the locale's libraries path are kept; all other
				// unchecked entries are dropped.
				if(!n.startsWith(pathToLibs)) tmp.add(n);
			}
		}
		for(String n : tmp){
			libs.remove(n);
		}
		// Re-adds the default folders as unchecked entries so they stay listed.
		findDefaultLibraries();
		buildMenu();
	};

	
	/**
	 * Tag for one entry, holding the path as n and the flag as v.
	 */
	static final String LIB = "LIB";

	
	public static void addMenuItems(JMenu menu) {singleton().addMenuItemsWorker(menu);}
	
	public void addMenuItemsWorker(JMenu menu){
		librariesMenu = menu;
		buildMenu();
	}
	
	public static void buildMenu(){
		singleton().buildMenuWorker();
	}
	
	public static void clearMenu(){
		singleton().clearMenuWorker();
	}

	void clearMenuWorker(){
		ArrayList<String> tmp = new ArrayList<>(libs.keySet());
		for(String n : tmp){
			libs.remove(n);
		}
		buildMenu();
		inform();
	}
	
	/**
	 * Rebuilds from scratch: one item per path in sorted order, checked by its flag and named by
	 * its path so buttonListener can look it up. The blank separator and the forget action appear
	 * only when libs is non-empty, so an empty map shows just add.
	 */
	void buildMenuWorker(){
		if(librariesMenu==null) return;
		librariesMenu.removeAll();
		for(String lib : libs.keySet()){
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(lib, libs.get(lib));
			item.setName(lib);
			item.addChangeListener(buttonListener);
			item.setFont(MainMenu.safeMenuFont());
			librariesMenu.add(item);
		}
		if(libs.size()!=0){
			librariesMenu.add(new JMenuItem(""));
		}
		MainMenu.addToMenu(librariesMenu, "add", addAction);
		if(libs.size()!=0){
			MainMenu.addToMenu(librariesMenu,"forget UNCHECKED items", pruneAction);
		}
	}
	
	public String toXMLLike(){
		String rval = "";
		for(String lib : libs.keySet()){
			String tmp = "";
			tmp +=  XMLLike.encapsEscaped("n",lib);
			tmp += XMLLike.encapsulate("v",libs.get(lib).booleanValue());
			rval += XMLLike.encapsulate(LIB, tmp);
		}
		rval = XMLLike.encapsulate(LIBRARIES, rval);
		return rval;
	}
	
	public void fromXMLLike(XMLLike xmlLike){
		// Defaults are found first so that saved entries for the same paths overwrite their
		// default false flag.
		libs.clear();
		findDefaultLibraries(); //don't forget defaults
		xmlLike.takeTagIf(LIBRARIES);
		while(xmlLike.continueUntilEnd(LIBRARIES)){
			if(xmlLike.takeTagIf(LIB)){
				String n = null;
				Boolean v = null;
				while(xmlLike.continueUntilEnd(LIB)){
					if(xmlLike.takeEntityIf("n")) n = xmlLike.getEscapedTextString();
					else if(xmlLike.takeEntityIf("v")) v = xmlLike.getBoolean();
					else xmlLike.discardEntity();
				}
				// An entry lacking n or v, or whose path no longer exists on disk, is dropped.
				if(n!=null && v!=null && new File(n).exists()) libs.put(n, v); //add only if available
			}
			else xmlLike.discardEntity();
		}
		buildMenu();
		inform();
	}

}
