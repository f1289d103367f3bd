package schematics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jalnobex.TestProgram;

/**
 * The RUSE schematic's menus: the workset decides which parts its palette offers; saveImage
 * writes a picture of the drawing.
 */
class SchematicEditorTest {

	/**
	 * The block is kept so a test can read its impedance after editing its schematic. Each call to
	 * ruseSchematic replaces it.
	 */
	static components.ComponentBase ruse;

	/** The schematic of a new RUSE block dropped into a new circuit, as its equ button opens it. */
	static Schematic ruseSchematic() throws Exception {
		// A new circuit first, so the block and its schematic hold no parts left by an earlier
		// test.
		TestProgram.newCircuit();
		ruse = TestProgram.insertElement(components.SmithComponent.USE_BLOCK);
		Schematic schematic = TestProgram.onEdt(() -> {
			Object equ = ruse.findParamByName("equ");
			// The schematic is read reflectively from the equ parameter's field. setAccessible
			// lifts the access check on it.
			java.lang.reflect.Field f = equ.getClass().getDeclaredField("schematic");
			f.setAccessible(true);
			Schematic s = (Schematic) f.get(equ);
			// Shown, so the palette and canvas are laid out as when the user opens the schematic.
			s.setVisible(true);
			return s;
		});
		TestProgram.settle();
		return schematic;
	}

	/**
	 * True when the palette holds a part of that type. Other palette children are skipped. Callers
	 * run it on the EDT.
	 */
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
			// doClick(0) clicks with no press delay. SPRM goes from unticked to ticked, and NEC2
			// from ticked to unticked.
			s.theMenuBar.worksetMenu.findCheckBox("SPRM").doClick(0);
			s.theMenuBar.worksetMenu.findCheckBox("NEC2").doClick(0);
			return null;
		});
		// Part type 1 stays in the palette whatever the workset choice.
		assertTrue(TestProgram.onEdt(() -> offers(s, 5) && !offers(s, 17) && !offers(s, 18) && offers(s, 1)));
		TestProgram.onEdt(() -> { s.setVisible(false); return null; });
	}

	@Test
	void circuitPictureGoesToTheChosenFile(@TempDir File dir) throws Exception {
		Schematic s = ruseSchematic();
		// the name takes the preferred image format, as the chooser's filter asks
		String format = jalnobex.PreferencesMenu.getImageFormat();
		File picture = new File(dir, "circuit." + format);
		// Armed before the menu click, since that click opens the chooser this answers.
		var chosen = TestProgram.chooseWhenShown(picture.getPath());
		TestProgram.onEdt(() -> {
			// The image items are looked for in the first menu of the bar.
			JMenu images = s.theMenuBar.getMenu(0);
			for (Component c : images.getMenuComponents())
				if (c instanceof JMenuItem && SMenuBar.circuitImage.equals(((JMenuItem) c).getText()))
					((JMenuItem) c).doClick(0);
			return null;
		});
		assertTrue(chosen.get());
		// ISO-8859-1 maps each byte to one char, so the first 4 bytes compare as text. A PNG
		// starts with 0x89 then "PNG", a PDF with "%PDF". A file shorter than 4 bytes throws here.
		String head = new String(Files.readAllBytes(picture.toPath()), 0, 4, StandardCharsets.ISO_8859_1);
		assertTrue(head.contains("pdf".equals(format) ? "%PDF" : "PNG"), head);
		TestProgram.onEdt(() -> { s.setVisible(false); return null; });
	}

	/** A user's press, release and click (clicks 2: a double click) with button at (x, y) of c. */
	static void click(Component c, int x, int y, int button, int clicks) throws Exception {
		// Any button but 3 is sent as button 1. Only the press carries the down mask, since no
		// button is held after the release.
		int mask = button == 3 ? MouseEvent.BUTTON3_DOWN_MASK : MouseEvent.BUTTON1_DOWN_MASK;
		TestProgram.onEdt(() -> {
			long t = System.currentTimeMillis();
			// All three events share one time and click count, so clicks 2 reaches the editor as a
			// double click.
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, mask, x, y, clicks, false, button));
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t, 0, x, y, clicks, false, button));
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, t, 0, x, y, clicks, false, button));
			return null;
		});
		TestProgram.settle();
	}

	/** Clicks the pin of part loc with button, where the editor looks for pins. */
	static void clickPin(Schematic s, String loc, int pin, int button) throws Exception {
		java.awt.Point at = TestProgram.onEdt(() -> {
			SComponent part = s.canvas.findSComponent(loc);
			// Pin locations are relative to their part. Adding the part's position gives the
			// canvas point the click is sent to.
			java.awt.Point p = part.pins[pin].getLocation();
			p.translate(part.getX(), part.getY());
			return p;
		});
		click(s.canvas, at.x, at.y, button, 1);
	}

	/** A resistor taken from the palette and let go at (190, 220) of the canvas. */
	static void dropResistor(Schematic s) throws Exception {
		TestProgram.onEdt(() -> {
			for (Component c : s.elementMenu.getComponents())
				if (c instanceof SComponent && ((SComponent) c).type == SComponent.RESISTOR) {
					java.awt.Point p = ((SComponent) c).getCenter();
					// Press and release both go to the palette, so the drop point on the canvas is
					// converted into palette coordinates.
					java.awt.Point drop = SwingUtilities.convertPoint(s.canvas, 190, 220, s.elementMenu);
					long t = System.currentTimeMillis();
					s.elementMenu.dispatchEvent(new MouseEvent(s.elementMenu, MouseEvent.MOUSE_PRESSED, t,
							MouseEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, 1));
					s.elementMenu.dispatchEvent(new MouseEvent(s.elementMenu, MouseEvent.MOUSE_RELEASED, t, 0,
							drop.x, drop.y, 1, false, 1));
				}
			return null;
		});
		TestProgram.settle();
	}

	@Test
	void drawnSeriesResistorIsTheBlocksImpedance() throws Exception {
		Schematic s = ruseSchematic();
		// Large enough that (190, 220) and (300, 350) fall inside the canvas.
		TestProgram.onEdt(() -> { s.setSize(600, 420); return null; });
		TestProgram.settle();
		// the resistor taken from the palette and let go on the canvas
		dropResistor(s);
		// its value typed and entered
		TestProgram.onEdt(() -> {
			JTextField f = (JTextField) s.canvas.findSComponent("R1").valueProperty.getTextComponent();
			f.setText("100");
			// Acts as Return, which enters the value.
			f.postActionEvent();
			return null;
		});
		// P2 taken off the through net (right click on its pin) and wired to the resistor's far end,
		// then P1 wired to its near end
		clickPin(s, "P2", 0, 3);
		clickPin(s, "R1", 1, 1);
		click(s.canvas, 300, 350, 1, 2);
		clickPin(s, "P1", 0, 1);
		clickPin(s, "R1", 0, 1);
		click(s.canvas, 300, 350, 1, 2);
		TestProgram.repaintChart();
		jalnobex.Complex z = TestProgram.whenSettled(() -> ruse.getImpedanceLookingIntoRight());
		// 100 ohms in series with the 50 ohm load (the netlist's pull-down resistors take a few micro-ohms)
		assertEquals(150, z.real(), 1e-3, s.getText());
		assertEquals(0, z.imag(), 1e-3);
		TestProgram.onEdt(() -> { s.setVisible(false); return null; });
		// A new circuit, so the wired block does not reach later tests.
		TestProgram.newCircuit();
	}

	/** Each 'v' leaves a copy of the floating group where the mouse is; the copies are not wired to each other. */
	@Test
	void stampedCopiesOfAFloatingPartAreNotJoined() throws Exception {
		Schematic s = ruseSchematic();
		TestProgram.onEdt(() -> { s.setSize(600, 420); return null; });
		TestProgram.settle();
		dropResistor(s);
		java.awt.Point r1 = TestProgram.onEdt(() -> {
			SComponent r = s.canvas.findSComponent("R1");
			// The centre of R1, so the copy is taken from the part under the mouse.
			return new java.awt.Point(r.getX() + r.getWidth() / 2, r.getY() + r.getHeight() / 2);
		});
		click(s.canvas, 300, 350, 1, 1); // takes the keys, as a press does
		move(s.canvas, r1.x, r1.y);
		// 'c' is 0x63, and 0x63 & 0x1f = 3, the character ctrl-c types.
		key(s, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_C, (char) ('c' & 0x1f)); // ctrl-c floats a copy
		move(s.canvas, 100, 300);
		key(s, 0, KeyEvent.VK_V, 'v');
		move(s.canvas, 250, 300);
		key(s, 0, KeyEvent.VK_V, 'v');
		// Three resistors are expected: R1 and two stamped copies, since the last floating copy is
		// let go here.
		key(s, 0, KeyEvent.VK_S, 's'); // the copy still floating is let go
		String netlist = s.getText();
		// one line a resistor: R1 (R1_) _net7 _net8 ;
		java.util.List<String> nets = new java.util.ArrayList<>();
		// Group 1 and group 2 are the two nets after the part's bracketed name.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?m)^R\\d+ \\(\\S*\\) (\\S+) (\\S+) ;").matcher(netlist);
		while (m.find()) {
			nets.add(m.group(1));
			nets.add(m.group(2));
		}
		// 3 resistors with 2 ends each give 6 names. 6 distinct names mean no two ends share a
		// net.
		assertEquals(6, nets.size(), netlist);
		assertEquals(6, new java.util.HashSet<>(nets).size(), netlist);
		TestProgram.onEdt(() -> { s.setVisible(false); return null; });
	}

	/** A mouse move to (x, y) of c. */
	static void move(Component c, int x, int y) throws Exception {
		TestProgram.onEdt(() -> {
			// A move carries no button and a click count of 0.
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, y, 0, false, 0));
			return null;
		});
		TestProgram.settle();
	}

	/** A key the user presses in the drawing (mods: KeyEvent's *_DOWN_MASK bits, ch the character it types). */
	static void key(Schematic s, int mods, int code, char ch) throws Exception {
		TestProgram.onEdt(() -> {
			// Only KEY_PRESSED is sent, and it goes to the Schematic itself, not the canvas.
			s.dispatchEvent(new KeyEvent(s, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), mods, code, ch));
			return null;
		});
		TestProgram.settle();
	}
}
