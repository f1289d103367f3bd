/*
 * Stores VI values in an append-only, chunked list: a list of fixed 1000-slot arrays grows one
 * chunk at a time, so adding never copies earlier elements. Every read and write of the count and
 * the chunks happens under one lock. That lock is shared with the iterator, which reads by index
 * and checks the count on each step. Clearing only resets the count, so chunks stay allocated and
 * later adds overwrite the old slots.
 */
package misaNex;

import jalnobex.Complex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import utilities.S;

public class VIArray implements Iterable<VI> {

    ArrayList<VI []> trunk=new ArrayList<VI []>();
    static final int BRANCHSIZE=1000;
    private Integer size=0;
    private final Object sizeLock=new Object();

    public VIArray(Collection<VI> foo) {
        for (VI tmp:foo) { 
            add(tmp);
        }
    }
    public VIArray(VIArray foo) {
        for (VI tmp:foo) { 
            add(tmp);
        }
    }
    // arguments are ignored; creates an empty array
    public VIArray(int... ignore) {
    }

    public VIArray(VI [] foo) {
        for (VI tmp:foo) { 
            add(tmp);
        }
    }
    static S myS=new S();

    public void add(VI foo) {
        synchronized (sizeLock) {
            // The position splits into chunk and slot, e.g. a size of 2345 gives chunk 2, slot
            // 345; a new chunk is added exactly when the count reaches a multiple of 1000.
            int branch=size/BRANCHSIZE;
            int leaf=size%BRANCHSIZE;
            if (branch==trunk.size()) {
                trunk.add(new VI[BRANCHSIZE]);
            }
            trunk.get(branch)[leaf]=foo;
            size++;
        }
    }

    public void add(Complex v,Complex i) {
        add(new VI(v,i));
    }

    public VI get(int i) {
        synchronized (sizeLock) {
            if (i<0) {
                throw new IndexOutOfBoundsException();
            }
            if (i>=size) {
                throw new IndexOutOfBoundsException();
            }
            return trunk.get(i/BRANCHSIZE)[i%BRANCHSIZE];
        }
    }

    public boolean isEmpty() {
        synchronized (sizeLock) {
            return size==0;
        }
    }

    /**
     * Matches by identity (==), not equals, scanning whole chunks in order; a hit in a slot at or
     * beyond the count is a leftover or empty slot and yields -1.
     */
    public int indexOf(Object target) {
        synchronized (sizeLock) {
            for (int branch=0;branch<trunk.size();++branch) {
                VI [] tmp=trunk.get(branch);
                for (int leaf=0;leaf<BRANCHSIZE;++leaf) {
                    if (tmp[leaf]==target) {
                        int rval = branch*BRANCHSIZE+leaf;
                        if (rval>=size) {
                            rval=-1;
                        }
                        return rval;
                    }
                }
            }
            return -1;
        }
    }

    public void clear() {
        synchronized (sizeLock) {
            size=0;
        }
    }

    class MyIterator implements Iterator<VI> {

        int cursor=0;

        @Override
        public boolean hasNext() {
            synchronized (sizeLock) {
                return cursor<size;
            }
        }

        @Override
        public VI next() {
            VI rval;
            synchronized (sizeLock) {
                // Throws if the count dropped after hasNext, for example after clear.
                if (cursor>=size) {
                    throw new RuntimeException("VIArray element disappeared");
                }
                int branch=cursor/BRANCHSIZE;
                int leaf=cursor%BRANCHSIZE;
                cursor++;
                rval = trunk.get(branch)[leaf];
            }
            return rval;
        }

    }

    public int size() {
        synchronized (sizeLock) {
            return size;
        }
    }

    @Override
    public Iterator<VI> iterator() {
        return new MyIterator();
    }

    public VI last() {
        // The count and the element are read under separate locks, so a concurrent clear between
        // them makes get throw.
        if (size()==0) {
            return null;
        }
        return get(size()-1);
    }

}
