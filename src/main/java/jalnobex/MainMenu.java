/*
 * Builds the application's Swing menu bar and carries out what its items ask for. build(frame)
 * creates each menu and adds its items through the addToMenu overloads. Most items share
 * defaultListener, which hands the click to defaultAction; that method compares the action command
 * with the static label strings, so each label is also its command. The save and capture image
 * items go through getBufferedImage, and the running menu goes through runningListener, which sets
 * how many sweeps Driver allows. Menu items are kept in static fields that only exist after build
 * has run. Other helpers unpack bundled zip resources into locale directories and start another
 * application instance on macOS, Windows or Linux.
 */
package jalnobex;

import AllaTor.AllaTor_2;

import analyze.Driver;

import bands.BandMenu;

import ccs.CCSUtils;

import zalsanex.Dialog;

import fileArchive.FileArchive;

import fonts.MyFonts;

import interp.EvalPhase;
import interp.ICode;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import myFileChooser.MyFileChooser;

import renvaVex.RenvaVexDialog;

import nec2.NEC2PortalDialog;
import nec2.NECDisplay;
import nec2.NECRender;
import nec2.NECSource;
import nec2.Workforce;

import parameters.ButtonWorker;

import evbeBex.EvbeBexEnv;

import spreadSheet.SpreadSheetDialog;

import universe.Universe;

import utilities.FileUtilities;
import utilities.FocusForum;
import utilities.MouseEventContainer;
import utilities.MyDropTargetListener;
import utilities.MyExecuteLater;
import utilities.PDFSupport;
import utilities.PNGSupport;
import utilities.S;
import utilities.SatelliteDialog;
import utilities.SimNECLocale;
import utilities.WarningFrame;
import utilities.WeakMouseEventHandler;
import utilities.XY;
import utilities.ZipSupport;

public class MainMenu 
{
	/**
	 * Each label string below is both the text shown on an item and, because no action command is
	 * set, the command that defaultAction and getBufferedImage compare against. Renaming a label
	 * therefore changes which branch it triggers.
	 */
	static String SimNECString = "SimNEC";

	static String aboutString = "About SimNEC";
	
	static String quitString = "quit SimNEC";
	static String clearCircuitString = "new circuit";
	static String loadCircuitDescriptionString = "load circuit description";
	static String loadSpawned = "load circuit in new window";
	static String writePreferencesString = "write Preferences";
	
	static String saveMenuItemString = "save circuit description";
	static String zipMenuItemString = "zip up a directory";
	static String savePreferencesMenuItemString = "save circuit (along with Preferences)";
	static String writeS1PString = "write Touchstone .s1p file";
	
	static String writePlotFilesString = "write plot results files";
	static String writeS2PString = "write Standard Touchstone  .s2p file";
	static String saveTraceString = "save trace";
	static String addTraceString = "add trace";
	static String showNotesBoxString = "show Notes Block";
	static String showExtraInfoString = "show Extra Info";
	static String hideExtraInfoString = "hide Extra Info";
	
	static String showControllerString = "show tuning Controller";
	static String hideControllerString = "hide tuning Controller";
	static String hideNotesBoxString = "hide Notes Block";
	static String findNotesBoxString = "recover Notes Block!";
	static String repairPreferencesString = "repairPreferences";
	static String preferencesString = "preferences";
	static String standardOrderString = "backward circuit";
	static String legacyOrderString = "traditional circuit";
	static String setBandsString = "bands menu";
	static String zalsanexString = "ZALSANEX Connect";
	static String spreadSheetString = "Spread Sheet";
	static String renvaVexString = "renvaVex Connect";
	static String nec2PortalString = "NEC2 Portal Control";
	static String nec2ViewString = "NEC2 Display";
	static String tLinesReportString = "show transmission line internals";
	
	static String windowString = "SimNEC frame sans dialogs";
	static String screenString = "SimNEC frame with dialogs";
	static String circuitString = "circuit";
	static String smithChartString = "Smith chart";
	static String swrChartString = "SWR and/or gain charts";
	
	static String chartString = "charts As Shown";
	static String focusString = "frame of focus";
	static String CLEARNECQUEUE = "clear NEC Queue";
	
	static String viReportString = "voltages,powers,etc";
	static String webSiteString = "visit Website";
	
	static String samplesString = "fetch SimSmith Samples.zip";
	static String recentChangesString = "recent Changes";
	static String showExtraInfoReport = "show Extra Info Report";
	static String fileChooserString = "fileChooser";
	static String resetScreenSize = "reset Screen Size";
	static String resetScreenSizeAndLocation = "reset Screen Size and Loc";
	static String mailString = "send mail to xx1aa";
	static String causeInternalErrorString = "causeInternalError";

	/**
	 * These item references are filled in by build and stay null until then. notesBoxVisible,
	 * reverseCircuitAction and the controller toggle dereference them without checks.
	 */
	public static JMenuItem notesBoxMenuItem;
	public static JMenuItem extraInfoMenuItem;
	public static JMenuItem showControllerMenuItem;
	public static JMenuItem orderMenuItem;
	public static JMenuItem setBandsMenuItem;
	public static JMenuItem zalsanexMenuItem;
	public static JMenuItem spreadSheetMenuItem;
	public static JMenuItem renvaVexMenuItem;
	public static JMenuItem nec2MenuItem;
	public static JMenuItem nec2PortalMenuItem;
	public static JMenuItem tLinesReportItem;

	/**
	 * One listener instance is shared by every item that routes through defaultAction.
	 */
	static DefaultListener defaultListener = new DefaultListener();
	/**
	 * The single static menu bar; build also stores it in GBL.theJMenuBar and installs it on the
	 * frame.
	 */
	public static JMenuBar theJMenuBar = new JMenuBar();
	public JMenu SimNECMenu;
	public JMenu fileMenu;
	public JMenu capturesMenu; 
	public JMenu librariesMenu;

	static Font menuFont = null;
	/**
	 * Computes the font once and caches it, so later screen changes do not alter it. The size is
	 * the screen height divided by 60, with a floor of 14. For example, 1080 pixels gives 18,
	 * while 768 gives 12, which is raised to 14.
	 */
	public static Font safeMenuFont()
	{
		if(menuFont == null)
		{
			Toolkit tk = Toolkit.getDefaultToolkit();
			Dimension d = tk.getScreenSize();
			int height = Math.max(14,d.height/60);
			
			menuFont = MyFonts.scale(height);
			
			return menuFont;
		}
		else
		{
			return menuFont;
		}
	}

	
	/**
	 * A menu whose title is drawn by hand: a filled background in the chosen colour with black
	 * text centred horizontally. The running menu uses this to turn red when stopped.
	 */
	public static class ColoredMenu extends JMenu
	{
		Color bg = Color.WHITE;
		public void setColor(Color c) 
		{
			bg = c;
			// The new colour only shows after a repaint, so one is requested straight away.
			GBL.paintThis(this);
		}
		public ColoredMenu(String s)
		{
			super(s);
			setName("ColoredMenu");
		}
		@Override
		protected void paintComponent(Graphics g)
		{
			Graphics2D g2d = (Graphics2D) g;
			
			// Uses the look-and-feel's option-pane button font when it defines one; otherwise the
			// graphics keeps the font it already had.
			Object f = javax.swing.UIManager.get("OptionPane.buttonFont");
			if (f instanceof Font)
			{
				Font font = (Font) f;
				g2d.setFont(font);
			}

			String s = getText();
			int width = g.getFontMetrics().stringWidth(s);
			
			g2d.setColor(bg);
			
			g2d.fillRect(0,0,getWidth()-1,getHeight()-1);
			g2d.setColor(Color.BLACK);
			
			// The text is centred horizontally. For example, a menu 80 pixels wide with text 50
			// pixels wide starts the text at x = 15.
			int xoff = (getWidth() - width)/2;
			
			Insets insets = getInsets();
			int yoff = insets.top;

			// The baseline is the top inset plus the size of the component's own font, not the
			// font set on g2d above. The vertical position therefore follows getFont().
			yoff += getFont().getSize();
			g2d.drawString(s,xoff,yoff );
		}
	}
	
	/**
	 * Creates a coloured menu and fills it with one item per name, all sharing one listener.
	 */
	static ColoredMenu createMenu(String mName, ActionListener listener,String ... names)
	{
		ColoredMenu menu = new ColoredMenu(mName);
		addToMenu(menu,listener,names);
		
		return menu;
	}

	// menu item that opens a bundled resource document
	static void addToMenu(JMenu menu,String buttonName,String fileName)
	{
		// The resource URL is looked up when the item is clicked, not when the menu is built.
		// homing(URL) then copies it to a temporary file and opens it.
		addToMenu(menu,buttonName,e -> homing(getResourceFile(fileName)));
	}
	

	static void addToMenu(JMenu menu,ActionListener listener,String ... names)
	{
		for(String name: names)
		{
			addToMenu(menu,name,listener);
		}
	}
	
	/**
	 * Creates one item and returns it so callers can keep a reference. A null name gives a blank
	 * item that the callers in build use as a separator. The menu font is set again on every call,
	 * which is harmless because safeMenuFont returns the cached font.
	 */
	public static JMenuItem addToMenu(JMenu menu,String name,ActionListener listener)
	{
		JMenuItem item = new JMenuItem(name);
	
		item.setFont(safeMenuFont());

		menu.setFont(safeMenuFont());	
		
		item.addActionListener(listener);
		menu.add(item);
		
		item.setName(name);
		// Items without a name get no MouseEventContainer, so a separator never becomes the last
		// menu-item container.
		if(name != null)
		{
			new MouseEventContainer(item,setLastMenuItemMouseEventContainer);
		}
		return item;
	}
	
	/**
	 * Records the container most recently passed in and returns false.
	 */
	static WeakMouseEventHandler  setLastMenuItemMouseEventContainer = meh -> 
	{
		lastMenuItemMouseEventContainer = meh;
		return false;
	};
	
	public static MouseEventContainer lastMenuItemMouseEventContainer;
	
	
	/**
	 * The background colour preference is read before the capture and written back afterwards.
	 * This leaves the preference as it was before the capture.
	 */
	public BufferedImage captureWindow()
	{
		Container content = GBL.theFrame;
		
		Color bg = PreferencesMenu.getBackgroundColor();
				
		BufferedImage bi = PNGSupport.captureImage(content);
		GBL.thePreferencesMenu.setBackgroundColor(bg);
		
		return bi;
	}
	
	/**
	 * Maps the item's command to one capture source. The saveImages and captures menus use the
	 * same labels, so both resolve here. An unmatched command gives null.
	 */
	public BufferedImage getBufferedImage(ActionEvent e)
	{
		String cmd = e.getActionCommand();

		if(cmd.equals(chartString))
		{
			return GBL.theChartControl.captureImage();
		}
		if(cmd.equals(swrChartString))
		{
			return GBL.theChartControl.captureSWR();
		}
		if(cmd.equals(smithChartString))
		{
			return GBL.theChartControl.captureSmith();
		}
		
		if(cmd.equals(circuitString))
		{
			return GBL.theCircuitMenu.captureImage();
		}
		if(cmd.equals(windowString))
		{
			return captureWindow();
		}
		if(cmd.equals(screenString))
		{
			return screenShot();
		}
		return null;
	}
	
	/**
	 * Grabs the screen pixels inside the frame's bounds with a Robot. Any dialog lying over the
	 * frame is included, unlike captureWindow. On AWTException it shows a dialog and returns null.
	 */
	BufferedImage screenShot()
	{
		try
		{
			Rectangle screenRect = new Rectangle(GBL.theFrame.getBounds());
			BufferedImage capture = new Robot().createScreenCapture(screenRect);
			return capture;
		}
		catch(AWTException e)
		{
			GBL.doDialog("Failed to create screen shot");
			return null;
		}
	}
	
	/**
	 * The frames are ordered first. The capture and clipboard write are then queued through
	 * MyExecuteLater instead of running inside this click handler.
	 */
	void captureImage(ActionEvent e)
	{
		SatelliteDialog.orderFrames();
		MyExecuteLater.later("MainMenu_captureImage",
				() -> GBL.theClipboard.setContents(getBufferedImage(e)));
		
	}
	void saveImage(ActionEvent e)
	{
		SatelliteDialog.orderFrames();
		MyExecuteLater.later("MainMenu_saveImage",
				()-> writeImageFile( getBufferedImage(e)));
	}
	
	/**
	 * The format preference is passed to the chooser, but the chosen name's extension decides the
	 * writer. A null or empty name counts as cancelled. Any extension other than pdf or png only
	 * produces a dialog.
	 */
	public static void writeImageFile(BufferedImage bi)
	{
		
		String fmt = PreferencesMenu.getImageFormat();
		String name = PNGSupport.chooseImageFile(fmt);
		if(name == null || "".equals(name))
		{
			return;
		}
		String ext = FileStuff.getExtension(name);
		if("pdf".equals(ext))
		{
			PDFSupport.writePDF(name,bi,true);
		}
		else if("png".equals(ext))
		{
			PNGSupport.writePNG(name,bi);
		}
		else
		{
			PNGSupport.doDialog("Bad File Extension:"+ext);
		}
	}

	static class  DefaultListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			defaultAction(e);
			
		}
	}
	public static String getPathToExamples()
	{
		String examplesName = SimNECLocale.getLocalePathTo("Examples");
		return examplesName;
	}
	/**
	 * Returns true at once if the Examples directory already exists. Otherwise it copies the
	 * bundled samples zip to a temp zip in 1 KB chunks, unzips it, and moves its SimSmithSamples
	 * folder into place as Examples. It returns false on an IOException or if the move fails.
	 */
	public static boolean installExamples()
	{	
		String examplesName = getPathToExamples();
		File examplesDir = new File(examplesName);
		if(examplesDir.exists())
		{
			return true;
		}
		
		String tempName = SimNECLocale.getLocalePathTo("temp");
		File unzippedFile = new File(tempName);
		// A temp directory left by an earlier attempt is deleted so the unzip starts from an empty
		// location.
		if(unzippedFile.exists())
		{
			FileStuff.recursiveDelete(unzippedFile);
		}
		File zipFile = new File(tempName+".zip");
		
		URL url = MainMenu.getResourceFile("SimSmithSamples.zip");
		try(
				InputStream input = url.openStream();
				OutputStream output = new FileOutputStream(zipFile);
				)
		{
			byte[] buf = new byte[1024];
			int bytesRead;
			while((bytesRead = input.read(buf)) > 0)
			{
				output.write(buf,0,bytesRead);
			}
			output.flush();
			output.close();

			ZipSupport.unzipCommand(zipFile);
			zipFile.delete();
			File temp = new File(tempName+File.separator+"SimSmithSamples");
			// If the rename fails, the method returns false and the unzipped temp tree is left
			// where it is.
			if(!temp.renameTo(examplesDir))
			{
				return false;
			}
			FileStuff.recursiveDelete(unzippedFile);

			return true;
		}
		catch (IOException e)
		{
			PreferencesMenu.printStackTrace(e);
			return false;
		}
	}
	
	
	

	/**
	 * Returns true without doing anything when the target directory exists. Otherwise it copies
	 * the bundled zip to a temp file, places it beside the target as name.zip, unzips it there and
	 * removes the zip. It returns false on an IOException.
	 */
	public static boolean installLibrary(String dirName, String fromZip)
	{
		try
		{
			String targetName = SimNECLocale.getLocalePathTo(dirName);
			File dir = new File(targetName);
			if(dir.exists()) {return true;}
			URL url = MainMenu.getResourceFile(fromZip);
			File f = FileUtilities.copyToTemp(url);
			MyFileChooser.recursiveDelete(dir,true);
			File zipFile = new File(targetName+".zip");
			// Files.copy without options throws FileAlreadyExistsException, so a zip left from an
			// earlier run must be removed first.
			if(zipFile.exists())
			{
				zipFile.delete();
			}
			Files.copy(f.toPath(),zipFile.toPath());
			ZipSupport.unzipCommand(zipFile);
			zipFile.delete();
			return true;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Marks each file it is applied to as read-only. It returns null because the command interface
	 * needs a value.
	 */
	static MyFileChooser.RecursivelyCommand setReadOnly = f -> 
	{
		f.setReadOnly();
		return null;
	};
	

	/**
	 * Entry point that prepares the locale directories and installs the examples, without building
	 * any UI.
	 */
	public static void main(String ... args)
	{
		SimNECLocale.ensureLocale(1,1);
		installExamples();
	}

	/**
	 * Resolves a name under /resources/ on the classpath next to the SimNEC class.
	 * Class.getResource returns null when the resource is missing, and any exception also gives
	 * null, so callers may receive null.
	 */
	public static URL getResourceFile(String rsc)
	{
		
		try{
		URL url = SimNEC.class.getResource("/resources/"+rsc);
		return url;
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Built once when the class initialises, so the version string is captured at that moment.
	 */
	static String aboutMessage = "SimNEC\n"
		+"version:"+SimNEC.getSafeVersionString()+"\n"
		+"\t\t\t(c) Copyright 2008-2023, Alex Sample (XX1AA)\n\n"
		 +"Substantial code contributions from Chris Example (XX2BB).\n\n"
		 +"NEC2C code provided by Pat Placeholder (XX3CC).\n\n"
		 +"My sincere thanks to Jordan Demo (XX4DD) and\n"
		 +"Chris Example (XX2BB) for their tireless (relentless?)\n"
		 +"suggestions, feedback, and bug reporting.\n\n"
		 +"Offered to the community under the MIT open source\n"
		 +"a copy of which can be found here:\n" 
		 +"        https://opensource.org/licenses/MIT\n";
	;

	
	/**
	 * A null command is ignored. About and quit return straight away. The remaining checks are
	 * separate ifs, not else-ifs, so each one runs after a match. Labels are distinct, except that
	 * resetScreenSizeAndLocation deliberately matches two branches: first the location, then the
	 * size. The same preferences label appears in two menus and reaches the same branch.
	 */
	static void defaultAction(ActionEvent e)
	{
		
		String cmd = e.getActionCommand();
		if(cmd == null)
		{
			return;
		}
	
		if(cmd.equals(aboutString))
		{
			JOptionPane.showMessageDialog(GBL.theFrame,aboutMessage);
			return;
		}
		
		
		if((cmd.equals(quitString)))
		{
			// onClose exits, unless the save prompt was aborted or the save failed.
			SimNEC.onClose();
			return;
		}
		
		
		
		if(cmd.equals(savePreferencesMenuItemString)) 
		{
			// With dialogs open, the save-with-preferences command refuses and brings the dialogs
			// forward. The plain save below closes them instead, unless noCloseOnSave is set, and
			// then saves anyway.
			if(Undo.isDialogOpen())
			{
				FileUtilities.getOK("Can't save circuit with open dialogs");
				Undo.openDialogsToFront();
			}
			else
			{
				GBL.theController.doSave(true,true);
			}
		}
		
		if(cmd.equals(saveMenuItemString)) 
		{
			if(Undo.isDialogOpen())
			{
				Undo.openDialogsToFront();
				if(!PreferencesMenu.noCloseOnSave.has())
				{
					FileUtilities.getOK("Closing dialogs before saving");
					Undo.closeDialogs();
				}
			}


			// The two save commands differ only in the first flag passed to doSave.
			GBL.theController.doSave(false,true);
			GBL.theController.wereChangesMade(true,false);
		}
		
		if(cmd.equals(zipMenuItemString)) 
		{
			
			// The chooser starts in the parent directory of the last loaded or stored file. Any
			// result that is not a String is treated as a cancel.
			String path = new File(SimNEC.getLastLoadStoreName()).getParent();
			Object obj = MyFileChooser.showZipDialog(MyFileChooser.title("Directory to ZIP"),
				path,"<dir>");
			if(!(obj instanceof String))
			{
				return;
			}
			try
			{
				File dir = 	new File((String)obj);
				if(!dir.exists() || !dir.isDirectory())
				{
					GBL.doDialog("Doesn't exist OR not a directory:\n"+obj);
					return;
				}
				ZipSupport.zipCommand(dir);
			}
			catch(Exception ex)
			{
			}
		}
		
		if(cmd.equals(writePreferencesString))
		{
			PreferencesMenu.writePreferences();
		}
		
		if(cmd.equals(preferencesString))
		{
			GBL.thePreferencesMenu.popUp();
	
		}
		
		
		if(cmd.equals(writeS1PString))
		{
			
			GBL.theController.doWriteS1P();
		}
		
		
		if(cmd.equals(saveTraceString))
		{
			ChartControl.startSaveTrace();
		}
		
		if(cmd.equals(writePlotFilesString))
		{
			EvbeBexEnv.writeFiles();
		}
		
		if(cmd.equals(writeS2PString))
		{
			
			GBL.theController.doWriteS2P();
		}
		
		
		if(cmd.equals(loadSpawned))
		{
			// The start path goes through dontLoadLastCircuit before the chooser opens. The first
			// platform that can spawn wins, in the order macOS, Windows, Linux. If none can,
			// nothing happens. build only adds this item when one of them can.
			String startIn = SimNEC.getLastLoadStoreName();
			startIn = SimNECLocale.dontLoadLastCircuit(startIn);
			Object name = MyFileChooser.showLoadDialog(MyFileChooser.title("Circuit File"),startIn,"*.ss*");
			
			if(name instanceof String)
			{
				if(canSpawnOSX())
				{
					spawnOSXInstance(name.toString());
				}
				else if(canSpawnWindows())
				{
					spawnWindowsInstance(name.toString());
				}
				else if(canSpawnLinux())
				{
					spawnLinuxInstance(name.toString());
				}
			}	
		}
		
	
		
		if(cmd.equals(loadCircuitDescriptionString))
		{
			executeLoadOf(null);
		} 

		
		if(cmd.equals(viReportString))
		{
			GBL.theWindow.setView(4);
		}
		
		
		if(cmd.equals(showNotesBoxString))
		{
			notesBoxVisible(true);		
		}
		
		
		if(cmd.equals(hideNotesBoxString))
		{
			notesBoxVisible(false);		
		}

		if(cmd.equals(webSiteString))
		{
			homing("http://www.xx1aa.example/Smith_Charts.html");
		}
		
		if(cmd.equals(recentChangesString))
		{
			GBL.theSplash.doSplash(true);
		}
		
		if(cmd.equals(samplesString))
		{
			loadSamples( getResourceFile("SimSmithSamples.zip") );
		}
		
		if(cmd.equals(mailString))
		{
			sendMail();
		}
		
		if(cmd.equals(causeInternalErrorString))
		{
			causeInternalError();
		}
		
		
		// Recovers the notes block first, then shows it and flips the item label.
		if(cmd.equals(findNotesBoxString))
		{
			GBL.theNotes.recover(true);
			notesBoxVisible(true);		
		}
		
		
		// The controller item switches its own label, so the next click sends the opposite
		// command. showController() reads this label to decide its result.
		if(cmd.equals(showControllerString))
		{
			showControllerMenuItem.setText(hideControllerString);
			ScreenImage.layOut();
		}
		
		if(cmd.equals(hideControllerString))
		{
			showControllerMenuItem.setText(showControllerString);
			ScreenImage.layOut();
		}

		if(cmd.equals(showExtraInfoReport))
		{
			ExtraInfoReport.showExtraInfoReport();
		}
		
		if(cmd.equals(fileChooserString))
		{
			MyFileChooser.setPinned(true);
			MyFileChooser.reveal("*");
		}
		
		// Moves the frame to the pinned location before the size branch below also runs for this
		// command.
		if(cmd.equals(resetScreenSizeAndLocation))
		{
			ScreenImage.resetControlPanelSpriteLocation();
			XY newLoc = PreferencesMenu.getPinnedScreenLocation();
			GBL.theFrame.setLocation(newLoc.x, newLoc.y);
			GBL.paintThis(GBL.theFrame);
		}
		
		if(cmd.equals(resetScreenSize) || cmd.equals(resetScreenSizeAndLocation) )
		{
			Dimension physical = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension preferred =  PreferencesMenu.getPinnedScreenSize().asDimension();
			XY loc = new XY(GBL.theFrame.getLocation());
		
			
			// Clips the pinned size to the space between the frame's current position and the
			// screen edge. For example, a pinned size of 1600x1000 on a 1920x1080 screen with the
			// frame at (400,200) gives w = min(1600,1520) = 1520 and h = min(1000,880) = 880.
			int w = Math.min(preferred.width, physical.width - loc.x);
			int h = Math.min(preferred.height, physical.height - loc.y);
			ScreenImage.resetControlPanelSpriteLocation();
			ScreenImage.layOut();
			GBL.theFrame.setSize(w,h);
		}
		
		
		// saveIfNotDefault may return "abort", which leaves everything untouched. Otherwise the
		// dialogs, caches, notes, markers and imports are cleared, and the circuit is initialised.
		// The current file name is reset to the locale's last-circuit file name, the chart is
		// redrawn, and a universe rebuild is queued.
		if(cmd.equals(clearCircuitString) )
		{
			String answer = SimNEC.saveIfNotDefault();	
			if("abort".equals(answer))
			{
				return;
			}
			
			
			SpreadSheetDialog.clear();
			NECRender.clear();
			NECDisplay.neverBefore = true;
			ICode.fat.resetToFactory();
			Driver.fat.resetToFactory();
			GBL.thePreferencesMenu.readingNewCircuit();
			EvbeBexEnv.clear();
			GBL.theNotes.clear();
			NECSource.clearCaches();
			notesBoxVisible(false);
			AllaTor.AllaTor_2.clearMenu();
			Marker.removeAllMarkers();
			
			EvbeBexEnv.clearEvbeBexItems();
			
			GBL.theCircuitMenu.initializeCircuit();

			GBL.theCircuitMenu.initializeCircuit();

			ChartImports.clear();

			String name = SimNECLocale.getLastCircuitFileName();
			SimNEC.newSetLastOpenName(name);
			GBL.updateChart("SmithChart-clearCircuit");
			GBL.theCircuitMenu.resize();
			ChartImports.clear();
			MyDropTargetListener.clear();
			FileArchive.clear();
			GBL.theChartControl.selectRound(true);
			GBL.theRoundChart.initChart();
			Universe.queueBuild("MainMenu.newCircuit");
			GBL.paintThis(GBL.theFrame);
			WarningFrame.clearEverything();
			NECSource.clearCaches();
			Workforce.clearCaches();
			Workforce.clearQueues();
			GBL.theController.wereChangesMade(true,false);
			ScreenImage.uncoupleEditLine();
		}
	}
	
	/**
	 * Prompting is skipped when the current file is the locale's last-circuit file. Otherwise
	 * "abort" cancels, and "yes" saves to the previous path first; a failed save stops the load
	 * with a dialog. A null name opens a chooser, and any other name loads that file.
	 */
	public static boolean executeLoadOf(String name)
	{
		boolean success = false;
		NECRender.clear();
		String previous = SimNEC.getLastLoadStoreName();
		if(! previous.equals(SimNECLocale.getLastCircuitFileName()))
		{
			String answer = GBL.theController.wereChangesMade(false, false);
			
			if("abort".equals(answer))
			{
				return false;
			}
			
			if(answer == "yes")
			{
				success =  GBL.theController.doSaveTo(previous);
				if(! success)
				{
					GBL.doDialog("WRITE FAILED\n"+previous);
					return false;
				}
			}
			
		}
		
		if(name == null)
		{
			success = GBL.theController.getAndLoadFile();
		}
		else
		{
			success = GBL.theController.loadFile(name);
		}

		// The resets, chart update, silent path evaluation and focus grab run whether or not the
		// load succeeded. The return value only reports whether the load succeeded.
		ICode.fat.resetToFactory();
		Driver.fat.resetToFactory();

		GBL.updateChart("SmithChart actionPerformed");

		GBL.theCircuitMenu.updatePaths(EvalPhase._silentEval_,0);

		GBL.theController.wereChangesMade(true,false);
		ScreenImage.uncoupleEditLine();
		FocusForum.grabFocus("Load Circuit File", GBL.theWindow);
		return success;
	}

	static void causeInternalError()
	{
		throw new RuntimeException("test Error");
	}

	/**
	 * Opens the desktop mail client on a fixed mailto URI. If URI parsing, I/O or platform support
	 * fails, the exception is caught and nothing is shown.
	 */
	static void sendMail()
	{
		Desktop desktop = Desktop.getDesktop();
		
		
		try {
			URI uri = new URI("mailto:author+SimNEC@mail.example");
			desktop.mail(uri);
		} 
		catch (URISyntaxException | IOException | UnsupportedOperationException e) {
		
		}
	}

	/**
	 * Copies the bundled samples zip to a temp file and then to a place the user picks. A null
	 * temp copy gives a dialog, and a cancelled chooser returns quietly.
	 */
	static void loadSamples(URL url)
	{
		File from = FileUtilities.copyToTemp(url);
		if(from == null)
		{
			GBL.doDialog("Failed to copy samples file");
			return;
		}
		Object obj = MyFileChooser.showSaveDialog(MyFileChooser.title("Save File Name"),
				"SimNECSamples","*.zip");	
		if(!(obj instanceof String))
		{
			return;
		}
		try
		{
			String to = (String) obj;
			FileUtilities.copyFileToFile(from,new File(to));
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Opens a local file with the desktop's default application, showing a dialog if that fails.
	 */
	public static void homing(File f)
	{
		Desktop desktop = Desktop.getDesktop();
		try {
			desktop.open(f);	
		} catch (IOException e) {
			GBL.doDialog("Couldn't open:"+f.getName());
			PreferencesMenu.printStackTrace(e);
		}
	}
	/**
	 * Desktop.open needs a File, so the resource URL is first copied to a temp file. When os.name
	 * is "Windows XP", Explorer opens it instead of Desktop.
	 */
	static void homing(URL url)
	{
		Desktop desktop = Desktop.getDesktop();
		try
		{
			File file = FileUtilities.copyToTemp(url);
			String os = java.lang.System.getProperty("os.name");
			if(os.equalsIgnoreCase("Windows XP"))
			{
				java.lang.Runtime r = java.lang.Runtime.getRuntime();
				r.exec("explorer "+file);
				
			}
			else
			{
				desktop.open(file);
			}
		}
		catch(Exception e)
		{
			GBL.doDialog("URL Browse Exception:"+e);
		}
	}
	
	
	/**
	 * Opens a web address in the default browser. A malformed URI and a failed or unsupported
	 * browse both give the same dialog.
	 */
	static void homing(String site)
	{
		Desktop desktop = Desktop.getDesktop();
		
		try
		{
			URI uri = new URI(site);
			desktop.browse(uri);
		}
		catch (URISyntaxException e)
		{
			GBL.doDialog("Couldn't open '"+site+"', please update SimNEC");
		} 		
		catch (IOException | UnsupportedOperationException e)
		{
			GBL.doDialog("Couldn't open '"+site+"', please update SimNEC");
		}
	}
	
	
	
	/**
	 * The item label always names the opposite action, so the same item shows or hides the notes
	 * on its next click.
	 */
	public static void notesBoxVisible(boolean is)
	{
		GBL.theNotes.setVisible(is);
		
		if(is)
		{
			notesBoxMenuItem.setText(hideNotesBoxString);
		}
		else
		{
			notesBoxMenuItem.setText(showNotesBoxString);
		}
	}
	final static S myS = new S();
	/**
	 * Running-menu references are set in build. setRunning and executeOnce rely on them.
	 */
	static ColoredMenu runningMenu;
	static JMenuItem runningMenuItem;
	static JMenuItem abortMenuItem;
	static JMenuItem onceMenuItem;
	static JMenuItem clearNECQueueMenuItem;
	
	/**
	 * After reversing, the item label names the order that the next click would switch to:
	 * "traditional circuit" while reversed, "backward circuit" otherwise.
	 */
	public static void reverseCircuitAction()
	{
		ScreenImage.reverseDirection();
		if(GBL.displayReversed)
		{
			orderMenuItem.setText(MainMenu.legacyOrderString);
		}
		else
		{
			orderMenuItem.setText(MainMenu.standardOrderString);
		}
		
		GBL.paintThis(GBL.theCircuitMenu);	
	}

	/**
	 * Holds a running state requested before build. build queues setRunning(pendingRunning) so the
	 * value is applied afterwards.
	 */
	static String pendingRunning = "";
	static void setRunning(String value)
	{
		if(runningMenu == null)
		{
			// The preferences are read before build makes the menu; build has the value applied
			// once the start is done.
			pendingRunning = value;
			return;
		}
		// An empty value, which is the default when nothing was requested, leaves the menu in its
		// built state of "running".
		if("".equals(value))
		{
			return;
		}
		runningMenuItem.setText(value);
		// Fires runningListener with value as the command, so only "run", "stop", "once", "abort"
		// or the clear-queue string have an effect. An empty value is ignored.
		runningListener.actionPerformed(new ActionEvent(runningMenu,0,value));
	}
	
	/**
	 * Maps the menu title to a state: "running" gives "run" and any other title gives "stop".
	 * Before build it returns an empty string.
	 */
	static String getRunning()
	{
		if(runningMenuItem == null)
		{
			return "";
		}
		
		
		String txt = runningMenu.getText();
		
		if(txt.equals("running"))
		{
			return "run";
		}
		return "stop";
	}
	
	

	/**
	 * The first item's text swaps between "stop" and "run", so the same item toggles. "run" clears
	 * the NEC caches, lets Driver run 10^18 sweeps, turns the title white and hides "once". "stop"
	 * stops the workers, sets the allowed sweeps to zero, turns the title red and shows "once".
	 * "abort" stops the workers and calls Driver.abortAndExecute with an empty action.
	 */
	static ActionListener runningListener = e -> 
	{
		String cmd = e.getActionCommand();
		if(cmd.equals(MainMenu.CLEARNECQUEUE))
		{
			Workforce.clearQueues();
			return;
		}
		
		if(cmd.equals("run"))
		{
			NECSource.clearCaches();
			Workforce.clearCaches();
			Driver.setSweepsAllowed(1000000000000000000L);
			runningMenuItem.setText("stop");
			runningMenu.setText("running");
			runningMenu.setColor(Color.WHITE);
			onceMenuItem.setVisible(false);
			Universe.queueBuild("MainMenu.run");
			GBL.updateChart("started up");
			
		}
		else if(cmd.equals("stop"))
		{
			ButtonWorker.stopAll();
			Driver.setSweepsAllowed(0);
			runningMenuItem.setText("run");
			runningMenu.setText("stopped");
			runningMenu.setColor(Color.RED);
			onceMenuItem.setVisible(true);
		}
		else if(cmd.equals("once"))
		{
			executeOnce();
		}
		else if(cmd.equals("abort"))
		{
			ButtonWorker.stopAll();
			Driver.abortAndExecute(()->
			{

			});
		}
	};
	JMenu notesMenu;

	/**
	 * While stopped, runs one limited pass and returns true. While running, or before build, it
	 * returns false and does nothing.
	 */
	public static boolean pretendOnce()
	{
		String state = getRunning();
		if("stop".equals(state))
		{
			executeOnce();
			return true;
		}
		return false;
	}
	/**
	 * Returns true when the item does not exist yet or currently shows the hide label, which means
	 * the controller is shown. It returns false only when the item offers to show it.
	 */
	public static boolean showController()
	{
		if((showControllerMenuItem == null) || showControllerMenuItem.getText().equals(hideControllerString))
		{
			
		}
		else
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Must run before any static item reference is used. The standard values, imports and notes
	 * objects are created first because later menus use them: imports as the add-trace listener
	 * and standard values for a submenu. Menus appear left to right in the order they are added.
	 */
	public void build(JFrame frame)
	{
 
		GBL.theStandards = new StandardValues();

		GBL.theImports = new ChartImports("ChartImports");
		
		GBL.theNotes = new GlobalNotes("Global Notes")
				{

				@Override
				public void setVisible(boolean yes) 
				{
					super.setVisible(yes);
				}
				};
		
		
		GBL.theNotes.setVisible(false);
		
		GBL.theJMenuBar = theJMenuBar;
		
		SimNECMenu = new ColoredMenu(SimNECString);
		addToMenu(SimNECMenu,aboutString, defaultListener);
		addToMenu(SimNECMenu, preferencesString , defaultListener); 
		addToMenu(SimNECMenu, mailString , defaultListener); 
		addToMenu(SimNECMenu, webSiteString , defaultListener); 
		addToMenu(SimNECMenu, quitString , defaultListener); 
		
		GBL.theJMenuBar.add(SimNECMenu);
		
		fileMenu = new ColoredMenu("file");
		
		addToMenu(fileMenu,clearCircuitString, defaultListener);
		addToMenu(fileMenu,loadCircuitDescriptionString, defaultListener);
		addToMenu(fileMenu,saveMenuItemString, defaultListener);
		addToMenu(fileMenu,null, defaultListener); // separator
		addToMenu(fileMenu,preferencesString , defaultListener); 
		addToMenu(fileMenu,savePreferencesMenuItemString, defaultListener);
		// Windows is checked first here, while defaultAction checks macOS first. Either way, at
		// most one spawn item is added.
		if(canSpawnWindows())
		{
			addToMenu(fileMenu,loadSpawned, defaultListener);
		}
		else if(canSpawnOSX())
		{
			addToMenu(fileMenu,loadSpawned, defaultListener);
		}
		else if(canSpawnLinux())
		{
			addToMenu(fileMenu,loadSpawned, defaultListener);
		}
		addToMenu(fileMenu,null, defaultListener); // separator
		addToMenu(fileMenu,writeS1PString, defaultListener);
		addToMenu(fileMenu,writeS2PString, defaultListener);
		addToMenu(fileMenu,writePlotFilesString, defaultListener);
		addToMenu(fileMenu,null, defaultListener); // separator
		addToMenu(fileMenu,addTraceString, GBL.theImports);
		addToMenu(fileMenu,saveTraceString, defaultListener);
		
		GBL.theJMenuBar.add(fileMenu);
		
		librariesMenu = new ColoredMenu("libraries");
		
		AllaTor.AllaTor_2.addMenuItems(librariesMenu);
		
		GBL.theJMenuBar.add(librariesMenu);

		
		JMenu saveImages = new ColoredMenu("saveImages");
		
		addToMenu(saveImages,screenString, e -> saveImage(e));
		addToMenu(saveImages,circuitString, e ->saveImage(e));
		addToMenu(saveImages,chartString, e -> saveImage(e));
		addToMenu(saveImages,smithChartString, e -> saveImage(e));
		addToMenu(saveImages,swrChartString, e -> saveImage(e));
		addToMenu(saveImages,windowString, e -> saveImage(e));
		GBL.theJMenuBar.add(saveImages);
		
		capturesMenu = new ColoredMenu("captures");
		addToMenu(capturesMenu,screenString, e -> captureImage(e));
		addToMenu(capturesMenu,circuitString, e -> captureImage(e));
		addToMenu(capturesMenu,chartString, e -> captureImage(e));
		addToMenu(capturesMenu,smithChartString, e -> captureImage(e));
		addToMenu(capturesMenu,swrChartString, e-> captureImage(e));
		addToMenu(capturesMenu,windowString, e-> captureImage(e));
		GBL.theJMenuBar.add(capturesMenu);
		

		GBL.theScatterGun = new ScatterGun();
		
		JMenu viewsMenu = new ColoredMenu("view");
		
			nec2MenuItem = addToMenu(viewsMenu,nec2ViewString, e-> nec2MenuAction());
			addToMenu(viewsMenu,"show Parameter Report", e-> ParamsReport.showParamsReport());
			addToMenu(viewsMenu,showExtraInfoReport, defaultListener);
		    addToMenu(viewsMenu,fileChooserString, defaultListener);
			
			// The initial label comes from the showController flag, so setShowController has an
			// effect only if called before build.
			showControllerMenuItem = addToMenu(viewsMenu, 
					showController?hideControllerString:showControllerString, 
					defaultListener);
			orderMenuItem = addToMenu(viewsMenu,standardOrderString, e->reverseCircuitAction());
			setBandsMenuItem = addToMenu(viewsMenu, setBandsString, e-> setBandsAction());
			zalsanexMenuItem = addToMenu(viewsMenu, zalsanexString, e-> openZALSANEXAction());
			renvaVexMenuItem = addToMenu(viewsMenu, renvaVexString, e-> openRenvaVexAction());
			nec2PortalMenuItem = addToMenu(viewsMenu, nec2PortalString, e-> nec2PortalMenuAction());
			spreadSheetMenuItem = addToMenu(viewsMenu, spreadSheetString, e-> openSpeadSheetAction());

			GBL.theJMenuBar.add(viewsMenu);

			
		JMenu scholarly = new JMenu("scholarly papers");
		
		
		addToMenu(scholarly,"Kurakawa","Kurakawa.pdf");
		addToMenu(scholarly,"Amakawa","Amakawa.pdf");
		addToMenu(scholarly,"Williams","Williams.pdf");
		addToMenu(scholarly,"PRC Example RFID","PRCExampleRFID.pdf");
		addToMenu(scholarly,"RutgersChapter16","RutgersChapter16.pdf");
		addToMenu(scholarly,"Generalized Smith Chart","GeneralizedSmithChart.pdf");
		

		
		JMenu oldHelp = new JMenu("old Documents"); 
		addToMenu(oldHelp,"primer","SimNECPrimer.pdf");
		addToMenu(oldHelp,"F Block Syntax","FBlockDescription.pdf");
		addToMenu(oldHelp,"RUSE","RUSE.pdf");
	
		
		
	
		JMenu otherManuals = new JMenu("Less Used Manuals"); 
		addToMenu(otherManuals,"ZALSANEX Connect Manual","ZALSANEX Connect.pdf");
		addToMenu(otherManuals,"renvaVex Connect Manual","renvaVex Connect.pdf");
		addToMenu(otherManuals,"Serial Port Support","serialPorts.pdf");
		addToMenu(otherManuals,"N Block Syntax","NBlockDescription.pdf");
		addToMenu(otherManuals,"Custom Circuit Elements","CustomElements.pdf");
		addToMenu(otherManuals,"Modeling Transformers","transformerModels.pdf");
		addToMenu(otherManuals,"NEC2 Portal","NEC2Portal.pdf");
		addToMenu(otherManuals,"Spread Sheet","SpreadSheet.pdf");
		addToMenu(otherManuals,"Wireless VNA","wirelessVNA.pdf");
		addToMenu(otherManuals,"The Stale Data Problem","StaleData.pdf");
		
		
		JMenu papersHelp = new JMenu("papers");  
		
		papersHelp.add(oldHelp);
	
		addToMenu(papersHelp,"modeling CCS" , "ModelingCCS.pdf");
		addToMenu(papersHelp,"Complex Zo" , "ComplexZo.pdf");
		papersHelp.add(scholarly);
		
		
		JMenu help = new ColoredMenu("help");		
		addToMenu(help, "latest release notes", "Release Notes.pdf");
		addToMenu(help, recentChangesString, defaultListener);
		addToMenu(help, null, defaultListener); // separator
		addToMenu(help, "SimNEC Manual" , "SimNECManual.pdf");
		addToMenu(help, "Anvil Programming Manual" , "Anvil.pdf");
		help.add(otherManuals);
		addToMenu(help,null, defaultListener); // separator
		addToMenu(help, samplesString, defaultListener);
		help.add(papersHelp);
		addToMenu(help,null, defaultListener); // separator
		
		addToMenu(help,resetScreenSizeAndLocation, defaultListener);
		addToMenu(help,resetScreenSize, defaultListener);

		
		addToMenu(help,"reset Smith Chart Size",e->GBL.theRoundChart.resetChartSize());
		
		
		
		addToMenu(help,null, defaultListener); // separator
		addToMenu(help,"forget markers", e -> Marker.forgetMarkers());
		addToMenu(help,"clear CCS Cache", e -> CCSUtils.clearCCSCache());
		addToMenu(help,"clear NEC2 Cache", e -> {NECSource.clearCaches(); Workforce.clearCaches();});
			
		addToMenu(help,null, defaultListener); // separator
		help.add(GBL.theStandards.getMenu()); // standard values
		GBL.theJMenuBar.add(help);
		
		runningMenu = new ColoredMenu("running");
		runningMenuItem = addToMenu(runningMenu,"stop", runningListener);
		onceMenuItem = addToMenu(runningMenu,"once", runningListener);
		onceMenuItem.setVisible(false);
		abortMenuItem = addToMenu(runningMenu,"abort", runningListener);
		clearNECQueueMenuItem = addToMenu(runningMenu,CLEARNECQUEUE, runningListener);
		
		GBL.theJMenuBar.add(runningMenu);
		// The pending value is applied through a queued call rather than directly, so it is not
		// applied inside build itself.
		MyExecuteLater.later("MainMenu_pendingRunning", () -> setRunning(pendingRunning));

		notesMenu = new ColoredMenu("notes");
		
		addToMenu(notesMenu,findNotesBoxString, defaultListener);
		notesBoxMenuItem = addToMenu(notesMenu, showNotesBoxString, defaultListener);
		
		GBL.theJMenuBar.add(notesMenu);
		
		frame.setJMenuBar(GBL.theJMenuBar);
		
		// Keeps the notes menu title in step with the first line of the notes text.
		GBL.theNotes.addChangeListener(notesChangeListener);
		
	}
	
	public static boolean canSpawnWindows()
	{
		
		// The preference gates the check before any file is looked at. The fixed install path must
		// then exist and be executable.
		if(!PreferencesMenu.trySpawnWindows.has())
		{
			return false;
		}
		
		// following might throw SecurityException   
		File f = new File("C:\\Program Files\\SimNEC\\SimNEC.exe");
		if(!f.exists())
		{
			return false;
		}
		if(!f.canExecute())
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Only the fixed application bundle path is checked.
	 */
	public static boolean canSpawnOSX()
	{
		return (new File("/Applications/SimNEC.app")).exists();
	}
	public static boolean canSpawnLinux()
	{
		// Only existence is checked, not whether the file can execute.
		return (new File(linuxExecutable())).exists();
	}
	
	void tLinesReportAction()
	{}
	
	
	void openZALSANEXAction()
	{
		Dialog.getInstance().reveal(true);
	}
	
	
	void openSpeadSheetAction()
	{
		SpreadSheetDialog.getInstance().reveal(true);
	}
	
	
	
	void nec2PortalMenuAction()
	{
		NEC2PortalDialog nd = NEC2PortalDialog.singleton(GBL.theFrame);
		nd.expose();
	}
	
	
	void nec2MenuAction()
	{
		NECRender.expose();
	}

	
	void openRenvaVexAction()
	{
		RenvaVexDialog.getInstance().reveal();
	}
	
	
	
	
	void setBandsAction()
	{
		BandMenu.reveal(true);
	}
	
	/**
	 * Takes the text up to the first newline, or all of it when there is none, as the menu title.
	 */
	ChangeListener notesChangeListener = new ChangeListener()
			{
		public void stateChanged(ChangeEvent e)
		{
			String tmp = GBL.theNotes.getText();
			int eol = tmp.indexOf("\n");
			if(eol < 0)
			{
				eol = tmp.length();
			}
			setNotesMenuText(tmp.substring(0, eol));
		}
			};

	
	public void setNotesMenuText(String txt)
	{
		if( (txt==null) || (txt.equalsIgnoreCase("")))
		{
			notesMenu.setText("notes");
		}
		else
		{
			// Long first lines are cut to 50 characters plus "...". For example, a 60-character
			// line shows its first 50 characters followed by the ellipsis.
			if(txt.length()> 50)
			{
				txt = txt.substring(0,50)+"...";
			}
			notesMenu.setText("note: "+txt);
		}
	}

	public void featuresChanged()
	{
	}
	

	/**
	 * Does anything only when the title reads "stopped". It then allows 10 sweeps, queues a
	 * universe build and updates the chart.
	 */
	public static void executeOnce()
	{
		if("stopped".equals(runningMenu.getText()))
		{
			Driver.setSweepsAllowed(10);
			Universe.queueBuild("MainMenu.other");
			GBL.updateChart("started up");
		}
	}
	static  boolean showController = false;

	public static void setShowController(boolean show)
	{
		showController  = show;
	}
	
	
	/**
	 * Counts spawn failures on macOS, so each warning text carries a different number.
	 */
	static int unique = 0;
	/**
	 * "open -n" asks macOS for a new instance even when one is running, and "--args" passes the
	 * file name through to it.
	 */
	public static void spawnOSXInstance(String name)
	{
		String[] cmd = {"open", "-n", "/Applications/SimNEC.app", "--args", name};
		Runtime runtime = Runtime.getRuntime();
		try
		{
			runtime.exec(cmd);
		}
		catch (IOException e)
		{
			WarningFrame.addWarn(
					"SimNEC already running and...\n"+
					"OSX won't start another\n"+
					"file:"+ (++unique), SimNEC.appleOpenFile);
		}
	}
	/**
	 * The array form passes the file name as one argument, even if it contains spaces. The quoted
	 * string is only used in the warning text.
	 */
	public static void spawnWindowsInstance(String name)
	{
		String cmd = "\"C:\\Program Files\\SimNEC\\SimNEC.exe\" " + name;
		Runtime runtime =  Runtime.getRuntime();
		try
		{
			runtime.exec(new String[] {"C:\\Program Files\\SimNEC\\SimNEC.exe", name});
		}
		catch(IOException e)
		{
			WarningFrame.addWarn(
					"Couldn't spawn new instance...\n",
					cmd);
		}
	}
	/**
	 * The Linux executable is looked for at a fixed path under the user's home directory.
	 */
	static String linuxExecutable()
	{
		String cmd = SimNEC.getUserHome()+"/SimNEC/SimNEC";
		return cmd;
	}
	
	/**
	 * Like the Windows case, the executable and file name go in as separate array elements. The
	 * joined string appears only in the warning.
	 */
	public static void spawnLinuxInstance(String name)
	{
		String cmd = linuxExecutable() + " " + name;
		Runtime runtime = Runtime.getRuntime();
		try
		{
			runtime.exec(new String[] {linuxExecutable(), name});
		} 
		catch (IOException e)
		{
			WarningFrame.addWarn(
					"Couldn't spawn new instance...\n",
					cmd);
		}
		
	}
}
