/*
 * Turns parsed tokens into SetGet nodes and evaluates them: each node answers get, set or n
 * against an Environment whose dictionary stack holds the variables. codeFor maps operator tokens
 * through the instructions table to OpArgs nodes, whose lambdas call the arithmetic, comparison
 * and assignment helpers; name, member and index selectors yield Storage or hook objects that
 * assignments write through. Statements signal break, continue and return by returning
 * BreakSequence objects, script throws travel as ThrowInstruction, and error always throws
 * InterpException. Shared static state includes the deferred epilog queue, the queued plot points
 * and the stringify recursion guard.
 */
package interp;

import jalnobex.ChartControl;
import jalnobex.CircuitMenu;
import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.Impedances;
import jalnobex.PreferencesMenu;
import jalnobex.SCMath;

import analyze.AnalyzeEnv;
import analyze.Driver;

import components.ComponentBase;

import java.awt.Color;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.regex.PatternSyntaxException;

import linearAlgebra.Utils;

import lists.ComplexList;
import lists.ComplexListList;
import lists.RestartChangeListener;
import lists.SafeChangeListener;

import obveDex.Netlist2;

import nec2.FieldAccessTimer;
import nec2.Source;
import nec2.Task;

import optimization.DifferentialEvolution;
import optimization.GetEnumChoices;
import optimization.NelderMead;
import optimization.OptimizationException;
import optimization.Select;

import parameters.ButtonWorker;
import parameters.ParamRange;

import params.SCDefinedParam;
import params.SCFileSweepParam;
import params.SCMultiParam;
import params.SCSimpleParam;

import splines.AnvilSpline;

import storage.GetSrcTag;
import storage.Memory;
import storage.Storage;

import misaNex.SPRM;
import misaNex.VI;

import utilities.FuzzyFind;
import utilities.MyExecuteLater;
import utilities.S;
import utilities.UniqueLong;
import utilities.WarningFrame;

/**
 * Intermediate code for the interpreter. The token level representation of the
 * program is turned into SetGetS.
 * 
 * Each SetGet, when evaluated in a given environment, gets or sets values,
 * though some SetGets don't do anything with the environment. All values are
 * represented in java as Object rather than up casting.
 */

public class ICode {
	/**
	 * count of errors reported
	 */
	public static int errorSomewhere;

	/**
	 * Resolves a bare identifier to its Storage. With the fast-direct preference on, a successful
	 * scan records how many dictionaries down the stack the name was found (downCount) and its
	 * index within that dictionary (rightCount). Later evaluations try that position first, then
	 * rescan, then fall back to Environment.findStorageFor. The recorded position belongs to this
	 * node, so it is reused for every environment the node is evaluated in.
	 */
	class NewDirect  implements SetGet, AddrOf {
		SrcTag srcTag;

		@Override
		public boolean getReadOnly() {
			return false;
		}

		@Override
		public SrcTag getSrcTag() {
			return srcTag;
		}

		/**
		 * Read from PreferencesMenu only in the constructor, so the preference value when the node
		 * is built decides whether this node uses the recorded-position path.
		 */
		public boolean fastDirect = false;

		public NewDirect(Token t) {
			srcTag = new SrcTag(t);
			fastDirect = PreferencesMenu.getFastDirect();
		}

		/**
		 * Recorded position of the last successful scan; a rightCount of -1 means nothing is
		 * recorded, so addrOf skips executeFastAddrOf and goes straight to a scan.
		 */
		int downCount = 0;
		int rightCount = -1;

		/**
		 * Walks down the stack downCount times and returns the entry at rightCount; the entry is
		 * returned without comparing its key with the name. The switch cases fall through on
		 * purpose: a downCount of 3 enters at case 3 and steps down three times before reaching
		 * case 0. Counts above 5 return null, which makes addrOf rescan.
		 */
		Storage executeFastAddrOf(Environment e, boolean ForAssign) {
			Dictionary d = e.stack;
			Storage st = null;
			switch (downCount) {
			case 5:
				d = d.down;
			case 4:
				d = d.down;
			case 3:
				d = d.down;
			case 2:
				d = d.down;
			case 1:
				d = d.down;
			case 0:
				break;
			default:
				return st;
			}
			// fastHit counts every use of the recorded position.
			st = d.get(rightCount);
			fastHit++;
			return st;
		}

		/**
		 * Full scan that also refreshes the recorded position: dictionaries are searched from the
		 * top of the stack downward, each from its last entry back to index 0, so the innermost
		 * and most recently added binding of the name wins. Finding it in the second dictionary at
		 * index 4 leaves downCount 1 and rightCount 4. When every dictionary is scanned without a
		 * match, rightCount ends at -1, turning the fast path off until a later scan succeeds.
		 */
		Storage fastAddrOf(Environment e, boolean forAssign) {
			String s = srcTag.get().s;
			downCount = 0;
			for (Dictionary d = e.stack; d != null; d = d.down) {
				for (rightCount = d.size() - 1; rightCount >= 0; rightCount--) {
					Storage st = d.get(rightCount);
					if (st.is(s))
						return st;
				}
				downCount++;
			}
			return null;
		}

		/**
		 * Tries the recorded position, then a rescan, then Environment.findStorageFor; count rises
		 * on every call and fastFailure on each fast-path miss. An unresolved name ends in error,
		 * which throws, so callers always receive a Storage. Only when forAssign is true does a
		 * read-only Storage raise an error.
		 */
		@Override
		public Storage addrOf(Environment e, boolean forAssign) {
			Storage st = null;
			if (fastDirect) {
				if (rightCount >= 0)
					st = executeFastAddrOf(e, forAssign);
				if (st == null)
					st = fastAddrOf(e, forAssign);
				if (st == null)
					fastFailure++;
			}
			count++;
			if (st == null) {
				st = e.findStorageFor(srcTag.get().s);
				if (st == null) {
					st = e.findStorageFor(srcTag.get().s);
					error(srcTag, "Couldn't find '" + srcTag.get().s + "' anywhere");
				}
			}
			if (forAssign && st.getReadOnly())
				error(srcTag, "Illegal target for assign (1)");
			return st;
		}

		@Override
		public Object set(Environment e, Object value) {
			// Resolves with forAssign true so a read-only target is refused before the value is
			// written.
			return addrOf(e, true).set(e, value);
		}

		@Override
		public Object get(Environment e) {
			return addrOf(e, false).get(e);
		}

		@Override
		public Complex n(Environment e) {
			return addrOf(e, false).n(e);
		}

		public String toString() {
			String rval = "";
			if (srcTag != null)
				rval = srcTag.get().s;
			else
				rval = "newDirect with no name";
			return rval;
		}
	}

	/**
	 * Returns a node whose get yields the class the environment is currently inside; set and n do
	 * nothing and return null, and getSrcTag returns null because srcTag is never assigned. Being
	 * static, it can be built without an ICode instance.
	 */
	public static SetGet getInClass() {
		return (new SetGet() {

			SrcTag srcTag;

			@Override
			public SrcTag getSrcTag() {
				return srcTag;
			}

			@Override
			public Object set(Environment e, Object v) {
				return null;
			}

			@Override
			public Object get(Environment e) {
				return e.getInClass();
			}

			@Override
			public Complex n(Environment e) {
				return null;
			}

			@Override
			public boolean getReadOnly() {
				return false;
			}
		});
	}

	/**
	 * Selects a method of a class by name.
	 */
	public class MethodSelector extends OpArgs {
		SrcTag srcTag;

		@Override
		public SrcTag getSrcTag() {
			return srcTag;
		}

		public MethodSelector(Token nameTok, SetGet... a) {
			super(nameTok, a);
			srcTag = new SrcTag(nameTok);
		}

		/**
		 * With no arguments the current class is searched; otherwise the first argument is
		 * evaluated and, when it is a ClassStruct, its method named by this token is looked up.
		 * Anything else, or a missing method, reaches missingMethod, which always throws, so a
		 * non-null method is the only normal result.
		 */
		@Override
		public Object get(Environment e) {
			Object rval = null;
			Object in;
			if (allArgs.length == 0) {
				in = e.getInClass();
			} else {
				in = a0.get(e);
			}
			if (in instanceof ClassStruct) {
				rval = ((ClassStruct) in).findMethod(srcTag.get());
			}
			if (rval == null)
				missingMethod(srcTag.get());
			return rval;
		}
	}

	public class MethodInvocation extends OpArgs {
		SrcTag srcTag;

		@Override
		public SrcTag getSrcTag() {
			return srcTag;
		}

		public MethodInvocation(Token t, Token s, SetGet[] args) {
			super(s, args);
			srcTag = new SrcTag(t);
		}

		/**
		 * The first argument evaluates to the method, usually through a MethodSelector; anything
		 * that isn't a ClassStruct.Method is rejected by missingMethod, which throws. The whole
		 * allArgs array, whose element 0 is that selector, is handed to invoke together with this
		 * node.
		 */
		@Override
		public Object get(Environment e) {
			Object sel = a0.get(e);
			if(!(sel instanceof ClassStruct.Method))
				missingMethod(srcTag.get());
			ClassStruct.Method meth = (ClassStruct.Method)sel;
			return meth.invoke(this,e, allArgs);
		}
	}

	/**
	 * Selects a member of a dictionary, an impedance file or a number.
	 */
	public class MemberSelector extends OpArgs implements AddrOf {
		SrcTag srcTagp;

		@Override
		public SrcTag getSrcTag() {
			return srcTag;
		}

		public MemberSelector(Token what, SetGet[] a) {
			super(what, a);
			srcTag = new SrcTag(what);
		}

		/**
		 * Resolves 'container.key' by the runtime type of the container, checked in this order: a
		 * netlist entry, a dictionary, an impedance read from file, then a number. Results for
		 * files and numbers are new read-only Memory objects, so they cannot be assigned through.
		 * Anything unmatched reaches noMember, which always throws.
		 */
		@Override
		public SetGet addrOf(Environment e, boolean forAssign) {
			String key = srcTag.get().s;
			Object in = a0.get(e);
			// A netlist entry of type v selected with V or v comes back wrapped in a new Memory
			// holding the entry itself; other netlist keys fall through to the later checks.
			if (in instanceof Netlist2.NetlistInternal) {
				Netlist2.NetlistInternal ni = (Netlist2.NetlistInternal) in;
				if (key.matches("[Vv]") && "v".equals(ni.type))
					return new Memory(new Token("<memberSelector>"), in);
			}
			// Dictionary lookup goes first to the dictionary's own entries, then, for a class, to
			// findStorageInClass, then outward through the dictionaries below it via its down
			// link; if all fail, noMember throws before the read-only check is reached.
			if (in instanceof Dictionary) {
				Storage st = null;
				if (in instanceof Dictionary)
					st = ((Dictionary) in).get(key);
				if (st == null && in instanceof ClassStruct)
					st = ((ClassStruct) in).findStorageInClass(key);
				if (st == null)
					st = Environment.findStorageFor(((Dictionary) in).down, key);
				if (st == null)
					noMember(srcTag, key, (Dictionary) in);
				if (st.getReadOnly() && forAssign)
					error(srcTag, "Illegal target for assign (2)");
				return st;
			}
			// Scattering members exist only once sprm has been filled by getVal; Zo and Zo1 both
			// return Zo1. Other keys fall through, and because ImpedanceFromFile is itself a
			// Complex, keys such as R or M then match in the number branch below, using whatever
			// value was last jammed into it.
			if (in instanceof ImpedanceFromFile) {
				ImpedanceFromFile iff = (ImpedanceFromFile) in;
				if (forAssign)
					error(srcTag, "Illegal target for assign (4)");
				if (iff.sprm != null) {
					if (key.equals("s11"))
						return new Memory(s11Token, iff.sprm.s11, true);
					if (key.equals("s21"))
						return new Memory(s21Token, iff.sprm.s21, true);
					if (key.equals("s12"))
						return new Memory(s12Token, iff.sprm.s12, true);
					if (key.equals("s22"))
						return new Memory(s22Token, iff.sprm.s22, true);
					if (key.equals("Zo"))
						return new Memory(ZoToken, iff.sprm.Zo1, true);
					if (key.equals("Zo1"))
						return new Memory(Zo1Token, iff.sprm.Zo1, true);
					if (key.equals("Zo2"))
						return new Memory(Zo2Token, iff.sprm.Zo2, true);
				}
			}
			if (in instanceof Complex) {
				if (key.equals("R"))
					return new Memory(rToken, new Complex(((Complex) in).real()), true);
				if (key.equals("I"))
					return new Memory(iToken, new Complex(((Complex) in).imag()), true);
				if (key.equals("X"))
					return new Memory(xToken, new Complex(((Complex) in).imag()), true);
				if (key.equals("M"))
					return new Memory(mToken, new Complex(((Complex) in).magnitude()), true);
				if (key.equals("A"))
					return new Memory(mToken, new Complex(((Complex) in).degrees()), true);
				if (key.equals("G"))
					return new Memory(mToken, SCMath.gamma((Complex) in, GBL.getSWRandGammaReference()));
			}
			noMember(srcTag, key, null);
			return new Memory(new Token("/dev/null"), null);
		}

		@Override
		public Object get(Environment e) {
			return addrOf(e, false).get(e);
		}

		/**
		 * Writes with a null environment and returns the value given, not the result of the
		 * underlying set.
		 */
		@Override
		public Object set(Environment e, Object v) {
			addrOf(e, true).set(null, v);
			return v;
		}

		@Override
		public Complex n(Environment e) {
			return addrOf(e, false).n(null);
		}

		/**
		 * Reports through InterpException.report and prints to the environment's stderr only when
		 * that report was not taken; returns rval so a caller can warn and produce a value in one
		 * expression.
		 */
		public Object warn(Environment e, Object src, String msg, Object rval) {
			boolean reported = InterpException.report(src, msg);
			if (!reported)
				BuiltIns.stderr(e).println(msg);
			return rval;
		}
	}

	/**
	 * Impedance looked up from a file sweep parameter, indexed one dimension at
	 * a time.
	 */
	public class ImpedanceFromFile extends Complex implements SetGet {
		/**
		 * An impedance from a file sweep parameter, built up one index per subscript. It extends
		 * Complex so it can flow wherever a number is expected; its own parts start as NaN and are
		 * overwritten by getVal. addIndex never changes the receiver but returns a copy with one
		 * more index, so a partly indexed value can be shared.
		 */
		public SPRM sprm = null;
		Environment env;
		SrcTag srcTag;

		@Override
		public SrcTag getSrcTag() {
			return srcTag;
		}

		ArrayList<Complex> indices = new ArrayList<Complex>();
		SCFileSweepParam sp;
		Impedances impedances;

		/**
		 * Copies the index list, so adding an index to the new object leaves the old one's list
		 * unchanged; sprm, env, the parameter and the impedance data are shared with the old
		 * object.
		 */
		public ImpedanceFromFile(ImpedanceFromFile old, Token t) {
			super(Complex.NaN);
			sprm = old.sprm;
			env = old.env;
			srcTag = new SrcTag(t);
			indices = new ArrayList<Complex>(old.indices);
			sp = old.sp;
			impedances = old.impedances;
		}

		/**
		 * ensureZArray is called only in this constructor, when the parameter has data; copies
		 * made by addIndex go through the other constructor and don't call it.
		 */
		public ImpedanceFromFile(Environment e, Token h, SCFileSweepParam s) {
			super(Complex.NaN);
			env = e;
			srcTag = new SrcTag(h);
			sp = s;
			impedances = sp.impedancesData;
			if (impedances != null)
				impedances.ensureZArray();
		}

		/**
		 * A parameter painted pink is reset to white each time it is indexed; when it has no
		 * impedance data it is painted pink again and a copy without the new index is returned, so
		 * indexing continues and getVal later yields null. With data, the number of indices must
		 * stay below the data's dimension count: for 2-dimensional data a third index errors. The
		 * index must be a number, and the empty index is replaced by BuiltIns.getOperatingMHz.
		 */
		public ImpedanceFromFile addIndex(Environment e, Token hook, SetGet index) {
			if (sp instanceof SCFileSweepParam) {
				Color now = sp.getColor();
				if (now.equals(Color.PINK))
					sp.setColor(Color.WHITE);
			}
			if (impedances == null) {
				String where = hook.gets();
				Storage loc = e.findStorageFor("LOC");
				if (loc != null)
					where = loc.get(null) + "." + where;
				// no data: mark the parameter
				if (sp instanceof SCFileSweepParam)
					sp.setColor(Color.PINK);
				return new ImpedanceFromFile(this, hook);
			}
			if (impedances.getDims() <= indices.size())
				error(hook, " Not enough dimensions");
			Object x = index.get(e);
			if (!(x instanceof Complex))
				throw new InterpException(index, "Not a number for index");
			Complex at = (Complex) x;
			if (at.equals(Syntax.EMPTYINDEX))
				at = BuiltIns.getOperatingMHz(e);
			ImpedanceFromFile rval = new ImpedanceFromFile(this, hook);
			rval.indices.add(at);
			return rval;
		}

		/**
		 * Returns null without data and NaN when findImpedance finds nothing; otherwise it jams
		 * the found impedance into this object's own parts and returns this, so the caller holds
		 * an object whose value changes on the next lookup. The scattering parameters are fetched
		 * once, keyed by the real part of the first index.
		 */
		Complex getVal() {
			if (impedances == null)
				return null;
			VI tmpVI = impedances.findImpedance(indices, Impedances.Mode.ExtrapNoWarn);
			if (tmpVI == null)
				return Complex.NaN;
			Complex z = tmpVI.getZ();
			jamX(z.real());
			jamY(z.imag());
			if (sprm == null && sp.scatterings != null)
				sprm = sp.scatterings.findScattering(indices.get(0).real());
			return this;
		}

		@Override
		public Object get(Environment e) {
			return getVal();
		}

		@Override
		public Complex n(Environment e) {
			return getVal();
		}

		@Override
		public Complex set(Environment e, Object v) {
			error(srcTag, "Can't set value in impedance array");
			return null;
		}

		@Override
		public boolean getReadOnly() {
			return true;
		}
	}

	/**
	 * 
	 * Place holder to select the entity "receving" a constructor
	 * 
	 *
	 */
	public class ConstructorSelector extends OpArgs {

		public ConstructorSelector(Token nameTok, SetGet[] a) {
			super(nameTok, a);
		}

		/**
		 * A null first value means the constructor is sought in the current class; the value is
		 * cast to ClassStruct without a check.
		 */
		@Override
		public Object get(Environment e) {
			Object in = a0.get(e);
			if (in == null)
				in = e.getInClass();
			return ((ClassStruct) in).findConstructor(srcTag.get());
		}
	}

	/**
	 * 
	 * construct invocation, run a constructor
	 * 
	 *
	 */
	public class ConstructInvocation extends OpArgs implements GetSrcTag {
		SrcTag srcTag;

		@Override
		public SrcTag getSrcTag() {
			return srcTag;
		}

		public ConstructInvocation(Token s, SetGet[] args) {
			super(s, args);
			srcTag = new SrcTag(s);
		}

		@Override
		public Object get(Environment e) {
			return worker(e, null);
		}

		/**
		 * Evaluates the class expression, finds the constructor named by this token and evaluates
		 * the remaining arguments left to right; allArgs[0] is the class expression, so vals holds
		 * one fewer entry. The limit is numArgs of the ClassStruct the constructor's get returns,
		 * 0 when there is none: with numArgs 2, a third argument errors before it is evaluated.
		 * superClass is non-null only when doOverlay calls.
		 */
		public Object worker(Environment e, ClassStruct superClass) {
			Object in = a0.get(e);
			if (!(in instanceof ClassStruct))
				error(srcTag, "Couldn't find specified class");
			ClassStruct cls = (ClassStruct) in;
			Object maybeCons = cls.findConstructor(srcTag.get());
			if (!(maybeCons instanceof ClassStruct.Constructor))
				error(srcTag, "Couldn't find constructor");
			ClassStruct.Constructor cons = (ClassStruct.Constructor) maybeCons;
			int maxArgs = 0;
			if (cons != null && cons.get(null) != null) {
				maxArgs = ((ClassStruct) cons.get(null)).numArgs;
			}
			Object[] vals = new Object[allArgs.length - 1];
			for (int i = 0; i < vals.length; i++) {
				if (i > maxArgs - 1)
					error(allArgs[i + 1], "Too many args to class init");
				vals[i] = allArgs[i + 1].get(e);
			}
			return cons.construct(superClass, vals);
		}
	}

	boolean atStartOfEval = false;

	/**
	 * Shared instance used to create inner class objects from static code
	 */
	static ICode codeFactory = new ICode();

	SrcTag srcTag;

	public SrcTag getSrcTag() {
		return srcTag;
	}

	/**
	 * OpArgs: an operation and its args. It also knows its token
	 *
	 *
	 */
	class OpArgs implements SetGet {
		/**
		 * The operator's instruction and operands: a0, a1 and a2 mirror the first three entries of
		 * allArgs for quick access, and any further operands are reachable only through allArgs.
		 */
		SrcTag srcTag;
		Instruction ins;
		SetGet a0;
		SetGet a1;
		SetGet a2;
		SetGet allArgs[];

		@Override
		public boolean getReadOnly() {
			return false;
		}

		@Override
		public SrcTag getSrcTag() {
			return srcTag;
		}

		/**
		 * Assigning to an operator node writes through its first operand.
		 */
		@Override
		public Object set(Environment e, Object value) {
			return a0.set(e, value);
		}

		@Override
		public Object get(Environment e) {
			return ins.ins(e, this);
		}

		/**
		 * Evaluates through the instruction and hands non-numbers to Memory.notANumber before
		 * casting.
		 */
		@Override
		public Complex n(Environment e) {
			Object val = get(e);
			if (!(val instanceof Complex))
				Memory.notANumber(e, srcTag.get(), val);
			return (Complex) val;
		}

		/**
		 * Numeric views of the first three operands; each evaluates its operand through n.
		 */
		Complex n0(Environment e) {
			return a0.n(e);
		}

		Complex n1(Environment e) {
			return a1.n(e);
		}

		Complex n2(Environment e) {
			return a2.n(e);
		}

		/**
		 * Integer views of the operands for the bitwise and shift operators, via Complex.asLong.
		 */
		public long long0(Environment e) {
			return a0.n(e).asLong();
		}

		public long long1(Environment e) {
			return a1.n(e).asLong();
		}

		public long long2(Environment e) {
			return a2.n(e).asLong();
		}

		/**
		 * Leaves allArgs and the operands null; ReturnClass and the other statement nodes built
		 * with it set a0 or a1 themselves.
		 */
		public OpArgs(Token s) {
			srcTag = new SrcTag(s);
		}

		public OpArgs(Token s, SetGet[] args) {
			srcTag = new SrcTag(s);
			initArgs(args);
		}

		public OpArgs(Token s, Instruction i, SetGet... args) {
			srcTag = new SrcTag(s);
			ins = i;
			initArgs(args);
		}

		/**
		 * Operands beyond the third are kept only in allArgs.
		 */
		public void initArgs(SetGet args[]) {
			allArgs = args;
			if (args.length > 0)
				a0 = args[0];
			if (args.length > 1)
				a1 = args[1];
			if (args.length > 2)
				a2 = args[2];
		}

		public String toString() {
			String rval = "<op?>";
			if (srcTag != null)
				rval = srcTag.get().s;
			else
				rval = rval + "<unknown source>";
			rval = rval + "(";
			if (a0 != null)
				rval = rval + a0;
			if (a1 != null)
				rval = rval + "," + a1;
			if (a2 != null)
				rval = rval + "," + a2;
			rval = rval + ")";
			return rval;
		}
	}

	/**
	 * 
	 * class for a constant that does not evaluate to a complex
	 * 
	 *
	 */
	class ConstantNoNumber extends Memory {

		/**
		 * Strings and the ';' constant land here, so using one where a number is required raises
		 * an error.
		 */
		@Override
		public Complex n(Environment e) {
			throw new InterpException(srcTag, "Excected a number");
		}

		public ConstantNoNumber(Token s, Object val) {
			super(s, val);
		}
	}

	/**
	 * 
	 * class for constant which evaluates to a complex
	 * 
	 *
	 */
	class ConstantNumber extends Memory {
		Complex nValue;

		@Override
		public Object get(Environment e) {
			return nValue;
		}

		@Override	
		public Object set(Environment e, Object value) {
			throw new InterpException(srcTag, "attempt to override constant value");
		}

		@Override
		public Complex n(Environment e) {
			return nValue;
		}

		/**
		 * Integer and Double values become Complex first. A NUM token whose text has a 'j' after
		 * its first character is multiplied by J, so a token 5j with a converted value of 5 yields
		 * 0+5j. Non-numeric values leave nValue as NaN; get and n always answer nValue, and set
		 * throws.
		 */
		public ConstantNumber(Token s, Object val) {
			super(s, val);
			if (val instanceof Integer)
				val = new Complex((int) val);
			else if (val instanceof Double)
				val = new Complex((double) val);
			if (s != null && s.isType(Token.Type.NUM) && s.s.indexOf("j") > 0) {
				val = ((Complex) val).times(Complex.J);
			}	

			if (val instanceof Complex)
				nValue = (Complex) val;
			else
				nValue = Complex.NaN;
			super.set(null, val);
		}

		public String toString() {
			return "" + nValue;
		}
	}

	/**
	 * 
	 * pairs an operator string with its instruction
	 * 
	 *
	 */
	class InstructionFor {
		/**
		 * Pairs an operator's text with its lambda; codeFor matches opStr against the token text
		 * exactly.
		 */
		public String opStr;
		public Instruction ins;

		public InstructionFor(String s, Instruction i) {
			opStr = s;
			ins = i;
		}
	}

	/**
	 * Evaluates both operands and compares them; each nesting level lowers depthRemaining, and
	 * going below zero is reported as a likely self-referencing structure. The comparison
	 * operators start it at 20 and switch statements at 10.
	 */
	static int doCompare(Environment e, OpArgs a, boolean sameTypes, boolean essentially, int depthRemaining) {
		if (depthRemaining < 0)
			error(null, "Compare of possibly self referencing structure?");
		Object a0 = a.a0.get(e);
		Object a1 = a.a1.get(e);
		return doCompare(a, a0, a1, sameTypes, essentially, depthRemaining - 1);
	}

	/**
	 * Ordering rules: null sorts after every non-null value and two nulls are equal; numbers use
	 * compareTo, or count as equal when essentially is set and essentiallyEquals holds;
	 * dictionaries and arrays compare recursively, ArrayLists first becoming AnArrays; strings
	 * compare lexically; two empty containers of any kind are equal. Otherwise sameTypes raises an
	 * error, and without it class names decide: a plain Complex against a String compares 'class
	 * jalnobex.Complex' with 'class java.lang.String', so the number sorts first.
	 */
	static int doCompare(OpArgs a, Object a0, Object a1, boolean sameTypes, boolean essentially, int depthRemaining) {
		if (depthRemaining < 0)
			error(null, "Compare of possibly self referencing structure?");
		if (a0 == null)
			return (a1 == null) ? 0 : 1;
		if (a1 == null)
			return -1;
		if (a0 instanceof Complex && a1 instanceof Complex) {
			if (essentially && ((Complex) a0).essentiallyEquals((Complex) a1))
				return 0;
			int rslt = ((Complex) a0).compareTo((Complex) a1);
			return rslt;
		} else if (a0 instanceof Dictionary && a1 instanceof Dictionary) {
			return compareDictionaries((Dictionary) a0, (Dictionary) a1, essentially, --depthRemaining);
		} else if (!(a0 instanceof AnArray) && a0 instanceof ArrayList)
			a0 = AnvilUtils.toAnArray((ArrayList<?>) a0);
		if (!(a1 instanceof AnArray) && a1 instanceof ArrayList)
			a1 = AnvilUtils.toAnArray((ArrayList<?>) a1);
		if (a0 instanceof AnArray && a1 instanceof AnArray) {
			return compareArrays((AnArray) a0, (AnArray) a1, essentially, --depthRemaining);
		} else if (a0 instanceof String && a1 instanceof String)
			return ((String) a0).compareTo((String) a1);
		else if (isList(a0) && isList(a1) && sizeOfList(a0) == 0 && sizeOfList(a1) == 0)
			return 0;
		else if (sameTypes) {
			error(a.getSrcTag(), "Types don't match:" + showQuotes(a0) + " and " + showQuotes(a1));
		}
		String co1 = "" + a0.getClass();
		String co2 = "" + a1.getClass();
		int rval = co1.compareTo(co2);
		return rval;
	}

	/**
	 * Dictionaries, AnArrays and ArrayLists count as lists; sizeOfList gives -1 for anything else.
	 */
	static boolean isList(Object a) {
		if (a instanceof Dictionary || a instanceof AnArray || a instanceof ArrayList<?>)
			return true;
		return false;
	}

	static int sizeOfList(Object a) {
		if (a instanceof Dictionary)
			return ((Dictionary) a).size();
		if (a instanceof AnArray)
			return ((AnArray) a).size();
		if (a instanceof ArrayList<?>)
			return ((ArrayList<?>) a).size();
		return -1;
	}

	public static String showQuotes(Object obj) {
		if (obj instanceof String)
			return "'" + obj + "'";
		return "" + obj;
	}

	/**
	 * A key of a0 missing from a1 makes a0 smaller, while an entry of a1 left unmatched makes a0
	 * larger: {x:1} against {x:1, y:2} gives 1. Matching values are compared in a0's order and the
	 * first difference is returned, so entry order alone never matters: {x:1, y:2} against {y:2,
	 * x:1} gives 0.
	 */
	static int compareDictionaries(Dictionary a0, Dictionary a1, boolean essentially, int depth) {
		ArrayList<Storage> others = new ArrayList<Storage>();
		for (Storage one : a0) {
			Storage other = a1.get(one.getKey());
			if (other == null)
				return -1;
			int rslt = doCompare(null, one.get(null), other.get(null), false, essentially, depth);
			if (rslt != 0)
				return rslt;
			others.add(other);
		}
		for (Storage other : a1) {
			if (others.contains(other))
				continue;
			return 1;
		}
		return 0;
	}

	/**
	 * A shorter array is smaller whatever its contents, so [9] sorts before [1, 2]; equal lengths
	 * compare element by element and return the first nonzero result.
	 */
	static int compareArrays(AnArray a0, AnArray a1, boolean essentially, int depth) {
		if (a0.size() < a1.size())
			return -1;
		if (a0.size() > a1.size())
			return 1;
		for (int i = 0; i < a0.size(); i++) {
			int rval = doCompare(null, a0.get(i).get(null), a1.get(i).get(null), false, essentially, depth);
			if (rval != 0)
				return rval;
		}
		return 0;
	}

	/**
	 * format a number with the given format
	 * 
	 * @param format
	 *            format string
	 * @param d
	 *            number
	 * @return the formatted number
	 */
	static String numOut(String format, double d) {
		String rslt = String.format(format, d);
		return rslt;
	}
	/**
	 * Convert complex into a string.
	 * @param e environment
	 * @param val value
	 * @return result
	 */
	public static String complexFormatter(Environment e, Complex val) {
		// The digit count comes from $NumOutputDigits when the environment has one: a negative
		// value selects the full-precision form, otherwise its real part, truncated, is the count.
		// With no environment or no such variable, 0 is passed to Complex.toString.
		int numDigits = 0;
		Storage st = null;
		if (e != null)
			st = e.findStorageFor("$NumOutputDigits");
		if (st != null) {
			int num = (int) st.n(e).real();
			if (num < 0)
				return val.fullPrecisionString();
			numDigits = num;
		}
		return val.toString(numDigits, true, false);
	}

	/**
	 * Two numbers add; if either side is a string both are stringified and joined, so "a" + 1
	 * gives "a" followed by the formatted number. Anything else raises an error.
	 */
	static Object addWorker(Environment e, Object a0, Object a1, Object tag) {
		if (a0 instanceof Complex && a1 instanceof Complex)
			return (((Complex) a0).plus((Complex) a1));
		else if (a0 instanceof String || a1 instanceof String)
			return (stringify(e, a0) + stringify(e, a1));
		error(tag, "'+' must have string or numeric args");
		return null;
	}

	/**
	 * Matrix addition is chosen when one side is an AnArray or ArrayList and the other is a
	 * number, AnArray or ArrayList; isOneOf matches exact classes, so subclasses of those types
	 * fall through to addWorker and its string-or-number rule.
	 */
	static Object genericAdd(Environment e, OpArgs a) {
		Object a0 = a.a0.get(e);
		Object a1 = a.a1.get(e);
		if (a0 instanceof Complex && a1 instanceof Complex)
			return addWorker(e,a0, a1, a);
		if (isOneOf(a0, anAnArray, anArrayList) && isOneOf(a1, aComplex, anAnArray, anArrayList))
			return (AnvilUtils.matrixAdd(a, a0, a1));
		if (isOneOf(a0, aComplex, anAnArray, anArrayList) && isOneOf(a1, anAnArray, anArrayList))
			return (AnvilUtils.matrixAdd(a, a0, a1));
		
		return addWorker(e,a0, a1, a);
	}

	/**
	 * Objects currently being stringified, innermost last; static and guarded by the synchronized
	 * stringify, so it is shared by all threads.
	 */
	static ArrayList<Object> thingsBeingStringified = new ArrayList<Object>();

	/**
	 * Convert Object to a string, careful with circular structures
	 * 
	 * @param obj
	 *            Object to stringify
	 * @return String result
	 */

	public static synchronized String stringify(Environment e, Object obj) {
		// Stops once more than 10 objects are being stringified and prints an object already on
		// the stack as circular; indexOf compares with equals, so a value equal to one of its
		// containers is also reported as circular. The finally block pops the entry even when
		// formatting throws, keeping the stack balanced.
		if (thingsBeingStringified.size() > 10)
			return "<Structure too deep>";
		if (obj == null)
			return ("null");
		if (thingsBeingStringified.indexOf(obj) >= 0)
			return "<Circular Structure>";
		try {
			thingsBeingStringified.add(obj);
			String val = stringifyWorker(e,obj);
			return val;
		} finally {
			thingsBeingStringified.remove(thingsBeingStringified.size() - 1);
		}
	}

	/**
	 * Formats by type: file sweep parameters show their button text, numbers go through
	 * complexFormatter, circuit elements print as circuitElement:label inside braces and classes
	 * use their own toString. Dictionaries and arrays are built as ', '-joined parts and wrapped
	 * in braces; nested values go back through stringify so the depth and circularity guard
	 * applies to them. A result over 1000 characters is replaced by <really_big_thing>.
	 */
	public static String stringifyWorker(Environment e, Object obj) {
		String rval = "";
		if (obj instanceof SCFileSweepParam) {
			return ((SCFileSweepParam) obj).getFileButtonText();
		}
		if (obj instanceof Complex)
			return complexFormatter(e,(Complex)obj);
		if ((obj instanceof ComponentBase)) {
			rval = rval + "circuitElement:" + ((ComponentBase) obj).getSweeperLabel();
		} else {
			if (obj instanceof ClassStruct) {
				ClassStruct cs = (ClassStruct)obj; 
				String str = cs.toString();
				return str;
			} else if (obj instanceof Dictionary) {
				Dictionary col = (Dictionary) obj;
				Dictionary tmp = new Dictionary(col);
				// Iterates over a new Dictionary built from the original. Keys starting with two
				// underscores are left out and keys starting with one underscore are shown as
				// <key> without their value, so {a:1, _b:2, __c:3} prints a with its value
				// followed by <_b>.
				for (Storage scn : tmp) {
					String key = scn.getKey();
					if (key.startsWith("__"))
						continue;
					if (key.startsWith("_")) {
						Object val = "<" + scn.getKey() + ">";
						rval = rval + ", " + val;
					} else {
						Object val = scn.get(e);
						rval = rval + ", " + scn.getKey() + ":" + stringify(e,val);
					}
				}


			} else if (obj instanceof AnArray) {
				// String elements are wrapped in double quotes here, unlike dictionary values, so
				// an array holding the string x prints it as "x".
				for (Storage scn : (AnArray) obj) {
					
					Object val = scn.get(e);
					if(val instanceof String)
						val = "\"" + val + "\"";
					rval = rval + ", " + stringify(e, val);
				}

			} else if (obj instanceof ArrayList) {
				return  (stringifyWorker(e, AnvilUtils.toAnArray((ArrayList<?>) obj)));

			} else if (obj instanceof Storage) {
				return stringify(e, ((Storage) obj).get(e));
			} else
				return "" + obj;
		}

		// Drops the ', ' in front of the first part.
		if (rval.length() > 0 && rval.charAt(0) == ',')
			rval = rval.substring(2);
		if (rval.length() > 1000)
			rval = "<really_big_thing>";
		return "{" + rval + "}";
	}

	/**
	 * Java's % on the real parts, so the sign follows the dividend: -7 % 3 gives -1. Either
	 * operand with a nonzero imaginary part raises an error.
	 */
	static Complex modulus(Environment e, OpArgs a) {
		Complex a0 = a.n0(e);
		Complex a1 = a.n1(e);
		if (a0.imag() != 0)
			error(a0, "Modulus not yet defined for complex numbers");
		if (a1.imag() != 0)
			error(a1, "Modulus not yet defined for complex numbers");
		double foo = a0.real() % a1.real();
		return new Complex(foo);
	}

	/**
	 * getAddrOf: gets address of location a0
	 * 
	 * @param e
	 *            environment
	 * @param a0
	 *            target location
	 * @param forAssign
	 *            true if the location is to be assigned to
	 * @return Object to set/get to
	 */

	public static SetGet getAddrOf(Environment e, SetGet a0, boolean forAssign) {
		// Only nodes implementing AddrOf are valid assignment targets; anything else throws an
		// InterpException.
		if (a0 instanceof AddrOf) {
			return ((AddrOf) a0).addrOf(e, forAssign);
		}
		S.p("target is:" + a0);
		throw new InterpException(a0, "Not a reasonable lval");
	}

	/**
	 * Resolves the target for assignment; a target already read-only is left alone and null is
	 * returned. Otherwise the right side is stored and the target is then marked read-only, so any
	 * later pass through here finds it read-only and skips it. Non-Storage targets are not
	 * written.
	 */
	Object assignFinal(Environment e, OpArgs opArgs) {
		SetGet addrOf = getAddrOf(e, opArgs.a0, true);
		if (addrOf instanceof Storage) {
			Storage st = (Storage)addrOf;
			if(st.getReadOnly())
				return null;
			Object rval = opArgs.a1.get(e);
			if(rval != ((Storage)addrOf).get(null))
				S.e("bad compare of netlist factory");
			((Storage)addrOf).set(e, rval);
			((Storage)addrOf).setReadOnly(true);
		}
		return null;
	}
	
	/**
	 * memberAssign: Sets the members of the left dictionary to the values of
	 * the right, which must be a dictionary or a list
	 * 
	 * @param e
	 *            environment
	 * @param opArgs
	 *            general args
	 * @return the left
	 */
	Object memberAssign(Environment e, OpArgs opArgs) {
		// From a dictionary, each source key must already exist in the target and be writable, and
		// values are copied by key. From an AnArray or ArrayList, sizes must match and values are
		// copied by position: a two-member dictionary .= [1, 2] sets the first member to 1 and the
		// second to 2. The target is returned; any other source raises an error.
		Object toObj = opArgs.a0.get(e);
		if(! (toObj instanceof Dictionary))
			error(opArgs.a0, "Left Hand Side must be dictionary");
		Dictionary to = (Dictionary) toObj;
		Object fromObj = opArgs.a1.get(e);
		try {
			if (fromObj instanceof Dictionary) {
				Dictionary from = (Dictionary) fromObj;
					for (Storage f : from) {
						String key = f.getKey();
						Storage t = to.get(key);
						if (t == null)
							error(f, "No Such Member in: " + to);
						if (t.getReadOnly())
							error(f, "Member is Read Only: " + key);
						t.set(null, f.get(null));
					}
					return to;
				} 
					if (fromObj instanceof AnArray) {
						fromObj = ((AnArray) fromObj).toArrayList();
					}
					if (fromObj instanceof ArrayList<?>) {
						ArrayList<Object> fromList = (ArrayList<Object>) fromObj;
					if (to.size() != fromList.size())
						error(opArgs.a1, "sizes don'match");
					for (int i = 0; i < to.size(); i++) {
						to.get(i).set(null, fromList.get(i));
					}
					return to;
				}
				error(opArgs.a1, "Second arg must be dictioanry or list");
			} catch (BadAssign bad) {
				handleBadAssign(bad, opArgs);
			error(opArgs.a1, "Reft Hand Side must be dictionary");
		}
		return to;
	}

	/**
	 * Runs an ordinary assignment with true pushed onto RestartChangeListener; the finally block
	 * pops it even if the assignment fails.
	 */
	Object restartAssign(Environment e, OpArgs opArgs) {
		try {
			RestartChangeListener.push(true);
			return genericAssign(e, opArgs);
		} finally {
			RestartChangeListener.pop();
		}
	}

	/**
	 * Links a freshly built NEC wire or source to the Memory it is assigned to. NECWire and
	 * NECSource store their result here; genericAssign, when the right side evaluates to this very
	 * object, calls setReferrer with the target and then always resets the field to a no-op, so
	 * only the next genericAssign can make the link.
	 */
	NeedsReferrer needsReferrer = (e) -> {};

	/**
	 * genericAssign: Takes Left and Right Values where Left is an address of,
	 * and sets.
	 * 
	 * @param e
	 *            environment
	 * @param opArgs
	 *            general args
	 * @param forceIt
	 *            if true, jam the value even into a read only location
	 * @return the right
	 */
	Object genericAssign(Environment e, OpArgs opArgs, boolean...forceIt) {
		// The target is resolved before the right side is evaluated, so an unknown or read-only
		// target fails first. With forceIt true (the := operator) the target is resolved without
		// the read-only check and the value is jammed in; otherwise a read-only RWControl target
		// is refused and set is used. The right-hand value is returned.
		boolean override = forceIt.length!=0 && forceIt[0];
		Object rval = 0;
		try {
			SetGet addrOf = getAddrOf(e, opArgs.a0, !override);
			if (addrOf instanceof RWControl && addrOf.getReadOnly() && !override)
				throw new InterpException(opArgs.getSrcTag(), "Write to Read Only Location");
			rval = opArgs.a1.get(e);
			synchronized(needsReferrer) {
				if(rval == needsReferrer) {
					needsReferrer.setReferrer((Memory)addrOf);
				}
				needsReferrer = (dog) -> {};
			}
			if (override) {
				addrOf.jam(rval);
			}
			else
				addrOf.set(e,rval);
		} catch (BadAssign bad) {
			handleBadAssign(bad, opArgs);
		}
		return rval;

	}

	/**
	 * Turns a BadAssign into an error message in one of three formats, naming the target token
	 * when there is one; it always throws through error.
	 */
	void handleBadAssign(BadAssign bad, OpArgs opArgs) {
		SrcTag srcTag = bad.srcTag;
		String who = "?";
		if (srcTag != null && srcTag.get() != null) {
			who = srcTag.get().gets();
		}
		if (bad.f == BadAssign.Format.SIMPLE) {
			error(opArgs.getSrcTag(), "" + bad.val);
		} else if (bad.f == BadAssign.Format.NORMAL)
			error(opArgs.getSrcTag(), "bad assignment of value '" + bad.val + "' to '" + who + "'");
		else
			error(opArgs.getSrcTag(), "" + bad.val + ":'" + who + "'");
	}

	/**
	 * Unwraps each element's value; a non-number raises an error naming it.
	 */
	Complex[] anArrayToComplexArray(SetGet arg, AnArray from) {
		Complex[] rslt = new Complex[from.size()];
		for (int i = 0; i < rslt.length; i++) {
			Storage st = from.get(i);
			Object val = st.get(null);
			if (!(val instanceof Complex))
				error(arg, "This isn't a  number:" + val);
			rslt[i] = (Complex) val;
		}
		return rslt;
	}

	/**
	 * Compound assignment. When both the current value and the right side are numbers, the
	 * operator lambda is applied and stored. Otherwise only += goes further: arrays add through
	 * matrixAdd and anything else goes through addWorker, so s = "a"; s += 1 concatenates. The
	 * other operators raise an error for non-numbers. The stored value is returned.
	 */
	Object  sideEffectsCC(Environment e, OpArgs opArgs, FOfCC fOfCC) {
		SetGet addrOf = getAddrOf(e, opArgs.a0, true);
		if(addrOf.getReadOnly())
			throw new InterpException(opArgs.getSrcTag(),"Write to Read Only Location");
		Object val = null;
		Object lhs = addrOf.get(null);
		Object addIn = opArgs.a1.get(e);
		if ((lhs instanceof Complex) && (addIn instanceof Complex)) {
			val = fOfCC.op((Complex) lhs, (Complex) addIn);
			addrOf.set(e, val);
			return val;
		}
		if (opArgs.getSrcTag().get().s.equals("+=")) {
			if (isOneOf(lhs, anAnArray, anArrayList) && isOneOf(addIn, anAnArray, anArrayList, aComplex))
				val = AnvilUtils.matrixAdd(opArgs, lhs, addIn);
			else {
				val = addWorker(e,lhs, addIn, opArgs);
			}
		} else {
			if (!(lhs instanceof Complex))
				error(opArgs.a0, "Expected number");
			if (!(addIn instanceof Complex))
				error(opArgs.a1, "Expected number");
			Complex v0 = addrOf.n(e);
			Complex v1 = opArgs.a1.n(e);
			val = fOfCC.op(v0, v1);
		}
		addrOf.set(e, val);
		return val;
	}

	/**
	 * Bitwise compound assignment on long values from asLong. The shift lambdas use Java long
	 * shifts, which take the count modulo 64, so x <<= 65 shifts by 1. The result is returned as a
	 * Complex.
	 */
	Complex  sideEffectsLL(Environment e, OpArgs opArgs, FOfLL fOfLL) {
		SetGet addrOf = getAddrOf(e, opArgs.a0, true);
		long v0 = addrOf.n(e).asLong();
		long v1 = opArgs.a1.n(e).asLong();
		long val = fOfLL.op(v0, v1);
		addrOf.set(e, val);
		return new Complex(val);
	}

	/**
	 * Adds a (1 or -1) and stores the sum; prefix forms return the new value and postfix forms the
	 * old one, so with x = 5, x++ yields 5 and leaves 6, while ++x yields 6.
	 */
	Complex  sideEffectsInc(Environment e, boolean prefix, OpArgs opArgs, Complex a) {
		SetGet addrOf = getAddrOf(e, opArgs.a0, true);
		Complex foo = addrOf.n(e);
		Complex bar = foo.plus(a);
		addrOf.set(e, bar);
		if (prefix)
			return bar;
		return foo;
	}

	/**
	 * exponentiate; small non negative integer powers are done by repeated
	 * multiplication.
	 * 
	 * @param base
	 *            base
	 * @param exp
	 *            exponent
	 * @return result
	 */
	public static Complex exponentiate(Complex base, Complex exp) {
		// Any zero exponent gives 1, including 0**0. A real integer exponent from 0 to 99 is done
		// by repeated multiplication: for 2**3 the loop runs three times, 1*2*2*2 = 8. Everything
		// else, negative integers included, uses exp(exp * log(base)).
		if (exp.isZero())
			return Complex.ONE;
		long ival = exp.asLong();

		if (exp.imag()==0 && ival == exp.real() && (long) 0 <= ival && ival < 100) {
			Complex rval = Complex.ONE;
			while((ival-=(long)1)>=0)
				rval = rval.times(base);
			return rval;
		}
		return (exp.times(base.log())).exp();
	}

	/**
	 * rotate a number, or a list of coordinates by up to three angles, in
	 * degrees
	 * 
	 * @param e
	 *            environment
	 * @param args
	 *            entity and angle(s)
	 * @return result
	 */
	Object rotateEntityByDegrees(Environment e, OpArgs args) {
		// Two numbers rotate through SCMath.rotateByDegrees. Otherwise the first value is a
		// coordinate list and the second one to three angles: the first angle turns coordinates 1
		// and 2, the second 2 and 0, the third 0 and 1, in that order. Rotating [1, 0, 0] by [0,
		// 0, 90] only turns coordinates 0 and 1, giving roughly [0, 1, 0]. More angles than
		// coordinates, or a missing coordinate, raise an error; the result is a new ArrayList.
		Object arg0 = args.a0.get(e);
		Object arg1 = args.a1.get(e);
		if(arg0 == null || arg1 == null)
			error(args, "Bad args to /_" + arg0 +" " + arg1);
		if (arg0 instanceof Complex && arg1 instanceof Complex)
			return SCMath.rotateByDegrees((Complex) arg0, (Complex) arg1);
		ComplexList lst1 = null;
		ComplexList lst2 = null;
		try {
			lst1 = new ComplexList(arg0);
			if (arg1 instanceof Complex)
				lst2 = new ComplexList((Complex) arg1);
			else
				lst2 = new ComplexList(arg1);
			if (lst1.size() < lst2.size())
				error(args, "Bad args to /_" + arg0 +" " + arg1);
			rotateElements(lst1, lst2.get(0), 1, 2);
			if (lst2.size() > 1)
				rotateElements(lst1, lst2.get(1), 2, 0);
			if (lst2.size() > 2)
				rotateElements(lst1, lst2.get(2), 0, 1);
			return new ArrayList<>(lst1);
		} catch (BadValue e1) {
		}
		error(args, "Bad args for rotation " + arg0 + "/_ " + arg1);
		return null;
	}

	/**
	 * rotate the coordinates fld1 and fld2 of v by an angle in degrees
	 * 
	 * @param v
	 *            coordinates
	 * @param angle
	 *            angle in degrees
	 * @param fld1
	 *            first coordinate
	 * @param fld2
	 *            second coordinate
	 * @return v
	 * @throws BadValue
	 *             if v lacks one of the coordinates
	 */
	ComplexList rotateElements(ComplexList v, Complex angle, int fld1, int fld2) throws BadValue {
		// Rotates in the plane of fld1 and fld2: a' = a cos - b sin, b' = b cos + a sin, with the
		// angle's real part in degrees. A zero angle returns before the size check, so a short
		// list may be given a zero angle for an axis it lacks. The list is changed in place and
		// returned.
		double theta = (angle.real() * 2.0 * Math.PI) / 360.0;
		double sin = Math.sin(theta);
		double cos = Math.cos(theta);
		if (angle.isZero())
			return v;
		if (fld1 >= v.size() || fld2 >= v.size()) {
			throw new BadValue("no coordinates for rotation axis", fld2);
		}
		if (fld1 < v.size() && fld2 < v.size()) {
			Complex val1 = v.get(fld1);
			Complex val2 = v.get(fld2);
			Complex tmp1 = val1.times(cos).minus(val2.times(sin));
			Complex tmp2 = val2.times(cos).plus(val1.times(sin));
			v.set(fld1, tmp1);
			v.set(fld2, tmp2);
		}
		return v;
	}

	/**
	 * table of instructions
	 */
	InstructionFor instructions[] = { 
			new InstructionFor("/_", (e,a) -> rotateEntityByDegrees(e,a)), 
			new InstructionFor("\u2220", (e,a) -> rotateEntityByDegrees(e,a)),
			new InstructionFor("**", (e,a) -> exponentiate(a.n0(e), a.n1(e))),
			new InstructionFor("^", (e,a) -> {Object arg0 = a.a0.get(e); Object arg1 = a.a1.get(e);
			// '^' raises a number to a numeric power; a matrix base (AnArray, ArrayList or
			// ComplexListList, matched by exact class) is accepted only with exponent -1 and is
			// inverted through AnvilUtils. Any other exponent for a matrix, or a non-number
			// exponent, raises an error.
			if (!(arg1 instanceof Complex))
				error(a.a1, "Second arg must be number");
			Complex pwr = (Complex) arg1;
			if (arg0 instanceof Complex)
				return exponentiate((Complex) arg0, pwr);
			if (!isOneOf(arg0, anAnArray, anArrayList, aComplexListList))
				error(a.a1, "Needed matrix or number");
			if (!pwr.equals(Complex.MONE)) {
				error(a.a1, "Only can take matrix to -1 power (invert)");
			}
			return AnvilUtils.matrixInversion(a, arg0); }),
			new InstructionFor("++", (e,a) -> sideEffectsInc(e,true, a, Complex.ONE)), 
			new InstructionFor("--", (e,a) -> sideEffectsInc(e,true, a, Complex.MONE)), 
			new InstructionFor("++post", (e,a) -> sideEffectsInc(e,false, a, Complex.ONE)),
			new InstructionFor("--post", (e,a) -> sideEffectsInc(e,false, a, Complex.MONE)),
			new InstructionFor("::", (e,a) -> {error(a, "Operation is illegal here"); return null;}),
			new InstructionFor("!", (e,a) -> new Complex(!a.a0.isTrue(e))), 
			new InstructionFor("~", (e,a) -> new Complex(~(a.long0(e)))), 
			new InstructionFor("j", (e,a) -> a.n0(e).times(Complex.J)), 
			new InstructionFor("<", (e,a) -> new Complex(doCompare(e, a, true, false, 20) < 0)),
			new InstructionFor("<=", (e,a) -> new Complex(doCompare(e, a, true, true, 20) <= 0)),
			new InstructionFor(">=", (e,a) -> new Complex(doCompare(e, a, true, true, 20) >= 0)),
			new InstructionFor(">", (e,a) -> new Complex(doCompare(e, a, true, false, 20) > 0)),
			new InstructionFor("!=", (e,a) -> {int tmp = doCompare(e, a, false, false, 20); return new Complex(tmp != 0);}), 
			new InstructionFor("==", (e,a) -> new Complex(doCompare(e, a, false, false, 20) == 0)),
			new InstructionFor("~=", (e,a) -> new Complex(doCompare(e, a, false, true, 20) == 0)),
			new InstructionFor("!~=", (e,a) -> new Complex(doCompare(e, a, false, true, 20) != 0)),
			new InstructionFor("*", (e,a) -> genericMultiply(e,a)), 
			new InstructionFor("%", (e,a) -> modulus(e,a)), 
			new InstructionFor("/", (e,a) -> genericDivide(e,a)),
			new InstructionFor("|||", (e,a) -> SCMath.parallel(a.n0(e), a.n1(e))),
			new InstructionFor("+", (e,a) -> genericAdd(e,a)), 
			new InstructionFor("-", (e,a) -> genericMinus(e,a)),
			new InstructionFor("<<", (e,a) -> new Complex(a.long0(e) << (int)a.long1(e))), 
			new InstructionFor(">>", (e,a) -> new Complex(a.long0(e) >> (int)a.long1(e))), 
			new InstructionFor(">>>", (e,a) -> new Complex(a.long0(e) >>> (int)a.long1(e))), 
			new InstructionFor("&", (e,a) -> new Complex(a.long0(e) & a.long1(e))), 
			new InstructionFor("^^", (e,a) -> new Complex(a.long0(e) ^ a.long1(e))),
			new InstructionFor("|", (e,a) -> new Complex(a.long0(e) | a.long1(e))), 
			new InstructionFor("&&", (e,a) -> new Complex(a.a0.isTrue(e) && a.a1.isTrue(e))), 
			new InstructionFor("||", (e,a) -> new Complex(a.a0.isTrue(e) || a.a1.isTrue(e))), 
			new InstructionFor("?", (e,a) -> (a.a0.isTrue(e) ? a.a1.get(e) : a.a2.get(e))),
			new InstructionFor("->", (e,a) -> a.a0.set(e, a.a1.get(e))), 
			new InstructionFor(":", (e,a) -> a.a0.set(e, a.a1.get(e))), 
			new InstructionFor(".=", (e,a) -> memberAssign(e, a)),
			new InstructionFor("^*", (e,a) -> matrixConjugate(e,a)),
			new InstructionFor("^I", (e,a) -> matrixIdentity(e,a)),
			new InstructionFor("^T", (e,a) -> matrixTranspose(e,a)),
			new InstructionFor("<=>", (e,a) -> restartAssign(e,a)),
			new InstructionFor("=", (e,a) -> genericAssign(e, a)), 
			new InstructionFor(":=", (e,a) -> genericAssign(e, a,true)), 
			new InstructionFor("+=", (e,a) -> sideEffectsCC(e,a, (x,y) -> x.plus(y))),
			new InstructionFor("-=", (e,a)-> sideEffectsCC(e,a, (x,y) -> x.minus(y))), 
			new InstructionFor("**=", (e,a) -> sideEffectsCC(e,a, (x,y) -> exponentiate(x, y))), 
			new InstructionFor("^=", (e,a) -> sideEffectsCC(e,a, (x,y) -> exponentiate(x, y))), 
			new InstructionFor("*=", (e,a) -> sideEffectsCC(e,a, (x,y) -> x.times(y))),
			new InstructionFor("/=", (e,a) -> sideEffectsCC(e,a, (x,y) -> x.safeDiv(y))),
			new InstructionFor("%=", (e,a) -> sideEffectsCC(e,a, (x,y) -> new Complex(x.real() % y.real()))),
			new InstructionFor("^^=", (e,a) -> sideEffectsLL(e,a,(x,y) -> x ^ y)),
			new InstructionFor("|||=", (e,a) -> sideEffectsCC(e,a, (x,y) -> SCMath.parallel(x, y))),
			new InstructionFor("|=", (e,a) -> sideEffectsLL(e,a,(x,y) -> x | y)),
			new InstructionFor("&=", (e,a) -> sideEffectsLL(e,a,(x,y) -> x & y)),
			new InstructionFor("<<=", (e,a) -> sideEffectsLL(e,a,(x,y) -> x << y)),
			new InstructionFor(">>=", (e,a) -> sideEffectsLL(e,a, (x,y) -> x >> y)),
			new InstructionFor(">>>=", (e,a) -> sideEffectsLL(e,a, (x,y) -> x >>> y)),
			new InstructionFor("&&=", (e,a) -> logicalAndAssign(e,a)),
			new InstructionFor("||=", (e,a) -> logicalOrAssign(e,a)),
			new InstructionFor(Syntax.ADDSCOPE.s, (e,a) -> addScope(e,a)),	
			new InstructionFor(Syntax.GETINCLASS.s,(e,a) -> e.getInClass()),
			new InstructionFor("<overlayOp>", (e,a) -> doOverlay(e,a))

	}; 

	/**
	 * 
	 * Match Objects
	 * 
	 * @param obj
	 *            Object to match
	 * @param protos
	 *            list to match it to
	 * @return true if one of list matches
	 */
	static boolean isOneOf(Object obj, Object... protos) {
		// Matches by exact runtime class against prototype objects, so subclasses don't match: an
		// ImpedanceFromFile, though a Complex, fails a check against aComplex. A null object never
		// matches.
		if (obj == null)
			return false;
		for (Object scn : protos) {
			if (scn.getClass() == obj.getClass())
				return true;
		}
		return false;
	}

	/**
	 * Prototypes for isOneOf; only their classes are used.
	 */
	static final ComplexListList aComplexListList = new ComplexListList();
	static final AnArray anAnArray = new AnArray();
	static final ArrayList<Object> anArrayList = new ArrayList<Object>();
	static final Complex aComplex = Complex.ONE;

	/**
	 * A number is conjugated directly; an AnArray or ArrayList goes to AnvilUtils and anything
	 * else is rejected.
	 */
	Object matrixConjugate(Environment e, OpArgs all) {
		Object arg = all.a0.get(e);
		if (arg instanceof Complex)
			return ((Complex) arg).conj();
		if (!isOneOf(arg, anAnArray, anArrayList))
			error(all.a0, "can't complex conjugate this");
		return AnvilUtils.matrixConjugate(all.a0, arg);
	}

	/**
	 * Accepts a number as well as an array; the matrix built is up to AnvilUtils.matrixIdentity.
	 */
	Object matrixIdentity(Environment e, OpArgs all) {
		Object arg = all.a0.get(e);
		if (!isOneOf(arg, aComplex, anAnArray, anArrayList))
			error(all.a0, "Can't create identity matrix for this");
		return AnvilUtils.matrixIdentity(all.a0, arg);
	}

	/**
	 * Only AnArray and ArrayList values, matched by exact class, can be transposed.
	 */
	Object matrixTranspose(Environment e, OpArgs all) {
		Object arg = all.a0.get(e);
		if (!isOneOf(arg, anAnArray, anArrayList))
			error(all.a0, "Can't transpose this");
		return AnvilUtils.matrixTranspose(all.a0, arg);
	}

	/**
	 * Two numbers subtract directly; if either is not a number, both must be numbers or arrays of
	 * the exact listed classes and matrixMinus does the work.
	 */
	Object genericMinus(Environment e, OpArgs all) {
		Object arg0 = all.a0.get(e);
		Object arg1 = all.a1.get(e);
		if (arg0 instanceof Complex && arg1 instanceof Complex) {
			return ((Complex) arg0).minus((Complex) arg1);
		}
		if (!isOneOf(arg0, aComplex, anAnArray, anArrayList))
			error(all.a0, "Expected number, or array");
		if (!isOneOf(arg1, aComplex, anAnArray, anArrayList))
			error(all.a1, "Expected a number or an arry");

		return AnvilUtils.matrixMinus(all, arg0, arg1);

	}

	/**
	 * 
	 * Generic routine for multiplication
	 * 
	 * @param e
	 *            environment
	 * @param all
	 *            args
	 * @return return the value
	 */
	Object genericMultiply(Environment e, OpArgs all) {
		// Two numbers multiply directly; otherwise each side must be a number, AnArray or
		// ArrayList, and matrixMultiply handles the mixed and matrix cases.
		Object arg0 = all.a0.get(e);
		Object arg1 = all.a1.get(e);

		if (arg0 instanceof Complex && arg1 instanceof Complex) {
			return ((Complex) arg0).times((Complex) arg1);
		}
		if (!isOneOf(arg0, anAnArray, anArrayList, aComplex))
			error(all.a0, "Expected number or array");
		if (!isOneOf(arg1, anAnArray, anArrayList, aComplex))
			error(all.a1, "Expected number or array");

		return AnvilUtils.matrixMultiply(all, arg0, arg1);

	}

	/**
	 * 
	 * Generic routine for division
	 * 
	 * @param e
	 *            environment
	 * @param all
	 *            args
	 * @return return the value
	 */

	Object genericDivide(Environment e, OpArgs all) {
		// Two numbers divide with safeDiv. An array can only be divided by a number, done as
		// multiplication by its inverse: an array divided by 2 is multiplied by 0.5. Dividing by
		// an array raises an error.
		Object arg0 = all.a0.get(e);
		Object arg1 = all.a1.get(e);
		if (arg0 instanceof Complex && arg1 instanceof Complex)
			return ((Complex) arg0).safeDiv((Complex) arg1);
		if (!isOneOf(arg0, anAnArray, anArrayList, aComplex))
			error(all.a0, "Expected number or array");
		if (!isOneOf(arg1, aComplex))
			error(all.a1, "Expected number or array");
		arg1 = ((Complex) arg1).inverse();
		return AnvilUtils.matrixMultiply(all, arg0, arg1);

	}

	/**
	 * Add methods from one class to another one class is base of expression and
	 * the other must be a construct invocation.
	 * 
	 * @param e
	 *            environment
	 * @param all
	 *            args
	 * @return class
	 */
	Object doOverlay(Environment e, OpArgs all) {
		// Builds an instance of the class named by the construct invocation, passing the evaluated
		// right operand as its superClass, then copies each of the new instance's methods into
		// that base, replacing any method with the same key. The base, now carrying the added
		// methods, is returned rather than the new instance, which keeps a link to it through
		// superClass.
		Object base = all.a1.get(e);
		if (!(base instanceof ClassStruct))
			error(all.a1, "Can't create class to overlay");
		ClassStruct superClass = (ClassStruct) base;
		if (!(all.a0 instanceof ConstructInvocation))
			error(all.a0, "Bad syntax for overlay");
		ConstructInvocation doit = (ConstructInvocation) all.a0;
		ClassStruct subClass = (ClassStruct) doit.worker(e,superClass);
		Dictionary methods = subClass.methods;
		Dictionary baseMethods = superClass.methods;
		for (Storage o : methods) {
			Storage t = baseMethods.get(o.getKey());
			if (t != null)
				baseMethods.remove(t);
			baseMethods.add(o);
		}
		subClass.superClass = superClass;
		return base;

	}

	/**
	 * like the using statement of c# add the elements of the argument as a new
	 * scope
	 * 
	 * @param e
	 *            environment
	 * @param all
	 *            args
	 * @return new top of stack.
	 */
	Object addScope(Environment e, OpArgs all) {
		// Pushes a copy of the dictionary (makeCopyInit(null)) as a new scope on the environment's
		// stack, so its members resolve as plain names afterwards; a non-dictionary pushes
		// nothing. The top of stack is returned in both cases.
		Object obj = all.a0.get(e);
		if (obj instanceof Dictionary) {
			Dictionary d = (Dictionary) obj;
			e.push(d.makeCopyInit(null));
		}
		return e.topOfStack();
	}

	/**
	 * When the current value is zero it is kept and the right side is not evaluated; otherwise the
	 * right side's value itself is stored, so x = 2; x &&= 5 leaves 5, not 1.
	 */
	Complex logicalAndAssign(Environment e, OpArgs opArgs) {
		SetGet addrOf = getAddrOf(e, opArgs.a0, true);
		Complex tmp = addrOf.n(e);
		if (tmp.isZero())
			return tmp;
		tmp = opArgs.a1.n(e);
		addrOf.set(e, tmp);
		return tmp;
	}

	/**
	 * A nonzero current value is kept without evaluating the right side; a zero is replaced by the
	 * right side's value, so x = 0; x ||= 7 leaves 7.
	 */
	Complex logicalOrAssign(Environment e, OpArgs opArgs) {
		SetGet addrOf = getAddrOf(e, opArgs.a0, true);
		Complex tmp = addrOf.n(e);
		if (tmp.notZero())
			return tmp;
		tmp = opArgs.a1.n(e);
		addrOf.set(e, tmp);
		return tmp;
	}

	SetGet apply(Token t, Instruction instr, SetGet[] args) {
		return new OpArgs(t, instr, args);
	}

	/**
	 * find the code for a token and its arguments: a constant or an operator
	 * 
	 * @param t
	 *            token for instruction
	 * @param args
	 *            args for instruction
	 * @return setGet object for instruction
	 */
	SetGet codeFor(Token t, SetGet... args) {
		// A ';' token becomes a null non-numeric constant, and string and number tokens become
		// constants holding their converted values. Any other token is looked up by exact text in
		// the instructions table, first match winning; instructions receive unevaluated operand
		// nodes, so '&&', '||' and '?' evaluate only what they need. '<', '<=', '>=' and '>'
		// demand matching types while '==' and '!=' don't; '<=', '>=', '~=' and '!~=' treat
		// essentially equal numbers as equal. An unknown operator throws.
		String op = t.s;
		if (t.s.equals(";"))
			return new ConstantNoNumber(t, null);

		if ((t != null) && t.isType(Token.Type.STR)) {
			return new ConstantNoNumber(t, t.converted);
		} else if ((t != null) && t.isType(Token.Type.NUM)) {
			return new ConstantNumber(t, t.converted);
		}
		for (InstructionFor iFor : instructions) {
			if (op.equals(iFor.opStr))
				return new OpArgs(t, iFor.ins, args);
		}
		S.e("NO CODE FOR OPERATOR:", op);
		throw new InterpException(t, "No code for operator");
	}

	/**
	 * 
	 * class to implement doThrow. It is the analog to an exception packaged up
	 * as a value
	 * 
	 *
	 */
	public class ThrowInstruction extends RuntimeException {
		/**
		 * A script-level throw carried as a RuntimeException, so it unwinds evaluation until
		 * ExecuteTryCatch or executeDeferred catches it. src is a SrcTag, a SetGet or null,
		 * depending on which doThrow made it.
		 */
		public Object src;
		public Object type;
		public Object value;

		public ThrowInstruction(Object s, Object t, Object v) {
			src = s;
			type = t;
			value = v;
		}
	}

	/**
	 * Tallies of NewDirect lookups: fastHit counts uses of a recorded position, count every addrOf
	 * call, fastFailure each time the fast path found nothing.
	 */
	static long fastHit = 0;
	static long count = 0;
	static long fastFailure = 0;

	/**
	 * find the dictionary entry named by the source of a template
	 * 
	 * @return the location obtained by doing the dictionary lookup
	 */
	static SetGet findDictionaryEntry(Environment e, FTPL tpl, SetGet getStruct) {
		// Uses the template's source text as the key and the template itself for error reports.
		String n = tpl.src.s;
		return findDictionaryEntry(e,n,getStruct,tpl);
	}

	/** find an entry in a collection, arrays or dictionary
	 * 
	 * @param e
	 *            environment
	 * @param index
	 *            ident of entry
	 * @param getCollection
	 *            A collection a dictionary or array
	 * @param how
	 *            For the purposes of error messages mostly
	 * @return location for entry
	 */

	public static SetGet findDictionaryEntry(Environment e, SetGet index, SetGet getCollection, Object how) {
		// A numeric index becomes its full-precision string, so numbers index dictionaries by that
		// text; other values are concatenated into a string, null becoming 'null'.
		Object x = index.get(e);
		String key;
		if (x instanceof Complex) {
			key = ((Complex) x).fullPrecisionString();
		} else
			key = "" + x;
		return findDictionaryEntry(e, key, getCollection, how);
	}

	/**
	 * Find the dictionary entry key where "key" is a string and the dictionary
	 * is passed as a set get. Used when the string is known
	 * 
	 * @param e
	 *            environment
	 * @param key
	 *            ident
	 * @param getDictionary
	 *            Collection
	 * @param how
	 *            source
	 * @return entry for lookup
	 */
	public static SetGet findDictionaryEntry(Environment e, String key, SetGet getDictionary, Object how) {
		// Looks only in the given dictionary's own entries, not in those below it. A value that is
		// neither a dictionary nor a class throws, and a missing key reaches noMember, which
		// throws.
		Object in = getDictionary.get(e);
		Storage rval = null;
		if (in instanceof Dictionary)
			rval = ((Dictionary) in).get(key);
		else if (in instanceof ClassStruct) {
			in = e.getInClass();
			rval = e.getInClass().findStorageInClass(key);
		} else
			throw new InterpException(getDictionary, "Not a dictionary or class");
		if (rval == null)
			noMember(how, key, (Dictionary) in);
		return rval;
	}

	/**
	 * Selects the dictionary entry named by a template.
	 */

	class DictionaryEntrySelect implements SetGet {
		/**
		 * Re-resolves the entry named by the template's element 0 on every access, so it follows
		 * whatever dictionary getStruct yields at that moment. srcTag is never set by the
		 * constructor.
		 */
		FTPL tpl;
		SetGet getStruct;
		SrcTag srcTag;

		@Override
		public boolean getReadOnly() {
			return false;
		}

		@Override
		public SrcTag getSrcTag() {
			return srcTag;
		}

		/**
		 * When you know the dictionary you want an entry for in advance
		 * 
		 * @param t
		 *            template naming the entry
		 * @param g
		 *            gets the dictionary
		 */
		public DictionaryEntrySelect(FTPL t, SetGet g) {
			tpl = t;
			getStruct = g;
		}

		public SetGet find(Environment e) {
			SetGet rval = findDictionaryEntry(e, tpl.get(0), getStruct);
			return rval;
		}

		@Override
		public Object set(Environment e, Object value) {
			return find(e).set(e, value);
		}

		@Override
		public Object get(Environment e) {
			return find(e).get(e);
		}

		@Override
		public Complex n(Environment e) {
			return find(e).n(e);
		}
	}

	/**
	 * 
	 * find the address of an array member, could be array or dictionary
	 * 
	 * @param e
	 *            environment
	 * @param index
	 *            index for obtaining entry
	 * @param getArray
	 *            collection
	 * @return entry for collection/index
	 */

	public static SetGet findArrayElement(Environment e, SetGet index, SetGet getArray) {
		// Turns 'container[index]' into something readable and writable, by container type: a
		// dictionary other than a spline is looked up by key; a file sweep parameter is wrapped in
		// an ImpedanceFromFile, and an impedance gains one more index, so z[a][b] adds a then b; a
		// spline takes a real, possibly fractional, index; an AnArray or ArrayList gets an element
		// hook at the index truncated to an int, so 2.7 selects element 2. Anything else throws.
		Object within = getArray.get(e);
		if (within instanceof Dictionary && !(within instanceof AnvilSpline))
			return findDictionaryEntry(e, index, getArray, index);
		if(within instanceof SCFileSweepParam) {
			within = codeFactory.new ImpedanceFromFile(e,getArray.getSrcTag().get(),(SCFileSweepParam)within);
		}
		if (within instanceof ImpedanceFromFile) {
			ImpedanceFromFile rval = (ImpedanceFromFile) within;
			Token tmpTok = getArray.getSrcTag().get();
			rval = rval.addIndex(e,tmpTok, index);
			return rval;
		}
		Object x = index.get(e);
		if (!(x instanceof Complex))
			throw new InterpException(index, "Not a number for index");
		int i = (int) ((Complex) x).real();
		if (within instanceof AnvilSpline) {
			if (((Complex)x).imag()!=0)
				error(index,"index must be purely real");
			return ((AnvilSpline) within).makeElementHook(index, ((Complex)x).real());
		} else if (within instanceof AnArray) {
			return ((AnArray) within).makeElementHook(index, i);
		} else if (within instanceof ArrayList) {
			// The hook keeps the list and index and checks the upper bound against the list's size
			// at each access, so it sees elements added or removed after it was made. n answers
			// NaN for a non-numeric element instead of raising an error.
			ArrayList<Object> alist = (ArrayList<Object>) within;
			SetGet rval = new SetGet() {
				SrcTag srcTag;
				int locali = i;

				@Override
				public SrcTag getSrcTag() {
					return srcTag;
				}

				@Override
				public Object set(Environment e, Object v) {
					if (locali >= alist.size())
						error(index, "Array index out of bounds");
					alist.set(locali, v);
					return v;
				}

				@Override
				public Object get(Environment e) {
					if (locali >= alist.size())
						error(index, "Array index out of bounds");
					return alist.get(locali);
				}

				@Override
				public Complex n(Environment e) {
					if (locali >= alist.size())
						error(index, "Array index out of bounds");
					Object rval = alist.get(locali);
					if (rval instanceof Complex)
						return (Complex) rval;
					return Complex.NaN;
				}

				@Override
				public boolean getReadOnly() {
					if (alist instanceof RWControl)
						return ((RWControl) alist).getReadOnly();
					return false;
				}
			};
			return rval;
		}
		throw new InterpException(getArray, "Not an array or not initialized");
	}

	/**
	 * Index node whose target is found afresh through findArrayElement on each get, set, n or
	 * addrOf; nothing is kept between calls.
	 */
	class ArrayMemberSelect implements SetGet, AddrOf {
		SetGet index;
		SetGet getArray;
		SrcTag srcTag;

		@Override
		public boolean getReadOnly() {
			return false;
		}

		@Override
		public SrcTag getSrcTag() {
			return srcTag;
		}

		public ArrayMemberSelect(Token s, SetGet i, SetGet g) {
			srcTag = new SrcTag(s);
			index = i;
			getArray = g;
		}

		public SetGet find(Environment e) {
			SetGet rval = findArrayElement(e, index, getArray);
			return rval;
		}

		@Override
		public SetGet addrOf(Environment e, boolean forAssign) {
			return findArrayElement(e, index, getArray);
		}

		@Override
		public Object set(Environment e, Object value) {
			return find(e).set(e, value);
		}

		@Override
		public Object get(Environment e) {
			return find(e).get(e);
		}

		@Override
		public Complex n(Environment e) {
			SetGet setGet = find(e);
			if (setGet == null)
				error(srcTag, "Can't find for setget");
			return setGet.n(e);
		}
	}

	/**
	 * 
	 * generateInitArrayDimensions: Build an array of the given dimensions. The
	 * dimensions are evaluated for each instantiation
	 * 
	 * @param t
	 *            text of init array's tag
	 * @param dims
	 *            array of SetGets for setting up the dimensions of the array
	 * @return SetGet that builds the array
	 */
	public SetGet generateInitArrayDimensions(Token t, SetGet[] dims) {
		// Dimension expressions are evaluated on each get, so every evaluation builds a fresh
		// array; each must be a number, and its absolute value truncated to an int is used, so -3
		// gives 3.
		return new SetGet() {
			@Override
			public SrcTag getSrcTag() {
				return new SrcTag(t);
			}

			@Override
			public boolean getReadOnly() {
				return false;
			}

			@Override
			public Object set(Environment e, Object value) {
				throw new InterpException(this, "Call to set initArray Statement");
			}

			@Override
			public Complex n(Environment e) {
				throw new InterpException(this, "Call to n initArray Statement");
			}

			@Override
			public Object get(Environment e) {
				ArrayList<Integer> dimensions = new ArrayList<Integer>();
				for (SetGet dim : dims) {
					Object val = dim.get(e);
					if (!(val instanceof Complex))
						throw new InterpException(this, "Dimension is not a number:" + dim);
					int tmp = (int) Math.abs(((Complex) val).asLong());
					dimensions.add(tmp);
				}
				Object build = buildArray(dimensions, 0);
				return build;
			}
		};
	}

	/**
	 * Builds nested AnArrays one level per dimension: [2, 3] gives 2 elements each holding an
	 * AnArray of 3 elements. Past the last dimension an empty Memory is returned, so each
	 * innermost element holds an empty Memory as its value, and an empty dimension list yields
	 * just that Memory. A zero dimension gives an empty AnArray.
	 */
	Object buildArray(ArrayList<Integer> dimensions, int at) {

		if (at >= dimensions.size())
			return new Memory(null, null);
		AnArray rval = new AnArray();
		for (int i = 0; i < dimensions.get(at); i++) {
			Storage holder = new Memory(new Token("<buildArray>"), buildArray(dimensions, at + 1));
			rval.add(holder);
		}
		return rval;
	}

	/**
	 * NOP: a statement that does nothing.
	 * 
	 *
	 */
	public class NOP implements SetGet {
		/**
		 * A statement that does nothing: get, set and n return null and the node reports itself
		 * read-only.
		 */
		SrcTag srcTag;

		@Override
		public SrcTag getSrcTag() {
			return srcTag;
		}

		@Override
		public Object set(Environment e, Object v) {
			return null;
		}

		@Override
		public Object get(Environment e) {
			return null;
		}

		@Override
		public Complex n(Environment e) {
			return null;
		}

		@Override
		public boolean getReadOnly() {
			return true;
		}
	}

	/**
	 * Static count of ICode objects made; each instance takes the next number in
	 * thisICodeInstance.
	 */
	public static int ICodeInstance =0;
	public int thisICodeInstance = ++ICodeInstance;
	static ClassStruct dummyClass = new ClassStruct(new Token("<dummyClass>"),null);
	/**
	 * 
	 * executeCompound: execute a sequence of SetGets. The value of a compound
	 * statement is the value of the last statement executed.
	 * 
	 * @param statements
	 *            array of SetGets
	 * @return value corresponding to return value of the statement
	 */
	public static SetGet executeCompound(SetGet[] statements) {
		// Each call builds a new anonymous node; its generatorValue field belongs to that node and
		// is shared by all its evaluations.
		return new SetGet() {
			SrcTag srcTag;

			@Override
			public SrcTag getSrcTag() {
				return srcTag;
			}

			/**
			 * generatorValue: value of the last statement that used a
			 * generator
			 */
			Object generatorValue = null;

			@Override
			public boolean getReadOnly() {
				return false;
			}

			@Override
			public Object set(Environment e, Object value) {
				throw new InterpException(this, "Call to set compound Statement");
			}

			// Runs the statements in order in a new Environment made from e. A BreakSequence
			// result (break, continue or return) is returned at once so the enclosing loop, switch
			// or call can act on it. Otherwise the block's value is that of the last statement,
			// unless some statement set the class's usedGenerator flag, in which case the value of
			// the last such statement wins; generatorValue is reset at the start of every
			// evaluation.
			@Override
			public Object get(Environment e) {
				Environment tempEnv = new Environment(e);
				ClassStruct cls = e.getInClass();
				if (cls == null)
					cls = dummyClass;
				try {
					Object rval = null;
					generatorValue = null;
					if (statements == null) {
						S.p("VERY ODD");
					}
					for (SetGet scn : statements) {
						// Cleared before each statement so the flag afterwards tells whether this
						// statement used a generator.
						cls.usedGenerator = false;
						if (scn == null)
							S.p("how?");
						try {
							rval = scn.get(tempEnv);
						} catch (Exception ex) {
							ex.printStackTrace();
							throw ex;
						}
						if (rval instanceof BreakSequence)
							return rval;
						if (cls.usedGenerator)
							generatorValue = rval;
						// presentValue is updated after every statement with its value.
						cls.presentValue = rval;
					}
					if (generatorValue != null)
						rval = generatorValue;
					return rval;
				} catch (InterpException info) {
					if (!info.infoReported())
						BuiltIns.stderr(e).println("\nInterpException: " + info.msg + " " );
					throw info;
				} catch (ClassCastException info) {
					info.printStackTrace();
					BuiltIns.stderr(e).println("\nClassCastException: " + info.getMessage() + " ");
					error(statements, "Class Cast Exception");
					throw info;
				}
			}

			@Override
			public Complex n(Environment e) {
				throw new InterpException(this, "Call to 'n()' of compound statement");
			}
		};
	}
	/**
	 * builtInInvocation: class to implement invocation of a builtIn function
	 */
	class BuiltInInvocation implements SetGet {
		BuiltIns.BuiltInInstruction template;
		SrcTag srcTag;
		SetGet[] args;

		@Override
		public boolean getReadOnly() {
			return false;
		}

		public String toString() {
			return "BuiltinInvocation:" + template.name;
		}

		@Override
		public SrcTag getSrcTag() {
			return srcTag;
		}

		public BuiltInInvocation(Token t, BuiltIns.BuiltInInstruction tp, SetGet[] a) {
			srcTag = new SrcTag(t);
			template = tp;
			args = a;
		}

		/**
		 * A BadEvaluationPhase from the builtin becomes a thrown 'ExecutionPhase' value that a
		 * script try/catch can catch; doThrow always throws, so that path never returns null.
		 */
		@Override
		public Object get(Environment e) {
			try {
				return template.routine.routine(e, args);
			} catch (BadEvaluationPhase be) {
				doThrow(srcTag,"ExecutionPhase", be.getMessage());
			}
			return null;
		}

		@Override
		public Object set(Environment e, Object v) {
			throw new InterpException(srcTag, "Attempt to set builtin");
		}

		@Override
		public Complex n(Environment e) {
			// n accepts only a Complex result and otherwise throws, naming the value received.
			Object tmp = get(e);
			if (tmp instanceof Complex)
				return (Complex) tmp;
			throw new InterpException(srcTag, "builtin didn't return number, got:" + tmp);
		}
	}

	/**
	 * executeIf: execute "if" statement. The value of the "if" is the value of
	 * the branch taken.
	 * 
	 * @param token
	 *            if
	 * @param compare
	 *            a setGet
	 * @param onTrue
	 *            a setGet
	 * @param onFalse
	 *            a setGet
	 * @return value of the branch taken
	 */
	public class ExecuteIf implements SetGet {
		SrcTag srcTag;
		SetGet compare;
		SetGet onTrue;
		SetGet onFalse;

		@Override
		public boolean getReadOnly() {
			return false;
		}

		@Override
		public SrcTag getSrcTag() {
			return srcTag;
		}

		public ExecuteIf(Token tok, SetGet c, SetGet t, SetGet f) {
			srcTag = new SrcTag(tok);
			compare = c;
			onTrue = t;
			onFalse = f;
		}

		@Override
		public Object set(Environment e, Object value) {
			throw new InterpException(this, "Call to set if Statement");
		}

		@Override
		public Complex n(Environment e) {
			throw new InterpException(this, "Call to 'n()' of if Statement");
		}

		/**
		 * Tests with isTrue and evaluates only the chosen branch; with no else branch a false test
		 * yields null.
		 */
		@Override
		public Object get(Environment e) {
			Object rval = null;
			boolean doIt = compare.isTrue(e);
			if (doIt)
				rval = onTrue.get(e);
			else if (onFalse != null) {
				rval = onFalse.get(e);
			}
			return rval;
		}
	}

	/**
	 * executeSwitch: execute "switch" statement. Execution starts at the
	 * matching case, or the default, and runs until a break or return.
	 */
	public class ExecuteSwitch implements SetGet {
		SetGet soughtExpr;
		ArrayList<Integer> casePointers = new ArrayList<Integer>();
		ArrayList<SetGet> valuePointers = new ArrayList<SetGet>();
		ArrayList<SetGet> statements = new ArrayList<SetGet>();
		int defaultPointer = -1;
		SrcTag srcTag;

		@Override
		public boolean getReadOnly() {
			return false;
		}

		@Override
		public SrcTag getSrcTag() {
			return srcTag;
		}

		/**
		 * Flattens the case and default markers out of the statement list, recording for each the
		 * index of the statement after it. For parts [x, case 1, s1, case 2, s2, default, s3],
		 * statements is [s1, s2, s3], casePointers is [0, 1] and defaultPointer is 2;
		 * defaultPointer stays -1 without a default.
		 */
		public ExecuteSwitch(Token tok, SetGet[] parts) {
			srcTag = new SrcTag(tok);
			soughtExpr = parts[0];
			for (int scan = 1; scan < parts.length; scan++) {
				SetGet s = parts[scan];
				if (s instanceof ICode.DefaultStatement) {
					defaultPointer = statements.size();
				} else if (s instanceof ICode.CaseStatement) {
					valuePointers.add(parts[scan]);
					casePointers.add(statements.size());
				} else
					statements.add(s);
			}
		}

		@Override
		public Object set(Environment e, Object value) {
			throw new InterpException(this, "Call to set switch Statement");
		}

		@Override
		public Complex n(Environment e) {
			throw new InterpException(this, "Call to 'n()' of switch Statement");
		}

		/**
		 * Case values are evaluated now, in order, and compared with doCompare without type
		 * checking, so a string case never errors against a numeric subject. The first match, or
		 * else the default, sets the starting statement; with neither, the switch yields null.
		 * Execution falls through later statements until a break; a return is passed up, continue
		 * simply moves on, and otherwise the switch yields null.
		 */
		@Override
		public Object get(Environment e) {
			Object sought = soughtExpr.get(e);
			Object returnValue = null;
			int pc = -1;
			for (int i = 0; i < valuePointers.size(); i++) {
				Object val = valuePointers.get(i).get(e);
				int cmp = doCompare(null, sought, val, false, false, 10);
				if (cmp == 0) {
					pc = casePointers.get(i);
					break;
				}
			}
			if (pc == -1)
				pc = defaultPointer;
			if (pc == -1)
				return null;
			while (pc < statements.size()) {
				returnValue = statements.get(pc).get(e);
				if (returnValue instanceof ReturnClass)
					return returnValue;
				else if (returnValue instanceof BreakClass)
					break;
				else if (returnValue instanceof ContinueClass) {
					// fall thru
				}
				pc++;
			}
			return null;
		}
	}

	/**
	 * True while an ExecuteOnce body is running; each run saves and restores the previous value,
	 * so nested once statements leave it as they found it.
	 */
	public static boolean inOnce = false;

	/**
	 * 
	 * executeOnce: execute a statement once. The value is that of the statement
	 * on the first execution and null afterwards
	 * 
	 * @param statement
	 *            statement
	 * @return value of execution on first run or nothing after
	 */
	public class ExecuteOnce implements SetGet {

		@Override
		public boolean getReadOnly() {
			return true;
		}

		boolean beenDone = false;
		SetGet statement;
		SrcTag srcTag;

		@Override
		public SrcTag getSrcTag() {
			return srcTag;
		}

		public ExecuteOnce(Token s, SetGet stmt) {
			srcTag = new SrcTag(s);
			statement = stmt;
		}

		@Override
		public Object set(Environment e, Object value) {
			throw new InterpException(this, "Call to set once Statement");
		}

		@Override
		public Complex n(Environment e) {
			throw new InterpException(this, "Call to 'n()' of once Statement");
		}

		/**
		 * beenDone is set before the statement runs, so a body that throws or re-enters this node
		 * still counts as done and later calls return null.
		 */
		@Override
		public Object get(Environment e) {
			if (beenDone)
				return null;
			beenDone = true;
			boolean wasInOnce = inOnce;
			try {
				inOnce = true;
				return statement.get(e);
			} finally {
				inOnce = wasInOnce;
			}
		}
	}

	/**
	 * Marker for control-transfer results; blocks and loops test for it with instanceof rather
	 * than catching exceptions.
	 */
	interface BreakSequence {
	}

	class ReturnClass extends OpArgs implements BreakSequence {
		Object returned;

		public ReturnClass(FTPL tpl, SetGet value) {
			super(tpl.src);
			a0 = value;
		}

		/**
		 * Stores the evaluated value in returned and yields this node itself; the node is reused,
		 * so returned is overwritten by each execution of the same return statement.
		 */
		@Override
		public Object get(Environment e) {
			if (a0 != null)
				returned = a0.get(e);
			return this;
		}
	}

	class BreakClass extends OpArgs implements BreakSequence {

		public BreakClass(FTPL tpl) {
			super(tpl.src);
		}

		@Override
		public Object get(Environment e) {
			return this;
		}
	}

	class ContinueClass extends OpArgs implements BreakSequence {

		public ContinueClass(FTPL tpl) {
			super(tpl.src);
		}

		@Override
		public Object get(Environment e) {
			return this;
		}
	}

	class ThrowClass extends OpArgs {

		public ThrowClass(FTPL tpl, SetGet type, SetGet value) {
			super(tpl.src);
			a0 = type;
			a1 = value;
		}

		/**
		 * Evaluates type then value and throws them as a ThrowInstruction tagged with this node's
		 * source.
		 */
		@Override
		public Object get(Environment e) {
			Object type = a0.get(e);
			Object val = a1.get(e);
			throw new ThrowInstruction(srcTag, type, val);
		}
	}

	/**
	 * Switch marker holding a case value; ExecuteSwitch keeps it in valuePointers and calls get to
	 * evaluate that value.
	 */
	class CaseStatement implements SetGet {

		SetGet val;

		public CaseStatement(SetGet v) {
			val = v;
		}

		@Override
		public SrcTag getSrcTag() {
			return null;
		}

		@Override
		public Object set(Environment e, Object v) {
			return null;
		}

		@Override
		public Object get(Environment e) {
			return val.get(e);
		}

		@Override
		public Complex n(Environment e) {
			return null;
		}

		@Override
		public boolean getReadOnly() {
			return false;
		}
	}

	/**
	 * Switch marker with no behaviour; ExecuteSwitch records only its position.
	 */
	class DefaultStatement implements SetGet {

		@Override
		public SrcTag getSrcTag() {
			return null;
		}

		@Override
		public Object set(Environment e, Object v) {
			return null;
		}

		@Override
		public Object get(Environment e) {
			return null;
		}

		@Override
		public Complex n(Environment e) {
			return null;
		}

		@Override
		public boolean getReadOnly() {
			return false;
		}
	}

	/**
	 * executeInitDictionary: Build an initialized dictionary. The points of the
	 * dictionary are evaluated for each instantiation.
	 * 
	 * @param t
	 *            text of init array's tag
	 * @param keys
	 *            key values
	 * @param init
	 *            initialization
	 * @return result
	 */
	public class ExecuteInitDictionary implements SetGet {
		SrcTag srcTag;
		SetGet[] initCode;
		Token keys[];

		@Override
		public boolean getReadOnly() {
			return false;
		}

		@Override
		public SrcTag getSrcTag() {
			return srcTag;
		}

		public ExecuteInitDictionary(Token t, Token[] k, SetGet[] init) {
			srcTag = new SrcTag(t);
			keys = k;
			initCode = init;
		}

		@Override
		public Object set(Environment e, Object value) {
			throw new InterpException(this, "Call to set for InitArray");
		}

		@Override
		public Complex n(Environment e) {
			throw new InterpException(this, "Call to 'n()' of for InitDictionary");
		}

		/**
		 * Builds a new Dictionary on each evaluation, pairing keys[i] with the value of
		 * initCode[i]; values are evaluated in order and keys needs at least as many entries as
		 * initCode.
		 */
		@Override
		public Object get(Environment e) {
			Dictionary rval = new Dictionary();
			for (int i = 0; i < initCode.length; i++) {
				Object value = initCode[i].get(e);
				Storage mem = new Memory(keys[i], value);
				rval.add(mem);
			}
			return rval;
		}
	}

	/**
	 * executeInitArray: Build an initialized array. The points of the array are
	 * evaluated for each instantiation.
	 * 
	 * @param t
	 *            text of init array's tag
	 * @param init
	 *            initialization
	 * @return array object
	 */
	public class ExecuteInitArray implements SetGet {
		SrcTag srcTag;
		SetGet[] initCode;

		@Override
		public boolean getReadOnly() {
			return false;
		}

		@Override
		public SrcTag getSrcTag() {
			return srcTag;
		}

		public ExecuteInitArray(Token t, SetGet[] init) {
			srcTag = new SrcTag(t);
			initCode = init;
		}

		@Override
		public Object set(Environment e, Object value) {
			throw new InterpException(this, "Call to set for InitArray");
		}

		@Override
		public Complex n(Environment e) {
			throw new InterpException(this, "Call to 'n()' of for InitArray");
		}

		/**
		 * Builds a new AnArray on each evaluation; each element's Memory is named by the token of
		 * the expression that produced it, or <initArray> when none can be found, so error reports
		 * can point at the source.
		 */
		@Override
		public Object get(Environment e) {
			AnArray rval = new AnArray();
			rval.srcTag = srcTag;
			for (int i = 0; i < initCode.length; i++) {
				Object value = initCode[i].get(e);
				Token src = InterpException.srcToToken(initCode[i]);
				if (src==null)
					src = new Token("<initArray>");
				rval.add(new Memory(src, value));
			}
			return rval;
		}
	}

	
	class Deferral {
		SetGet body;
		Environment env;

		public Deferral(Environment e, SetGet b) {
			env = e;
			body = b;
		}
	}

	/**
	 * ExecuteAt nodes registered for the epilog; a node appears at most once and keeps the
	 * environment from its latest registration.
	 */
	public static ArrayList<ExecuteAt> deferred = new ArrayList<ExecuteAt>();
	/**
	 * True only while executeDeferred is running the queue.
	 */
	static boolean inDeferred = false;

	public static boolean amInDeferred() {
		return inDeferred;
	}

	/**
	 * Under the queue's lock, updates the circuit paths for the _forEpilog_ phase when anything is
	 * queued, then runs each body in its saved environment and clears the queue. If a body throws,
	 * the rest are skipped and the queue keeps all its entries: an InterpException is printed
	 * unless already reported and a ThrowInstruction goes to processThrowInstruction. inDeferred
	 * is reset in every case.
	 */
	public static void executeDeferred() {
		synchronized (deferred) {
			Environment inside = null;
			try {
				inDeferred = true;
				if (deferred.size() != 0) {
					GBL.theCircuitMenu.updatePaths(EvalPhase._forEpilog_, 0);
				}
				for (ExecuteAt aa : deferred) {
					inside = aa.env;
					aa.body.get(inside);
				}
				deferred.clear();
			} catch (InterpException info) {
				if (!info.infoReported())
					BuiltIns.stderr(inside).println("\nsomewhere: " + info.msg + " ");
			} catch (ThrowInstruction info) {
				processThrowInstruction(info);
			} finally {
				inDeferred = false;
			}
		}	
	}

	/**
	 * executeAt: execute an entire block at a specified phase of evaluation
	 * 
	 * @param first
	 *            phase begin
	 * @param second
	 *            phase end
	 * @param body
	 *            Block to run
	 * @return value of execution at a "part"
	 */
	public class ExecuteAt implements SetGet {
		SrcTag srcTag;

		@Override
		public SrcTag getSrcTag() {
			return srcTag;
		}

		@Override
		public boolean getReadOnly() {
			return false;
		}

		boolean hasRun = false;
		SetGet first;
		SetGet second;
		SetGet body;
		Environment env;

		public ExecuteAt(Token t, SetGet f, SetGet s, SetGet b) {
			srcTag = new SrcTag(t);
			first = f;
			second = s;
			body = b;
		}

		@Override
		public Object set(Environment e, Object value) {
			throw new InterpException(this, "Call to set of at Statement");
		}

		@Override
		public Complex n(Environment e) {
			throw new InterpException(this, "Call to 'n()' of at Statement");
		}

		/**
		 * Both phase expressions are evaluated first. An epilog block only registers itself on the
		 * deferred queue, and only while sweeping, returning null; its body runs later in
		 * executeDeferred. A creation block goes to doCreation. Otherwise both values must be
		 * EvalPhases and at() must accept them; the print-phase flag is on for startOfEval or
		 * _scaleToGeneratorVoltage_ while the body runs and is restored afterwards even if it
		 * throws.
		 */
		@Override
		public Object get(Environment e) {
			Object phz1 = first.get(e);
			Object phz2 = second.get(e);
			if (phz1 == EvalPhase.epilog) {
				if (!AnalyzeEnv.getSweeping())
					return null;
				synchronized(deferred) {
					env = e;
					if (deferred.indexOf(this) >= 0)
						return null;
					deferred.add(this);
					return null;
				}
			}
			if (EvalPhase.creation == (EvalPhase) phz1) {
				return doCreation(e);
			}
			if (!(phz1 instanceof EvalPhase))
				error(srcTag, "Bad EvalPhase:" + phz1);
			if (!(phz2 instanceof EvalPhase))
				error(srcTag, "Bad EvalPhase:" + phz2);
			if (!at((EvalPhase) phz1, (EvalPhase) phz2))
				return null;
			boolean oldStartOfEval = AnalyzeEnv.getPrintPhase();
			AnalyzeEnv.setPrintPhase(phz1 == EvalPhase.startOfEval || phz2 == EvalPhase.startOfEval
					|| phz1 == EvalPhase._scaleToGeneratorVoltage_ || phz2 == EvalPhase._scaleToGeneratorVoltage_);
			try {
				Object rval = body.get(e);
				return rval;
			} finally {
				AnalyzeEnv.setPrintPhase(oldStartOfEval);
			}
		}

		/**
		 * Runs at most once per node, and only when _creator holds FROMMENU; it is set to NONE
		 * before the body runs, so further creation blocks reading the same storage find NONE.
		 * With no _creator in scope nothing runs.
		 */
		Object doCreation(Environment e) {
			if (hasRun)
				return null;
			hasRun = true;
			Storage st = e.findStorageFor("_creator");
			if (st == null)
				return null;
			Object val = st.get(null);
			Object rval = null;
			if ("FROMMENU".equals(val)) {
				st.set(e, "NONE");
				rval = body.get(e);
			}
			return rval;
		}
	}

	/**
	 * A prolog request at the start of a sweep with nothing enqueued is accepted whatever the
	 * other phases are; a silent evaluation refuses everything. Otherwise each phase given must
	 * equal the current evaluation phase or the current sweep phase, so at(a, b) needs both a and
	 * b to be among those two.
	 */
	public static boolean at(EvalPhase... phases) {
		EvalPhase evalPhase = AnalyzeEnv.getEvalPhase();
		EvalPhase sweepPhase = AnalyzeEnv.getSweepPhase();
		if (phases[0] == EvalPhase.prolog && 
			sweepPhase == EvalPhase.startOfSweep &&
			Driver.getEnqueueCount()==0) {
		 	return true;
		}
		if (sweepPhase == EvalPhase._silentEval_) {
			return false; 
		}
		for (EvalPhase phz : phases) {
			if ((phz != evalPhase) && (phz != sweepPhase))
				return false;
		}
		return true;
	}

	/**
	 * executeFor: execute a "for statement. The value of a for is the value of
	 * the last statement executed
	 * 
	 * @param token
	 *            label for or
	 * @param frame
	 *            new frame
	 * @param init
	 *            initialization code
	 * @param compare
	 *            comparison code
	 * @param update
	 *            update (increment) code
	 * @param statement
	 *            code to execute
	 * @return value of execution of last statement
	 */
	public class ExecuteFor implements SetGet {
		SrcTag srcTag;
		SetGet frame;
		SetGet init;
		SetGet compare;
		SetGet update;
		SetGet statement;

		@Override
		public SrcTag getSrcTag() {
			return srcTag;
		}

		@Override
		public boolean getReadOnly() {
			return false;
		}

		public ExecuteFor(Token t, SetGet f, SetGet i, SetGet c, SetGet u, SetGet s) {
			srcTag = new SrcTag(t);
			frame = f;
			init = i;
			compare = c;
			update = u;
			statement = s;
		}

		@Override
		public Object set(Environment e, Object value) {
			throw new InterpException(this, "Call to set for Statement");
		}

		@Override
		public Complex n(Environment e) {
			throw new InterpException(this, "Call to 'n()' of for Statement");
		}

		/**
		 * Reads $MaxLoopCount (10000 when absent) and subtracts the 100 iterations already allowed
		 * before it was consulted, so with the default the runaway error comes after about 10000
		 * iterations.
		 */
		int seekMaxLoopCount(Environment tempEnv) {
			Storage st = tempEnv.findStorageFor("$MaxLoopCount");
			int rval = 10000;
			if (st != null)
				rval = (int) st.n(null).real();
			return rval - 100;
		}

		/**
		 * Runs frame and init in a new Environment from e, so loop variables stay local. Without a
		 * condition the loop doesn't run and null is returned. Each pass checks for a stop
		 * request, an abandoned thread, the iteration limit and thread interruption before running
		 * the body. A return is passed up, a break ends with the last ordinary value, and a
		 * continue keeps that value but still runs the update. The loop's value is the last
		 * ordinary body value.
		 */
		@Override
		public Object get(Environment e) {
			Environment tempEnv = new Environment(e);
			Object rval = null;
			frame.get(tempEnv);
			init.get(tempEnv);
			if (compare == null)
				return null;
			// The first 100 iterations run without looking up $MaxLoopCount; the lookup happens
			// once, on the 101st.
			int maxLoopCount = 100;
			boolean soughtMaxLoopCount = false;
			Object lastValue = null;
			while (compare.isTrue(tempEnv)) {
				if (ButtonWorker.shouldStop())
					doThrow(this, "Stopped", ButtonWorker.reasonForStop().toString());
				// A thread that ButtonWorker reports as having become weak ends the loop quietly,
				// adding a warning that names LOC when it is set.
				if(ButtonWorker.becameWeak()){
					Storage loc = e.findStorageFor("LOC");
					Object val = "";
					if(loc != null)
						val = loc.get(null);	
					WarningFrame.addWarn("Anvil Thread","Abandoned Thread in:" + val);
					return null;

				}
				if (--maxLoopCount < 0) {
					if (!soughtMaxLoopCount) {
						maxLoopCount = seekMaxLoopCount(tempEnv);
						soughtMaxLoopCount = true;
					} else {
						compare = null;
						error(srcTag, "Run away for loop... set $MaxLoopCount higher");
					}
				}
				if (Thread.interrupted()) {
					error(srcTag, "For loop was interrupted");
				}
				try {
					rval = statement.get(tempEnv);
					if (rval instanceof ReturnClass)
						return rval;
					else if (rval instanceof BreakClass)
						return lastValue;
					else if (rval instanceof ContinueClass) {
						// keep the last value
					} else
						lastValue = rval;
					update.get(tempEnv);
				} catch (NullPointerException ex) {
					// NullPointerException and ConcurrentModificationException from the body or
					// update are turned into script errors at the loop.
					error(srcTag, "Internal Error (probably) Null Pointer");
				} catch (ConcurrentModificationException ex) {
					error(srcTag, "Internal Error ConcurrentModification");
				}
			}
			return lastValue;
		}
	}

	/**
	 * Saves a set of targets before a block or optimizer varies them and puts them back
	 * afterwards. dialect holds each target's Storage, recordings its original value and initials
	 * its starting value or range, appended together so index i refers to the same target in each;
	 * ranges is filled separately by getOptimizerRanges.
	 */
	public static class SaveFrame {
		SetGet saveArgs[];
		ArrayList<Object> recordings;
		ArrayList<Object> initials;
		ArrayList<ParamRange> ranges;
		public Dictionary dialect;

		public SaveFrame(SetGet[] svs) {
			saveArgs = svs;
			recordings = new ArrayList<Object>();
			initials = new ArrayList<Object>();
			ranges = new ArrayList<ParamRange>();
			dialect = new Dictionary();
		}

		/**
		 * Starts from empty lists, then handles each argument as either a plain target or a
		 * 'target = init' / 'target .= list' operation. Multi parameters are saved as their value
		 * arrays, and simple parameters have their drag-tune range set. A dictionary target must
		 * be used with .= and a non-dictionary target with another operator. A dictionary target
		 * expands into one save per member, with a list init matched by position and required to
		 * have the member count.
		 */
		public void processSaves(Environment e) {
			recordings.clear();
			initials.clear();
			ranges.clear();
			dialect.clear();
			for (int i = 0; i < saveArgs.length; i++) {
				SetGet s = saveArgs[i];
				SetGet addr = null;
				Object originalVal = null;
				Object initVal = null;
				if (s instanceof ICode.AddrOf) {
					addr = ((ICode.AddrOf) s).addrOf(e, true);
					originalVal = addr.get(null);
					if (addr instanceof SCMultiParam) {
						originalVal = ((SCMultiParam) addr).getValueArrayValues();
					}
					if (addr instanceof SCSimpleParam) {
						SCSimpleParam sp = (SCSimpleParam)addr;
						sp.setDragTuneRange();
						initVal = originalVal;
					}
				} else if (s instanceof ICode.OpArgs) {
					OpArgs opArgs = (OpArgs) s;
					addr = ((ICode.AddrOf) opArgs.a0).addrOf(e, true);
					originalVal = addr.get(e);
					if (addr instanceof SCMultiParam) {
						originalVal = ((SCMultiParam) addr).getValueArrayValues();
					}
					initVal = opArgs.a1.get(e);
					boolean isDict = originalVal instanceof Dictionary;
					String op = opArgs.srcTag.src.s;
					boolean isDotAssign = ".=".equals(op);
					if (isDict != isDotAssign)
						error(s, "target and assignment operation don't match");
				}
				if (originalVal instanceof Dictionary) {
					Dictionary d = (Dictionary) originalVal;
					ArrayList<Object> vals = null;
					if (initVal instanceof AnArray)
						vals = ((AnArray) initVal).toArrayList();
					else if (initVal instanceof ArrayList)
						vals = (ArrayList<Object>) initVal;
					else if (initVal != null)
						error(s, "init of set must be a list");
					if ((vals != null) && vals.size() != d.size())
						error(s, "Dialect and init must be same size");
					for (int each = 0; each < d.size(); each++) {
						Object tmp = null;
						if (vals != null)
							tmp = vals.get(each);
						addSave(each, s, d.get(each), d.get(each).get(null), tmp);
					}
				} else if (addr == null)
					error(s, "Illegal arg, must be lhs");
				else
					addSave(i, s, addr, originalVal, initVal);
			}
		}

		/**
		 * Only Storage targets can be saved. Without an init, the original must be a number or
		 * AnArray and becomes the init. An init ParamRange not yet set is rebuilt around the
		 * original, or around the range's middle when the original isn't a number, and the target
		 * starts at that value; recordings keeps the value from before this substitution. Other
		 * inits must be a number or AnArray. The starting value is then written to the target.
		 */
		public void addSave(int i, SetGet s, SetGet addr, Object originalVal, Object initVal) {
			if (addr instanceof Storage)
				dialect.add((Storage) addr);
			else
				error(addr, "Illegal argument for saving");
			if (initVal == null) {
				if (!(originalVal instanceof Complex) && !(originalVal instanceof AnArray))
					error(s, "Must start with numeric value (1) " + originalVal);
				initVal = originalVal;
			}
			recordings.add(originalVal);
			Object startVal = initVal;
			if (initVal instanceof ParamRange) {
				if (!((ParamRange)initVal).alreadySet) {
				ParamRange pr = (ParamRange) initVal;
				if (!(originalVal instanceof Complex)) {
					originalVal = new Complex(pr.middle());
				}
				initVal = new ParamRange(pr, (Complex) originalVal);
				}
				startVal = originalVal;
			} else if (!(initVal instanceof Complex) && !(initVal instanceof AnArray))
				error(s, "Must start with numeric value (2) " + initVal);
			initials.add(initVal);
			addr.set(null, startVal);
		}

		/**
		 * Writes each recorded original back to its target in dialect order.
		 */
		public void processRestores() {
			for (int i = 0; i < dialect.size(); i++) {
				Object val = recordings.get(i);
				dialect.get(i).set(null, val);
			}
		}

		/**
		 * The saved targets wrapped as $_params, handed to the optimizers with their results.
		 */
		Memory getDialect() {
			return new Memory("$_params", dialect);
		}

	}

	/**
	 * Set only while ExecuteInCircuitWith is updating the circuit paths.
	 */
	public static boolean isInInCircuitWith = false;
	/**
	 * Plot-point nodes waiting to run, each listed at most once, most recently queued last;
	 * guarded by synchronizing on the list.
	 */
	static ArrayList<ExecutePoint> pointsToExecute = new ArrayList<ExecutePoint>();

	/**
	 * executePoint: at plot time, queues itself on the list of points to
	 * execute
	 */
	public class ExecutePoint implements SetGet {
		SrcTag srcTag;
		SetGet value;
		SaveFrame saveFrame;
		SetGet statements[];

		@Override
		public SrcTag getSrcTag() {
			return srcTag;
		}

		@Override
		public boolean getReadOnly() {
			return true;
		}

		public ExecutePoint(Token t, SetGet canvas, SetGet val, SetGet[] svs, SetGet[] stmts) {
			srcTag = new SrcTag(t);
			value = val;
			saveFrame = new SaveFrame(svs);
			statements = stmts;
		}

		@Override
		public Object set(Environment e, Object value) {
			throw new InterpException(this, "Call to set Point Statement");
		}

		@Override
		public Complex n(Environment e) {
			throw new InterpException(this, "Call to 'n()' of Point Statement");
		}

		
		/**
		 * Outside plot time it returns false; otherwise it moves itself to the end of
		 * pointsToExecute, removing any earlier entry first, and returns null. The statements are
		 * not run here.
		 */
		@Override
		public Object get(Environment e) {
			if(!AnalyzeEnv.isAPlotTime())
				return false;
			synchronized (pointsToExecute) {
				pointsToExecute.remove(this);
				pointsToExecute.add(this);
			}
			return null;
		}

	}

	/**
	 * executeInCircuitWith: executes statements with saved settings applied,
	 * updating the circuit paths, and restores the settings afterwards
	 * 
	 * @param t
	 *            circuitMenu element
	 * @param svs
	 *            setting to be saved
	 * @param stmts
	 *            statements
	 * @return value of execution of last statement
	 */
	public class ExecuteInCircuitWith implements SetGet {
		SrcTag srcTag;
		SaveFrame saveFrame;
		SetGet statements[];

		@Override
		public SrcTag getSrcTag() {
			return srcTag;
		}

		@Override
		public boolean getReadOnly() {
			return true;
		}

		public ExecuteInCircuitWith(Token t, SetGet[] svs, SetGet[] stmts) {
			srcTag = new SrcTag(t);
			saveFrame = new SaveFrame(svs);
			statements = stmts;
		}

		@Override
		public Object set(Environment e, Object value) {
			throw new InterpException(this, "Call to set InCircuitWith Statement");
		}

		@Override
		public Complex n(Environment e) {
			throw new InterpException(this, "Call to 'n()' of InCircuitWith Statement");
		}

		/**
		 * runs counts calls to lazyUpdatePaths and wasLazy the skipped ones; was is the
		 * ChartControl update count at the last real update.
		 */
		int wasLazy = 0;
		int runs = 0;
		int was;

		/**
		 * With the lazy preference on, skips the update when ChartControl's update count hasn't
		 * changed since the last one; otherwise updates the paths for the inCircuit phase with
		 * isInInCircuitWith set, clearing it even on failure.
		 */
		void lazyUpdatePaths() {
			runs++;
			int now = ChartControl.updateCount.get();
			if (PreferencesMenu.lazyInCircuitWithEvaluation.has() && now == was) {
				wasLazy++;
				return;
			}
			was = now;
			try {
				isInInCircuitWith = true;
				CircuitMenu.safeUpdatePaths(EvalPhase.inCircuit, 0);
			} finally {
				isInInCircuitWith = false;
			}
		}
		/**
		 * isInInCircuitWith is true only during a path update, so reaching here from code run by
		 * that update is refused. Settings are saved and applied, the paths updated before each
		 * statement, and a return's value unwrapped. In every case the settings are then restored
		 * and the paths updated once more. A BadEvaluationPhase becomes a thrown
		 * BadEvaluationPhase value during the statements, and an error after the restore.
		 */
		@Override
		public Object get(Environment e) {
			if (isInInCircuitWith)
				error(this, "RECURSIVE CALL TO InCircuitWith");
			Object val = null;
			was = ChartControl.updateCount.get();
			saveFrame.processSaves(e);
			try {
				for (SetGet sg : statements) {
					lazyUpdatePaths();
					val = sg.get(e);
					if (val instanceof ReturnClass)
						return ((ReturnClass) val).returned;
				}
			} catch (BadEvaluationPhase be) {
				doThrow(srcTag, "BadEvaluationPhase", be.msg);
			} finally {
				saveFrame.processRestores();
				try {
					lazyUpdatePaths();
				} catch (BadEvaluationPhase be) {
					error(srcTag, "BadEvaluationPhase");
				}
			}
			return val;
		}
	}

	/**
	 * Only the top dictionary of the stack is checked, not enclosing scopes; the value is ignored.
	 */
	boolean getOptionPresent(String name, Environment e) {
		Storage st = e.stack.get(name);
		if (st != null)
			return true;
		return false;
	}

	/**
	 * An absent option gives dflt. A present one must be a number equal to a Complex built from
	 * its real part; otherwise error throws, so dflt is never returned after it.
	 */
	double getOption(String name, double dflt, Environment e) {
		Storage st = e.stack.get(name);
		if (st == null)
			return dflt;
		Object o = st.get(null);
		if (o instanceof Complex) {
			Complex c = (Complex) o;
			double d = c.real();
			if (c.equals(new Complex(d)))
				return d;
		}
		error(st, "expected number");
		return dflt;
	}

	/**
	 * Like the double version, but the value must equal its truncation to int: 2.5 truncates to 2,
	 * fails the comparison and raises an error.
	 */
	int getOption(String name, int dflt, Environment e) {
		Storage st = e.stack.get(name);
		if (st == null)
			return dflt;
		Object o = st.get(null);
		if (o instanceof Complex) {
			Complex c = (Complex) o;
			int d = (int) c.real();
			if (c.equals(new Complex(d)))
				return d;
		}
		error(st, "expected integer");
		return dflt;
	}

	/**
	 * Choices come from dflt: an empty list gives null before any lookup, an absent option gives
	 * the first choice, and a present value must equal one of the choices exactly, case included.
	 */
	String getOption(String name, ArrayList<String> dflt, Environment e) {
		Storage st = e.stack.get(name);
		if (dflt.size() == 0)
			return null;
		if (st == null)
			return dflt.get(0);
		Object v = st.get(null);
		int x = dflt.indexOf(v);
		if (x < 0)
			error(st, "Expected legal string");
		return dflt.get(x);
	}

	/**
	 * NECWire: Handle a wire in a nec call.
	 * 
	 *
	 */
	public class NECWire implements SetGet {
		SrcTag srcTag;
		SetGet xyz1;
		SetGet xyz2;
		SetGet necTask;
		SetGet diameters;
		SetGet isDeckWire;

		@Override
		public boolean getReadOnly() {
			return true;
		}

		public NECWire(Token t, SetGet n, SetGet loc1, SetGet loc2, SetGet d, SetGet wireType) {
			srcTag = new SrcTag(t);
			necTask = n;
			xyz1 = loc1;
			xyz2 = loc2;
			diameters = d;
			isDeckWire = wireType;
		}

		/**
		 * Result of the last evaluation while stamping, returned unchanged at other times.
		 */
		nec2.Wire lastTime = null;

		/**
		 * Evaluates the task first. Outside stamping it returns the wire made by the last stamping
		 * evaluation, null before any. Otherwise a nonzero number for the wire type marks a deck
		 * wire, both endpoints must be ComplexLists, and the diameter may be one number for both
		 * ends, a list, or null to take WireDiameter from the environment. The new wire becomes
		 * needsReferrer so the assignment that follows can record where it was stored.
		 */
		@Override
		public Object get(Environment e) {
			Task task = (Task) necTask.get(e);
			try {
				if(!ClassStruct.amStamping)
					return lastTime;

				Object obj = isDeckWire.get(e);
				boolean deckWire = (obj instanceof Complex && !((Complex) obj).isZero());
				Object from = xyz1.get(e);
				Object to = xyz2.get(e);
				if (!(from instanceof ComplexList))
					error(xyz1, "INTERNAL ERROR NECWIRE MUST HAVE POINT");
				if (!(to instanceof ComplexList))
					error(xyz2, "INTERNAL ERROR NECWIRE MUST HAVE POINT");
				Object diameter = diameters.get(e);
				if (diameter instanceof Complex)
					diameter = new ComplexList((Complex) diameter, (Complex) diameter);
				else if (diameter != null)
					diameter = Utils.makeComplexArray(diameter);
				double[] radii = getRadiiArray(e, (ComplexList) diameter);
				lastTime = task.addWire(srcTag, (ComplexList) from, (ComplexList) to, radii, deckWire);
				synchronized(needsReferrer) {
					needsReferrer = lastTime;
				}
				return lastTime;
			} catch (BadValue bv) {
				error(srcTag, bv.getMessage());
			}
			return null;
		}

		@Override
		public Object set(Environment e, Object v) {
			error(srcTag, "illegal set of " + srcTag);
			return null;
		}

		@Override
		public Complex n(Environment e) {
			error(srcTag, "no numeric value for" + srcTag);
			return Complex.NaN;
		}

		@Override
		public SrcTag getSrcTag() {
			return srcTag;
		}

	}

	/**
	 * get wire radii from the given diameters, or from the WireDiameter value
	 * in the environment.
	 * 
	 * @param e
	 *            environment
	 * @param diameters
	 *            diameters of the two ends, or null
	 * @return array of 2 raadius values
	 */
	double[] getRadiiArray(Environment e, ComplexList diameters) {
		// Given diameters are halved per end: [2, 4] gives radii 1 and 2. Otherwise a WireRadius
		// value anywhere in scope is rejected, the task is read from _NECBLOCK, and WireDiameter
		// is looked up with the task's current diameter as default; the value found is written
		// back into the task's options and halved for both ends. A non-numeric WireDiameter throws
		// BadAssign.
		if (diameters != null)
			return new double[] { diameters.get(0).real() / 2, diameters.get(1).real() / 2 };
		Object obj = e.findValueFor("WireRadius", (Object) null);
		if (obj != null)
			error(obj, "WIRE SIZES ARE SPECIFIED IN DIAMETER NOW");
		Storage st = e.findStorageFor("_NECBLOCK");
		Object o = st.get(null);
		Task t = (Task) o;
		obj = e.findValueFor("WireDiameter", new Complex(t.options.wireDiameter));
		if (obj instanceof Complex) {
			double wd = ((Complex) obj).real();
			t.options.wireDiameter = wd;
			return new double[] { wd / 2, wd / 2 };
		}

		throw new BadAssign("bad value for diameter", obj);
	}

	/**
	 * 
	 * Set when the compiled time dynamic property system will be used, the
	 * location to set should already have been defined
	 * 
	 *
	 */
	public class ExecuteDefine implements SetGet {
		SrcTag srcTag;
		SetGet target;
		SetGet code;
		boolean haveRun = false;

		public ExecuteDefine(Token tkn, SetGet t, SetGet v) {
			srcTag = new SrcTag(tkn);
			target = t;
			code = v;
		}

		/**
		 * Runs once per node: the target must resolve to an SCSimpleParam, which receives an
		 * SCDefinedParam made from it, this environment and the code. The first run yields null
		 * and later runs false. set ignores its value and returns it.
		 */
		@Override
		public Object get(Environment e) {
			if (haveRun)
				return false;
			SetGet addrOf = getAddrOf(e, target, true);
			if (!(addrOf instanceof SCSimpleParam)) {
				error(srcTag, "Illegal target of compile time define");
			}
			SCSimpleParam param = (SCSimpleParam) addrOf;
			param.definedParam = new SCDefinedParam(param, e, code);
			haveRun = true;
			return null;
		}

		@Override
		public Object set(Environment e, Object v) {
			return v;
		}

		@Override
		public Complex n(Environment e) {
			error(srcTag, "Has no numeric value");
			return Complex.NaN;
		}

		@Override
		public SrcTag getSrcTag() {
			return srcTag;
		}

		@Override
		public boolean getReadOnly() {
			return true;
		}
	}

	static int sourceIDNum =0;

	/**
	 * 
	 * necSource
	 * 
	 *
	 */
	public class NECSource implements SetGet {
		/**
		 * Each NECSource takes the next id from sourceIDNum when created.
		 */
		int sourceID  = ++sourceIDNum;
		Token tagToken;
		SrcTag srcTag;
		SetGet necTask;
		SetGet portWires;
		SetGet wire;
		SetGet loc;
		SetGet portNum;

		@Override
		public boolean getReadOnly() {
			return true;
		}

		public NECSource(Token t, SetGet n, SetGet p, SetGet w, SetGet l, SetGet pn) {
			tagToken = t;
			srcTag = new SrcTag(t);
			necTask = n;
			portWires = p;
			wire = w;
			loc = l;
			portNum = pn;
		}

		@Override
		public Complex n(Environment e) {
			error(srcTag, "Has no numeric value");
			return Complex.NaN;
		}

		@Override
		public Object set(Environment e, Object v) {
			error(srcTag, "Is Read Only");
			return null;
		}

		/**
		 * The wire must be a nec2.Wire and the location a real number from 0 to 100 inclusive, so
		 * 50 is accepted and 100.5 or 3j raise an error. The port-wires value and location go to
		 * Task.addSource, and the new source becomes needsReferrer for the following assignment. A
		 * BadValue from the task becomes a script error.
		 */
		@Override
		public Object get(Environment e) {
			Task task = (Task) necTask.get(e);
			Object w = wire.get(e);
			if (!(w instanceof nec2.Wire))
				error(srcTag, "Expected wire" + w);
			Complex at = loc.n(e);
			if (at.imag()!=0 || at.real() > 100 || at.real() < 0)
				error(srcTag, "expected 0 <= number <= 100" + w);
			Object p = portWires.get(e);
			Source rval = null;
			try {
				rval = task.addSource(p, (nec2.Wire) w, at.real());
				synchronized(needsReferrer) {
					needsReferrer= rval;
				}
			} catch (BadValue bv) {
				error(srcTag, "Bad value in NECSource call" + bv.getMessage());
			}
			return rval;
		}

		@Override
		public SrcTag getSrcTag() {
			return srcTag;
		}

	}

	/**
	 * Shared by both optimizers: start is called before and after each run, and decrement before
	 * each evaluation of the objective.
	 */
	public static FieldAccessTimer fat = new FieldAccessTimer();

	/**
	 * DifferentialEvolution
	 * 
	 */
	public class ExecuteDifferentialEvolution implements SetGet {
		SrcTag srcTag;
		SetGet frame;
		SaveFrame saveFrame;
		SetGet options[];
		SetGet statement;

		@Override
		public SrcTag getSrcTag() {
			return srcTag;
		}

		@Override
		public boolean getReadOnly() {
			return true;
		}

		public ExecuteDifferentialEvolution(Token t, SetGet f, SetGet[] opts, SetGet[] svs, SetGet stmt) {
			srcTag = new SrcTag(t);
			frame = f;
			options = opts;
			saveFrame = new SaveFrame(svs);
			statement = stmt;
		}

		@Override
		public Object set(Environment e, Object value) {
			throw new InterpException(this, "Call to set tryCatch Statement");
		}

		@Override
		public Complex n(Environment e) {
			throw new InterpException(this, "Call to 'n()' of tryCatch Statement");
		}

		/**
		 * Frame and option statements run in a new Environment; options are read only from its top
		 * dictionary, defaulting to SIZE 100, COUNT 3000, PRECISION 1e-6, RATIO 20 and the first
		 * of GetEnumChoices' choices for SELECTION. SIZE below 5 raises an error. The saved
		 * targets become the parameters, each ranging from its start value divided by RATIO to
		 * multiplied by it unless a ParamRange was given. An optimizer failure becomes a thrown
		 * value with its type and message, and a trace-path update is queued afterwards.
		 */
		@Override
		public Object get(Environment originalE) {
			Environment tempEnv = new Environment(originalE);
			frame.get(tempEnv);
			for (SetGet sg : options) {
				sg.get(tempEnv);
			}
			int size = getOption("SIZE", 100, tempEnv);
			int count = getOption("COUNT", 3000, tempEnv);
			double precision = getOption("PRECISION", 1.0e-6, tempEnv);
			double ratio = getOption("RATIO", 20.0, tempEnv);
			Select selectionType = Select.valueOf(getOption("SELECTION", GetEnumChoices.getChoices(null), tempEnv));
			if (size < 5)
				error(size, "Size must be at least 5");
			saveFrame.processSaves(tempEnv);
			getOptimizerRanges(saveFrame,ratio);
			// a[0] receives the result and a[1..] are written into the saved targets in dialect
			// order before the body runs; a return is unwrapped, and a non-numeric result leaves
			// a[0] as the optimizer set it. A stop request throws from inside the evaluation.
			DifferentialEvolution.EvalFunc expr = (a) -> {
				// a[0] receives the result, the parameters follow
				for (int i = 0; i < a.length-1; i++) {
					double v = a[i+1];
					saveFrame.dialect.get(i).set(null, new Complex(v));
				}
				Object val = null;
				fat.decrement();
				if (ButtonWorker.shouldStop())
					doThrow(srcTag, "Differential Evolution Stopped", ButtonWorker.reasonForStop().toString());
				val = statement.get(tempEnv);
				if (val instanceof ReturnClass)
					val = ((ReturnClass) val).returned;
				if (val instanceof Complex)
					a[0] = ((Complex) val).real();
			};
			DifferentialEvolution de = new DifferentialEvolution(expr, selectionType, precision, saveFrame.ranges, size);
			de.add(saveFrame.getDialect());
			Object rslt = null;
			try {
				fat.start();
				Driver.executeSweepPrecursors();
				rslt = de.evolve(Select.RANDOM, count);
			} catch (DifferentialEvolution.DifferentialEvolutionException exception) {
				doThrow(srcTag, exception.type, exception.msg);
			} finally {
				fat.start();
			}
			queueTraceUpdate();
			return rslt;
		}
	}

	/**
	 * Defers a circuit path update for the _tracePath_ phase through MyExecuteLater instead of
	 * running it inside the optimizer call.
	 */
	void queueTraceUpdate() {
		MyExecuteLater.later("nm trace", ()->GBL.theCircuitMenu.updatePaths(EvalPhase._tracePath_, ComponentBase.TRACEITEMPATHn));
	}

	/**
	 * Adds one range per saved target. A ParamRange initial is used as is; otherwise v is the
	 * initial's real part (1 if zero or not a number) and the range runs from v/ratio to v*ratio,
	 * so an initial of 5 with ratio 20 gives 0.25 to 100. A ratio of 0, as Nelder-Mead passes,
	 * gives default ParamRanges.
	 */
	void getOptimizerRanges(SaveFrame saveFrame,double ratio) {
		for (int i = 0; i < saveFrame.dialect.size(); i++) {
			Object r = saveFrame.initials.get(i);
			if (r == null)
				continue;
			Complex check = null;
			double v;
			if (r instanceof Complex) {
				check = (Complex) r;
				v = check.real();
			}
			else if (r instanceof ParamRange) {
				check = ((ParamRange) r).n(null);
				v = check.real();
			}
			else {
				v = 1;
			}
			if(v==0)
				v = 1;
			if (r instanceof ParamRange) {
				ParamRange inr = (ParamRange) r;
				saveFrame.ranges.add(inr);
			} else if (ratio != 0)
				saveFrame.ranges.add(new ParamRange(v / ratio, v * ratio));
			else
				saveFrame.ranges.add(new ParamRange());
		}
	}

	/**
	 *
	 * onChange
	 * 
	 */
	public class ExecuteOnChange implements SetGet {
		SrcTag srcTag;
		SetGet args[];
		SetGet statement;

		@Override
		public SrcTag getSrcTag() {
			return srcTag;
		}

		/**
		 * Set while the handler runs; run returns at once when it is already set, so a change
		 * caused by the handler on the same thread doesn't start it again.
		 */
		Boolean running = false;
		Environment env;
		HoneyPot honeyPot;

		public ExecuteOnChange(Token t, SetGet stmt, SetGet[] args) {
			srcTag = new SrcTag(t);
			statement = stmt;
			this.args = args;
		}

		@Override
		public Object set(Environment e, Object value) {
			throw new InterpException(this, "Call to set tryCatch Statement");
		}

		@Override
		public Complex n(Environment e) {
			throw new InterpException(this, "Call to 'n()' of tryCatch Statement");
		}

		/**
		 * Runs the statement in the environment saved by get. Script errors are dropped and other
		 * exceptions printed through PreferencesMenu, so an exception from the handler doesn't
		 * reach the parameter change that triggered it.
		 */
		void run() {
			synchronized (running) {
				if (running)
					return;
				running = true;
				try {
					statement.get(env);
				} catch (InterpException e) {
				} catch (Exception ex) {
					PreferencesMenu.printStackTrace(ex);
				} finally {
					running = false;
				}
			}
		}

		/**
		 * One listener per node, shared by every parameter it watches; each change calls run.
		 */
		SafeChangeListener changeListener = new SafeChangeListener((e) -> run());

		/**
		 * Saves e for later handler runs and attaches the listener to each argument, which must
		 * resolve to an SCSimpleParam. The statement is not run here; get yields null.
		 */
		@Override
		public Object get(Environment e) {
			honeyPot = new HoneyPot();
			env = e;
			for (int ptr = 0; ptr < args.length; ptr++) {
				SetGet addrOf = getAddrOf(e, args[ptr], false);
				if (!(addrOf instanceof SCSimpleParam)) {
					error(args[ptr], "Can only trigger on parameters, Sorry");
				}
				SCSimpleParam sp = (SCSimpleParam) (addrOf);
				sp.addChangeListener(changeListener);
			}
			return null;
		}

		@Override
		public boolean getReadOnly() {
			return true;
		}
	}

	/**
	 * NelderMead
	 * 
	 */
	public class ExecuteNelderMead implements SetGet {
		SrcTag srcTag;
		SetGet frame;
		SaveFrame saveFrame;
		SetGet statement;
		SetGet options[];

		@Override
		public SrcTag getSrcTag() {
			return srcTag;
		}

		@Override
		public boolean getReadOnly() {
			return true;
		}

		public ExecuteNelderMead(Token t, SetGet f, SetGet[] opts, SetGet[] svs, SetGet stmt) {
			srcTag = new SrcTag(t);
			frame = f;
			options = opts;
			saveFrame = new SaveFrame(svs);
			statement = stmt;
		}

		@Override
		public Object set(Environment e, Object value) {
			throw new InterpException(this, "Call to set tryCatch Statement");
		}

		@Override
		public Complex n(Environment e) {
			throw new InterpException(this, "Call to 'n()' of tryCatch Statement");
		}

		/**
		 * Frame and options run in a new Environment and are read from its top dictionary:
		 * POSITIVES by presence only, COUNT 3000 and TOLERANCE 1e-6 by default. Ranges are the
		 * defaults from a ratio of 0. The objective clamps each coordinate into its target's range
		 * with forceInRange before writing it, runs the body and returns its real part, or 0 for a
		 * non-number. The NelderMead object, given the saved targets, is returned.
		 */
		@Override
		public Object get(Environment originalE) {
			Environment tempEnv = new Environment(originalE);
			frame.get(tempEnv);
			for (SetGet sg : options) {
				sg.get(tempEnv);
			}
			boolean positiveOnly = getOptionPresent("POSITIVES", tempEnv);
			int count = getOption("COUNT", 3000, tempEnv);
			double tolerance = getOption("TOLERANCE", 1.0e-6, tempEnv);
			saveFrame.processSaves(tempEnv);
			getOptimizerRanges(saveFrame,0);
			// One row: the targets' current real values in dialect order, used as the starting
			// point.
			double simplex[][] = new double[1][saveFrame.dialect.size()];
			for (int i = 0; i < simplex[0].length; i++) {
				double v = saveFrame.dialect.get(i).n(tempEnv).real();
				simplex[0][i] = v;
			}
			NelderMead.Func expr = (a) -> {
				for (int i = 0; i < a.length; i++) {
					double v = a[i];
					if (saveFrame.ranges != null) {
						ParamRange range = saveFrame.ranges.get(i);
						if (range != null) {
							double now = range.forceInRange(v);
							if (v != now)
								range.forceInRange(v);
							v = now;
						}
					}
					saveFrame.dialect.get(i).set(null, new Complex(v));
				}
				Object val = null;
				fat.decrement();
				if (ButtonWorker.shouldStop())
					doThrow(srcTag, "NelderMead Stopped", ButtonWorker.reasonForStop().toString());
				val = statement.get(tempEnv);
				if (val instanceof ReturnClass)
					val = ((ReturnClass) val).returned;
				if (val instanceof Complex)
					return ((Complex) val).real();
				return 0.0;
			};
			NelderMead nm = null;
			try {
				fat.start();
				Driver.executeSweepPrecursors();
				nm = new NelderMead(tempEnv, expr, simplex, count, tolerance, positiveOnly);
			} catch (OptimizationException exception) {
				doThrow(srcTag, exception.type, exception.msg);
			} finally {
				fat.start();
			}
			nm.add(saveFrame.getDialect());
			queueTraceUpdate();
			return nm;
		}
	}

	/**
	 * executeTryCatch: Run a statement and catch a thrown value whose type
	 * matches a catcher, or any type for "everything". Saved settings are
	 * restored and the final statement run afterwards.
	 */
	public class ExecuteTryCatch implements SetGet {
		SrcTag srcTag;
		SetGet body;
		SetGet catchers[][];

		@Override
		public SrcTag getSrcTag() {
			return srcTag;
		}

		@Override
		public boolean getReadOnly() {
			return true;
		}

		SetGet finalStatement = null;
		SaveFrame saveFrame;

		public ExecuteTryCatch(Token t, SetGet[] svs, SetGet b, SetGet[][] c, SetGet f) {
			srcTag = new SrcTag(t);
			saveFrame = new SaveFrame(svs);
			body = b;
			catchers = c;
			finalStatement = f;
		}

		@Override
		public Object set(Environment e, Object value) {
			throw new InterpException(this, "Call to set tryCatch Statement");
		}

		@Override
		public Complex n(Environment e) {
			throw new InterpException(this, "Call to 'n()' of tryCatch Statement");
		}

		/**
		 * Saves and applies settings, then runs the body; only ThrowInstruction is caught.
		 * catchers rows hold [type, frame, variable, handler]; each type is evaluated at catch
		 * time, null ones are skipped, and the first equal to the thrown type, or equal to
		 * 'everything', handles it: in a new Environment the variable receives the value, or for
		 * 'everything' an AnArray of type and value, the handler runs and null is returned.
		 * Unmatched throws propagate. Restores and the final statement run in every case; a
		 * return's value is unwrapped.
		 */
		@Override
		public Object get(Environment e) {
			Object rval = null;
			saveFrame.processSaves(e);
			try {
				rval = body.get(e);
			} catch (ThrowInstruction ex) {
				Object type = ex.type;
				for (int i = 0; i < catchers.length; i++) {
					Object targetType = catchers[i][0].get(e);
					if (targetType == null)
						continue;
					boolean everything = targetType.equals("everything");
					if (everything || targetType.equals(type)) {
						Environment tempEnv = new Environment(e);
						SetGet frame = catchers[i][1];
						frame.get(tempEnv);
						SetGet ident = catchers[i][2];
						SetGet target = getAddrOf(tempEnv, ident, true);
						Object val = ex.value;
						if (everything) {
							AnArray ta = new AnArray();
							ta.add(type, val);
							val = ta;
						}
						target.set(tempEnv, val);
						catchers[i][3].get(tempEnv);
						return null;
					}
				}
				throw ex;
			} finally {
				saveFrame.processRestores();
				if (finalStatement != null)
					finalStatement.get(e);
			}
			if (rval instanceof ReturnClass)
				rval = ((ReturnClass) rval).returned;
			return rval;
		}
	}

	/**
	 * executeForEach: execute a "forEach" over one or more lists in step. The
	 * value of a forEach is the value of the last statement executed.
	 * 
	 * @param f
	 *            new frame
	 * @param idents
	 *            names of elements
	 * @param lsts
	 *            lists
	 * @param statement
	 *            sub statement
	 * @return last value
	 */
	public class ExecuteForEach implements SetGet {
		SrcTag srcTag;
		SetGet frame;
		SetGet[] idents;
		SetGet[] lsts;
		SetGet statement;

		@Override
		public SrcTag getSrcTag() {
			return srcTag;
		}

		@Override
		public boolean getReadOnly() {
			return false;
		}

		
		public ExecuteForEach(Token t, SetGet f, SetGet[] idents, SetGet[] lsts, SetGet s) {
			srcTag = new SrcTag(t);
			frame = f;
			this.idents = idents;
			this.lsts = lsts;
			statement = s;
		}

		@Override
		public Object set(Environment e, Object value) {
			throw new InterpException(this, "Call to set forEach Statement");
		}

		@Override
		public Complex n(Environment e) {
			throw new InterpException(this, "Call to 'n()' of forEach Statement");
		}

		/**
		 * Frame setup and targets live in a new Environment, while the list expressions are
		 * evaluated in the outer one. Each list may be an AnArray, ArrayList or Dictionary; a
		 * dictionary yields one [key, value] AnArray per member, so {a:1, b:2} gives [a, 1] then
		 * [b, 2]. Each pass assigns every target its element and runs the body; break ends with
		 * the last ordinary value, continue keeps it, and a return is passed up.
		 */
		@Override
		public Object get(Environment e) {
			Environment tempEnv = new Environment(e);
			Object rval = null;

			frame.get(tempEnv);
			class Pair {
				SetGet target;
				boolean wasDict;
				ArrayList<?> list;
			}
			Pair[] pairs = new Pair[idents.length];
			for (int i = 0; i < idents.length; i++) {
				pairs[i] = new Pair();
				pairs[i].target = getAddrOf(tempEnv, idents[i], true);
				Object list = lsts[i].get(e);
				pairs[i].wasDict = false;
				if (list instanceof AnArray)
					pairs[i].list = ((AnArray) list).toArrayList();
				else if (list instanceof Dictionary) {
					pairs[i].wasDict = true;
					pairs[i].list = ((Dictionary) list).getArrayListOfElements();
				} else if (list instanceof ArrayList<?>)
					pairs[i].list = (ArrayList<?>) list;
				else
					doThrow(lsts[i], "Bad List", "Argument wasn't a list");
				// Each list is compared with the one before it, so all must share one length or a
				// Bad List value is thrown.
				if (i > 0 && pairs[i - 1].list.size() != pairs[i].list.size()) {
					doThrow(lsts[i], "Bad List", "Lists should be same length");
				}
			}
			Object lastValue = null;
			int scan = 0;
			while (true) {
				if (ButtonWorker.shouldStop())
					doThrow(this, "Stopped", ButtonWorker.reasonForStop().toString());
				if (Thread.interrupted()) {
					error(srcTag, "ForEach loop was interrupted");
				}
				boolean hadSomeone = false;
				for (int i = 0; i < pairs.length; i++) {
					SetGet target = pairs[i].target;
					ArrayList<?> list = pairs[i].list;
					// A target whose list has run out is set to null; the loop stops once no list
					// has an element at the current position.
					if (scan >= list.size()) {
						target.set(tempEnv, null);
						continue;
					}
					hadSomeone = true;
					if (!pairs[i].wasDict)
						target.set(tempEnv, list.get(scan));
					else {
						Storage st = (Storage) list.get(scan);
						if (!pairs[i].wasDict)
							target.set(tempEnv, st.get(null));
						else
							target.set(tempEnv, new AnArray(st.getKey(), st.get(null)));
					}
				}
				if (!hadSomeone)
					return lastValue;
				try {
					rval = statement.get(tempEnv);
					if (rval instanceof BreakClass)
						return lastValue;
					else if (rval instanceof ContinueClass) {
						// whatever was last
					} else {
						lastValue = rval;
						if (rval instanceof ReturnClass)
							return rval;
					}

				} catch (NullPointerException ex) {
					error(srcTag, "Internal Error (probably) Null Pointer");
				} catch (ConcurrentModificationException ex) {
					error(srcTag, "Internal Error ConcurrentModification");
				}
				scan++;
			}
		}
	}

	static S myS = new S();

	/**
	 * A plain cast: null passes through as null and any other non-Complex throws
	 * ClassCastException.
	 */
	public static Complex castToComplex(Object obj) {
		return (Complex) obj;
	}

	/**
	 * Dictionaries use their own clone. AnArrays get a new AnArray of new Memory objects made from
	 * the old ones, and ArrayLists a new list holding the same element references. A Storage
	 * becomes a new Memory made from it; anything else, numbers and strings included, is returned
	 * as is.
	 */
	public static Object myClone(Object from) {
		if (from instanceof Dictionary)
			return ((Dictionary) from).clone();
		if (from instanceof AnArray) {
			AnArray rslt = new AnArray();
			for (Storage scn : (AnArray) from) {
				rslt.add(new Memory(scn));
			}
			return rslt;
		}
		if (from instanceof ArrayList<?>) {
			ArrayList<Object> rslt = new ArrayList<Object>();
			for (Object o : (ArrayList<?>) from)
				rslt.add(o);
			return rslt;
		}
		if (from instanceof Storage)
			return new Memory((Storage) from);
		return from;
	}

	/**
	 * 
	 * report errors.
	 * 
	 * @param o
	 *            source of the error
	 * @param args
	 *            message args
	 * @return never returns normally, always throws InterpException
	 */
	public static Storage error(Object o, String... args) {
		// Joins the message parts with single spaces, so error(x, "a", "b") reports "a b", counts
		// the error in errorSomewhere and throws; the declared Storage result is never produced.
		String msg = "";
		for (int i = 0; i < args.length; i++) {
			msg = msg + (i != 0 ? " " : "") + args[i];
		}
		errorSomewhere++;
		throw new InterpException(o, msg);
	}

	/**
	 * 
	 * Adapter class to allow new classes to be written
	 * 
	 *
	 */
	class SetGetAdapter implements SetGet {
		/**
		 * Defaults for hand-written nodes: get, set and n each raise an error, and srcTag comes
		 * from the token given to the constructor.
		 */
		SrcTag srcTag;

		@Override
		public boolean getReadOnly() {
			return false;
		}

		@Override
		public SrcTag getSrcTag() {
			return srcTag;
		}

		public SetGetAdapter(Token t) {
			srcTag = new SrcTag(t);
		}

		@Override
		public Object set(Environment e, Object v) {
			error(srcTag, "Can't set value");
			return null;
		}

		@Override
		public Object get(Environment e) {
			error(srcTag, "Can't get value");
			return null;
		}

		@Override
		public Complex n(Environment e) {
			error(srcTag, "Can't get number");
			return null;
		}
	}

	/**
	 * builtIns: list of builtIns for use in an interp instruction.
	 * 
	 * 
	 */
	public static BuiltIns builtIns = new BuiltIns();

	/**
	 * Always throws through error.
	 */
	void missingMethod(Token src) {
		error(src, "Couldn't find method " + src.gets());
	}

	/**
	 * Signature of the table's lambdas; they receive the operator node with unevaluated operands
	 * and decide which to evaluate.
	 */
	interface Instruction {
		Object ins(Environment e, OpArgs p);
	}

	/**
	 * Case-insensitive lookup that returns the dictionary's own spelling of the match.
	 */
	static String inList(ArrayList<String> strs, String key) {
		for (String s : strs) {
			if (key.equalsIgnoreCase(s))
				return (s);
		}
		return null;
	}

	/**
	 * Create a suggested info as to alternate words.
	 * 
	 * @param in
	 *            dictionary to search
	 * 
	 * @param key
	 *            string to find
	 * @return a suggested string or empty to find
	 */
	static String suggest(Dictionary in, String key) {
		// A null dictionary gives an empty string; otherwise every key, including those starting
		// with underscores, goes to FuzzyFind and the ranked suggestion is returned.
		ArrayList<String> keys = new ArrayList<String>();
		if (in == null)
			return "";
		for (Storage st : in) {
			keys.add(st.getKey());
		}
		ArrayList<FuzzyFind.Result> rslts = FuzzyFind.fuzzyFind(keys.toArray(new String[0]), key);
		return FuzzyFind.rank(rslts, key);
	}

	/**
	 * Searches keys not starting with two underscores, trying in order: a case-insensitive match,
	 * one swapped pair of neighbouring characters, one extra character, and, for keys of at most
	 * 20 characters, one missing character. The first candidate found in the dictionary is
	 * returned, null if none.
	 */
	static String oldsuggest(Dictionary in, String key) {
		if (in == null)
			return null;
		ArrayList<String> dict = new ArrayList<String>();

		for (Storage st : in) {
			if (!st.getKey().startsWith("__"))
				dict.add(st.getKey());
		}
		key = key.toLowerCase();
		String tmp;
		// try for an exact match with upper and lower case ignored
		if ((tmp = inList(dict, key)) != null)
			return tmp;
		// look for 2 charactes out of sequence
		for (int i = 1; i < key.length(); i++) {
			// Swaps characters i-1 and i: for 'vlaue', i = 2 gives 'value'.
			String xpose = key.substring(0, i - 1);
			xpose += key.substring(i, i + 1);
			xpose += key.substring(i - 1, i);
			xpose += key.substring(i + 1);
			if ((tmp = inList(dict, xpose)) != null)
				return tmp;
		}
		// check for an extra character
		for (int i = 1; i < key.length(); i++) {
			// Removes character i-1; the last character is never removed because i stays below the
			// length.
			String extra = key.substring(0, i - 1);
			extra += key.substring(i);
			if ((tmp = inList(dict, extra)) != null)
				return tmp;
		}
		if (key.length() > 20) {
			return null;
		}
		// check for a missing character
		for (int i = 0; i < key.length(); i++) {
			// Inserts a regex '.' at position i and matches each lower-cased key against it, so
			// 'vale' with i = 3 becomes 'val.e' and matches 'value'. A key holding regex
			// characters may make an invalid pattern, which is caught and reported.
			String missing = key.substring(0, i);
			missing += "." + key.substring(i);
			for (String s : dict) {
				String lc = s.toLowerCase();
				try {
					if (lc.matches(missing))
						return s;
				} catch (PatternSyntaxException e) {
					S.e("Pattern Exception");
				}
				continue;
			}
		}
		return null;
	}

	/**
	 * report no member in the dictionary
	 * 
	 * @param src
	 *            exception element
	 * @param key
	 *            missing key
	 * @param in
	 *            dictionary
	 */
	public static void noMember(Object src, String key, Dictionary in) {
		// Lists every key not starting with an underscore. With none to list, including a null
		// dictionary, a short No such Member(1) message is thrown; otherwise the message carries
		// the listed keys and the suggestion, separated by <linebreak> markers. It always throws.
		String message = "";
		if (in instanceof Dictionary) {
			for (Storage st : in) {
				if (!st.getKey().startsWith("_"))
					message = message + " " + st.getKey();
			}
		}
		String suggestion = suggest(in, key);
		if (message.equals("")) {
			throw new InterpException(src, "No such Member(1):" + key);
		}
		String m = "No Such Member(2): '" + key + "'";
		m += "<linebreak>" + message;
		if (suggestion != null)
			m += "<linebreak> " + suggestion + " ?";
		throw new InterpException(src, m);

	}

	/**
	 * 
	 * deref an Object to obtain src
	 * 
	 * @param of
	 *            object
	 * @return String result
	 */
	public static String getSourceOf(Environment e, Object of) {
		// Same as the three-argument form without the path prefix.
		return getSourceOf(e,of,false);
	}
	/**
	 * Anything with a source tag gives its token, and a token prefers its expressionSource over
	 * its text. When addPath is set, the text is prefixed with pathHash for the current
	 * environment. Other objects give <Couldn't find source>.
	 */
	public static String getSourceOf(Environment e, Object of,boolean addPath) {
		Object obj = of;
		if (obj instanceof GetSrcTag)
			obj = ((GetSrcTag) obj).getSrcTag().get();
		else if (obj instanceof ConstructInvocation)
			obj = "new " + getSourceOf(e, ((ConstructInvocation) obj).srcTag.get()) + "(...)";
		else {
			S.e("not a srcTag object!", of);
		}
		if (obj instanceof Token) {
			if (((Token) obj).expressionSource != null)
				obj = ((Token) obj).expressionSource;
			else
				obj = ((Token) obj).gets();
		}

		if (obj instanceof String) {
			String rval  = (String) obj;
			if(addPath) {
				rval = pathHash(e)+rval;
			}
			return rval;
		}

		S.e("couldn't find source for expression:", obj);
		return "<Couldn't find source>";

	}

	/**
	 * Polynomial string hash with multiplier 524287 in long arithmetic, where overflow wraps, then
	 * passed through Math.abs: for "ab", 97 then 97 * 524287 + 98 = 50855937.
	 */
	public static Long betterHash(String s) {
		Long rval = 0L;
		for (int i = 0; i < s.length(); i++) {
			rval = rval * 524287L + (long) s.charAt(i);
		}
		return Math.abs(rval);
	}

	/**
	 * Walks the stack from the top down and prepends each class's declared name, so with class B
	 * on top of class A the path is A.B. and is hashed into braces. With no enclosing class the
	 * text of a new UniqueLong is used instead.
	 */
	static String pathHash(Environment e) {
		String path = "";
		for (Dictionary scn = e.stack; scn != null; scn = scn.down) {
			if (scn instanceof ClassStruct)
				path = ((ClassStruct) scn).dclTok.gets() + "." + path;
		}
		String digits;
		if("".equals(path))
			digits = new UniqueLong().toString();
		else
			digits = betterHash(path).toString();
		return "{"+digits+"}";
	}

	/**
	 * 
	 * caching names
	 * 
	 *
	 */
	public static Token rToken = new Token("R");
	/**
	 * Names for the read-only Memory objects MemberSelector returns for number and scattering
	 * members; the A and G members reuse mToken.
	 */
	public static Token iToken = new Token("I");
	public static Token xToken = new Token("X");
	public static Token mToken = new Token("M");
	public static Token s11Token = new Token("s11");
	public static Token s21Token = new Token("s21");
	public static Token s12Token = new Token("s12");
	public static Token s22Token = new Token("s22");
	public static Token ZoToken = new Token("Zo");
	public static Token Zo1Token = new Token("Zo1");
	public static Token Zo2Token = new Token("Zo2");

	/**
	 * Returns an empty list when the class is null or has no such member. An AnArray member yields
	 * its elements, each required to be a number; a single number yields a one-element list;
	 * anything else raises an error.
	 */
	public static ArrayList<Complex> findArrayOfComplex(ClassStruct cls, String name) {
		ArrayList<Complex> rval = new ArrayList<Complex>();
		if (cls == null)
			return rval;
		Storage st = cls.findStorageInClass(name);
		if (st == null)
			return rval;
		Object obj = st.get(null);
		if (obj instanceof AnArray) {
			for (Storage scn : (AnArray) obj) {
				Object val = scn.get(null);
				if (!(val instanceof Complex))
					error(scn.getSrcTag(), "Expected number");
				rval.add((Complex) val);
			}
			return rval;
		}
		if (!(obj instanceof Complex))
			error(st.getSrcTag(), "Expected number");
		rval.add((Complex) obj);
		return rval;
	}

	/**
	 * The doThrow forms always throw a ThrowInstruction built through codeFactory, with the given
	 * SrcTag, no source, or a SetGet as its source.
	 */
	public static void doThrow(SrcTag srcTag, String name, String msg) {
		throw codeFactory.new ThrowInstruction(srcTag, name, msg);
	}

	public static void doThrow(String name, String msg) {
		throw codeFactory.new ThrowInstruction(null, name, msg);
	}

	public static void doThrow(SetGet setGet, String name, String msg) {
		throw codeFactory.new ThrowInstruction(setGet, name, msg);
	}

	/**
	 * Tries to report the uncaught throw at its source; when that report isn't taken, it goes to
	 * WarningFrame instead.
	 */
	public static void processThrowInstruction(ICode.ThrowInstruction ex) {
		{
			String msg = "uncaught throw (1)" + ex.type + " " + ex.value;
			boolean reported = InterpException.report(ex.src, msg);
			if (!reported) {
				msg = "Uncaught throw type:" + ex.type + " value:" + ex.value;
				WarningFrame.addWarn("Uncaught throw", msg);
			}
		}
	}

	/**
	 * Null, the string no in any case, and a value equal to Complex.ZERO count as no; everything
	 * else, other strings and nonzero numbers included, counts as yes.
	 */
	public static boolean anyKindOfYes(Object o) {
		if (o == null)
			return false;
		if (o instanceof String) {
			if ("no".equalsIgnoreCase((String) o))
				return false;
		}
		if (Complex.ZERO.equals(o))
			return false;
		return true;
	}
	/**
	 * Implemented by nodes that can be assignment targets; getAddrOf accepts only these.
	 */
	interface AddrOf {
		public SetGet addrOf(Environment e, boolean forAssign);
	}
	/**
	 * Operator lambdas for sideEffectsCC on numbers and, below, sideEffectsLL on longs.
	 */
	interface FOfCC {
		Complex op(Complex a0, Complex a1);
	}
	interface FOfLL {
		public long op(long a0, long a1);
	}
}
