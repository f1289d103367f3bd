package interp;

import storage.GetSrcTag;
import storage.Storage;

import utilities.S;

/**
 * Unchecked, so it propagates through methods that do not declare it.
 */
public class InterpException extends RuntimeException {
public Object src;
public String msg;
public InterpException(Object s,String w) {
	src = s;					// usually a token
	msg = w;
}
@Override
public String toString() {
	String rval = "Exception raised:\n    " + msg;
	// Replaces src itself, so later uses of src also see the tpl.
	if (src instanceof ICode.DictionaryEntrySelect)  src = ((ICode.DictionaryEntrySelect) src).tpl;
	if (src != null) rval += "src:"+src.toString();
	return rval;
}
static S myS = new S();
/**
 * A Wire is replaced by its tag, which then goes through the remaining checks; GetSrcTag is tested
 * before SrcTag and Token, and anything else gives null.
 */
static Token srcToToken(Object src) {
	// this dispatches whatever object it's given and tries to out put a useful warning
	// message to get the user anywhere near where the problem occurred
	if (src instanceof nec2.Wire) src = ((nec2.Wire) src).tag;
	if (src instanceof GetSrcTag) return ((GetSrcTag) src).getSrcTag().get();
	if (src instanceof SrcTag) return ((SrcTag) src).get();
	if (src instanceof Token) return (Token) src;
	return null;
}
/**
 * Each test sees the result of the earlier ones, so FTPL and Storage sources are reduced to a
 * Token at the end.
 */
static Token oldsrcToToken(Object src) {
	// this dispatches whatever object it's given and tries to out put a useful warning
	// message to get the user anywhere near where the problem occurred
	if (src instanceof SrcTag) src = ((SrcTag) src).get();
	if (src instanceof ICode.ExecuteFor) src = ((ICode.ExecuteFor) src).srcTag;
	if (src instanceof ICode.ExecuteForEach) src = ((ICode.ExecuteForEach) src).srcTag;
	if (src instanceof ICode.MethodInvocation) src = ((ICode.MethodInvocation) src).a0;
	if (src instanceof ICode.ArrayMemberSelect) src = ((ICode.ArrayMemberSelect) src).srcTag;
	if (src instanceof ICode.MethodSelector) src = ((ICode.MethodSelector) src).srcTag;
	if (src instanceof ICode.ExecuteInitDictionary) src = ((ICode.ExecuteInitDictionary) src).srcTag;
	if (src instanceof ICode.ExecuteInitArray) src = ((ICode.ExecuteInitArray) src).srcTag;
	if (src instanceof ICode.OpArgs) src = ((ICode.OpArgs) src).srcTag;
	if (src instanceof ICode.NewDirect) src = ((ICode.NewDirect) src).srcTag;
	if (src instanceof FTPL) src = ((FTPL) src).src;
	if (src instanceof Storage) src = ((Storage) src).getSrcTag().get();
	if (src instanceof Token) return (Token) src;
	if (src instanceof ICode.BuiltInInvocation) return ((ICode.BuiltInInvocation) src).getSrcTag().get();
	return null;
}
public boolean infoReported() {
	// this turns the object in the exception into a Token and posts the error
	// returns true iff a message could be sent to the user
	return report(src, msg);
}
/**
 * For Storage, every referencing token is reported first; the result reflects only the storage's
 * own token and is false when it has no input stream.
 */
public static boolean report(Object src, String msg) {	// return true iff linked to an error report
	if (src instanceof Storage) {			// also report at every token that references this storage
		for (Token ref : ((Storage) src).getReferences()) report(ref,msg);
	}
	Token tok = srcToToken(src);
	if (tok == null) return false;
	if (tok.inputStream == null) return false;
	tok.inputStream.report(tok, msg);
	return true;
}
/**
 * Never returns normally.
 */
public static void error(Object obj, String msg) {		// always throws
	throw  new InterpException(obj, msg); }
}
