package storage;

import jalnobex.Complex;

import interfaces.TagSupport;

import interp.Environment;
import interp.ICode;
import interp.InterpException;
import interp.SrcTag;
import interp.Token;

import java.util.ArrayList;

import utilities.S;

public class Memory implements Storage, SetSrcTag
  {
  /**
   * A cell whose value is computed on each read by func rather than stored.
   */
  public static class Derived extends Memory
    {Memory.DerivedFunction func;
     Memory.ApplyFunction   applyFunc;// Really this is a setFunc!
     Object arg=null;

    /** Support functions for derived varaibles.
     *
     * @param in
     * @param name - Key will be this value.
     * @param derivedFunc - Given an environment return the current value.
     * @param setFuncs - not present - read only.
     *
     * One parm is a getter, two parms is getter+setter.
     * The setter takes the environment and a new value.
     * This would make possible functions like
     *
     * a.red = 7
     * a.mag = sin(10);
     */

    public Derived(Token in,String name,Memory.DerivedFunction derivedFunc,Memory.ApplyFunction...setFuncs)
      {super(name,null,READONLY);
       // The token may be null when built through the name-only factories.
       srcTag=new SrcTag(in);
       hashKey=name;
       func=derivedFunc;
       // The super call marks the cell read-only; it becomes writable only when a setter is given.
       roFlag= setFuncs.length==0;
       if (roFlag==false)
         applyFunc = setFuncs[0];
       else
         applyFunc=null;
      }

    @Override public Object set(Environment e, Object v)
      {if (applyFunc==null) ICode.error(srcTag, "Attempt to set drived:"+this.getKey());
       // Whatever the setter returns becomes the result of the assignment.
       return applyFunc.a(e, v);
      }

    @Override
    public Object get(Environment e)
      {return func.f(e);
      }

    @Override
    public Complex n(Environment e)
      {Object rval = func.f(e);
       // Numeric reads require the function's current result to be Complex.
       if (rval instanceof Complex ==false)
         ICode.error(srcTag, "Not a complex number:" + rval);
       return (Complex)rval;
      }


    @Override public Memory.Derived clone()
      {Memory.Derived rval = new Derived(srcTag.get(),hashKey,func,applyFunc);
       // A null applyFunc still arrives as a one-element setter array, which leaves the copy
       // writable, so the flag is restored here.
       rval.setReadOnly(applyFunc==null);
       return rval;}

    /**
     * Returns the replaced function so the caller can put it back later.
     */
    public Memory.DerivedFunction swapFunc(Memory.DerivedFunction newf)
      {Memory.DerivedFunction old;
        // Locks on the function being replaced.
        synchronized(func)
         {old = func;
          func = newf;
         }
      return old;
      }
    }


  boolean roFlag=false;
  public SrcTag srcTag=null;
  Object value;
  String hashKey;

  @Override public SrcTag getSrcTag()
    {return srcTag;
    }


  @Override
  public void setSrcTag(Token t)
    {srcTag = new SrcTag(t);
    }

  public interface DerivedFunction
    {Object f(Environment e);
    }

  public interface ApplyFunction
    {Object a(Environment e,Object v);
    }

  public interface GetFunction
    {Object get(Object arg);
    }

  /**
   * Set only while toString runs, so a nested toString of the same cell prints the
   * circular-structure marker.
   */
  boolean busy=false;
  ArrayList<Token> newReferences;
  /**
   * One list shared by every cell with no references; callers must not add to it.
   */
  static ArrayList<Token> emptyTokenList=new ArrayList<Token>();

  @Override
  public void addReference(Token t)
    {if (newReferences==null)
       newReferences = new ArrayList<Token>();
     // The list is allocated on the first reference only.
     newReferences.add(t);
    }

  @Override
  public ArrayList<Token> getReferences()
    {if (newReferences==null) return emptyTokenList;
     return newReferences;
    }

  TagSupport.TagData tagData = new TagSupport.TagData();
  @Override
  public TagSupport.TagData getTagData()
    {return tagData;
    }

  /**
   * Always throws; it never returns normally.
   */
  public static void notANumber(Environment e,Object in,Object got)
    {throw new InterpException(in,"Tried to use this as a number\n    It was:"+got);
    }

  static S myS = new S();
  public String toString()
    {String ro="";
     if (roFlag) ro+="(ro)";
     if (busy) return "<Circular Structure "+hashKey+">";
     try
       {busy=true;
        if (srcTag!=null && srcTag.get()!=null)
          return srcTag.get().gets()+ro+"="+value;
        return "<nonane>"+ro+value;
       }
      finally
        {busy=false;}
    }

  /**
   * A read-only cell whose value is getFunc applied to the stored arg on each read.
   */
  public static class DerivedWithArg extends Memory
    {Object arg;
     Memory.GetFunction getFunc;

    public DerivedWithArg(Token in,String name,Object argValue,Memory.GetFunction getFunction)
      {super(name,null,READONLY);
       srcTag=new SrcTag(in);
       arg=argValue;
       getFunc=getFunction;
      }

    @Override
    public Object get(Environment e)
      {return getFunc.get(arg);
      }

    @Override public Object set(Environment e, Object v)
      {ICode.error(srcTag, "Can't set this value");
       return v;
      }

    @Override
    public Complex n(Environment e)
      {Object rval = getFunc.get(arg);
       if (rval instanceof Complex ==false)
         ICode.error(srcTag, "Isn't a number:" + rval);
       return (Complex)rval;
      }
    }



  public void overrideHashKey(String newKey)
    {hashKey=newKey;
    }


  public Memory(Storage s,boolean...ro)
    {if (s==null) return;
     srcTag = s.getSrcTag();
     // Copies the source's current value, read with no environment.
     value = s.get(null);
     hashKey=s.getKey();
     // An explicit ro flag overrides the source's flag; otherwise the source's flag is kept.
     if (ro.length>0) roFlag=ro[0];
     else
       roFlag=s.getReadOnly();
    }


  public Memory(Token t,Object v,boolean...ro)
    {srcTag = new SrcTag(t);
     value = v;
     hashKey=t.getHashKey();
     // Only the first ro flag counts, and the cell is writable when none is given.
     roFlag= ro.length>0 && ro[0];
    }

  /** The cell is not read only unless ro says so.
   * @param name
   * @param v
   * @param ro
   */
  public Memory(String name,Object v,boolean...ro)
    {srcTag = new SrcTag(new Token(name));
     value = v;
     hashKey=name;
     roFlag= ro.length>0 && ro[0];
    }

  @Override
  public Object get(Environment e)
    {return value;
    }

  @Override
  public Object set(Environment e,Object v)
    {if (roFlag) ICode.error(srcTag, "Attempt to write to read only");
     value = v;
     return v;
    }

  @Override
  public Complex n(Environment e)
    { if (value instanceof Complex ==false)
      notANumber(e,this,value);
    return (Complex)value;
    }

  public void jamHashKey(String k)
    {hashKey=k;}

  /** Test to see if the cell of the given name.
   * Comparison is a case sensitive exact match.
   *
   */
  @Override
  public boolean is(String k)
    {if (hashKey==null) return false;
     return hashKey.equals(k);
    }

  public int compareTo(Memory o)
    {return hashKey.compareTo(o.hashKey);}

  @Override
  public void jam(Object v)
    {value=v;}

  @Override public boolean getReadOnly()
    {return roFlag;
    }

  @Override public void setReadOnly(boolean ro)
    {roFlag=ro;
    }

 @Override public String getKey()
    {return hashKey;
    }

 /** Make a version of the given memory that is not connected to it otherwise.
  *
  * @param proto
  * @return Copy of the memory.
  */
 public static Memory clone(Memory proto)
   {if (proto instanceof Memory.Derived)
    {Memory.Derived p = (Memory.Derived)proto;
     Memory.Derived rval = p.clone();
     return rval;
    }
    ICode.error(proto,"Can't clone this yet");
    return null;
   }

  @Override
  public Memory clone()
    {Memory rval = new Memory(hashKey,value);
     rval.setReadOnly(roFlag);
     return rval;
    }


  /** Build a derived Memory cell.
   *  Read only.
   *
   * @param in - The token to which to tag this.
   * @param name - Given a name.
   * @param func - To compute given an environment.
   * @return
   */
  public static Memory.Derived makeDerived(Token in,String name,Memory.DerivedFunction func)
    {return new Memory.Derived(in,name,func);
    }

  public static Memory.Derived makeDerived(Token in,String name,Memory.DerivedFunction derivedFunc,ApplyFunction applyFunc)
    {return new Memory.Derived(in,name,derivedFunc,applyFunc);
    }

  /** Single parm is getter, two parms is getter+setter
   *
   * @param name
   * @param derivedFunc
   * @param applyFunc
   * @return
   */
  public static Memory.Derived makeDerived(String name,Memory.DerivedFunction derivedFunc,ApplyFunction applyFunc)
    {return new Memory.Derived(null,name,derivedFunc,applyFunc);
    }

  public static Memory.Derived makeDerived(String name,Memory.DerivedFunction derivedFunc)
    {return new Memory.Derived(null,name,derivedFunc);
    }

  public static Memory.Derived makeDerived(DerivedFunction derivedFunc, Memory.ApplyFunction applyFunc)
    {return new Memory.Derived(null,"arrayElement",derivedFunc,applyFunc);
    }

  public static Memory.DerivedWithArg makeDerivedWithArg(Token in,String name,Object arg,Memory.GetFunction getFunction)
    {return new Memory.DerivedWithArg(in,name,arg,getFunction);
    }

  }
