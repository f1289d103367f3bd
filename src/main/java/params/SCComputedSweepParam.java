/*
 * Builds the list of values that a sweep feeds into its holding parameter. Values come from one of
 * three sources: linear spacing, log spacing between the "from" and "to" fields, or a compiled
 * expression whose class fills a hidden "__ValuesForExpr" list. A sweep runs in this order.
 * initSweep builds valuesToSweep, resets sweptValues, calls saveVal, zeroes the index and computes
 * the left/right bounds. setNumPointsToSweep then sets the fractional step. Each peekValue call
 * writes the next value into the holding parameter, until it returns null after calling
 * restoreVal. In expression mode, buildSymbolTable and initializeClass must have produced
 * classStruct first, or no values are built.
 */
package params;

import jalnobex.Complex;
import jalnobex.GBL;
import jalnobex.PreferencesMenu;
import jalnobex.ScatterGun;

import analyze.AnalyzeEnv;

import components.ComponentBase;

import interfaces.Holder;

import interp.ClassStruct;
import interp.Compilable;
import interp.Dictionary;
import interp.Environment;
import interp.EvalPhase;
import interp.Token;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import lists.ParamList;

import parameters.Fitters;
import parameters.SCParamCallBack;
import parameters.ValueOfPair;

import storage.Memory;
import storage.Storage;
import storage.StorageIndirect;

import universe.Universe;

import utilities.S;
import utilities.WarningFrame;
import utilities.XMLLike;

public class SCComputedSweepParam extends SCSweepParam implements Compilable
   {
      /**
       * Expression editor shown only when the mode field reads "expr"; its compiled class supplies
       * the values in that mode.
       */
      SCProgParam eParam;
      /**
       * Handed to the scatter gun's setExclusive from the UpdateDo callback.
       */
      SCSweepParam upperThis=this;
      private  SCParamList paramList;
      private  SCParam     fromParam 		=null;
      private  SCParam     toParam	 		=null;
      private  SCParam     numPointsParam 	=null;
      private  SCTextParam doParam    	    =null;
      private  SCTextParam logParam			=null;
      @Override
		public boolean activeSweep()
      	{
      		// Counts as an active sweep only when the do field is on and the sweep is also listed.
      		if (getActiveFlag() && getListed()) return true;
      		return false;
      	}
		@Override
		public boolean getActiveFlag()
		   {
   			// Only "y", in any case, turns the sweep on; any other text leaves it off.
   			String val=doParam.getFieldText();	
			return val.equalsIgnoreCase("y");
         }
		@Override
		public void setActiveFlag(boolean arg)
		   {

      		// Both lists are emptied on every call, even when the flag does not change, so the
      		// next initSweep or lazy lookup rebuilds them.
      		valuesToSweep.clear();
      		filteredValues.clear();
	   		if (getActiveFlag() != arg)
	   		   {
	   			String val=(arg)?"y":"n";
	   		    boolean is=getActiveFlag();
	   		    if (is==arg) return;
	   			doParam.forceFieldText(val);
	    		   // Switching the sweep off also clears its log-spacing warning.
	    		   if (!val.equals("y"))
	    			   clearWarnings();
	    		   }
         }
      @Override
      public void layOut()
         {
    	  // The param list image fills the whole component, and the fields are then placed on a
    	  // one-row grid.
    	  paramList.getPrimaryImage().setSize(getSize());
    	  paramList.getPrimaryImage().setLocation(0,0);
    	  Dimension grid = ScatterGun.getGrid();
    	  // Columns run: mode 0 to 1.5, points 1.5 to 4, from 4 to 8, to 8 to 12, name 12 to 15.9,
    	  // do 16 to 18. eParam spans 1.5 to 12, on top of points/from/to, so makeConsistent shows
    	  // only one of the two sets.
    	  grid.height=1;
    	  Fitters.placeAtInGrid(logParam,         0.0,0,grid,getSize(), 1.5,1);
    	  Fitters.placeAtInGrid(numPointsParam,   1.5,0,grid,getSize(), 2.5,1);
    	  Fitters.placeAtInGrid(fromParam,        4.0,0,grid,getSize(), 4.0,1);
    	  Fitters.placeAtInGrid(toParam,          8.0,0,grid,getSize(), 4.0,1);
    	  Fitters.placeAtInGrid(nameLabel,       12.0,0,grid,getSize(), 3.9,1);
    	  Fitters.placeAtInGrid(doParam,         16.0,0,grid,getSize(), 2.0,1);
    	  Fitters.placeAtInGrid(eParam,           1.5,0,grid,getSize(),10.5,1);
    	  GBL.paintThis(this);     
         }  
// These values define the bounds of the sweep.
	@Override
	public double getFrom()      	 	{return fromParam.asdouble(0.0); }
	@Override
	public double getTo()   			{return   toParam.asdouble(1.0); }
	@Override
	public void setFrom(double from)    {fromParam.update(from,false);GBL.updateChart("Computed Sweep from");}
	@Override
	public void setTo(double to)    	{  toParam.update(to,false);  GBL.updateChart("Computed Sweep to");}
	@Override
	public void setNumPoints(double numPoints) 
		{
			// Clamped to at least two points so that the (points - 1) divisor used in spacing is
			// never zero.
			numPoints=Math.max(numPoints,2.0);
			numPointsParam.update(numPoints,false);
			GBL.updateChart("Computed Sweep numPoints");
		}
	class FromAction implements SCParamCallBack
		{
			@Override
			public Object cb(SCSimpleParam who)
				{
				GBL.updateChart("Computed Sweep fromAction");
				// The equality test is passed to addWarn as its condition, keyed by the sweep
				// name, so each edit re-tests it.
				if (getFrom()==getTo()){S.p("the same");}
				WarningFrame.addWarn(
    			        			"SWEEP:"+nameLabel.getValue()+" from and to",
				        			(getFrom()==getTo()),
				        			" are the same");
				return null;     
				}
		}
	class ToAction implements SCParamCallBack
		{
			@Override
			public Object cb(SCSimpleParam who)
				{
				GBL.updateChart("Computed Sweep toAction");
				// Same test as FromAction, so that editing either end re-evaluates the warning.
				WarningFrame.addWarn(
    			        			"SWEEP:"+nameLabel.getValue()+" from and to",
				        			(getFrom()==getTo()),
				        			" are the same");
				return null;     
				}
		}
	
	class NumPointsAction implements SCParamCallBack
		{
			@Override
			public Object cb(SCSimpleParam who)
				{
				GBL.updateChart("Computed Sweep numPoints action");
				return null;     
				}
		}
	/**
	 * Exact, case-sensitive match on "log". useExpr likewise needs exactly "expr", and any other
	 * text means linear spacing.
	 */
	boolean useLogs()
		{	String txt=logParam.getFieldText();
			return "log".equals(txt);
		}
	boolean useExpr()
	{	String txt=logParam.getFieldText();
		return "expr".equals(txt);
	}
	class UseLogs implements SCParamCallBack
		{
		@Override
		public Object cb(SCSimpleParam who)
			{
			// Changing the mode swaps the visible fields and queues a rebuild, because
			// buildSymbolTable only compiles the expression in "expr" mode.
			makeConsistent();
			Universe.queueBuild("ComputedSweepParam.UseLogs");
			
			GBL.updateChart("Computed Sweep logs Action");
			return null;
			}
		}
	public void makeConsistent()
		{
		// In "expr" mode, from/to/points are hidden and eParam is shown; in the other modes this
		// is reversed.
		boolean isExpr=logParam.getFieldText().equals("expr");
		
		toParam.setVisible(!isExpr);
		fromParam.setVisible(!isExpr);
		numPointsParam.setVisible(!isExpr);
		eParam.setVisible(isExpr);
		}
	class UpdateDo implements SCParamCallBack
	   {
		@Override
		public Object cb(SCSimpleParam who)
	      {
	      // Turning the sweep on passes it to setExclusive; turning it off clears its warnings.
	      if (getActiveFlag())
	         GBL.theScatterGun.setExclusive(upperThis);
	      if (!getActiveFlag())
	      	clearWarnings();
	      GBL.updateChart("Computed Sweep do Action");
	      return null;
	      }
	   }

	    SCParamCallBack paramCB=new SCParamCallBack()
    			              {   @Override
    			                  public Object cb(SCSimpleParam param)
    			                    {
    			                        return null;
    			                    }};
       /**
        * Bounds set by setLeftRight and returned by getLeftVal/getRightVal while an active sweep
        * has more than one swept value.
        */
       double left;
       double right;      


public SCComputedSweepParam(Holder h,String name)
   {
	    super(h,name);
		paramList = new SCParamList(h,false);
		add(paramList.getPrimaryImage());
		
		// "steps" is registered as an alternative name for the points field.
		numPointsParam   =paramList.addParam(100.0, "points",         new NumPointsAction());
	    numPointsParam   .addLegacyName("steps");
		fromParam        =paramList.addParam(  0.0, "from",           new FromAction());
		toParam          =paramList.addParam(  1.0,   "to",           new ToAction());
		// Must follow the creation of fromParam and toParam, since it writes them through
		// setFrom/setTo.
		setDefaultRange();
		logParam         =paramList.addTextParam("lin", "log", new UseLogs(),4);
		logParam         .addOption("lin");
		logParam         .addOption("log");
		logParam         .addOption("expr");
		fromParam      .setRatio(0.95);
		toParam        .setRatio(0.95);
		numPointsParam .setRatio(0.95);
		logParam       .setRatio(0.8);
		doParam  =paramList.addTextParam("n", "doSweep", new UpdateDo(),4);
		doParam        .addOption("y");
		doParam        .addOption("n");
		doParam        .setRatio(0.95);
		// Placed after logParam exists, because addExpression calls makeConsistent, which reads
		// the mode field.
		addExpression();
		
		// Hides the labels of every field in the list, eParam included, since it was added by now.
		for (SCSimpleParam p:paramList.params) { p.labelIsVisible=false; }
		makeConsistent();
   }
   @Override
   public String toString()
      {
       // Written as name, listed flag, then the param list's own text, all inside a "sweepParam"
       // tag that fromXMLLike reads back.
       String rval=XMLLike.encapsulate("name",nameLabel.getValue());
       rval += XMLLike.encapsulate("listed",getListed());
       rval += paramList;
       return XMLLike.encapsulate("sweepParam",rval);
      }
   
   @Override
   public void setDefaultRange( )
      {
      // Does nothing until the preferences menu exists. The range is geometric around the holding
      // value: with value 10 and ratio 100, the factor is 10, so from is 1 and to is 100.
      if (GBL.thePreferencesMenu == null) return;
      double val=findHoldingParam().asdouble(0.0);
      double ratio=PreferencesMenu.getMaxMinValueRatio();
      double factor=Math.sqrt(ratio);
      setFrom(val/factor);
      setTo(val*factor);
      }  
   
   
   @Override
   public boolean fromXMLLike(XMLLike xmlLike)
	{
       // Accepts input with or without an outer "sweepParam" tag. The "name" and "active" entities
       // are read past, and their contents are not applied here.
       boolean sawSweeper=xmlLike.takeTagIf("sweepParam");
	    xmlLike.takeEntityIf("name");
	    xmlLike.takeEntityIf("active");
	    boolean willBeListed=false;
	    // Only the text "true", in any case, marks the sweep as listed; a missing entry leaves it
	    // unlisted.
	    if (xmlLike.takeEntityIf("listed")) willBeListed=("true".equalsIgnoreCase(xmlLike.getEscapedTextString()));
	    if (sawSweeper)
	    { paramList.fromXMLLike(xmlLike,"sweeper");
	      xmlLike.mustEnd("sweepParam");
	    }
	    else
	    { paramList.fromXMLLike(xmlLike,"sweepParam");   	
	    }
	    // The listed flag is applied after the fields load, and the method returns true whatever
	    // was read.
	    setListed(willBeListed);
	    return true;
   	}
	@Override
	public void setVisible(boolean visible)
	   {
		// Visibility requests are only logged here and do not change the component.
		System.out.println("SWEEPER VISIBILITY!");
		return;
	   }
	   	
   /**
    * Replaced in setLeftRight by a reference to sweptValues, so both names refer to the same list.
    */
   ArrayList<ValueOfPair> scannedSweptValues=new ArrayList<ValueOfPair>();


	ComponentBase cb;


	/**
	 * Direction is decided by a vote over successive values, starting from a comparison with 0.0.
	 * For 1,2,3 the votes are +1,+1,+1, giving left=1 and right=3. For 3,2,1 they are +1,-1,-1 =
	 * -1, giving left=3 and right=1. Equal neighbours vote down. Values equal to Double.MAX_VALUE
	 * are skipped. An empty list gives 1.0 for both bounds.
	 */
	public void setLeftRight()
	   {
		int    upCount=0;
		double max=-Double.MAX_VALUE;
		double min= Double.MAX_VALUE;
		double last=0.0;
		if (valuesToSweep.size()==0)
		   {
			right=1.0;
			left=1.0;
	       }
		else if (valuesToSweep.size()==1)
	       {
			right=valuesToSweep.get(0).value.real();
			left =valuesToSweep.get(0).value.real();
	       }
		else
		   {
	    for (ValueOfPair vOfP : valuesToSweep)
	       {
	    	double d=vOfP.value.real();
	    	if (d==Double.MAX_VALUE) continue;
	    	if (d>last)  upCount++;
	    	else         upCount--;
	    	min=Math.min(min, d);
	    	max=Math.max(max, d);
	    	last=d;
	       }
		if (upCount>=0)
		  { left=min; right=max; }
		else 
		  { left=max; right=min; }
		   }
		// Called at the end of initSweep, right after sweptValues is replaced with an empty list.
		scannedSweptValues=sweptValues;
		return;     
	   }
	@Override
	public double getLeftVal()
		{
		// The computed bounds apply only while the sweep is on and more than one value has
		// actually been swept; otherwise the from field is used.
		if (getActiveFlag()&& sweptValues.size()>1)
		 {   
		   	return left;
		 }
		return fromParam.asdouble(0.0);
		}
	@Override
	public double getRightVal()
		{		
		if (getActiveFlag()&& sweptValues.size()>1) return right;
		return   toParam.asdouble(1.0);
		}
	@Override
	public SCSimpleParam seekFocus()
	   {
		return paramList.seekFocus();
	   }
	static S myS=new S();
	void changed(ActionEvent e)
		{
			String cmd=e.getActionCommand();
			// A source change drops the compiled class and queues a rebuild; any action refreshes
			// the chart.
			if (cmd.equals("sourceChanged"))
		       {
				classStruct=null;
				Universe.queueBuild("SCComputedSweepParam");
			   }
			GBL.updateChart("Expr:"+nameLabel.getValue());
		}
	
    String[] keywords={"logStep"};

	double increment; // the amount to increase index by each time.  Not necessarily an integer.
	/**
	 * Fractional position into valuesToSweep, rounded on each peekValue and advanced by increment.
	 */
	double index;
	/** Add an expression-sweeping parameter. */
	
	public void addExpression()
	    { long whatsOK = 512L;
		  
           eParam=new SCProgParam(whatsOK,this,new String[]{},"Vary","expr",new String[]{});  
           // Action events from the editor are routed to changed.
           eParam.init(GBL.theFrame,findHoldingCB(),(e)->{changed(e);});
           eParam.setTitle(nameLabel.getValue());
           paramList.addParam(eParam);
           eParam.setRatio(0.98); 
           makeConsistent();
	}
	@Override
	public void setSweepButtonName(String name)
	{
	super.setSweepButtonName(name);
	// eParam is null until addExpression runs.
	if (eParam!=null) eParam.setTitle(nameLabel.getValue()); 
	}
	/** Returns the number of points asked for, at least two. */
	@Override
	public int setNumPointsToSweep(int num)
		{
		if (num < 2) num=2;
	    // Example: with 101 built values and num 11, the increment is 100/10 = 10, so indices
	    // 0,10,...,100 are visited. With 3 values and num 5, the increment is 0.5, and rounding
	    // gives indices 0,1,1,2,2.
	    double tmp=valuesToSweep.size()-1;
	    increment=tmp/(num-1);
		filter(valuesToSweep,increment);
	    return num;
		}
    int getRoundedNumDataPoints()
	   { 
		// Rounded, with a minimum of 2, then capped by the extended sweep size. Example: 100.6
		// becomes 101, and 1.2 becomes 2.
		int rval =(int)Math.round(Math.max(2.0,numPointsParam.asdouble(3.0)));
    	int eSize=PreferencesMenu.getExtendedSweepSize();
    	return Math.min(rval, eSize);
	   }
	@Override
	public void initSweep()
	   {
		if (useExpr()) buildExprSweptValues();
		else
		  {
			String lbl=nameLabel.getValue();
		    // The warning is re-tested here, though getRoundedNumDataPoints still builds at least
		    // two points.
		    WarningFrame.addWarn("SWEEP:"+lbl+" numPoints:",
		              numPointsParam.asdouble(0.0)<2,
		              " must have at least two points");
		    buildLOrLSweptValues();
		  }
	    sweptValues    =new ArrayList<ValueOfPair>();
		saveVal();
	    index=0.0;
  	    // setLeftRight runs last, on the freshly built valuesToSweep.
  	    setLeftRight();	
	 }
	@Override
	public int getNumPointsToSweep()
		{
		try
		   {
			// Rebuilds the values on every call. Any exception is printed and reported as zero
			// points.
			initSweep();
			return valuesToSweep.size();
		   }
		catch (Exception e) { PreferencesMenu.printStackTrace(e); }
		return 0;
		}
	@Override
	public int getNumPointsSwept()
	   {
		return sweptValues.size();
	   }
	@Override
	public void clearWarnings()
		{
		// With signsOK true, the log-spacing warning condition is false, so the warning is
		// cleared.
		checkValidity(false,true);
		}
	private void checkValidity(boolean logify, boolean signsOK)
		{
   	    WarningFrame.addWarn(
   	    			"log steps of "+nameLabel.getValue(),
   	    			useLogs()&&!signsOK,
   	    			"\n    When using log spacing, To and From must have\n"+
   	    			"    the same sign and be nonzero."); 
		}
   private void buildLOrLSweptValues()
		{
	    valuesToSweep.clear();
	    // The product is 1.0 only when both ends are nonzero and have the same sign. From -2 to 5
	    // gives -1, and from 0 gives 0; both fail.
	    boolean signsOK= (Math.signum(fromParam.asdouble(0.0)) 
	    		           * Math.signum(toParam.asdouble(1.0))
	    		          ) == 1.0;
	    // With bad signs, log mode falls back to linear spacing while the warning is raised.
	    boolean logify = (useLogs()) && signsOK;
	    checkValidity(logify,signsOK);
	    for (int step=0;step<getRoundedNumDataPoints();step++)
	       {
	    	double val;
			if (logify)
				{ double f =  fromParam.asdouble(0.0);
				  if (f==0.0) f=1e-99;
				  // Example: from 1 to 100 over 3 points. The ratio is ln 100, and step 1 gives
				  // exp(ln 100 / 2) = 10, so the values are 1, 10, 100. Linear spacing from 0 to 1
				  // over 3 points gives 0, 0.5, 1.
				  double ratio=Math.log(toParam.asdouble(1.0)/f);
				  double tmp=(ratio *step)/(getRoundedNumDataPoints()-1);
				  val=(f*Math.exp(tmp));
				}
			else val = fromParam.asdouble(0.0)
			                +(toParam.asdouble(1.0)-fromParam.asdouble(0.0))*step/(getRoundedNumDataPoints()-1);
			valuesToSweep.add(new ValueOfPair(new Complex(val),-1));
	       }
		}
   private void buildExprSweptValues()
	   {
	   valuesToSweep.clear();
	   // Without a compiled class or its "__ValuesForExpr" storage, the list stays empty.
	   if (classStruct!=null)
	      {
		  Storage valueStorage=classStruct.findStorageInClass("__ValuesForExpr");
		  if (valueStorage!=null)
		     {
			 Object array=valueStorage.get(null);
			 @SuppressWarnings("unchecked")
    		 ArrayList<ValueOfPair> vopa= (ArrayList<ValueOfPair>)array;
			 vopa.clear();
			 AnalyzeEnv.setSweepPhase(EvalPhase.inSweepExpr);
			 // The values in that list after executeFinals become the sweep values. valuesToSweep
			 // then refers to the class's own list, so the next clear empties it.
			 classStruct.executeFinals();
			 valuesToSweep=vopa;
		     }
	      }
	   }
   	@Override
	public ValueOfPair peekValue()
	   {
    	// Past the end, the saved value is restored and null signals completion. Otherwise the
    	// value is recorded, written to the holding parameter, and the index advances.
    	int sel=(int)Math.round(index);
		if (sel>=valuesToSweep.size()) { restoreVal(); return null; }
		ValueOfPair val=valuesToSweep.get(sel);
		sweptValues.add(val);
		findHoldingParam().update(val.value, false);
		index=index + increment;
		return val;
	    }
	String lastPart(String name)
		{
		// "a.b.c" gives "c"; a name without a dot is returned unchanged.
		int index=name.lastIndexOf(".");
		if (index>=0) name=name.substring(index+1);
		return name;
		}

	ClassStruct classStruct=null;
	@Override
	public ClassStruct buildSymbolTable(Environment e)
	  {
		String name=lastPart(nameLabel.getValue());
	    classStruct=null;
		// The expression is compiled only in "expr" mode while the name label is visible and
		// showing. Otherwise an empty placeholder class with state 1 is returned, and no class is
		// pushed.
		if (useExpr()&&nameLabel.isVisible()&&nameLabel.isShowing())
		 {
			e.pushClass(name);
	        classStruct= eParam.buildSymbolTable(e);
		 }
		else 
		 {
			classStruct= new ClassStruct(new Token(name),null); /* empty */
	        classStruct.state=1;
		 } // Make a NULL class if we are not able to do one.
		return classStruct;
	  }
	@Override
	public ClassStruct initializeClass(Environment e)
	{
		if (classStruct!=null)
		   {		
	       // Adds two hidden storages. "__ParamForExpr" refers to the storage found under the
	       // class name, and "__ValuesForExpr" is a fresh list that buildExprSweptValues reads.
	       // The placeholder class receives both as well.
	       String name=classStruct.dclTok.gets();
		   Storage target=e.findStorageFor(name);
	       Storage hdn=new StorageIndirect("__ParamForExpr",target);
           classStruct.addHidden(hdn);
           @SuppressWarnings("rawtypes")
    	   ArrayList array = new ArrayList();
           Storage valueArray=new Memory("__ValuesForExpr", array);
           classStruct.addHidden(valueArray);
		   classStruct=classStruct.initialize();
		   }
		return classStruct;
	}
	@Override
	public void whenDeleted()
		{
		super.whenDeleted();
		paramList.whenDeleted();
		}
	 @Override
	 public Dictionary getSweepInfoOf()
		{ 
		 // Exposes the sweep to the interpreter. The "type" entry writes through the mode field,
		 // and "listed" writes through setListed; the other derived entries are read-only.
		 Dictionary d = new Dictionary();
		 d.add(Storage.makeDerived(null,"presentValue",(e)->{return sweepFor().get(null);}));
		 d.add(Storage.makeDerived(null,"label",       (e)->{return nameLabel.getValue();}));
		 d.add(Storage.makeDerived(null,"valueAtInit", (e)->{return valueAtInitOfSweep;}));
		 d.add(Storage.makeDerived(null,"type",        (e)->{if (useLogs()) return "log"; if (useExpr()) return "expr"; return "lin";},
				                                        ( (e,v)->{return logParam.set(e,v); })
				                                        )); 
		 d.add(doParam);
		 d.add(Storage.makeDerived(null,"listed", (e)->{return new Complex(getListed())   ;},( (e,v)->{ return setListed(e,v);  }) ) );
		 d.add(Storage.makeDerived(null,"useLog",  (e)->{return new Complex(useLogs())   ;}) );

		 d.add(numPointsParam);
		 d.add(eParam);
		 d.add(toParam);
		 d.add(fromParam);
		 
		 d.add(Storage.makeDerived(null,"rawValuesToSweep",(e)->
		 	{
			 // Built lazily when empty. The filtered entry also filters with a step of 1.0.
			 if (valuesToSweep.size()==0) initSweep();
			 return makeValuesArray(valuesToSweep); 
		 	}));
		 
		 d.add(Storage.makeDerived(null,"filteredValuesToSweep",(e)->
			{
			 if (filteredValues.size()==0) { initSweep(); filter(valuesToSweep,1.0); }
			 return makeValuesArray(filteredValues); 
			}));

		 return d;
		}
		/**
		 * Gives an empty ParamList when no param list exists.
		 */
		public ParamList getParams() { return ((paramList!=null)?paramList.params:new ParamList()); }
}
