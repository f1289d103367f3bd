/*
 * ArrayList whose add rejects an element already present by equals and returns false.
 */
package schematics;

import java.util.ArrayList;

public class UniqueArray<T> extends ArrayList<T>{
	@Override
	public boolean add(T s){
		if(contains(s))return false;
		super.add(s);
		return true;
		}
	}
