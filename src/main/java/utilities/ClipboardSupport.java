/*
 * Exports a captured image in one of two ways: as an image on the system clipboard, or as a small
 * draggable "FILE" window that drags out a PDF file. setContents always writes the image to
 * lastCapture.pdf first, then picks a path from a preference. On the drag path, initiateDrag
 * builds the window, and its mouse handler calls pickItUp on a drag. pickItUp starts a file export
 * of that same PDF, and onDrop disposes of the window. The window and the handler live in static
 * fields shared by these steps.
 */
package utilities;

import jalnobex.GBL;
import jalnobex.MainMenu;
import jalnobex.PreferencesMenu;

import fonts.MyFonts;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ClipboardSupport implements ClipboardOwner {

   Clipboard clipboard = null;

   public ClipboardSupport () {
      clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();  // The application gets a reference to
                                                                     // the system clipboard from the default toolkit.
   }

   public void setContents(BufferedImage bi) {
    if ( bi != null ) {
      // The PDF is written on both paths, so the drag path finds a fresh file under the name
      // pickItUp opens.
      String tempFileName = SimNECLocale.inSimNECRoot("lastCapture.pdf");
      PDFSupport.writePDF(tempFileName, bi, false);
      if (PreferencesMenu.useFileForClipboardImage.has()) {
        initiateDrag();
      }
      else {
        TransferableImage trans = new TransferableImage(bi);
        // Passing this as owner makes the toolkit call lostOwnership when another program replaces
        // the clipboard; that method does nothing.
        clipboard.setContents(trans, this);
      }
    }
    else
      GBL.doDialog("NO IMAGE TO SAVE");
  }

   public void lostOwnership(Clipboard clip, Transferable trans) {
   }



   //----------------------------------- Methods of class TransferableImage -------------------------

   private class TransferableImage implements Transferable {   // A Transferable wrapper for an Image.

      Image i;   // The wrapped image.
      
      public TransferableImage( Image i ) {
         this.i = i;
      }
      
      public Object getTransferData( DataFlavor flavor ) 
                             throws UnsupportedFlavorException, IOException {
         // Only the image flavor with a non-null image is served; any other request throws
         // UnsupportedFlavorException.
         if ( flavor.equals( DataFlavor.imageFlavor ) && i != null ) {
            return i;
         }
         else {
            throw new UnsupportedFlavorException( flavor );
         }
      }
      
      public DataFlavor[] getTransferDataFlavors() {
        DataFlavor[] flavors = new DataFlavor[ 1 ];
        flavors[0] = DataFlavor.imageFlavor;
        return flavors;
      }
      
      public boolean isDataFlavorSupported(DataFlavor flavor) {
        // This checks the same one-entry list that getTransferDataFlavors returns, so the
        // supported flavors and getTransferData agree.
        DataFlavor[] flavors = getTransferDataFlavors();
        for (int i = 0; i < flavors.length; i++) {
          if (flavor.equals(flavors[i])) {
            return true;
          }
        }
        return false;
      }
      
   }  // end nested class TransferableImage

  /**
   * Undecorated dialog designed to be dragged.
   */
  static JDialog sprite;

  final static String SCRIPTNAME = "addToClipboard.swift";
  
  // handler that starts the drag when the sprite is dragged
  static WeakMouseEventHandler pickupHandler;

  private static void initiateDrag() {
    JFrame in = GBL.theFrame;
    sprite = new JDialog(in, "frame");
    sprite.setUndecorated(true);
    JPanel p = new JPanel();
    final JLabel label = new JLabel("FILE", JLabel.CENTER);
    int sz = PreferencesMenu.getDialogFontSize();
    label.setFont(MyFonts.scale(sz * 3));
    label.setBackground(Color.WHITE);
    label.setName("Clipboard Sprite");
    p.add(label);
    sprite.add(p);
    
    // The window is sized to fit the label. It is placed at the last menu item's on-screen
    // position when one is known, otherwise at the dialog's default location.
    Dimension dim = label.getPreferredSize();
    sprite.setSize(dim.width, dim.height);
    if (MainMenu.lastMenuItemMouseEventContainer != null) {
      Point at = MainMenu.lastMenuItemMouseEventContainer.getLocationOnScreen();
      sprite.setLocation(at);
    }

    pickupHandler = meh -> {
      // Only a drag event starts the export; any other event returns false.
      if (meh.draggedP()) {
        pickItUp(label, meh);
        return true;
      }
      return false;
    };
    
    new MouseEventContainer(label, pickupHandler);
    sprite.setVisible(true);
  }

  static ActionListener onDrop =  e -> {
    // Runs after the drop. It closes the window and clears the static field, so the next
    // initiateDrag builds a new window.
    sprite.dispose();
    sprite = null;
  };

  public static void pickItUp(final JComponent label,
      final MouseEventContainer
      meh) {
    final File file;
    final FileExportTransferHandler fth;
    // Same path that setContents wrote, so the drag carries the latest capture.
    file = new File(SimNECLocale.inSimNECRoot("lastCapture.pdf"));
    fth = new FileExportTransferHandler(label, label, file, onDrop);
    // Uses the copy action, so the file stays where it is after the drop.
    fth.exportAsDrag(meh.getEvent(), DnDConstants.ACTION_COPY);
  }

  public static void main(String[] args) {
    // Opens the drag window on its own, without writing a capture first.
    initiateDrag();
  }
}
