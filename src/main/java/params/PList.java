package params;

import interp.Token;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import utilities.S;

/**
 * Each entry's last add or lookup time, in milliseconds, is kept in ages. retire uses these times
 * to drop stale entries once the list grows large.
 */
public class PList extends ArrayList<SCSimpleParam> {
//a specialized list of SimpleParams that remembers when each one was last added or found.
	HashMap<SCSimpleParam,Long>				ages = new HashMap<>();
	/**
	 * Matches on both the key and the param type.
	 */
	SCSimpleParam find(String name, ParamType t){
		for(SCSimpleParam p : this){
			if(name.equals(p.getKey()))
				if(t.equals(p.getParamType()))
					if(t!=null && t!= p.getParamType())
						;
					else 
						return p;
		}
		return null;
	}
	SCSimpleParam find(Token tok, ParamType t){
		return find(tok.gets(), t);
	}
	public SCSimpleParam findSimilar(SCSimpleParam p){
		return find(p.getKey(),p.getParamType());
	}
	/**
	 * Unlike find, this compares types by identity and refreshes the match's age, so a lookup
	 * counts as use.
	 */
	public SCSimpleParam findExact(SCSimpleParam p){
		for(int i=0;i<size();i++)
			if(p.getKey().equals(get(i).getKey()))
				if(p.getParamType()==get(i).getParamType()){
					date(get(i));
					return get(i);
				}
		return null;
	}
	static S myS = new S();
	/**
	 * Returns true when an entry with the same key and type was replaced. Either way, p ends up at
	 * index 0 with a fresh age.
	 */
	public boolean addUniqueToFront(SCSimpleParam p){
		SCSimpleParam found = findExact(p);
		if(found != null)
			remove(found);
		add(0,p);
		if(found!=null)
			return true;
		return false;
	}
	long time(){
		return new Date().getTime();
	}
	public boolean add(SCSimpleParam p){
		date(p);
		return super.add(p);	
	}
	public void add(int index, SCSimpleParam p){
		date(p);
		super.add(index,p);
	}
	public void clear(){
		super.clear();
		ages.clear();
	}
	void date(SCSimpleParam p){
		ages.put(p, time());
	}
	/**
	 * Milliseconds; 300000 is five minutes.
	 */
	static public int retirementAge = 300000;
	public void retire(){
		// Lists under 50 entries are never pruned.
		if(size()<50){
			return;
		}
		long time = time();
		PList retirees = new PList();
		for(SCSimpleParam p:this){
			Long last = ages.get(p);
			// An entry with no recorded age is kept. For example, one dated 400000 ms ago passes
			// 300000 and is removed.
			if(last !=null && time-last>retirementAge){
				retirees.add(p);
			}
		}
		// Removal happens in a second pass so the list is not changed while it is being iterated.
		for(SCSimpleParam p : retirees){
			remove(p);
			ages.remove(p);
		}
	}
	
	
}
