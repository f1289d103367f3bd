package storage;

import interfaces.HasHashKey;
import interfaces.TagSupport;

import interp.ICode;
import interp.SetGet;
import interp.Token;

import java.util.ArrayList;

public interface Storage extends HasHashKey,SetGet,Comparable<Storage>,
                                 TagSupport, GetSrcTag
  {static final  boolean READONLY = true;

   /**
    * Cells order and match by key, with case-sensitive exact comparison; the key must not be null.
    */
   default public int compareTo(Storage o) {return this.getKey().compareTo(o.getKey());}
   default public boolean is(String s) {return this.getKey().equals(s);}

   /**
    * These factories only forward to Memory.
    */
   public static Memory.Derived makeDerived(Token in, String name, Memory.DerivedFunction func)
     {return Memory.makeDerived(in,name,func);
     }

   public static Memory.Derived makeDerived(String name, Memory.DerivedFunction derivedFunc, Memory.ApplyFunction applyFunc)
     {return Memory.makeDerived(name,derivedFunc,applyFunc);
     }

   public static Memory.Derived makeDerived(String name, Memory.DerivedFunction derivedFunc)
     {return Memory.makeDerived(name,derivedFunc);
     }

   public static Memory.Derived makeDerived(Token in, String name, Memory.DerivedFunction derivedFunc, Memory.ApplyFunction applyFunc)
     {return Memory.makeDerived(in,name,derivedFunc,applyFunc);
     }

    public static Memory.Derived makeDerived(Memory.DerivedFunction getFunc, Memory.ApplyFunction applyFunc)
     {return Memory.makeDerived(getFunc,applyFunc);
     }


  /** Builds a derived type memory cell that requires extra information.
   *  For example if the cell is user defined and depends on member 4 of another cell
   *  then we need to take an extra parameter and pass it off to getFunction.
   *  Similar things go on for other types of extra information.
   *
   * @param in
   * @param name
   * @param arg - Extra info.
   * @param getFunction GetFunction(extra info).
   * @return
   */
  public static Memory.DerivedWithArg makeDerivedWithArg(Token in,String name,Object arg,Memory.GetFunction getFunction)
    {return Memory.makeDerivedWithArg(in,name,arg,getFunction);
    }

  /**
   * The default refuses jam; implementations that allow an unchecked write must override it.
   */
  default public void jam(Object obj) {ICode.doThrow(this, "Storage", "No jam routine supplied");}

  void addReference(Token t);
  ArrayList<Token> getReferences();
  }
