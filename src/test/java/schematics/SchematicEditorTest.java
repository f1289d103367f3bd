package schematics;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jalnobex.TestProgram;

/**
 * The RUSE schematic's menus: the workset decides which parts its palette offers; saveImage
 * writes a picture of the drawing.
 */
class SchematicEditorTest {

	/** The schematic of a new RUSE block dropped into a new circuit, as its equ button opens it. */
	static Schematic ruseSchematic() throws Exception {
		TestProgram.newCircuit();
		components.ComponentBase ruse = TestProgram.insertElement(components.SmithComponent.USE_BLOCK);
		Schematic schematic = TestProgram.onEdt(() -> {
			Object equ = ruse.findParamByName("equ");
			java.lang.reflect.Field f = equ.getClass().getDeclaredField("schematic");
			f.setAccessible(true);
			Schematic s = (Schematic) f.get(equ);
			s.setVisible(true);
			return s;
		});
		TestProgram.settle();
		return schematic;
	}

	static boolean offers(Schematic s, int type) {
		for (Component c : s.elementMenu.getComponents())
			if (c instanceof SComponent && ((SComponent) c).type == type)
				return true;
		return false;
	}

	@Test
	void worksetChoicesAddAndRemovePaletteParts() throws Exception {
		Schematic s = ruseSchematic();
		// the S-parameter part (5) comes only when SPRM is ticked; NEC2 (POINT 17, SOURCE 18) starts ticked
		assertFalse(TestProgram.onEdt(() -> offers(s, 5)));
		assertTrue(TestProgram.onEdt(() -> offers(s, 17) && offers(s, 18) && offers(s, 1)));
		TestProgram.onEdt(() -> {
			s.theMenuBar.worksetMenu.findCheckBox("SPRM").doClick(0);
			s.theMenuBar.worksetMenu.findCheckBox("NEC2").doClick(0);
			return null;
		});
		assertTrue(TestProgram.onEdt(() -> offers(s, 5) && !offers(s, 17) && !offers(s, 18) && offers(s, 1)));
		TestProgram.onEdt(() -> { s.setVisible(false); return null; });
	}

	@Test
	void circuitPictureGoesToTheChosenFile(@TempDir File dir) throws Exception {
		Schematic s = ruseSchematic();
		// the name takes the preferred image format, as the chooser's filter asks
		String format = jalnobex.PreferencesMenu.getImageFormat();
		File picture = new File(dir, "circuit." + format);
		var chosen = TestProgram.chooseWhenShown(picture.getPath());
		TestProgram.onEdt(() -> {
			JMenu images = s.theMenuBar.getMenu(0);
			for (Component c : images.getMenuComponents())
				if (c instanceof JMenuItem && SMenuBar.circuitImage.equals(((JMenuItem) c).getText()))
					((JMenuItem) c).doClick(0);
			return null;
		});
		assertTrue(chosen.get());
		String head = new String(Files.readAllBytes(picture.toPath()), 0, 4, StandardCharsets.ISO_8859_1);
		assertTrue(head.contains("pdf".equals(format) ? "%PDF" : "PNG"), head);
		TestProgram.onEdt(() -> { s.setVisible(false); return null; });
	}
}
