package jalnobex;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import myFileChooser.MyFileChooser;

import parameters.Fitters;
import parameters.LineEditable;
import parameters.SCDialogs;
import parameters.SmithButton;
import parameters.WeakActionListener;

import utilities.XMLLike;

/**
 * Here we keep track of standard component values.
 */
public class StandardValues extends JComponent implements WeakActionListener, ActionListener {

	//*****************************************************
	// Group stuff
	//*****************************************************
	/**
	 * A group of standard values sharing a common menu item.
	 */
	/*
	 * Group is here:
	 * 
	 * When defined or read from data file
	 * contains the default list (and the file-name).
	 * 
	 * During program use a list may be edited
	 * but will be based on defaults.
	 * this is the "working" list
	 */
	class Group {

		/** the menu item (in the standard values menu).
		 * for this group.
		 */
		JMenuItem menuItem;
		/** the group name, also the menu item text
		 * 
		 */
		String name;
		/** the filename we, for physical reality
		 * are constituted by. 
		 */
		private String fileName="<none>";
		/** the default values administered to us */
		List<String> defaults;
		/** working values based on defaults and cahged in some way*/
		List<String> working;
		// these are tracked
		String previous;
		String next;
		String closest;

		/**
		 * 
		 * @param n nom de guerre
		 * @param def the default values
		 */
		public Group(String n,String[] def) {
			// The menu item must exist before setFileName below, which sets its text; this also
			// requires the standards menu to be built before any Group.
			this.menuItem=addToMenu(standards,n);
			this.name=n;
			this.setFileName("<none>");
			// Arrays.asList gives a fixed-size list backed by the array, so adding or removing
			// entries throws UnsupportedOperationException; only set() works.
			defaults=Arrays.asList(def);
			// The working list starts as the same object as defaults, so any in-place change to
			// working also changes the defaults.
			this.working=defaults;
		}

		/**
		 * Save group to xml
		 */
		public String toString() {

			// The group name is the entity tag, and fromXMLLike matches on exactly "resistors",
			// "capacitors" and "inductors". Renaming a group breaks reading saved files.
			String rval = XMLLike.encapsEscaped(name, fileName);
			return rval;
		}
		
		
		
		/**
		 * Two things going on here.
		 * Change the text of menu items.
		 * Remember the file name; not display it in dialogs */
		public void setFileName(String fname) {
			this.fileName=fname;
			// and don't bother to report <none>
			if ("<none>".equals(fname) ){
				menuItem.setText(name);
			} else {
				String nn="Close :"+fname;
				menuItem.setText(nn);
			}
		}
		
		/** Gimme name of file of provenence */
		public String getFileName() {
			return fileName;
		}

		/** true if cmd is the text of this group's menu item */
		public boolean isMenuItem(String cmd) {

			// This compares against the current item text, which setFileName changes.
			return cmd.equals(menuItem.getText());
		}
		
	} // end of Group class
	//**********************************************************************
	// Standard values stuff
	//**********************************************************************
	public JMenu standards;
	public Group resistors;
	public Group capacitors;
	public Group inductors;

	SmithButton nextStandard;
	SmithButton prevStandard;
	SmithButton closestStandard;

	

	public JMenu getMenu(){
		return standards;
	}

	/**
	 * Construct standard values stuff.
	 */
	public StandardValues() {

		// This must come before the groups, whose constructors add their items to this menu.
		standards = new JMenu("standards");

		resistors=new Group("resistors",standardResistorValues);
		capacitors=new Group("capacitors",standardCapacitorValues);
		inductors=new Group("inductors",standardInductorValues);

		nextStandard = new SmithButton("next");
		nextStandard.setF(false);
		nextStandard.addActionListener(this);
		add(nextStandard);

		prevStandard = new SmithButton("prev");
		prevStandard.setF(false);
		prevStandard.addActionListener(this);
		add(prevStandard);

		closestStandard = new SmithButton("closest");
		closestStandard.setF(false);
		closestStandard.addActionListener(this);
		add(closestStandard);

		nextStandard.setRepeat(true);
		closestStandard.setRepeat(true);
		prevStandard.setRepeat(true);

		// Called once at construction; later sizes are handled by the listener below.
		resize();
		
		
		
		this.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				StandardValues.this.resize();
			}
		});

	}

	
	
	//***************************************************
	// serialize
	//***************************************************
	/**
	 * This is where we implement the stringify side of serialzation
	 */
	public String toString() {

		// Groups are written in this fixed order, but fromXMLLike accepts them in any order.
		String rval = XMLLike.encapsulate("STANDARDS",
				resistors+"\n\t\t"+
				capacitors+"\n\t\t"+
				inductors
				);
		return rval;
	}
	/**
	 * This is where we implement the parse side of serializatio
	 * @param xmlLike
	 */
	public void fromXMLLike(XMLLike xmlLike) {

		while(xmlLike.continueUntilEnd("STANDARDS")){
			if (xmlLike.takeEntityIf("resistors")){
				String nn=xmlLike.getEscapedTextString();
				readStandardValues(resistors, nn);
				continue;
			}
			if (xmlLike.takeEntityIf("capacitors")){
				String nn=xmlLike.getEscapedTextString();
				readStandardValues(capacitors, nn);
				
				continue;
			}
			if (xmlLike.takeEntityIf("inductors")){
				String nn=xmlLike.getEscapedTextString();
				readStandardValues(inductors, nn);
				
				continue;
			}
			// Any entity other than the three group names inside STANDARDS is rejected.
			xmlLike.exception("expectd a standard");
		} // endof standards loop
	}
	
	
	
	///////////////////////////////////////////////////////////////////
	// Standard Stuff
	///////////////////////////////////////////////////////////////////
	
	public void resize() {
		// A 6x1 grid with each button two cells wide: prev in cells 0-1, closest in 2-3, next in
		// 4-5.
		Dimension gridSize = new Dimension(6,1);
		Fitters.placeAtInGrid(prevStandard,0.0,0,gridSize, this.getSize(),2.0,1);
		Fitters.placeAtInGrid(closestStandard,2.0,0,gridSize, this.getSize(),2.0,1);
		Fitters.placeAtInGrid(nextStandard,4.0,0,gridSize, this.getSize(),2.0,1);
	}

	public JMenuItem addToMenu(JMenu menu,String name){
		JMenuItem item=MainMenu.addToMenu(menu,name, this);
		return item;
	}
	/**
	 * allows for blank lines and comment endingson lines
	 * @param br
	 * @return an array of strings of what was parsed and assumed to be doubles
	 */
	private List<String> doRead(BufferedReader br) {
		List<String> rval = new ArrayList<String>();

		String line;
		int lineNumber=0;
		try {
			while ((line = br.readLine()) != null) {
				lineNumber++;
				// strip off aCOMMENT
				int index=line.indexOf("//");
				if(index >= 0){
					line = line.substring(0,index);
				}
				// Commas and any whitespace both separate values. Runs of separators give empty
				// tokens, which are skipped below. For example, "1.0k, 2.2k  // E24" yields "1.0k"
				// and "2.2k".
				String[] parts=line.split("[,\\s]");
				for (String part: parts){
					if (part.equals("")) {
						continue;
					}

					// A token that does not parse is reported with its line number and dropped;
					// the rest of the line is still read.
					Double value = SCMath.unsafeEngToDouble(part);
					if (value == null) {
						GBL.doDialog("WARNING line #:"+lineNumber
								+" Can't parse value:"+line);
					}else {
						// The original text is kept, not the parsed double, so the engineering
						// suffix survives for display and for setTune.
						rval.add(part);
					}
				}
			}
		} catch (IOException e) {
		}
		// An IOException mid-file returns what was read so far. An empty file gives an empty
		// working list.
		return rval;
	}



	SCDialogs theDialogs = new SCDialogs();



	public void readStandardValues( Group grp,String newName) {
		if (newName == null) {
			
			// A null name means ask the user. The chooser is seeded with the group's current file
			// name.
			newName=SCDialogs.newReadFileChooser(MyFileChooser.title("standard values"), grp.name, grp.getFileName());
		}

		// A cancelled chooser leaves the group unchanged and does not update the chart.
		if (newName == null) {
			return;
		}
		// The file name is set before reading, so a failed read must overwrite it afterwards.
		grp.setFileName(newName);
		if (newName.equals("<none>") 
				|| newName.equals("<null>")) {
			grp.setFileName(newName);
			grp.working=grp.defaults;

		}else {
			File file = new File(grp.getFileName());

			try {
				BufferedReader input = new BufferedReader(
						new FileReader(file));
				List<String> values = doRead(input);
				grp.working=values;
			} catch (IOException e) {
				GBL.doDialog("Can't read file:"+grp.getFileName());
				grp.working=grp.defaults;
				// After a failed read the group is on defaults, but its item shows "Close
				// :<null>".
				grp.setFileName("<null>");
			}
		}


		GBL.updateChart("Standard Values readValues");
	}

	public void printStandardValues(List<String> values) {
		System.out.println("Standard Values:");
		for (String s: values){
			System.out.println("\t"+s);
		}

	}

	public void actionPerformed(ActionEvent e) {

		weakActionPerformed(null,e);
	}
	public void weakActionPerformed(Object t,ActionEvent e) {

		String cmd=e.getActionCommand();
		if (cmd==null) {
			return;
		}
		// ok we have a command to do something with a standard value.
		// what kind? select the correct standard list
		//
		// but first one of these selected?
		if (capacitors.isMenuItem(cmd)) {
			// Revert checks run before chooser checks. With no file loaded, the item text equals
			// the name, so both fire: defaults are restored and then the chooser opens. With a
			// file loaded, only the revert fires.
			readStandardValues( capacitors,"<none>");
		}
		if (inductors.isMenuItem(cmd)) {
			readStandardValues( inductors,"<none>");
		}
		if (resistors.isMenuItem(cmd)) {
			readStandardValues( resistors,"<none>");
		}
		// Any newly selected from chooser
		if (capacitors.name.equals(cmd)) {
			readStandardValues( capacitors,null);
		}
		if (inductors.name.equals(cmd)) {
			readStandardValues( inductors,null);
		}
		if (resistors.name.equals(cmd)) {
			readStandardValues( resistors,null);
		}
		// Menu commands fall through to here too. The tune is changed only when the source is one
		// of the three buttons.
		LineEditable param = GBL.theController.findFocused();
		if (param == null) {
			return;
		}
		// which kind of standard?
		// tune types: 1 capacitance, 2 inductance, 3 resistance
		Group grp;
		int type = param.getTuneType();
		if (type == 1) {
			grp=capacitors;
		} else if (type == 2) {
			grp=inductors;
		} else if (type == 3) {
			grp=resistors;
		} else {
			GBL.doDialog("No Standard Values available");
			return;
		}
		// it is where we are going to go for the next closest largeer value
		// and it is where we store the closest value.
		// it is where we are going to go  for the closest  smaller value
		Object src = e.getSource();
		// Neighbours are recomputed from the field's current text on every press, so nothing
		// carries over between presses.
		findOptions(grp,param);
		// what to do.
		if (src == nextStandard) {
			// "next" and "prev" are neighbours of the closest standard, not of the present value.
			// From 4.6k the closest is 4.7k, so next gives 5.1k, skipping 4.7k.
			param.setTune(grp.next);
		}
		if (src == prevStandard) {
			param.setTune(grp.previous);
		}
		if (src == closestStandard) {
			param.setTune(grp.closest);
		}
	}

	/**
	 * @param grp
	 * @param param
	 */
	public void findOptions(Group grp, LineEditable param) {
		String presentString = param.getTextComponent().getText();
		// The present value is read from the field's text, not from a stored number.
		double present = SCMath.engToDouble(presentString);

		// find closest
		grp.closest = "1e99";
		// A strict comparison below means a tie keeps the earlier entry. With an empty list,
		// closest stays "1e99", and previous and next fall back to it too.
		double distance = 1e99;
		// search all standard values to find the closest

		for (String s : grp.working) {
			
			double val = SCMath.engToDouble(s);

			if (Math.abs(val - present) < distance) {
				distance = Math.abs(val - present);
				grp.closest = s; // found closer
			}
		}
		// These strings are sentinels, detected by string equality after the scan. The list need
		// not be sorted, since both scans visit every entry. Example: present 4.4k gives closest
		// 4.3k, previous 3.9k, next 4.7k.
		grp.previous="1e-99";
		grp.next="1e99";
		// find standard values before and after that closest
		for (String s : grp.working) {
			
			double val = SCMath.engToDouble(s);

			// the previous value is largest val < closest
			if ((val < SCMath.engToDouble(grp.closest))
					&& SCMath.engToDouble(grp.previous) < val) {
				grp.previous = s;
			}
			// The next is smallest bigger than closest
			if ((val > SCMath.engToDouble(grp.closest))
					&& SCMath.engToDouble(grp.next) > val) {
				grp.next = s;
			}
		}
		// if no previous still sentinel then no previous; set to closest
		if (grp.previous.equals("1e-99")){
			// At either end of the list the missing neighbour becomes the closest value, so for
			// example next from 910M stays at 910M.
			grp.previous = grp.closest;
		}
		if (grp.next.equals("1e99")){
			grp.next = grp.closest;
		}
	}

/**
 * These are factory defaults; a way to get started.
 */

	static String[] standardResistorValues = { "0.10", "0.11", "0.12",
			"0.13", "0.15", "0.16", "0.18", "0.20", "0.22", "0.24", "0.27",
			"0.30", "0.33", "0.36", "0.39", "0.43", "0.47", "0.51", "0.56",
			"0.62", "0.68", "0.75", "0.82", "0.91", "1.0", "1.1", "1.2",
			"1.3", "1.5", "1.6", "1.8", "2.0", "2.2", "2.4", "2.7", "3.0",
			"3.3", "3.6", "3.9", "4.3", "4.7", "5.1", "5.6", "6.2", "6.8",
			"7.5", "8.2", "9.1", "10", "11", "12", "13", "15", "16", "18",
			"20", "22", "24", "27", "30", "33", "36", "39", "43", "47", "51",
			"56", "62", "68", "75", "82", "91", "100", "110", "120", "130",
			"150", "160", "180", "200", "220", "240", "270", "300", "330",
			"360", "390", "430", "470", "510", "560", "620", "680", "750",
			"820", "910", "1.0k", "1.1k", "1.2k", "1.3k", "1.5k", "1.6k",
			"1.8k", "2.0k", "2.2k", "2.4k", "2.7k", "3.0k", "3.3k", "3.6k",
			"3.9k", "4.3k", "4.7k", "5.1k", "5.6k", "6.2k", "6.8k", "7.5k",
			"8.2k", "9.1k", "10k", "11k", "12k", "13k", "15k", "16k", "18k",
			"20k", "22k", "24k", "27k", "30k", "33k", "36k", "39k", "43k",
			"47k", "51k", "56k", "62k", "68k", "75k", "82k", "91k", "100k",
			"110k", "120k", "130k", "150k", "160k", "180k", "200k", "220k",
			"240k", "270k", "300k", "330k", "360k", "390k", "430k", "470k",
			"510k", "560k", "620k", "680k", "750k", "820k", "910k", "1.0M",
			"1.1M", "1.2M", "1.3M", "1.5M", "1.6M", "1.8M", "2.0M", "2.2M",
			"2.4M", "2.7M", "3.0M", "3.3M", "3.6M", "3.9M", "4.3M", "4.7M",
			"5.1M", "5.6M", "6.2M", "6.8M", "7.5M", "8.2M", "9.1M", "10M",
			"11M", "12M", "13M", "15M", "16M", "18M", "20M", "22M", "24M",
			"27M", "30M", "33M", "36M", "39M", "43M", "47M", "51M", "56M",
			"62M", "68M", "75M", "82M", "91M", "100M", "110M", "120M",
			"130M", "150M", "160M", "180M", "200M", "220M", "240M", "270M",
			"300M", "330M", "360M", "390M", "430M", "470M", "510M", "560M",
			"620M", "680M", "750M", "820M", "910M" };
	
	
	static String[] standardCapacitorValues = { "1.0p", "1.1p", "1.2p",
			"1.3p", "1.5p", "1.6p", "1.8p", "2.0p", "2.2p", "2.4p", "2.7p",
			"3.0p", "3.6p", "3.3p", "3.9p", "4.3p", "4.7p", "5.1p", "5.6p",
			"6.2p", "6.8p", "7.5p", "8.2p", "9.1p", "10p", "11p", "12p",
			"13p", "15p", "16p", "18p", "20p", "22p", "24p", "27p", "30p",
			"33p", "36p", "39p", "43p", "47p", "51p", "56p", "62p", "68p",
			"75p", "82p", "91p", "100p",

			"110p", "120p", "130p", "150p", "160p", "180p", "200p", "220p",
			"240p", "270p", "300p", "330p", "360p", "390p", "430p", "470p",
			"510p", "560p", "620p", "680p", "750p", "820p", "910p", "1000p",
			"1100p", "1200p", "1300p", "1500p", "1600p", "1800p", "2000p",
			"2200p", "2400p", "2700p", "3000p", "3300p", "3600p", "3900p",
			"4300p", "4700p", "5100p", "5600p", "6200p", "6800p", "7500p",
			"8200p", "9100p",

			"0.010u", "0.015u", "0.022u", "0.033u", "0.047u", "0.068u",
			"0.1u", "0.15u", "0.22u", "0.33u", "0.47u", "0.68u", "1.0u",
			"1.5u", "2.2u", "3.3u", "4.7u", "6.8u", "10u", "14u", "22u",
			"33u", "47u", "68u", "100u", "150u", "220u", "330u", "470u",
			"680u", "1.00m", "2.20m", "3.30m", "4.70m", "6.80m", "10.0m" };
	static String[] standardInductorValues = { "1.0n", "1.1n", "1.2n",
			"1.3n", "1.5n", "1.6n", "1.8n", "2.0n", "2.2n", "2.4n", "2.7n",
			"3.0n", "3.3n", "3.6n", "3.9n", "4.3n", "4.7n", "5.1n", "5.6n",
			"6.2n", "6.8n", "7.5n", "8.2n", "8.7n", "9.1n", "10n",
			"11n", "12n", "13n", "15n", "16n", "18n", "20n", "22n", "24n",
			"27n", "30n", "33n", "36n", "39n", "43n", "47n", "51n", "56n",
			"62n", "68n", "75n", "82n", "87n", "91n",

			"100n", "110n", "120n", "130n", "150n", "160n", "180n", "200n",
			"220n", "240n", "270n", "300n", "330n", "360n", "390n", "430n",
			"470n", "510n", "560n", "620n", "680n", "750n", "820n", "870n",
			"910n",

			"1.0u", "1.1u", "1.2u", "1.3u", "1.5u", "1.6u", "1.8u", "2.0u",
			"2.2u", "2.4u", "2.7u", "3.0u", "3.3u", "3.6u", "3.9u", "4.3u",
			"4.7u", "5.1u", "5.6u", "6.2u", "6.8u", "7.5u", "8.2u", "8.7u",
			"9.1u",

			"10u", "11u", "12u", "13u", "15u", "16u", "18u", "20u", "22u",
			"24u", "27u", "30u", "33u", "36u", "39u", "43u", "47u", "51u",
			"56u", "62u", "68u", "75u", "82u", "87u", "91u",

			"100u", "110u", "120u", "130u", "150u", "160u", "180u", "200u",
			"220u", "240u", "270u", "300u", "330u", "360u", "390u", "430u",
			"470u", "510u", "560u", "620u", "680u", "750u", "820u", "870u", 
			"910u",

			"1.0m", "1.1m", "1.2m", "1.3m", "1.5m", "1.6m", "1.8m", "2.0m",
			"2.2m", "2.4m", "2.7m", "3.0m", "3.3m", "3.6m", "3.9m", "4.3m",
			"4.7m", "5.1m", "5.6m", "6.2m", "6.8m", "7.5m", "8.2m", "8.7m", 
			"9.1m",

			"10m", "11m", "12m", "13m", "15m", "16m", "18m", "20m", "22m",
			"24m", "27m", "30m", "33m", "36m", "39m", "43m", "47m", "51m",
			"56m", "62m", "68m", "75m", "82m", "87m", "91m",

			"100m", "110m", "120m", "130m", "150m", "160m", "180m", "200m",
			"220m", "240m", "270m", "300m", "330m", "360m", "390m", "430m",
			"470m", "510m", "560m", "620m", "680m", "750m", "820m", "870m", 
			"910m" };
}
