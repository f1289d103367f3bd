package interp;

import jalnobex.Complex;

import java.util.ArrayList;

import schematics.SComponent;

public class Token {
	InputStream inputStream=null;
	
	public static enum Type {
		NUM, STR, IDNT, OPR, UNKNOWN, KEYWORD, APPKEYWORD
	};
	public Type type = Type.UNKNOWN;
	String whiteSpace = "";
	String s;
	String expressionSource;
	ArrayList<String> newErrors;
	ArrayList<String> reported;
	SComponent fromSComponent;
	public int start, end;
	Object converted;
	/**
	 * When set, errors go to this token instead, so copies report at their source.
	 */
	Token errorRelay = null;
	
	/** Copies the data from the argument token into this one
	 *  @param mdl the analog token that you want to copy from
	 */
	void copy(Token mdl) {
		// Only if mdl isn't null
		if (mdl==null) {
			return;
		}
		this.inputStream = mdl.inputStream;
		this.setType(mdl.getType());
		this.s = mdl.s;
		this.start = mdl.start;
		this.end = mdl.end;
		this.converted = mdl.converted;
		// The copy forwards its errors to the model token and gets no error lists of its own.
		this.errorRelay = mdl;
	} 
		
	/** Simple ctor setting only the string field
	 * @param str the string
	 */
	public Token(String str) {
		setType(Token.Type.UNKNOWN);
		this.s = str;
		this.converted = this.s;
	}

	public Token(Token mdl, Type t) {
		copy(mdl);
		setType(t);
	}
	public Token(Token.Type t, String s) {
		setType(t);
		this.s = s;
		this.converted = s;
	}
	public Token(Token mdl, Type t, String str, Object val) {
		copy(mdl);
		setType(t);
		this.s = str;
		this.converted = val;
	}
	public Token(Type t, String str, Object val) {
		setType(t);
		this.s = str;
		this.converted = val;
	}

	/** Copies a model token, then sets a new type and string field.
	 *  @param mdl model token to copy from
	 *  @param t type for this token
	 *  @param str string for this token
	 */
	public Token(Token mdl, Type t, String str) {
		copy(mdl);
		setType(t);
		this.s = str;
		this.converted = s;
	}

	/** Copies the model token.
	 * @param mdl model token to copy from
	 */
	public Token(Token mdl) {
		copy(mdl);
	}
	public Token(Token mdl,String str) {
		copy(mdl);
		this.s = str;
	}
	
	public Token(InputStream is,String msg) {
		this.inputStream = is;
		this.s = msg;
		setType(Token.Type.UNKNOWN);
		this.start = 0;
		this.end = 0;		
	}
	
	public Token(InputStream is,Type t,String msg) {
		this.inputStream = is;
		this.s = msg;
		setType(t);
		this.start = 0;
		this.end = 0;		
	}
	
	public String toString() {
		String rval = "";
		switch (this.getType()) {
			case APPKEYWORD: rval = "<ak>"; break;
			case IDNT: rval = "<i>"; break;
			case KEYWORD: rval = "<k>"; break;
			case NUM: rval = "<#>"; break;
			case STR: rval = "<'>"; break;
			case OPR: rval = "<o>"; break;
			case UNKNOWN: rval = "<?>"; break;
			default: rval = "<bad>";
		}

		return rval + s;
		
	}
	
	/**
	 * Only make sets up error lists; tokens built by other constructors silently drop errors
	 * unless they relay.
	 */
	public static Token make(InputStream is,Token.Type t,int start,int end,String s) {
		Token rval = new Token(is,s);
		rval.setType(t);
		rval.start = start;
		rval.end = end;
		rval.s = s;
		rval.newErrors = new ArrayList<String>();
		rval.reported = new ArrayList<String>();
		return rval;
	}
	
	public static Token make(InputStream is,Token.Type t,int start,int end,String s,Object converted) {
		Token rval = make(is,t,start,end,s); 
		rval.converted = converted;
		return rval;
	}
	
	public static Token make(Complex c) {
		return make(null,Token.Type.NUM,0,0,c+"",c);
	}
	
	public boolean isType(Token.Type t) {
		if (getType()==t) {
			return true;
		}
		return false;
	}
	
	public void addError(String s) {
		if (errorRelay!=null) {
			errorRelay.addError(s);
			return;
		} else if (newErrors==null) {
			return;
		}
		
		// Duplicate messages are stored once.
		for(String w:newErrors) {
			if (w.equals(s)) {
				return;
			}
		}
		newErrors.add(s);
	}
	
	public boolean hasError() {
		if (null==newErrors||0==newErrors.size()) {
			return false;
		}
		return true;
	}
	
	public void reportErrors() {
		if (!hasError()) {
			return;
		}
		for(String why:newErrors) {
			 inputStream.report(this,why);
		}
	}
	
	public String gets() {
		return s;
	}
	
	public String getConvertedString() {
		// Throws ClassCastException when converted is not a String, for example on a numeric
		// token.
		return (String)converted;
	}
	
	public int getStart() {
		return start;
	}
	
	public int getEnd() {
		return end;
	}

	public String getHashKey() {
		return s;
	}
		
	/**
	 * Hash depends only on s, but equals is not overridden, so equal strings do not make equal
	 * keys.
	 */
	@Override
	public int hashCode() {
		if (null!=s) {
			return s.hashCode();
		} else {
			return 0;
		}
	}
			
	public Type getType() {
		return type;
	}
	
	public void setType(Type type) {
		this.type = type;
	}
}
