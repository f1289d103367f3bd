/*
 * Declares the setter that replaces a cell's SrcTag, built from a Token.
 */
package storage;

import interp.Token;

public interface SetSrcTag
  {void setSrcTag(Token t);
  }
