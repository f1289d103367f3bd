/*
 * Performs Gauss-Jordan elimination in place on row-major double[][] matrices, where the first
 * `rows` columns form a square block and any further columns are the augmented right-hand side.
 * For each pivot, eliminate(matrix,int) finds a row with a non-zero entry through pickPivot and
 * swapLines, scales it to 1 with unitfy, and clears the entries below it. It then clears the
 * entries above each pivot, working upward, and updates only the right-hand columns. invert runs
 * this on [A|I] and keeps the right half. Pivot failures are collected, and a MatricesException is
 * thrown only after both passes have finished.
 */
package linearAlgebra;

import utilities.S;

public class Matrices {

	static final boolean debug = false;
	
	// this methods are all solution gen matricies
    private static void swapLines(double[][] m, int i, int j) {
        // Swaps the row references, not the row contents.
        double tmp[]=m[i]; 
    	m[i]=m[j]; 
    	m[j]=tmp;             
    }
    private static void unitfy(double[][] m, int p) {
        // Scaling starts at column p because the entries to its left in row p are already zero
        // from earlier pivots.
        double tmp = 1.0 / m[p][p];
        for (int i = p; i < m[p].length; i++) 
        	m[p][i] *= tmp;
    }
    private static void pMatrix(String prefix, double[][] m) {
    	for(int row=0;row<m.length;row++) {
    		String tmp="";
    		for(int col = 0;col<m[row].length;col++) {
    			tmp+=","+String.format("%.4f", m[row][col]);
    		}
    		System.out.println(prefix+tmp.substring(1));
    	}
    }
    public static void eliminate(double[][] m, int p, int i ) {
        // The multiplier is saved first, because the j=p step overwrites m[i][p]. This step relies
        // on m[p][p] already being 1.
        final double tmp = m[i][p];
        for (int j = p; j < m[p].length; j++) {
        	m[i][j] -= tmp * m[p][j];
        }        
    }
    // find the row with a non zero in the pivot column
    // if found return true
    public static boolean pickPivot(double[][] m, int pivot) {
    	final int numRows = m.length;
    	
        // The search starts at the pivot row, because the rows above it already hold earlier
        // pivots. The first non-zero entry is used, whatever its size, and only an exact 0.0 is
        // skipped.
        for (int i = pivot; i < numRows; i++) {
        	if (m[i][pivot] != 0.0) {
            	swapLines(m, pivot, i);	
            	return true;            	
            }
        }
        return false;
    }
    
    public static void solve(double[][] matrix ) {
    	eliminate(matrix,0);
    }
    public static void eliminate(double[][] matrix, int numBackward) throws MatricesException {
    	boolean success = true;
    	final int rows=matrix.length;
    	final int cols=matrix[0].length;
    	int pivotFailure = 0;
    	// make all the pivot cells one
        for (int pivot = 0; pivot < rows; pivot++) {
            final boolean did = pickPivot(matrix,pivot);
            // Records only the first failing pivot, because success stays false afterwards.
            if (success & !did)
            	pivotFailure = pivot;
            success &= did;
        	// A pivot with no non-zero entry is skipped, and its row is left as it is.
        	if (did) {
	            unitfy(matrix,pivot);	            
	            //eliminate everything below the pivot row
	            for (int i = pivot + 1; i < rows; i++) {
	                eliminate(matrix,pivot,i);
	            }
        	}
        }
        // all the pivot cells are 1, eliminate nonzero cells above the 
        // pivot cell
        for (int pivot = rows-1; pivot >= 0; pivot--) {
        	// When numBackward is n>0, the matrix is printed before each step, and the pass stops
        	// after n-1 upward steps. For example, n=1 prints once and clears nothing above the
        	// pivots.
        	if (numBackward > 0) {
        		pMatrix("partial Backward:"+numBackward,matrix);
        		if (--numBackward == 0)
        			break;
        	}
        	if (matrix[pivot][pivot] != 0) {
        		// find all the non zeros above this pivot
        		for (int row=0; row<pivot; row++) {
        			final double tmp=matrix[row][pivot];
        			if (tmp != 0.) {
        				// The pivot row's other left-block entries are already zero: those left of
        				// the pivot from the forward pass, and those right of it from earlier
        				// upward steps. So only the column cell and the columns from `rows` onward
        				// change.
        				matrix[row][pivot] = 0.;
        				for (int j=rows; j<cols;j++) {
        					matrix[row][j] -= matrix[pivot][j]*tmp;
        				}
        			}
        		}
    		}
        }
        if (!success)
        	throw new MatricesException("Matrix Inversion Failure, pivot@"+pivotFailure);
    }
    public static double[][] multiply(double[][] a, double[][] b) {
    	// assume a and b are the same size
    	double[][] rval = new double[b.length][];
    	for(int row=0;row<b.length;row++) {
    		double [] rowSums = new double[b.length];
    		rval[row]=rowSums;
    		for (int column=0;column<b.length;column++) {
    			double sum = 0.;
    			for(int x=0;x<b.length;x++) {
    				final double tmp0 = a[row][x];
    				final double tmp1 = b[x][column];
    				sum+= tmp0*tmp1;
    			}
    			rowSums[column]=sum;
    		}
    	}    	           
    	return rval;
    }
	public static double[][] invert(double[][] in) throws MatricesException {
        double[][] rval ;
        
        final int len=in.length;
        // Each row is 2n wide: A on the left and the identity on the right.
        rval = new double[in.length][in.length*2];
        for (int row = 0; row < len; row++) {
            for (int col = 0; col < len; col++) {
                rval[row][col] = in[row][col]; 
                rval[row][col+len] = (row == col) ? 1.0d: 0.0d;
            }
        }
        eliminate(rval, 0);             
        // After elimination, the right half holds the inverse. Each row is replaced by a new array
        // of length n.
        for (int row = 0; row < len; row++) {
            final double[] tmp = new double[len];
            for (int col = 0; col < len; col++) {
                tmp[col]=rval[row][col + len];
            }
            rval[row]=tmp;
        }
        return rval;
	}
    
	static S myS = new S();
	static public void main(String...args) {
		double[][] a = {
				{1,0,0},
				{0,1,0},
				{0,0,1},
		};
		double[][] b = {
				{1,2,3},
				{4,5,6},
				{7,8,9},
		};
		double[][] rval = multiply(a,b);
		a = new double[][] {
				{1,2},
				{3,4},
				{5,6},
		};
		b = new double[][] {
				{1,2,3},
				{4,5,6},
		};
		rval = multiply(a,b);
		
		// Inverts [[9,12],[15,21]], whose determinant is 9, so elimination succeeds.
		double dog[][] = invert(rval);
		
		rval = multiply(rval,dog);
		
		S.p("done");
	}
}
