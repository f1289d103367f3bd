package jalnobex;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * The pane of the Extra Info Report: lines added by the charts (bandwidths below each SWR value)
 * are painted one below the other, in the order added. Each line keeps the source that added it
 * and a tag; the tag is painted after the text (the round chart passes the units there, e.g. "
 * MHz").
 */
public class Information extends JComponent {
	static class Line {
		String	source;
		String	text;
		String	tag;

		Line(String source, String text, String tag) {
			this.source = source;
			this.text = text;
			this.tag = tag;
		}

		/**
		 * A null argument matches any value; both must match.
		 */
		boolean matches(String source, String tag) {
			// A line whose own source is null matches only a null argument.
			if (source != null && !source.equals(this.source)) {
				return false;
			}
			if (tag != null && !tag.equals(this.tag)) {
				return false;
			}
			return true;
		}
	}

	// Lines are added by the sweep and painted on the Swing thread, so every use locks the list.
	static final ArrayList<Line>	lines	= new ArrayList<Line>();
	/**
	 * This is the most recently built pane. Lines added while it is null are kept and shown on its
	 * first paint.
	 */
	static Information				pane	= null;

	public Information(String name) {
		setName(name);
		pane = this;
	}

	public static void addLine(String source, String text, String tag) {
		synchronized (lines) {
			lines.add(new Line(source, text, tag));
		}
		// Repaints only after the lock is released, so painting can take the lock again.
		repaintPane();
	}

	/**
	 * Removes every line whose source and tag both match; null matches all, so (null, null) clears
	 * everything and ("RoundChart", null) clears only the round chart's lines.
	 */
	public static void clearBySourceOrTag(String source, String tag) {
		synchronized (lines) {
			lines.removeIf(line -> line.matches(source, tag));
		}
		repaintPane();
	}

	static void repaintPane() {
		if (pane != null) {
			GBL.paintThis(pane);
		}
	}

	@Override
	public void paintComponent(Graphics g) {
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(Color.BLACK);
		if (getFont() != null) {
			g.setFont(getFont());
		}
		FontMetrics fm = g.getFontMetrics();
		int margin = fm.getHeight() / 2;
		// y is the first baseline, putting the top of the first line half a line height below the
		// edge, which is also the left margin.
		int y = margin + fm.getAscent();
		synchronized (lines) {
			for (Line line : lines) {
				// A null tag adds nothing instead of the text "null".
				String str = line.text + (line.tag == null ? "" : line.tag);
				g.drawString(str, margin, y);
				y += fm.getHeight();
			}
		}
	}
}
