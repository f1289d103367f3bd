/*
 * Models a two-port block described by S-parameters, entered by hand or read from a swept file,
 * and turns them into an ABCD matrix for the chain. Eight real/imaginary parameters plus a
 * reference impedance hold the values. getABCD either reads these parameters or looks up the file
 * data at the operating frequency and writes it back into them for display. The direction option
 * chooses plain, swapped, inverted or swapped-and-inverted conversion. propRight applies the
 * result to the incoming voltage/current, and makeConsistent keeps the editable fields in step
 * with file use and rotation.
 */
package components;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.SCMath;

import interp.BadAssign;
import interp.Dictionary;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;

import parameters.SCParamCallBack;

import params.SCFileSweepParam;
import params.SCSimpleParam;
import params.SCTextParam;

import misaNex.ABCD;
import misaNex.SPRM;
import misaNex.VI;

public class ComponentScattering extends ComponentBase {
    /**
     * Latest S-parameter set: replaced on every getABCD call and read by the s11..s22 derived
     * members.
     */
    SPRM sparams= new SPRM();
    /**
     * Order matters: pair i sits at indices 2i and 2i+1 and lines up with tmps[i], so s11, s21,
     * s12, s22 map to 0..3, and Zref, created after the loop, lands at index 8.
     */
    String[] sNames={"s11r","s11i","s21r","s21i","s12r","s12i","s22r","s22i"};

    public void setRotationGroup() {}
    
    boolean appearsReversed=false;

    /**
     * Each instance registers its parameter in both sSs (by creation order, used for index access)
     * and hashedSs (by name, used by setSParam).
     */
    class S {
	String name;
	SCSimpleParam aParam;
	public S(String n,Complex val) {
	    name=n;
	    aParam=addParam(val,n,new PPAction());
	    sSs.add(this);
	    hashedSs.put(name, aParam);
	}
    }
    ArrayList<S> sSs=new ArrayList<S>();
    HashMap<String,SCSimpleParam> hashedSs=new HashMap<String,SCSimpleParam>();
    SCFileSweepParam fileSweeper;
    SCTextParam fParam;
    SCTextParam dirParam;
    String oneToTwo="1 <> 2";
    String twoToOne="2 <> 1";
    String negOneToTwo="-(1<>2)";
    String negTwoToOne="-(2<>1)";


    /**
     * Both "1 <> 2" forms select display option 0.0; "2 <> 1", "-(2<>1)" or any other text selects
     * 1.0.
     */
    public void setDisplayOption() { 
	String direction=dirParam.getFieldText();
	if (oneToTwo.equals(direction)) {
	    setDisplayOption(0.0);
	} else if (negOneToTwo.equals(direction)) {
	    setDisplayOption(0.0);
	} else {
	    setDisplayOption(1.0);
	}
	GBL.updateChart("ComponentScattering dirAction");
    }
    class DirAction implements SCParamCallBack {
	public Object cb(SCSimpleParam who) {
	    setDisplayOption();
	    return null;
	}
    }
    class PPAction implements SCParamCallBack {
	public Object cb(SCSimpleParam who) {
	    for (S s : sSs) {
		SCSimpleParam aParam=s.aParam;
	    }
	    return null;
	}
    }
    /**
     * Delegates to the file sweeper, then copies its reversed flag; appearsReversed is false
     * whenever no scatterings are loaded.
     */
    SCParamCallBack fileAction = new SCParamCallBack() {
	    public Object cb(SCSimpleParam param) {
		fileSweeper.fileAction.cb(param);
		appearsReversed = fileSweeper.scatterings!=null && fileSweeper.scatterings.appearsReversed;
		return null;
	    }
	};
    public void whenDeleted() {
	fileSweeper.whenDeleted();
    }
    /**
     * An odd rotationCount shows each S entry as one complex field instead of a real/imaginary
     * pair.
     */
    boolean fourParams() {
 	boolean four=rotationCount % 2==1;
	return four;
    }
    /**
     * Folds each pair into r + jx, then stores it in the current style, e.g. r=0.5, x=0.2 gives
     * s11r=0.5+0.2j and s11i=0 in four-field mode, or s11r=0.5 and s11i=0.2 otherwise; the fold
     * makes switching styles in either direction lossless.
     */
    void ensureParamStyle() {
	for (int i=0; i<4; i++) {
	    Complex r=sSs.get(i*2+0).aParam.ascomplex(0.0);
	    Complex x=sSs.get(i*2+1).aParam.ascomplex(0.0);
	    Complex tmp=r.plus(x.times(Complex.J));
	    if (fourParams()) {
		sSs.get(i*2+0).aParam.update(tmp,false);
		sSs.get(i*2+1).aParam.update(Complex.ZERO,false);
	    } else {
		sSs.get(i*2+0).aParam.update(tmp.real(),false);
		sSs.get(i*2+1).aParam.update(tmp.imag(),false);
	    }
	}
    }
    boolean oldUsingFile=false;
    public void makeConsistent() {
	ensureParamStyle();
	boolean usingFile = fileSweeper.amUsing();
	// On entering file mode, the hand-entered text is saved so it can be put back when the file is
	// dropped.
	if (usingFile && !oldUsingFile)
	    for (S s : sSs)
		s.aParam.setRestoreValue(s.aParam.asText());
	    
	fParam.setVisible(true);
	for (int i=0; i<4; i++) {
	    sSs.get(i*2+0).aParam.setJustReport(usingFile);
	    sSs.get(i*2+1).aParam.setJustReport(usingFile);
	    sSs.get(i*2+1).aParam.setVisible(!fourParams());
	}
	sSs.get(8).aParam.setJustReport(usingFile);
	theParamList.layOut();
	// Restore happens only on the transition out of file mode, and the saved value is cleared so a
	// later entry saves afresh.
	if (!usingFile && oldUsingFile)
	    for (S s : sSs) {
		String tmp = s.aParam.getRestoreValue();
		s.aParam.setRestoreValue(null);
		s.aParam.update(tmp, false);
	    }
	oldUsingFile = usingFile;
	fileSweeper.colorButtons();
    }
    Complex[] tmps=new Complex[4];
    /**
     * tmps is a field reused between calls; in file mode its entries come from the file set, in
     * manual mode they are rebuilt from the parameters.
     */
    public ABCD getABCD() {
	if (fileSweeper.amUsing()) {
	    if (fileSweeper==null || fileSweeper.scatterings==null)
		return new ABCD();
	    // The file data is sampled at the current operating frequency, so sweeping frequency
	    // changes the matrix; the values are then written into the fields as a read-only report.
	    sparams=fileSweeper.scatterings.findScattering(GBL.getOperatingMHz());
	    tmps=sparams.asArray();
	    for (int i=0; i<4; i++) {
		this.sSs.get(i*2+0).aParam.update(tmps[i].real(),false);
		this.sSs.get(i*2+1).aParam.update(tmps[i].imag(),false);
	    }
	    ensureParamStyle();
	    // Zref reports only the real part of the file's port-1 reference impedance.
	    this.sSs.get(8).aParam.update( sparams.Zo1.real(), false);
	} else {
	    for (int i=0; i<4; i++) {
		Complex r=sSs.get(i*2+0).aParam.ascomplex(0.0);
		Complex x=sSs.get(i*2+1).aParam.ascomplex(0.0);
		Complex foo=r.plus(x.times(Complex.J));
		tmps[i]=foo;
	    }
	    double impedance=this.sSs.get(8).aParam.asdouble(0.0);
	    // Manual mode uses a purely real reference impedance taken from the Zref field.
	    sparams = new SPRM(tmps, new Complex(impedance, 0));
	}
	String dir = dirParam.getFieldText();
	ABCD abcd;
	if (oneToTwo.equals(dir))
	    abcd = sparams.abcd();
	else if (twoToOne.equals(dir))
	    abcd = sparams.swap().abcd();
	else if (negOneToTwo.equals(dir))
	    abcd = sparams.abcd().inverse();
	else
	    abcd = sparams.swap().abcd().inverse();
	return abcd;
    }

    /**
     * Parameter creation order fixes the indices used elsewhere: direction first, then the eight S
     * fields, then Zref at index 8, then the file selector.
     */
    public ComponentScattering(SmithComponent sc) {
	super(sc);
	Dimension grid=theParamList.getPrimaryImage().layoutGrid;
	grid.height=11;
	theParamList.setGrid(grid);
	dirParam = theParamList.addTextParam(twoToOne, "dir", new DirAction(),4);
	dirParam.addOption(twoToOne,oneToTwo, negTwoToOne, negOneToTwo);
	setDisplayOption();
	// Defaults give s21 = s12 = 1 and s11 = s22 = 0, an ideal through connection.
	for (String s:sNames)  {
	    double val=0;
	    if (s.equalsIgnoreCase("s21r"))
		val=1;
	    if (s.equalsIgnoreCase("s12r"))
		val=1;
	    new S(s, new Complex(val));
		
	}
	new S("Zref", new Complex(GBL.getOperatingZnaught().real()));
	fParam=addFileSweepParam("<none>","file",fileAction);
	fileSweeper = (SCFileSweepParam) fParam.sweepParam;
	fileSweeper.setListed(true);
	setRemovable(true);
	setSweeperLabel("S1");
	voltageFormat=1;
	setRotationGroup(getType());
    }
    public void generateABCD()  {
	abcd= getABCD();
    }

    /**
     * Rebuilds the matrix on every propagation so file lookups track the operating frequency.
     */
    public VI propRight(VI in)  {
	viInFromLeft=in;
	generateABCD();
	viOutToRight= abcd.apply(viInFromLeft);
	return viOutToRight;
    }
    public void componentSpecificTrace() {
	Complex zOnLeft=viInFromLeft.getZ();
	Complex zOnRight=viOutToRight.getZ();
	SCMath.traceLine(itemPathTaken[itemPathIndex],zOnLeft,zOnRight);
    }
    public String viReport() {
	return viWorker(guessElementFromVI());
    }

    /**
     * Splits a complex value into its r and i fields; any other type raises BadAssign tagged with
     * the r field's source.
     */
    Complex setSParam(String name,Object obj) {
         if ((obj instanceof Complex)) {
             Complex v=(Complex) obj;
             this.hashedSs.get(name+"r").update(v.real(), false);
             this.hashedSs.get(name+"i").update(v.imag(), false);
             return v;
         } else
            throw new BadAssign(this.hashedSs.get(name+"r").getSrcTag(), obj);
    }
            

    /**
     * Exposes s11..s22 as readable and assignable members; reads come from sparams as last
     * computed, writes go through setSParam.
     */
    public void derivedMembers(Dictionary members) {
	super.derivedMembers(members);
	members.add(construct("s11",e->sparams.s11,(e,v)->setSParam("s11",v)),
	            construct("s12",e->sparams.s12,(e,v)->setSParam("s12",v)),
	            construct("s21",e->sparams.s21,(e,v)->setSParam("s21",v)),
                    construct("s22",e->sparams.s22,(e,v)->setSParam("s22",v)));
    }
}
