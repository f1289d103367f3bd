/*
 * Swing component that paints lists of GraphicElements after mapping them through a shared
 * Map3Dto2D. addView or a resize calls layOut, which maps every element of every view, gathers
 * them into a new draw list, swaps it in and requests a repaint; paintComponent renders whatever
 * list is current. toString and fromXMLLike store location, size and visibility inside a tag
 * derived from the component name.
 */
package graphics;

import jalnobex.GBL;

import fonts.MyFonts;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;

import utilities.XMLLike;

public class AGraphic extends JComponent {
	Map3Dto2D map = new Map3Dto2D(2);
	String xmlNameTag;
	public AGraphic(String name) {
		setName(name);
		xmlNameTag = XMLLike.nameTagEscape(name);
		map.setScale(25);
		addComponentListener(new ComponentListener(){
			public void componentHidden(ComponentEvent e) {}
			public void componentMoved(ComponentEvent e) {}
			public void componentShown(ComponentEvent e) {}
			public void componentResized(ComponentEvent e) {
				layOut();
				}	
			});
		// Field initializers have already run here, so views and drawList exist when the first
		// layout happens.
		layOut();
		}
	int fontHeight = 8;
	private Font theFont
		= MyFonts.scale(fontHeight);
	CopyOnWriteArrayList<ArrayList<GraphicElement>> 
		views = 
			new CopyOnWriteArrayList<>();
	ArrayList<GraphicElement>
		drawList = new ArrayList<>();
	/**
	 * Only views is emptied; the draw list keeps the old elements until the next layOut.
	 */
	public void clear(){
		views.clear();
		}
	@Override
	public void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D)g;
		g2.setFont(theFont);
		final ArrayList<GraphicElement> GraphicElements;
		synchronized(drawList){
			GraphicElements = drawList;
			}
		for(GraphicElement element: GraphicElements){
			synchronized(element){
				element.render(g2);
				}
			}
		}
	public void layOut(){
		// Font size tracks the component height: for example, 400 pixels gives size 20. Before the
		// component has a size, this is 0.
		fontHeight = getHeight()/20;
		theFont = MyFonts.scale(fontHeight);
		map.setWindowOrigin(getSize());
		ArrayList<GraphicElement> newDrawList;
		newDrawList = new ArrayList<>();
		for(ArrayList<GraphicElement>elements : views){
			for(GraphicElement element : elements){
				// Each element is locked while it is mapped, as paintComponent locks it while
				// rendering, so mapping and drawing of one element never overlap.
				synchronized(element){
					element.doMap(map);
					}
				newDrawList.add(element);
				}
			}
		synchronized (drawList){
			drawList = newDrawList;
			}
		GBL.paintThis(this);
		}
	public String toString(){
		String rval = "";
		if(isVisible()){
			rval += XMLLike.encapsulate("visible", "");
			}
		rval += XMLLike.encapsulate("x",getX())+
		XMLLike.encapsulate("y", getY())+
		XMLLike.encapsulate("width", getWidth())+
		XMLLike.encapsulate("height", getHeight());
		rval = XMLLike.encapsulate(xmlNameTag, rval);
		return rval;
		}
	public boolean fromXMLLike(XMLLike xmlLike){
		xmlLike.takeTagIf(xmlNameTag);
		// A tag missing from the input leaves 10 for that value; visible can only switch
		// visibility on, and unrecognized entities are discarded.
		double newX = 10, newY = 10, newW = 10,
			newH = 10;
		while(xmlLike.continueUntilEnd(xmlNameTag)){
			if(xmlLike.takeEntityIf("visible")){
				setVisible(true);continue;
				}
			if(xmlLike.takeEntityIf("x")){
				newX = xmlLike.getDouble();continue;
				}
			if(xmlLike.takeEntityIf("y")){
				newY = xmlLike.getDouble();continue;
				}
			if(xmlLike.takeEntityIf("width")){
				newW = xmlLike.getDouble();continue;
				}
			if(xmlLike.takeEntityIf("height")){
				newH = xmlLike.getDouble();continue;
				}
			xmlLike.discardEntity();
			}
		setLocation((int)newX,(int)newY);
		setSize((int)newW,(int)newH);
		return true;
		}
	public void addView(ArrayList<GraphicElement> view) {
			if(view != null) views.add(view);
			layOut();
			}

	}
