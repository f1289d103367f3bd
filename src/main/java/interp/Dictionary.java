package interp;

import jalnobex.Complex;
import jalnobex.PreferencesMenu;

import java.util.ArrayList;

import storage.IntMemory;
import storage.Memory;
import storage.Storage;

import utilities.MyLinkedList;
import utilities.S;

/*
* This is a list of Memories.
* We are extending an ArrayList so we can use get(name)
*/
public class Dictionary extends ArrayList<Storage> {
    /**
     * Read once when the Dictionary is made; when true, lookups skip the cache.
     */
    boolean fastDirect = PreferencesMenu.getFastDirect();
    
    /**
    * We have a down way to go.  This happens when we push one
    * Dictionary onto another.
    */
    Dictionary down = null;
    public Dictionary getDown() { return down; }
    /**
    * Construct a Dictionary by cloning.
    * @param cloneOf is the collection of Storage to be cloned.
    */
    public Dictionary(Dictionary cloneOf) {
        // Copies the list of Storage references, not the Storage objects, and down stays null.
        super(cloneOf);
    }


    /**
    * Construct a Dictionary by cloning.
    * Push this new Dictionary onto onto
    * @param cloneOf is the collection of Storage to be cloned.
    * @param onto is the Dictionary on top of which we will push this Dictionary.
    */
    public Dictionary pushCloneOnto(Dictionary cloneOf, Dictionary onto) {
        Dictionary rval = new Dictionary(cloneOf);
        rval.down = onto;
        return rval;
    }
    /**
    * Construct an empty Dictionary.
    */
    public Dictionary() {
    }
    /**
* Construct an empty Dictionary.
* We will push an empty dictionary without copying anything.
* @param onto is the thing to push on top of.
    * @return the resulting Dictionary
    */
    public synchronized Dictionary pushEmptyOnto(Dictionary onto) {
        Dictionary rval = new Dictionary();
        rval.down = onto;
        return rval;
    }
    static class CacheEntry extends MyLinkedList {
        Storage seen;
        public CacheEntry(String sought) { super(sought); }
    }
    CacheEntry cache = new CacheEntry("<root>");
    void clearCache() {
        // Empty cache: the sentinel points to itself.
        cache.next = cache.prev = cache;
    }
    int gets=0, lengths=0;
    /**
    * Return the Storage associated with key.
    * Recent lookups are cached unless fastDirect is set.
    * @param key is the String
    * @return the Storage
    */
    public synchronized Storage get(String key) {
        // The cache must be cleared whenever the Dictionary changes.
        CacheEntry ce = (CacheEntry)cache.next;
        gets++;
        // Linear scan of the cache from most recent to oldest.
        for (; ce != cache; ce = (CacheEntry)ce.next) {
            lengths++;
            if (ce.name.equals(key)) {
                break;
            }
        }
        // On a hit the entry moves to the front; a cached miss gives null again without searching.
        if (!fastDirect && ce != cache) {
            // It was in there.  Move it to the front.
            ce.remove();
            cache.insert(ce);
            return ce.seen;
        }
        // let's go searching!
        ce = new CacheEntry(key);
        // Misses are cached too, so any change that adds a key must clear the cache, as add does.
        if (!fastDirect)
            cache.insert(ce);
        Storage rval = null;
        // The first Storage that matches wins, so an earlier entry hides later ones with the same
        // key; down is not searched.
        for (Storage scn : this) {
            if (scn.is(key)) {
                rval = scn;
                break;
            }
        }
        ce.seen = rval;
        return rval;
    }
    /**
    * Return the Storage associated with index (position in Dictionary list).
    * @param index is index in range
    * @return the Storage
    */
    @Override
    public synchronized Storage get(int index){ return super.get(index); }
    synchronized public Storage set(int n, Storage v) { clearCache(); return super.set(n,v); }
    final static S myS = new S();
/**
* Put the object v into the Dictionary associated with key.
* This is the way application programs very easily add stuff to
* the Dictionary as set from Strings.<br>
*
* This is a very easy way to jam stuff into the Storage.
* @param key is the string
* @param v is the value to be associated with key.
*/
    public synchronized void put(String key, Object v) {
        Storage exists = get(key);
        // An existing entry is overwritten in place instead of adding a duplicate.
        if (exists!=null)
            exists.jam(v);
        else {
            exists = new Memory(key, v);
            this.add(exists);
        }
    }
    @Override
    public synchronized Dictionary clone() {
        Dictionary rslt = new Dictionary();
        for (Storage scn : this) {
            Storage tmp = new Memory(scn);
            // Each value is added again through put under its key, so duplicate keys collapse into
            // one; the entry then takes the read-only flag.
            rslt.put(scn.getKey(), tmp.get(null));
            rslt.get(scn.getKey()).setReadOnly(scn.getReadOnly());
        }
        return rslt;
    }
    /**
    * Create a new Dictionary(a list of Storages).
    * @param args is a vararg array of Storage.
    * @return a Dictionary
    */
    public static synchronized Dictionary createDictionary(Storage... args) {
        Dictionary rval = new Dictionary();
        for (Storage st : args)
            rval.add(st);
        return rval;
    }
    /**
    * Create a new Dictionary(a list of Storages) with a Memory
    * for each name.
    * @param names is a vararg array of Strings.
    * @return a Dictionary
    */
    public static synchronized Dictionary createDictionary(String... names) {
        Dictionary rval = new Dictionary();
        for (String name : names) {
            Storage st = new Memory(new Token(Token.Type.UNKNOWN, name), null);
            rval.add(st);
        }
        return rval;
    }
    /**
    * Add to Dictionary (list of Memories) a new derived Storage that can also
    * be on the left side of an assignment.
    */
    public synchronized void add(String name, Memory.DerivedFunction e, Memory.ApplyFunction a) {
        Storage st = Storage.makeDerived(name, e, a);
        this.add(st);
    }
    /**
    * Add to Dictionary (list of Memories) a new derived Storage that is to be
    * on the right side of an assignment.
    */
    public synchronized void add(String name, Memory.DerivedFunction e) {
        Storage st = Storage.makeDerived(name, e);
        this.add(st);
    }

    public synchronized void add(String name, Object value, boolean readOnly) {
        this.add(new Memory(name, value, readOnly));
    }
    /**
* Add to the dictionary(ArrayList<Storage>) a new Memory.  It is
* not readOnly unless you take other action.
*
* @param name is the name of the new Memory in the Dictionary.
* @param value is the Object associated with the new Memory in the Dictionary.
*/
    public synchronized void add(String name, Object value) {
        this.add(new Memory(name, value));
    }
    /**
    * Add these storage arguments to this Dictionary.
    * @param args are the Storage to add.
    */
    public synchronized void add(Storage... args) {
        for (Storage s : args)
            add(s);
    }
    /**
    * Remove index i from the Dictionary.
    */
    @Override
    synchronized public Storage remove(int i) {
        clearCache();
        return super.remove(i);
    }
    /**
    * Remove the object o from the Dictionary.
    */
    @Override
    synchronized public boolean remove(Object o) {
        clearCache();
        return super.remove(o);
    }
    /**
* Append a new Storage to the end of the Dictionary.
*/
    @Override
    synchronized public boolean add(Storage newSt) {
        clearCache();
        return super.add(newSt);
    }
    /**
    * Insert a new Storage into the Dictionary at position i.
    * @param i is the index into the Dictionary.
    * @param newSt is the new Storage value to insert.
    */
    @Override
    synchronized public void add(int i, Storage newSt) {
        clearCache();
        super.add(i, newSt);
    }

/**
* Let's identify how to print a Dictionary.
* (if different from ArrayList printing)
*/
    @Override
    public String toString(){
        return ICode.stringify(null, this);
    }
    /**
    * Replace the lcl Storage with paramAccess
    */
    synchronized public void replace(Storage lcl, Storage paramAccess) {
        clearCache();
        for (int i=0; i<this.size(); ++i) {
            // References are compared, not equal values.
            if (get(i) == lcl){
                set(i, paramAccess);
                return;
            }
        }
        ICode.error(null, "INTERNAL ERROR IN REPLACE STORAGE"+paramAccess+" in: "+this);
    }
    synchronized public void add(Dictionary dflt){
        clearCache();
        for (Storage st : dflt)
            this.add(st);
    }
    /**
    * Find this String's associated value.
    * @param s is the key for the item to find in this Dictionary.
    * @param dflt is the value to return if s is missing or has no value.
    */
    synchronized public Object findValueOf(String s, Object dflt){
        Storage st = get(s);
        if (st ==null)
            return dflt;
        Object obj = st.get(null);
        if (obj==null)
            return dflt;
        return obj;
    }
    /**
* Return a Dictionary whose contents are copies of this Dictionary.
* @return The Dictionary
*/
    public synchronized Dictionary makeCopyInit(Object initi) {
        Dictionary rslt = new Dictionary();
        for (Storage st : this) {
            Storage n;
            if (st instanceof IntMemory)
                n = new IntMemory(st);
            else
                n = new Memory(st);
            rslt.add(n);
        }
        return rslt;
    }
    /**
* return a list of the member names.
* @return a string list of member names in the order of their definition.
*/
    public synchronized String membersNames() {
        String rval = "";
        for (Storage st : this)
            rval += (rval.length()==0? "" : ",")+st.getKey();
        return rval;
    }
    public synchronized Storage jam(Token tag, Object val, boolean readOnly) {
        Storage exists = get(tag.gets());
        if (exists ==null)
            exists = new Memory(tag.gets(), val);
        else
            exists.jam(val);
        exists.setReadOnly(readOnly);
        return exists;
    }
    /**
* Drop these members from this Dictionary.
* @param dropMembers are list of member names to drop.
* @return The Dictionary so this fits into a processing flow.
*/

    public synchronized Dictionary drop(String... dropMembers) {
        for (String drop : dropMembers)
            remove(drop);
        clearCache();
        return this;
    }
    /**
* Remove the Storage named name from the Dictionary.
* @param name is the name of the Storage to remove.
* @return The Dictionary so this fits into a processing flow.
*/
    public synchronized  Dictionary remove(String name) {
        Storage st = get(name);
        if (st!=null)
            this.remove(st);
        clearCache();
        return this;
    }
	/**
	* This adds these members to this Dictionary.
	* @param from is the Dictionary to pick new Storage from.
	* @param keepMembers are list of member names to add.
	*/
    synchronized public void add(Dictionary from, String... keepMembers) {
        for (String keep : keepMembers) {
            Storage st = from.get(keep);
            if (st !=null)
                add(st);
        }
        clearCache();
    }

    /**
    * Create a new Dictionary(a list of Storages) to be used as the members
    * on a Structure. The argument is a pair of Object's according to
    * String key, Object value.
    * @param args are pairs: name, value.
    * @return a Dictionary
    */
    public static synchronized Dictionary createDictionary(Object... args) {
        Dictionary rval = new Dictionary();
        // Args must alternate String name and value; an odd count throws past the end of the
        // array, and a non-String name throws ClassCastException.
        for (int i=0; i<args.length;) {
            Storage st =  new Memory((String)args[i++], args[i++]);
            rval.add(st);
        }
        return rval;
    }

    public synchronized ArrayList<Storage> getArrayListOfElements() {
        // A shallow copy: later list changes are not seen, but the Storage objects are shared.
        ArrayList copy = new ArrayList<>(this);
        return copy;
    }
    /**
    * Return an ArrayList of AnArrays whose two elements each are {String key, Object value}.
    * @return the pairs in an ArrayList as AnArray's.
    */
    public synchronized ArrayList<Object> toArrayListOfPair() {
        ArrayList<Object> rval = new ArrayList<Object>();
        for (Storage st : this) {
            AnArray pair = new AnArray();
            pair.add(new Object[]{st.getKey()});
            pair.add(new Object[]{st.get(null)});            
            rval.add(pair);
        }
        return rval;
    }
    boolean ensure(boolean dflt, Object obj){
        // Null, "no" and complex zero count as false; dflt is not used.
        if (obj==null)
            return false;
        if ("no".equals(obj))
            return false;
        if (Complex.ZERO.equals(obj))
            return false;
        return true;
    }
}
