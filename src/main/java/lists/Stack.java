/*
 * A singly linked stack whose top element is top. tos returns null when empty, pop returns false
 * when empty, set throws when empty, and iteration runs from top to bottom.
 */
package lists;

import java.util.Iterator;

public class Stack<T> implements Iterable<T>
{
  class Element
  {
    T value;
    Element next;
    public Element(T val){value = val;}
  }
  Element top;
  public T tos()
  {
    if(top != null) return top.value;
    return null;
  }
  public void push(T t)
  {
    Element tmp = new Element(t);
    // The new element links to the old top, so pushes are undone in reverse order.
    tmp.next = top;
    top = tmp;
  }
  public boolean pop()
  {
    if(top == null) return false;
    top = top.next;
    return true;
  }
  /**
   * Replaces the top value in place and returns the old one.
   */
  public T set(T v)
  {
            if(top == null) throw new ArrayIndexOutOfBoundsException();
            T old = top.value;
            top.value = v;
            return old;
  }
  
  class StackIterator
  implements Iterator<T>
  {

    Element stk;

    StackIterator(){stk = top;}

    @Override
    public boolean hasNext()
    {
      if(stk != null) return true;
      return false;
    }

    @Override
    public T next()
    {
      T tmp = stk.value;
      stk = stk.next;
      return tmp;
    }
  }

  @Override
  public Iterator<T> iterator()
  {
    return new StackIterator();
  }
  
  public boolean isEmpty()
  {
    if(top == null) return true;
    return false;
  }

}
