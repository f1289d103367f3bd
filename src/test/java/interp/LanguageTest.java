package interp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import analyze.AnalyzeEnv;
import jalnobex.Complex;
import jalnobex.GBL;
import storage.Memory;

/**
 * The language's own test programs (Syntax.test) and the error paths of the parser and of the
 * running code, each reported at its token through the source's reporter.
 */
class LanguageTest {

	@Test
	void selfTestRunsClean() {
		GBL.noWarnings = true;
		EvalPhase evalPhase = AnalyzeEnv.getEvalPhase();
		EvalPhase sweepPhase = AnalyzeEnv.getSweepPhase();
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		PrintStream both = new PrintStream(captured, true);
		System.setOut(both);
		System.setErr(both);
		try {
			new Syntax(new Environment()).test();
		} finally {
			System.setOut(out);
			System.setErr(err);
			AnalyzeEnv.setEvalPhase(evalPhase);
			AnalyzeEnv.setSweepPhase(sweepPhase);
		}
		String log = captured.toString();
		assertTrue(log.contains("done  Interp tests"), log);
		assertTrue(log.contains("finished testnetlist"), log);
		assertTrue(log.contains("ErrorCount:0"), log);
		for (String failure : new String[] { "couldn't understand", "caught exception", "error number",
				"sums differ", "is wrong", "TOP ISN'T A CLASS" })
			assertFalse(log.contains(failure), log);
		assertFalse(log.matches("(?s).*ErrorCount:[1-9].*"), log);
	}

	/** Compiles src in a class of its own; null when the parse reported errors. */
	static ClassStruct compile(String src, ArrayList<String> reports) {
		ClassStruct root = new ClassStruct(new Token("root"), null);
		ClassStruct block = new ClassStruct(new Token("B1"), root);
		root.add(new Memory(new Token("B1"), block, true));
		Environment e = new Environment(block);
		InputStream in = new InputStream("B1", src, (t, m) -> reports.add(t.gets() + "@" + t.getStart() + ":" + m));
		Object built = new Syntax(e).buildSymbolTable(0L, e, new String[0], "B1", in);
		if (built instanceof Crack) {
			((Crack) built).reportErrors();
			return null;
		}
		ClassStruct cls = assertInstanceOf(ClassStruct.class, built);
		new CodeGenerator1().generate(cls);
		return cls;
	}

	/** Compiles src in a class of its own and runs it; every report is "token@start:message". */
	static ArrayList<String> reportsOf(String src) {
		ArrayList<String> reports = new ArrayList<String>();
		ClassStruct cls = compile(src, reports);
		if (cls != null)
			assertThrows(InterpException.class, () -> cls.initialize().executeFinals());
		return reports;
	}

	/** The value of the program's last expression; its compile and run report nothing. */
	static Object valueOf(String src) {
		ArrayList<String> reports = new ArrayList<String>();
		ClassStruct cls = compile(src, reports);
		assertEquals("[]", "" + reports);
		Object value = cls.initialize().executeFinals();
		assertEquals("[]", "" + reports);
		return value;
	}

	@Test
	void errorsAreReportedAtTheirTokens() {
		assertEquals("[*@17:Needed an operand]", "" + reportsOf("dcl a = 1;\na = a * ;"));
		// an undeclared name outside an element has nowhere to become a parameter
		assertEquals("[b@11:No place to put requested item]", "" + reportsOf("dcl a = 1;\nb + 1;"));
		assertEquals("[Sqrt@3:invalid number of args]", "" + reportsOf("1;\nSqrt(1,2);"));
		// a run-time error: the index that is out of range
		assertEquals("[5@17:Index out of range]", "" + reportsOf("dcl a = {1,2};\na[5]+1;"));
	}

	@Test
	void anOptionalArgumentTakesTheValueGiven() {
		// the call without b comes first (and doesn't read b); the call with b after it was the fast path
		Object value = valueOf("dcl f(a, b:5) { if (a == 0) return 10; return a + b; }\nf(0) + 10 * f(1, 2)");
		assertEquals(10 + 10 * 3, assertInstanceOf(Complex.class, value).real(), 1e-9);
	}

	@Test
	void aCopiedDictionaryKeepsItsReadOnlyEntries() {
		// an array declared with a dictionary holds copies of it
		String src = "dcl d = {a:1, b:2};\nSetReadOnly(d.a, 1);\ndcl c[2] = d;\nc[1].b = 3;\n";
		assertEquals("[a@69:Illegal target for assign (2)]", "" + reportsOf(src + "d.a = 5;"));
		assertEquals("[a@72:Illegal target for assign (2)]", "" + reportsOf(src + "c[1].a = 5;"));
	}
}
