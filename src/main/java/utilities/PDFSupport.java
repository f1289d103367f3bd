package utilities;

import jalnobex.GBL;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JOptionPane;

public class PDFSupport {

	/**
	 * Writes image as a one-page PDF and, when incrementNumber is set, stores the name to offer
	 * next. A null image shows a dialog; a null name does nothing.
	 */
	public static void writePDF(String fileName, BufferedImage image, boolean incrementNumber) {
		if (image == null) {
			GBL.doDialog("NO IMAGE TO WRITE");
			return;
		}
		if(fileName == null)
			return;
		try {
	        // The page is the image size with zero margins, one point per pixel: an 800x600 image
	        // gives an 800x600 page, so the scale ratio is normally 1.
	        com.lowagie.text.Rectangle pageSize = new Rectangle(0f, 0f, image.getWidth(), image.getHeight());
	        com.lowagie.text.Document doc = new com.lowagie.text.Document(pageSize);
	        doc.setMargins(0.0f, 0f, 0f, 0f);
	        				
			
			PdfWriter writer = PdfWriter.getInstance(doc,new FileOutputStream(fileName));
			doc.open();
		    PdfContentByte contentByte = new PdfContentByte(writer);

			Image jpegImage = Image.getInstance(contentByte, image, 1.0f);

		    float scaledRatio = calculateScaleRatio(doc, jpegImage);
		    if(scaledRatio < 1f) {
		    	// scalePercent takes a percentage: a ratio of 0.5 becomes 50.
		    	jpegImage.scalePercent(scaledRatio * 100);
		    }

		    doc.add(jpegImage);

			doc.close();
			if(incrementNumber) {
				if(GBL.thePreferencesMenu.getIncrementImageNames())
					fileName = FileUtilities.incrementFileName(fileName);
				GBL.thePreferencesMenu.setLastImageFileName(fileName);
			}
		} catch (IOException e) {
			String what = "Failure to write (IOexception):"+fileName;
			doDialog(what);
		} catch (DocumentException e) {
			String what = "Failure to write (document Exception):"+fileName;
			doDialog(what);
		}
	}

	/**
	 * when we are told to do a dialog, say its message. If GBL.noWarnings, do nothing
	 * 
	 * @param s
	 */
	private static void doDialog(String s) {
		if(GBL.noWarnings) {
			return; 
		}
		JOptionPane.showMessageDialog(GBL.theFrame, s,"Error",JOptionPane.ERROR_MESSAGE,null);
	}
	
	
	
	/**
	 * calculate the scale ratio needed to fit the image if it is larger than the document.
	 * if the image fits, return 1.
	 * @param doc .. the pdf doc to be drawn to
	 * @param image .. the image to print
	 * @return .. the scaling to shrink the image to fit, or 1 if image will fit
	 */
	private static float calculateScaleRatio(Document doc, Image image) {
		// Example: a 500x400 usable page and a 1000x500 image give 0.5 for width and 0.8 for
		// height, so 0.5 is returned.
		float result = 1; /* default: no scaling */

		float imageWidth = image.getWidth();
		float imageHeight = image.getHeight();
		
		if(imageWidth <= 0 ||
		    imageHeight <= 0  ) { /* no width or height */
			return result; /* no scaling */
		}
		
		Rectangle pagesize = doc.getPageSize(); /* page size of document */
		float pageWidth =pagesize.getWidth() - doc.leftMargin() - doc.rightMargin();
		float scalingNeededForWidth = pageWidth/imageWidth;
		float pageHeight = pagesize.getHeight() - doc.topMargin()- doc.bottomMargin();
		float scalingNeededForHeight = pageHeight/imageHeight;
		
			// scale down to smaller of the two (need to fit to document)
		result = scalingNeededForHeight < scalingNeededForWidth ? scalingNeededForHeight : scalingNeededForWidth;
		if(result > 1f)
			result = 1f; /* don't scale UP */
		return  result;
	}

}
