/*
 * ArrayList of Visuals with filtering by selector, copying, printing, and in-place ordering by
 * on-screen distance from a point.
 */
package schematics;

import java.awt.Point;
import java.util.ArrayList;

import utilities.XY;

public class VisualList extends ArrayList<Visual>{
	public VisualList(VisualList v){
		super(v);
		}
	public VisualList(){}
	public VisualList copy() {
		return new VisualList(this);
		}
	
	public VisualList select(VisualSelector selector){
		VisualList keep = new VisualList();
		for(Visual v:this) if(selector.select(v))keep.add(v);
		return keep;
		}
	public void print(String name){System.out.println(name+"\n");for(Visual v:this)System.out.println("\t:"+v);}
	
	/**
	 * Exchange sort over every pair, with distances recomputed at each comparison. A swap is done
	 * by inserting each element at the other's index and then removing the shifted old one.
	 */
	void sort(Point los){
		for(int i = 0;i<size();i++)for(int j = i+1;j<size();j++){
					double distance2i = los.distance(get(i).getCenterLOS());
					double distance2j = los.distance(get(j).getCenterLOS());
					if(distance2j < distance2i){//swap
						Visual tmpi = get(i);
						Visual tmpj = get(j);
						add(i,tmpj);
						remove(i+1);
						add(j,tmpi);
						remove(j+1);
						}
					}
		}
	/*sorts by distance and takes the nearest one.*/
	public double closest(XY xy){
		double distance = Double.MAX_VALUE;
		sort(xy);
		if(size()!=0) distance = get(0).getCenterLOS().distance(xy);
		return distance;
		}
	
	}
