/*
 * A multimap from each key to an ArrayList of values, created on first add. When uniqueness is
 * set, add ignores a value already equal to one under that key.
 */
package lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

public class HashList<K,V> 
{
  boolean uniqueness = false;
  public HashList()
  {
  }
  public HashList(boolean u)
  {
    uniqueness = u;
  }
  public Collection<ArrayList<V>> values()
  {
    return map.values();
  }
  HashMap<K,ArrayList<V>> map = new HashMap<K,ArrayList<V>>();
  public void add(K key, V v)
  {
    ArrayList<V> already = map.get(key);
    if(already == null)
    {
      already  = new ArrayList<V>();
      map.put(key,already);
    }
    if(uniqueness && already.contains(v))return;
    already.add(v);
  }
  public void remove(K key)
  {
    map.remove(key);
  }
  /**
   * Returns null for an absent key; safeGet returns a new empty list instead, which is not stored
   * in the map.
   */
  public ArrayList<V> get(K key)
  {
    return map.get(key);
  }
  public ArrayList<V> safeGet(K key)
  {
    ArrayList<V> rval = map.get(key);
    if(rval == null) rval = new ArrayList<V>();
    return rval;
  }
  public Set<K> keySet()
  {
    return map.keySet();
  }
  /**
   * Replaces the whole list for the key and returns the previous one, or null.
   */
  public ArrayList<V> put(K key, ArrayList<V> v)
  {
    return map.put(key, v);
  }
}
