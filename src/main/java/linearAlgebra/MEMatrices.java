/*
 * Runs Gauss-Jordan elimination over ME elements, so either element type can fill the matrix.
 * newEliminateAllButNME drives it. newPickPivot brings the largest pivot candidate up and pushes
 * zero rows down. newUnitfy scales the pivot row and lists its non-zero columns in a work array,
 * and newEliminate updates only those columns in each row below. New elements come from the make
 * factory of m[0][0].
 */
package linearAlgebra;

import jalnobex.Complex;
import jalnobex.PreferencesMenu;

import utilities.S;

/** Matrix Algebra with Matrix Elements.
    allows swapping back and forth from Complex numbers to
    dbl dbl (extended precision using pairs of doubles)
*/

public class MEMatrices {

static boolean debug=false;

private static void swapLines( ME m[][], int i, int j )
{
ME [] tmpri=m[i];
m[i]=m[j];
m[j]=tmpri;
}

// we leave record of non zero elements in work

private static int newUnitfy( ME[][] m, int p
	, int work[] )
{
// Indices are recorded in ascending order, before scaling; the pivot column p comes first because
// its entry is non-zero.
int workPtr=0;
ME tri=m[p][p].inverse();
for (int i=p ; i<m[p].length ; i++ )
	{
	if (!m[p][i].isZero()) work[workPtr++]=i;
	m[p][i].timesEq(tri);
	}
return workPtr; // number of non zeds
}

public static String asString( ME m[][] )
{
String tmp="";
for (int row=0 ; row<m.length ; row++ ) {
	for (int col=0 ; col<m[row].length ; col++ ) {
		tmp+="\t"+m[row][col];
		}
	tmp+="\n";
	}
return tmp;
}


public static void pMatrix( String label, ME m[][] )
{
System.out.println(label+"\n");
System.out.println(asString(m));
}


/**
 * Walks work from the end down to index 1, skipping work[0], the pivot column. That entry is then
 * set to zero directly instead of being computed.
 */
public static void newEliminate( ME oldm[][], int p, int i,
        int work[], int numWork )
{
// Re-reads the preference on every call, which also switches debug output in the other methods of
// this class.
debug=PreferencesMenu.matrixDebug.has();
ME tmpri=oldm[0][0].make(oldm[i][p]);
while (numWork>1 ) {
	numWork--;
	int j=work[numWork];
	ME tmp1= oldm[0][0].make(oldm[p][j]);
	tmp1.timesEq(tmpri);
	oldm[i][j].minusEq(tmp1);
	}
oldm[i][p].set(Complex.ZERO);
if (debug) pMatrix("after elminate:"+p+" row:"+i,oldm);
if (debug) System.out.print("");
}

static S myS=new S();

/**
 * Zero entries are swapped to the end, shrinking the scan, and the same position is checked again;
 * each new maximum is swapped into row pivot. For column values [0, 2, 5] at pivot 0, row 0 swaps
 * with row 2 to give [5, 2, 0], lastZeroLine becomes 2, and the result is true.
 */
public static boolean newPickPivot( ME m[][], int pivot )
{
if (debug) pMatrix("before new pick pivot:"+pivot,m);

int lastZeroLine=m.length;
double biggest=0;
int scn=pivot;
while( scn<lastZeroLine ) {
	if (m[scn][pivot].isZero()) {
		lastZeroLine--;
		swapLines( m , scn , lastZeroLine );
		continue;
		}
    double tmp=m[scn][pivot].magSqrd();
    if (tmp>biggest) {
	    biggest=tmp;
	   if (scn!=pivot)
	    swapLines( m , scn , pivot );
	    }
	    scn++;
	    }
if (debug) pMatrix("after new pick pivot:"+pivot,m);
if (debug) S.p("return value:",lastZeroLine,pivot);
if (lastZeroLine>pivot) return true;
return false;
}

public static void newEliminateAllButNME( ME m[][], int... numBack )
throws MatricesException
{
boolean success=true;
int numBackward=numBack.length==0?0:numBack[0];
int rows=m.length;
int cols=m[0].length;
int work[]=new int[cols]; // could use just rows of diagonal
    // but we write cols but only use till counter is zeroed
int numPivots=rows;
int pivotFailure=0;
for (int pivot=0 ; pivot<numPivots ; pivot++ ) {
  if (debug) pMatrix("before pick pivot:",m);
    boolean did=newPickPivot(m,pivot);
    if (success && !did) pivotFailure=pivot;
    success &= did;
    if (did) {
        int numColumns=newUnitfy(m,pivot,work);
        for (int i=pivot+1 ; i<rows ; i++) {
            // Stopping at the first zero is valid because newPickPivot has moved every row with a
            // zero in this column below all the others.
            if (m[i][pivot].isZero()) break;
            newEliminate(m,pivot,i,work,numColumns);
        }
   } }
if (debug) pMatrix("after forward elimination:",m);
for (int pivot=rows-1 ; pivot>=0 ; pivot-- ) {
    // numBackward behaves as in ComplexMatrices.eliminateAllButNRI.
    if (m[pivot][pivot].isZero()) continue;
    	if (numBackward>0)
        	{
        	numBackward--;
        	if (numBackward==0) break;
        	}
        for (int row=0 ; row<pivot ; row++ ) {
	        ME tmpri=m[0][0].make(m[row][pivot]);
	        if (tmpri.isZero()) continue;
		        m[row][pivot].zeroOut();
	            for (int j=rows ; j<cols ; j++ ) {
		            m[row][j].minusEq(m[pivot][j].times(tmpri));
		            }
	        }
       }
if (!success) throw new MatricesException(pivotFailure,"ME Matrix Inversion Failure");
}


public static boolean pickPivot( ME m[][], int pivot )
{
int numRows=m.length;
int pivotRow=0;
double biggest=0;
for ( int i=pivot ; i<numRows ; i++ ) {
	double tmp=m[i][pivot].magSqrd();
	if ( tmp>biggest  ) {
		pivotRow=i;
		biggest=tmp;
		}
	}
if (biggest==0) return false;
swapLines( m , pivot , pivotRow );
return true; // would have returned false if not pickable
}

public static long runningTime=0;

public static int eliminateCount=0;

}
