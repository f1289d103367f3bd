/*
 * Declares the getter through which storage cells expose their SrcTag.
 */
package storage;

import interp.SrcTag;

public interface GetSrcTag
  {SrcTag getSrcTag();}
