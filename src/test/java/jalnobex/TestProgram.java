package jalnobex;

import java.io.File;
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
 * examples are the tests' own.
 */
public class TestProgram {
	static boolean started = false;

	public static synchronized void start() throws Exception {
		if (started)
			return;
		Locale.setDefault(Locale.US);
		SimNECLocale.ensureLocale(SimNEC.newVMajor, SimNEC.newVMinor);
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
		GBL.defaultLocale = Locale.getDefault().toString();
		GBL.noWarnings = true;
		MainMenu.installExamples();
		SwingUtilities.invokeAndWait(() -> SimNEC.actualWork());
		idle();
		started = true;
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

	/** Waits until no sweep runs and the event queue is drained (at most a minute). */
	public static void settle() throws Exception {
		long end = System.currentTimeMillis() + 60000;
		do {
			idle();
			Thread.sleep(50);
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
}
