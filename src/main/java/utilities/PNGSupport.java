/*
 * Captures a Swing container as an ARGB image, with an optional version and date caption. It lets
 * the user pick an image file name, asking before overwriting, and writes the image as PNG. After
 * a write, the last image name is stored in preferences, incremented first when that preference is
 * on, so the next chooser suggests it. Errors go to dialogs unless GBL.noWarnings is set.
 */
package utilities;

import jalnobex.FileStuff;
import jalnobex.GBL;
import jalnobex.SimNEC;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import myFileChooser.MyFileChooser;

public class PNGSupport {
	
	
	public static BufferedImage captureImage(Container container) {
		return captureImage(container,true);
	}
	
	public static BufferedImage captureImage(Container container, boolean doWhite) {
		BufferedImage bm = null;
		final int dateHeight = 15;
		boolean withDate = GBL.thePreferencesMenu.showDate();
		int width = container.getWidth();
		int height = container.getHeight();
		// With the date on, the image is dateHeight pixels taller than the container to leave a
		// caption strip. For example, a 400x300 container gives a 400x315 image.
		bm = new BufferedImage(width,height + (withDate ? dateHeight : 0),BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = bm.createGraphics();
		String textOnPngChart;

		Color old = container.getBackground();
		
		// The white fill covers only the container area, so the caption strip keeps the image's
		// initial transparent pixels.
		if(doWhite) {
			g2.setColor(Color.WHITE);
			g2.fillRect(0, 0, container.getWidth(), container.getHeight());
		}
		else  {
			g2.setBackground(new Color(0f,0f,0f,0f));
				}
		container.paint(g2);
		g2.setBackground(old);
		
		textOnPngChart = "SimNEC " + SimNEC.getVersionString();
		if(withDate) {
			Date date = new Date();
		
			textOnPngChart += " " + DateFormat.getDateTimeInstance().format(date);
			g2.setColor(Color.black);
			// drawString places the text baseline at the bottom edge of the strip, at y = height +
			// 15.
			g2.drawString(textOnPngChart,0,height+dateHeight);
		}
		// Child components are painted again on top, so legends are not lost.
		container.paintComponents(g2);   // paint the legends too

		
		return bm;
	}
	static Object[]options = {
							"Yes, Always Overwrite Files",
							"Yes",
							"No"} ;
	/**
	 * Once set, the "Always" answer skips every later overwrite question, because nothing here
	 * resets it.
	 */
	static boolean yesAlways = false;
	public static boolean confirmDialog(String title,String message) {
	if(yesAlways )
		return true;
	    int n = JOptionPane.showOptionDialog(GBL.theFrame,message, title,
		   JOptionPane.YES_NO_CANCEL_OPTION,
		   JOptionPane.QUESTION_MESSAGE,
		   null,
		   options,
		   options[2]);
	    if(n < 0)
	    	return false; // dialog closed without a choice
	    // Index 0, "Always", matches neither test below and falls through to set yesAlways.
	    if("Yes".equals(options[n]) )
	    	return true;
	    if("No".equals(options[n]))
	    	return false;
	    yesAlways = true;
	    return true;
	
	}
	public static String chooseImageFile(String type ) {
		String imageFileName = GBL.thePreferencesMenu.getLastImageFileName();
		String fileName = null;
		boolean error;
		// Repeats the chooser until the user cancels, picks a new file, or confirms overwriting a
		// writable one.
		do {
			imageFileName = FileStuff.dropExtension(imageFileName);

		    Object file = MyFileChooser.showSaveDialog( 
		    		 	MyFileChooser.title("Save File Name"), 
		    		 	imageFileName,
		    		 	"*." + type);
		    
		    // Any non-String result from the chooser is treated as a cancel.
		    if(! (file instanceof String)) 
		    	return null /* a cancel */;
		    fileName = (String)file;
			if("".equals(fileName))
				return null;
			
			error = false;
			File imageFile = new File(fileName);

			
			
			// A file that does not exist yet is accepted without a question.
			if(imageFile.exists()) {
				if(imageFile.canWrite() ) {
			     boolean sure =
			      confirmDialog(
							"File Exists:",
							fileName + " already exists... Overwrite?");
			     
					if (!sure) {
						/* not overwriting: ask for a name again */
							fileName = null;
							error = true;
							}
				}
					else {
						doDialog("NOT WRITABLE:"+  fileName);
						fileName = null;
						error = true;
					}
				}
		}while(error);
		
		return fileName;
		}
		
		

	
	
	
	public static void writePNG(String fileName, BufferedImage imagePrevious) {
		if (imagePrevious == null) {
			GBL.doDialog("NO IMAGE TO WRITE");
			return;
		}
		if(fileName == null)
			return;
		try {
			ImageIO.write(imagePrevious, "PNG", new File(fileName));
			// The stored name is the incremented one, not the file just written, so the next save
			// proposes a fresh name.
			if(GBL.thePreferencesMenu.getIncrementImageNames())
				fileName = FileUtilities.incrementFileName(fileName);
			
			GBL.thePreferencesMenu.setLastImageFileName(fileName);
			
			
		} catch (IOException e) {
			String what = "Failure to write:"+fileName;
			doDialog(what);
		}
	}

	/**
	 * when we are told to do a dialog, say its message. If GBL.noWarnings, do nothing
	 * 
	 * @param s
	 */
	public static void doDialog(String s) {
		if(GBL.noWarnings ) {
			return; 
		}
		JOptionPane.showMessageDialog(GBL.theFrame, s,"Error",JOptionPane.ERROR_MESSAGE,null);
	}

}
