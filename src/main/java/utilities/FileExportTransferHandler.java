/*
 * Lets a Swing component be dragged out as one file. The full constructor installs the handler on
 * the component and uses an image drawn from a second component as the drag image. Data is offered
 * only as a Java file list holding that file. After a drag whose action is not NONE, the optional
 * listener gets an ActionEvent with command "dragCompleted". File lists dropped onto the component
 * are printed, and importData returns false.
 */
package utilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import myFileChooser.MyFileChooser;

/*
 * Handles dragging a file out of a component
 */

public class FileExportTransferHandler extends TransferHandler {
    File temp;
    Point offset = new Point(0,0);
    JComponent jComp = null;
    ActionListener doneHandler;
    
    public FileExportTransferHandler(File temp) throws IOException {
        this.temp = temp;
    }
   
    public FileExportTransferHandler(JComponent jComp,JComponent forImage,File file,ActionListener onDone) {
    	this.jComp = jComp;
    	this.temp = file;
    	this.doneHandler = onDone;
    	BufferedImage bi = makeImageOf(forImage);
    	// For a 120×60 image the offset is (-60, -10), so the cursor sits at the image's
    	// horizontal centre, one sixth of the way down.
    	setDragImageOffset(-bi.getWidth()/2, -bi.getHeight()/6);
    	setDragImage(bi);
    	jComp.setTransferHandler(this);
    }

    public void exportAsDrag(MouseEvent me,int type) {
		// The type argument is ignored, so the drag is always a COPY from jComp; this needs the
		// constructor that sets jComp.
		exportAsDrag(jComp,me,TransferHandler.COPY);
    }

    public static BufferedImage makeImageOf(JComponent jComp) {
    	// Components that implement MakeDragImage supply their own image.
    	if (jComp instanceof MyFileChooser.MakeDragImage) {
    		return ((MyFileChooser.MakeDragImage) jComp).makeDragImage();
    	}
    	Dimension sz = jComp.getSize();
    	// A component that has not been laid out (0×0) uses its preferred size, and setSize
    	// applies that size so paint draws at it; this resizes the component.
    	if (sz.equals(new Dimension(0,0)))
    		sz = jComp.getPreferredSize();
    	jComp.setSize(sz);
    	// ARGB leaves unpainted areas transparent.
    	BufferedImage bi = new BufferedImage(sz.width,sz.height,BufferedImage.TYPE_INT_ARGB);
    	Graphics2D g2 = bi.createGraphics();
    	g2.setColor(Color.BLACK);
    	jComp.paint(g2);
    	return bi;
    }
    
    public void setDragImageOffset(int x, int y) {
    	offset = new Point(x,y);
    }
    
    public Point getDragImageOffset() {
    	return offset;
    }
    
    public  int getSourceActions(JComponent c) {
        return TransferHandler.COPY;
    }    
   
    public Object getTransferData(DataFlavor flavor) {
    	// Ignores the requested flavor and always returns a one-element list.
    	ArrayList<File> list = new ArrayList<>();
    	list.add(temp);
        return list;
    }
   
    public DataFlavor[] getTransferDataFlavors() {
        DataFlavor[] df = new DataFlavor[1];
        df[0] = DataFlavor.javaFileListFlavor;
        return df;
    }
   
    protected Transferable createTransferable(JComponent c) {    	
    	ArrayList<File>files = new ArrayList<>();
    	files.add(temp);
        Transferable t = new ItemToClipboard.FileTransferable(temp);
        return t;
    }
    
    protected void exportDone(JComponent source, Transferable data, int action){
        super.exportDone(source, data, action);
        // NONE means the drop did not happen, so the listener is not called.
        if (action != TransferHandler.NONE) {
        	if (doneHandler != null) {
        		doneHandler.actionPerformed(new ActionEvent(this,0,"dragCompleted"));
        	}
        }
    }
    
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Compares by identity against the shared constant.
        if (flavor == DataFlavor.javaFileListFlavor) {
            return true;
        }
        return false;
    }
    
    public boolean canImport(TransferSupport support) {
        return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
    }
    
    /**
     * Returns false on every path, even after printing the dropped files.
     */
    public boolean importData(TransferSupport support) {
        boolean accept = false;
        if (canImport(support)) {
            try {
                Transferable t = support.getTransferable();
                Object value = t.getTransferData(DataFlavor.javaFileListFlavor);
                if (value instanceof List) {
                    for (Object obj : (List) value) {
                        System.out.println("import obj:"+obj);
                    }
                    return accept;
                }
            }
            catch (Exception exp) {
                exp.printStackTrace();
            }
        }
        return accept;
    }


}
