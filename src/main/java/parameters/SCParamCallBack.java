/*
 * Callback that receives an SCSimpleParam and returns an arbitrary result object.
 */
package parameters;

import params.SCSimpleParam;

public interface SCParamCallBack {
public Object cb(SCSimpleParam p );
}
