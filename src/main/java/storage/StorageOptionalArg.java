/*
 * Memory cell for an optional argument, also carrying an init SetGet and a public FTPL field.
 */
package storage;

import interp.FTPL;
import interp.SetGet;
import interp.Token;

public class StorageOptionalArg extends Memory
  {SetGet init=null;
   public FTPL ftpl=null;

  public StorageOptionalArg(Token t,Object v,boolean ro)
    {super(t,v,ro);
    }

  }
