/*
 * Translates Mathematica-style expression text into Java source made of nested calls such as plus,
 * times, negate, inverse, toThe and newOne, and prints each translated statement after the package
 * name. The constructor joins its lines into expr and drives a recursive-descent parser with the
 * levels asgn, add, mult, neg, power, parens, square, curly and atom, each lower level binding
 * tighter. Every level reads and consumes the shared expr string through lookingAt, skipWhite and
 * take, so the order of calls is the order of the parse. The two nested framework classes supply
 * methods with the generated names, and foo runs generated code against the Complex one.
 */
package utilities;

import jalnobex.Complex;

import java.util.ArrayList;

public class XlateMathematica
{
	/**
	 * Width limit for commaed: argument text shorter than this stays on one line, otherwise each
	 * argument gets its own line after indent.
	 */
	int 	maxWidth 	= 75;		
	String 	pkg 		= "Complex";
	String  indent 		= "";
	String 	expr 		= "";
	String  result 		= "";
	
	/**
	 * Gives the generated call names a Complex implementation; plus and times fold any number of
	 * extra operands into the first.
	 */
	public static class MathematicaFrameworkComplex
	{		
		Complex plus(Complex v1,Complex... vs)					{	return v1.plus(vs);		}
		Complex times(Complex v1,Complex... vs)					{	return v1.times(vs);	}
		
		Complex inverse(Complex v1)								{	return v1.inverse();	}
		Complex negate(Complex v1)								{	return v1.negate();		}
		Complex conj(Complex v1)								{	return v1.conj();		}
		Complex sqrt(Complex v1)								{	return v1.sqrt();		}
		Complex real(Complex v1)									{	return new Complex(v1.real());	}
		Complex imag(Complex v1)									{	return new Complex(v1.imag());	}
		/**
		 * Power as exp(log(v1)*v2), so the result follows the complex logarithm's branch.
		 */
		Complex toThe(Complex v1,Complex v2)					{	return v1.log().times(v2).exp();}
		
		Complex newOne(double v)								{	return new Complex(v); 	}
	}
	
public static class MathematicaFrameworkDouble
{		
	double plus(double v1,double... vs)						{	for(double v:vs) v1 += v; 		return v1;		}
	double times(double v1,double... vs)					{	for(double v:vs) v1 *= v; 		return v1;		}
	
	double inverse(double v1)								{	return 1.0/v1;					}
	double negate(double v1)								{	return -v1;						}
	
	double sqrt(double v1)									{	return Math.sqrt(v1);					}
	/**
	 * Real power through logarithms: toThe(2,3) is exp(ln 2 * 3) = 8; a negative v1 gives NaN,
	 * since Math.log is NaN there.
	 */
	double toThe(double v1,double v2)						{	return Math.exp(Math.log(v1)*v2);			} 
	
	double newOne(double v)									{	return v; 	}
}

	public static class foo extends MathematicaFrameworkComplex
	{
		Complex $X1a;
		Complex $X3a;
		Complex $X1b;
		Complex $X3b;

		/**
		 * Each a/b pair differs only in the sign of the shared root sqrt(Rin*X2^2*ZoR -
		 * Rin^2*ZoR^2): $X1 is (-X2*ZoR - Xin*ZoR ∓ root)/ZoR and $X3 is (-Rin*X2 ∓ root +
		 * Rin*ZoX)/Rin, with a taking the minus sign.
		 */
		public void run(Complex X2,Complex Rin,Complex Xin,Complex ZoR,Complex ZoX)
		{
			$X1a = times(plus(times(negate(X2),ZoR),negate(times(Xin,ZoR)),negate(sqrt(plus(times(Rin,toThe(X2,newOne(2)),ZoR),negate(times(toThe(Rin,newOne(2)),toThe(ZoR,newOne(2))))))))
			,inverse(ZoR));
			$X3a = times(plus(times(negate(Rin),X2),negate(sqrt(plus(times(Rin,toThe(X2,newOne(2)),ZoR),negate(times(toThe(Rin,newOne(2)),toThe(ZoR,newOne(2))))))),
			times(Rin,ZoX)),inverse(Rin));
			$X1b = times(plus(times(negate(X2),ZoR),negate(times(Xin,ZoR)),sqrt(plus(times(Rin,toThe(X2,newOne(2)),ZoR),negate(times(toThe(Rin,newOne(2)),
			toThe(ZoR,newOne(2))))))),inverse(ZoR));
			$X3b = times(plus(times(negate(Rin),X2),sqrt(plus(times(Rin,toThe(X2,newOne(2)),ZoR),negate(times(toThe(Rin,newOne(2)),toThe(ZoR,newOne(2)))))),
			times(Rin,ZoX)),inverse(Rin));
		}
	}
	
	public XlateMathematica(String p,String ind,String... ss)
	{
		// With no lines the constructor returns before setting pkg or indent, so their defaults
		// stay.
		if(ss.length == 0) return;
		if(p != null) pkg = p;
		indent = ind;
		
		String s = "";
		for(String ln: ss) s += ln;
		expr = s;
		// Each pass translates one top-level statement and then drops separating commas and
		// semicolons; if a pass consumed nothing, one character is taken and reported so the loop
		// still advances.
		while(!expr.equals(""))
		{
			String before = expr;
			result = asgn();
			System.out.println(pkg + " " + result);
			while(lookingAt(",",";")) take();
			skipWhite();
			if(expr.equals(before)) error("ERROR UNEXPECTED '" + take() + "'");
		}
	}
	
	public XlateMathematica()
	{
	}
	
	void skipWhite()
	{
		while(!atEnd() && expr.substring(0,1).matches("\\s")) take();
	}
	
	boolean lookingAt(String... what)
	{
		skipWhite();
		
		for(String w:what)
			if(expr.startsWith(w)) return true;
			
		return false;
	}
	
	/**
	 * Returns the message as well as printing it, so the message lands inside the generated text
	 * in place of the piece that failed.
	 */
	String error(String what)
	{
		System.out.println(what);
		return what;
	}
	
	/**
	 * Ordered operand list for encaps and commaed; the constructor requires a first operand.
	 */
	class Args
	{
		ArrayList<String> items = new ArrayList<String>();
		
		public Args(String init)
		{
			items.add(init);
		}
		
		public void add(String add)
		{
			items.add(add);
		}
		
		public ArrayList<String> get()
		{
			return items;
		}
	}
	
	/**
	 * Both the rule arrow and = become a Java assignment, so "A -> x" yields "A=x;". Without
	 * either, the sum text is returned bare with no semicolon.
	 */
	String asgn()
	{
		String rval 	= "";
	
		String tmp = add();
		if(lookingAt("->"))
		{
			take();
			take();
			rval = tmp + "=" + add() + ";";
		} else if(lookingAt("="))
		{
			take();
			rval = tmp + "=" + add() + ";";
		} else rval = tmp;
		
		return rval;
	}
	
	/**
	 * Sums flatten into one plus call, with each subtracted term wrapped in negate: "a - b + c"
	 * gives plus(a,negate(b),c). The "->" check keeps the arrow's minus from being read as
	 * subtraction. A lone term is returned unwrapped.
	 */
	String add()
	{
		String rval = "";
		Args args = new Args(mult());
		
		
		while(lookingAt("+","-") && !lookingAt("->"))
			if(lookingAt("-"))
			{
				take();
				Args tmp = new Args(mult());
				rval = encaps("negate",tmp);
				args.add(rval);
				
			} else
			{
				take();
				args.add(mult());
			}
		if(args.get().size() == 1) rval = args.get().get(0);
		else rval = encaps("plus",args);
		return rval;
	}
	
	boolean atEnd()
	{
		return expr.isEmpty();
	}
	
	String	taken = "";
	
	/**
	 * Precondition: expr is non-empty, because substring(0,1) throws on an empty string.
	 */
	public String take()
	{
		String rval = expr.substring(0,1);
		taken += rval;
		expr = expr.substring(1);
		return rval;
	}
	
	/**
	 * Adjacent factors multiply, as Mathematica writes products by juxtaposition: "z (zL)" gives
	 * times(z,zL), and "a/b" gives times(a,inverse(b)). Only the first factor may carry a unary
	 * minus.
	 */
	String mult()
	{
		String tmp = neg();
		Args args = new Args(tmp);
		while(true) 
		{
			if(lookingAt("+","-",",","}","]",")",";") || atEnd()) break;
			else if(lookingAt("/")) args.add(inverse());
			else if(lookingAt("*")) { take(); args.add(power()); }
			else
			{
				int before = expr.length();
				String p = power();
				// If power consumed no input, the loop stops here instead of spinning on a
				// character it cannot read.
				if(expr.length() == before) break;
				args.add(p);
			}
		}
		if(args.get().size() == 1) return args.get().get(0);
		return encaps("times",args);
	}
	
	/**
	 * A unary minus wraps only the following power, so "-x^2" becomes negate(toThe(x,newOne(2))).
	 */
	String neg()
	{
		String rval = "";
		
		if(lookingAt("-") && !lookingAt("->"))
		{
			take();
			Args args = new Args(power());
			rval = encaps("negate", args);
		} else rval = power();
		
		return rval;
	}
	
	String power()
	{
		// The exponent is read by parens, not power, so it is a single primary or a bracketed
		// group.
		String rval = parens();
		Args args = new Args(rval);
		if(lookingAt("^"))
		{
			take();
			args.add(parens());
			rval = encaps("toThe",args);
		}
		return rval;
	}
	
	String inverse()
	{
		String rval = "";
		if(lookingAt("/"))
		{
			take();
			Args args = new Args(power());
			rval = encaps("inverse",args);
		} else
			rval = error("ERROR IN INVERSE");
		return rval;
	}
	
	/**
	 * Wraps the comma-joined items in the bracket pair. For ["a","b"] and "()", it first builds
	 * "(\na,\nb\n)", which is under maxWidth and collapses to "(a,b)". Longer text keeps a line
	 * break plus indent before each item and before the closing bracket.
	 */
	String commaed(String enclose,Args a)
	{
		String rval = enclose.substring(0,1) + "\n";
		String comma = "";
		for(String arg:a.get()) 
		{
			rval += comma + arg;
			comma = ",\n";
		}
		rval += "\n" + enclose.substring(1);
		
		String replace = "\n" + indent;
		if(rval.length() < maxWidth) replace = "";
		
			rval = rval.replaceAll("\\n",replace);	
		return rval;
	}
	
	String encaps(String op,Args a)
	{
		return op + commaed("()",a);
	}
	
	/**
	 * Round and square brackets only group, returning the inner sum without brackets. Square
	 * brackets also carry function arguments: curly reads "Sqrt" and then calls parens for "[x]",
	 * which gives sqrt(x).
	 */
	public String parens()
	{
		String num = "";
		
		if(lookingAt("("))
		{
			take();
			num = add();
			if(lookingAt(")")) take();
			else return error("ERROR EXPECTING ')'");	
			return num;
		}
		else return square();
	}
	
	public String square()
	{
		String num = "";
		
		if(lookingAt("["))
		{
			take();
			num = add();
			if(lookingAt("]")) take();
			else return error("ERROR EXPECTING ']'");
			return num;
		} else return curly();
	}
	
	/**
	 * A braced list of statements stays a braced list, as in the test input {A -> ..., B -> ..., C
	 * -> ...}.
	 */
	public String curly()
	{
		if(lookingAt("{"))
		{
			take();
			Args a = new Args(asgn());
			while(lookingAt(",")) 
			{
				take();
				a.add(asgn());
			}
			if(lookingAt("}")) take();
			
			else return error("ERROR EXPECTING '}'");	
			return commaed("{}", a);
		} else {
			String tmp = atom();
			
			// builtin function names, matched ignoring case, take a bracketed argument
			 
			if(tmp.equalsIgnoreCase("sqrt")) return encaps("sqrt", new Args(parens()));
			if(tmp.equalsIgnoreCase("conj")) return encaps("conj", new Args(parens()));
			if(tmp.equalsIgnoreCase("real")) return encaps("real", new Args(parens()));
			if(tmp.equalsIgnoreCase("imag")) return encaps("imag", new Args(parens()));
			return tmp;
		}
	}
	
	boolean isLetter()
	{
		if(atEnd()) return false;
		// Accepting $ lets generated names such as $X1a be read back in.
		boolean rval = expr.substring(0,1).matches("[a-zA-Z$]");
		return rval;
	}
	
	boolean isDigit()
	{
		if(atEnd()) return false;
		boolean rval = expr.substring(0,1).matches("[0-9]");
		return rval;
	}
	
	public String atom()
	{
		String rval = "";
		
		// A backslash followed by [ starts a named character such as \[Alpha]; both characters are
		// taken and the bare name is returned.
		if(lookingAt("\\["))
		{
			take();
			take();
			String tmp = identifier();
			skipWhite();
			
			if(lookingAt("]")) take();
			else System.out.println("ERROR IN XLATEMATEMATICA REMAINING:" + expr);
			return tmp;
		} else if(isLetter()) rval = identifier();
		else
			rval = number();
			
		return rval;
	}

	public String identifier()
	{
		String rval = "";
		
		if(isLetter()) {
			while(isLetter() || isDigit()) rval += take();
		}
		
		return rval;
	}
	
	/**
	 * Collects digits and dots as written and wraps them, so "2" becomes newOne(2); when pkg is
	 * empty the bare literal is kept.
	 */
	public String number()
	{
		String rval = "";
		
		while(isDigit() || lookingAt("."))
			rval += take();
			
		if(pkg.equals("")) return rval;
		return "newOne(" + rval + ")";
	}
	
	public void test()
	{
		new XlateMathematica("Complex","  ",
"{A -> (z (-zL + zO) (-zL zO zS + zO zS^2 + Sqrt[",
"       z (zL - zO) (zO - zS) zS^2 (-zL + zS)]))/((zL - ",
"       zS) (-z (zL - zO) (zO - zS) + zO^2 (-zL + zS))), ",
"B -> (z (zL - zO) zS^2)/Sqrt[z (zL - zO) (zL - zS) zS^2 (-zO + zS)], ",
"C -> (z (-zL + zO) zS - Sqrt[",
"      z (zL - zO) (zO - zS) zS^2 (-zL + zS)])/(",
"      z (-zL + zO) + (zL - zS) (-zO + zS))}");
		System.out.println("done");
	}

}
