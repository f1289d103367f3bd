package jalnobex;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import utilities.S;

/**
 * The program's repeating tick. GBL builds the one instance; from then on, once a second on the
 * Swing thread, every listener added is told in the order added. Listeners are never removed.
 */
public class Periodic {
	static final int		PERIOD_MS			= 1000;
	/**
	 * Heap in use above this fraction of the most the heap may grow to counts as stressed.
	 */
	static final double		STRESSED_FRACTION	= 0.9;

	// A listener may add another while the tick walks the list.
	static CopyOnWriteArrayList<ChangeListener>	listeners	= new CopyOnWriteArrayList<ChangeListener>();

	Timer					timer;

	public Periodic() {
		// A javax.swing.Timer fires on the Swing thread, so listeners may touch components
		// directly.
		timer = new Timer(PERIOD_MS, e -> tick());
		timer.setRepeats(true);
		timer.start();
	}

	void tick() {
		// One event per tick is shared by all listeners; its source is this Periodic.
		ChangeEvent event = new ChangeEvent(this);
		// The copy-on-write iterator walks the list as it was when the tick began, so a listener
		// added now is first told on the next tick.
		for (ChangeListener listener : listeners) {
			listener.stateChanged(event);
		}
	}

	public static void add(ChangeListener listener) {
		listeners.add(listener);
	}

	/**
	 * True when the heap in use is above 90% of the maximum heap. Example: a 1000 MB maximum with
	 * 950 MB in use is stressed, 850 MB is not. With report, a stressed answer is also printed.
	 */
	public static boolean isMemoryStressed(boolean report) {
		Runtime runtime = Runtime.getRuntime();
		// totalMemory minus freeMemory is the heap now in use. maxMemory is the most it may grow
		// to, so a heap that has not grown yet does not count as stressed.
		long used = runtime.totalMemory() - runtime.freeMemory();
		long max = runtime.maxMemory();
		boolean stressed = used > max * STRESSED_FRACTION;
		if (report && stressed) {
			// Whole MB, rounded down: 950.9 MB prints as 950.
			S.p("Memory stressed: used", used / (1024 * 1024), "MB of", max / (1024 * 1024), "MB");
		}
		return stressed;
	}
}
