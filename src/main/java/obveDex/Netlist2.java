/*
 * Builds a modified nodal analysis matrix for a two-port circuit, solves it, and publishes the
 * circuit's Y and ABCD parameters. Each element class records its nodes as ResultEntry rows of a
 * shared result dictionary. Elements then stamp admittances, branch equations and right-hand-side
 * values into `meMatrix`. The first element constructed prepares the matrix when it stamps, and
 * the last one finalizes, grounds and eliminates it. `evaluate` reads the port currents out of two
 * excitation columns, and `applyV` later mixes those columns to give every node's voltage or
 * current for the chosen port voltages.
 */
package obveDex;

import elvatro.Compute;
import elvatro.PeakV;

import jalnobex.Complex;
import jalnobex.PreferencesMenu;
import jalnobex.SCMath;

import interp.AnArray;
import interp.AnvilUtils;
import interp.BuiltIns;
import interp.ClassStruct;
import interp.Dictionary;
import interp.Environment;
import interp.ICode;
import interp.InterpException;
import interp.Power;
import interp.Token;

import java.util.ArrayList;
import java.util.HashMap;

import linearAlgebra.ME;
import linearAlgebra.MEMatrices;
import linearAlgebra.MEdbl;
import linearAlgebra.MEnorm;
import linearAlgebra.MatricesException;

import schematics.UniqueArray;

import storage.Memory;
import storage.Storage;
import storage.StorageIndirect;

import misaNex.ABCD;
import misaNex.SPRM;
import misaNex.VI;
import misaNex.Y;

import utilities.S;
import utilities.WarningFrame;

public class Netlist2 {

	/**
	 * Selects which element class `Constructor.construct` builds for a netlist line.
	 */
	public static enum Type {
		RLC, K, TLINE, PORT, CONTROLLED, SPRM, YPRM, INDPSRC, SWITCH
	}

	/**
	 * DOUBLE always stamps with `MEdbl`, SINGLE always with `MEnorm`, and PROMOTE starts with
	 * `MEnorm` but may switch to `MEdbl` while stamping.
	 */
	public enum PrecisionMode {
		SINGLE, DOUBLE, PROMOTE
	}

	/**
	 * Holds one ResultEntry per matrix row, in row order once `prepareForStamping` has assigned
	 * offsets.
	 */
	Dictionary		resultDictionary;
	/**
	 * The enclosing scope dictionary that receives the result, ABCD and Y sub-dictionaries and
	 * each element under its tag.
	 */
	Dictionary		partOf;
	/**
	 * Stay NaN until `evaluate` fills them from the reversed ABCD matrix.
	 */
	Storage	storageA		= new Memory("A", Complex.NaN);
	Storage	storageB		= new Memory("B", Complex.NaN);
	Storage	storageC		= new Memory("C", Complex.NaN);
	Storage	storageD		= new Memory("D", Complex.NaN);
	/**
	 * Stay NaN until `evaluate` fills them from the Y matrix of the reversed ABCD.
	 */
	Storage	y11		= new Memory("y11", Complex.NaN);
	Storage	y21		= new Memory("y21", Complex.NaN);
	Storage	y12		= new Memory("y12", Complex.NaN);
	Storage	y22		= new Memory("y22", Complex.NaN);

	/**
	 * Conductance used to tie pulled nodes together or to ground, computed as the inverse of the
	 * pulldown resistance from preferences. `matrixAddIn` also adds it to any entry that sums to
	 * exactly zero.
	 */
	public Complex pullingConduction() {
		return PreferencesMenu.getRUSEPulldownR()
				.inverse();
	}

	/**
	 * Pairs of row offsets that `processPullings` links with `pullingConduction` after all
	 * elements have stamped.
	 */
	ArrayList<Integer[]>				pullings			= new ArrayList<Integer[]>();

	/**
	 * Row offsets that `processPulldowns` ties to the ground node. A UniqueArray keeps a node
	 * shared by several elements from being added twice.
	 */
	UniqueArray<Integer>				pulldowns			= new UniqueArray<Integer>();

	/**
	 * Conductance stamped by `stampZ` in place of a zero impedance, which has no finite inverse.
	 */
	public static Complex				BREAKERConduction	= new Complex(
																		1.1415926E07 );

	/**
	 * Counts instances across the program, so the first netlist gets ID 1, the second ID 2, and so
	 * on.
	 */
	static int							id					= 0;
	public int							netlistID			= ++id;

	/**
	 * Registers the result dictionary and the ABCD and Y holders in the scope so scripts can read
	 * them. It also adds a derived "precision" entry. That entry reports "double" until the first
	 * stamping run creates `meFactory`, because null is not an instance of MEnorm.
	 */
	public Netlist2(Dictionary in) {
		partOf = in;
		resultDictionary = new Dictionary();
		partOf.add(new Memory( "_Results_", resultDictionary, true ));
		Dictionary abcd = Dictionary.createDictionary(new Storage[] { storageA, storageB, storageC, storageD });
		partOf.add(new Memory( "_disABCD_", abcd, true ));
		Dictionary y = Dictionary.createDictionary(new Storage[] { y11, y21, y12, y22 });
		partOf.add(new Memory( "_disY_", y, true ));

		partOf.add(Storage.makeDerived(null, "precision", e -> {
			return this.meFactory instanceof MEnorm ? "single" : "double";
		}));
	}

	boolean								debug				= false;

	boolean useBreakers = true;
	
	int debugFlags = 0;
	
	/**
	 * True when any bit of `what` is also set in `debugFlags`.
	 */
	boolean debugP( int what ) {
		if ((debugFlags&what)!=0) return true;
		return false;
	}
	
	/**
	 * Records a pair of rows to be linked by a small conductance. A node paired with itself is
	 * skipped because the stamp would cancel to nothing.
	 */
	void addPulling(ResultEntry from, ResultEntry to) {
		if (from == to) return;
		pullings.add(new Integer[] { from.offset, to.offset });
	}

	/**
	 * Stamps `pullingConduction` as a two-terminal conductance between each pulldown node and the
	 * ground node. The four entries follow the usual pattern: positive on both diagonals, negative
	 * off-diagonal. The precision check is skipped.
	 */
	void processPulldowns() {
		Storage which = chooseGroundNode();
		ResultEntry w = (ResultEntry) which;
		int g = w.offset;
		for (Integer p : pulldowns) {
			matrixAddIn( p, p, pullingConduction(), false);
			matrixAddIn( g, g, pullingConduction(), false );
			matrixAddIn( p, g, pullingConduction().negate(), false );
			matrixAddIn( g, p, pullingConduction().negate(), false );
		}
	}

	/**
	 * Stamps the same conductance between the two rows of each recorded pulling pair, without the
	 * precision check.
	 */
	void processPullings() {
		for (Integer[] p : pullings) {
			matrixAddIn( p[0], p[0], pullingConduction(), false);
			matrixAddIn( p[1], p[1], pullingConduction(), false);
			matrixAddIn( p[0], p[1], pullingConduction().negate(), false );
			matrixAddIn( p[1], p[0], pullingConduction().negate(), false );
		}
	}

	class Addin {
		Complex	y;
		int to;

		public Addin(int to,Complex y) {
			this.y = y;
			this.to = to;
		}
	}

	/**
	 * The mode requested by `setPrecisionMode`. It is copied to `workingPrecisionMode` only at the
	 * start of each stamping run.
	 */
	PrecisionMode preferredPrecisionMode = PrecisionMode.PROMOTE;
 	PrecisionMode workingPrecisionMode = preferredPrecisionMode;
	public boolean precisionWarned = false;
	/**
	 * Creates matrix elements at the current precision. `promotePrecision` may replace it in the
	 * middle of a run.
	 */
	ME meFactory = null;

	/**
	 * Has one row per result entry and RESULTWIDTH more columns than rows.
	 */
	ME[][]	meMatrix;
	HashMap<Integer, ArrayList<Addin>>	addins				= new HashMap<Integer, ArrayList<Addin>>();

	/**
	 * The change takes effect on the next stamping run, not on a matrix already being built.
	 */
	public void setPrecisionMode( PrecisionMode mode ) {
		preferredPrecisionMode = mode;
	}
	
	/**
	 * Formats a matrix for debug output with each column right-aligned to its widest cell. When a
	 * dictionary is passed, each row also shows that dictionary's key and value at the same index.
	 * Rows are therefore expected not to outnumber its entries.
	 */
	String matrixString( Object [][] m, Dictionary...names ) {
		Dictionary results = null;
		if (names.length>0) results = names[0];
		String rval = "netlistID:#" + this.netlistID + "\n";
		int [] columnWidths = new int [m[0].length];
		for (int i=0;i<columnWidths.length;i++) {
			columnWidths[i] = 1;
		}
		for (int i=0;i<m.length;i++) {
			for (int j=0;j<m[i].length;j++) {
				String raw = "" + m[i][j];
				columnWidths[j] = Math.max( columnWidths[j], raw.length() );
			}
		}
		for (int row=0;row<m.length;row++) {
			String prefix = "";
			for (int j=0;j<m[row].length;j++) {
				String raw = "" + m[row][j];
				int w = columnWidths[j];
				raw = String.format( "%" + w + "s", raw );
				rval += prefix + raw;
				prefix = ",  ";
			}
			if (results!=null) {
				rval += "   " + results.get(row).getKey() + "    " +results.get(row).get(null);
			}
			rval += "\n";
		}
		return rval;
	}
	
	/**
	 * Every matrix cell is reset to this value at the start of each stamping run.
	 */
	Complex matrixElementInitValue = Complex.ZERO;
	
	/**
	 * The current rows of ports P1 and P2. Their offsets pick the rows `evaluate` reads Y from.
	 */
	ResultEntry p1Storage;
	ResultEntry p2Storage;
	
	/**
	 * Three extra columns follow the node columns: the P2 excitation column at index size, the P1
	 * excitation column at size+1 and the constant right-hand side at size+2.
	 */
	static final int RESULTWIDTH = 3;
	
	/**
	 * Resets the per-run state before the first element stamps. It picks the precision factory,
	 * clears pull lists and checks that both port currents exist. It moves P2_i and then P1_i to
	 * the end of the result dictionary, so the last two rows are always the port currents. It then
	 * allocates and zeroes the matrix, numbers the rows, and rebuilds the coupling array.
	 */
	void prepareForStamping( Token tag ) {
		workingPrecisionMode = preferredPrecisionMode;
		meFactory = workingPrecisionMode==PrecisionMode.DOUBLE?new MEdbl():new MEnorm();
		precisionWarned = false;
		pullings.clear();
		pulldowns.clear();
		p1Storage = (ResultEntry) resultDictionary.get( "P1_i" );
		p2Storage = (ResultEntry) resultDictionary.get( "P2_i" );
		if (p1Storage==null) ICode.error(tag, "Missing P1");
		else if (p2Storage==null) ICode.error(tag, "Missing P2");
		// Removing and re-adding both entries moves them to the tail, so P2_i ends up second to
		// last and P1_i last.
		resultDictionary.remove(p1Storage);
		resultDictionary.remove(p2Storage);
		resultDictionary.add(p2Storage);
		resultDictionary.add(p1Storage);
		int size = resultDictionary.size();
		meMatrix = new ME[size][];
		for (int i=0;i<size;i++) {
			meMatrix[i] = new ME[size+RESULTWIDTH];
			for (int j=0;j<size+RESULTWIDTH;j++) {
				matrixSet( i, j, matrixElementInitValue );
			}
		}
		// Offsets follow the dictionary's iteration order. Every later stamp relies on these
		// offsets, so nothing may add result entries after this point in a run.
		int offset = 0;
		for (Storage re : resultDictionary) {
			((ResultEntry)re).offset = offset++;
		}
		// Rebuilds `kArray` as an identity matrix, so the coupling values from the previous run
		// are cleared before CreateK stamps again.
		initKArray();
	}
	
	/**
	 * The first element constructed sets up the matrix when it stamps, and the last one solves it.
	 * Elements must therefore stamp in construction order.
	 */
	ElementStructure lastElementStructure = null;
	ElementStructure firstElementStructure = null;
	
	/**
	 * Base of every circuit element. It is also a dictionary of the element's script-visible
	 * properties. `nodes` lists its matrix rows in an order each subclass defines.
	 */
	public abstract class ElementStructure extends Dictionary {
		Token	tag;

		abstract void doStamp(Object[] values);
		abstract void construct(Environment env, Token tag, Object[] args);

		/**
		 * Runs one element's stamp, inside the netlist-wide run that the first and last elements
		 * bracket. A null value becomes a reported error only when the preference asks for that;
		 * otherwise the NullPointerException propagates. Interpreter errors pass through
		 * unchanged, and any other exception is printed and reported against the element's tag.
		 */
		public void stamp(Object[] values) {
			if (Netlist2.this.firstElementStructure==this) prepareForStamping(tag);
			try {
				doStamp( values );
			} catch (NullPointerException np) {
				if (!PreferencesMenu.catchNullStampValue.has()) throw np;
				ICode.error(tag, "ERROR: some value is unexpectedly null");
			} catch (InterpException e) {
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
				ICode.error( tag, "Error Stamping Componet" );
			}
			// Only the last element triggers finalizing and solving, so every other element's
			// stamps are already in the matrix by then.
			if (Netlist2.this.lastElementStructure==this) {
				finalizeStamping();
				evaluate();
			}
		}

		ArrayList<ResultEntry> nodes = new ArrayList<ResultEntry>();

		/**
		 * Creates or reuses one result row per node name. The character of `extensions` at the
		 * same position becomes that row's type ("v" or "i"), so it needs one character per name.
		 * The element then stores itself in the scope under its tag.
		 */
		public void createNodes(Environment env, Token tag, Object[] nodeNames, String extensions) {
			if (firstElementStructure==null) firstElementStructure = this;
			lastElementStructure = this;
			this.tag = tag;
			for (int i = 0; i < nodeNames.length; i++) {
				Token e = (Token) nodeNames[i];
				ResultEntry st = ensureResultEntry( env, e, extensions.substring( i, i + 1 ) );
				nodes.add( st );
				Dictionary d = new Dictionary();
				String ext = extensions.substring( i, i + 1 );
				
				Memory.Derived derived = Storage.makeDerived(tag, ext, arg->st.n(null));
				d.add(derived);
			}
			partOf.jam( this.tag, this, true );
		}
	}

	/**
	 * Inductor names in the order first seen by any CreateK. Each name's position is its row and
	 * column in `kArray`.
	 */
	ArrayList<String>	kArrayLabels	= new ArrayList<String>();
	/**
	 * Symmetric coupling matrix with ones on the diagonal. CreateK fills the off-diagonal k values
	 * during stamping.
	 */
	double[][]			kArray;

	/**
	 * Debug text for `kArray`, one labelled row per inductor with values printed as floats.
	 */
	String kArrayString() {
		String rval = "";
		if (kArray == null) return "<empty kArray>";
		for (int i = 0; i < kArray[0].length; i++) {
			rval += kArrayLabels.get( i ) + ": ";
			String prefix = "";
			for (int j = 0; j < kArray[i].length; j++) {
				double d = kArray[i][j];
				String raw = String.format( "% 6f", Float.valueOf( (float) d ) );
				rval += prefix + raw;
				prefix = ", ";
			}
			rval += "\n";
		}
		return rval;
	}

	void dumpArray(String msg, double [][] values) {
		S.p("array:" + msg);
		for (int r=0;r<values.length;r++) {
			for (int c=0;c<values[0].length;c++) {
				S.dangle(" " + values[r][c]);
			}
			S.p();
		}
	} 
	
	/**
	 * Runs Gaussian elimination without pivoting on a copy of `kArray` and reports false if any
	 * diagonal ends up negative. Example with two inductors and k=0.5: the ratio is 0.5 and row 1
	 * becomes [0, 0.75], so the check passes. A zero pivot would divide by zero here.
	 */
	boolean kArrayOK() {
		int size = kArray[0].length;
		double [][] matrix = new double[size][];
		for (int row = 0;row<size;row++) {
			matrix[row] = new double[size];
			for (int col = 0;col<size;col++) {
				matrix[row][col] = kArray[row][col];
			}
		}
		for (int pivot = 0;pivot<size;pivot++) {
			for (int work =  pivot+1; work<size;work++) {
				double ratio = matrix[pivot][work]/matrix[pivot][pivot];
				for (int col = pivot;col<size;col++) {
					matrix[work][col] -= matrix[pivot][col]*ratio;
					matrix[work][pivot] = 0;
				}
			}
		}
		boolean ok = true;
		for (int row = 0;row<size;row++) {
			if (matrix[row][row]<0) ok = false;
		}
		return ok;
	}
	
	/**
	 * Resets the coupling matrix to the identity for every label. The unit diagonal makes
	 * `stampCoupling` stamp each inductor's own reactance.
	 */
	void initKArray() {
		int size = kArrayLabels.size();
		kArray = new double[size][];
		for (int i=0;i<size;i++) {
			kArray[i] = new double[size];
			for (int j=0;j<kArrayLabels.size(); j++) {
				kArray[i][j] = 0;
			}
			kArray[i][i] = 1;
		}
	}

	/**
	 * Linear search by string equality. It returns -1 when the name is absent.
	 */
	int indexOfIn(String w, ArrayList<String> in) {
		for (int i = 0; i < in.size(); i++) {
			if (in.get( i ).equals( w )) return i;
		}
		return -1;
	}

	/**
	 * Mutual-inductance statement over a list of inductor names. It adds no nodes of its own.
	 * Instead it gives each named inductor a split node and a branch-current row so that
	 * `stampCoupling` can write its branch equation.
	 */
	public class CreateK extends ElementStructure {

		ArrayList<Token>	inductors	= new ArrayList<Token>();

		@Override
		public void construct(Environment env, Token tag, Object[] args) {
			// Registering with no node names still makes this element the first or last stamper
			// when its position in the netlist calls for that.
			createNodes( env, tag, new Object[0], "" );
			kArray = null;
			if (!(args[0] instanceof ArrayList)) {
				ICode.error(tag, "Bad call to createK");
			}
			ArrayList<Token> inds = (ArrayList<Token>) args[0];
			for (Token t : inds) {
				// Adds the name to the coupling labels once, even if several K statements mention
				// it.
				int index = indexOfIn( t.gets(), kArrayLabels );
				if (index < 0) {
					kArrayLabels.add( t.gets() );
				}
				Storage st2 = partOf.get( t.gets() );
				ElementStructure es = null;
				if (st2 != null) {
					Object e = st2.get( null );
					if (e instanceof ElementStructure) {
						es = (ElementStructure) e;
					}
				}
				if (es != null) {
					es = (ElementStructure) st2.get( null );
					// An inductor built before this K has only its two pins. Here it gets the same
					// split and branch rows that CreateRLC would add if the K came first. Four
					// nodes means they are already present.
					if (es.nodes.size() != 4) {
						// no extra nodes....
						String nameStr = t.gets();
						es.nodes.add( ensureResultEntry( env, nameStr + "_split", "v" ) );
						es.nodes.add( ensureResultEntry( env, nameStr + "_Ibr", "i" ) );
					}
				}
				// Naming the same inductor twice in one K is an error, because the pair would get
				// two coupling values.
				for (Token t1 : inductors) {
					if (t.gets().equals( t1.gets() )) {
						ICode.error(t1, "already mentioned" );
					}
				}
				inductors.add( t );
			}
		}

		/**
		 * Reads one coupling value for each unordered pair of inductors, in order (0,1), (0,2) …
		 * (1,2) …. For example, three inductors take three values. Each k is written to both
		 * mirror cells of `kArray`. The whole array must then pass `kArrayOK`.
		 */
		@Override
		public void doStamp(Object[] values) {
			int valuePointer = 0;
			for (int i = 0; i < inductors.size(); i++) {
				Token from = inductors.get( i );
				String inductorName = from.gets();
				Object ign = partOf.get( inductorName );
				if (ign == null) ICode.error(from, "Inductor not elsewhere defined" );

				for (int j = i + 1; j < inductors.size(); j++) {
					Token to = inductors.get( j );
					int fromIndex = indexOfIn( from.gets(), kArrayLabels );
					int toIndex = indexOfIn( to.gets(), kArrayLabels );
					// A non-zero cell means another K statement already set this pair during this
					// run.
					if (kArray[fromIndex][toIndex] != 0) ICode.error(to, 
							"Coupling constant to " + from.gets() + " already given" );
					if (!(values[valuePointer] instanceof Complex)) {
						String msg = "Coupling constant to "+from.gets()+" must be numeric"+
								"\n   (error indication is approximate)";
						ICode.error(to, msg);
					}
					double value = ((Complex) values[valuePointer++]).real();
					double sign = Math.signum( value );
					// Magnitudes are capped just below one before the sign is restored, so the
					// coupling matrix never has |k| of exactly 1.
					value = Math.min( Math.abs( value ), 0.999999999998 );
					// Holds the pointer at the last value, so a short list reuses its final value
					// instead of reading past the end.
					valuePointer = Math.min(valuePointer, values.length-1);
					if (value > 1) ICode.error(from, "|k| must be <= 1\n    (inductor being indicated)");
					value *= sign;
					kArray[fromIndex][toIndex] = value;
					kArray[toIndex][fromIndex] = value;
				}
			}
			if (!Netlist2.this.kArrayOK()) ICode.error(inductors.get( 0 ), "nonphysical coupling coefficient array");
		}
	}
 
	/**
	 * Read-only view of a node's solved value. `offset` is its matrix row, -1 until prepared, and
	 * `type` is the "v" or "i" tag copied into solved values.
	 */
	class ResultEntry extends StorageIndirect  {
		int offset = -1;
		String type = "";

		public ResultEntry(Token tag, String name, Storage t,String typ) {
			super(tag,name,t);
			setReadOnly(true);
			type = typ;
		}

		public Complex n() {
			return n(null);
		}

	}

	/**
	 * Returns null when there is no environment. Otherwise it looks the key up in the
	 * environment's class scope.
	 */
	Storage alreadyInClass(Environment env, String key) {
		if (env==null) return null;
		if (env.getClass()==null) return null;
		Storage rval = env.getInClass().get( key );
		return rval;
	}
	
	/**
	 * Finds or creates the result row for a node name, so elements that share a node name share
	 * one row. A new entry wraps the scope variable of that name, or a fresh NaN memory, and is
	 * reset to a NaN tagged value. Its offset is assigned at the next `prepareForStamping`.
	 */
	ResultEntry ensureResultEntry(Environment env, Object tag, String t) {
		Token tok;
		if (tag instanceof String) {
			tok = new Token((String) tag);
		} else {
			tok = (Token) tag;
		}
		String key = tok.gets();
		Storage st = resultDictionary.get(key);
		if (st!=null) {
			return (ResultEntry) st;
		}
		st = partOf.get( key );
		if (st==null) st = new Memory(tok,Complex.NaN,true);
		ResultEntry rslt = new ResultEntry(tok,key, st,t);
		st.jam(new NetlistInternal( t, Complex.NaN ));
		resultDictionary.add(rslt);
		return rslt;
	}

	/**
	 * Overwrites a cell with a fresh element from the current factory. Entries set this way
	 * replace whatever earlier stamps added.
	 */
	void matrixSet( int i, int j, Complex v) {
		if (meMatrix==null) ICode.error(null, "Internal Error... something before port declaration?");
		meMatrix[i][j] = meFactory.make(v);
	}

	void matrixAddIn( int i, int j, Complex v) {
		matrixAddIn(i,j,v,true);
	}
	
	
	/**
	 * Copies every cell into a double-precision element and switches the factory, so later stamps
	 * also use double precision.
	 */
	void promotePrecision() {
		meFactory = new MEdbl();
		for (int i=0;i<meMatrix.length;i++) {
			for (int j=0;j<meMatrix[i].length;j++) {
				meMatrix[i][j] = meFactory.make( meMatrix[i][j].asComplex() );
			}
		}
	}
	
	/**
	 * Decades of magnitude difference beyond which a sum is taken to lose precision in single and
	 * in double precision.
	 */
	int singlePrecisionRange = 8;
	int doublePrecisionRange = 15;
	
	/**
	 * Adds `v` to a cell. With `check` on it compares the decades between the old value and `v`.
	 * Example: an old value of 1e-3 plus 1e6 spans 9 decades, which is more than 8. In PROMOTE
	 * mode that converts the matrix to double precision, and the span is then checked against 15
	 * for the one-time warning. Zero values skip the check because log10 of zero is undefined.
	 */
	void matrixAddIn( int i, int j, Complex v , boolean check) {
		if (check) {
			double wasMag = meMatrix[i][j].asComplex().magnitude();
			double vMag = v.magnitude();
			if (wasMag!=0 && vMag!=0) {
				double wasLog = Math.log10( wasMag );
				double vLog = Math.log10( vMag );
				double range = Math.abs(vLog - wasLog);
				if (meFactory instanceof MEnorm && workingPrecisionMode==PrecisionMode.PROMOTE && range>this.singlePrecisionRange) {
					promotePrecision();
				}
				int lostRange = meFactory instanceof MEnorm? singlePrecisionRange:doublePrecisionRange;
				if (PreferencesMenu.warnMNAPrecision.has() && !precisionWarned && range > lostRange ) {
					WarningFrame.addWarn("MNA loss of precision", 
							true,"\n    Values differ by more than " + lostRange + " orders of magnitude" );
					precisionWarned = true;
				}
			}
		}
		meMatrix[i][j].plusEq(v);
		Complex rslt = meMatrix[i][j].asComplex();
		// A cell that cancels to exactly zero gets `pullingConduction` added, so a stamp never
		// leaves an exact zero behind.
		if (rslt.isZero()) meMatrix[i][j].plusEq(pullingConduction());
	}

	/**
	 * Stamps a transadmittance `y` into the rows a1 and a2 and the columns b1 and b2, with signs
	 * +, −, −, +. A zero admittance stamps nothing, so no zero-result nudges are triggered.
	 */
	void stampPair(int a1, int a2, int b1, int b2, Complex y) {
		if (y.equals( Complex.ZERO )) return;
		matrixAddIn( a1, b1, y );
		matrixAddIn( a1, b2, y.negate() );
		matrixAddIn( a2, b1, y.negate() );
		matrixAddIn( a2, b2, y );
	}

	/**
	 * Stamps a two-port Y matrix whose first port lies between nodes 0 and 1 and whose second port
	 * lies between nodes 2 and 3. Each y term goes in with + on the plus node row and − on the
	 * minus node row, times the voltage difference of the port it multiplies.
	 */
	void stampY(ArrayList<ResultEntry> nodes, Y y) {
		int[] pn = new int[ 4 ];
		for (int i = 0; i < pn.length; i++) {
			pn[i] = nodes.get( i ).offset;
		}
		matrixAddIn( pn[1], pn[0], y.y11.negate() );
		matrixAddIn( pn[1], pn[1], y.y11 );
		matrixAddIn( pn[0], pn[0], y.y11 );
		matrixAddIn( pn[0], pn[1], y.y11.negate() );

		matrixAddIn( pn[1], pn[2], y.y12.negate() );
		matrixAddIn( pn[1], pn[3], y.y12 );
		matrixAddIn( pn[0], pn[2], y.y12 );
		matrixAddIn( pn[0], pn[3], y.y12.negate() );

		matrixAddIn( pn[3], pn[0], y.y21.negate() );
		matrixAddIn( pn[3], pn[1], y.y21 );
		matrixAddIn( pn[2], pn[0], y.y21 );
		matrixAddIn( pn[2], pn[1], y.y21.negate() );

		matrixAddIn( pn[3], pn[2], y.y22.negate() );
		matrixAddIn( pn[3], pn[3], y.y22 );
		matrixAddIn( pn[2], pn[2], y.y22 );
		matrixAddIn( pn[2], pn[3], y.y22.negate() );

	}

	/**
	 * Stamps a branch equation for a voltage source from k to l with branch-current row c. These
	 * cells are overwritten, not added to. `Vkl` is written into row c's result entry, not into
	 * the matrix's right-hand side.
	 */
	void stampV(ResultEntry ke, ResultEntry le, ResultEntry ce, Complex Vkl) {
		int k = ke.offset;
		int l = le.offset;
		int c = ce.offset;
		matrixSet( k, c, Complex.ONE );
		matrixSet( l, c, Complex.MONE );
		matrixSet( c, k, Complex.ONE );
		matrixSet( c, l, Complex.MONE );
		resultDictionary.get( c ).jam( Vkl );
	}

	/**
	 * Its value is not used anywhere in this class.
	 */
	Complex magicBIG = new Complex(3.487259E06);

	/**
	 * Stamps impedance `z` between two nodes as the admittance 1/z. Infinite impedance and
	 * impedance above 1e20 in magnitude are left open and stamp nothing. Zero impedance uses
	 * `BREAKERConduction` instead.
	 */
	void stampZ(ResultEntry ie, ResultEntry je, Complex z) {
		if (z.equals( Complex.INFINITE )) return;
		if (z.magnitude()>1e20) return;
		int i = ie.offset;
		int j = je.offset;
		Complex Y;
		if (z.isZero()) {
			Y = this.BREAKERConduction;
		} else
			Y = z.inverse();
		matrixAddIn( i, i, Y );
		matrixAddIn( j, j, Y );
		matrixAddIn( i, j, Y.negate() );
		matrixAddIn( j, i, Y.negate() );
	}

	static S myS = new S();

	/**
	 * Resistor, inductor or capacitor. With two nodes it stamps its impedance between them. With
	 * four it is a coupled inductor whose resistive part sits between pin 1 and the split node,
	 * while `stampCoupling` adds the reactance later.
	 */
	public class CreateRLC extends ElementStructure {

		Storage	val		= new Memory("val",Complex.NaN,true);
		Storage	q		= new Memory("q",Complex.NaN,true);
		Storage	f		= new Memory("frq",Complex.NaN,true);
		Storage	z		= new Memory("z",Complex.NaN,true);

		@Override
		public void doStamp(Object[] vals) {
			val.jam( vals[0] );
			q.jam( vals[1] );
			f.jam( vals[2] );
			Complex impedance = (Complex) vals[3];
			// Impedances below 1e-9 in magnitude are raised to 1e-9 ohm, so `stampZ` never sees
			// zero from this element.
			if (impedance.magnitude()<1e-9) {
				impedance = new Complex(1e-9);
			}
			z.jam(impedance);
			if (nodes.size() == 2) {
				Netlist2.this.stampZ( nodes.get( 0 ), nodes.get( 1 ), impedance );
			} else {
				// Only the resistance goes in here. A near-zero resistance is replaced by
				// reactance/1e6, so for example a 100-ohm reactance gets 1e-4 ohm.
				double res = impedance.real();
				if (res<1e-9) res = impedance.imag()/1e6;
				Netlist2.this.stampZ( nodes.get( 0 ), nodes.get( 2 ), new Complex(res) );
			}
		}
		
	/**
	 * Uses the solved branch current when the element is coupled. Otherwise it divides the voltage
	 * across the pins by the stamped impedance.
	 */
	Complex geti() {
			if (nodes.size() == 4) return nodes.get( 3 ).n();
			Complex voltage = get("v").n(null);
			Complex current = voltage.safeDiv(z.n(null));
			return current;
		}

		double getMagi() {
			return geti().magnitude();
		}
		
		@Override
		public void construct(Environment env, Token tag, Object[] w) {

			add(makeLOCProperty(tag));
			
			createNodes( env, tag,w,  "vv" );
			// Elements whose tag does not start with "R" also expose the q and frequency values.
			if (!this.tag.gets().startsWith( "R" )) add( new Storage[] { q, f } );
			add( new Storage[] { val, z } );
			add(Storage.makeDerived(this.tag, "pin1", e->nodes.get(0).n()));
			add(Storage.makeDerived(this.tag, "pin2", e->nodes.get(1).n()));
			add(Storage.makeDerived(this.tag, "v", e->nodes.get(0).n().minus(new Complex [] {nodes.get(1).n()})));
			add(Storage.makeDerived(this.tag, "i", e->geti()));
			add(Storage.makeDerived(this.tag, "p", e->{
				double current = getMagi();
				// Power is |i|² times the real part of the stamped impedance.
				double power = current*current*z.n(null).real();
				return new Power( power);
			}));
			
			add(Storage.makeDerived(this.tag, "Z", e->{
				Complex current = geti();
				return nodes.get(0).n().safeDiv( current);
			}));
			add(Storage.makeDerived(this.tag, "I", e->{
				return geti();
			}));
			add(Storage.makeDerived(this.tag, "V", e->{
				return nodes.get(0).n();
			}));
			add(Storage.makeDerived(this.tag, "P", e->{
				Complex current = geti();
				Complex voltage = nodes.get(0).n();
				return new Power(current.dot(voltage));
			}));

			String nameStr = this.tag.gets();
	
			// When a K statement named this inductor before it was built, it gets its split and
			// branch rows now, so CreateK does not have to add them.
			if (indexOfIn( nameStr, kArrayLabels ) >= 0) {
				nodes.add( ensureResultEntry( env, nameStr + "_split", "v" ) );
				nodes.add( ensureResultEntry( env, nameStr + "_Ibr", "i" ) );
			}

		}

	}

	/**
	 * Derived "LOC" property that joins the declaring class's token and the element's tag with a
	 * dot. It casts the scope to ClassStruct.
	 */
	Memory.Derived makeLOCProperty(Token tag) {
		return Storage.makeDerived(tag, "LOC", e->{
			ClassStruct cls = (ClassStruct)partOf;
			return cls.dclTok.gets() + "." + tag.gets();
		});
	}

	// groups of node names already joined together, used to detect loops
	ArrayList<ArrayList<String>> colors = new ArrayList<ArrayList<String>>();

	/**
	 * Returns the group holding `n`, creating a one-name group when none does.
	 */
	ArrayList<String> getColor(String n) {
		for (ArrayList<String> c : colors) {
			if (c.contains( n )) return c;
		}
		ArrayList<String> c = new ArrayList<String>();
		c.add( n );
		colors.add( c );
		return c;
	}

	/**
	 * Returns true when n and m are already in the same group. Otherwise it merges their groups
	 * and returns false. Example: after (a,gnd), the pair (b,gnd) merges to {a,gnd,b}, and a later
	 * (a,b) reports a loop. Only ports and VCVS outputs feed these groups.
	 */
	boolean makesLoop(String n, String m) {
		ArrayList<String> colorn = getColor( n );
		ArrayList<String> colorm = getColor( m );
		if (colorn == colorm) return true;
		colorn.addAll( colorm );
		colors.remove( colorm );
		return false;
	}
	
		/**
		 * Voltage-source style port with its own current row. Its stamped value goes into the
		 * constant right-hand side of that row.
		 */
		public class CreateNECPort extends ElementStructure {

		ResultEntry	current;

		public CreateNECPort() {
			super();
		}

		/**
		 * Real power as the dot product of the branch current and the voltage across pins 0 and 1.
		 */
		Complex getPower() {
			Complex crnt = current.n();
			Complex volts = nodes.get( 0 ).n().minus(nodes.get( 1 ).n());
			double power = crnt.dot(volts);
			return new Complex(power);
		}
		
		@Override
		public void doStamp(Object[] vals) {
			// Rows k and l take ±1 in the current column, and row j carries Vk − Vl = val through
			// the constant column.
			Complex val = (Complex) vals[0];
			int k = nodes.get( 0 ).offset;
			int l = nodes.get( 1 ).offset;
			int j = nodes.get( 2 ).offset;
			matrixAddIn( k, j, Complex.ONE );
			matrixAddIn( l, j, Complex.MONE );
			matrixAddIn( j, k, Complex.ONE );
			matrixAddIn( j, l, Complex.MONE );
			stampRslt( k, Complex.ZERO );
			stampRslt( l, Complex.ZERO );
			stampRslt( j, val );
		}

		@Override
		public void construct(Environment env, Token tag, Object[] w) {
			add(makeLOCProperty(tag));
			if (w.length != 2) ICode.error(tag, "wrong number of aguments" );

			createNodes( env, tag, w, "vv" );

			String name = tag.gets();
	
				current = ensureResultEntry( env, this.tag.gets() + "_i", "i" );
				nodes.add( current );
				add(Storage.makeDerived(this.tag, "i", e-> current.n()));
				add(Storage.makeDerived(this.tag, "I", e-> current.n()));
				add(Storage.makeDerived(this.tag, "V", e->nodes.get(0).n()));
				add(Storage.makeDerived(this.tag, "v", e->nodes.get( 0 ).n().minus(nodes.get( 1 ).n())));
				add(Storage.makeDerived(this.tag, "p", e-> getPower()));
			
		}

	}

	/**
	 * Test port P1 or P2. A zero-volt branch with its own current row is excited through one of
	 * the two extra matrix columns, so a single elimination yields the response to each port.
	 */
	public class CreatePort extends ElementStructure {

		public CreatePort() {
			super();
		}

		ResultEntry	mid		= null;
		ResultEntry	current;

		@Override
		public void doStamp(Object[] vals) {
			// When the port's pins already form a loop, the plus pin is joined to a separate mid
			// node through the breaker conductance, and the branch equation uses mid instead.
			if (mid != null) {
				Netlist2.this.stampV( mid, nodes.get( 1 ), current, Complex.ZERO );
				Netlist2.this.stampZ( nodes.get( 0 ), mid, Complex.ZERO );
			} else {
				Netlist2.this.stampV( nodes.get( 0 ), nodes.get( 1 ), current, Complex.ZERO );
			}
			String name = this.tag.gets();
			if (name.equals( "P1" )) {
				// A 1 in P1's current row of the P1 excitation column drives a unit voltage across
				// P1 when that column is solved.
				meMatrix[current.offset][meMatrix.length + 1].set(Complex.ONE);
			} else if (name.equals( "P2" )) {
				// For P2, the current row sits at node index 2, and its 1 goes in the P2
				// excitation column, at index length.
				meMatrix[nodes.get( 2 ).offset][meMatrix.length + 0].set(Complex.ONE);
			} else 
				ICode.error(this.tag, "bad port name:"+name );
		}

		@Override
		public void construct(Environment env, Token tag, Object[] w) {

			add(makeLOCProperty(tag));
			
			createNodes( env, tag,w,  "vv" );

			// Keeps each port's node list so `stampP2P` can pull P1's pins toward P2's.
			if (this.tag.gets().equals( "P1" )) p1Nodes = this.nodes;
			if (this.tag.gets().equals( "P2" )) p2Nodes = this.nodes;

			current = ensureResultEntry( env, this.tag.gets() + "_i", "i" );
			nodes.add( current );
			// The loop test uses the pins' names, so two ports across the same pair of nodes
			// trigger the mid node.
			boolean loop = makesLoop( nodes.get( 0 ).getKey(), nodes.get( 1 ).getKey() );
			if (loop) {
				mid = ensureResultEntry( env, this.tag.gets() + "_mid", "v" );
				nodes.add( mid );
			}
			add(Storage.makeDerived(this.tag, "i", e-> nodes.get(2).n()));
		}

	}
	
	/**
	 * Adds to the constant right-hand-side column, which is the last column.
	 */
	void stampRslt(int offset, Complex val) {
		int last = meMatrix[0].length-1;
		meMatrix[offset][last].plusEq(val);
	}
	
	/**
	 * Independent source. A name starting with "v" makes it a voltage source with a branch-current
	 * row. Any other name makes it a current source that only adds to the right-hand side.
	 */
	public class CreateINDPSRC extends ElementStructure {

		boolean		isVsrc;
		Complex stampedCurrentValue;
		ResultEntry	current;

		public CreateINDPSRC() {
			super();
		}

		@Override
		public void doStamp(Object[] vals) {
			Complex val = (Complex) vals[0];
			int k = nodes.get( 0 ).offset;
			int l = nodes.get( 1 ).offset;
			if (isVsrc) {
				int j = nodes.get( 2 ).offset;
				matrixAddIn( k, j, Complex.ONE );
				matrixAddIn( l, j, Complex.MONE );
				matrixAddIn( j, k, Complex.ONE );
				matrixAddIn( j, l, Complex.MONE );
				// A small 0.001 on the diagonal of the voltage source's current row keeps that row
				// from being purely ±1.
				matrixAddIn(j,j,new Complex(0.001));
				stampRslt(j, val );
			} else {
				stampedCurrentValue = val;
				// The current source draws `val` out of node k and pushes it into node l through
				// the constant column.
				stampRslt(k, val.negate() );
				stampRslt(l, val );
			}
		}

	/**
	 * Uses the solved branch current for a voltage source and the stamped value for a current
	 * source. It takes the dot product with Vk − Vl.
	 */
	Complex getPower() {
			Complex current;
			if (isVsrc) current = nodes.get( 2 ).n();
			else current = this.stampedCurrentValue;
			Complex volts = nodes.get( 0 ).n().minus(nodes.get( 1 ).n());
			double power = current.dot(volts);
			return new Complex(power);
		}

		@Override
		public void construct(Environment env, Token tg, Object[] w) {

			add(makeLOCProperty(tg));
			
			if (w.length != 2) ICode.error(tg, "wrong number of aguments" );

			createNodes( env, tg, w, "vv" );

			
			String name = tg.gets();
			isVsrc = name.startsWith( "v" );
			if (isVsrc) {
				current = ensureResultEntry( env, this.tag.gets() + "_i", "i" );
				nodes.add( current );
				add(Storage.makeDerived(tg, "i", e-> current.n()));
				add(Storage.makeDerived(tg, "I", e-> current.n()));
			} else {
				add(Storage.makeDerived(tg, "i", e-> this.stampedCurrentValue));
			}
			add(Storage.makeDerived(tg, "V", e-> nodes.get( 0 ).n()));
			add(Storage.makeDerived(tg, "v", e->nodes.get( 0 ).n().minus(nodes.get( 1 ).n())));
			
			add("ports", e->{
				Dictionary rval = new Dictionary();
				rval.add(nodes.get( 0 ));
				rval.add(nodes.get( 1 ));
				return rval;
			});
			
			add(Storage.makeDerived(tg, "p", e-> getPower()));
			
		}

	}
	
	/**
	 * Controlled source. Nodes 0 and 1 are the output pins and nodes 2 and 3 the control pins. A
	 * tag starting with "vcvs" or "cccs" picks those kinds, and any other tag gets the
	 * voltage-controlled current stamp.
	 */
	public class CreateControlled extends ElementStructure {

		public CreateControlled() {
			super();
		}

		ResultEntry	mid		= null;
		Storage	gain	= new Memory("gain",Complex.NaN,true);

		public Complex getv1() {
			return nodes.get( 0 ).n().minus(nodes.get( 1 ).n());
		}
		
		public Complex getv() {
			return nodes.get( 2 ).n().minus(nodes.get( 3 ).n());
		}

		/**
		 * For VCVS it returns the branch current. For CCCS it returns the control current times
		 * the gain. Otherwise it returns gain times the output-pin voltage from `getv`.
		 */
		public Complex geti1() {
			if (isVCVS) return nodes.get( 4 ).n();
			else if (isCCCS) return nodes.get( 4 ).n().times(gain.n(null));
			else return getv().times(gain.n(null));
		}

		@Override
		public void construct(Environment env, Token tag, Object[] w) {
			add(makeLOCProperty(tag));
			createNodes( env, tag, w, "vvvv" );
			add( gain );
			isVCVS = this.tag.gets().startsWith( "vcvs" );
			isCCCS = this.tag.gets().startsWith( "cccs" );
			
			add(Storage.makeDerived(this.tag, "P", e-> new Power(0)));
			add(Storage.makeDerived(this.tag, "Z", e->new Complex(1e50)));
			add(Storage.makeDerived(this.tag, "V", e->nodes.get(0).n()));
			add(Storage.makeDerived(this.tag, "I", e->Complex.ZERO));
			
			add(Storage.makeDerived(this.tag, "z", e->new Complex(1e50)));
			add(Storage.makeDerived(this.tag, "i", e->Complex.ZERO));
			add(Storage.makeDerived(this.tag, "v", e->this.getv()));
			add(Storage.makeDerived(this.tag, "p", e-> new Power(this.geti1().dot(getv1()))));
			add(Storage.makeDerived(this.tag, "i1", e-> this.geti1()));
			add(Storage.makeDerived(this.tag, "v1", e->this.getv1()));
			
			add("ports", e->{
				Dictionary rval = new Dictionary();
				rval.add(nodes.get( 0 ));
				rval.add(nodes.get( 1 ));
				rval.add(nodes.get( 2 ));
				rval.add(nodes.get( 3 ));
				return rval;
			});

			
			if (isCCCS) {
				ResultEntry current = ensureResultEntry( env, this.tag.gets() + "_Ipq", "i" );
				nodes.add( current );
			} else if (isVCVS) {
				// When the VCVS output pins already form a loop, output node 0 is replaced by a
				// new mid node. `mid` keeps the original node so that `doStamp` can join them
				// through the breaker conductance.
				boolean loop = makesLoop( nodes.get( 0 ).getKey(), nodes.get( 1 ).getKey() );
				if (loop) {
					ResultEntry tmp = ensureResultEntry( env, this.tag.gets() + "_mid", "v" );
					mid = nodes.get( 0 );
					nodes.set( 0, tmp );
				}
				ResultEntry current = ensureResultEntry( env, this.tag.gets() + "_Ipq", "i" );
				nodes.add( current );
			}
		}

		boolean		isVCVS	= false;
		boolean		isCCCS	= false;

		/**
		 * Jams the gain and stamps by kind. VCVS and CCCS overwrite their cells with `matrixSet`,
		 * so they replace earlier stamps in those cells, while the transconductance case adds with
		 * `matrixAddIn`.
		 */
		@Override
		public void doStamp(Object[] vals) {
			Complex g = (Complex) vals[0];
			this.gain.jam( g );

			int p = nodes.get( 0 ).offset;
			if (mid != null) Netlist2.this.stampZ( nodes.get( 0 ), mid, Complex.ZERO );
			int q = nodes.get( 1 ).offset;
			int k = nodes.get( 2 ).offset;
			int l = nodes.get( 3 ).offset;
			if (isVCVS) {
				// VCVS: the branch row states Vp − Vq − g·(Vk − Vl) = 0, and its current leaves p
				// and enters q.
				int ipq = nodes.get( 4 ).offset;
				matrixSet( p, ipq, Complex.ONE );
				matrixSet( q, ipq, Complex.MONE );
				matrixSet( ipq, k, g.negate() );
				matrixSet( ipq, l, g );
				matrixSet( ipq, p, Complex.ONE );
				matrixSet( ipq, q, Complex.MONE );

			} else if (isCCCS) {
				// CCCS: the control branch forces Vk = Vl, and its current, times −g and g, is
				// injected at p and q.
				int ikl = nodes.get( 4 ).offset;
				matrixSet( k, ikl, Complex.ONE );
				matrixSet( l, ikl, Complex.MONE );
				matrixSet( p, ikl, g.negate() );
				matrixSet( q, ikl, g );
				matrixSet( ikl, k, Complex.ONE );
				matrixSet( ikl, l, Complex.MONE );
			} else {
				// Transconductance g·(Vk − Vl), drawn from p and returned at q.
				matrixAddIn( p, k, g.negate() );
				matrixAddIn( p, l, g );
				matrixAddIn( q, k, g );
				matrixAddIn( q, l, g.negate() );
			}
		}
	}

	/**
	 * Switch from a common pin (node 0) to one or more throws. Each path is stamped as either a
	 * 1e-9 or a 1e9 ohm impedance. A value of one in the second argument swaps which of the two
	 * the selected path gets.
	 */
	public class CreateSwitch extends ElementStructure {
		public CreateSwitch() {
			super();
		}

		Storage	on	= new Memory("on",Complex.NaN,true);
		Storage isNC = new Memory("isNC",Complex.NaN,true);

		int		numWires = 2;
		Token hook;

		@Override
		public void construct(Environment env, Token tag, Object[] w) {
			add(makeLOCProperty(tag));
			hook = tag;
			numWires = w.length;
			// Builds one "v" type per wire by cutting the needed length from a fixed string.
			String nodeTypes = "vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv".substring( 0, numWires );
			createNodes( env, tag, w, nodeTypes );

			add( on );
			add( isNC );
			
		}

		@Override
		public void doStamp(Object[] vals) {
			
			Complex g = (Complex) vals[0];
			Complex sawNC = (Complex)vals[1]; 
			isNC.jam(sawNC);
			boolean nc = sawNC.equals(Complex.ONE);
			double val = 0.0;
			// The control value is rounded, so 0.4 gives 0 and 1.6 gives 2. Negative results are
			// treated as 0.
			if (g instanceof Complex) val = Math.round(g.real());
			Complex selected = nc?new Complex(1/1e-9):new Complex(1e-9);
			Complex others = nc?new Complex(1e-9):(new Complex(1/1e-9));
			if (val < 0) val = 0.0;
			if (numWires == 2) {
				if (val > 0) val = 1.0;
				on.jam(new Complex(val));
				if (val != 0) {
					Netlist2.this.stampZ( nodes.get( 0 ), nodes.get( 1 ),selected );
				} else {
					Netlist2.this.stampZ( nodes.get( 0 ), nodes.get( 1 ),others );
				}
			} else {
				// With more than two wires, the position is capped at the last throw. Example:
				// four wires and a value of 2 selects node 3, and every other throw gets the
				// `others` impedance.
				val = Math.min( val, numWires - 2 );
				on.jam(new Complex(val));
				for (int i = 1; i < numWires; i++) {
					if (val + 1 == i) {
						Netlist2.this.stampZ( nodes.get( 0 ), nodes.get( i ),selected );
					} else {
						Netlist2.this.stampZ( nodes.get( 0 ), nodes.get( i ),others );
					}
				}
			}
		}

	}
	
 
	/**
	 * Stamps a transmission line as a 4×4 block. Nodes 0 and 1 form one end and nodes 2 and 3 the
	 * other. `t_s[0]` goes where both indices are on the same end and `t_s[1]` where they differ.
	 * The sign is negative when i + j + i/2 + j/2 is odd. Example for row 0: +t0, −t0, −t1, +t1.
	 */
	void stampT(ResultEntry node0, ResultEntry node1, ResultEntry node2, ResultEntry node3, 
			Complex ... t_s) {  
		int[] pn = new int[] { node0.offset, node1.offset, node2.offset, node3.offset };
		for (int i=0;i<pn.length;i++) {
			for (int j=0;j<pn.length;j++) {
				boolean useS = ((i&0x2) !=(j&0x2));
				boolean neg = ((i+j+((i>>1))+(j>>1))&0x1) != 0;
				Complex sign = neg?Complex.ONE.negate():Complex.ONE;
				Complex value = useS?t_s[1]:t_s[0];
				this.matrixAddIn(pn[i],pn[j], value.times(sign));
			}
		}
		// Links the two line ends' plus nodes with a small conductance.
		addPulling(node0, node2);
	}

      /**
       * Splits the port voltage and current into forward = V/2 + Zo·I/2 and reverse = V/2 − Zo·I/2
       * and returns reverse/forward. Example: V=50, I=1, Zo=50 gives a forward of 50, a reverse of
       * 0 and gamma 0. For "swr" it returns the absolute SWR of that gamma.
       */
      Complex makeGammaOrSWR(String type, Complex Zo, Complex vval, Complex ival) {
    	  Complex rval = null;
    	Complex diffVolts = Zo.times(ival).safeDiv(2);
    	Complex sumVolts = vval.safeDiv(2);
    	Complex forward = sumVolts.plus(diffVolts);
    	Complex reverse = sumVolts.minus(diffVolts);
        rval = reverse.safeDiv(forward);
    	if ("swr".equals(type)) {
    		rval = new Complex(Math.abs(SCMath.swrGivenGamma( rval )));
    	}
    	return rval;
	}

	/**
	 * Transmission line. `expand` turns its four pins into eight rows, adding a zero-volt current
	 * sensor at each end. Stamping computes the line's characteristic impedance and propagation
	 * constant and then stamps the tanh/sinh admittances.
	 */
	public class CreateTLINE extends ElementStructure {
		boolean isSimplified;
		Compute compute;
		double lengthFactor;
		public CreateTLINE() {
			super();
		}

		Storage len = new Memory("len",Complex.NaN,true);
		Storage	units = new Memory("units","ft",true);
		Storage	vf = new Memory("nomVF",Complex.NaN,true);
		Storage	Zo = new Memory("nomZo",Complex.NaN,true);
		Storage	k0 = new Memory("k0",Complex.NaN,true);
		Storage	k1 = new Memory("k1",Complex.NaN,true);
		Storage	k2 = new Memory("k2",Complex.NaN,true);
		Storage loss = new Memory("db/100",Complex.NaN,true);
		Storage freq = new Memory("frq",Complex.NaN,true);
		Storage dbName = new Memory("dbName","unknown");
		 
		
		double lengthInFeet = 1;
		
		Complex getv() {
			return nodes.get( 0 ).n().minus(nodes.get( 1 ).n());
		}
		/**
		 * The driven-end current, taken as the negative of the end-1 sensor current.
		 */
		Complex geti() {
			return nodes.get( 5 ).n().negate();
		}
		Complex getv1() {
			return nodes.get( 2 ).n().minus(nodes.get( 3 ).n());
		}
		Complex geti1() {
			return nodes.get( 7 ).n().negate();
		}
	
		
		Dictionary makePeakV() {
			VI viDrvn = new VI(getv(), geti(), new Object[0]);
			return PeakV.computePeakV("Netlist", compute, viDrvn);
		}
	
		/**
		 * Reorders the nodes to [sense1 v, pin1, sense2 v, pin3, pin0, sense1 i, pin2, sense2 i].
		 * Nodes 0–3 are then the line's internal terminals, and the sensors join them to the outer
		 * pins 0 and 2. Calling it when the nodes are no longer four does nothing, so it runs
		 * once.
		 */
		public void expand() {
			if (nodes.size() != 4) {
				return;
			}

			ResultEntry sns0i = ensureResultEntry( null, this.tag.gets() + "_sns1i", "i" );
			ResultEntry sns0v = ensureResultEntry( null, this.tag.gets() + "_sns1v", "v" );
			ResultEntry sns1i = ensureResultEntry( null, this.tag.gets() + "_sns2i", "i" );
			ResultEntry sns1v = ensureResultEntry( null, this.tag.gets() + "_sns2v", "v" );

			ResultEntry n0 = nodes.get( 0 );
			ResultEntry n1 = nodes.get( 1 );
			ResultEntry n2 = nodes.get( 2 );
			ResultEntry n3 = nodes.get( 3 );
			nodes.clear();
			nodes.add( sns0v );
			nodes.add( n1 );
			nodes.add( sns1v );
			nodes.add( n3 );
			nodes.add( n0 );
			nodes.add( sns0i );
			nodes.add( n2 );
			nodes.add( sns1i );
	
			add(Storage.makeDerived(this.tag, "P", e-> new Power(nodes.get(0).n().dot(geti()))));
			add(Storage.makeDerived(this.tag, "Z", e->nodes.get(0).n().safeDiv(geti())));
			add(Storage.makeDerived(this.tag, "V", e->nodes.get(0).n()));
			add(Storage.makeDerived(this.tag, "I", e->geti()));
			add(Storage.makeDerived(this.tag, "z", e->getv().safeDiv(geti()) ));
			add(Storage.makeDerived(this.tag, "i", e->geti()));
			add(Storage.makeDerived(this.tag, "v", e->getv()));
			add(Storage.makeDerived(this.tag, "i1", e-> geti1()));
			add(Storage.makeDerived(this.tag, "v1", e->getv1()));
			
			add(Storage.makeDerived(this.tag, "swr", e->{
				Complex Z0 = Zo.n(null);
				return makeGammaOrSWR("swr",Z0, getv(),geti());
			}));
			add(Storage.makeDerived(this.tag, "gamma", e->{
				Complex Z0 = Zo.n(null);
				return makeGammaOrSWR("gamma",Z0, getv(),geti());
			}));
			add(Storage.makeDerived(this.tag, "p", e->{
				double in = getv().dot(geti());
				double out = getv1().dot(geti1());
				return new Power(in+out);
			}));
			add(Storage.makeDerived(this.tag, "effZ", e->this.compute.getZo()));
			add(Storage.makeDerived(this.tag, "ns", e->{
				// speed of light in feet per second
				double ns = this.lengthInFeet/9.835710564304461E08/compute.getVF();
				return new Complex(ns);
			}));
			add(Storage.makeDerived(this.tag, "ac6laInternals", e->compute.getInternals(this.isSimplified)));
			add(Storage.makeDerived(this.tag, "effVF", e->new Complex(compute.getVF())));
			add(Storage.makeDerived(this.tag, "peakV", e->makePeakV()));
			
		}
		
		@Override
		public void doStamp(Object[] vals) {
			
			double MHz = ((Complex) vals[0]).real();
			this.len.jam( vals[1] );

			this.vf.jam( vals[2] );

			this.Zo.jam( vals[3] );
			// Simplified lines take a loss and its reference frequency and scale it by 1/√freq to
			// a single k1 term. A reference frequency of zero uses the stamping frequency.
			// Example: 2 dB at 100 MHz in feet gives k1 = 0.2.
			if (isSimplified) {
				this.k0.jam(Complex.ZERO);
				this.loss.jam(vals[4]);
				this.freq.jam(vals[5]);
				double lossAt = ((Complex)vals[4]).real();
				double lossFreq = ((Complex)vals[5]).real();
				if (lossFreq ==0) lossFreq = MHz;
				double lossAtOneMHz = lossAt/Math.sqrt(lossFreq);
				lossAtOneMHz /= lengthFactor;
				this.k1.jam(new Complex(lossAtOneMHz));
				this.k2.jam(Complex.ZERO);
				this.dbName.jam("Simplified");
			} else {
				this.k0.jam(vals[4]);
				this.k1.jam(vals[5]);
				this.k2.jam(vals[6]);
				this.freq.jam(Complex.ONE);
				this.loss.jam(vals[5]);
				if( vals.length>7 ) this.dbName.jam(vals[7]);
			}
			double K0 = this.k0.n(null).real();
			double K1 = this.k1.n(null).real();
			double K2 = this.k2.n(null).real();
			double NomVF = this.vf.n(null).real();
			double NomZo = this.Zo.n(null).real();
			
			compute.computeInternals(MHz, NomZo, NomVF, K0, K1, K2);
			

			// Stamps zero-volt branches from each internal terminal to its outer pin, whose branch
			// currents are the sensor rows.
			if (nodes.size() == 8) {
				Netlist2.this.stampV( nodes.get( 0 ), nodes.get( 4 ), nodes.get( 5 ), Complex.ZERO );
				Netlist2.this.stampV( nodes.get( 2 ), nodes.get( 6 ), nodes.get( 7 ), Complex.ZERO );
			}
			
			Complex instanceZo = this.compute.getZo();
			Complex gamma = this.compute.getGamma();
			// Converts the length to feet. Magnitudes under 1e-12 become ±1e-9, and an exact zero,
			// whose signum is 0, becomes 1e-9, so tanh and sinh of γ·l are never zero. Example: 10
			// m gives 32.8084 ft.
			this.lengthInFeet = this.len.n(null).real() * lengthFactor;
			if (Math.abs( this.lengthInFeet)<1e-12) {
				lengthInFeet =  Math.signum(this.lengthInFeet )*1e-9;
			}
			if (lengthInFeet==0) lengthInFeet = 1e-9;
			compute.setPhysicalLengthInFeet(this.lengthInFeet);

			Complex gammal = gamma.times( this.lengthInFeet );
			// The two block values are 1/(Zo·tanh γl) and 1/(Zo·sinh γl), passed to `stampT` in
			// that order.
			Complex y9p210 = gammal.tanh().times(instanceZo).inverse();
			Complex y9p211 = gammal.sinh().times(instanceZo).inverse();
			stampT( nodes.get( 0 ), nodes.get( 1 ), nodes.get( 2 ), nodes.get( 3 ), y9p210, y9p211  );
		}

		@Override
		  public void construct(Environment env, Token tag, Object[] n) {
			
			add(makeLOCProperty(tag));
			add(dbName);

			// Only the first four arguments are nodes. The fifth is the units string and the sixth
			// the model type.
			createNodes( env,tag, new Object[] {n[0],n[1],n[2],n[3] }, "vvvv" );

			String u = (String)n[4];
			String type = (String)n[5];
			units.jam( u );

			add(this.len,this.units,this.vf,this.Zo);
			// Factors convert the given unit to feet: feet 1, metres 3.28084, inches 1/12,
			// centimetres 0.0328084. The unit is matched on its first letter.
			if (u.startsWith( "f" )) this.lengthFactor = 1.0;
			else if (u.startsWith( "m" )) this.lengthFactor = 3.280840;
			else if (u.startsWith( "i" )) this.lengthFactor = 1 / 12.0;
			else if (u.startsWith( "c" )) this.lengthFactor = 0.0328084;
			else  ICode.error(tag, "Unreasonable units:"+u);
			this.isSimplified = type.equals( "simplified" );
			if (isSimplified) add(new Storage[] { this.loss, this.freq });
			
			add(this.k0, this.k1, this.k2);
			
			this.k0.jam( Complex.ZERO );
			this.k2.jam( Complex.ZERO );
			
			this.expand();

			this.compute = new Compute();
		}

	}

	/**
	 * For the eight-node layout, it subtracts the far-end power from the near-end power. Any other
	 * node count gives a NaN power.
	 */
	Power computePower(ArrayList<ResultEntry> nodes) {
			if (nodes.size() != 8) return new Power(Complex.NaN);
			Complex v1 = nodes.get( 0 ).n().minus(nodes.get( 1 ).n());
			Complex i1 = nodes.get( 5 ).n();
			Complex v2 = nodes.get( 2 ).n().minus(nodes.get( 1 ).n());
			Complex i2 = nodes.get( 7 ).n();
			
			double pwr1 = v1.dot(i1);
			double pwr2 = v2.dot(i2);
			return new Power(pwr1 - pwr2);
		}

	final String sprmHelp = "SParam format s11,s21,s12,s22 from {c,c,c,c}";

	/**
	 * N-port S-parameter block whose pins come in (plus, minus) pairs, with one extra current row
	 * per port. Each current row stamps (S − I)·V + Zr·(S + I)·I = 0 across all ports, with S
	 * stored column by column.
	 */
	class CreateSPRM extends ElementStructure {
		CreateSPRM() {
			super();
		}
		ArrayList<Complex> pValues = new ArrayList<Complex>();
		ArrayList<ResultEntry>	extraNodes	= new ArrayList<ResultEntry>();
		ArrayList<Complex> Zrefs = new ArrayList<Complex>();
		
		Complex geti(int arg) {
			return extraNodes.get( arg ).n(null);
		}

		Complex getv(int arg) {
			return nodes.get( arg * 2 ).n(null).minus(nodes.get( arg * 2 + 1 ).n(null));
		}

		Complex getV(int arg) {
			return nodes.get( arg * 2 ).n(null);
		}

		@Override
		public void construct(Environment env, Token tag, Object[] args) {
			add( makeLOCProperty( tag ) );
			createNodes( env, tag, args, "vvvvvvvvvvvvvvvv".substring( 0, args.length ) );
			for (int i = 0; i < args.length; i += 2) {
				// One current row per pin pair, named after the element and the pair's first pin
				// index.
				ResultEntry tmp = ensureResultEntry( env, this.tag.gets() + ".i" + i, "" );
				extraNodes.add( tmp );
			}

			add(Storage.makeDerived(tag, "sp", e->{
				return AnvilUtils.unflatten(pValues);
			}
			));

			add(Storage.makeDerived(tag, "Zref", e->{
				return Zrefs;
			}));

			add(Storage.makeDerived(tag, "i", e->new AnArray(new Object[] {extraNodes})));

			for (int i = 0; i < extraNodes.size(); i++) {
				Dictionary d = new Dictionary();
				add( new Memory( "port" + (i + 1), d, true ) );
				d.add( Storage.makeDerivedWithArg(tag, "i", Integer.valueOf( i ),arg->geti((Integer)arg)));
				d.add( Storage.makeDerivedWithArg(tag, "v", Integer.valueOf(i), arg->this.getv((Integer)arg)));
				d.add( Storage.makeDerivedWithArg(tag, "p", Integer.valueOf( i ), arg->this.getv((Integer)arg).dot(geti((Integer)arg))));
				d.add( Storage.makeDerivedWithArg(tag, "V", Integer.valueOf( i ), arg->this.getV((Integer)arg)));
				d.add( Storage.makeDerivedWithArg(tag, "I", Integer.valueOf( i ), arg->geti((Integer)arg)));
			}

		}

		@Override	
		void doStamp(Object[] values) {

			pValues.clear();
			Zrefs.clear();
			// A single non-array value must be a file result carrying S-parameters. Its canonical
			// list supplies the values, and its first reference impedance supplies Zr.
			if (values.length == 1 && !(values[0] instanceof Object[])) {
				if (!(values[0] instanceof ICode.ImpedanceFromFile)) ICode.error(tag, "Single value must be from file");
				ICode.ImpedanceFromFile imp = (ICode.ImpedanceFromFile)values[0];
				if (imp==null || imp.sprm==null) ICode.error(tag, "No Scattering Parameters available (wrong kind of file?)");
				for (Complex tmp:imp.sprm.getCanonicalParams()) {
					pValues.add(tmp);
				}; 
			
				this.Zrefs.add( imp.sprm.Zo1  );
			} else {
				// A bare parameter array defaults to a 50-ohm reference for every port.
				if (values.length ==1) {
					values = new Object[]{ values[0], Complex.FIFTY};
				}
				if( !(values[1] instanceof Complex)) {
					if (!(values[1] instanceof Object[])) ICode.error(tag, "Netlist2: Impedances must be an array");
					Object[] Zos = (Object[] ) values[1];
					if (Zos==null || Zos.length==0) ICode.error(tag, "Expected some impedances");
					for (Object obj:Zos) {
						if (!(obj instanceof Complex )) {
							ICode.error(tag, "Impedances must be numbers");
						}
						this.Zrefs.add((Complex)obj);
					}
				} else {
					Zrefs.add((Complex) values[1]);
				} 

				if (!(values[0] instanceof Object[])) {
					ICode.error(tag, "Scattering parameters must be an array");
				}
				values = (Object[]) values[0];
				for (Object obj:values) {
					pValues.add((Complex) obj); 
				};
			}

			// Finds the smallest dim with dim² ≥ the value count. Example: 4 values give 2, while
			// 5 values give 3 and fail the square check.
			int dim;
			for (dim = 1; dim * dim < pValues.size(); dim++)
				;
			if (dim * dim != pValues.size()) ICode.error(tag, "Scattering Parameters array must be square");
			// A single reference impedance is copied to every port. Stamping then uses only the
			// first entry as Zr.
			if (Zrefs.size() == 1) {
				while (Zrefs.size() < dim)
					Zrefs.add( Zrefs.get( 0 ) );
			}
			if (dim != Zrefs.size()) ICode.error(tag, "wrong number of impedances");
			
			Complex Zr = Zrefs.get(0);
			
			// Each port's current leaves through its plus pin and returns through its minus pin.
			for (int n = 0; n < nodes.size(); n += 2) {
				int n0 = nodes.get( n ).offset;
				int n1 = nodes.get( n + 1 ).offset;
				int e = extraNodes.get( n / 2 ).offset;
				matrixAddIn( n0, e, Complex.ONE );
				matrixAddIn( n1, e, Complex.MONE );
			}

			if (pValues.size() != extraNodes.size() * extraNodes.size()) {
				ICode.error(tag, "Needed "+extraNodes.size() * extraNodes.size()+" parameters "
			      );
			}
			
			int np = nodes.size() / 2;
			for (int e = 0; e < np; e++) { 
				for (int n = 0; n < np * 2; n++) { 
					int ei = extraNodes.get( e ).offset;
					int ni = nodes.get( n ).offset;
					// Index (port of n)·np + row picks S[row][port] from the column-by-column
					// list, so with two ports index 1 is s21.
					int poff = (( (n / 2) * np + e)); 
					Complex theSP = pValues.get( poff );
	
					if (theSP.equals( Complex.ONE ))
						theSP = new Complex(1.0 - 1e-6);
					if (theSP.equals( Complex.ZERO ))
						theSP = new Complex(1e-9);
					Complex val = theSP;
					if (n / 2 == e) val = val.minus( Complex.ONE );
					if (n % 2 == 1) val = val.negate();
					matrixAddIn( ei, ni, val );
				}
			}
		
			for (int er = 0; er < np; er++) {
				for (int ec=0;ec<np;ec++) {
					int ri = extraNodes.get( er ).offset;
					int ci = extraNodes.get( ec ).offset;
					int poff =  ((ec * np + er)); 
					Complex anSP = pValues.get( poff );
	
					if (anSP.equals( Complex.ONE ))
						anSP = new Complex(1.0 - 1e-6);
					if (anSP.equals( Complex.ZERO ))
						anSP = new Complex(1e-9);
					Complex val = anSP;
					if (ec==er) val = val.plus( Complex.ONE );
					val = val.times( Zr );
					// The current-row columns are overwritten with Zr·(S + I), S transposed the
					// same way as above.
					matrixSet( ri, ci, val );
				}
			}
			// Starting at index dim and stepping by dim, links node 1 to node p+1. With two ports
			// and four pins this links pins 1 and 3.
			for (int p=dim;p<nodes.size();p+=dim) {
				addPulling(nodes.get( 1 ), nodes.get( p+1 ));
			}
			
		}

	}

	/**
	 * Two-port S-parameter block using the same eight-row layout as the transmission line. It
	 * converts S to Y and stamps the Y between the internal terminals behind two zero-volt
	 * sensors.
	 */
	class OldCreateSPRM extends ElementStructure {
		OldCreateSPRM() {
			super();
		}

		Storage s11 = new Memory("s11",Complex.NaN);
		Storage	s21 = new Memory("s21",Complex.NaN);
		Storage	s12 = new Memory("s12",Complex.NaN);
		Storage	s22 = new Memory("s22",Complex.NaN);
		Storage	zo1 = new Memory("Zo1",Complex.NaN);
		Storage	zo2 = new Memory("Zo2",Complex.NaN);
		
		Complex getv() {
			return nodes.get( 0 ).n().minus(nodes.get( 1 ).n());
		}
		Complex geti() {
			return nodes.get( 5 ).n().negate();
		}
		Complex getv1() {
			return nodes.get( 2 ).n().minus(nodes.get( 1 ).n());
		}
		Complex geti1() {
			return nodes.get( 7 ).n();
		}

		@Override
		public void construct(Environment env, Token tag, Object[] args) {
			add( makeLOCProperty( tag ) );
			createNodes( env, tag, args, "vvvv" );
			ResultEntry sns0i = ensureResultEntry( env, this.tag.gets() + "_sns1i", "i" );
			ResultEntry sns0v = ensureResultEntry( env, this.tag.gets() + "_sns1v", "v" );
			ResultEntry sns1i = ensureResultEntry( env, this.tag.gets() + "_sns2i", "i" );
			ResultEntry sns1v = ensureResultEntry( env, this.tag.gets() + "_sns2v", "v" );

			ResultEntry n0 = nodes.get( 0 );
			ResultEntry n1 = nodes.get( 1 );
			ResultEntry n2 = nodes.get( 2 );
			ResultEntry n3 = nodes.get( 3 );
			nodes.clear();
			nodes.add( sns0v );
			nodes.add( n1 );
			nodes.add( sns1v );
			nodes.add( n3 );
			nodes.add( n0 );
			nodes.add( sns0i );
			nodes.add( n2 );
			nodes.add( sns1i );
			add( new Storage[] { this.s11, this.s21, this.s12, this.s22, this.zo1, this.zo2 } );

			add(Storage.makeDerived(this.tag, "P", e-> new Power(-nodes.get(0).n().dot(geti()))));
			add(Storage.makeDerived(this.tag, "Z", e->nodes.get(0).n().safeDiv(geti())));
			add(Storage.makeDerived(this.tag, "V", e->nodes.get(0).n()));
			add(Storage.makeDerived(this.tag, "I", e->geti()));
			add(Storage.makeDerived(this.tag, "z", e->getv().safeDiv(geti()) ));
			add(Storage.makeDerived(this.tag, "i", e->geti()));
			add(Storage.makeDerived(this.tag, "v", e->getv()));
			add(Storage.makeDerived(this.tag, "i1", e-> geti1( )));
			add(Storage.makeDerived(this.tag, "v1", e->getv1()));
			add(Storage.makeDerived(this.tag, "p", e-> new Power(-getv1().dot(geti1()) - getv().dot(geti()))));


		}

		@Override
		void doStamp(Object[] values) {
			SPRM sprm = new SPRM();
			Complex Zo1 = Complex.FIFTY;
			Complex Zo2 = Complex.FIFTY;
			// Four to six values are s11, s21, s12, s22, then optional Zo1 and Zo2. A fifth value
			// alone sets both impedances. The defaults are 50 ohms.
			if (values.length >= 4) {
				if (values.length >= 5) {
					Zo1 = Zo2 = (Complex) values[4];
				}
				if (values.length==6) Zo2 = (Complex) values[5];
				Complex s11 = (Complex) values[0];
				Complex s21 = (Complex) values[1];
				Complex s12 = (Complex) values[2];
				Complex s22 = (Complex) values[3];
				sprm = new SPRM( s11, s21, s12, s22, Zo1, Zo2 );
			} else if (values.length == 1 && values[0] instanceof ICode.ImpedanceFromFile) {
				ICode.ImpedanceFromFile imp = (ICode.ImpedanceFromFile)values[0];
				if (imp.sprm==null) ICode.error(tag, "No scattering parameters in file:");
				sprm = imp.sprm;
			} else if (values.length==1 && values[0] instanceof Complex && ((Complex)values[0]).isNaN()) {
				return;
			} else {
				ICode.error(tag, sprmHelp );
			}
			Y asY = sprm.y();

			this.s11.jam( sprm.s11 );
			this.s21.jam( sprm.s21 );
			this.s12.jam( sprm.s12 );
			this.s22.jam( sprm.s22 );
			this.zo1.jam( sprm.Zo1 );
			this.zo2.jam( sprm.Zo2 );
			
			if (!asY.sanityCheck()) ICode.error(tag, "Sorry... Conduction too high in SPRM");
			Netlist2.this.stampV( nodes.get( 0 ), nodes.get( 4 ), nodes.get( 5 ), Complex.ZERO );
			Netlist2.this.stampV( nodes.get( 2 ), nodes.get( 6 ), nodes.get( 7 ), Complex.ZERO );
			Netlist2.this.stampY( this.nodes, asY );
		}	

	}

	void dumpNodes(String name, ArrayList<ResultEntry> nodes) {
		S.p( "dump of", name );
		for (ResultEntry re : nodes) {
			S.p( "    ", re );
		}
	}

	/**
	 * N-port Y-parameter block. Pins come in (plus, minus) pairs, and each port adds a mid node
	 * and a sensor-current row. Pin pair i is at nodes 2i and 2i+1, and its mid and sensor rows
	 * are at 2n+2i and 2n+2i+1, where n is the port count.
	 */
	class CreateYPRM extends ElementStructure {
		CreateYPRM() {
			super();
		}

		int		numPorts	= 0;

		ArrayList<Storage>	params	= new ArrayList<Storage>();
		ArrayList<Addin>	addins	= new ArrayList<Addin>();

		Complex getNodev(Object port) {
			Integer i = ((Integer) port).intValue() * 2;
			if (i >= this.params.size()) {
				return Complex.NaN;
			}
			Complex v = nodes.get( i ).n();
			Complex ref = nodes.get( i + 1 ).n();
			return v.minus(ref);
		}

		/**
		 * Reads the sensor-current row of the port. Ports at or past the port count give NaN.
		 */
		Complex getNodei(Object port) {
			Integer pn = (Integer) port;
			if (pn >= numPorts) return Complex.NaN;
			int nodeNum = numPorts * 2 + pn * 2 + 1;
			Complex current = nodes.get(nodeNum).n(null);
			int pnBase = pn * numPorts;
			return current;
		}

		Complex getNodeV(Object port) {
			Integer i = ((Integer) port).intValue() * 2;
			if (i / 2 >= this.numPorts) {
				return Complex.NaN;
			}
			Complex V = nodes.get( i ).n();
			return V;
		}

		Complex getNodez(Object port) {
			Complex v = getNodev(port);
			Complex i = getNodei(port);
			return v.safeDiv(i);
		}

		@Override
		public void construct(Environment env, Token tg, Object[] a) {
			add( makeLOCProperty( tg ) );
			String types = "";
			numPorts = a.length / 2;
			for (int i=0;i<numPorts;i++) {
				types += "vv";
			}
			createNodes( env, tg, a, types );
			for (int i = 0; i < numPorts; i++) {
				String tag = ((Token) a[i * 2]).gets();
				// The mid and sensor rows are named from the port's plus-pin name, not the
				// element's tag.
				ResultEntry snsv = ensureResultEntry( env, tag + "_mid", "v" );
				nodes.add( snsv );
				ResultEntry snsi = ensureResultEntry( env, tag + "_sns", "i" );
				nodes.add( snsi );
			}
			// Keeps n² parameter cells named "y" + (to+1) + (from+1). Cell index from·n + to is
			// the order in which stamping reads them.
			for (int from = 0; from < numPorts; from++) {
				for (int to = 0; to < numPorts; to++) {
					Storage st = new Memory("y" + (to + 1) + (from + 1),Complex.NaN);
					params.add( st );
				}
			}
			// Only the first n cells are published as properties of the element.
			for (Integer i = 0; i < numPorts; i++) {
				add( params.get( i ) );
			}
			AnArray voltsArray = new AnArray();
			for (Integer i = 0; i < numPorts; i++) {
				Memory.DerivedWithArg st =  
						Storage.makeDerivedWithArg(this.tag, "foo"+i, i, port->getNodev(port));
				voltsArray.add(st);
			}
			add(new Memory("voltages",voltsArray));
			AnArray currentsArray = new AnArray();
			for (Integer i = 0; i < numPorts; i++) {
				Memory.DerivedWithArg st =  
						Storage.makeDerivedWithArg(this.tag, "foo"+i, i, port->getNodei(port));
				currentsArray.add(st);
			}
			add(new Memory("currents",currentsArray));
			
			for (Integer i = 0; i < numPorts; i++) {
				Dictionary portDict = new Dictionary();
				Memory.DerivedWithArg st = Storage.makeDerivedWithArg(this.tag, "V", i, port-> getNodeV(port));
				portDict.add(st);
				st = Storage.makeDerivedWithArg(this.tag, "v", i, port->getNodev(port));
				portDict.add(st);
				st = Storage.makeDerivedWithArg(this.tag, "z", i, port->getNodez(port));
				portDict.add(st);
				st =  Storage.makeDerivedWithArg(this.tag, "Z", i, port->getNodeV(port).safeDiv(getNodei(port)));
				portDict.add(st);
				st = Storage.makeDerivedWithArg(this.tag, "i", i, port->getNodei(port));
				portDict.add(st);
				st = Storage.makeDerivedWithArg(this.tag, "P", i, port->getNodei(port).dot(getNodeV(port)));
				portDict.add(st);
				add(new Memory("p"+(i+1),portDict,true));
			}
		}

		@Override
		void doStamp(Object[] values) {
			if (values.length != 1) ICode.error(tag,
				"INTERNAL ERROR IN YPARM... wrong number of values:" + values.length);
			Object val = values[0];
			if (val instanceof AnArray) {
				values = BuiltIns.arrayElementsToComplexArray( (AnArray) val );
			} else if (val instanceof ArrayList) {
				values = BuiltIns.arrayElementsToComplexArray( (ArrayList<Complex>) val );
			} else if (val.getClass().isArray()){
				values = (Object[])val;
			} else ICode.error(tag, "Y parameters must be an array");

			int dim = 0;
			for (dim = 1; dim * dim < values.length; dim++)
				;
			if (dim * dim != values.length) ICode.error(tag, "Y parameters must be a square array");
			if (dim != numPorts) ICode.error(tag, "Y parameters must be " + numPorts + " by " + numPorts);
			for (int i = 0; i < values.length; i++) {
				Object p = values[i];
				if (!(p instanceof Complex)) ICode.error(tag, "Parameter isn't a number:"+p);
				try {
					params.get( i ).jam( (Complex) p );
				} catch (Exception e) {
					PreferencesMenu.printStackTrace( e );
				}
			}
			// Every node of the block is tied to ground by `processPulldowns`. The unique array
			// keeps shared nodes from being added twice.
			for (ResultEntry re : this.nodes) {
				pulldowns.add(re.offset);
			}

			// Parameter from·n + to becomes the transadmittance from port "to" into port "from".
			// It is taken between each port's mid node and its minus pin.
			for (int from = 0; from < numPorts; from++) {
				for (int to = 0; to < numPorts; to++) {
					int indx = from * numPorts + to;
					Complex yp = params.get( indx ).n( null );
					stampPair(nodes.get( numPorts * 2 + from * 2 ).offset,nodes.get( from * 2 + 1 ).offset,
							nodes.get( numPorts * 2 + to * 2 ).offset,nodes.get( to * 2 + 1 ).offset, yp);
				}
			}
			// A zero-volt sensor from each plus pin to its mid node carries the port current on
			// the sensor row.
			for (int i = 0; i < numPorts; i++) {
				stampSensor( nodes.get( i * 2 ), nodes.get( numPorts * 2 + i * 2 ), nodes.get( numPorts * 2 + i * 2 + 1 ), Complex.ZERO );
			}
			
		}

	}

	/**
	 * Zero-volt (or `val`) voltage branch from k to l on current row j, added rather than
	 * overwritten. It also adds zero to the constant column of k and l.
	 */
	void stampSensor(ResultEntry kNode, ResultEntry lNode, ResultEntry jNode, Complex val) {
		int k = kNode.offset;
		int l = lNode.offset;
		int j = jNode.offset;
		matrixAddIn( k, j, Complex.ONE );
		matrixAddIn( l, j, Complex.MONE );
		matrixAddIn( j, k, Complex.ONE );
		matrixAddIn( j, l, Complex.MONE );
		stampRslt( k, Complex.ZERO );
		stampRslt( l, Complex.ZERO );
		stampRslt( j, val );
	}

	/**
	 * Makes row `which` the trivial equation V=0. It zeroes that row's and column's node cells,
	 * sets the diagonal to 1 and zeroes its constant. The diagonal is restored after each pass,
	 * because the pass for row == which clears it. The excitation columns of that row are left
	 * unchanged.
	 */
	public void setGround(int which) {
		int last = meMatrix.length + 2;

		for (int row = 0; row < meMatrix.length; row++) {
			meMatrix[row][which].set(Complex.ZERO);
			meMatrix[which][row].set(Complex.ZERO);
			meMatrix[which][which].set(Complex.ONE);
		}
		meMatrix[which][last].set(Complex.ZERO);
	}

	/**
	 * Returns null for a missing name. A name bound to something other than an element is reported
	 * as an error.
	 */
	ElementStructure getElementStructure(String name) {
		Storage st = partOf.get( name );
		if (st == null) return null;
		Object tmp = st.get( null );
		if (tmp instanceof ElementStructure) {
			return (ElementStructure) st.get( null );
		}
		ICode.error( st, "No such circuit element" );
		S.p( "WHAT?" );
		return null;
	}

	/**
	 * For an inductor's own entry it writes the branch equation V(v1) − V(v2) + z·I = 0 on its
	 * current row and puts that current into the two pin rows. For a mutual pair it writes z into
	 * both mirror cells between the two current rows. All these cells are overwritten.
	 */
	void stampCoupling(int v1, int v2, int mainIndex, int mutualIndex, Complex z) {
		if (mainIndex == mutualIndex) {
			meMatrix[mainIndex][v1].set(Complex.ONE);
			meMatrix[mainIndex][v2].set(Complex.MONE);

			meMatrix[v2][mainIndex].set(Complex.ONE);
			meMatrix[v1][mainIndex].set(Complex.MONE);

			meMatrix[mainIndex][mainIndex].set(z);

		} else {
			meMatrix[mainIndex][mutualIndex].set(z);
			meMatrix[mutualIndex][mainIndex].set(z);
		}
	}

	ArrayList<ResultEntry>	p1Nodes	= null;

	ArrayList<ResultEntry>	p2Nodes	= null;

	/**
	 * Links P1's and P2's plus pins and their minus pins with small conductances. Both ports must
	 * have been constructed.
	 */
	void stampP2P() {
		addPulling(p1Nodes.get( 0 ), p2Nodes.get( 0 ) );
		addPulling(p1Nodes.get( 1 ), p2Nodes.get( 1 ) );
	}

	int count = 0;

	/**
	 * Runs after the last element stamps and before grounding. It adds the coupled-inductor
	 * equations, then the port links, then every pulling and pulldown conductance.
	 */
	void finalizeStamping() {
		if (PreferencesMenu.MNAready.has()) S.p(
			"meMatrix before Finalize:", Integer.valueOf( count++ ), "\n" +
					matrixString(meMatrix,this.resultDictionary));
		stampCoupling();
		if (PreferencesMenu.MNAready.has()) S.p(
			"meMatrix after stampCoupling:", Integer.valueOf( count++ ), "\n" +
					matrixString(meMatrix,this.resultDictionary));
		stampP2P();
		if (PreferencesMenu.MNAready.has()) S.p(
			"meMatrix after stampP2P:", Integer.valueOf( count++ ), "\n" +
					matrixString(meMatrix,this.resultDictionary));
		processPullings();
		processPulldowns();
	}

	/**
	 * For each labelled inductor it stamps its own reactance and, for each non-zero k, a mutual
	 * reactance of k·√(X1·X2) with the sign of its own reactance. Example: X1=100, X2=400, k=0.5
	 * gives 100. Each label must name a four-node CreateRLC.
	 */
	void stampCoupling() {
		for (int y = 0; y < kArrayLabels.size(); y++) {

			CreateRLC inductor = (CreateRLC) getElementStructure( kArrayLabels.get( y ) );
			int mainIndex = inductor.nodes.get( 3 ).offset;
			int v1 = inductor.nodes.get( 1 ).offset;
			int v2 = inductor.nodes.get( 2 ).offset;

			double mainReactance = inductor.z.n(null).imag();

			for (int x = 0; x < kArrayLabels.size(); x++) {
				double k = kArray[y][x];
				if (k == 0) continue;
				if (x == y) {
					stampCoupling( v1, v2, mainIndex, mainIndex, new Complex(0, mainReactance) );
				} else {
					CreateRLC with = (CreateRLC) getElementStructure( kArrayLabels.get( x ) );
					int mutualIndex = with.nodes.get( 3 ).offset;
					double secondaryReactance = with.z.n(null).imag();
					double mutual = Math.sqrt( mainReactance * secondaryReactance ) * k;
					mutual *= Math.signum( mainReactance );
					stampCoupling( v1, v2, mainIndex, mutualIndex, new Complex(0, mutual) );
				}
			}
		}
	}
	
	ABCD abcd = new ABCD();
	
	public ABCD getABCD() {
		return abcd;
	}

	/**
	 * Prefers a node named "gnd". Otherwise it uses P2's minus pin, and it returns null when there
	 * is neither.
	 */
	Storage chooseGroundNode() {
		Storage which = resultDictionary.get("gnd");
		if (which == null) {
			ElementStructure es = getElementStructure("P2");

			if (es==null) return null;
			which = es.nodes.get(1);
		}
		return which;
	}
	
	/**
	 * Grounds the chosen node, eliminates the matrix and reads the two port currents from the two
	 * excitation columns. Each current is negated and placed into Y with P2's values in the first
	 * slots. The ABCD built from that Y is reversed before it is stored, and the Y parameters are
	 * derived back from the reversed ABCD. The return value is null on success, and the fault text
	 * when there is no ground.
	 */
	public Object evaluate() {
		Object rslt = null;

		Storage which = chooseGroundNode();
		if (which==null) {
			return "<fault>";
		} 

		if (PreferencesMenu.MNAbefore.has()) {
			S.p("meMatrix before set ground:\n" +
					matrixString(meMatrix,this.resultDictionary));
		}
		
		setGround(((ResultEntry) which).offset);
		// The ground node's stored value becomes a zero voltage before solving.
		which.jam(new NetlistInternal("v",Complex.ZERO));
		
		if (PreferencesMenu.MNAready.has()){
			S.p("meMatrix after set ground:\n" +
					matrixString(meMatrix,this.resultDictionary));
		}

		try {
			MEMatrices.newEliminateAllButNME( meMatrix );
		} catch (MatricesException e) {
			// A failing pivot row is reported against the source token of that row's result entry.
			if (e.getPivot()>=0) {
				Storage bar = this.resultDictionary.get(e.getPivot());
				ICode.error(bar.getSrcTag(),e.getMessage() + " node:"+bar.getKey());
			} else {
				ICode.error(null,"Matrix Exception:"+e.getMessage());
			}
			return null;
		}
		
		if (PreferencesMenu.MNAsolved.has()) S.p( "meMatrix after eliminate:\n" +
				matrixString(meMatrix,this.resultDictionary));
			
		int rhs = meMatrix.length ;
		int p2Index = ((ResultEntry) resultDictionary.get( "P2_i" )).offset;
		int p1Index = ((ResultEntry) resultDictionary.get( "P1_i" )).offset;
		Y y2 = new Y(meMatrix[p2Index][rhs].asComplex().negate(),
				meMatrix[p1Index][rhs].asComplex().negate(), 
				meMatrix[p2Index][rhs+1].asComplex().negate(), 
				meMatrix[p1Index][rhs+1].asComplex().negate() );

		Y y = y2;
		abcd = y.abcd();
		ABCD revabcd = abcd.newReverse();

		storageA.jam(revabcd.a);
		storageB.jam(revabcd.b);
		storageC.jam(revabcd.c);
		storageD.jam(revabcd.d);
		Y revy = revabcd.y();

		y11.jam( revy.y11 );
		y21.jam( revy.y21 );
		y12.jam( revy.y12 );
		y22.jam( revy.y22 );

		return rslt;
	}

	/**
	 * Holds an element's type, tag and arguments until `construct` builds it inside a given
	 * netlist.
	 */
	public class Constructor {
		Token	tag;
		Type	type;
		Object[]	args;

		public Constructor(Type type, Token tag, Object... args) {
			this.type = type;
			this.tag = tag;
			this.args = args;
		}

		public ElementStructure construct(Environment env, Netlist2 in) {
			ElementStructure rslt = null;
			switch (type) {
			case RLC:
				rslt = in.new CreateRLC();
				break;
			case K:
				rslt = in.new CreateK();
				break;
			case TLINE:
				rslt = in.new CreateTLINE();
				break;
			case PORT:
				rslt = in.new CreatePort();
				break;
			case CONTROLLED:
				rslt = in.new CreateControlled();
				break;
			case SPRM:
				rslt = in.new CreateSPRM();
				break;
			case YPRM:
				rslt = in.new CreateYPRM();
				break;
			case INDPSRC:
				rslt = in.new CreateINDPSRC();
				break;
			case SWITCH:
				rslt = in.new CreateSwitch();
				break;
			}
			rslt.construct( env, tag, args );
			return rslt;
		}
	}
	
	/**
	 * A complex value that also carries its "v" or "i" type, so solved entries keep their kind.
	 */
	public class NetlistInternal extends Complex {
		public String type = "";
		public NetlistInternal(String t, Complex v) {
			super(v);
			this.type  = t;
		}
	}

	/**
	 * Writes every row's solution as v1 times the P1 column plus v2 times the P2 column plus the
	 * constant column. Example: v1=1 and v2=0 gives the response to a unit drive at P1. Before any
	 * stamping it returns the dictionary unchanged.
	 */
	public Dictionary applyV(Complex v1, Complex v2) {

		if (meMatrix == null) return resultDictionary;
		int p2offset = meMatrix.length ;
		int p1offset = meMatrix.length + 1;
		int last = meMatrix.length + 2;

		for (int i = 0; i < meMatrix.length; i++) {
			Complex total = Complex.ZERO;
			total = total.plus(v1.times( meMatrix[i][p1offset].asComplex() ));
			total = total.plus(v2.times( meMatrix[i][p2offset].asComplex() ));
			Complex tmp = meMatrix[i][last].asComplex();
			total = total.plus(tmp);
			ResultEntry foo = (ResultEntry) resultDictionary.get( i );
			resultDictionary.get( i ).jam( new NetlistInternal( foo.type, total ) );
		}
		
		if (PreferencesMenu.MNAafterApply.has()) S.p("meMatrix after apply\n" +
				matrixString(meMatrix,this.resultDictionary));
		
		return resultDictionary;
	}
}
