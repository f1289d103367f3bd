/*
 * An ArrayList of SCSimpleParam with empty and copying constructors.
 */
package lists;

import java.util.ArrayList;

import params.SCSimpleParam;

public class ParamList
extends ArrayList<SCSimpleParam>
{
  public ParamList(ParamList p)
  {
    super(p);
  }
  public ParamList()
  {
  }
  public ParamList(ArrayList<SCSimpleParam>rval){super(rval);}
}
