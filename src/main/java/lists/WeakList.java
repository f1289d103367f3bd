/*
 * Keeps a list of objects that it holds only through weak references, so an entry can vanish once
 * the garbage collector reclaims its target. Dead references are pruned lazily: each add and each
 * remove walks the list and drops cleared entries. Iteration works on a strong snapshot of the
 * live targets, taken when the iterator is created, so items cannot disappear mid-loop. The main
 * method adds ten built strings, forces a collection and prints the survivors; the static field
 * keeps only the last string strongly reachable.
 */
package lists;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

import parameters.WeakActionListener;

import utilities.S;

public class WeakList<T> implements Iterable<T>
{
	static S myS = new S();
	LinkedList<WeakReference<T>> elements = new LinkedList<WeakReference<T>>();
	static String kept;

	/**
	 * Prunes cleared references as a side effect and counts the live ones; the count can be stale
	 * as soon as it returns, because collection runs independently.
	 */
	int approxSize()
	{
		int n = 0;
		Iterator<WeakReference<T>> iterator = elements.iterator();
		while (iterator.hasNext()) //remove all dead references
		{
			WeakReference<T> r = iterator.next();
			T tmp = r.get();
			if (tmp == null)
				iterator.remove();
			else
				n++;
		}
		
		return n;
	}

	public void addUnique(T obj)
	{
		if (obj == null)
			return;
		
		// Matches by equals, not identity; a cleared reference yields null, which never equals a
		// non-null obj.
		for (WeakReference<T> scn : elements)
		{
			T tmp = scn.get();
			if (obj.equals(tmp))
				return;
		}
		
		add(obj);
	}
	
	public void add(T obj)
	{
		elements.add(new WeakReference<T>(obj));
		approxSize();
	}

	public void clear()
	{
		elements.clear();
	}

	/**
	 * Compares with t.equals, so every live entry equal to t is removed, not just the first.
	 */
	public void remove(T t)
	{
		Iterator<WeakReference<T>> iterator = elements.iterator();
		while (iterator.hasNext()) //remove all dead references and the matching one
		{
			WeakReference<T> r = iterator.next();
			T tmp = r.get();
			if (tmp == null)
				iterator.remove();
			else
				if (t.equals(tmp))
					iterator.remove();
		}
	}
	
	private LinkedList<T> getLinkedList()
	{
		LinkedList<T> rval = new LinkedList<T>();
		
		Iterator<WeakReference<T>> iterator = elements.iterator();
		while (iterator.hasNext()) 
		{
			WeakReference<T> r = iterator.next();
			T tmp = r.get();
			if (tmp == null)
				;
			else
				rval.add(tmp);
		}
		
		return rval;
	}

	/**
	 * The snapshot holds strong references, so its targets stay alive until the iterator is
	 * discarded; remove deletes the element last returned by next from the weak list.
	 */
	class MyIterator implements Iterator<T>
	{
		LinkedList<T> snapshot;
		int ptr;
		
		MyIterator()
		{
			snapshot = getLinkedList();
			ptr = 0;
		}
		
		@Override
		public boolean hasNext()
		{
			if (ptr < snapshot.size())
				return true;
			else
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
			WeakList.this.remove(snapshot.get(ptr-1));
		}
	}
	
	public Iterator<T> iterator()
	{
		return new MyIterator();
	}
	
	public static void main(String ... args)
	{
	WeakList<String> workset = new WeakList<String>();
		for (int count = 0; count < 10; count++)
		{
			kept = new StringBuilder("test").append(count).toString();
			workset.add(kept);
		}
		
		System.gc();
		try
		{
			Thread.sleep(5_000);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		System.gc();
		for (String s : workset)
		{
			
			S.p("string ",s);
		}
		
	}

	public boolean contains(WeakActionListener a)
	{
		// TODO write contains(WeakActionListener)
		return false;
	}

}
