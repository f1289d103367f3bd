package evbeBex;

import interp.Dictionary;
import interp.Environment;

import storage.Storage;

import utilities.S;

/**
 * Exposes all plot items as a derived storage named "PlotItems" whose value
 * is a dictionary built from every plot item.
 */

public class PlotAccess {
    static S myS = new S();
    
    /**
     * A derived storage: each read calls getItems again, so its value follows the current plot
     * items.
     */
    public static Storage instance = Storage.makeDerived(null, "PlotItems",
            (Environment e) -> getItems()
            );

    /**
     * A new dictionary on every call, with one entry per plot item in list order.
     */
    static Dictionary getItems() {
        Dictionary rval = new Dictionary();
        
        for (EvbeBexItem pli:EvbeBexEnv.getEvbeBexItems()) {
            rval.add(pli.getDictionary());
        }

        return rval;
    }


    public static Storage getInstance() {
        return instance;
    }


}
