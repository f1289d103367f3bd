package nec2;

import jalnobex.GBL;
import jalnobex.MainMenu;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;

import utilities.PNGSupport;
import utilities.S;
import utilities.SatelliteDialog;

/**
 * Reusable menu bar with menus for saving jComponents as a graphics 
 * file or copying them to the clipboard.
 * 
 * It draws on a separate off-screen component, so it doesn't disturb the
 * original screen.
 * 
 * Graphics can be generated with either a white background or a totally
 * transparent one.
 * 
 * A radio button on the menu bar marks the dialog as pinned.
 * 
 */
public class MenuBar extends JMenuBar {
	SatelliteDialog dialog;
	JComponent target;
	DoPrint doPrint; // original doPrint used for on-screen display. We re-use the 
	// same doPrint, but expect the target to be an offScreen component.
	public static interface DoPrint { public void doPrint(Graphics2D g); }

	public static final String fillCanvasImage 		= "drawing on white to file";
	public static final String fillCanvasCapture 	= "drawing on white to clipboard"; 
	public static final String noFillCanvasImage 	= "drawing lines to file";
	public static final String noFillCanvasCapture 	= "drawing lines to clipboard";
	public static final String WholeImage			= "whole frame to file";
	public static final String WholeCapture			= "whole frame to clipboard";
	
	JRadioButton pinnedRadioButton = null;
	/**
	 * Created lazily so that isPinned never meets a null button.
	 */
	void ensurePinnedRadioButton() {
		if (pinnedRadioButton == null) {
			pinnedRadioButton = new JRadioButton();
			// With no focus, border or margin, it sits small in the menu bar and leaves focus with
			// the dialog.
			pinnedRadioButton.setFocusable(false);
			pinnedRadioButton.setBorder(null); 
			pinnedRadioButton.setMargin(new Insets(0,0,0,0));
		}
	}
	boolean isPinned() {
		ensurePinnedRadioButton();
		return pinnedRadioButton.isSelected();
	}
	static S myS = new S();
	
	class Canvas extends JComponent {
		public Canvas() {
			// The canvas is transparent so that the "lines" captures keep an empty background;
			// doPrint draws on this off-screen canvas at the size of the target.
			setOpaque(false);
			setBackground(new Color(0f,0f,0f,0f));
		}
		@Override
		public void paintComponent(Graphics g) {
		    Graphics2D g2 = (Graphics2D) g;
		    doPrint.doPrint(g2);
		}
	}
	/**
	 * This actionListener doesn't understand the semantics of the menu items,
	 * it just looks at the string.
	 */
	ActionListener defaultListener = 
	new ActionListener() {
		 
		@Override
		public void actionPerformed(ActionEvent e) {
			Dimension d = target.getSize();
			// Only an exactly 0x0 target is rejected; a 0x100 one passes.
			if (d.equals(new Dimension(0,0))) {
				S.e("Empty target");
				return;
			}
			Canvas canvas = new Canvas();
			canvas.setSize(d);
			
			// Items are matched by their label, which is also their action command, so the labels
			// in the constructor must equal these constants. Each label matches one branch only.
			String cmd = e.getActionCommand();
			if (cmd.equals("drawing lines to file")) {
				BufferedImage bi = PNGSupport.captureImage(canvas,false);
				MainMenu.writeImageFile(bi);
			}
			if (cmd.equals(fillCanvasImage)) {
				// true for the "on white" items, false for the "lines" ones.
				BufferedImage bi = PNGSupport.captureImage(canvas,true);
				MainMenu.writeImageFile(bi);
			}
			if (cmd.equals(WholeImage)) {
				// The whole-frame items capture the dialog rather than the canvas.
				BufferedImage bi = PNGSupport.captureImage(dialog,true); 
				MainMenu.writeImageFile(bi);
			}

			if (cmd.equals(noFillCanvasCapture)) {
				BufferedImage bi = PNGSupport.captureImage(canvas,false);
				GBL.theClipboard.setContents(bi);
			}
			if (cmd.equals(fillCanvasCapture)) {
				BufferedImage bi = PNGSupport.captureImage(canvas,true);
				GBL.theClipboard.setContents(bi);
			}
			if (cmd.equals(WholeCapture)) {
				BufferedImage bi = PNGSupport.captureImage(dialog,true);
				GBL.theClipboard.setContents(bi);
			}
		}
	};
	/**
	 * Add menu items to the same menu, for copying from source window.
	 * JMenuItem doesn't allow addActionListener to return "this", so we write
	 * this instead.
	 */
	public JMenuItem addToMenu(JMenu menu,String name,ActionListener listener) {
		JMenuItem item = new JMenuItem(name);
		item.addActionListener(listener);
		menu.add(item);
		return item;
	}

	public MenuBar(SatelliteDialog dialog, JComponent c,DoPrint dp) {
		this.dialog = dialog;
		ensurePinnedRadioButton();

		target = c;
		doPrint = dp;
		
		add(pinnedRadioButton);
		
		JMenu menu; 
		menu = new JMenu("images");
		addToMenu(menu,"drawing lines to file",defaultListener);
		addToMenu(menu,"drawing on white to file",defaultListener);
		addToMenu(menu,"whole frame to file",defaultListener);

		add(menu);
		menu = new JMenu("captures");
		addToMenu(menu,"drawing lines to clipboard",defaultListener);
		addToMenu(menu,"drawing on white to clipboard",defaultListener);
		addToMenu(menu,"whole frame to clipboard",defaultListener);
		
		add(menu);
	}
}
