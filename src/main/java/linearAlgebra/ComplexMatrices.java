/*
 * Solves and inverts complex matrices by Gauss-Jordan elimination on rows whose extra right-hand
 * columns carry the results. Each step has a Complex form and an RI form: pickPivot swaps the
 * largest candidate into the pivot row, unitfy scales that row, eliminate clears the entries below
 * it, and a backward pass clears those above. The public eliminate reduces the matrix in RI form
 * and copies it back, adding to the static runningTime and eliminateCount. invert builds [A | I]
 * and returns the right half.
 */
package linearAlgebra;

import jalnobex.Complex;

import java.util.Date;

/**	Matrix Algebra with Complex Numbers.
*/
public class ComplexMatrices
{



static final boolean debug = false;





private static void swapLines( Complex m[][], int i, int j )
{
Complex [] tmp=m[i];
m[i]=m[j];
m[j]=tmp;
}

private static void swapLines( RI rim[][], int i, int j )
{
RI[] tmpri=rim[i];
rim[i]=rim[j];
rim[j]=tmpri;
}

private static void unitfy( RI[][] rim, int p )
{
// The inverse is taken once, before the loop overwrites the pivot itself at column p.
RI tri=rim[p][p].inverse();
for (int i=p ; i<rim[p].length ; i++ ) rim[p][i].timesEq(tri);
}

/**
 * Scales row p from column p on; columns left of p are already zero after forward elimination.
 */
private static void unitfy( Complex oldm[][], int p )
{
Complex tmp=oldm[p][p].inverse(); 
for (int i=p ; i<oldm[p].length ; i++ ) oldm[p][i]=oldm[p][i].times(tmp);
}

public static void pLabeledMatrix( String labels[], Complex m[][] )
{
for (int row=0 ; row<m.length ; row++ ) {
	String tmp="";
	for (int col=0 ; col<m[row].length ; col++ ) {
		tmp+="\t"+m[row][col];
		}
	String suffix="";
	if (labels!=null && labels[row]!=null) suffix=labels[row];
	System.out.println(tmp+"\t"+suffix);
	}
}

public static void pMatrix( String label, Complex m[][], String names[] )
{
System.out.println(label+":\n");
pLabeledMatrix(names,m);
}

public static void pMatrix( String label, Complex m[][] )
{
System.out.println(label+":\n");
pLabeledMatrix(null,m);
}





/**
 * Subtracts a multiple of row p from row i, from column p on, which clears entry [i][p] once the
 * pivot has been scaled to one.
 */
public static void eliminate( Complex oldm[][], int p, int i )
{
// The multiplier is saved first because the pass at column p overwrites it. With pivot row [1, 2]
// and row i [3, 5], the multiplier is 3 and row i becomes [0, -1].
Complex tmp=oldm[i][p];
for ( int j=p ; j < oldm[p].length ; j++ ) {
	oldm[i][j] = oldm[i][j].minus( tmp.times(oldm[p][j]) );
	}
}

public static void eliminate( RI rim[][], int p, int i )
{
// The multiplier is copied because the pass at column p calls minusEq on rim[i][p] itself; tmp1 is
// a fresh copy so timesEq is never applied to the pivot row's element.
RI tmpri=new RI(rim[i][p]);
for ( int j=p ; j < rim[p].length ; j++ ) {
	RI tmp1= new RI(rim[p][j]);
	tmp1.timesEq(tmpri);
	rim[i][j].minusEq(tmp1);
	}
}

/**
 * Among rows from pivot onward, the one largest in column pivot is swapped into place; the strict
 * comparison keeps the first of equal entries. When every candidate is zero it returns false and
 * swaps nothing.
 */
public static boolean pickPivot( Complex oldm[][], int pivot )
{
int numRows=oldm.length;
int pivotRow=0;
double biggest=0;
for ( int i=pivot ; i<numRows ; i++ ) {
	double tmp=oldm[i][pivot].magnitude();
	if ( tmp>biggest  )
		{
		pivotRow=i;
		biggest=tmp;
		}
	}
if (biggest==0) return false;
swapLines( oldm , pivot , pivotRow );
return true; // would have returned false if not pickable
}

public static boolean pickPivot( RI rim[][], int pivot )
{
int numRows=rim.length;
int pivotRow=0;
double biggest=0;
for ( int i=pivot ; i<numRows ; i++ ) {
	double tmp=rim[i][pivot].magSqrd();
	if ( tmp>biggest  )
		{
		pivotRow=i;
		biggest=tmp;
		}
	}
if (biggest==0) return false;
swapLines( rim , pivot , pivotRow );
return true; // would have returned false if not pickable
}

public static RI[][] toRIM(Complex m[][])
{
// Each row is replaced by a new array of its own length, so ragged rows keep their shape.
RI rval[][] = new RI[m.length][0];
for (int row=0 ; row<m.length ; row++ ) {
	rval[row]= new RI[m[row].length];
	for (int col=0 ; col<m[row].length ; col++ ) {
		rval[row][col]= new RI( m[row][col] );
		}
	}
return rval;
}

/**
 * Walks the shape of m, so rim needs at least as many rows and columns.
 */
public static void fromRIM(Complex m[][] , RI[][] rim)
{
for (int row=0 ; row<m.length ; row++ ) {
	for (int col=0 ; col<m[row].length ; col++ ) {
		double r=rim[row][col].r;
		double i=rim[row][col].i;
		m[row][col]= new Complex(r,i);
		}
	}
}

public static void compare(Complex m[][] , RI rim[][])
{
for (int row=0 ; row<m.length ; row++ ) {
	for (int col=0 ; col<m[row].length ; col++ ) {
		double r=rim[row][col].r;
		double i=rim[row][col].i;
		double x=m[row][col].real();
		double y=m[row][col].imag();
		// This is an exact comparison, with no tolerance.
		if (x!=r || y!=i) {
		    System.out.println("diff at:"+row+","+col
		        +" c:"+m[row][col]+" ri:"+rim[row][col]);
		    }
		}
	}
}

/**
 * Milliseconds summed over calls: the start time is subtracted on entry and the end time added on
 * exit.
 */
public static long runningTime=0;

public static int eliminateCount=0;

public static void eliminate(String names[],Complex oldm[][],int ... numBack)
throws MatricesException
{
eliminateCount++;
runningTime-=new Date().getTime();
RI rim[][]=toRIM(oldm);
eliminateAllButNRI(names,rim,numBack);
// This is skipped when elimination throws, so oldm is then not rewritten.
fromRIM(oldm,rim);
runningTime+=new Date().getTime();
}

/**
 * When every pivot succeeds, the left square block becomes the identity and the same row
 * operations reach the columns to its right. A failed pivot does not stop the work: both passes
 * still run, and then the first failing pivot is reported.
 */
public static void eliminateAllButNComplex( String names[], Complex oldm[][] )
throws MatricesException
{
boolean success=true;
int rows=oldm.length;
int cols=oldm[0].length;
int numPivots=rows;
int pivotFailure=0;
for (int pivot=0 ; pivot<numPivots ; pivot++ ) {
    boolean did=pickPivot(oldm,pivot);
    if (success && !did) pivotFailure=pivot;
    success &= did;
    if (did) {
        unitfy(oldm,pivot);
        for (int i=pivot+1 ; i<rows ; i++) eliminate(oldm,pivot,i);
        }
    }
for (int pivot=rows-1 ; pivot>=0 ; pivot-- ) {
    if (oldm[pivot][pivot].notZero()) {
        for (int row=0 ; row<pivot ; row++ ) {
	        Complex tmp=oldm[row][pivot];
	        if (tmp.notZero()) {
		        // Only the columns from rows onward need updating. Row pivot is already zero left
		        // of its diagonal from the forward pass, and right of it wherever a higher pivot
		        // was handled before.
		        oldm[row][pivot]=new Complex(0.0,0.0);
	            for (int j=rows ; j<cols ; j++ ) {
		            oldm[row][j] = oldm[row][j].minus( oldm[pivot][j].times(tmp) );
		            }
	        	}
	        }
        }
    }
if (!success) {
    String msg="pivot@"+pivotFailure;
    if (names!=null) msg="solving For:"+names[pivotFailure];
	throw new MatricesException("Complex Matrix Inversion Failure:"+msg);
	}
}

public static void eliminateAllButNRI( String names[], RI rim[][], int ... numBack )
throws MatricesException
{
boolean success=true;
// With n above zero, the backward pass clears only n minus 1 non-zero pivots, counting from the
// bottom: n = 1 clears none and n = 3 clears two. Zero or no argument clears them all.
int numBackward=numBack.length==0?0:numBack[0];
int rows=rim.length;
int cols=rim[0].length;
int numPivots=rows;
int pivotFailure=0;
for (int pivot=0 ; pivot<numPivots ; pivot++ ) {
    boolean did=pickPivot(rim,pivot);
    if (success && !did) pivotFailure=pivot;
    success &= did;
    if (did) {
        unitfy(rim,pivot);
        for (int i=pivot+1 ; i<rows ; i++) eliminate(rim,pivot,i);
        }
    }
for (int pivot=rows-1 ; pivot>=0 ; pivot-- ) {
    if (rim[pivot][pivot].notZero()) {
    	if (numBackward>0)
        	{
        	numBackward--;
        	if (numBackward==0) break;
        	}
        for (int row=0 ; row<pivot ; row++ ) {
	        RI tmpri=new RI(rim[row][pivot]);
	        if (tmpri.notZero()) {
		        rim[row][pivot].zeroOut();
	            for (int j=rows ; j<cols ; j++ ) {
		            RI tmp1=new RI(rim[pivot][j]);
		            tmp1.timesEq(tmpri);
		            rim[row][j].minusEq(tmp1);
		            }
	        	}
	        }
        }
    }
if (!success) {
    String msg="pivot@"+pivotFailure;
	throw new MatricesException("Complex Matrix Inversion Failure:"+msg);
	}
}

/**
 * New row arrays of the same lengths are made, so reordering the copy's rows leaves matrix
 * unchanged.
 */
public static Complex [][] copyMatrix(Complex[][] matrix) {
    int rows=matrix.length;
    Complex cpy[][]= new Complex[rows][];
    for (int row=0 ; row<rows ; row++ ) {
        int cols=matrix[row].length;
        cpy[row]=new Complex[cols];
        for (int col=0 ; col<cols ; col++ ) {
            cpy[row][col]=matrix[row][col]; // no deep copy !!
            }
        }
    return cpy;
}
    
public static Complex[][] invert(Complex[][] ary) {
    int h=ary.length;
    int w=ary[0].length;
    // MatricesException needs no throws clause here, so it is unchecked.
    if (w!=h) throw new MatricesException("must be Square");
    int column;

    /* create temporary matrix to do Gauss-Jordan reduction */

    /* result of reduction is reduced matrix and the inverse. */
    Complex[][] matrix=new Complex[h][w*2];
    for (int row=0 ; row<h ; row++ )   {
        /* copy ary into temporary matrix */
        for (column=0; column<w; column++)
            matrix[row][column] = ary[row][column];

        if (w==h)   {
            /* incorporate identity matrix into temporary matrix */
            for (column=0; column<w; column++)
                matrix[row][column+w] = (row==column)?
                    Complex.ONE : Complex.ZERO;
            }
        }
    eliminateAllButNComplex(null, matrix);

	Complex rval[][]=new Complex[ary.length][ary[0].length];
	for (int row=0 ; row<rval.length ; row++ )
		for (int col=0 ; col<rval[0].length ; col++ )
			{
			rval[row][col]=matrix[row][w+col];
			}
	return rval;
}

/**
 * For [[0, 2], [3, 0]] the rows swap because 3 outranks 0. Scaling gives [1, 0, 0, 1/3] and [0, 1,
 * 1/2, 0], and the printed inverse is [[0, 1/3], [1/2, 0]].
 */
public static void main (String v[]) {
Complex[][] ary= {
	{ Complex.ZERO , Complex.TWO },
	{ Complex.THREE , Complex.ZERO }
	};

Complex[][] rval=invert(ary);
pMatrix("result",rval);
}

/**
 * The inner length is right.length, so each row of left needs at least that many entries.
 */
public static Complex[][] multiply(Complex[][] left, Complex[][] right) {
    Complex[][] rval=new Complex[left.length][right[0].length];
    for(int row=0 ; row<left.length ; row++ ) {
        for(int column=0 ; column<right[0].length ; column++ ) {
            Complex sum=Complex.ZERO;
	        for(int x=0 ; x<right.length ; x++ ) {
        	    sum=sum.plus(left[row][x].times(right[x][column]));
        		}
    	    rval[row][column]=sum;
        	}
	    }
	return rval;
	}
}
