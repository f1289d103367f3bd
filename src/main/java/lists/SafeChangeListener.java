/*
 * Wraps a ChangeListener and forwards each stateChanged call to it.
 */
package lists;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SafeChangeListener 
{
  ChangeListener changeListener;
  public void stateChanged(ChangeEvent ce)
  {
    changeListener.stateChanged(ce);
  }
  public SafeChangeListener(ChangeListener cl)
  {
    changeListener = cl;
  }
}
