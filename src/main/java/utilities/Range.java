/*
 * An interval with optional (null) ends that widens to take in values; toString leaves a missing
 * end blank, as in [:3.0].
 */
package utilities;

public class Range {
	public Double left=null,right=null;

	public Range(){}
	public Range(Double l, Double r){ left=l;right=r;}
	public void setLeft(Double val){ left=val;}
	public void setRight(Double val){ right=val;}
	/**
	 * Unset ends take val first. If left < right, both ends move outward; otherwise left only
	 * rises and right only falls, so [5:2] with 8 gives [8:2].
	 */
	public void expand(double val){
		if (left == null) left = val;
		if (right == null) right = val;
		if (left < right) {
			left = Math.min(left, val);
			right = Math.max(right, val);
		}
		else{
			left = Math.max(left, val);
			right = Math.min(right, val);
		}
	}
	public boolean hasLeft(){ if (left!=null) return true; return false;} 
	public boolean hasRight(){ if (right!=null) return true; return false;} 
	
	public Range clone(){ return new Range(left,right); }
	public String toString(){
		String rval="[";
		if (left!=null) rval+=left;
		rval+=":";
		if (right != null) rval += right;
		rval += "]";
		return rval;
	}
}
