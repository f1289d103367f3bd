/*
 * Runtime exception carrying an offending value or message, an optional source tag and a format
 * hint; mustBeComplex throws it for non-Complex values.
 */
package interp;

import jalnobex.Complex;

public class BadAssign extends RuntimeException {

	Object val;
	SrcTag srcTag;

	public enum Format { NORMAL,STRING,SIMPLE };
	
	Format f = Format.NORMAL;
	/**
	 * Stores "msg but got 'v'" with SIMPLE format and no tag.
	 */
	public BadAssign(String msg, Object v) { f = Format.SIMPLE; srcTag=null; val = msg + " but got '" + v + "'"; }
	
	public BadAssign(SrcTag t, Object v) { srcTag= t; val = v; }
	
	public BadAssign(SrcTag t, Format fmt, String s) { srcTag= t; val = s; f = fmt; }
	
	public static Complex mustBeComplex(SrcTag t, Object v)
	{
		if(v instanceof Complex) return (Complex)v;
		else throw new BadAssign(t,"Expected number but got " + v);
	}

}
