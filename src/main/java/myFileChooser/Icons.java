/*
 * Draws the chooser's small icons into fresh ARGB images sized from the dialog font size, so icon
 * height tracks the font. remakeIcons runs the drawing steps in order: each icon starts with
 * initBiG2, which replaces the shared image and graphics. It then draws outlines with drawDeltas
 * and drawCentered, and finally wraps the image in a NamedImageIcon stored in a static field.
 * Because bi and ig2 are shared instance state, the drawing helpers affect only the image most
 * recently created.
 */
package myFileChooser;

import jalnobex.PreferencesMenu;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/*
 * makes some GUI Icons
 */

public class Icons
{

	static NamedImageIcon folderIcon, fileIcon, smithIcon, ssceIcon, qMarkIcon, impedanceIcon;

	BufferedImage bi;
	Graphics2D ig2;

	/**
	 * Adds a name shown by toString, so log lines reveal which icon a label holds.
	 */
	class NamedImageIcon extends ImageIcon
	{
		String name;
		public NamedImageIcon(BufferedImage bi, String n)
		{
			super(bi);
			name = n;	
		}
		
		public String toString()
		{
			return new StringBuilder("ImageIcon named:").append(name).toString();
		}
	}
	
	/**
	 * Each pair is a move relative to the previous point, starting from the origin; for example
	 * 0,3,3,-3 gives the points (0,3) and (3,0). An odd count of values throws
	 * ArrayIndexOutOfBoundsException in the second loop.
	 */
	void drawDeltas(Color fill, int ... args) // list of interleaved x,y deltas
	{
		int[] xs = new int[args.length / 2];
		int[] ys = new int[args.length / 2];
		for (int j = 0; j < args.length; j += 2)
		{
		}
		ig2.drawPolygon(xs, ys, xs.length);
		
		int x = 0;
		int y = 0;
		for (int i = 0; i < args.length; i += 2)
		{
			x += args[i];
			y += args[i + 1];
			xs[i / 2] = x;
			ys[i / 2] = y;
		}
		if (fill != null)
		{
			ig2.setColor(fill);
			ig2.fillPolygon(xs, ys, xs.length);
		}
		ig2.setColor(Color.BLACK);
		ig2.drawPolygon(xs, ys, xs.length);
	}

	void initBiG2()
	{
		// With a font size of 12, the image is 24 by 12 pixels; the white fill leaves the last row
		// and column transparent.
		int h = PreferencesMenu.getDialogFontSize() - 1;
		int w = PreferencesMenu.getDialogFontSize() * 2 - 1;

		bi = new BufferedImage(w + 1, h + 1, BufferedImage.TYPE_INT_ARGB);
		ig2 = bi.createGraphics();
		
		ig2.setColor(Color.WHITE);
		ig2.fillRect(0, 0, bi.getWidth() - 1, bi.getHeight() - 1);
		ig2.setColor(Color.BLACK);
	}

	static Color blueHighlight = new Color(90, 217, 242);

	void remakeIcons(Font font)
	{
		initBiG2();

		// The folder outline spans two thirds of the width, with a tab a quarter of that wide,
		// raised by c pixels.
		int w = bi.getWidth() * 2 / 3 - 2;
		int h = bi.getHeight() - 2;

		int tab = w / 4;
		int c = 3;
		drawDeltas(blueHighlight, 0, c, c, -c, tab, 0, c, c, w - (c + tab + c), 0, 0, h - c, -w, 0, 0, -(h - c));
		folderIcon = new NamedImageIcon(bi,"folderIcon");

		w = bi.getWidth() * 6 / 10;
		initBiG2();
		tab = w / 4;
		drawDeltas(null, tab, 0, w - tab - tab - tab, 0, tab, tab, -tab, 0, 0, -tab, tab, tab, 0, h - tab, -(w - tab - tab), 0, 0, -h);
		fileIcon = new NamedImageIcon(bi,"fileIcon");

		initBiG2();
		// dx is a twelfth of the width and dy a fifth of the height; the ssce glyphs are laid out
		// on this grid.
		int dx = bi.getWidth() / 4 / 3;
		int dy = bi.getHeight() / 5;
		initBiG2();
		drawDeltas(null, 2 * dx, 0, 0, 2 * dy, -dx, 0, 2 * dx, 0, -dx, 0);
		drawDeltas(null, 2 * dx, 5 * dy, 0, -2 * dy, -dx, 0, 2 * dx, 0, -dx, 0);

		int wdx = (int) (1.5 * dx);

		drawDeltas(null, 6 * dx, 0, 0, dy, -wdx, dy, 2 * wdx, dy, -wdx, dy, 0, dy, 0, -dy, wdx, -dy, -2 * wdx, -dy, wdx, -dy, 0, -dy);
		drawDeltas(null, 10 * dx, 0, 0, dy, 0, -dy);
		ig2.drawArc(10 * dx - wdx, 1 * dy, 2 * wdx - 1, 2 * dy - 1, 90, -180);
		ig2.drawArc(10 * dx - wdx, 2 * dy, 2 * wdx - 1, 1 * dy - 1, 90, 180);
		ig2.drawArc(10 * dx - wdx, 2 * dy, 2 * wdx - 1, 2 * dy - 1, 90, -180);
		drawDeltas(null, 10 * dx, 5 * dy, 0, -dy, 0, dy);
		ssceIcon = new NamedImageIcon(bi,"ssceIcon"); 
		
		initBiG2();
		ig2.setFont(font);
		ig2.drawString(" ? ", 0, bi.getHeight() - 1);
		qMarkIcon = new NamedImageIcon(bi,"qMarkIcon");
		
		initBiG2();
		drawDeltas(null, 6 * dx, 0, 0, dy, wdx, 0, 0, 3 * dy, -wdx, 0, 0, dy, 0, -dy, -wdx, 0, 0, -3 * dy, wdx, 0, 0, -dy);
		drawDeltas(null, 2 * dx, 5 * dy, 8 * dx, -5 * dy, -2 * dx, 0, 2 * dx, 0, -dx / 2, dy * 6 / 3, dx / 2, -dy * 6 / 3, -8 * dx, 5 * dy);
		impedanceIcon = new NamedImageIcon(bi,"impedanceIcon");
		
		initBiG2();
		w = bi.getWidth() * 2 / 3 - 1;
		h = bi.getHeight() - 1;

		// The Smith-style icon uses the height d as the chart diameter, shifted right by half of
		// it, with circles centred on the midline y = d/2.
		int d = h;
		int o = d / 2;

		c = o * 2 / 5;
		drawCentered(o + d * 4 / 8, d / 2, d / 1, 0, 360);
		drawCentered(o + d * 5 / 8, d / 2, d * 3 / 4, 0, 360);
		drawCentered(o + d * 6 / 8, d / 2, d / 2, 0, 360);

		drawCentered(o + d, 0, d / 1, 180, 90);
		drawCentered(o + d, d, d / 1, 180, -90);

		drawCentered(o + d, -(2.5 * d / 2.0) + d / 2, 2.5 * d, 270, -42);
		drawCentered(o + d, (2.5 * d / 2.0) + d / 2, 2.5 * d, 90, 42);

		drawDeltas(null, 0, 0, c, 0, 0, c, 0, -c, c, 0, 0, c, 0, -c, c, 0, 0, c, 0, -c, c, 0, 0, c, -4 * c, 0, 0, -c);

		c = o * 2 / 8;
		drawDeltas(null, 0, h / 2, c, 0, 0, h / 2, 0, -h / 2, c, 0, 0, h / 2, 0, -h / 2, c, 0, 0, h / 2, 0, -h / 2, c, 0, 0, h / 2, -4 * c, 0, 0, -h / 2);
		ig2.drawLine(o, d / 2 - 1, o + d - 1, d / 2 - 1);
		smithIcon = new NamedImageIcon(bi,"SmithIcon");
	}

	int rnd(double f)
	{
		return (int) Math.round(f);
	}

	/**
	 * Treats x and y as the centre and d as the diameter, converting them to drawArc's top-left
	 * bounding box; angles are in degrees, with positive extents running counter-clockwise.
	 */
	void drawCentered(double x, double y, double d, double sa, double ext)
	{
		ig2.drawArc(rnd(x - d / 2.0 - 1), rnd(y - d / 2.0), rnd(d - 1), rnd(d - 1), rnd(sa), rnd(ext));
	}
}
