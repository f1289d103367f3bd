/*
 * Alias cell: value holds another SetGet, and get, set, n, jam and the read-only flag all forward
 * to it, so this cell keeps only its own key and source tag.
 */
package storage;

import jalnobex.Complex;

import interp.Environment;
import interp.ICode;
import interp.SetGet;
import interp.Token;

public class StorageIndirect extends Memory
  {public StorageIndirect(Token tag,String name,SetGet t)
    {super(tag,t);
     jamHashKey(name);
     value=t;
    }

  public StorageIndirect(Token tag,SetGet t,boolean... ro)
    {super(tag,t);
     // A null target is replaced by a fresh Memory holding null, so the forwarding calls have
     // something to reach.
     if (value==null) value = new Memory(new Token("/dev/null"),null);
     // This sets the target's flag only when ro is given, so building without ro leaves the target as it is.
     if (ro.length > 0) setReadOnly(ro[0]);
    }

  public StorageIndirect(String paramForExpr, SetGet storage1)
    {this(new Token(paramForExpr),storage1);
    }

  @Override
  public Object get(Environment e)
    {return ((SetGet)value).get(e);
    }

  @Override
  public Object set(Environment e,Object v)
    {if (((SetGet)value).getReadOnly()) ICode.error(this.getSrcTag(),"Attempt to write to read only");
     return ((SetGet)value).set(e,v);
    }

  @Override
  public Complex n(Environment e)
    {return ((SetGet)value).n(e);
    }

  @Override public void jam(Object v)
    {((SetGet)value).jam(v);
    }

  @Override
  public void setReadOnly(boolean v)
    {((SetGet)value).setReadOnly(v);
    }

  @Override
  public boolean getReadOnly()
    {return ((SetGet) value).getReadOnly();
    }

  public Object getPointer()
    {return value;}
  }
