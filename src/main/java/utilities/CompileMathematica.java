/*
 * Parses text expressions with assignments, written with "->" or "=", into a flat list of
 * operations by recursive descent, then evaluates that list in complex arithmetic. Each Operation
 * appends itself to code when constructed, and its list index is also its slot in the memory
 * array. Operands refer to other operations only by slot index. compile resets the parser state
 * and fills code, executeWith binds variable names to values, and execute walks code once in
 * order. Operands are always built before the operation that uses them, so one forward pass finds
 * every operand already computed.
 */
package utilities;

import jalnobex.Complex;

import interp.BadAssign;
import interp.ICode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

public class CompileMathematica {

	/**
	 * Holds operations in creation order, which is also evaluation order, because an operation's
	 * position here equals its mem.
	 */
	ArrayList<Operation> code;

	/**
	 * Maps each variable name to its single VARIABLE operation, so every use of a name shares one
	 * memory slot.
	 */
	TreeMap<String,Operation> symbols;

	/**
	 * Filled by execute with the target name and value of each ASSIGN; a later assignment to the
	 * same name overwrites an earlier one.
	 */
	public TreeMap<String,Complex> results;

	public enum Ins { ADD, MULT, INV, NEG, CONJ, REAL, IMAG, SQRT, CONSTANT, ASSIGN, POWER, NUMBER, VARIABLE, ERROR };

	/**
	 * Holds one complex value as separate doubles; both parts start as NaN, so a slot that is
	 * never written reads as NaN.
	 */
	class Storage {
		double r  = Double.NaN;
		double x = Double.NaN;
		
		public String toString() {
			String rval = "" + asComplex();
			return rval;
		}

		Complex asComplex() {
			return new Complex(r,x);
		}
	}

	class Operation {
		Ins ins;
		int mem;
		int mem1;
		int mem2;
		int mem3;
		Object[] tags;

		public Operation(Ins i,Object...args) {
			ins = i;
			// -1 marks an absent operand, and toString leaves it out.
			mem3 = mem2 = mem1 = -1;
			int ptr = 0;
			
			// Leading Operation arguments become operands in order, up to three; the first
			// non-Operation ends this, and everything after it goes to tags. new Operation(ADD, a,
			// b) gives mem1=a.mem, mem2=b.mem and no tags; new Operation(NUMBER, c) gives tags
			// [c].
			if ((ptr < args.length) && (args[ptr] instanceof Operation)) {
				mem1 = ((Operation) args[ptr++]).mem;
			}
			if ((ptr < args.length) && (args[ptr] instanceof Operation)) {
				mem2 = ((Operation) args[ptr++]).mem;
			}
			if ((ptr < args.length) && (args[ptr] instanceof Operation)) {
				mem3 = ((Operation) args[ptr++]).mem;
			}
			tags = new Object[args.length-ptr];
			for (int scn = 0; ptr < args.length; ) {
				tags[scn++] = args[ptr++];
			}
			// mem is the list size before the add, so the first operation gets 0 and mem always
			// matches the list index; code must be non-null, so compile runs first.
			mem = code.size();
			code.add(this);
		}
		public String toString() {
			String rval = ""+mem+":";
			// Reads memory, so alloc must have run before an operation is printed.
			rval += " "+memory[mem];
			rval += " "+ins;
			if (mem1 != -1)		rval += " mem1:"+mem1;
			if (mem2 != -1)		rval += " mem2:"+mem2;
			if (mem3 != -1)		rval += " mem3:"+mem3;
			for (Object t: tags)
				rval += " "+t;
			return rval;
		}

	}

	/**
	 * Arguments come as name/value pairs, such as ("a", value, "b", value). Two names in a row, a
	 * value with no name, or a trailing name throw BadAssign. A name with no VARIABLE is passed to
	 * S.e and skipped, and arguments of other types are ignored.
	 */
	public void executeWith(Object...args) {
		// Gives fresh NaN slots, so values from a previous run do not carry over.
		alloc();
		String name = null;
		for (Object arg:args) {
			if (arg instanceof String) {
				if (name != null) 
					throw new BadAssign(" two names in a row ",name+" and "+arg);
				name = (String) arg;
			}
			if (arg instanceof Complex) {
				if (name == null)
					throw new BadAssign("no variable name provided ","");
				Operation already = symbols.get(name);
				if (already == null)
					S.e("variable not used '"+name+"'");
				else {
					memory[already.mem].r = ((Complex) arg).real();
					memory[already.mem].x = ((Complex) arg).imag();	
				}
				// Cleared so the next value needs its own name.
				name = null;
			}
		}
		if (name != null)
			throw new BadAssign("no value provided for "+name,"");
		// memory is now non-null, so execute keeps the values bound above.
		execute();
	}

	/**
	 * Indexed by Operation.mem and sized to code by alloc; compile sets it to null so stale sizing
	 * is not reused.
	 */
	Storage[] memory;
	public void execute() {
		// Created only once, so names assigned in an earlier run stay in results.
		if (results == null)
			results = new TreeMap<>();
		if (memory == null) {
			alloc();
		}
		
		for (Operation op: code) {
			switch (op.ins) {
			case ASSIGN: {
				// Copies the value into the target slot, so later operations that read the target
				// see the new value. The key is the target's first tag, which is the name when the
				// target is a VARIABLE.
				int target = op.mem1;
				int value = op.mem2;
				
				memory[target].r = memory[value].r;
				memory[target].x = memory[value].x;
				
				results.put((String) code.get(target).tags[0],memory[target].asComplex());
			
				break;
			}
			case VARIABLE:
				// Nothing to compute: the slot keeps the value from executeWith, from an earlier
				// ASSIGN, or NaN.
				break;
		
			case NUMBER: {
				// Reloads the constant parsed at compile time on every run.
				Complex cheat = (Complex) op.tags[0];
				
                memory[op.mem].r = cheat.real();
                memory[op.mem].x = cheat.imag();
		
				break;

			}
			case ADD:
				memory[op.mem].r = memory[op.mem1].r + memory[op.mem2].r;
				memory[op.mem].x = memory[op.mem1].x + memory[op.mem2].x;
				break;
				
			case MULT:
				// (a+bi)(c+di) = (ac−bd) + (ad+bc)i; for example, (1+2i)(3+4i) gives 1·3−2·4 = −5
				// and 1·4+2·3 = 10.
				memory[op.mem].r = memory[op.mem1].r * memory[op.mem2].r - memory[op.mem1].x * memory[op.mem2].x;
				memory[op.mem].x = memory[op.mem1].r * memory[op.mem2].x + memory[op.mem1].x * memory[op.mem2].r;
				break;
				
			case POWER: {
				Complex cheat = new Complex(memory[op.mem1].r,memory[op.mem1].x);
				Complex cheat1 = new Complex(memory[op.mem2].r,memory[op.mem2].x);	
				// mem1 is the base and mem2 the exponent.
				cheat = ICode .exponentiate(cheat, cheat1);			
				memory[op.mem].r = cheat.real();
				memory[op.mem].x = cheat.imag();
				break;
				}
				
			case SQRT: {
			                Complex cheat = new Complex(memory[op.mem1].r,memory[op.mem1].x).sqrt();			                				
			                memory[op.mem].r = cheat.real();
			                memory[op.mem].x = cheat.imag();
			                break;
			}
			case INV: {
				Complex cheat = new Complex(memory[op.mem1].r,memory[op.mem1].x);
				// The parser compiles a/b as MULT(a, INV(b)).
				cheat = cheat.inverse();
                memory[op.mem].r = cheat.real();
                memory[op.mem].x = cheat.imag();
				break;
			}
			case NEG: 
				// The parser compiles a−b as ADD(a, NEG(b)).
				memory[op.mem].r = -memory[op.mem1].r;
				memory[op.mem].x = -memory[op .mem1].x;
				break;
				
			default:
				// Any instruction without a case above goes to S.e, and its slot is left as it
				// was.
				S.e("UNIMPLEMENTED:",op);
			}
		}
	}

	void dumpResults(String msg) {
		S.p("RESULTS:",msg);
		for (String s: results.keySet()) 
			S.p("    ",s,results.get(s));
	}

	void dumpSymbols(String msg) {
		S.p("SYMBOLS:",msg);
		for (String s: symbols.keySet()) 
			S.p("    ",s,symbols.get(s));
	}	

	void dumpCode(String msg) {
		S.p("CODE:",msg);
		// Each line shows the operation's current memory value, so alloc or execute must have run
		// first.
		for (Operation op: code) 
			S.p("     ",op);
	}

	/**
	 * Joins all strings into one input, then parses statements until it is used up, skipping ','
	 * and ';' between them. With "x -> 1 + y", x gets slot 0, then come 1 (if read as a number),
	 * y, their ADD, and an ASSIGN with mem1 0. Empty input leaves code empty.
	 */
	public void compile(String...strings) {
		symbols = new TreeMap<>();
		code = new ArrayList<>();
		memory = null;
		
		if (strings.length == 0) return;
		String e = "";
		for (String s: strings) {
			e += s;
		}
		expr = e;
		
		while (!expr.equals("")) {
			String before = expr;
			asgn();
			while (lookingAt(",",";"))
				take();
			skipWhite();
			// If a pass consumed nothing, one character is taken and reported, so the loop always
			// advances.
			if (expr.equals(before))
				error("ERROR UNEXPECTED '"+take()+"'");
		}
	}
	
	void alloc() {
		memory = new Storage[code.size()];
		for (int i = 0; i < memory.length; i++)
			memory[i] = new Storage();
	}
	
	void skipWhite() {
		// Consumes through take, so whitespace is also added to taken.
		while (!atEnd() && expr.substring(0, 1).matches("\\s")) {
			take();
		}
	}

	/**
	 * Skips leading whitespace as a side effect and matches by prefix, so "-" also matches "->";
	 * callers test "->" separately.
	 */
	boolean lookingAt(String...what) {
		skipWhite();
		for (String w: what) {
			if (expr.startsWith(w))
				return true;
		}
		return false;
	}

	/**
	 * Prints the message and records an ERROR operation tagged with it, so parsing goes on and
	 * execute later sends it to its default case.
	 */
	Operation error(String what) {
		System.out.println(what);
		return new Operation(Ins.ERROR,what);
	}


	Operation asgn() {
		Operation arg1 = add();
		// "->" is two characters, hence two takes; the target is whatever the left side parsed to.
		if (lookingAt("->")) {
			take();
			take();
			return new Operation( Ins.ASSIGN ,arg1,add());
		}
		if (lookingAt("=")) {
			take();
			return new Operation( Ins.ASSIGN ,arg1,add());
		}
		return arg1;
	}

	/**
	 * Builds sums left to right, for example "a - b + c" → ADD(ADD(a, NEG(b)), c). Stopping at
	 * "->" keeps its '-' from being read as a minus.
	 */
	Operation add() {      // + -
		Operation arg1 = mult();
		while (lookingAt("+","-")) {
			if (lookingAt("->") || lookingAt("=")) break;
			Operation arg2;
			if (lookingAt("-")) {
				take();
				arg2 = new Operation(Ins.NEG,mult());
			}
			else {
				take();
				arg2 = mult();
			}
			arg1 = new Operation(Ins.ADD,arg1,arg2);
		}
		return arg1;
	}

	boolean atEnd() {
		return expr.isEmpty();
	}

	public String take() {
		// Expects expr to be non-empty; substring(0, 1) throws on an empty string.
		String rval = expr.substring(0, 1);
		taken += rval;
		expr = expr.substring(1);
		return rval;
	}
	
	Operation mult() {    //  * / and implicit multiplication
		Operation arg1 = neg();
		// Stops at any token that ends a product, or at the end of input.
		while (!lookingAt("=","->","+","-",",","}","]",")",";") && !atEnd()) {
			Operation arg2;
			if (lookingAt("/")) {
				take();
				arg2 = new Operation(Ins.INV,power());
			}
			else if (lookingAt("*")) {
				take();
				arg2 = power();
			}
			else {
				// Anything else is implicit multiplication, so "2 a b" → MULT(MULT(2, a), b), and
				// "2(x)" works because '(' is not a stop token.
				String before = expr;
				arg2 = power();
				// Stops the product if nothing was consumed, so parsing cannot loop on an unknown
				// character.
				if (expr.equals(before))
					return error("ERROR UNEXPECTED '"+take()+"'");
			}
			arg1 = new Operation(Ins.MULT,arg1,arg2);
		}
		return arg1;
	}


	Operation neg() {    // -
		// Only a leading minus of a factor is handled here; it applies after ^, so "-a^2" →
		// NEG(POWER(a, 2)).
		if (lookingAt("-") && !lookingAt("->")) {
			take();
			return new Operation(Ins.NEG,power());
		}
		return power();
	}

	Operation power() {    // ^
		Operation arg1 = parens();
		if (lookingAt("^")) {
			take();
			// Takes one ^ with its exponent read by parens, such as "a^2" or "a^(b+c)".
			return new Operation(Ins.POWER,arg1,parens());
		}
		return arg1;
	}
	
	Operation parens() {     // ()
		if (lookingAt("(")) {
			take();
			 Operation arg1 = add();
             // A missing ')' gives an ERROR operation in place of the group's value.
             if (!lookingAt(")"))
                     return error("ERROR EXPECTING ')'");
		     take();
		     return arg1;
		}
		return square();
	}

	Operation square() {     // []
		if (lookingAt("[")) {
			take();
			Operation arg1 = add();
			if (!lookingAt("]"))
				return error("ERROR EXPECTING ']'");
			take();
			return arg1;			
		}
		return curly();
	}

	
	Operation curly() {	   //  {}
		// Compiles every comma-separated assignment in the braces into code, but the group's value
		// is the last one.
		if (lookingAt("{")) {
			take();
			Operation last;
			last = asgn();
			while (lookingAt(",")) {
				take();
				last = asgn();
			}
			if (!lookingAt("}"))
				return error("ERROR EXPECTING '}'");
			take();
			return last;
		}
		
		String tmp = atom();
		// These names are matched without regard to case and take the next group as their
		// argument, so "\[Sqrt](x)" becomes SQRT of x.
		if (tmp.equalsIgnoreCase("sqrt"))
			return new Operation(Ins.SQRT,parens());
		if (tmp.equalsIgnoreCase("conj"))
			return new Operation(Ins.CONJ,parens());
		if (tmp.equalsIgnoreCase("real"))
			return new Operation(Ins.REAL,parens());
		if (tmp.equalsIgnoreCase("imag"))
			return new Operation(Ins.IMAG,parens());		
		// An atom that is not a function name is tried as a number first, then treated as a
		// variable.
		Complex c = Complex.valueOf(tmp);
		if (c != null) {
			Operation op = new Operation(Ins.NUMBER,c);
			return op;
		}
		
		return symbol(tmp);
	}

	Operation symbol(String name) {
		// Creates at most one VARIABLE per name.
		Operation already = symbols.get(name);
		if (already == null) {
			already = new Operation(Ins.VARIABLE,name);
			symbols.put(name,already);
		}
		return already;	
	}

	boolean isLetter() {
		if (atEnd()) return false;
		// Letters and '$' can start an identifier; digits may follow.
		boolean rval = expr.substring(0, 1).matches("[a-zA-Z$]");
		return rval;
	}

	boolean isDigit() {
		if (atEnd()) return false;
		boolean rval = expr.substring(0, 1).matches("[0-9]");
		return rval;
	}

	public String atom() {
		// The pattern is a backslash then '['. "\[Name]" returns Name; a missing ']' prints the
		// rest of the input and parsing goes on. Returns "" when the next character starts neither
		// a name nor a number.
		if (lookingAt("\\[")) {
			take();
			take();
			String ident = identifier();
			skipWhite();
			if (lookingAt("]"))
				take();
			else
				System.out.println("ERROR IN XLATEMATEMATICA REMAINING:"+expr);
            return ident;
        }
		if (isLetter())
			return identifier();
		return number();
	}

	public String identifier() {
		String rval = "";
		if (isLetter()) {
			while (isLetter() || isDigit())
				rval += take();
			return rval;
		}
		return rval;
	}

	public String number() {
		String rval = "";
		// Reads only digits and dots, so a sign is handled by neg, and "2.5e3" yields "2.5" with
		// "e3" as a separate factor.
		while (isDigit() || lookingAt(".")) {
			rval += take();
		}
		return rval;
	}

	static String powerTest = "2^3";
	
	public String bigOne = "t1 -> (1/( \t\t 2 (1 + Qc^2) (b - a Qh)))(-a^2 Qc - b^2 Qc + 2 b e Qc + 2 b d Qc^2 - \t\t   a^2 Qh - b^2 Qh - 2 a e Qc Qh - \t\t   2 a d Qc^2 Qh - \\[Sqrt]((-a^2 Qc - b^2 Qc + 2 b e Qc + 2 b d Qc^2 -\t\t         a^2 Qh - b^2 Qh - 2 a e Qc Qh - 2 a d Qc^2 Qh)^2 - \t\t      4 (-b - b Qc^2 + a Qh + a Qc^2 Qh) (a^2 e + b^2 e - b e^2 + \t\t         a^2 d Qc + b^2 d Qc - 2 b d e Qc - b d^2 Qc^2 + a e^2 Qh + \t\t         2 a d e Qc Qh + a d^2 Qc^2 Qh))), t2 -> -(1/(\t\t  2 (1 + Qc^2) (b - a Qh)))(-2 b e - 2 b d Qc - a^2 Qc^2 - b^2 Qc^2 + \t\t    2 a e Qh - a^2 Qc Qh - b^2 Qc Qh + 2 a d Qc Qh - \t\t    Qc \\[Sqrt]((-a^2 Qc - b^2 Qc + 2 b e Qc + 2 b d Qc^2 - a^2 Qh - \t\t          b^2 Qh - 2 a e Qc Qh - 2 a d Qc^2 Qh)^2 - \t\t        4 (-b - b Qc^2 + a Qh + a Qc^2 Qh) (a^2 e + b^2 e - b e^2 + \t\t           a^2 d Qc + b^2 d Qc - 2 b d e Qc - b d^2 Qc^2 + a e^2 Qh + \t\t           2 a d e Qc Qh + a d^2 Qc^2 Qh)))";

	/**
	 * expr is the part of the input not yet parsed; taken collects every consumed character and is
	 * never reset.
	 */
	String expr;
	String taken = "";

	public static void main(String...args) {
		CompileMathematica c = new CompileMathematica();
		// Binds six named values, runs the code, then prints the symbols and results.
		c.executeWith("X1min",new Complex(-26.52582384864922),"X3min",new Complex(-26.52582384864922),
				"Rin",new Complex(25L),"Xin",new Complex(25L),"ZoR",new Complex(50L),"ZoX",new Complex(0L));
		c.dumpSymbols("finals");
		c.dumpResults("finals");
	}
	

	
}
