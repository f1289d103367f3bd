package utilities;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * This is used by {@link HasDropTarget} to install a dropTarget. This is simpler to use
 * than a bunch of event handlers scattered all over the place.
 *
 */
public class MyDropTargetListener implements DropTargetListener {

	boolean debugFlag = false;

	void debug(String s) {
		if (!debugFlag) {
			return;
		}
		System.out.println(s);
	}

	/**
	 * Every listener is kept here until clear detaches and removes the listeners whose target was
	 * collected.
	 */
	static HashMap<MyDropTargetListener, MyDropTargetListener> listeners = new HashMap<>();

	ActionListener hoverListener = null;

	JComponent watched;

	String watchedName;

	Timer hoverTimer;

	/**
	 * Held weakly. Once the target is collected, the next delivery detaches this listener.
	 */
	WeakReference<HasDropTarget> target = new WeakReference<HasDropTarget>(null);

	String delivery = null;

	XY location = new XY(0, 0);

	/**
	 * the ActionListener will be called when a drag has hovered over the component for 750 ms,
	 * and then repeatedly if a nonzero repeat rate is given
	 * 
	 * @param watch
	 * @param hdt
	 * @param hl    the handler to be notified of hovering
	 * @param rpt   the repeat rate for notification of hovering
	 */
	public MyDropTargetListener(JComponent watch) {
		init(watch, null, null, 0);
	}

	public MyDropTargetListener(JComponent watch, HasDropTarget hdt) {
		init(watch, hdt, null, 0);
	}

	public MyDropTargetListener(JComponent watch, HasDropTarget hdt, ActionListener hl) {
		init(watch, hdt, hl, 0);
	}

	public MyDropTargetListener(JComponent watch, HasDropTarget hdt, ActionListener hl, int repeat) {
		init(watch, hdt, hl, repeat);
	}

	XYConsumer mouseTracker = null;

	DropTarget theDropTarget; //so we can get killed

	/**
	 * given a function, track the location of the mouse over the watched component.<br>
	 * useful for drag and drop handlers
	 * 
	 * @param tracker
	 */
	public void setMouseTracker(XYConsumer tracker) {
		this.mouseTracker = tracker;
	}

	void init(JComponent watch, HasDropTarget hdt, ActionListener hl, int rpt) {
		hoverListener = hl;
		listeners.put(this, this);
		target = new WeakReference<HasDropTarget>(hdt);

		// Fires first after 750 ms of hovering, then every rpt ms only when rpt is nonzero. It is
		// started on dragEnter and stopped on dragExit.
		hoverTimer = new Timer(750, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				debug("hovered over:" + watched);
				if (hoverListener != null) {
					hoverListener.actionPerformed(new ActionEvent(watched, 0, "Hovered"));
				}
			}
		});
		hoverTimer.setDelay(rpt);
		hoverTimer.setInitialDelay(750);
		hoverTimer.setRepeats(rpt != 0);
		if (rpt == 0)
			hoverTimer.setRepeats(false);
		else
			hoverTimer.setRepeats(true);

		watched = watch;
		// Creating the DropTarget makes this listener receive drag events for watch.
		theDropTarget = new DropTarget(watch, this);
	}

	/**
	 * The tracker is called on every drag event, even when the position has not changed.
	 */
	void trackMouse(Point p) {
		if (!p.equals(location)) {
			location = new XY(p);
		}
		if (mouseTracker != null) {
			mouseTracker.consume(location);
		}

	}

	/**
	 * Returns the file list from the first file-list flavor, or null if there is none. A failing
	 * flavor is printed and the next one is tried.
	 */
	public Object getEventTransferFiles(DropTargetDragEvent event) {
		Transferable transferable = event.getTransferable();
		for (DataFlavor flavor : transferable.getTransferDataFlavors()) {
			try {
				if (flavor.isFlavorJavaFileListType()) {
					@SuppressWarnings("unchecked")
					List<File> files = (List<File>) transferable.getTransferData(flavor);
					return files;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;

	}

	public static interface XYConsumer {
		public void consume(XY xy);
	}

	@Override
	public void drop(DropTargetDropEvent event) {
		// The drop ends the drag, so the handler is told the pointer is outside before the files
		// are delivered.
		hoverTimer.stop();
		borderCrossingHandler.change(false);
		trackMouse(event.getLocation());
		location = new XY(event.getLocation());

		debug("drop event");
		if (target != null) {
			// Accepted as a copy. Each file is delivered separately by path, so dropToTarget runs
			// once per file, and flavors that fail to read are skipped.
			event.acceptDrop(DnDConstants.ACTION_COPY);
			Transferable transferable = event.getTransferable();
			for (DataFlavor flavor : transferable.getTransferDataFlavors()) {
				try {
					if (flavor.isFlavorJavaFileListType()) {
						@SuppressWarnings("unchecked")
						List<File> files = (List<File>) transferable.getTransferData(flavor);
						for (File file : files) {
							deliver(file.getPath());
						}
					}
				} catch (UnsupportedFlavorException | IOException e) {
				}

			}
			event.dropComplete(true);
		} else {
			event.rejectDrop();
		}
	}

	@Override
	public void dragEnter(DropTargetDragEvent event) {
		trackMouse(event.getLocation());
		getEventTransferFiles(event);
		debug("drag entered:" + watched);
		hoverTimer.start();

		debug("dragEnter:" + event);
		borderCrossingHandler.change(true);

	}

	@Override
	public void dragExit(DropTargetEvent event) {
		hoverTimer.stop();
		debug("dragExit:" + event);
		borderCrossingHandler.change(false);

	}

	@Override
	public void dragOver(DropTargetDragEvent event) {
		trackMouse(event.getLocation());
		debug("dragOver:" + event);
		debug("transferable" + event.getTransferable());
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent event) {
		trackMouse(event.getLocation());
		debug("dropActionChanged:" + event);
	}

	/**
	 * getDelivery returns str while dropToTarget runs.
	 */
	public void deliver(String str) {
		borderCrossingHandler.change(false);
		debug("delivering:" + str);
		delivery = str;
		HasDropTarget hdt = target.get();
		if (hdt == null) {
			theDropTarget.removeDropTargetListener(this);
		} else
			hdt.dropToTarget(this);
	}

	public String getDelivery() {
		return delivery;
	}

	/**
	 * location is relative to watched. With watched at screen (200,100) and location (5,7), the
	 * result is (205,107).
	 */
	public XY getLocationLOS() {
		XY base = new XY(watched.getLocationOnScreen());
		return base.plus(this.location);
	}

	/**
	 *  clear out any objects for which we have lost our target
	 */
	public static void clear() {
		for (MyDropTargetListener dtl : listeners.values()) {
			if (dtl.target.get() == null) {
				dtl.theDropTarget.removeDropTargetListener(dtl);
			}
		}
		listeners.values().removeIf(dtl -> dtl.target.get() == null);
	}

	public static interface BorderCrossingHandler {
		/**
		 * 
		 * @param nowInside TRUE is moved inside the component, FALSE is if moved out of component
		 */
		public void change(boolean nowInside);
	}

	public void setBorderCrossingHandler(BorderCrossingHandler bch) {
		borderCrossingHandler = bch;
	}

	/**
	 * The default handler only writes debug output, and only when debugFlag is set.
	 */
	public BorderCrossingHandler borderCrossingHandler = new BorderCrossingHandler() {
		@Override
		public void change(boolean nowInside) {
			debug("borderCrossing:" + nowInside);
		}
	};

}
