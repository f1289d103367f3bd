/*
 * A frequency range in Hz with a step size. covers returns 0 when this range contains want on the
 * same grid, 1 when it contains want off that grid, and -1 otherwise; a range from -1 to -1 counts
 * as covering anything.
 */
package renvaVex;

public class FromToStep {
	double to;
	double from;
	double step;
	
	/**
	 * Orders the ends and forces a step of at least 1; the String constructor keeps its values as
	 * written.
	 */
	public FromToStep(double f,double t,double s) {
		from = Math.min(f,t);
		to = Math.max(f,t);
		step=Math.max(1,s);
	}
	public static FromToStep fromMHz(double f,double t,double s) {
		return new FromToStep(f*1e6,t*1e6,s*1e6);
	}
	public FromToStep(String f,String t,String s) {
		from = Double.valueOf(f);
		to = Double.valueOf(t);
		step = Double.valueOf(s);
	}
	@Override
	public boolean equals(Object o) {
		if (o instanceof FromToStep){
			FromToStep fts = (FromToStep)o;
			if((from == fts.from) && (to == fts.to) && (step == fts.step)) return true;
			else return false;
		}
		else return false;
	}
	/**
	 * Truncates a/b and checks the product exactly: a = 30 and b = 10 gives 3 and true, while a =
	 * 25 gives 2 and false.
	 */
	boolean isMultipleOf(double a,double b) {
		long tmp = (long)(a/b);
		if(a == tmp*b) return true;
		return false;
	}
	public int covers(FromToStep want) {
		//0,1,-1
		if((from == -1) && (to == -1)) return 0;
		// Example: this range 1e6 to 1e7 with step 1e5, and want 2e6 to 3e6 with step 2e5, is
		// inside the range and aligned to the grid, so the result is 0.
		if((from <= want.from)
				&& (want.to <= to)) {
			if(isMultipleOf(want.step,step)
					&& isMultipleOf(want.from - from,step)) {
				return 0;
			}else return 1;
		} 
		return -1;
	}
	@Override
	public String toString() {
		return from + " " + to + " " + step;
	}
}
