/*
 * Makes a button copy a picture of a container to the application clipboard, fetching the
 * container from the GetImage callback on each click.
 */
package parameters;

import jalnobex.GBL;

import java.awt.Container;

import javax.swing.JButton;
import javax.swing.JComponent;

import utilities.PNGSupport;

public class CaptureButton {
	WeakActionListener captureAction = (t, e) -> doCapture();
	GetImage getImage = null;

	public CaptureButton(JComponent captureButton, GetImage imageGetter) {

		// A SmithButton gets the WeakActionListener field; any other component is cast to JButton,
		// so other types throw ClassCastException.
		if (captureButton instanceof SmithButton)
			((SmithButton) captureButton).addActionListener(captureAction);
		else
			((JButton) captureButton).addActionListener((e) -> doCapture());

		getImage = imageGetter;
	}

	void doCapture() {
		// The container is asked for at click time, so the picture shows its current contents.
		Container what = getImage.get();
		GBL.theClipboard.setContents(PNGSupport.captureImage(what));
		return;
	}

	public interface GetImage {
		public Container get();
	}
}
