package jalnobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.ComponentBase;
import components.SmithComponent;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.List;

import myFileChooser.MyFileChooser;

import org.junit.jupiter.api.Test;

import utilities.FileExportTransferHandler;
import utilities.MouseEventContainer;

/**
 * CB16: an element carried out of the circuit (here over the file chooser's palette cell) becomes
 * the .ssce file the drag hands to the file chooser.
 */
class ElementExportTest {

	@Test
	void carriedElementIsWrittenAsSsceAndGoesBackIntoTheCircuit() throws Exception {
		TestProgram.newCircuit();
		ComponentBase cap = TestProgram.insertElement(SmithComponent.SERIES_CAP);
		String characteristics = cap.getCharacteristics();
		// getTransferData returns Object, so the cast to List<File> below is unchecked
		@SuppressWarnings("unchecked")
		File file = TestProgram.onEdt(() -> {
			TheWindow w = GBL.theWindow;
			// a press on the element picks it up, as TheWindow.processMousePressed does
			SmithComponent image = cap.getImageComponent();
			Point at = image.getLocationOnScreen();
			// aim at the middle of the element's image so findSelected lands on it and not on a
			// neighbour
			at.translate(image.getWidth() / 2, image.getHeight() / 2);
			// REMOVE takes the element out of the circuit as a press does; the count further down
			// shows it came back
			ComponentBase held = GBL.theCircuitMenu.findSelected(at, CircuitMenu.FindAction.REMOVE);
			w.clickedComponent = held;
			w.setCursor(held);
			// no pointer event is at hand, so no OS drag starts; the file is written all the same
			w.lastWME = new MouseEventContainer();
			w.kindleHoverFired();
			return ((List<File>) ((FileExportTransferHandler) held.getTransferHandler()).getTransferData(DataFlavor.javaFileListFlavor)).get(0);
		});
		// let the queued work of the drag finish before the file is read
		TestProgram.settle();
		assertEquals(characteristics + ".ssce", file.getName());
		// reading the file back must give the same type and characteristics that were written out
		ComponentBase back = FileStuff.filenameToComponent(file.getPath());
		assertEquals(SmithComponent.SERIES_CAP, back.getSmithComponent().getType());
		assertEquals(characteristics, back.getCharacteristics());
		assertEquals(3, TestProgram.onEdt(() -> GBL.theCircuitMenu.getDisplayOrder().size()));
		assertTrue(TestProgram.onEdt(() -> MyFileChooser.getMyFileChooser().isVisible()));
		// close the chooser the drag opened, so the next test does not find it showing
		TestProgram.onEdt(() -> {
			MyFileChooser.vanish("test");
			return null;
		});
		TestProgram.settle();
	}
}
