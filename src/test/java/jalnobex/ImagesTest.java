/*
 * Saves and captures each of the six image targets through the saveImages and captures menus. It
 * checks for readable PNGs, single-page PDFs, a date strip that adds height, image names that
 * count up, and clipboard output or a drag sprite. Preference switches are forced through their
 * overlay fields, and the AfterEach hook sets them back to null so no test's setting carries into
 * the next.
 */
package jalnobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JDialog;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.pdf.PdfReader;

import utilities.SimNECLocale;

/**
 * The menus saveImages and captures, each of their six targets.
 */
class ImagesTest {

	@TempDir
	Path tmp;

	/**
	 * The item names are shared by both menus, so one list serves saving and capturing.
	 */
	static final String[] TARGETS = { "SimNEC frame with dialogs", "circuit", "charts As Shown", "Smith chart",
			"SWR and/or gain charts", "SimNEC frame sans dialogs" };

	@BeforeEach
	void fresh() throws Exception {
		TestProgram.newCircuit();
	}

	@AfterEach
	void switchesBack() {
		PreferencesMenu.showDates.overlay = null;
		PreferencesMenu.autoIncrementImageNames.overlay = null;
		PreferencesMenu.useFileForClipboardImage.overlay = null;
	}

	static int pdfPages(File f) throws Exception {
		PdfReader reader = new PdfReader(f.getPath());
		try {
			return reader.getNumberOfPages();
		} finally {
			reader.close();
		}
	}

	static boolean holds(java.awt.Container c, String name) {
		// A depth-first search of the component tree by component name.
		for (java.awt.Component k : c.getComponents())
			if (name.equals(k.getName()) || k instanceof java.awt.Container && holds((java.awt.Container) k, name))
				return true;
		return false;
	}

	static File save(String target, File to) throws Exception {
		// Sets the remembered name first so the dialog offers it; the waiter then enters the same
		// path.
		TestProgram.onEdt(() -> { GBL.thePreferencesMenu.setLastImageFileName(to.getPath()); return null; });
		var chosen = TestProgram.chooseWhenShown(to.getPath());
		TestProgram.menu("saveImages", target);
		assertTrue(chosen.get(), target);
		TestProgram.settle();
		return to;
	}

	@Test
	void eachTargetIsSavedAsPngAndPdf() throws Exception {
		PreferencesMenu.autoIncrementImageNames.overlay = false;
		for (String target : TARGETS) {
			// Removing non-word characters makes a file name, e.g. "charts As Shown" becomes
			// "chartsAsShown".
			String name = target.replaceAll("\\W", "");
			BufferedImage png = ImageIO.read(save(target, tmp.resolve(name + ".png").toFile()));
			assertNotNull(png, target);
			assertTrue(png.getWidth() > 10 && png.getHeight() > 10, target);
			assertEquals(1, pdfPages(save(target, tmp.resolve(name + ".pdf").toFile())), target);
		}
	}

	@Test
	void datesAddAStripAndNamesCountUp() throws Exception {
		// With counting on, saving shot1 makes the remembered name shot2, and saving shot2 makes
		// it shot3.
		PreferencesMenu.autoIncrementImageNames.overlay = true;
		PreferencesMenu.showDates.overlay = false;
		BufferedImage plain = ImageIO.read(save("circuit", tmp.resolve("shot1.png").toFile()));
		assertEquals(tmp.resolve("shot2.png").toString(), GBL.thePreferencesMenu.getLastImageFileName());
		PreferencesMenu.showDates.overlay = true;
		BufferedImage dated = ImageIO.read(save("circuit", tmp.resolve("shot2.png").toFile()));
		// The date strip adds exactly 15 pixel rows.
		assertEquals(plain.getHeight() + 15, dated.getHeight());
		assertEquals(tmp.resolve("shot3.png").toString(), GBL.thePreferencesMenu.getLastImageFileName());
	}

	@Test
	void capturesGoToTheClipboardAndLastCapture() throws Exception {
		File last = new File(SimNECLocale.inSimNECRoot("lastCapture.pdf"));
		for (String target : TARGETS) {
			// The old file is deleted first so its page count cannot stand in for a capture that
			// wrote nothing.
			last.delete();
			TestProgram.menu("captures", target);
			Image onClipboard = (Image) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
			assertTrue(onClipboard.getWidth(null) > 10, target);
			assertEquals(1, pdfPages(last), target);
		}
		// the switch offers the file to drag instead
		PreferencesMenu.useFileForClipboardImage.overlay = true;
		TestProgram.menu("captures", "circuit");
		// Searches the showing dialogs for the one holding a component named "Clipboard Sprite".
		JDialog sprite = TestProgram.onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && holds((JDialog) w, "Clipboard Sprite"))
					return (JDialog) w;
			return null;
		});
		assertNotNull(sprite);
		TestProgram.onEdt(() -> { sprite.dispose(); return null; });
	}
}
