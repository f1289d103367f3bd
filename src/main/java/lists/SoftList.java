/*
 * Holds objects through SoftReferences, so the garbage collector may clear them. add prunes
 * cleared entries by calling approxSize, and remove drops cleared entries as well as every equal
 * one. Iteration walks a snapshot of the live objects, and the iterator's remove goes back to the
 * list.
 */
package lists;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import utilities.S;

public class SoftList<T> 
implements Iterable<T>
{
  static S myS = new S();
  LinkedList<SoftReference<T>> elements;

  public SoftList()
  {
    elements = new LinkedList<SoftReference<T>>();
  }
  
  /**
   * Counts live objects and removes cleared references as it goes.
   */
  int approxSize()
  {
    int n = 0;
    for(Iterator<SoftReference<T>> iterator = elements.iterator(); iterator.hasNext();)
    {
      SoftReference<T> r = iterator.next();
      T tmp = r.get();
      if(tmp == null) iterator.remove();
      else ++n;
    }
    return n;
  }

  /**
   * Ignores null and any object equal to one still live in the list.
   */
  public void addUnique(T obj)
  {
    if(obj == null) return;
    for(Iterator iterator = elements.iterator();iterator.hasNext();)
    {
      SoftReference<T> scn = (SoftReference<T>)iterator.next();
      T tmp = scn.get();
      if(obj.equals(tmp)) return;
    }
    add(obj);
  }

  public void add(T obj)
  {
    elements.add(new SoftReference<T>(obj));
    approxSize();
  }

  public void clear()
  {
    elements.clear();
  }

  public void remove(T t)
  {
    for(Iterator<SoftReference<T>> iterator = elements.iterator(); iterator.hasNext();)
    {
      SoftReference<T> r = iterator.next();
      T tmp = r.get();
      if(tmp == null) iterator.remove();
      else if(t.equals(tmp)) iterator.remove();
    }
  }

  ArrayList<T> getArrayList()
  {
    ArrayList<T> rval = new ArrayList<T>();
    for(Iterator<SoftReference<T>> iterator = elements.iterator(); iterator.hasNext();)
    {
      SoftReference<T> r = iterator.next();
      T tmp = r.get();
      if(tmp != null) rval.add(tmp);
    }
    return rval;
  }

  static String kept;

  class MyIterator
  implements Iterator<T>
  {
    ArrayList<T> snapshot;
    int ptr;

    /**
     * The snapshot keeps the objects strongly reachable while iterating, and later changes to the
     * list do not affect it.
     */
    MyIterator()
    {
      snapshot = getArrayList();
      ptr = 0;
    }

    @Override
    public boolean hasNext()
    {
      if(ptr < snapshot.size()) return true;
      return false;
    }

    @Override
    public T next()
    {
      return snapshot.get(ptr++);
    }

    @Override
    public void remove()
    {
      // Removes every equal entry from the list, not just this one.
      SoftList.this.remove(snapshot.get(ptr-1));
    }
  }

  @Override
  public Iterator<T> iterator() 
  {
    return new MyIterator();
  }

  /**
   * Adds ten strings, forces garbage collection twice, and prints whatever survives; only the last
   * string is also held in kept.
   */
  public static void main(String... args)
  {
    SoftList<String> workset = new SoftList<String>();

    for(int count = 0; count < 10; ++count)
    {
      kept = "test"+count;
      workset.add(kept);
    }

    System.gc();

    try { Thread.sleep(5000); } catch (InterruptedException e) { e.printStackTrace(); }
    System.gc();
    
    for(String s : workset)
    {
      S.p("string ", s);
    }
    
  }

}
