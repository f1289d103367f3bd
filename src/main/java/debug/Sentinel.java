/*
 * Receives child page mouse events and gives placement bounds.
 */
package debug;

import java.awt.Rectangle;

import utilities.MouseEventContainer;

public interface Sentinel {
  void childEntered();
  void childExited();
  void childClicked(MouseEventContainer meh);
  Rectangle extent();
}
