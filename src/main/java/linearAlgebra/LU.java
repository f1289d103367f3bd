package linearAlgebra;

/*
Typical use of this class looks like:

	double [][]array={ ... } ;
	int []p={ 0,1,2 };
	factor(array,p);
	double []x={ ... };
	double []s=solve(array,p,x);
	
	
*/


public class LU
{

public static void printRow(double []vec,int ... p)
{
for ( int c=0 ; c<vec.length ; c++ ) System.out.print(String.format("% 6f ",vec[c]));
for ( int m : p ) System.out.print(m+" ");
System.out.println();
}

public static void printMatrix(double []array[],int p[])
{
System.out.println("---------------------");
for ( int r=0 ; r<array.length ; r++ ) {
	printRow(array[r],p[r]);
	} //for rows
}

/**
 * Picks the row with the largest squared value in column start by swapping entries of p; array
 * rows themselves never move. Starting at Double.MIN_VALUE, an all-zero column leaves maxRow 0,
 * which can swap an already used row back in.
 */
static void pickPivot( double [][]at, int p[],int start ) {
double maxMag=Double.MIN_VALUE;
int maxRow=0;
for( int r=start ; r<at.length ; r++ ) {
	double tmp=at[p[r]][start];
	tmp*=tmp;
	if ( tmp>maxMag ) {
		maxMag=tmp;
		maxRow=r;
		}
	}
int tmp=p[start];
p[start]=p[maxRow];
p[maxRow]=tmp;
}

/**
 * In-place LU: for row p[r1], column r stores the multiplier and later columns hold the U
 * remainder. p must start as a permutation, e.g. {0,1,2}.
 */
public static void factor(double [][]array, int p[])
{
for ( int r=0 ; r<array.length ; r++ ) {
	pickPivot(array,p,r);
	double [] ref=array[p[r]];
	for (int r1=r+1 ; r1<array.length ; r1++ )
		{
		double [] row=array[p[r1]];
		// Division by a zero pivot gives infinity or NaN rather than an exception.
		double factor= -row[r]/ref[r];
		row[r]=-factor; // save for 'solve' procedure
		for ( int k=r+1 ; k<row.length ; k++ )
			{
			row[k]+=ref[k]*factor;
			} // for k
		} // for r1
	} // for r
}

// we do x=x/A ( backward/forward solve )
public static double[] solve(double [][]array, int[] p, double [] x) {
// Forward substitution with unit-diagonal L, reading x in pivot order.
double []y=new double[array.length];
for ( int i=0 ; i<y.length ; i++ )
	{
	double [] row=array[p[i]];
	double tmp=x[p[i]];
	for ( int k=0 ; k<i ; k++ ) {
		tmp-=y[k]*row[k];
		}
	y[i]=tmp;
	}
double []s=new double[array.length];
// Back substitution with U, dividing by its diagonal.
for ( int i=y.length-1 ; i>=0 ; i-- ) {
	double [] row=array[p[i]];
	double tmp=y[i];
	for ( int k=y.length-1 ; k>i ; k-- ) {
		tmp-=s[k]*row[k];
		}
	s[i]=tmp/row[i];
	}
return s;
}

/**
 * Ignores p and multiplies the unfactored array, so it serves only to check a solve against the
 * original matrix.
 */
public static double[] multiply(double [][]array, int[] p, double [] v) {
double [] rval=new double[array.length];
for ( int i=0 ; i<rval.length ; i++ )
	{
	double dot=0;
	for ( int k=0 ; k<rval.length ; k++ ) {
		dot+=array[i][k]*v[k];
		}
	rval[i] = dot;
	}
return rval;
}

public static void main(String v[]) {
/*
array is Arnd p so that 
scale up array by dividing elements of row k by pivot  [k,k]
below row k, factor the row by factor
	[-array[Arnd[k,k]]/pivot]
and then add to row k times factor
*/
int []p = { 0,1,2 };
double [][]array= { 
    {1,1,-1} ,
    {1,-2,3} ,
    {2,3,1}
  };
factor(array,p);
double x[]= { 4 , -6 , 7 };
System.out.println("---------------------");
double [] s=solve(array,p,x);
System.out.print("result:");
printRow(s,-1);
// Reloads the matrix because factor overwrote it.
array= new double[][] { 
	{1,1,-1} ,
	{1,-2,3} ,
	{2,3,1}
  };
p=new int[]{ 0,1,2 };
System.out.print("expected:");
printRow(x);
double[]verified=multiply(array,p,s);
System.out.print("verified:");
printRow(verified);
}




}
