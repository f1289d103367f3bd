package jalnobex;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import analyze.AnalyzeEnv;
import analyze.Driver;

import utilities.SimNECLocale;

/**
 * Starts the program once per test JVM the way SimNEC.main does after its command-line checks
 * (locale folder, examples, then actualWork on the event thread), with dialogs silenced. The
 * surefire configuration points user.home at target/test-home, so the session, preferences and
 * examples are the tests' own, and forks a JVM for each test class; each starts on an empty home,
 * whatever the classes before it left there.
 */
public class TestProgram {
	static boolean started = false;

	public static synchronized void start() throws Exception {
		if (started)
			return;
		emptyHome();
		Locale.setDefault(Locale.US);
		SimNECLocale.ensureLocale(SimNEC.newVMajor, SimNEC.newVMinor);
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
		GBL.defaultLocale = Locale.getDefault().toString();
		GBL.noWarnings = true;
		MainMenu.installExamples();
		SwingUtilities.invokeAndWait(() -> SimNEC.actualWork());
		// The frame is shown, then sized to half the screen (SimNEC.setDefaultFrameLocation); its
		// size comes back from the X server, and with no window manager (Xvfb) the size of its
		// first showing, 1x1, now and then comes back last and stays: then the placement is asked
		// for again, as the program asks for it.
		java.awt.Dimension screen = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
		java.awt.Dimension placed = new java.awt.Dimension(screen.width / 2, screen.height / 2);
		java.awt.Robot robot = new java.awt.Robot();
		robot.waitForIdle();
		for (int i = 0; i < 5 && !placed.equals(onEdt(() -> GBL.theFrame.getSize())); i++) {
			onEdt(() -> { SimNEC.setDefaultFrameLocation(GBL.theFrame); return null; });
			robot.waitForIdle();
		}
		idle();
		started = true;
	}

	/** Deletes what is in user.home when it is the build's test-home (never a real home). */
	static void emptyHome() throws java.io.IOException {
		java.nio.file.Path home = java.nio.file.Path.of(System.getProperty("user.home"));
		if (!home.endsWith(java.nio.file.Path.of("target", "test-home")) || !Files.isDirectory(home))
			return;
		try (java.util.stream.Stream<java.nio.file.Path> all = Files.walk(home)) {
			all.sorted(java.util.Comparator.reverseOrder()).filter(p -> !p.equals(home)).forEach(p -> p.toFile().delete());
		}
	}

	/** Runs c on the event thread and returns its result; its exception is rethrown. */
	public static <T> T onEdt(Callable<T> c) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(c.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null)
			throw failure.get();
		return result.get();
	}

	/** Lets the event queue drain, including work queued by that work. */
	public static void idle() throws Exception {
		for (int i = 0; i < 5; i++)
			SwingUtilities.invokeAndWait(() -> { });
	}

	/** The locale folder, ~/.SimNEC/2/1. */
	public static File localeDir() {
		return new File(SimNECLocale.getLocaleDirectoryName());
	}

	/**
	 * Waits until no sweep runs and the event queue is drained, with what waits to be painted
	 * painted, as the screen would be a moment later (at most a minute).
	 */
	public static void settle() throws Exception {
		long end = System.currentTimeMillis() + 60000;
		do {
			idle();
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> javax.swing.RepaintManager.currentManager(GBL.theFrame).paintDirtyRegions());
			idle();
		} while ((Driver.amSweeping() || AnalyzeEnv.getSweeping()) && System.currentTimeMillis() < end);
	}

	/** The menu item reached by the labels from the menu bar, as a user clicks through them. */
	public static JMenuItem menuItem(String... labels) throws Exception {
		return onEdt(() -> {
			MenuElement at = GBL.theFrame.getJMenuBar();
			for (String label : labels) {
				MenuElement next = null;
				MenuElement[] kids = at instanceof JMenu ? ((JMenu) at).getPopupMenu().getSubElements() : at.getSubElements();
				for (MenuElement k : kids)
					if (k instanceof JMenuItem && label.equals(((JMenuItem) k).getText()))
						next = k;
				if (next == null)
					throw new IllegalArgumentException("no menu item " + label);
				at = next;
			}
			return (JMenuItem) at;
		});
	}

	/** Clicks the menu item reached by the labels and waits for the work it starts. */
	public static void menu(String... labels) throws Exception {
		JMenuItem item = menuItem(labels);
		onEdt(() -> { item.doClick(0); return null; });
		settle();
	}

	/** File > new circuit, under the session's own name so that no save prompt comes. */
	public static void newCircuit() throws Exception {
		start();
		onEdt(() -> { SimNEC.newSetLastOpenName(SimNECLocale.getLastCircuitFileName()); return null; });
		menu("file", "new circuit");
	}

	/**
	 * Answers the next dialog as a user would, from another thread: waits (at most 30 s) until a
	 * showing dialog holds a button labelled text, then clicks it. Call it before the code that
	 * opens the dialog; the future tells whether the button was clicked.
	 */
	public static java.util.concurrent.CompletableFuture<Boolean> clickWhenShown(String text) {
		return whenShown(w -> w instanceof java.awt.Dialog && button(w, text) != null, w -> button(w, text).doClick(0));
	}

	/**
	 * Answers the next file chooser with path, as if the user had picked it there (the chooser's
	 * own checks after it closes still run).
	 */
	public static java.util.concurrent.CompletableFuture<Boolean> chooseWhenShown(String path) {
		return whenShown(w -> w == myFileChooser.MyFileChooser.getMyFileChooser(), w -> {
			try {
				java.lang.reflect.Field f = myFileChooser.MyFileChooser.class.getDeclaredField("returnValue");
				f.setAccessible(true);
				f.set(w, path);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			myFileChooser.MyFileChooser.vanish("test");
		});
	}

	static java.util.concurrent.CompletableFuture<Boolean> whenShown(
			java.util.function.Predicate<java.awt.Window> found, java.util.function.Consumer<java.awt.Window> act) {
		java.util.concurrent.CompletableFuture<Boolean> done = new java.util.concurrent.CompletableFuture<>();
		Thread t = new Thread(() -> {
			long end = System.currentTimeMillis() + 30000;
			while (System.currentTimeMillis() < end) {
				try {
					SwingUtilities.invokeAndWait(() -> {
						for (java.awt.Window w : java.awt.Window.getWindows())
							if (!done.isDone() && w.isShowing() && found.test(w)) {
								act.accept(w);
								done.complete(true);
							}
					});
					if (done.isDone())
						return;
					Thread.sleep(50);
				} catch (Exception e) {
					done.completeExceptionally(e);
					return;
				}
			}
			done.complete(false);
		}, "answer dialog");
		t.setDaemon(true);
		t.start();
		return done;
	}

	/** The first component of the type inside c, at any depth, that ok accepts; else null. */
	public static <T extends java.awt.Component> T find(java.awt.Container c, Class<T> type, java.util.function.Predicate<T> ok) {
		for (java.awt.Component k : c.getComponents()) {
			if (type.isInstance(k) && ok.test(type.cast(k)))
				return type.cast(k);
			if (k instanceof java.awt.Container) {
				T t = find((java.awt.Container) k, type, ok);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	static javax.swing.AbstractButton button(java.awt.Container c, String text) {
		return find(c, javax.swing.AbstractButton.class, b -> text.equals(b.getText()));
	}

	/**
	 * Drops a new element of the palette type (SmithComponent's constants) into the circuit at
	 * index 1, as the palette's drag ends in CircuitMenu.doInsert.
	 */
	public static components.ComponentBase insertElement(int type) throws Exception {
		components.ComponentBase cb = onEdt(() -> {
			components.ComponentBase c = components.SmithComponent.specialize(new components.SmithComponent(type));
			c.setRestoreIndex(1);
			GBL.theCircuitMenu.doInsert(c);
			return c;
		});
		settle();
		return cb;
	}

	/**
	 * Replaces the program of p as an edit in its editor does: the editor is emptied (no edit
	 * yet, and the update that asks for is painted), then src goes in as typed text, which
	 * reports "sourceChanged" after 250 ms of quiet; then waits for the rebuild and sweep that
	 * starts.
	 */
	public static void typeProgram(params.SCProgParam p, String src) throws Exception {
		onEdt(() -> {
			p.setSource("");
			GBL.paintThis(GBL.theFrame);
			return null;
		});
		settle();
		onEdt(() -> {
			p.replaceSelection(src);
			return null;
		});
		Thread.sleep(600);
		settle();
	}

	/**
	 * Answers the next input dialog (a JOptionPane with a text field) as a user would: types text
	 * over its suggestion and presses OK. Call it before the code that opens the dialog.
	 */
	public static java.util.concurrent.CompletableFuture<Boolean> typeWhenShown(String text) {
		return whenShown(w -> w instanceof java.awt.Dialog && textField(w) != null && button(w, "OK") != null, w -> {
			textField(w).setText(text);
			button(w, "OK").doClick(0);
		});
	}

	static javax.swing.JTextField textField(java.awt.Container c) {
		return find(c, javax.swing.JTextField.class, t -> true);
	}

	/**
	 * Reads the message of the next dialog that holds a button labelled text, then clicks that
	 * button, as a user reads and closes it. Call it before the code that opens the dialog; the
	 * future gives the message, or null when no such dialog came within 30 s.
	 */
	public static java.util.concurrent.CompletableFuture<String> messageWhenShown(String text) {
		AtomicReference<String> message = new AtomicReference<>();
		return whenShown(w -> w instanceof java.awt.Dialog && button(w, text) != null, w -> {
			javax.swing.JOptionPane pane = optionPane(w);
			message.set(pane == null ? null : String.valueOf(pane.getMessage()));
			button(w, text).doClick(0);
		}).thenApply(clicked -> clicked ? message.get() : null);
	}

	static javax.swing.JOptionPane optionPane(java.awt.Container c) {
		return find(c, javax.swing.JOptionPane.class, o -> true);
	}

	/**
	 * Runs what the chart control's paint runs after an edit (ChartControl.paintResizable: the
	 * pending chart update), then waits for the sweep it starts.
	 */
	public static void repaintChart() throws Exception {
		onEdt(() -> {
			GBL.theChartControl.paintResizable(null);
			return null;
		});
		settle();
	}

	/**
	 * Waits until the charts hold the finished sweep of the present circuit: paints the chart until
	 * no update is asked for and no sweep runs, twice in a row a quarter second apart (at most 30 s).
	 */
	public static void settleSweep() throws Exception {
		for (int quiet = 0, i = 0; quiet < 2 && i < 120; i++) {
			repaintChart();
			Thread.sleep(250);
			boolean busy = onEdt(() -> Driver.amSweeping() || AnalyzeEnv.getSweeping() || ChartControl.getUpdateCount() != 0);
			quiet = busy ? 0 : quiet + 1;
		}
	}

	/**
	 * Sends a mouse event (MouseEvent.MOUSE_PRESSED, _DRAGGED, _RELEASED) at (x, y) of c to the
	 * frame, which hands it to the component under that spot as it does a user's, with modifiers
	 * of MouseEvent's *_DOWN_MASK bits (BUTTON1 selects and pans, BUTTON3 is the action button;
	 * a release names the button it lets go), then waits for the work it starts.
	 */
	public static void mouse(int id, java.awt.Component c, int x, int y, int modifiers) throws Exception {
		onEdt(() -> {
			java.awt.Point p = SwingUtilities.convertPoint(c, x, y, GBL.theFrame);
			int button = (modifiers & java.awt.event.MouseEvent.BUTTON3_DOWN_MASK) != 0 ? 3 : 1;
			int mods = modifiers;
			if (id == java.awt.event.MouseEvent.MOUSE_RELEASED) // the button is up by then
				mods &= ~(java.awt.event.MouseEvent.BUTTON1_DOWN_MASK | java.awt.event.MouseEvent.BUTTON3_DOWN_MASK);
			GBL.theFrame.dispatchEvent(new java.awt.event.MouseEvent(GBL.theFrame, id, System.currentTimeMillis(),
					mods, p.x, p.y, 1, false, id == java.awt.event.MouseEvent.MOUSE_DRAGGED ? 0 : button));
			return null;
		});
		settle();
	}

	/**
	 * A user's drag: presses at (x1, y1) of c1, moves in steps to (x2, y2) of c2, held past the
	 * click timer so the moves count as a drag, and releases there.
	 */
	public static void drag(java.awt.Component c1, int x1, int y1, java.awt.Component c2, int x2, int y2, int modifiers)
			throws Exception {
		java.awt.Point a = onEdt(() -> SwingUtilities.convertPoint(c1, x1, y1, GBL.theFrame));
		java.awt.Point b = onEdt(() -> SwingUtilities.convertPoint(c2, x2, y2, GBL.theFrame));
		int id = java.awt.event.MouseEvent.MOUSE_DRAGGED;
		mouse(java.awt.event.MouseEvent.MOUSE_PRESSED, GBL.theFrame, a.x, a.y, modifiers);
		mouse(id, GBL.theFrame, a.x, a.y, modifiers);
		Thread.sleep(PreferencesMenu.getMouseClickTimer() + 200);
		for (int k = 1; k <= 5; k++)
			mouse(id, GBL.theFrame, a.x + (b.x - a.x) * k / 5, a.y + (b.y - a.y) * k / 5, modifiers);
		mouse(java.awt.event.MouseEvent.MOUSE_RELEASED, GBL.theFrame, b.x, b.y, modifiers);
	}

	/**
	 * Reads c on the event thread at a moment when no sweep runs and no update waits to be
	 * painted (sweeps run in slices on the event thread, so the read sees a whole sweep's values).
	 */
	@SuppressWarnings("unchecked")
	public static <T> T whenSettled(Callable<T> c) throws Exception {
		for (int i = 0; i < 20; i++) {
			settle();
			Object[] r = onEdt(() -> {
				if (Driver.amSweeping() || AnalyzeEnv.getSweeping() || ChartControl.isPendingUpdate()) {
					GBL.theChartControl.paintResizable(null);
					return null;
				}
				return new Object[] { c.call() };
			});
			if (r != null)
				return (T) r[0];
			Thread.sleep(100);
		}
		throw new IllegalStateException("the program never settled");
	}

	/**
	 * Answers the next dialog whose message is message as a user who first does something (sets
	 * up a fixture) would: waits (at most 30 s) until it shows, runs first, then clicks the button
	 * labelled text. Call it before the code that opens the dialog.
	 */
	public static java.util.concurrent.CompletableFuture<Boolean> answerWhenShown(String message, String text, Runnable first) {
		return whenShown(w -> w instanceof java.awt.Dialog && button(w, text) != null && optionPane(w) != null
				&& message.equals(String.valueOf(optionPane(w).getMessage())), w -> {
			first.run();
			button(w, text).doClick(0);
		});
	}
}
