/*
 * Runs an action on its own thread, keeps the result and passes it to a completion callback that
 * is queued through MyExecuteLater. Callers get a holder from makeButtonWorkerHolder, call execute
 * to start the thread, and may call join with a timeout to read the result. The doneValue array
 * serves as both the lock and a marker: slot 0 points at the array itself until run stores the
 * result, and then a waiting joiner is woken. Code running inside the action can poll shouldStop,
 * reasonForStop and becameWeak to learn whether a stop was requested or the holder was collected.
 */
package parameters;

import interp.ICode;
import interp.InterpException;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

import utilities.MyExecuteLater;
import utilities.S;
import utilities.WarningFrame;

public class ButtonWorker extends Thread {
	static Integer threadCounter = 0; // used to number the threads
	Func actionRoutine;
	Done whenDone;
	public Object[] doneValue = new Object[1]; // holds itself in slot 0 until the action finishes

	static CopyOnWriteArrayList<ButtonWorker> workers = new CopyOnWriteArrayList<>();
	/**
	 * This instance exists so the static factory has an outer instance for creating the inner
	 * holder class; its private constructor does not join the workers list.
	 */
	static ButtonWorker factory = new ButtonWorker();

	public static ButtonWorkerHolder makeButtonWorkerHolder(Func action, Done done) {
		ButtonWorkerHolder bwh = factory.new ButtonWorkerHolder(new ButtonWorker(action, done, true));
		// Only a weak link back to the holder is kept, so becameWeak can tell when callers have
		// let go of it.
		bwh.getButtonWorker().weakHolder = new WeakReference<ButtonWorkerHolder>(bwh);
		return bwh;
	}

	private ButtonWorker() {
	}

	public ButtonWorker(Func action, Done done, boolean withHolder) {
		actionRoutine = action;
		doneValue[0] = doneValue;
		whenDone = done;
		// Listing the worker lets stopAll reach it; run removes it once the action ends.
		workers.add(this);
	}

	static S myS = new S();

	public interface Func {
		public Object f();
	}

	public interface Done {
		public void f(Object value);
	}

	WeakReference<ButtonWorkerHolder> weakHolder;

	public class ButtonWorkerHolder {
		ButtonWorker worker;

		public ButtonWorkerHolder(ButtonWorker w) {
			worker = w;
		}

		public void execute() {
			worker.execute();
		}

		public ButtonWorker getButtonWorker() {
			return worker;
		}

		public Object[] join(long timeout) {
			synchronized (worker.doneValue) {
				// A stored result of null still differs from the array itself, so it counts as
				// finished.
				if (worker.doneValue[0] != worker.doneValue)
					return worker.doneValue;
				try {
					// Waits up to timeout milliseconds (zero means no limit); if it returns early,
					// slot 0 may still point at the array.
					worker.doneValue.wait(timeout);
				} catch (InterruptedException ex) {
				}
			}
			return worker.doneValue;
		}
	}

	Object actionValue = null;

	public void run() {
		int threadNum = 0;
		// Names threads ButtonThread_1, ButtonThread_2 and so on as they start.
		synchronized (threadCounter) {
			threadNum = ++threadCounter;
			Thread.currentThread().setName("ButtonThread_" + threadNum);
		}
		try {
			actionValue = actionRoutine.f();
		} catch (ICode.ThrowInstruction ex) {
			String msg = "uncaught throw (2) " + ex.type + " " + ex.value;
			// The throw is reported against its source first, and a warning window is used only if
			// that report returns false.
			boolean reported = InterpException.report(ex.src, msg);
			if (!reported) {
				msg = "Uncaught throw type:" + ex.type + " value:" + ex.value;
				WarningFrame.addWarn("Uncaught throw", msg);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			String msg = "Uncaught throw (3):" + ex.getMessage();
			WarningFrame.addWarn("Uncaught throw", msg);
		}
		// After an exception actionValue is still null, so joiners and whenDone receive null;
		// whenDone runs through MyExecuteLater, not on this thread.
		synchronized (doneValue) {
			doneValue[0] = actionValue;
			doneValue.notify();
			workers.remove(this);
			MyExecuteLater.later("BubbleWorker", () -> whenDone.f(actionValue));
		}
	}

	public void execute() {
		start();
	}

	/**
	 * Volatile, so a flag set from another thread is seen by the running worker.
	 */
	private volatile boolean exit = false;
	public Object reason = null;

	public static boolean shouldStop() {
		Thread t = Thread.currentThread();
		if (t instanceof ButtonWorker) {
			ButtonWorker bw = (ButtonWorker) t;
			if (bw.exit)
				return true;
		}
		return false;
	}

	public static boolean becameWeak() {
		Thread t = Thread.currentThread();
		if (!(t instanceof ButtonWorker))
			return false; // not running on a worker thread
		ButtonWorker bw = (ButtonWorker) t;
		ButtonWorkerHolder bwh = bw.weakHolder.get();
		if (bwh == null)
			return true; // the holder has been garbage collected
		else
			return false;
	}

	public void requestStop(Object v) {
		// Because reason is written before the volatile exit flag, a thread that sees exit as true
		// also sees the reason.
		this.reason = v;
		this.exit = true;
	}

	/**
	 * Call only on a worker thread, because on any other thread the cast throws
	 * ClassCastException.
	 */
	public static Object reasonForStop() {
		return ((ButtonWorker) Thread.currentThread()).reason;
	}

	/**
	 * Stopping is cooperative: each action must poll shouldStop for the request to have any
	 * effect.
	 */
	public static void stopAll() {
		for (ButtonWorker bw : workers)
			bw.requestStop("stopping all");
	}

	public static boolean isA() {
		Thread thread = Thread.currentThread();
		return thread instanceof ButtonWorker;
	}
}
