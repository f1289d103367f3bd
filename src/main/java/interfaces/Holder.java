/*
 * Links objects into a chain of holders so code can walk outward to the nearest enclosing
 * ComponentBase or SCSimpleParam, or build a dotted label path. Implementers supply only getHolder
 * and setHolder. The default methods follow getHolder until it returns null.
 */
package interfaces;

import components.ComponentBase;

import java.awt.Component;

import params.SCParamList;
import params.SCSimpleParam;

public interface Holder {
  public Holder getHolder();
  public void setHolder(Holder holder);
  
  default public ComponentBase findHoldingCB() {
      Holder h = getHolder();
      if(h == null) return null;
      if(h instanceof ComponentBase) return (ComponentBase) h;
      return h.findHoldingCB();
  }
  
  default public SCSimpleParam findHoldingParam() {
      Holder h = getHolder();
      if(h == null) return null;
      if(h instanceof SCSimpleParam) return (SCSimpleParam)h;
      return h.findHoldingParam();
  }
  
  /**
   * Walks from the immediate holder outward and prepends each label, so the outermost label comes
   * first and the path ends with a dot. For example, component C holding param P gives "C.P.".
   * Holders of other types add nothing, and an empty result becomes "?.".
   */
  default public String buildHoldingPath() {
      String path = "";
      Holder h = getHolder();
      while(h != null) {
          if(h instanceof SCSimpleParam)
              path = ((SCSimpleParam)h).getLabelText() + "." + path;
          else if(h instanceof SCParamList) {
              // do nothing, these are just containers
          } else if(h instanceof ComponentBase)
              path = ((ComponentBase) h).getSweeperLabel() + "." + path;
          else if(h instanceof Component)
              path = ((Component) h).getName() + "." + path;
              
      h = h.getHolder();
      }
      if(path == "") path ="?.";
      return path;
  }
}
