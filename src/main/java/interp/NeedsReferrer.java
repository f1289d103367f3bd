/*
 * Implemented by objects that accept the Storage referring to them.
 */
package interp;

import storage.Storage;

public interface NeedsReferrer {
	void setReferrer(Storage referrer);
}
