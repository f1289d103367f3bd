/*
 * Minimizes a caller-supplied function of several parameters with the Nelder-Mead simplex method,
 * and exposes the run to the interpreter as a ClassStruct. The constructor registers derived
 * properties, then builds the starting simplex and iterates at once through doNelderMead. After
 * that it adds a step method that continues from the current simplex. Rows keep the function value
 * in column 0 and the parameters after it. With useLogs the stored parameters are natural
 * logarithms, and minimize, getBest, makeBest and makeArray convert them back with exp.
 */
package optimization;

import jalnobex.Complex;

import interp.ClassStruct;
import interp.Environment;
import interp.ICode;
import interp.SetGet;

import java.util.ArrayList;

import storage.Storage;

import utilities.S;

// Nelder-Mead simplex minimizer, optionally working on the logarithms of the parameters
@SuppressWarnings("serial")
public class NelderMead extends ClassStruct {
	static S myS = new S();

	long creationTime = System.currentTimeMillis();
	long finishTime = System.currentTimeMillis();

	public static String optionNames[] = {"COUNT", "POSITIVES", "TOLERANCE"};

	public interface Func {
		public double f(double [] by);
	}
	int $iter;
	
	Result result;
	
	double spread;
	// Work on the logarithms of the parameters
	boolean useLogs = false;
	Func minimizeFunction;
	/**
	 * Every evaluation goes through here, so the caller's Func always receives real parameter
	 * values, not logarithms.
	 */
	double minimize(double [] by) {
		return minimizeFunction.f(expArray(by));
	}

	public NelderMead(Environment $SUPER_ENV,
			Func myFunc,
			double [][] simplex,
			int $MaxIter,
			double $Tolerance,
			boolean useLogs) {
		super(null, null);
		this.minimizeFunction = myFunc;
		this.useLogs = useLogs;

		add("elapsed", env->new Complex(finishTime - creationTime));
		add(Storage.makeDerived(null, "count", env->new Complex($iter)));
		add(Storage.makeDerived(null, "spread", env-> new Complex(spread)));
		add(Storage.makeDerived(null, "tolerance", env->new Complex($Tolerance)));
		add(Storage.makeDerived(null, "result", env->""+result));
		add(Storage.makeDerived(null, "simplex", env-> makeArray()));
		add(Storage.makeDerived(null, "best", env-> makeBest()));
		try {
			doNelderMead($SUPER_ENV, simplex, $MaxIter, $Tolerance);
		} finally {
			finishTime = System.currentTimeMillis();
		}
		
		
		addInternalMethod("step",
				(env, all) -> doStep(env, all));
		
		
		
	}
	/**
	 * No arguments runs one iteration. Otherwise the truncated, positive real part of the second
	 * argument is the iteration count, so 12.6 gives 12.
	 */
	NelderMead doStep(Environment env, SetGet [] all) {
		int count = 0;
		if (all.length == 0)
			{ count = 1; }
		else if (all.length < 2)
			{ ICode.error(all[0], "Expected number"); }
		if (all.length >= 2) {
			Complex c = all[1].n(env);
			
			count = Math.abs((int) c.real());
		}
		doStep(count);
		return this;
	}

	double [] logArray(double [] in) {
		if (!useLogs) return in;
		double [] rval = new double[in.length];
		for (int i = 0  ;   i < in.length  ; i++) {
			// The magnitude is used, floored at 1e-20, so -2 becomes log 2, 0 becomes about
			// -46.05, and the sign is lost.
			double v = Math.max(1e-20, Math.abs(in[i]));
			rval[i] = Math.log(v);
		}
		return rval;
	}
	
	double [][] logArray(double [][] in) {
		if (!useLogs) return in;
		double [][] rval = new double[in.length][];
		for (int i = 0  ;   i < in.length  ; i++) {
			rval[i] = logArray(in[i]);
		}
		return rval;
	}

	double [] expArray(double [] in) {
		// Without logs the same array is handed back, not a copy, so the caller shares it.
		if (!useLogs) return in;
		double [] rval = new double[in.length];
		for (int i = 0  ;   i < in.length  ; i++) {
			rval[i] = Math.exp(in[i]);
		}
		return rval;
	}
	
	double [][] expArray(double [][] in) {
		if (!useLogs) return in;
		double [][] rval = new double[in.length][];
		for (int i = 0  ;   i < in.length  ; i++) {
			rval[i] = expArray(in[i]);
		}
		return rval;
	}

	double[][] $Simplex = new double[1][2];
	double[] PassParms = new double[1];
	double[] StartParms;
	int $nParms;
	double[] $Xbar;
	/**
	 * Running tallies of iterations and of each move type; nothing in this class resets them
	 * between doStep calls.
	 */
	int Iter = 0, Reflect = 0, Expand = 0, Outside = 0, Inside = 0, Shrink = 0;
	double $Tolerance;

	double[] $Xb, $Xn, $Xw, $Xr, $Xe, $Xoc, $Xic, $NewXvals;

	double $Fb, $Fn, $Fw, $Fr, $Fe, $Foc, $Fic, $NewF;

	double $alpha = 1.0, $gamma = 2.0, $rho = 0.5, $sigma = 0.5;

	int $Shrink;

	public void doNelderMead(Environment $SUPER_ENV, 
			double [][] simplex,
			int $MaxIter, double $Tolerance) throws OptimizationException {
		this.$Tolerance= $Tolerance;
		simplex = logArray(simplex);
		StartParms = simplex[0];
		// A single row means only a start point was given, so the other vertices are generated
		// from it. Otherwise the caller must supply n+1 rows of n parameters.
		boolean defaultSimplex = (simplex.length == 1);

		int $i, $k;

		this.$nParms = StartParms.length;
		this.result = Result.ReachedGoal;

		this.$Simplex = new double[$nParms + 1][$nParms + 1];

		$Xb = new double[$nParms];
		$Xn = new double[$nParms];
		$Xw = new double[$nParms];

		$Xr = new double[$nParms];
		$Xe = new double[$nParms];

		$Xoc = new double[$nParms];
		$Xic = new double[$nParms];

		$NewXvals = new double[$nParms];
		$NewF = 0.0;

		$Xbar = new double[$nParms];
		PassParms = new double[$nParms];
		$alpha = 1.0;
		$gamma = 2.0;
		$rho = 0.5;
		$sigma = 0.5;


		// Fill up beginning
		for ($i = 0; $i < $nParms; $i++) {
					$Simplex[0][$i + 1] = StartParms[$i];
				}
		$Simplex[0][0] = minimize(StartParms);

		for ($k = 0; $k < $nParms; $k++) {
			for ($i = 0; $i < $nParms; $i++) {
						// Default vertex k differs from the start only in parameter k, which is
						// scaled by a fixed factor, or set to a small constant when it is zero.
						// Start {1,2,3} gives vertices near {1.031,2,3}, {1,2.063,3} and
						// {1,2,3.094}.
						if (defaultSimplex) {
							if ($i == $k) {
										if (StartParms[$i]==0) {
													$Simplex[$k + 1][$i + 1] = 0.031415926535897934;
												} else {
													$Simplex[$k + 1][$i + 1] = StartParms[$i] * 1.031415926535898;
												}
									} else {
										$Simplex[$k + 1][$i + 1] = StartParms[$i];
									}
						} else {
							if (simplex[$k + 1][$i] == 0) {
								$Simplex[$k + 1][$i + 1] = 0.0031415926535897933;
							} else {
								$Simplex[$k + 1][$i + 1] = simplex[$k + 1][$i];
							}
						}
						PassParms[$i] = $Simplex[$k + 1][$i + 1];
					}
			$Simplex[$k + 1][0] = minimize(PassParms);
		}

		// Runs the full iteration budget inside the constructor, so a new NelderMead has already
		// iterated before step is ever called.
		doStep($MaxIter);
	}

	void dumpSimplex() {
		myS.p("======================");
		for (int row = 0  ;   row < $Simplex.length  ; row++) {
			for (int col = 0  ;   col < $Simplex[0].length  ; col++) {
				myS.dangle(" ", $Simplex[row][col]);
			}
			myS.p();
		}
	}

	
	public void doStep(int $MaxIter){
		int $i, $k;
		// $iter restarts at 1 on every call, so the count property reflects only the latest call.
		$iter = 1;
		spread = Double.MAX_VALUE;

		for(;$iter <= $MaxIter; $iter++) {
			$Simplex = BubSortRows($Simplex);
			
			// Spread is the gap between the best and worst function values after sorting, not the
			// geometric size of the simplex.
			spread = Math.abs($Simplex[0][0] - $Simplex[$nParms][0]);
			// Function must either be flat or within tolerance to report
			// goal reached
			if (spread < $Tolerance) {
				break;
			}

			//// Normal path
			for ($i = 0; $i < $nParms; $i++) {
						$Xb[$i] = $Simplex[0][$i + 1];
					}
			$Fb = $Simplex[0][0];
			for ($i = 0; $i < $nParms; $i++) {
						// Rows are sorted ascending, so row nParms-1 is the second-worst vertex
						// and row nParms the worst.
						$Xn[$i] = $Simplex[$nParms - 1][$i + 1];
					}
			$Fn = $Simplex[$nParms - 1][0];
			for ($i = 0; $i < $nParms; $i++) {
						$Xw[$i] = $Simplex[$nParms][$i + 1];
					}
			$Fw = $Simplex[$nParms][0];

			// Centroid of every vertex except the worst, rows 0 through nParms-1.
			for ($i = 0; $i < $nParms; $i++) {
						$Xbar[$i] = 0;
						for ($k = 0; $k < $nParms; $k++) {
									$Xbar[$i] = $Xbar[$i] + $Simplex[$k][$i + 1];
								}
						$Xbar[$i] = $Xbar[$i] / $nParms;
					}

			for ($i = 0; $i < $nParms; $i++) {
						$Xr[$i] = $Xbar[$i] + $alpha * ($Xbar[$i] - $Xw[$i]);
					}
			$Fr = minimize($Xr);

			$Shrink = 0;

			// Picks what replaces the worst vertex. It reflects when the reflected value lies
			// between best and second worst. It expands or reflects when that value beats the
			// best, and otherwise contracts outside or inside. It falls back to a shrink when the
			// contraction does not improve.
			if ($Fb <= $Fr && $Fr < $Fn) {
				$NewXvals = $Xr;
				$NewF = $Fr;
				Reflect++;
			} else if ($Fr < $Fb) {
				for ($i = 0; $i < $nParms; $i++) {
							$Xe[$i] = $Xbar[$i] + $gamma * ($Xr[$i] - $Xbar[$i]);
						}

				$Fe = minimize($Xe);
				if ($Fe < $Fr) {
					$NewXvals = $Xe;
					$NewF = $Fe;
					Expand++;
				} else {
					$NewXvals = $Xr;
					$NewF = $Fr;
					Reflect++;
				}
			} else if ($Fn <= $Fr) {
				if ($Fr < $Fw) {
					for ($i = 0; $i < $nParms; $i++) {
								$Xoc[$i] = $Xbar[$i] + $rho * ($Xr[$i] - $Xbar[$i]);
							}
					$Foc = minimize($Xoc);

					if ($Foc <= $Fr) {
						Outside++;
						$NewXvals = $Xoc;
						$NewF = $Foc;
					} else {
						$Shrink = 1;
					}
				} else {
					for ($i = 0; $i < $nParms; $i++) {
								$Xic[$i] = $Xbar[$i] - $rho * ($Xbar[$i] - $Xw[$i]);
							}
					$Fic = minimize($Xic);

					if ($Fic < $Fw) {
						Inside++;
						$NewXvals = $Xic;
						$NewF = $Fic;
					} else {
						$Shrink = 1;
					}
				}
			}
			if ($Shrink!=0){
						Shrink++;
					}
			if ($Shrink!=0){
						// A shrink moves every vertex except the best halfway toward the best and
						// scores each one again.
						for ($k = 1; $k < $nParms + 1; $k++) {
									for ($i = 0; $i < $nParms; $i++) {
												$Simplex[$k][$i + 1] = $Xb[$i] + $sigma * ($Simplex[$k][$i + 1] - $Xb[$i]);
												PassParms[$i] = $Simplex[$k][$i + 1];
											}
									$Simplex[$k][0] = minimize(PassParms);
								}
					} else {
						// Values are copied into the worst row because $NewXvals points at $Xr,
						// $Xe, $Xoc or $Xic, which are reused buffers overwritten in the next
						// iteration.
						for ($i = 0; $i < $nParms; $i++) {
									$Simplex[$nParms][$i + 1] = $NewXvals[$i];
								}
						$Simplex[$nParms][0] = $NewF;
					}

			Iter++;
		}
		// Leaves the best row's parameters in PassParms, where getBest and makeBest read them.
		for ($k = 1; $k < $nParms + 1; $k++) {
					PassParms[$k - 1] = $Simplex[0][$k];
				}
		if ( spread <  $Tolerance) {
			result = Result.ReachedGoal;
		} else {
			result = Result.Failed;
		}
		// The return value is dropped; this call only evaluates the function once more at the best
		// point.
		minimize(PassParms);
	}

	/**
	 * Square root of the summed squared distances of all vertices from their centroid, assuming
	 * n+1 rows with n parameters after column 0.
	 */
	double getSimplexSize(double[][] simplex) {
		double[] center = new double[simplex[0].length - 1];
		int width = simplex.length - 1;
		int height = simplex.length;
		for (int col = 0  ;   col < width  ; col++) {
			center[col] = 0;
			for (int row = 0  ;   row < height  ; row++) {
				// Get center in this dimension
				center[col] += simplex[row][col + 1] / height;
			}
		}

		double size = 0;
		for (int col = 0  ;   col < width  ; col++) {
			for (int row = 0  ;   row < height  ; row++) {
				double distance = center[col] - simplex[row][col + 1];
				size += distance * distance;
			}
		}
		size = Math.sqrt(size);
		return size;
	}

	/**
	 * Sorts in place by column 0, ascending, swapping values element by element, so the returned
	 * array is the one passed in.
	 */
	double[][] BubSortRows(double[][] Simplex) {
		double[][] $Sorted = Simplex;
		int $NumRows = $Sorted.length;
		int $NumCols = $Sorted[0].length;
		double[] $Temp = new double[$NumCols];

		for (int $i = $NumRows - 1; $i > -1; $i--) {
			for (int $j = 0; $j < $i; $j++) {
						if ($Sorted[$j][0] > $Sorted[$j + 1][0]) {
									for (int $k = 0; $k < $NumCols; $k++) {
												$Temp[$k] = $Sorted[$j + 1][$k];
												$Sorted[$j + 1][$k] = $Sorted[$j][$k];
												$Sorted[$j][$k] = $Temp[$k];
											}
								}
					}
		}
		return $Sorted;
	}

	ArrayList<Complex> makeBest() {
		ArrayList<Complex> rval =  new ArrayList<>();
		for (int i = 0  ;   i < PassParms.length  ; i++) {
			double v = PassParms[i];
			if (useLogs) v = Math.exp(v);
			rval.add(new Complex(v));
		}
		return rval;
	}

	ArrayList<ArrayList<Complex>> makeArray() {
		ArrayList<ArrayList<Complex>> rval = new ArrayList<>();
		for (int row = 0  ;   row < $Simplex.length  ; row++) {
			ArrayList<Complex> line = new ArrayList<>();
			for (int col = 0  ;   col < $Simplex[0].length  ; col++) {
				double v = $Simplex[row][col];
				// Column 0 is a function value, not a parameter, so only the other columns are
				// converted back from logs.
				if (col!= 0 && useLogs) v = Math.exp(v);
				line.add(new Complex(v));
			}
			rval.add(line);
		}
		return rval;
	}
	
	public double [] getBest() {
		return expArray(PassParms);
	}

	public static void main(String []		args) {
		Func myFunc = new Func() {
			public double f(double [] by) {
				double
				x = by[0] - 1.5,
				y = by[1] - 3,
				z = by[2] + 5;
				return Math.sqrt(x * x + y * y + z * z);
			}
		};
		// Demo that minimizes the distance from (1.5, 3, -5), starting at {1,2,3} with a default
		// simplex, then prints the best point.
		NelderMead nm = new NelderMead(null,
				myFunc,
				new double [][] { {1, 2, 3} },
			3000, 0.000000000001, false);
		double [] rslt = nm.getBest();
		for (int i = 0  ;   i < rslt.length  ; i++) {
			myS.dangle("", rslt[i]);
		}
		myS.p();
		
	}
}
