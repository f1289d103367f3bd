/*
 * Caches objects under fixed-length arrays of doubles, where each entry's Key also carries the
 * stored value and serves as both map key and map value. Lookups match keys element by element
 * through compareTo, and hashCode adds up the per-element Double hashes. put either changes the
 * value inside the Key already stored or, once the map has grown past maxSize, drops a random
 * share of the entries before adding the new one. Debug output and the match/miss counters are
 * reached only through debug(), which checks a preference on each call.
 */
package utilities;

import jalnobex.PreferencesMenu;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CacheArrayToValue {
  public class Key implements Comparable<Key> {
    public double[] keys = {};
    public Object value;

    /**
     * The elements are copied, so later writes to the caller's array do not change this key.
     */
    public Key(double... ks) {
      keys = new double[ks.length];
      for (int i = 0; i < keys.length; i++) {
        keys[i] = ks[i];
      }
    }

    @Override
    public String toString() {
      String rval = "";
      if (keys.length > 0) {
        for (int i = 0; i < keys.length; i++) {
          rval += ("," + keys[i]);
        }
        // Drops the leading comma: keys {1.0, 2.0} with value "a" print as "1.0,2.0:a".
        rval = rval.substring(1);
      }
      rval += (":" + value);
      return rval;
    }

    @Override
    public boolean equals(Object k) {
      if (k instanceof Key) {
        if (compareTo((Key) k) == 0) {
          return true;
        } else {
          return false;
        }
      } else {
        return false;
      }
    }

    @Override
    public int hashCode() {
      if (debug())
        if (oldKey != null && !oldKey.equals(this))
          S.p("bad!\n  " + oldKey + "\n  " + this);
      
      // Summing makes the hash ignore order: {1.0, 2.0} and {2.0, 1.0} hash alike, and compareTo
      // then tells them apart.
      int hashCode = 0;
      for (int i = 0; i < keys.length; i++) {
        int part = ((Double) keys[i]).hashCode();
        hashCode += part;
      }
            
      oldKey = this;
      return hashCode;
    }

    @Override
    public int compareTo(Key k) {
      int rslt = 0;
      if (k == null) {
        return -1;
      }
      if (keys.length != k.keys.length) {
        S.e("Illegal compare of sizes for LRU cache");
        // Keys of different lengths sort by length, shorter first, after the error is logged.
        return ((Integer) keys.length).compareTo(k.keys.length);
      }
      // The first index that differs decides the result, and the loop stops as soon as rslt is
      // non-zero.
      for (int i = 0; i < keys.length && rslt == 0; i++) {
        if (keys[i] < k.keys[i]) {
          debug("too small at index ", i, keys[i], k.keys[i], ++missCount);
          rslt = -1;
        } else if (keys[i] > k.keys[i]) {
          debug("too big at index ", i, keys[i], k.keys[i], ++missCount);
          rslt = 1;
        }
      }
      if (rslt == 0)
        debug("match", ++matchCount);
      return rslt;
    }
  }

  public static final S my = new S();

  boolean debug(Object... args) {
    boolean debug = PreferencesMenu.debugArrayCache.has();
    if (!debug)
      return false;
    if (args.length != 0)
      S.p(args);
    return debug;
  }

  // NOTE
  // need a factory here as Key is an inner class
  static CacheArrayToValue factory = new CacheArrayToValue(0);
  /**
   * Every key made here belongs to the size-zero factory instance, so the counters that compareTo
   * bumps are the factory's counters.
   */
  public static Key makeKey(double... ks) {
    return factory.new Key(ks);
  }

  public CacheArrayToValue(int sz) {
    maxSize = sz;
  }

  int maxSize = 0;

  static Key oldKey = null; // only read in debug
  ConcurrentHashMap<Key, Key> cache = new ConcurrentHashMap<Key, Key>();

  @Override
  public String toString() {
    String rval = "---cache contents----";
    Set<Key> keys = cache.keySet();
    for (Key k : keys) {
      rval += "    " + k + "\n";
    }
    return rval;
  }

  int matchCount = 0;
  int missCount = 0;

  /**
   * Returns null both for an absent key and for a key whose stored value is null.
   */
  public Object get(Key key) {
    Key value = cache.get(key);
    if (value != null)
      return value.value;
    else
      return value;
  }

  public void put(Key key, Object value) {
    Key there = cache.get(key);
    // If an equal key is already stored, its value is replaced in place and the key passed in is
    // discarded.
    if (there != null) {
      there.value = value;
      return;
    }
    // when full, drop roughly a quarter of the entries at random
    if (cache.size() > maxSize) {
      Set<Key> keys = cache.keySet();
      ArrayList<Key> discard = new ArrayList<Key>(maxSize / 4);
      for (Key k : keys) {
        // Each entry is picked independently with chance one in four: out of 101 entries, about 25
        // go, but the count varies. The test is >, so the map holds maxSize + 1 entries before any
        // are dropped.
        if (Math.random() < 0.25)
          discard.add(k);
      }
      for (Key k : discard) {
        cache.remove(k);
      }
    }
    // The key is stored as its own map value, so get can read the value field from the entry it
    // finds.
    key.value = value;
    cache.put(key, key);
  }

  public void clear() { cache.clear(); }
}
