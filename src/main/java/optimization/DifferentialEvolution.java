/*
 * Searches for parameters that minimize a fitness value by evolving a table of candidate rows, and
 * exposes the run to the interpreter as a ClassStruct. Each row keeps its fitness in column 0 and
 * one parameter per ParamRange after it, and EvalFunc fills column 0 from the others. The
 * constructor fills rows at random, scores them, and registers derived properties plus an evolve
 * method. Each evolve(Select,int) pass moves rows, tests for a stop, then runs one evolve() pass
 * in which a row is replaced only by a strictly better trial row.
 */
package optimization;

import jalnobex.Complex;

import interp.ClassStruct;
import interp.Environment;
import interp.ICode;
import interp.SetGet;

import java.util.ArrayList;
import java.util.Arrays;

import parameters.ParamRange;

import storage.Storage;

import utilities.S;

@SuppressWarnings("serial")
public class DifferentialEvolution extends ClassStruct {
	public static String optionNames[] = {"SPAWN", "COUNT", "RATIO", "PRECISION", "SIZE", "SELECTION"};

	long creationTime = System.currentTimeMillis();
	long finishTime = System.currentTimeMillis();

	double [][] generation;
	/**
	 * Probability that a trial parameter, other than the forced one, takes a new value instead of
	 * the parent row's value.
	 */
	double newCR = 0.2;
	double newF = 0.5;
	public Select select = Select.RANDOM;
	double precision = 0.000001;
	ArrayList<ParamRange> ranges;
	EvalFunc eval;
	int count;
	Result result;
	long startTime;

	public interface EvalFunc {
	public void eval(double [] evec);
	}

	/**
	 * Demo fitness: the Euclidean distance of parameters 1 and 2 from the point (0.5, 0.25),
	 * written into column 0.
	 */
	static EvalFunc evalFunc = new EvalFunc() {
		public void eval(double [] n) {
			double x = n[1] - 0.5;
			double y = n[2] - 0.25;
			n[0] = Math.sqrt(x*x+y*y);
		}
	};


	public DifferentialEvolution(EvalFunc myEval, Select myg, double myp, ArrayList<ParamRange> ranges, int height) {
		super(null, null);
		eval = myEval;
		this.ranges = ranges;
		this.precision = myp;
		this.select = myg;


		// choose needs four distinct row indices, so with fewer than four rows its loop could
		// never finish; at least five rows are kept.
		height = Math.max(5, height);
		generation = new double[height][ranges.size() + 1];
		for (int row = 0  ;   row < generation.length  ; row++) {
			for (int col = 1  ;   col < generation[0].length  ; col++) {
				generation[row][col] = ranges.get(col-1).random();
			}
			eval.eval(generation[row]);
		}

		add(Storage.makeDerived(null, "count", env->new Complex(count)));
		add(Storage.makeDerived(null, "result", env->String.valueOf(result)));
		add(Storage.makeDerived(null, "generation", env->makeArray()));
		// Milliseconds from construction to the end of the latest evolve call.
		add("elapsed", env->new Complex(finishTime - creationTime));
		
		addInternalMethod("evolve",
				(env, all) -> doEvolve(env, all));
				
		}
		
	/**
	 * No arguments runs one pass. Otherwise the real part of the second argument, truncated and
	 * made positive, is the pass count, so -7.9 gives 7.
	 */
	Object doEvolve(Environment env, SetGet [] all) {
		int count = 0;
		if (all.length == 0)
			{ count = 1; }
		else if (all.length < 2)
			ICode.error(all[0], "Expected number");
		if (all.length >= 2) {
			Complex c = all[1].n(env);
			
			count = Math.abs((int) c.real());
		}
		Object obj = evolve(select, count);
		return obj;
	}

	ArrayList<ArrayList<Complex>> makeArray() {
		ArrayList<ArrayList<Complex>> rslt = new ArrayList<>();
		for (int row = 0  ;   row < generation.length  ; row++) {
			ArrayList<Complex> line = new ArrayList<>();
			for (int col = 0  ;   col < generation[0].length  ; col++) {
				double v = generation[row][col];
				line.add(new Complex(v));
			}
			rslt.add(line);
		}
		return rslt;
	}


	/**
	 * Returns the row itself plus three other distinct indices, drawing random indices and
	 * discarding any already chosen.
	 */
	int [] choose(int row) {
		// Always 0 is the row whose entry will be replaced
		int [] chosen = new int[4];
		chosen[0] = row;
		for (int i = 1  ;   i < chosen.length  ; ) {
			int candidate = (int) (Math.random() * generation.length);
			int j;
			for (j = 0  ;   j < i && chosen[j] != candidate  ; j++) {
			}
			if (j == i) {
				chosen[i++] = candidate;
			}
		}
		return chosen;
	}

	public void evolve() {
		double [][] next = new double[generation.length][];
		for (int row = 0  ;   row < generation.length  ; row++) {
			int [] chosen = choose(row);
			double [] x = generation[chosen[0]];
			double [] a = generation[chosen[1]];
			double [] b = generation[chosen[2]];
			double [] c = generation[chosen[3]];
			switch(select) {
			case BEST:
				a = generation[0];
			default:
				break;
			}
			double [] mutation = new double[a.length];
			// always force a random
			int must = 1 + (int) ((mutation.length-1) * Math.random());
			for (int i = 1  ;   i < mutation.length  ; i++) {
				double tmp = a[i] + newF * (b[i] - c[i]);
				// generate a random value in the range
				tmp = ranges.get(i-1).random();
				if (i == must) {
					mutation[i] = tmp;
				} else {
					if (Math.random() < newCR) {
						mutation[i] = tmp;
					} else {
						mutation[i] = x[i];
					}
				}
			}
			eval.eval(mutation);
			// Only strictly lower fitness wins, so a tie keeps the existing row.
			if (mutation[0] < generation[row][0]) {
				// better: replace
				next[row] = mutation;
			} else {
				// don't replace
				next[row] = generation[row];
			}
		}
		// The new table is swapped in only after the whole pass, so every trial in a pass reads
		// parent rows from the old table.
		generation = next;
	}

	void swapLines(int a, int b) {
		double [] tmp = generation[a];	
		generation[a] = generation[b];	
		generation[b] = tmp;
	}

	/**
	 * Runs at most count passes, and with count 0 nothing runs and result stays Failed. Each pass
	 * tests the best fitness and the gap between rows 0 and 1 against precision, and stops before
	 * evolving once either test passes.
	 */
	public ClassStruct evolve(Select myg, int count) {
		result = Result.Failed;
		this.count = 0;
		try {
			while(this.count++ < count) {
				// Not a full sort: lower fitness moves toward row 0, higher toward row 1
				for (int i = 0  ;   i < generation.length  ; i++) {
					if (generation[i][0] < generation[0][0]) {
						swapLines(0, i);
					}
					if (generation[i][0] > generation[1][0]) {
						swapLines(1, i);
					}
				}
				double diff = Math.abs(generation[0][0] - generation[1][0]);
				// This is tested first, so a best fitness below precision reports ReachedGoal even
				// when the gap is also small.
				if (generation[0][0] < precision) {
					result = Result.ReachedGoal;
				} else if (diff < precision) {
					result = Result.Flat;
				}
				if (result != Result.Failed) break;

				evolve();
				
			}
		} finally {
			finishTime = System.currentTimeMillis();
		}
		// Calls eval once more on row 0, which holds the lowest fitness after the ordering loop,
		// before returning this object.
		eval.eval(generation[0]);
		return this;
	}

	public double[][] getGeneration() {
		return generation;
	}

	// Debugging method that puts out the whole array in one shot
	public void dumpGeneration(double[][] generation) {
		S.p("-----------------------------------------");
		for (int row = 0  ;   row < generation.length  ; row++) {
			String prefix = "";
			for (int col = 0; col < generation[0].length; col++) {
				S.dangle(prefix + String.format("%g", generation[row][col]));
				prefix = " ";
			}
			S.p();
		}
	}
	static S myS = new S();
	static ParamRange [] testRanges = {
		new ParamRange(0.001, 1000.0), new ParamRange(0.00001, 100000.0)};

	public static void main(String[] args) {
		ArrayList<ParamRange> ranges = new ArrayList<>(Arrays.asList(testRanges));
		// Demo run with ten rows over two parameter ranges and up to 1000 passes, then prints the
		// table.
		DifferentialEvolution de = new DifferentialEvolution(evalFunc, Select.RANDOM, 0.000001, ranges, 10);
		Object r = de.evolve(Select.RANDOM, 1000);
	        de.dumpGeneration(de.getGeneration());
		myS.p("Result", r);
	}

	public class DifferentialEvolutionException extends RuntimeException {
		public String type;
		public String msg;

		public DifferentialEvolutionException(String type, String msg) {
			this.type = type;
			this.msg = msg;
		}

		public String toString() {
			return "DifferentialEvolutionException:" + type + " msg:"
					+ msg;
		}
	}
}
