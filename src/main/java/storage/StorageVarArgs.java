/*
 * Memory cell type for variable arguments, adding nothing beyond Memory's token constructor.
 */
package storage;

import interp.Token;

public class StorageVarArgs extends Memory
  {
  public StorageVarArgs(Token t,Object v,boolean ro)
    {super(t,v,ro);
    }
  }
