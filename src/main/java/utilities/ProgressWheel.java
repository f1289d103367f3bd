package utilities;

import jalnobex.GBL;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Draws one concentric ring per fraction. Ring 0 is the outermost, and each later index sits one
 * stroke width further in, up to index 10.
 */
public class ProgressWheel extends JComponent {
	ArrayList<Double> fractions = new ArrayList<Double>();
	static Timer timer;
	@Override
	public void paintComponent(Graphics g){
		Graphics2D g2d=(Graphics2D) g;
		g2d.setColor(Color.BLUE);
		int sw=getWidth()/Math.max(10, 2*fractions.size()+1);
		g2d.setStroke(new BasicStroke(sw, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		for (int i=0;i<fractions.size();i++){
			switch (i) {
			case 0:
				g2d.setColor(Color.BLUE);
				break;
			case 1:
				g2d.setColor(Color.GREEN);
				break;
			case 2:
				g2d.setColor(Color.YELLOW);
				break;
			case 3:
				g2d.setColor(Color.LIGHT_GRAY);
				break;
			default:
				g2d.setColor(Color.RED);
				break;
			}
			// The sweep is truncated to whole degrees and drawn clockwise from 12 o'clock. For
			// example, 0.25 gives 90 degrees.
			int done=(int)(360*fractions.get(i));
			// With width 100 the stroke is 10. Ring 1 then starts at 15 and has size 70, so rings
			// never overlap. Five or more rings get a thinner stroke, so the innermost keeps a
			// positive size.
			int offset=(sw*i)+(sw/2);
			int size=getWidth()-(sw*i*2)-sw;
			// a completed ring is not drawn
			if (done==360) continue;
			g2d.drawArc(offset, offset, size,size, 90	, -done);
		}
	}
	static ProgressWheel singleton;
	public ProgressWheel() {
		setName("ProgressWheel");
		// if no progress is reported for a while, mark everything as done
		timer=new Timer(10000,new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				for (int i=fractions.size()-1;i>=0;i--) setFraction(i,1.0);
			}});
		timer.setRepeats(false);
		singleton=this;
		// Starts as one complete ring, so nothing is drawn until progress is reported.
		fractions.add(1.0);
		singleton.setVisible(true);
		GBL.paintThis(this);
	}
	public synchronized static void setFraction(int i,double f){
		// Indexes outside 0..10 are clamped, so higher indexes all share ring 10.
		i=Math.min(Math.max(0, i),10);
		if (singleton==null) return;
		while (singleton.fractions.size()<=i) singleton.fractions.add(0.0);
		singleton.fractions.set(i,f);
		boolean someone=false;
		for (Double d : singleton.fractions) someone=someone || !(d==1.0);
		// Any fraction not exactly 1.0 keeps the wheel shown and the 10 s timeout armed.
		if (someone) timer.restart();
		else timer.stop();
		singleton.setVisible(someone);
		GBL.paintThis(singleton);
	}
}
