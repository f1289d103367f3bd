/*
 * Lazily builds one satellite dialog that holds the shared GBL.extraInformation pane and keeps the
 * pane sized to the content area. Each show resizes the dialog and centres it over the main frame.
 */
package jalnobex;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import utilities.SatelliteDialog;

public class ExtraInfoReport {
	public static SatelliteDialog dialog;
	static ComponentAdapter listener = new ComponentAdapter() {
		public void componentResized(ComponentEvent e) {
			sizeThings();
		}
	};

	static void sizeThings() {
		GBL.extraInformation.setLocation(0, 0);
		GBL.extraInformation.setSize(dialog.getContentPane().getSize());
	}

	public static void showExtraInfoReport() {
		if (dialog == null) {
			dialog = new SatelliteDialog(GBL.theFrame, "ExtraInfo Report");
			dialog.add(GBL.extraInformation);
			dialog.addComponentListener(listener);
			sizeThings();
		}
		dialog.setVisible(true);
		placeOverFrame(dialog);
	}

	/** Half the main frame's size, centred on it. */
	static void placeOverFrame(SatelliteDialog dialog) {
		int w = GBL.theFrame.getWidth();
		int h = GBL.theFrame.getHeight();
		// For a frame 800x600 at (100,50), the dialog becomes 400x300 at (300,200).
		dialog.setSize(w / 2, h / 2);
		int x = GBL.theFrame.getX();
		int y = GBL.theFrame.getY();
		dialog.setLocation(x + w / 4, y + h / 4);
	}
}
