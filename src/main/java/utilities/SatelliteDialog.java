/*
 * Keeps dialogs tied to a parent window: each dialog stores its offset from the parent, follows
 * the parent when it moves, and may be pushed back onto a screen according to the
 * window-management preference. The screen-fitting helpers return a correction rectangle (a
 * location delta plus a clamped size) rather than a new position. A shared counter stamps each
 * dialog when it is shown, opened or focused. orderFrames uses those stamps to raise every visible
 * window in turn: the window named "SimNEC" first, then the satellites from oldest to newest
 * stamp, then all other windows.
 */
package utilities;

import jalnobex.GBL;
import jalnobex.ScreenImage;

import fonts.FontChangeListener;
import fonts.FontUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRootPane;

public class SatelliteDialog extends JDialog implements FontChangeListener {


	/**
	 * Incremented on each show, open or focus gain; a larger myOrder means more recently active.
	 */
	public static int globalOrder = 0;
	public int myOrder;
	
	boolean freeFloating = false;
	public Window isInsideWindow = null;		// This may be null!  But if non-null, we move when the parent moves.
	/**
	 * Dialog screen position minus parent screen position; without a parent, popUpAndAlign uses it
	 * as an absolute screen position.
	 */
	public XY satelliteOffset = new XY(0,0);
	
	public void setSatelliteOffset(Point p)		{ satelliteOffset = new XY(p); }
	public XY   getSatelliteOffset()			{ return satelliteOffset; }
	/**
	 * Last correction applied. A correction that exactly reverses it is skipped, so two competing
	 * corrections cannot bounce the dialog back and forth through componentMoved.
	 */
	Point lastMove = new Point(0,0);
	
	public void ensureSatelliteDialog() {
		if (isInsideWindow == null)
			return;
		if (!isInsideWindow.isShowing())
				return;
		if (!isInsideWindow.isVisible())
			return;
		if (!isShowing())
			return;
		if (!isVisible())
			return;
		
		// Is the dialog on the screen?
		XY loc = new XY(getLocationOnScreen());
		
		if (!isInsideWindow.isShowing())
			return;
		if (!isInsideWindow.isVisible())
			return;

		// Set the offset of the satellite
		setSatelliteOffset(loc.minus(isInsideWindow.getLocationOnScreen()));
		
		Rectangle bounds = new Rectangle(loc, getSize());
		Rectangle movement = moveWindowIfNecessary(bounds,isInsideWindow.getBounds());
		if (movement == null)
			return;

		Dimension newSize = movement.getSize();
		Point move = movement.getLocation();
		// Example: a move of (30,0) followed by a requested (-30,0) is ignored.
		if (move.x == -lastMove.x && move.y == -lastMove.y)
			return;
		
		lastMove = move;

		loc = loc.plus(move);

		setSize(newSize);
		setLocation(loc);
	}
	
	public void trackRoot() {
		if (isInsideWindow == null)
			return;
		if (!isInsideWindow.isShowing())
			return;
		if (!isInsideWindow.isVisible())
			return;
		if (!isVisible())
			return;
		if (!isShowing())
			return;
	
		// Example: offset (40,-10) with the parent at (100,200) gives (140,190).
		XY loc = satelliteOffset.plus(isInsideWindow.getLocationOnScreen());
		if (!loc.equals(getLocationOnScreen())) {
			setLocation(loc);
			// If we move the satellite, then we must make sure it will be revealable....
			ensureSatelliteDialog();
		}
	}
	
	ComponentAdapter windowListener = null;
	public SatelliteDialog(Window inside, String name) {
		super();
		setTitle(name);
		setName(name);
		toFront();
		isInsideWindow = inside;
	
		this.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentMoved(ComponentEvent e) {
				ensureSatelliteDialog();
			}
			
			@Override
			public void componentShown(ComponentEvent e) {
				myOrder = ++globalOrder;
				
				if (isInsideWindow != null) {
					if (!isInsideWindow.isVisible())
						return;
					if (!isInsideWindow.isShowing())
						return;
					
					// Restores the stored offset relative to the parent each time the dialog is
					// shown.
					setLocation(satelliteOffset.plus(isInsideWindow.getLocationOnScreen()));
				}
			}
		});
		
		if (isInsideWindow != null) {
			windowListener = new ComponentAdapter() {
				@Override
				public void componentMoved(ComponentEvent e) {
					trackRoot();
				}
			};
		
			// This listener is only removed by whenDeleted; until then, each parent move calls
			// trackRoot.
			isInsideWindow.addComponentListener(windowListener);
		}
		
		// Offsets the dialog 25 pixels right and down from its initial location.
		setLocation(getX()+25, getY()+25);
		
		new WindowMonitor(this, false);
		
		addWindowListener(new WindowAdapter() {
			
			@Override
			public void windowClosing(WindowEvent e) {
				ScreenImage.uncoupleEditLine();
			};
			
			@Override
			public void windowOpened(WindowEvent e) {
				myOrder = ++globalOrder;
				orderFrames();
			}
		});
		
		this.addWindowFocusListener(new WindowAdapter() {
			@Override
			public void windowGainedFocus(WindowEvent e) {
				myOrder = ++globalOrder;
				orderFrames();
			}
			
			@Override
			public void windowLostFocus(WindowEvent e) {
				orderFrames();
			}
		});
		
	}

	/**
	 * Returns the shared area in square pixels, or 0 when the rectangles do not meet.
	 */
	public static int overlapArea(Rectangle a, Rectangle b) {
		if (!b.intersects(a))
			return 0;
		Rectangle intr = a.intersection(b);
		return intr.width * intr.height;
	}

	
	// Finally simple collision detection
	 
	public static Point isOnAScreen(JFrame frm) {
		GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] devices = environment.getScreenDevices();
		
		if (!frm.isShowing())
			return null;
		if (!frm.isVisible())
			return null;
		
		Point sameAs = frm.getLocationOnScreen();
		GraphicsDevice device = null;
		Rectangle bounds = null;
		
		// Start with the last, most likely in the upper area
		for (int i = devices.length-1; i >= 0; i--) {
			device = devices[i];
			bounds = device.getDefaultConfiguration().getBounds();
			// Each screen's test area starts 15 pixels left of and above its corner and stops 35
			// pixels short of its right and bottom edges.
			bounds = new Rectangle(bounds.x-15,bounds.y-15,bounds.width-50,bounds.height-50);
			if (bounds.contains(sameAs))
				return null;
		}
		
		// After the loop, bounds holds the adjusted area of devices[0], so the suggested point is
		// 35 pixels inside that screen's top-left corner.
		return new Point(bounds.x+50,bounds.y+50);
	}
	

	// Find the best screen, or the first one if all are off the screen
	public static GraphicsDevice findBestScreen(Rectangle what) {
		GraphicsDevice theDevice = null;
		GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] devices = environment.getScreenDevices();
		
		// Probes a point centred horizontally and 10 pixels below the top edge. When several
		// screens contain it, the last one in the array wins.
		Point sameAs = new Point(what.x  + what.width/2, what.y+10);
		for (GraphicsDevice device : devices) {
			Rectangle bounds = device.getDefaultConfiguration().getBounds();
			if (bounds.contains(sameAs)) {
				theDevice = device;
			}
		}

		if (theDevice == null)
			theDevice = devices[0];
		
		return theDevice;
	}
	
	
	public static int reveal = 100;
	/**
	 * Grows the screen by (size minus reveal) on each side, so only reveal pixels must stay
	 * visible. Example: a 400x300 dialog at x=2000 on a 1920x1080 screen gives the area
	 * (-300,-200,2520,1480); the shifts are -2300 left or -180 right, so -180 is chosen, then
	 * bumped to -181.
	 */
	public static Rectangle howToRevealOnSceen(Rectangle bounds, Rectangle as) {


		GraphicsDevice device = findBestScreen(bounds);
		// When as is given, it chooses the screen instead of bounds.
		if (as != null)
			device = findBestScreen(as);
		Rectangle db = device.getDefaultConfiguration().getBounds();

		int deltaw = bounds.width-reveal;
		int deltah = bounds.height-reveal;
		db = new Rectangle(db.x - deltaw,db.y-deltah,db.width+2*deltaw,db.height+2*deltah);
		
		Rectangle rval = howToWorker(bounds, db);
		return rval;
		
	}

	static int margin = 25;
	public static Rectangle howToBeOnScreen(Rectangle bounds, Rectangle as)	{

		GraphicsDevice device = findBestScreen(bounds);
		if (as != null)
			device = findBestScreen(as);
		Rectangle db = device.getDefaultConfiguration().getBounds();

		// Fitting inside a 25-pixel margin requires the whole window to be visible.
		db = new Rectangle(db.x+margin,db.y+margin,db.width-2*margin,db.height-2*margin);
		return howToWorker(bounds, db);
		
	}
	
	private static Rectangle howToWorker(Rectangle bounds, Rectangle db) {
		// howTo means by how much should I move bounds 
		
		Rectangle tmp = db.intersection(bounds);
		// Returns null when bounds already lies entirely within db, meaning no move is needed.
		if (tmp.equals(bounds))
			return null;		// I'm on it
		
		int alignX=0;
		int alignY=0;
		// The size is clamped to db, so a window larger than the area is shrunk rather than left
		// overhanging.
		int width=Math.min(bounds.width, db.width);
		int height=Math.min(bounds.height, db.height);
		
		if (db.x <= bounds.x && bounds.x+bounds.width <= db.x + db.width) {
			alignX = 0;
		} else {
			int alignLeft =  db.x - bounds.x;
			int alignRight = (db.x + db.width) - (bounds.x + width);
			alignX = alignLeft;
			// Of the two edge alignments, it takes the one with the smaller shift.
			if (Math.abs(alignLeft) > Math.abs(alignRight))
				alignX = alignRight;
		}
		
		if (db.y <= bounds.y && bounds.y+bounds.height <= db.y + db.height) {
			alignY = 0;
		} else {
			int alignTop =  db.y - bounds.y;
			int alignBottom = (db.y + db.height) - (bounds.y + height);
			alignY = alignTop;
			if (Math.abs(alignTop) > Math.abs(alignBottom))
				alignY = alignBottom;
		}
		
		// Bump it up a bit, so it doesn't stop on the edge
		alignX += Math.signum(alignX);
		alignY += Math.signum(alignY);
		
		// x and y are offsets to add to the current location, not screen coordinates.
		Rectangle rval = new Rectangle(alignX,alignY,width,height);
		return rval;
	}
	
	public static Rectangle moveWindowIfNecessary(Rectangle bounds,  Rectangle as) 	{

		String management = GBL.thePreferencesMenu.getWindowManagement();
		if (management.equalsIgnoreCase("all"))
			return howToBeOnScreen(bounds,as);
		if (management.equalsIgnoreCase("partial"))
			return howToRevealOnSceen(bounds,as);
		
		// Any other preference value means windows are never moved.
		return null;
	}

	@Override
	public void setLocation(Point p) {
		setLocation(p.x,p.y);
	}

	@Override
	public void setLocation(int x, int y) {
		super.setLocation(x, y);
	}

	public void setDefaultSizeAndLocation(JFrame theFrame) {
		if (theFrame == null)
			return;
		Dimension dim = theFrame.getSize();
		// The size is halved even when the frame is hidden; the dialog is positioned only for a
		// showing frame, at its left edge and vertical midpoint.
		this.setSize(dim.width/2, dim.height/2);
		if (!theFrame.isShowing())
			return;
		if (!theFrame.isVisible())
			return;
		Point at = theFrame.getLocationOnScreen();
		this.setLocation(at.x, at.y+dim.height/2);
	}

	/**
	 * Gives a non-satellite frame the same restacking on moves and focus gains.
	 */
	public static void addBottomFrameListener(JFrame f) {
		f.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentMoved(ComponentEvent e) {

				orderFrames();
			}
		});
		
		f.addWindowFocusListener(new WindowAdapter() {
			
			@Override
			public void windowGainedFocus(WindowEvent e) {
				orderFrames();
			}
			
			@Override
			public void windowLostFocus(WindowEvent e) {

			}
		});
		
	}

	
	
	public static void dumpRecursive(String indent, Component comp) 	{
		indent += "    ";
		if (comp instanceof Container) {
			for (Component c : ((Container) comp).getComponents()) {
				dumpRecursive(indent, c);
			}
		}
		
		if (comp instanceof JRootPane) {
			dumpRecursive(indent, ((JRootPane)comp).getContentPane());
		}
	}
	
	public void popUpAndAlign() {
		// Hiding and then showing runs the setVisible override twice, so the dialog gets a fresh
		// stamp and becomes the newest satellite.
		setVisible(false);
		setVisible(true);
		validate();
		if (isInsideWindow != null) {
			if (!isInsideWindow.isShowing())
				return;
			XY offset = satelliteOffset;
			setLocation(offset.plus(isInsideWindow.getLocationOnScreen()));
		} else
			setLocation(satelliteOffset);
			
	}

	@Override
	public void setVisible(boolean yes) {
		boolean was = isVisible();
		super.setVisible(yes);
		// Only actual state changes count; repeated setVisible(true) calls keep the existing
		// stamp.
		if (yes && !was)
			myOrder = ++globalOrder;
		if (!yes && was)
			orderFrames();
	}
	
	
	// Assume sats is ordered
	static void insertInOrder(ArrayList<SatelliteDialog> sats, SatelliteDialog w) {
		for (int i = 0; i < sats.size(); i++) {
			// Keeps the list in ascending myOrder; the strict comparison places a dialog with an
			// equal stamp after existing entries.
			if (w.myOrder <  sats.get(i).myOrder) {
				sats.add(i,w);
				return;
			}
		}
		sats.add(w);
	}
	
	public static void orderFrames() {
		ArrayList<SatelliteDialog> sats = new ArrayList<SatelliteDialog>();
		ArrayList<Window> others = new ArrayList<Window>();
		Window mainFrame=null;

		for (Window w : Window.getWindows()) {
			if (!w.hasFocus())
				w.setAutoRequestFocus(false);
			if (!w.isShowing() || !w.isVisible())
				continue;
			if (w instanceof SatelliteDialog) 
				insertInOrder(sats,(SatelliteDialog)w);
			else if (w.getName().equals("SimNEC"))
				mainFrame = w;
			else
				others.add(w);
		}
		
		ArrayList<Window> all = new ArrayList<Window>();
		if (mainFrame != null)
			all.add(mainFrame);
		for (SatelliteDialog sat : sats)
			all.add(sat);
		for (Window other : others)
			all.add(other);
		
		// Windows are raised in list order, so each toFront call places that window above those
		// raised before it.
		for (Window w : all) {
			w.toFront();
			w.setAutoRequestFocus(true);

		}
		
	}
	
	public void whenDeleted() {
		// Must be called when the dialog is discarded, or parent moves keep calling trackRoot on
		// it.
		if (windowListener != null)
			isInsideWindow.removeComponentListener(windowListener);
	}

	@Override
	public void fontChanged(Font f, Object arg) {
		FontUtils.refont(f, this);
	}
}
