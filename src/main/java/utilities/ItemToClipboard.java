/*
 * Puts one file on the system clipboard as a file list. main checks that the path given as the
 * first argument exists, wraps it in a FileTransferable offering only the Java file-list flavor,
 * and sets it as the clipboard contents with this class as owner, whose lostOwnership callback
 * does nothing.
 */
package utilities;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ItemToClipboard implements ClipboardOwner {
	public static class FileTransferable implements Transferable {
		
	    private final List<File> files;
	    private final DataFlavor flavors[];
	    
	    public FileTransferable(File file) {
	    	ArrayList<File> files = new ArrayList<File>();
	        files.add(file);
	    	this.files = files;
	        this.flavors = new DataFlavor[] {
	    		DataFlavor.javaFileListFlavor 
	        };
	    }

	    public List<File> getFiles() {
	        return files;
	    }
		@Override
		public Object getTransferData(DataFlavor flavor)
				throws UnsupportedFlavorException, IOException {
			// Any flavor other than the file list yields null rather than an
			// UnsupportedFlavorException.
			if (isDataFlavorSupported(flavor)) {
				return files;
			}
			return null;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return flavors;
		}
	   @Override
	    public boolean isDataFlavorSupported(DataFlavor flavor) {
	    	// Testing equality against the single advertised flavor keeps this check consistent
	    	// with getTransferDataFlavors.
	    	boolean supported =  DataFlavor.javaFileListFlavor.equals(flavor);
	        return supported;
	    }

	}

	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
	}
	public static void main(String args[]) {
		ItemToClipboard example = new ItemToClipboard();
	    File file = new File(args[0]);
	    if (!file.exists()) {
	    	System.err.println("file doesn't exist:" + args[0]);
	    	// Exit status 2 signals a missing file; the clipboard is left untouched.
	    	System.exit(2);
	    }
	    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
	    FileTransferable ft = new FileTransferable(file);
	    clipboard.setContents(ft, example);
	}
}
