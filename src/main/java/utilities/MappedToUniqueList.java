/*
 * HashMap from each key to a UniqueArray that is created on first use, so add(key, value) never
 * meets a missing entry; both add methods return that key's list.
 */
package utilities;

import java.util.HashMap;

import schematics.UniqueArray;

@SuppressWarnings("serial")
public class MappedToUniqueList<K, V> extends HashMap<K, UniqueArray<V>> {
    public UniqueArray<V> add (
            K key,
            V value) {
        UniqueArray<V> list = add(key);
        list.add(value);
        return list;
    }

    public UniqueArray<V> add(K key) {
        UniqueArray<V> list = get(key);
        if (list == null) {
            list = new UniqueArray<V>();
            put(key, list);
        }
        return list;
    }
}
