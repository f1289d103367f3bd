/*
 * Drives the Smith chart with synthetic mouse, wheel and key events, then checks the reports,
 * tuning, markers and zoom that follow. The helpers convert between reflection coefficients and
 * chart pixels (xlateP, gammaXform, gammaOfPoint). They send events on the event thread through
 * TestProgram or the frame, and read results back on that thread after settle or settleSweep. Ctrl
 * and Shift reach the chart as key events sent to the frame, so tests press and release those keys
 * around the clicks that need them. Each test starts from a new circuit; tests that change the
 * zoom or the drag-tune preference put it back in a finally block.
 */
package jalnobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import components.ComponentBase;

import misaNex.VI;

import parameters.SmithLabel;

import utilities.XY;

/**
 * The Smith chart (CH4-CH9) and its markers (CH12-CH14), on SweepTest's series RLC load: at
 * frequency f (MHz) the generator sees 50 + j50 (f/10 - 10/f) ohms.
 */
class SmithChartTest {

	@TempDir
	Path tmp;

	@BeforeEach
	void fresh() throws Exception {
		TestProgram.newCircuit();
	}

	/** The visible lines of a report sheet. */
	static ArrayList<String> lines(JComponent sheet) throws Exception {
		// Only visible SmithLabel children count, so lines the sheet has hidden are left out. The
		// order is the sheet's component order.
		return TestProgram.onEdt(() -> {
			ArrayList<String> rval = new ArrayList<>();
			for (Component c : sheet.getComponents())
				if (c instanceof SmithLabel && c.isVisible())
					rval.add(((SmithLabel) c).getValue());
			return rval;
		});
	}

	/** Where the Smith chart draws the point at index i of cb's sweep. */
	static XY sweepPoint(ComponentBase cb, int i) throws Exception {
		// The sweep value is mapped through gammaXform.xyOf, so clicks and drags built from this
		// pixel land on the drawn point.
		return TestProgram.onEdt(() -> GBL.theRoundChart.gammaXform.xyOf(cb.viOutToRightScaledSweep.get(i)));
	}

	/** A key pressed or released in the frame; the mouse reads Ctrl and Shift from the keys. */
	static void key(int id, int keyCode, int modifiers) throws Exception {
		TestProgram.onEdt(() -> {
			// The event goes to the frame with the given modifiers and carries no character, since
			// only presses and releases of Ctrl and arrow keys are sent this way.
			GBL.theFrame.dispatchEvent(new KeyEvent(GBL.theFrame, id, System.currentTimeMillis(), modifiers, keyCode, KeyEvent.CHAR_UNDEFINED));
			return null;
		});
	}

	/**
	 * A press and a release at the same chart point, then settleSweep, so whatever the click
	 * changed has its new sweep in place before the caller reads results.
	 */
	static void click(int x, int y, int modifiers) throws Exception {
		TestProgram.mouse(MouseEvent.MOUSE_PRESSED, GBL.theRoundChart, x, y, modifiers);
		TestProgram.mouse(MouseEvent.MOUSE_RELEASED, GBL.theRoundChart, x, y, modifiers);
		TestProgram.settleSweep();
	}

	/** The circuit swept in 101 points, 0.1 MHz apart: 12 MHz is point 70. */
	ComponentBase loadRlc(String... replacements) throws Exception {
		// The two fixed strings come first and the caller's follow. With 0.1 MHz steps, point 70
		// lies 7 MHz above the first point, so the sweep runs from 5 MHz to 15 MHz at point 100.
		String[] all = new String[replacements.length + 2];
		all[0] = "<v>1001</v>";
		all[1] = "<v>101</v>";
		System.arraycopy(replacements, 0, all, 2, replacements.length);
		return SweepTest.loadRlc(tmp, all);
	}

	@Test
	void clickNearASweepPointReportsThatPoint() throws Exception {
		ComponentBase g = loadRlc();
		XY at = sweepPoint(g, 70); // 12 MHz: Z = 50+j18.33, SWR 1.440
		// The click lands 3 pixels right of and 2 below the point, so the chart has to pick the
		// nearest sweep point rather than require an exact hit.
		click(at.x + 3, at.y + 2, MouseEvent.BUTTON1_DOWN_MASK);
		ArrayList<String> report = lines(GBL.theRoundChart.reportSheet);
		// The band ends are the first and last grid points with SWR under 2. The exact crossings
		// are 7.07 and 14.14 MHz, so on the 0.1 MHz grid they become 7.100 and 14.10.
		assertEquals("12.00 MHz", report.get(0), report.toString());
		// the SWR 2 band around it, then the values of the point itself (to a pixel)
		assertEquals("7.100 ↔ 14.10 <2.00", report.get(1));
		// From Z = 50 + j18.33: Γ = j18.33/(100 + j18.33), so |Γ| = 0.180 and SWR = 1.180/0.820 =
		// 1.440.
		assertEquals(1.440, Double.parseDouble(report.get(2).replace("SWR=", "")), 0.01, report.toString());
		// Z is read from the fifth line and split at +j into its real and imaginary parts; the
		// fourth line is not checked.
		String[] z = report.get(4).replace("Z=", "").split("\\+j");
		assertEquals(50.0, Double.parseDouble(z[0]), 0.5, report.toString());
		assertEquals(18.33, Double.parseDouble(z[1]), 0.5, report.toString());
	}

	@Test
	void displayButtonCyclesPathSweepBothAndThePlotMenuPicksTheSweptItems() throws Exception {
		loadRlc();
		TheRoundChart chart = GBL.theRoundChart;
		String modes = "";
		for (int i = 0; i < 3; i++) {
			// Each pass presses and releases on the display button, then records its label
			// together with which of path and sweep the chart now shows.
			TestProgram.mouse(MouseEvent.MOUSE_PRESSED, chart.sweepButton, 3, 3, MouseEvent.BUTTON1_DOWN_MASK);
			TestProgram.mouse(MouseEvent.MOUSE_RELEASED, chart.sweepButton, 3, 3, MouseEvent.BUTTON1_DOWN_MASK);
			modes += TestProgram.onEdt(() -> chart.sweepButton.getValue() + (chart.showPath() ? " path" : "") + (chart.showSweeps() ? " sweep" : "") + ", ");
		}
		assertEquals("Path path, Sweep sweep, Both path sweep, ", modes);

		// At first only the generator is plotted. A press on LC1's showInSmith button adds LC1,
		// and it is listed ahead of G.
		assertEquals("[G]", TestProgram.onEdt(() -> labels(chart.getSmithPlotItems())));
		ComponentBase lc1 = SweepTest.element("LC1");
		TestProgram.mouse(MouseEvent.MOUSE_PRESSED, lc1.findButton("showInSmith"), 2, 2, MouseEvent.BUTTON1_DOWN_MASK);
		assertEquals("[LC1, G]", TestProgram.onEdt(() -> labels(chart.getSmithPlotItems())));
	}

	static String labels(ArrayList<ComponentBase> items) {
		// Each item's getSweeperLabel in list order, formatted as a list's toString, for example
		// [LC1, G].
		return items.stream().map(ComponentBase::getSweeperLabel).toList().toString();
	}

	@Test
	void actionClickSetsTheSweptFrequencyAndCtrlActionClickSnapsTheLoad() throws Exception {
		ComponentBase g = loadRlc();
		XY at = sweepPoint(g, 70);
		// A BUTTON3 click on point 70 sets the generator's MHz parameter to that point's 12 MHz.
		click(at.x, at.y, MouseEvent.BUTTON3_DOWN_MASK);
		assertEquals(12.0, TestProgram.onEdt(() -> g.findParamByName("MHz").asdouble(0)), 1e-9);

		// Γ = -0.5 + j0.2 lies off the sweep, in the chart's left half. Ctrl is pressed through
		// the frame before the click, so the chart sees it held during the click.
		XY left = TestProgram.onEdt(() -> GBL.theRoundChart.xlateP(new Complex(-0.5, 0.2)));
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_CONTROL, KeyEvent.CTRL_DOWN_MASK);
		click(left.x, left.y, MouseEvent.BUTTON3_DOWN_MASK | MouseEvent.CTRL_DOWN_MASK);
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_CONTROL, 0);
		Complex z = TestProgram.onEdt(() -> GBL.theRoundChart.getLMI());
		ComponentBase load = SweepTest.element("L");
		// For reference, 50(1 + Γ)/(1 - Γ) at this Γ is about 15.5 + j8.7 ohms. The tolerance of 2
		// ohms allows for the click landing on a whole pixel. The load's ohms and johms must then
		// equal getLMI exactly.
		assertEquals(SCMath.arcGamma(new Complex(-0.5, 0.2), Complex.FIFTY).real(), z.real(), 2);
		assertEquals(z.real(), TestProgram.onEdt(() -> load.findParamByName("ohms").asdouble(0)), 1e-9);
		assertEquals(z.imag(), TestProgram.onEdt(() -> load.findParamByName("johms").asdouble(0)), 1e-9);
	}

	@Test
	void dragOfThePathEndTunesTheCapacitorTowardThePointerByNelderMeadOrHillClimb() throws Exception {
		try {
			// The same drag runs once with the drag-tune preference TRUE and once with it FALSE. A
			// new circuit each time makes the second run start again from the 1 nF value.
			for (String nelderMead : new String[] { "TRUE", "FALSE" }) {
				PreferencesMenu.dragTuneNelderMead.set(null, nelderMead);
				TestProgram.newCircuit();
				// 50 ohms behind a series 1 nF: -j15.9 at 10 MHz; dragged to 50-j50, C becomes 318 pF
				loadRlc("<type>SERIES_SERIES_TRAP</type><sweeperLabel>LC1</sweeperLabel>",
						"<type>SERIES_CAP</type><sweeperLabel>C1</sweeperLabel>", "<v>318.30989p</v>", "<v>1n</v>",
						"<displayMode>Both</displayMode>", "<displayMode>Path</displayMode>");
				ComponentBase c1 = SweepTest.element("C1");
				ComponentBase g = SweepTest.element("G");
				// The drag grabs the last point of the generator's first path and drops it on the
				// pixel of 50 - j50 ohms. Since 1/(2π · 10 MHz · 318.3 pF) = 50 ohms, C must reach
				// about 318 pF.
				XY from = TestProgram.onEdt(() -> GBL.theRoundChart.gammaXform.xyOf(g.itemPathTaken[0].last()));
				XY to = TestProgram.onEdt(() -> GBL.theRoundChart.gammaXform.xyOf(new VI(new Complex(50, -50), Complex.ONE)));
				TestProgram.drag(GBL.theRoundChart, from.x, from.y, GBL.theRoundChart, to.x, to.y, MouseEvent.BUTTON3_DOWN_MASK);
				TestProgram.settleSweep();
				// The 10 pF tolerance is for the pixel-rounded target, and the message names which
				// setting failed.
				assertEquals(318.3e-12, TestProgram.onEdt(() -> c1.findParamByName("F").asdouble(0)), 10e-12, nelderMead);
			}
		} finally {
			// Set back to TRUE even when an assertion fails.
			PreferencesMenu.dragTuneNelderMead.set(null, "TRUE");
		}
	}

	@Test
	void markerOnASweepPointReportsTheImpedanceAtItsFrequencyAndIsSavedWithTheCircuitAndDeleted() throws Exception {
		ComponentBase g = loadRlc();
		XY at = sweepPoint(g, 70);
		// Dragging from the chart's mark label onto point 70 drops one marker there. Its MHz, R
		// and X are 12, 50 and 50(1.2 - 1/1.2) = 18.333.
		TestProgram.drag(GBL.theRoundChart.markLabel, 3, 3, GBL.theRoundChart, at.x, at.y, MouseEvent.BUTTON1_DOWN_MASK);
		assertEquals(1, Marker.getMarkers().size());
		Marker marker = Marker.getMarkers().get(0);
		assertEquals(12.0, value(marker, "MHz"), 1e-9);
		assertEquals(50.0, value(marker, "R"), 1e-3);
		assertEquals(18.333, value(marker, "X"), 1e-3);

		// a new frequency typed in re-places it: X = 50 (0.9 - 1/0.9)
		TestProgram.onEdt(() -> marker.paramList.findParamByName("MHz").execute("9"));
		TestProgram.settleSweep();
		// The negative X shows that the marker now sits below resonance, on the capacitive side.
		assertEquals(-10.556, value(marker, "X"), 1e-3);

		File saved = tmp.resolve("marked.ssn").toFile();
		// The circuit is saved, every marker is forgotten and a new circuit is started, so a
		// marker that comes back can only have come from the file.
		TestProgram.onEdt(() -> Controller.saveToFile(saved.getPath(), GBL.theController.getSaveString(false, true), true));
		TestProgram.menu("help", "forget markers");
		assertEquals(0, Marker.getMarkers().size());
		TestProgram.newCircuit();
		assertTrue(TestProgram.onEdt(() -> MainMenu.executeLoadOf(saved.getPath())));
		TestProgram.settleSweep();
		assertEquals(1, Marker.getMarkers().size());
		Marker restored = Marker.getMarkers().get(0);
		assertEquals(-10.556, value(restored, "X"), 1e-3);

		// a Ctrl-click on its target deletes it
		XY target = TestProgram.onEdt(() -> restored.target);
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_CONTROL, KeyEvent.CTRL_DOWN_MASK);
		// Press and release go to the marker itself at its target, with Ctrl in the modifiers.
		// Ctrl is also pressed through the frame, because the mouse reads it from the keys.
		TestProgram.mouse(MouseEvent.MOUSE_PRESSED, restored, target.x, target.y, MouseEvent.BUTTON1_DOWN_MASK | MouseEvent.CTRL_DOWN_MASK);
		TestProgram.mouse(MouseEvent.MOUSE_RELEASED, restored, target.x, target.y, MouseEvent.BUTTON1_DOWN_MASK | MouseEvent.CTRL_DOWN_MASK);
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_CONTROL, 0);
		assertEquals(0, Marker.getMarkers().size());
	}

	static double value(Marker marker, String name) throws Exception {
		return TestProgram.onEdt(() -> marker.paramList.findParamByName(name).asdouble(Double.NaN));
	}

	/** Whether the Smith chart, as captured, shows a black pixel within 3 of each point (a or _). */
	static String blackNear(XY... points) throws Exception {
		return TestProgram.onEdt(() -> {
			BufferedImage image = GBL.theChartControl.captureSmith();
			String rval = "";
			for (XY p : points) {
				// Each point is converted from chart to ChartControl coordinates, because the
				// image is captured from ChartControl.
				Point at = SwingUtilities.convertPoint(GBL.theRoundChart, p, GBL.theChartControl);
				boolean black = false;
				for (int dx = -3; dx <= 3; dx++)
					for (int dy = -3; dy <= 3; dy++) {
						Color c = new Color(image.getRGB(at.x + dx, at.y + dy));
						// A 7 by 7 square around the point is scanned, and any pixel with red,
						// green and blue all under 80 counts as black.
						black |= c.getRed() < 80 && c.getGreen() < 80 && c.getBlue() < 80;
					}
				rval += black ? "a" : "_";
			}
			return rval;
		});
	}

	@Test
	void multiValuedSwrAndQDrawACircleForEachSwrAndTwoArcsForEachQ() throws Exception {
		TheRoundChart chart = GBL.theRoundChart;
		// where the SWR 2 and SWR 3 circles (|Γ| 1/3, 1/2) and the Q 0.5 arcs (Γ ±j(√5-2)) cross
		// the imaginary axis
		XY[] at = TestProgram.onEdt(() -> new XY[] { chart.xlateP(new Complex(0, 1 / 3.0)), chart.xlateP(new Complex(0, -0.5)),
				chart.xlateP(new Complex(0, Math.sqrt(5) - 2)), chart.xlateP(new Complex(0, 2 - Math.sqrt(5))) });
		// Before the values are set, none of the four places is black, so the later result of aaaa
		// comes from the new circles and arcs.
		assertEquals("____", blackNear(at));
		// On the imaginary axis Γ = jy gives Q = 2y/(1 - y²). Q = 0.5 then means y² + 4y - 1 = 0,
		// so y = √5 - 2 ≈ 0.236. With &&, qParam runs only if the SWR execute returned true.
		TestProgram.onEdt(() -> chart.swrParam.execute("2 3") && chart.qParam.execute("0.5"));
		TestProgram.settleSweep();
		assertEquals("aaaa", blackNear(at));
	}

	static void wheel(XY at, int notches) throws Exception {
		TestProgram.onEdt(() -> {
			// The point is converted to frame coordinates because the wheel event is dispatched to
			// the frame, not the chart.
			Point p = SwingUtilities.convertPoint(GBL.theRoundChart, at, GBL.theFrame);
			// By MouseWheelEvent's convention, a positive notch count is rotation toward the user.
			GBL.theFrame.dispatchEvent(new MouseWheelEvent(GBL.theFrame, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, p.x, p.y,
					0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, notches));
			return null;
		});
		TestProgram.settle();
	}

	@Test
	void wheelAndArrowKeysZoomAboutThePointerCtrlShiftAllTheWayAndADragPans() throws Exception {
		TheRoundChart chart = GBL.theRoundChart;
		try {
			XY at = TestProgram.onEdt(() -> chart.xlateP(new Complex(0.4, 0.2)));
			click(at.x, at.y, MouseEvent.BUTTON1_DOWN_MASK); // the window takes the keys
			// the Smith wheel gain of the preferences, -0.01: a notch toward the user zooms in 1%
			wheel(at, 3);
			// From zoom 1, three notches give 0.99^-3 ≈ 1.0306, and one Left press takes back one
			// step, to 0.99^-2.
			assertEquals(Math.pow(0.99, -3), chart.zoom, 1e-9);
			key(KeyEvent.KEY_PRESSED, KeyEvent.VK_LEFT, 0);
			assertEquals(Math.pow(0.99, -2), chart.zoom, 1e-9);
			// The Γ under the pointer is still 0.4 + j0.2 after the zooming, which is what zooming
			// about the pointer requires.
			Complex under = TestProgram.onEdt(() -> chart.gammaOfPoint(at));
			assertEquals(0.4, under.real(), 0.01);
			assertEquals(0.2, under.imag(), 0.01);
			key(KeyEvent.KEY_PRESSED, KeyEvent.VK_UP, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK);
			// Ctrl+Shift+Up goes straight to the upper limit of 10, and Ctrl+Shift+Down goes to
			// the preferences' minimum scale.
			assertEquals(10.0, chart.zoom, 1e-9);
			key(KeyEvent.KEY_PRESSED, KeyEvent.VK_DOWN, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK);
			assertEquals(GBL.thePreferencesMenu.getChartMinimumScale(), chart.zoom, 1e-9);
			key(KeyEvent.KEY_RELEASED, KeyEvent.VK_CONTROL, 0); // the mouse reads the keys up again

			// a drag with the pan button (left) carries the grabbed point of the chart along
			TestProgram.menu("help", "reset Smith Chart Size");
			XY from = TestProgram.onEdt(() -> chart.xlateP(new Complex(0.4, 0.2)));
			XY to = TestProgram.onEdt(() -> chart.xlateP(new Complex(-0.2, -0.1)));
			TestProgram.drag(chart, from.x, from.y, chart, to.x, to.y, MouseEvent.BUTTON1_DOWN_MASK);
			// After a left drag from 0.4 + j0.2 to the pixel where -0.2 - j0.1 was, the grabbed Γ
			// must now sit under the drop point.
			Complex grabbed = TestProgram.onEdt(() -> chart.gammaOfPoint(to));
			assertEquals(0.4, grabbed.real(), 0.01);
			assertEquals(0.2, grabbed.imag(), 0.01);
		} finally {
			// Reset again in finally, so later tests start from the default chart size even when
			// an assertion fails.
			TestProgram.menu("help", "reset Smith Chart Size");
		}
	}

	/** The button of that text in the showing popup menu. */
	static AbstractButton popupButton(String text) throws Exception {
		return TestProgram.onEdt(() -> {
			for (Window w : Window.getWindows()) {
				// Windows are searched in turn for a showing popup that holds a button with this
				// text. The result is null when none does, which lets a test confirm that the menu
				// has closed.
				JPopupMenu popup = find(JPopupMenu.class, w);
				if (popup != null && TestProgram.button(popup, text) != null)
					return TestProgram.button(popup, text);
			}
			return null;
		});
	}

	/** The first showing component of that type in c. */
	static <T extends Component> T find(Class<T> type, Container c) {
		return TestProgram.find(c, type, Component::isShowing);
	}

	static void press(AbstractButton button) throws Exception {
		// doClick(0) presses with no hold time, and settleSweep lets whatever the button started
		// finish before the caller checks.
		TestProgram.onEdt(() -> { button.doClick(0); return null; });
		TestProgram.settleSweep();
	}

	/** A right press on the note's text, which opens its popup menu. */
	static void openNoteMenu(Marker marker) throws Exception {
		// The text is taken as the first child of the note's first child.
		Component text = TestProgram.onEdt(() -> ((Container) marker.tinyNotepad.getComponent(0)).getComponent(0));
		TestProgram.mouse(MouseEvent.MOUSE_PRESSED, text, 5, 5, MouseEvent.BUTTON3_DOWN_MASK);
		TestProgram.mouse(MouseEvent.MOUSE_RELEASED, text, 5, 5, MouseEvent.BUTTON3_DOWN_MASK);
	}

	@Test
	void rightPressOnAMarkerShowsItsNoteWhoseMenuScalesColoursPinsAndSetsItAdriftAndForgetClearsAll() throws Exception {
		TheRoundChart chart = GBL.theRoundChart;
		// Two markers are dropped at opposite points, so forget markers later has more than one to
		// clear.
		for (Complex g : new Complex[] { new Complex(0.4, 0.3), new Complex(-0.4, -0.3) }) {
			XY at = TestProgram.onEdt(() -> chart.xlateP(g));
			TestProgram.drag(chart.markLabel, 3, 3, chart, at.x, at.y, MouseEvent.BUTTON1_DOWN_MASK);
		}
		assertEquals(2, Marker.getMarkers().size());
		Marker marker = Marker.getMarkers().get(0);
		XY target = TestProgram.onEdt(() -> marker.target);
		TestProgram.mouse(MouseEvent.MOUSE_PRESSED, marker, target.x, target.y, MouseEvent.BUTTON3_DOWN_MASK);
		TestProgram.mouse(MouseEvent.MOUSE_RELEASED, marker, target.x, target.y, MouseEvent.BUTTON3_DOWN_MASK);
		TestProgram.settleSweep();
		// The right press shows the note and hides the marker's parameter image.
		assertTrue(TestProgram.onEdt(() -> marker.tinyNotepad.isShowing() && !marker.paramList.getPrimaryImage().isShowing()));

		// the font size is truncated: 12 points take two +, 5% each, to grow a point
		int width = TestProgram.onEdt(() -> marker.tinyNotepad.getWidth());
		openNoteMenu(marker);
		// 12 × 1.05 = 12.6 truncates to 12, but 12 × 1.05 × 1.05 = 13.23 truncates to 13, so two
		// presses are needed.
		press(popupButton("+"));
		press(popupButton("+"));
		int wider = TestProgram.onEdt(() -> marker.tinyNotepad.getWidth());
		assertTrue(wider > width, width + " " + wider);
		press(popupButton("-"));
		assertTrue(TestProgram.onEdt(() -> marker.tinyNotepad.getWidth()) < wider);
		// The chooser's answer is set up before color is pressed: once a window holding a
		// JColorChooser shows, it picks red and clicks OK.
		TestProgram.whenShown(w -> find(JColorChooser.class, w) != null, w -> {
			find(JColorChooser.class, w).setColor(Color.RED);
			TestProgram.button(w, "OK").doClick(0);
		});
		press(popupButton("color"));
		assertEquals(Color.RED, TestProgram.onEdt(() -> marker.tinyNotepad.getBorderColor()));
		press(popupButton("done"));
		// done closes the note's menu, so no + button can be found afterwards.
		assertEquals(null, popupButton("+"));

		// its corner dragged pins the note there; set adrift puts it back over the arrow
		Point free = TestProgram.onEdt(() -> marker.tinyNotepad.getLocation());
		// Dragging the note's corner to (20, 20) on the chart pins it: hasFixedLocation becomes
		// true and the location differs from where it floated.
		TestProgram.drag(marker.tinyNotepad, 1, 1, chart, 20, 20, MouseEvent.BUTTON1_DOWN_MASK);
		TestProgram.settleSweep();
		assertTrue(TestProgram.onEdt(() -> marker.tinyNotepad.hasFixedLocation() && !marker.tinyNotepad.getLocation().equals(free)));
		openNoteMenu(marker);
		press(popupButton("set Adrift"));
		// set Adrift returns the note to exactly the location it had before the drag.
		assertEquals(free, TestProgram.onEdt(() -> marker.tinyNotepad.getLocation()));

		TestProgram.menu("help", "forget markers");
		assertEquals(0, Marker.getMarkers().size());
		// Forgetting empties both the marker list and the marker layer's components.
		assertEquals(0, TestProgram.onEdt(() -> ChartControl.markerLayer.getComponentCount()));
	}
}
