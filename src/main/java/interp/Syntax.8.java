package interp;

import jalnobex.Complex;

import analyze.AnalyzeEnv;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import utilities.S;

public class Syntax {
	/**
	 * This field is not final, so the source strings that concatenate it read its value in textual
	 * order. It must stay declared above them, or they would embed "null".
	 */
	static String NETLISTNAME = "__Netlist";

	Scope scope;

	interface Parser {
		FTPL parse(Level l, long whatsOK);
	}

	public class SyntaxError extends RuntimeException {
		String msg;
		Token tkn;
		}

	interface TryThing {
		FTPL f() ;
		}

	class Level {
		Level previous;
		Parser parser;
		Opr[] oprs;
		public Level(Parser p, String... args) {
			// Each new Level links to the Level constructed just before it and becomes the latest
			// one. Construction order therefore fixes the chain that higher() walks.
			previous = previousLevel; previousLevel = this;
			parser = p;
			oprs = new Opr[args.length];
			for (int i = 0 ; i < args.length ; ++i)
				oprs[i] = new Opr(args[i]);
			}
		public FTPL higher(long whatsOK) {
			// hands parsing on to the level that was created before this one
			return previous.parser.parse(previous, whatsOK);
		}
		}
	Crack cracked;

    /**
     * Every string, including the last, is followed by a newline, so ("a","b") gives "a\nb\n" and
     * no arguments give "". A leading "" argument adds a blank first line.
     */
    public static String concatProgram(String... strings) {
    	String result = "";
    	for (String s : strings)
    		result += s+"\n";
    	return result;
    	}
    /**
     * This must stay declared above shortSum and testProgram. Their initializers call
     * performance(false) during class loading and would otherwise see 0.0.
     */
    static double sumOfFirst = 10000.0;

	/**
	 * Every cmp that fails increments errorCount, so a passing run prints ErrorCount:0. Tests 41
	 * to 44 check that && and || skip the right operand. Tests 50 onward check that an index
	 * expression like ++a is evaluated exactly once in compound assignment.
	 */
	public static String opTest = Syntax.concatProgram("",
		"println('-----------start opTest ----------');",
		"dcl errorCount = 0;",
		"dcl trace = 0;",
		"dcl cmp(n,a,b)    { if (a != b) {++errorCount; errorOutln('error number:'+n+ '...'+a+' != '+b);} else if (trace) println('test:'+n);}",
		"dcl notcmp(n,a,b) { if (a == b) {++errorCount; errorOutln('error number:'+n+ '...'+a+' != '+b);} else if (trace) println('test:'+n);}",
		"dcl a,ary,strct;",
		"strct = {a:1,b:2,c:3,print:55}; cmp(101,strct.b,2); cmp(101.1,strct['c'],3);",
		"strct = {a:1,b:2,c:3,print:55}; cmp(101.6,strct.print,55); cmp(101.7,strct['print'],55);",
		"ary = {0,1,2,3,4,5}; cmp(100,SizeOf(ary),6);",
		"dcl inc(a) {return a+1;} cmp(102,inc(4),5);",
		"cmp(100,SizeOf('test'),4);",
		"cmp(41, 0 ? 2 : 3, 3);",
		"cmp(42, 1 ? 2 : 3, 2);",
		"cmp(1,1 + -1,0);",
		"cmp(2,1 + -2,-1);",
		"cmp(3,2*3,6);",
		"cmp(4,4**2,16);",
		"cmp(5,4**.5,2);",
		"a = 1; cmp(6,++a,2);",
		"a = 1; cmp(7,--a,0);",
		"cmp(8,!1,0);",
		"cmp(8.5,!0,1);",
		"cmp(9,~-4,3);",
		"cmp(10,j 3,3j);",
		"cmp(11,1 < 2, 1);",
		"cmp(12,1 <= 2,1);",
		"cmp(14,1 >  2,0);",
		"cmp(15,3 < 2, 0);",
		"cmp(16,3 <= 2,0);",
		"cmp(17,3 >= 2,1);",
		"cmp(18,3 >  2,1);",
		"cmp(19,3 == 2,0);",
		"cmp(20,2 == 2,1);",
		"cmp(21,3 != 2,1);",
		"cmp(22,2 != 2,0);",
		"cmp(23,4.5*3,13.5);",
		"cmp(24,4.5/3,1.5);",
		"cmp(25,10%3,1);",
		"cmp(26,5+9,14);",
		"cmp(27,5-9,-4);",
		"cmp(28,2<<2,8);",
		"cmp(29,8>>2,2);",
		"cmp(30,8>>>2,2);",
		"cmp(31,8 & 9,8);",
		"cmp(32,8 ^^ 9,1);",
		"cmp(33,8 | 4,12);",
		"cmp(34, 8 && 4,1);",
		"cmp(35, 8 && 0,0);",
		"cmp(36,   0 && 4,0);",
		"cmp(36.5, 0 && 0,0);",
		"cmp(37, 8 || 4,1);",
		"cmp(38, 8 || 0,1);",
		"cmp(39, 0 || 4,1);",
		"cmp(40, 0 || 0,0);",
		"a=0;cmp(41,1 || ++a,1); cmp(41.1,a,0);", // a should not change
		"a=0;cmp(42,0 || ++a,1); cmp(42.1,a,1);", // a should change
		"a=0;cmp(43,1 && ++a,1); cmp(43.1,a,1);", // a should change
		"a=0;cmp(44,0 && ++a,0); cmp(44.1,a,0);", // a should not change
		"ary = {0,1,2};",
		"a=0; cmp(50,++ary[++a],2); cmp(50.1,a,1);",
		"a=1; cmp(51,++ary[--a],1); cmp(51.1,a,0);",
		"a=0; ary = {0,1,2}; cmp(52,ary[++a] += 11, 12); cmp(52.1,a,1);",
		"a=0; ary = {0,1,2}; cmp(53,ary[++a] -= 11,-10); cmp(53.1,a,1);",
		"a=1; ary = {0,1,2}; cmp(54,ary[++a] /= 2,   1); cmp(54.1,a,2);",
		"a=0; ary = {0,1,2}; cmp(55,ary[++a] %= 2,   1); cmp(55.1,a,1);",
		"a=0; ary = {0,1,2}; cmp(56,ary[++a] ^^= 3,  2); cmp(56.1,a,1);",
		"a=0; ary = {0,1,2}; cmp(57,ary[++a] |= 2,   3); cmp(57.1,a,1);",
		"a=0; ary = {0,1,2}; cmp(58,ary[++a] &= 3,   1); cmp(58.1,a,1);",
		"a=0; ary = {0,1,2}; cmp(59,ary[++a] <<= 1,  2); cmp(59.1,a,1);",
		"a=1; ary = {0,1,2}; cmp(60,ary[++a] >>= 1,  1); cmp(60.1,a,2);",
		"a=1; ary = {0,1,2}; cmp(61,ary[++a] >>>= 1, 1); cmp(61.1,a,2);",
		"a=0; ary = {0,1,2}; cmp(62,ary[++a] ||= 11, 1); cmp(62.1,a,1);",
		"a=0; ary = {0,1,2}; cmp(63,ary[++a] &&= 11, 11); cmp(63.1,a,1);",
		"a=0; ary = {0,1,2}; cmp(64,ary[++a] *=  11, 11); cmp(64.1,a,1);",
		"a=1; ary = {0,1,2}; cmp(64,ary[++a] **=  2,  4); cmp(64.1,a,2);",
		"cmp(70,10|||10,5);",
		"a=20; a|||=20; cmp(71,a,10);",
		"notcmp(107,1,2);",
		"println('------ ErrorCount:'+errorCount+' -------');",
		"println('------------Done-----------');");

	/**
	 * The & parameter writes back to the caller's variable, so this is expected to print val:55.
	 */
	public static String testByReference = concatProgram("",
		"dcl myPoke(&a,b) {a=b;}",
		"dcl val = 2; myPoke(val,55);",
		"println('val:'+val);");

	public static String shortSum = concatProgram("",
		"$MaxLoopCount = 1M;",
		"dcl expect = "+performance(false)+";",
		"dcl size = "+sumOfFirst+";",
		"dcl sumFirstI(n) {",
		"\t\t   dcl sum=0;",
		"         for (dcl i=1;i<=n;++i)",
		"\t\t\t\tsum+=i;",
        "         return sum;",
    	"         };",
	    "dcl start = Time.millis;",
	    "dcl sum = sumFirstI(size);",
	    "dcl end = Time.millis;",
		"print('sum of first '+size+' sum:'+sum);",
		"println(' shortSum elapsed:'+(end-start));",
		"if (sum != expect) errorOut('sums differ:',sum,expect);");

	/**
	 * The first half loops s.i down from size to 0 inclusive, summing into s.sum. The second half
	 * repeats the sum with a local loop, so the two elapsed times can be compared.
	 */
	public static String testProgram = concatProgram("",
		"$MaxLoopCount = 1M;",
		"dcl expect = "+performance(false)+";",
		"dcl size = "+sumOfFirst+";",
		"dcl start = Time.millis;",
		"dcl s = {i:size,sum:0};",
		"dcl sumFirstN(s) {",
		"\t\t\t$maxLoopCount = size*2;",
        "         for (s=s;s.i>=0;--s.i)",
    	" \t\t\t\t{",
        "\t\t\t\ts.sum += s.i;",
        "\t\t\t\t}",
        "         };",
	    "sumFirstN(s);",
		"print('sum of first '+size+' sum:'+s.sum);",
	    "dcl end = Time.millis;",
		"println(' structure elapsed:'+(end-start));",
		"",
	    "start = Time.millis;",
    	"dcl sumFirstI(n) {",
    	"\t\t   dcl sum=0;",
        "         for (dcl i=1;i<=n;++i)",
    	" \t\t\t\t{",
        "\t\t\t\tsum+=i;",
        "\t\t\t\t}",
        "         return sum;",
    	"         };",
	    "dcl sum = sumFirstI(size);",
		"print('sum of first '+size+' sum:'+sum);",
	    "end = Time.millis;",
		"println('  complex  elapsed:'+(end-start));",
		"if (sum != expect) errorOut('sums differ:',sum,expect);");

	// sums 0..sumOfFirst in Complex arithmetic as a reference value and timing
	static 
	double performance(boolean print) {
		long start = (new Date()).getTime();
		Complex last = new Complex(sumOfFirst);
		Complex sum = Complex.ZERO;
		// Timing restarts here so the construction of last is not counted.
		start = (new Date()).getTime();
		// The bound is inclusive (<=), so last itself is added. The result is n(n+1)/2, e.g.
		// 10000*10001/2 = 50005000.
		for (Complex i = Complex.ZERO; i.compareTo(last) <= 0; i=i.plus(Complex.ONE))
			sum = sum.plus(i);
		long end = (new Date()).getTime();
		if (print)
			S.p("sum of first "+last+" sum:"+sum+"  java      elapsed:"+(end-start));
		// Only the real part is returned; the imaginary part is dropped.
		return sum.real();
		}
	
	
	public static String simpleClass = Syntax.concatProgram(
		"class a {dcl b = 243;}",
		"dcl a1 = new a();",
		"dcl a2 = new a();",
		"a1.b = 575; a2.b = 243;",
		"if (a1.b != 575) errorOut('a1 is wrong',a1.b,' should be 575');",
		"if (a2.b != 243) errorOut('a2 is wrong',a2.b,' should be 243');");

	/**
	 * Each call builds a fresh Environment and Scope, so programs never share state. It returns
	 * null on crack errors or when the top of the scope is not a class.
	 */
	public ClassStruct doATest(String prog) {
		String name = "testSuite";
		Environment e = new Environment();
		scope = new Scope(e);
		// Pushing a class first makes the whole program parse as the body of one class.
		// amAtClassLevel() below depends on this.
		scope.pushClass(new Token("<doATest>"));
		testExpecting(0L, name, null, prog);
		if (cracked.hasErrors()) {
			cracked.dumpIfErrors();
			S.p("TPLS:");
			this.getTPLs().dump("");
			return null;
		}
		if (!scope.amAtClassLevel()) {
			S.e("TOP ISN'T A CLASS");
			return null;
		}
		// This cast is only reached after amAtClassLevel() has confirmed the top is a class.
		ClassStruct cls = (ClassStruct) scope.env.stack;
		cls.state = 1;
		// Code is generated before initialize() runs on the class.
		CodeGenerator1 cg = new CodeGenerator1();
		cg.generate(cls);
		cls.initialize();
		return cls;
		}	
	
	ClassStruct classStruct;
	
	public Object buildSymbolTable(long whatsOK, Environment e, String[] keywords, String name,InputStream iss) {
		// Wraps the single stream so both overloads share one path.
		ArrayList<InputStream>  streams = new ArrayList<InputStream>();
		streams.add(iss);
		return buildSymbolTable(whatsOK,e,keywords,name,streams);
		}
	// returns the cracker when it found errors, otherwise the top class
	public Object buildSymbolTable(long whatsOK, Environment e, String[] keywords, String name,ArrayList<InputStream>  iss) {
	    // Cleared first so that an error return leaves no class from an earlier call.
	    classStruct = null;
	    // This local hides the field cracked. The field is left untouched here, so only the
	    // returned value carries this crack's errors.
	    Crack cracked = new Crack(keywords, 49L);
		ArrayList<Token>  syntacticList = cracked.crack(iss);
		// A new Syntax over e does the parse, so the result is read back from e rather than from
		// this object.
		Syntax syntax = new Syntax(e);
		syntax.scope = new Scope(e);
		try {
			syntax.syntaxBaseExpression(whatsOK, name, syntacticList);
			} catch (SyntaxError se ) {}
		if (cracked.hasErrors())
			return cracked;
		// This cast throws ClassCastException if the top of e's stack is not a ClassStruct.
		classStruct = (ClassStruct) e.topOfStack();
		return classStruct;
	}

	
	public static String testNetlist = concatProgram(
		"println('------------  starting testNetlist -------------');",
		"P1 a b;",
		"P2 a gnd;",
		"dcl MHz = 10;",
		"dcl val = 23; dcl q = 17; dcl f = 243;",
		"C0 1 a b;",
		"C1 1 a b q;",
		"C2 1 a b q f;",
		"C3 (1 q) a b;",
		"C4 (1 q f) a b;",
		"L0 1 a b;",
		"L1 1 a b;",
		"L2 1 a b;",
		"L3 1 a b;",
		"L4 1 a b;",
		"K6 L0 L1 L2 L3 L4 1 2 3 4  5 6 7  8 9  10;",
		"R0 val w1 w2;",
		"R1 val w1 w2 q;",
		"R2 val w1 w2 q f;",
		"R3 (val) w1 w2;",
		"R4 (val q) w1 w2;",
		"R5 (val q f) w1 w2;",
        "vcvs0 w1 w2 w3 w4 val;",
        "vccs0 w1 w2 w3 w4 val;",
		"dcl len = 1, Zo = 2, vf = 3, k0 = 4, k1 = 5, k2 = 6;",
		"dcl loss = 8, freq = 9;",
		"trans0 w1 w2 w3 w4 len;",
		"trans1 w1 w2 w3 w4 len Zo;",
		"trans2 w1 w2 w3 w4 len Zo vf;",
		"trans3 w1 w2 w3 w4 len Zo vf loss;",
		"trans4 w1 w2 w3 w4 len Zo vf loss freq;",
		"trans5 w1 w2 w3 w4 len {'Belden 8219'};",
		"trans6 w1 w2 w3 w4 len {vf Zo k0 k1 k2};",
		"trans7 w1 w2 w3 w4 len feet;",
		"trans8 w1 w2 w3 w4 len inches;",
		"trans9 w1 w2 w3 w4 len cm;",
		"trans10 w1 w2 w3 w4 len cms;",
		"trans11 w1 w2 w3 w4 len meter;",
		"trans12 w1 w2 w3 w4 len meters;",
		"println('------------  finished testnetlist-----------------');");

	public static String testFBlock = concatProgram(
		"println('------------- starting  testFBlock ------------');",
		"dcl MHz = 10;",
		"dcl Zl=1,len=2,Zo=3,vf=4,loss=5,freq=1;",
		"T(Zl,len,Zo,vf,loss,freq);",
		"T(Zl,len,Zo,vf,loss);",
		"T(Zl,len,Zo,vf);",
		"T(Zl,len,Zo);",
		"T(Zl,len);",
		"dcl z0=.1,z1=.2,z2=.3;",
		"T(Zl,len,{vf,Zo,z1,z1,z2});",
		"C(318p);",
		"C(318p,2k);",
		"C(318p,2k,1);",
		"L(318p);",
		"L(318p,2k);",
		"L(318p,2k,1);",
		"R(50);",
		"X(50);",
		"println('------------- finishing testFBlock ------------');");

	/**
	 * This checks that a by-reference argument can be a struct field or an array element. That
	 * includes an element past the current end of the array.
	 */
	public static String testProgram3 = concatProgram("",
		"dcl target;",
		"println('target:'+target);",
		"println('target=null:'+(target==null));",
		"poke(target,5);",
		"println('target=null:'+(target==null));",
		"println('target:'+target);",
		"dcl myPoke(&pointer,b){pointer=b;};",
		"myPoke(target,55);",
		"println('target after myPoke:'+target);",
		"dcl aStruct = {a:1};",
		"myPoke(aStruct.a,55);",
		"println('aStruct:'+aStruct);",
		"dcl anArray = {0,5,10};",
		"anArray[12] = 'twelve';",
		"println('anArray:'+anArray);",
		"myPoke(anArray[12],'12');",
		"println('anArray now:'+anArray);",
		"myPoke(anArray[12],null);",
		"println('anArray then:'+anArray);",
		"myPoke(anArray[13],'13');",
		"println('anArray finally:'+anArray);"
		);

	public static String testClasses = Syntax.concatProgram("",
		"println('-----------start classTest ----------');",
		"dcl errorCount = 0;",
		"dcl trace = 0;",
		"dcl cmp(n,a,b)    { if (a != b) {++errorCount; errorOutln('error number:'+n+ '...'+a+' != '+b);} else if (trace) println('test:'+n);}",
		"dcl notcmp(n,a,b) { if (a == b) {++errorCount; errorOutln('error number:'+n+ '...'+a+' != '+b);} else if (trace) println('test:'+n);}",
		"dcl outer = 'outer';",
		"class a{",
		"    dcl a=23; ",
		"    dcl add23(arg) {return a+arg;}",
		"    class b {dcl return23(){return a;} dcl val = 13;}",
		"    class c {dcl returnOuter(){return outer;}}",
		"    }",
		"dcl ana = new a(); ana.a = 243;",		
		"cmp(1.1,outer,ana.outer);",
		"cmp(27.1,new a().new b().val,13);",
		"dcl anothera = new a(); anothera.a = 575;",
		"cmp(8.1,243,ana.a); cmp(8.2,575,anothera.a);",
		"cmp(1,50,(new a()).add23(27));",
		"cmp(2,23,   ((new a()).new b()).return23());",
		"cmp(3,outer,((new a()).new c()).returnOuter());",		
		"dcl foo = ana.new b(); foo.val = 23;",
		"dcl bar = ana.new b(); bar.val = 17;",
		"cmp(4.1,foo.val,23); cmp(4.2,bar.val,17);",
		"foo.outer = 'doghouse'; cmp(5,foo.outer,bar.outer);",
		"class WithArg(a) {dcl val = a;}",
		"dcl anWithArg = new WithArg(222); cmp (5,222,anWithArg.a);",
		"println('------ ErrorCount:'+errorCount+' -------');",
		"println('------------Done-----------');");

	public static String testProgram1 = concatProgram("",
		"println('--------------------  test program 1 ------------------');",

		"{dcl a;}{dcl b;}{dcl a;}",
		"dcl classA,classB;",
		"dcl classFunc(arg) {dcl local; {dcl local;} {dcl local; return arg+classB;}}",

		"println('---------------- end  test program 1 ------------------');");

	public static String oldsimpleSource =
		"P1 w1 gnd;\n" + 
		"//L0 795n w1 w2;\n" + 
		"//C0 318.2p w2 w3;\n" + 
		"//R0 50 w3 w4;\n" + 
		"P2 w4 gnd;\n" 
		;
	
	public static String foosimpleSource =
		"P1 w0 gnd;\n" + 
		"P2 w1 gnd;\n" + 
		"L0 800n w0 gnd;\n" + 
		"L1 800n w1 gnd;\n" + 
		"K0 L0 L1 1;\n" ;
	
	public static String vcvssimpleSource =
		"P1 _net1 gnd ;  \n" + 
		"P2 _net5 gnd ; \n" + 
		"vcvs1 _net4 gnd _net5 gnd 10; \n" + 
		"R1 10k _net5 _net1 ;  \n" + 
		"R2 1 _net4 _net1 ;  \n" ; 

	public static String dogsimpleSource =
		"trans0 w1 gnd w2 gnd 5{.667 50 0 0 0};\n"+ 
		"P1 w1 gnd ; \n" + 
		"P2 w2 gnd ; \n" ;


	public static String bigsimpleSource =
		"MHz = 1;\n" + 
		"class a{" +
		"P1 _net3 gnd ;\n" + 
		"P2 _net4 gnd ;\n" + 
		"C1 (318p) _net10 _net5 ;\n" + 
		"trans1 _net3 _net5 gnd gnd 5;\n" + 
		"trans2 _net6 gnd _net10 gnd 20;\n" + 
		"L1 (800n) _net6 gnd ;\n" + 
		"L2 (800n) _net4 gnd ; \n" + 
		"}\n" + 
		"dcl start = Time.millis;\n" + 
		"dcl b = new a();\n" +
		"dcl inc = .1;\n" + 
		"dcl numPoints = 0;\n" +  
		"for (MHz = 1; MHz < 100; MHz += inc) {\n" + 
		"++numPoints;\n" + 
		"_Stamp(b);\n" + 
		"}\n" + 
		"('time:'+(Time.millis-start)+ '  NumPoints:'+numPoints);\n" + 
		"";

	public static String sprmsimpleSource =
			"sprm0 w1 gnd w2 gnd {.11,.21,.12,.22,50,50};\n" + 
			"P1 w1 gnd;\n"+
			"P2 w2 gnd;\n"+

			"_ApplyV("+NETLISTNAME+",.1,1);"+ 
			NETLISTNAME+".sprm0.p;";

		
		public static String doubleXFormersimpleSource = 
				"P1 w1 gnd ; \n" + 
			    "L0 8u w1 gnd 1k; \n" +
				"L1 8u w2 gnd 1k; \n" +
				"K0 L0 L1 .9; \n" +
				"L2 8u w2 gnd 1k; \n" +
				"L3 8u w3 gnd 1k; \n" +
			    "K1 L2 L3 .9; \n" +
			    "P2 w3 gnd ; \n" +
			    NETLISTNAME+".disABCD;"; 

		public static String xtalsimpleSource =
			"MHz = 1;\n" + 
			" dcl C1_ = 10p;\n" + 
			" dcl C2_ = 318p;\n" + 
			" dcl Ccpl = 318n;\n" + 
			" dcl L1_ = 800n;\n" + 
			"class a{\n" + 
			" //   dcl MHz = 1;\n" + 
			"        P1 _net3 gnd ;\n" + 
			"    C1 (C1_) _net8 _net3 ;\n" + 
			"    L1 (L1_) _net8 _net7 ;\n" + 
			"    C2 (C2_) _net7 _net3 ;\n" + 
			"    C3 (C1_) _flt1 _net8 ;\n" + 
			"    L2 (L1_) _flt1 _flt3 ;\n" + 
			"    C4 (C2_) _flt3 _net8 ;\n" + 
			"    C5 (C1_) _flt4 _flt1 ;\n" + 
			"    L3 (L1_) _flt4 _flt6 ;\n" + 
			"    C6 (C2_) _flt6 _flt1 ;\n" + 
			"    C7 (C1_) _flt7 _flt4 ;\n" + 
			"    L4 (L1_) _flt7 _flt9 ;\n" + 
			"    C8 (C2_) _flt9 _flt4 ;\n" + 
			"    C9 (C1_) _net2 _flt7 ;\n" + 
			"    L5 (L1_) _net2 _flt12 ;\n" + 
			"    C10 (C2_) _flt12 _flt7 ;\n" + 
			"    C11 (Ccpl) gnd _net8 ;\n" + 
			"    C12 (Ccpl) gnd _flt1 ;\n" + 
			"    C13 (Ccpl) gnd _flt4 ;\n" + 
			"    C14 (Ccpl) gnd _flt7 ;\n" + 
			"    P2 _net2 gnd ;\n" + 
			"    }\n" + 
			"dcl start = Time.millis;\n" + 
			"dcl b = new a();\n" +
			"dcl inc = .1;\n" + 
			"dcl numPoints = 0;\n" +  
			"for (MHz = 1; MHz < 100; MHz += inc) {\n" + 
			"    ++numPoints;\n" + 
			" //   b.MHz = MHz;\n" + 
			"    b._Stamp();\n" + 
			"    }\n" + 
			"('time:'+(Time.millis-start)+ '  NumPoints:'+numPoints);\n" + 
			"";

	/**
	 * The phases are set before any program runs. shortSum runs both before and after testProgram,
	 * so its timing can be compared across runs.
	 */
	public void test() {
		AnalyzeEnv.setEvalPhase(EvalPhase.endOfEval);
		AnalyzeEnv.setSweepPhase(EvalPhase.inSweep);
		System.out.println("-------------start Interp tests-------------");


		doATest(Syntax.simpleClass);

		doATest(testClasses);
	 	doATest(Syntax.opTest);
 		performance(true);
		doATest(Syntax.shortSum);
	 	doATest(Syntax.testProgram);
		doATest(Syntax.shortSum);
		doATest(testFBlock);

	    doATest(Syntax.testNetlist);
	    doATest(Syntax.testProgram1);
	    doATest(Syntax.funcTest);

	    doATest(Syntax.forTest);
	    System.out.println("-------------done  Interp tests-------------");

		}

	}
