/*
 * Converts between interpreter arrays (AnArray of Storage) and nested ArrayLists of Complex, and
 * implements matrix arithmetic on the nested form: element-wise operations, multiplication,
 * transpose, conjugate, identity and inversion. The arithmetic operations convert operands with
 * ensureIsArrayList and check shapes with getMatrixDims, reporting problems through ICode.error
 * with the given tag. A one-dimensional list is treated as a single 1 x n row, and canonicalize
 * turns a single-row result back into a plain vector. Inversion builds an RI grid and hands it to
 * RIMatrices.
 */
package interp;

import jalnobex.Complex;

import java.util.ArrayList;

import linearAlgebra.MatricesException;
import linearAlgebra.RI;
import linearAlgebra.RIMatrices;

import storage.Memory;
import storage.Storage;

import utilities.S;

public class AnvilUtils {
	
	/**
	 * Follows only the first element at each depth, so ragged nesting is not detected. For
	 * example, [[1,2,3],[4,5,6]] gives [2,3], [1,2,3] gives [1,3], an empty list gives [1,0], and
	 * a non-list gives an empty list.
	 */
	static ArrayList<Integer> getMatrixDims(Object m)
	{
		ArrayList<Integer> rval = new ArrayList<Integer>();
		while(null != m && m instanceof ArrayList)
		{
			rval.add(((ArrayList) m).size());
			if(((ArrayList) m).size() < 1) break;
			m = ((ArrayList) m).get(0);
		}
		// a plain vector is treated as a single row
		if(rval.size() == 1)
		{
			Integer width = rval.get(0);
			rval.clear();
			rval.add(1);
			rval.add(width);
		}
		return rval;
	}	
		
	/**
	 * Recursively copies an AnArray into ArrayLists. Each nested row must match the length of the
	 * previous row, so [[1,2],[3]] throws "2 != 1". Null elements are rejected. When type is a
	 * Complex, every leaf must cast to Complex. Otherwise a non-null type requires each leaf to
	 * have exactly its class.
	 */
	public static ArrayList<Object> toArrayList(Object from, Object type)
	{		
		if( ! (from instanceof AnArray) ) throw new InterpException(null, "Arg to toArray constructor isn't AnArray");
		AnArray anArray = (AnArray)from; 
		ArrayList<Object> rval = new ArrayList<Object>();
		int equalSizes = -1;
		for(Storage st : anArray)
		{
			Object element = st.get(null);
			Object val = element;
			if(element instanceof AnArray) 
				{
				val= toArrayList(element,type);
				if(equalSizes >= 0 && ((ArrayList)val).size() != equalSizes)
					throw new InterpException(((AnArray)element).srcTag, "width of matrix doesn't match previous widths" + equalSizes + " != " + ((ArrayList)val).size() );
				equalSizes = ((ArrayList)val).size();
				}
			else if( element == null) throw new InterpException(st, "array has 'null' element");
			else
			{
				if(type instanceof Complex)
				{
					try { val = (Complex)element; }
					catch(ClassCastException e) { throw new InterpException(st,"classes don't match:" + element.getClass() + " and " + type.getClass()); }
				}
				else if(type != null && element.getClass() != type.getClass()) throw new InterpException(st, "classes don't match:" + element.getClass() + " and " + type.getClass());
			}
			rval.add(val);
		}
		return rval;
	}
	
	/**
	 * Inverse of toArrayList: an AnArray is returned as given, and nested ArrayLists become nested
	 * AnArrays.
	 */
	public static Object toAnArray(Object from)
	{		
		if( from instanceof AnArray) return from;
		if( ! (from instanceof ArrayList) ) throw new InterpException(null, "Arg to fromArray constructor isn't ArrayList");
		AnArray rval = new AnArray();
		for(Object val : (ArrayList<Object>)from)
		{
			if(val instanceof ArrayList) val = toAnArray(val);
			rval.append(val);
		}
		return rval;
	}
	
	
	/**
	 * An AnArray is converted with Complex leaves required; anything that is neither type gives
	 * null.
	 */
	static ArrayList<Object> ensureIsArrayList(Object obj)
	{
		if(obj instanceof ArrayList)	return (ArrayList)obj;
		else if (obj instanceof AnArray) return toArrayList(obj,Complex.ONE);
		return null;
	}
	
	/**
	 * Passes m as both operands so the dimension check always matches; the operation ignores its
	 * second argument.
	 */
	public static Object matrixTimesComplex(Object tag, Object m, Complex c )
	{
		return matrixPorM(tag, m, m, (a0,a1)->a0.times(c));		
	}

	/**
	 * Returns obj only if every leaf, at any depth of nested Object[], is a Complex with zero
	 * imaginary part. Null or any other element gives null.
	 */
	static Object[] mustBeAllReals(Object[] obj)
	{
		if(!(obj instanceof Object[])) return null;
		for(int i = 0; i < obj.length; i++)
		{
			if(obj[i] instanceof Complex)
			{
				if(0.0 != ((Complex)obj[i]).imag()) return null;
			} else if( obj[i] instanceof Object[])
			{
				if(null == mustBeAllReals((Object[])obj[i])) return null;
			} else return null;
		}
		return obj;		 
	}
	
	/**
	 * Builds a nested Object[] of Complex values. It returns null if conversion fails or if
	 * siblings differ in class, so [1,[2]] gives null.
	 */
	static Object[] mustBeComplexArray(Object obj)
	{
		Object[] rval = null;
		ArrayList<Object> tmp = ensureIsArrayList(obj);
		if(tmp == null) return null;
		rval = new Object[tmp.size()];
		for(int i = 0; i < tmp.size(); i++)
		{
			if( tmp.get(i) instanceof Complex )
			{
				rval[i] = tmp.get(i);
			}
			else
			{
				rval[i] = mustBeComplexArray(tmp.get(i));
				if(rval[i] == null) return null;
			}
		}
		for(int i = 1; i < rval.length; i++)
			if(rval[i].getClass() != rval[0].getClass()) return null;
		return rval;	
	}

	/**
	 * Combines two Complex leaves into one result.
	 */
	interface Operation { public Object op(Complex a, Complex b);}
	
	static final S myS = new S();

	/**
	 * A scalar operand scales every element of the other operand. Otherwise both operands must be
	 * at most two-dimensional, and the first one's width must equal the second one's height. For
	 * example, a 1x3 vector times a 3x1 column gives [[s]], which canonicalize returns as [s].
	 */
	public static Object matrixMultiply(ICode.OpArgs all, Object arg0, Object arg1)
	{
		Object rval = null;
		if(!(arg0 instanceof Complex)) arg0 = ensureIsArrayList(arg0);
		if(!(arg1 instanceof Complex)) arg1 = ensureIsArrayList(arg1);
		if(arg0 instanceof Complex)
		{
			rval = matrixTimesComplex(all, arg1, (Complex)arg0);
		}
		else if(arg1 instanceof Complex)
		{
			rval = matrixTimesComplex(all,arg0, (Complex)arg1);
		}
		else
		{
			ArrayList<Integer> dims0 = getMatrixDims((ArrayList) arg0);
			ArrayList<Integer> dims1 = getMatrixDims((ArrayList) arg1);
			if(dims0.size() != 2) ICode.error(all.a0, "Only support vectors and 2 dimensional arrays");
			if(dims1.size() != 2) ICode.error(all.a1, "Only support vectors and 2 dimension arrays");
			if( !dims1.get(0).equals(dims0.get(1))) ICode.error(all.a1, "height of second doesn't match width of first");
			ArrayList<ArrayList<Complex>> left = normalize(arg0);
			ArrayList<ArrayList<Complex>> right = normalize(arg1);
			rval = matrixMultiplyWorker(all, left, right);
		}
		rval = canonicalize(rval);
		return rval;
	}

	/**
	 * A list holding exactly one row becomes that row, so [[5]] becomes [5] while [[1],[2]] is
	 * kept.
	 */
	static Object canonicalize(Object rval) {
		if(rval instanceof ArrayList
			&& ((ArrayList)rval).size() == 1
			&& ((ArrayList)rval).get(0) instanceof ArrayList)
			rval = ((ArrayList)rval).get(0);
		return rval;
	}

	/**
	 * Null on either side counts as unequal; otherwise the comparison is position by position.
	 */
	static boolean dimsEqual(ArrayList<Integer> dim0, ArrayList<Integer> dim1) {
		if(null == dim0 || null == dim1) return false;
		if(dim0.size() != dim1.size()) return false;
		for(int i = 0; i < dim0.size(); i++)
		{
			if(!dim0.get(i).equals(dim1.get(i))) return false;
		}
		return true;
	}

	/**
	 * Requires identical shapes, then applies op to each pair of elements at the same position.
	 */
	public static Object matrixPorM(Object tag, Object a0, Object a1, Operation op) {
		ArrayList<Object> arg0 = ensureIsArrayList(a0);
		ArrayList<Object> arg1 = ensureIsArrayList(a1);

		ArrayList<Integer> dims0 = getMatrixDims(arg0);
		ArrayList<Integer> dims1 = getMatrixDims(arg1);
				
		if(!dimsEqual(dims0,dims1)) 
			ICode.error(tag, "Matrix dimensions are not compatible");
		
		return recurrentPorM(tag, arg0, arg1, op);		
	}

	/**
	 * At each level both values must share a class. The loop follows a's length, so b is indexed
	 * with a's indices.
	 */
	static Object recurrentPorM(Object tag,Object a, Object b, Operation op) {
		
		if(a.getClass() != b.getClass()) ICode.error(tag, "Objects in arrays aren't of same class");
		if( a instanceof Complex )  return op.op((Complex)a,(Complex)b);
		ArrayList<?> aList = (ArrayList<?>)a;
		ArrayList<?> bList = (ArrayList<?>)b;
		
		ArrayList<Object> rval = new ArrayList<Object>();
		for(int i = 0; i < aList.size(); i++)
		{
			Object tmp = recurrentPorM(tag, aList.get(i),bList.get(i),op);
			rval.add(tmp);
		}
		
		return rval;
		
	}

	/**
	 * With one scalar operand, the matrix is passed twice and the scalar is added to each of its
	 * elements.
	 */
	public static Object matrixAdd(Object tag, Object a0, Object a1) {
		if(a0 instanceof Complex) return matrixPorM(tag,a1,a1,(a,b)->a.plus((Complex)a0));
		if(a1 instanceof Complex) return matrixPorM(tag,a0,a0,(a,b)->a.plus((Complex)a1));
		return matrixPorM(tag,a0,a1,(a,b)->a.plus(b));
	}
	
	public static Object matrixMinus(ICode.OpArgs all, Object a0, Object a1) {
		// Operand order is kept: 5 - [1,2] gives [4,3].
		if(a0 instanceof Complex) return matrixPorM(all,a1,a1,(a,b)->((Complex)a0).minus(b));
		if(a1 instanceof Complex) return matrixPorM(all,a0,a0,(a,b)->a.minus((Complex)a1));
		return matrixPorM(all,a0,a1,(a,b)->a.minus(b));
	}


	/**
	 * A list of rows is returned as it is; a flat vector, including an empty one, is wrapped as a
	 * single row.
	 */
	static ArrayList<ArrayList<Complex>> normalize(Object arg)
	{
		ArrayList<?> a = (ArrayList<?>)arg;
		ArrayList<ArrayList<Complex>> rval = new ArrayList();
		if(a.size() > 0 && a.get(0) instanceof ArrayList) return(ArrayList<ArrayList<Complex>>)a;
		rval.add((ArrayList<Complex>)a);
		return rval;
	}

	/**
	 * Each cell sums left[row][x]*right[x][column] over the rows of right. The width comes from
	 * right's first row. For example, [[1,2]] times [[3],[4]] gives 1*3+2*4 = [[11]].
	 */
	static Object matrixMultiplyWorker(ICode.OpArgs all, ArrayList<ArrayList<Complex>> left, ArrayList<ArrayList<Complex>> right ) {
		ArrayList<ArrayList<Complex>> rval = new ArrayList(); 
		for(int row = 0; row < left.size() ; row++)
		{
			ArrayList<Complex> rowSums = new ArrayList();
			rval.add(rowSums);
			int width = right.get(0).size();
			for(int column = 0 ; column < width; column++)
			{
				Complex sum = Complex.ZERO;
				for(int x = 0; x < right.size(); x++)
				{
					Complex tmp0 = left.get(row).get(x);
					Complex tmp1 = right.get(x).get(column);
					sum = sum.plus(tmp0.times(tmp1));
				}
				rowSums.add(sum);				
			}			
		}
		return rval;
	}

	/**
	 * The Complex parameter only selects this overload. Storage elements are unwrapped, nested
	 * lists are not flattened, and any non-Complex element makes the whole result null.
	 */
	@SuppressWarnings("rawtypes")
	public static ArrayList<Complex> ensureIsListOf(Iterable list, Complex hereToForceMatchToThisInstanceOfTheMethod) {
		ArrayList<Complex> rval = new ArrayList<Complex>();
		for(Object obj :list)
		{
			if(obj instanceof Storage)
			{
				obj = ((Storage)obj).get(null);			
			}
			if(!(obj instanceof Complex))
			{
				return null;
			}			
			rval.add((Complex)obj);
		}
		return rval;

	}
	
	/**
	 * The matrix must be two-dimensional and at least as wide as it is tall. Elimination failures
	 * and indexing errors are reported as errors against tag.
	 */
	static Object matrixInversion(Object tag, Object m) {
		
		ArrayList<ArrayList<Complex>> ary = normalize(ensureIsArrayList(m));
		ArrayList<Integer> dims = getMatrixDims(ary);
		if (dims.size() != 2) ICode.error(tag, "Can only invert two dimensional matrices");
		int h = dims.get(0);
		int w = dims.get(1);
		if( w < h ) ICode.error(tag, "Can only invert matrices wider (or same as) tall");
		try 
		{
			return(invert(ary));
		}
		catch(MatricesException me) 
		{
			ICode.error(tag, "Can't invert this matrix");
		}
		catch(ArrayIndexOutOfBoundsException e) 
		{
			ICode.error(tag, "Internal error addressing matrix");
		}
		return null;
	}

	/**
	 * A square h x h matrix is augmented with the identity to h x 2h. A wider matrix is used as
	 * given. After elimination, the columns from index h onward are read back, so a 2x2 input
	 * yields a 2x2 result and a 2x3 input yields a 2x1 result.
	 */
	static Object invert(ArrayList<ArrayList<Complex>> ary) throws MatricesException, ArrayIndexOutOfBoundsException 
	{

		int h = ary.size();
		int w = ary.get(0).size();
		// a square matrix is augmented with the identity matrix on its right
		RI[][] riMatrix = new RI[h][w == h? h * 2 : w];
		for(int row = 0; row < h; row++ )
		{
			for(int column = 0; column < w; column++)
				riMatrix[row][column] = new RI(ary.get(row).get(column));			
			if(w == h)
				for(int column = 0; column < w; column++)
					riMatrix[row][column+w] = new RI(row == column ? Complex.ONE : Complex.ZERO);
		}
		RIMatrices.newEliminateAllButNRI(riMatrix);
		ArrayList<ArrayList<Complex>> rval = new ArrayList<ArrayList<Complex>>();
		for(int row = 0; row < h; row++)
		{
			ArrayList<Complex> aRow = new ArrayList<Complex>();
			rval.add(aRow);
			for(int column = h; column < riMatrix[0].length; column++)
				aRow.add(riMatrix[row][column].asComplex());
		}
		return rval;		
	} 

	/**
	 * m is passed twice so the shapes match; each element is replaced by its conjugate.
	 */
	public static Object matrixConjugate(Object tag, Object m) {
		return matrixPorM(tag,m,m,(a,b)->a.conj());		
	}

	/**
	 * A vector [1,2,3] counts as 1x3 and becomes [[1],[2],[3]]. Transposing [[1],[2]] gives
	 * [[1,2]], which canonicalize returns as [1,2].
	 */
	public static Object matrixTranspose(Object tag, Object m) {
		ArrayList<ArrayList<Complex>> ary = normalize(ensureIsArrayList(m));
		ArrayList<Integer> dims = getMatrixDims(ary);
		if ( dims.size() != 2 ) ICode.error(tag, "Can't transpose this"); 
		ArrayList<ArrayList<Complex>> rval = new ArrayList<ArrayList<Complex>>();
		int h = dims.get(0);
		int w = dims.get(1);
		for(int column = 0; column < w; column++)
		{
			ArrayList<Complex> aRow = new ArrayList<Complex>();
			rval.add(aRow);
			for(int row = 0; row < h; row++)
			{
				aRow.add(ary.get(row).get(column));
			}
		}
		return canonicalize(rval);
		
	}
	
	/**
	 * Depth-first walk that appends every non-list leaf in order.
	 */
	static void rowFirstWorker(ArrayList<Object> lst,Object obj)
	{
		if(obj instanceof ArrayList) for(Object scn : (ArrayList<Object>) obj) rowFirstWorker (lst,scn);
		else lst.add(obj);
	}
	
	/**
	 * Flattens in row order, so [[1,2],[3,4]] gives [1,2,3,4]. Returns null if obj is not
	 * convertible.
	 */
	public static Object[] rowFirstVector(Object tag,Object obj)
	{
		Object ensured = ensureIsArrayList(obj);
		if(ensured == null) return null;
		ArrayList<Object> rval = new ArrayList<Object>();
		rowFirstWorker(rval,ensured);
		return rval.toArray(new Object[0]);
	}

	/**
	 * Transposes first, so [[1,2],[3,4]] gives [1,3,2,4].
	 */
	public static Object[] columnFirstVector(Object tag, Object obj)
	{
		Object ensured = ensureIsArrayList(obj);
		if(ensured == null) return null;
		ensured = matrixTranspose(tag, ensured);
		ArrayList<Object> rval = new ArrayList<Object>();
		rowFirstWorker(rval,ensured);
		return rval.toArray(new Object[0]);
	}
	
	public static Object unflatten(ArrayList<? extends Object> list)
	{
		return unflatten((AnArray)AnvilUtils.toAnArray(list));
	}
	
	/**
	 * Builds a square of side floor(sqrt(size)) and drops any elements beyond that square. Cell
	 * (row, column) takes index column*side+row, which undoes columnFirstVector. For example,
	 * [1,3,2,4] gives rows [1,2] and [3,4].
	 */
	public static Object unflatten(AnArray list)
	{
		AnArray rval = new AnArray();
		int sqr = (int) Math.sqrt(list.size());
		for(int row = 0; row < sqr; row++)
		{
			AnArray aRow = new AnArray();
			rval.add(new Storage[] { new Memory("ArrayElement", aRow) });
			for(int column = 0; column < sqr; column++)
			{
				int from = column * sqr + row;
				aRow.add(new Storage[] { list.get(from)});
			}
		}
		return rval;
	}

	/**
	 * A scalar gives a size equal to its real part, truncated, so 2.7 gives 2x2; zero or a
	 * negative value gives an empty list. A matrix must be square. A size of 1 comes back as [1]
	 * after canonicalize.
	 */
	public static Object matrixIdentity(Object tag, Object m) {
		int square = 0;
		ArrayList<ArrayList<Complex>> rval = new ArrayList<ArrayList<Complex>>();
		if(m instanceof Complex)
		{
			square = (int)((Complex)m).real();
		}
		else
		{
			ArrayList<ArrayList<Complex>> ary = normalize(ensureIsArrayList(m));
			ArrayList<Integer> dims = getMatrixDims(ary);
			if ( dims.size() != 2 || !dims.get(0).equals(dims.get(1)) ) ICode.error(tag, "Can't make idenity matrix from this");
			square = dims.get(0);
		}
		for(int column = 0; column < square; column++)
		{
			ArrayList<Complex> aRow = new ArrayList<Complex>();
			rval.add(aRow);
			for(int row = 0; row < square; row++)
			{
				aRow.add(row == column ? Complex.ONE : Complex.ZERO);
			}
		}
		
		return canonicalize(rval);
	}

	/**
	 * Casts so that the Iterable overload is chosen; any other type gives null.
	 */
	public static ArrayList<Complex> ensureIsListOf(Object obj, Complex one) {
		if(obj instanceof AnArray) return ensureIsListOf((AnArray)obj, Complex.ONE);
		if(obj instanceof ArrayList) return ensureIsListOf((ArrayList<? extends Object>)obj,Complex.ONE);
		return null;
	}
}
