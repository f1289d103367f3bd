/*
 * Solves complex linear systems by Gauss-Jordan elimination on an augmented matrix held as RI
 * cells. eliminate converts a Complex matrix to RI, runs newEliminateAllButNRI, and writes the
 * result back into the same Complex array. The forward pass calls newPickPivot, then newUnitfy,
 * then newEliminate for each pivot, and that order matters: newUnitfy scales the pivot row to 1
 * and fills the shared work array with the pivot row's nonzero columns, which newEliminate then
 * reads. A back pass then clears the entries above each pivot, and a MatricesException reports the
 * first pivot that had no usable row.
 */
package linearAlgebra;

import jalnobex.Complex;
import jalnobex.PreferencesMenu;

import java.util.Date;

import utilities.S;

public class RIMatrices 
{
  /**
   * Refreshed from the preferences on each eliminate or newEliminate call; when set, intermediate
   * matrices are printed.
   */
  static boolean debug = false;

  private static void swapLines(RI[][] rim, int i, int j)
  {
    RI[] tmpri = rim[i];
    rim[i] = rim[j];
    rim[j] = tmpri;
  }
  
  /**
   * Divides the pivot row from column p onward by the pivot value, which is inverted once before
   * the loop so that setting rim[p][p] to 1 does not change the divisor. Column indices whose
   * entries are nonzero are written into work in ascending order, so work[0] is p itself, and the
   * count is returned.
   */
  private static int newUnitfy(RI[][] rim, int p, int[] work)
  {
    int workPtr = 0;
    RI tri = rim[p][p].inverse();
    for(int i = p; i < rim[p].length; ++i)
    {
      // Recorded before scaling so that zero entries can be skipped by newEliminate.
      if(rim[p][i].notZero())  work[workPtr++]=i;
      rim[p][i].timesEq(tri);
    }
    return workPtr;
  }

  public static String asString(RI[][] m)
  { 
    // Each entry is preceded by a tab and each row ends with a newline.
    String tmp = "";
    for(int row = 0; row != m.length; ++row)
    {
      for(int col = 0; col != m[row].length; ++col)
      {
        tmp+="\t"+m[row][col];
      }
      tmp+="\n";
    }
    return tmp;
  }
  
  public static void pMatrix(String name, RI[][] m)
  {
    System.out.println(name+"\n");
    System.out.println(asString(m));
  }
  
  /**
   * Subtracts rim[i][p] times the unitized pivot row from row i, visiting only the columns that
   * newUnitfy recorded in work. The pivot column is not computed but set to zero directly.
   */
  public static void newEliminate(RI[][] rim, int p,
                                     int i, int work[], int numWork)
  {
    debug = PreferencesMenu.matrixDebug.has();
    // The row multiplier is taken once, before row i is changed.
    RI tmpri = new RI(rim[i][p]);
    while(numWork > 1)//skip work[0], the pivot column itself
    {
      --numWork;
      int j = work[numWork];
      RI tmp1 = new RI(rim[p][j]);
      tmp1.timesEq(tmpri);
      rim[i][j].minusEq(tmp1);
    }
    rim[i][p].set(Complex.ZERO);//elminate the column that is being eliminated. 
    if(debug) pMatrix("after elminate:"+p+" row:"+i, rim);
    if(debug) System.out.print("");
  }
  static S myS = new S();
  /**
   * Moves every row that has a zero in the pivot column to the bottom of the matrix and swaps a
   * larger-magnitude row into the pivot position. It returns true when at least one nonzero row
   * remains at or below the pivot, so after it rows pivot..lastZeroLine-1 are nonzero in this
   * column and the rest are zero.
   */
  public static boolean newPickPivot(RI[][] rim, int pivot)
  {
    if(debug) pMatrix("before new pick pivot:"+pivot, rim);
    int lastZeroLine = rim.length;
    double  biggest = 0;
    for(int scn = pivot; scn < lastZeroLine; ++scn)
    {
      if(rim[scn][pivot].isZero())
      {
        lastZeroLine--;
        swapLines(rim, scn, lastZeroLine);
        //any zero line will have been switched with line[lastZeroLine];
        scn--;//evaluate this line again, since it has just been filled with a different line
      }
      else
      {
        double tmp = rim[scn][pivot].magSqrd();
        if(tmp > biggest)//find largest, then set to pivot position
        {
          biggest = tmp;
          if(scn != pivot)//only if it's different from pivot position
          {
          swapLines(rim, scn, pivot);
          }
        }
      }
    }
    if(debug) pMatrix("after new pick pivot:"+pivot, rim);
    if(debug) S.p("return value:", lastZeroLine, pivot);
    // For example, with 3 rows, pivot 1 and both lower rows zero, lastZeroLine drops to 1 and the
    // result is false.
    if(lastZeroLine  > pivot) return true;
    return false; 
  }
  
  /**
   * The optional numBack limits the back pass: it is decremented at each nonsingular pivot,
   * counting down from the last row, and the pass stops when it reaches zero. With numBack 2, only
   * the last nonsingular pivot column is cleared above its pivot, and with numBack 1 nothing is
   * cleared.
   */
  public static void newEliminateAllButNRI(RI[][] rim, int... numBack)
    throws MatricesException
  {
    boolean success = true;;
    int numBackward = numBack.length != 0 ? numBack[0] : 0;
    int rows = rim.length;
    int cols = rim[0].length;
    int[] work = new int[cols];
    int numPivots = rows;
    int pivotFailure = 0;
    for(int pivot = 0; pivot < numPivots; ++pivot)
    {
      boolean did =newPickPivot(rim, pivot);
      // Only the first failing pivot is kept, because success is cleared right after.
      if(success && !did) pivotFailure = pivot;
      success &=did;
      if(did)
      {
        int numColumns = newUnitfy(rim, pivot, work);
        for(int i = pivot+1; i < rows; ++i)
        {
          // newPickPivot sent zero rows to the bottom, so the first zero in this column means all
          // later rows are zero too.
          if(rim[i][pivot].isZero()) break;//no more rows to clear up
          newEliminate(rim, pivot, i, work, numColumns);
        }
      }
    }
    if(debug) pMatrix("after forward elimination:", rim);
    for(int pivot = rows -1; pivot >=0; --pivot)//go back fixing things up
    {
      if(rim[pivot][pivot].isZero()) continue;//singular matrix
      if(numBackward > 0)
      {
        if(--numBackward == 0) break;
      }
      for(int row = 0;  row < pivot; ++row)
      {
        RI tmpri = new RI(rim[row][pivot]);
        if(tmpri.isZero()) continue;
        rim[row][pivot].zeroOut();
        // Columns before rows belong to the coefficient part, whose above-pivot entries are zeroed
        // directly, so only the augmented columns are updated.
        for(int j = rows; j < cols; ++j)
        {
          RI tmp1 = new RI(rim[pivot][j]);
          tmp1.timesEq(tmpri);
          rim[row][j].minusEq(tmp1);
        }
      }
    }
    // Thrown after both passes, so the caller's matrix is already partly reduced.
    if(!success) throw new MatricesException(pivotFailure,"RI Matrix Inversion Failure");
  }

  /**
   * Swaps the row with the largest squared magnitude at or below the pivot into place, and returns
   * false when the whole column below is zero. pivotRow is used only when biggest is greater than
   * 0.
   */
  public static boolean pickPivot(RI[][] rim, int pivot)
  {
    int numRows = rim.length;
    int pivotRow = 0;
    double biggest = 0;
    for(int i = pivot; i < numRows; ++i)
    {
      double tmp = rim[i][pivot].magSqrd();
      if(tmp > biggest)
      {
        pivotRow = i;
        biggest = tmp;
      }
    }
    if(biggest == 0) return false;
    swapLines(rim, pivot, pivotRow);
    return true;
  }

  public static RI[][] toRIM(Complex[][] m)
  {
    RI[][] rval = new RI[m.length][];
    for(int row = 0; row != m.length; ++row)
    {
      rval[row] = new RI[m[row].length];
      for(int col = 0; col != m[row].length; ++col)
      {
        rval[row][col] = new RI(m[row][col]);
      }
    }
    return rval;
  }
  
  /**
   * Writes into the existing Complex array using m's shape, so rim must be at least that large.
   */
  public static void fromRIM(Complex[][] m, RI[][] rim)
  {
    for(int row = 0; row != m.length; ++row)
    {
      for(int col = 0; col != m[row].length; ++col)
      {
        double r = rim[row][col].r;
        double i = rim[row][col].i;
        m[row][col] = new Complex(r, i);
      }
    }
  }

  /**
   * Total milliseconds spent in eliminate, built up by subtracting the start time and adding the
   * end time.
   */
  public static long runningTime = 0;
  public static int eliminateCount;
  public static void eliminate(Complex[][] oldm, int... numBack)
    throws MatricesException 
  {
    debug = PreferencesMenu.matrixDebug.has();
    ++eliminateCount;
    runningTime -= (new Date()).getTime();
    RI[][] rim = toRIM(oldm);
    newEliminateAllButNRI(rim, numBack);
    fromRIM(oldm,rim);
    runningTime += (new Date()).getTime();
  }

  public static RI[][] copy(RI[][] riMatrix)
  {
    RI[][] rows = new RI[riMatrix.length][];
    for(int row = 0; row < rows.length; ++row)
    {
      int sz = riMatrix[row].length;
      rows[row] = new RI[sz];
      for(int col = 0; col < sz; ++col)
      {
        rows[row][col] = new RI(riMatrix[row][col]);
      }
    }
    return rows;
  }
}
