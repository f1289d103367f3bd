/*
 * Gives implementers a string-keyed tag map with optional values through default methods, so only
 * getTagData must be written. A plain tag stores the shared empty dummy array as its single value,
 * and TagsToString skips that marker so only real values are printed.
 */
package interfaces;

import java.util.HashMap;

import utilities.S;

public interface TagSupport {

public class TagData extends HashMap<String,Object[]> {};

final Object[] dummy = new Object[0];

public     TagData                             getTagData();
/**
 * Every key repeats the prefix and then gets ":value" for each non-dummy value. Keys come out in
 * HashMap iteration order, not in the order they were added.
 */
default public     String                      TagsToString()                  {
    String rval = "";
    String prefix  = "  tags: {";
    TagData tags = getTagData();
    for(String key:tags.keySet()) {
        rval += prefix + " " + key;
        Object[] val = tags.get(key);
        for(Object obj:val) {
            if(obj != dummy) rval += ":" + obj;
        }
    }
    return rval;
};

default public     void                        removeTag(String key)           {getTagData().remove(key); };
default public     void                        addTag(String ... keys)         {for(String key:keys) addTagWithValue(key,dummy);}
/**
 * Replaces any earlier entry for key and stores the value wrapped in a one-element array.
 */
default public     void                        addTagWithValue(String key,Object val) {
    getTagData().remove(key);
    getTagData().put(key, new Object[]{val});        
}

static S myS = new S();

default public     boolean                     hasTag(String key)              {
   if(getTagData() == null) {S.p("no tag data"); getTagData(); }
   if(getTagData().get(key) != null) return true;
   return false;
};
/**
 * For a plain tag this returns the shared dummy array, not null. Null means the key is absent or
 * its array is empty.
 */
default public     Object                      getTagValue(String key)         {
    Object[] tmp = getTagData().get(key);
    if(tmp == null || tmp.length <=0) return null;
    return tmp[0];
};

}
