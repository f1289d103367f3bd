/*
 * Builds a tree node that pairs a source Token with an ordered list of child nodes and its own tag
 * data. The predicates check the token's type, and the text and tag helpers walk the child list.
 */
package interp;

import interfaces.TagSupport;

import java.util.ArrayList;

public class FTPL  implements TagSupport {		// formal token production, labeled
Token src;
ArrayList<FTPL> args = new ArrayList<>();
TagSupport.TagData tagData = new TagSupport.TagData();							// claim FTPLs support the TagSupport interface
@Override
public TagSupport.TagData getTagData() {
	return tagData;
}
public FTPL(Token t) { src = t; }
public FTPL(String s) { src = new Token((Token) null, s); }
/**
 * Appends every element in order, nulls included, and returns true if any of them was null.
 */
public boolean apndArgs(FTPL[] more) {
	boolean rval = false;
	for (FTPL tpl : more) {
		rval |= (tpl == null);
		args.add(tpl);
	}
	return rval;
}
/**
 * An index past the end gives null, but a negative index still throws.
 */
public FTPL get(int n) {
	if (n < args.size()) return args.get(n);
	return null;
}
public void dump(String prefix) {
	System.out.println("dump:" + toString(prefix));
}

/**
 * Indentation grows by four spaces per level, and doubled newlines are collapsed again at each
 * level.
 */
public String toString(String prefix) {
	String rval = prefix;
	rval += " " + src.s;
	rval += TagsToString();			// append any tags on this FTPL
	rval += "\n";

	prefix += "    ";
	if (args.size() != 0) {
		for (FTPL tpl : args) {
			rval += tpl.toString(prefix);
		}
	}
	rval += "\n";
	rval = rval.replaceAll("\n\n", "\n");
	rval += "\n";
	return rval;
}

@Override
public String toString() {
	return toString("");
}
public String stringOf(int i) {
	return args.get(i).src.s;
}
/**
 * Searches only this node, its token and its direct children, not grandchildren.
 */
public boolean seekTag(String key) {
	if (hasTag(key)) return true;
	if (src instanceof TagSupport) {
		if (((TagSupport)src).hasTag(key)) return true;
	}
	for (FTPL arg : args) {
		if (arg.hasTag(key)) return true;
	}
	return false;
}
public boolean isKeyword(String s) {
	if (src == null) return false; 
	if (!src.isType(Token.Type.KEYWORD)) return false;
	return src.s.equals(s);
}
public boolean isNumber() {		// just checks if Token tagged with NUM
	if (src != null && src.isType(Token.Type.NUM)) return true;
	return false;
}
public boolean isString() {
	if (src != null) {
		if (src.isType(Token.Type.STR)) return true;
	}
	return false;
}
public boolean isConstant() {
	if (isNumber()) return true;
	if (isString()) return true;
	return false;
}
public boolean isOp() {
	if (src != null && src.isType(Token.Type.OPR)) {
		return true;
	}
	return false;
}
public boolean isOp(String s) {
	if (isOp() && src.s.equals(s)) return true;
	return false;
}
public boolean isIdent() {
	if (src == null) return false;
	return src.isType(Token.Type.IDNT);
}
public void addError(String what) {
	src.addError(what);
}
}
