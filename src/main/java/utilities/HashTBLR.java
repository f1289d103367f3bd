package utilities;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * @param <T>
 * spatial hash: objects stored in buckets by their TBLR bounds
 */
public class HashTBLR<T> {
	TBLR space;
	int quantum;
	/**
	 * Indexed [x][y]. A bucket stays null until put first writes into it.
	 */
	ArrayList<ArrayList<LinkedList<T>>> objects;
	
	public HashTBLR (TBLR spc, int q) {
		quantum = q;
		space = spc;
		// create thestructure
		int dimy = (int)Math.max(1, Math.abs(spc.top - spc.bottom)/q+1);
		int dimx = (int)Math.max(1, Math.abs(spc.left - spc.right)/q+1);
		objects = new ArrayList<ArrayList<LinkedList<T>>>(dimx);
		for (int x=0; x<dimx; x++) {
			objects.add(new ArrayList<LinkedList<T>>(dimy));
			for (int y=0; y<dimy; y++) {
				objects.get(x).add(null);
			}
		}
	}
	/** store a reference, this can be very expense, it puts a copy in each bucket that is overlapped, and buckets are really small so that a query will not hit too many buckets. 
	 * also because of roundoff errors, all adjacent buckets are also filled. */
	public void put(TBLR a, T what) {
		
		for (double x = a.left-2*quantum; x<a.right+2*quantum; x+=quantum) {
			for (double y = a.top-2*quantum; y<a.bottom+2*quantum; y+=quantum) {
				// Indexes use the absolute distance from the space origin, so points just before the origin fold onto the first buckets.
				int indexX = (int)Math.abs(x - space.left)/quantum;
				int indexY = (int)Math.abs(y - space.top)/quantum;
				if (indexX >= objects.size() || indexY >= objects.get(indexX).size()) continue;
				LinkedList<T> lst = objects.get(indexX).get(indexY);
				if (lst == null) {
					lst = new LinkedList<T>();
					objects.get(indexX).set(indexY, lst);
				}
				lst.add(what);
			}
		}
	}
	/** remove all the objects. just call each list and clear, keeps memory around so it doesn't need more memory */
	public void clear() {
		for (ArrayList<LinkedList<T>> x : objects) {
			for (LinkedList<T> y : x) {
				if (y != null) y.clear();
			}
		}
	}
	
	/** @return returns the List of possible objects. Presently there might be objects that are not at this location. 
	 *  all locations should have obiects. but there will be false positives 
	 */
	public LinkedList<T> get(double horz, double vert) {
		// Returns null for a bucket never written. Otherwise it returns the stored list itself, so
		// changes by the caller change the hash.
		int indexX = (int)Math.abs(horz - space.left)/quantum;
		int indexY = (int)Math.abs(vert - space.top)/quantum;
		LinkedList<T> lst = objects.get(indexX).get(indexY);
		return lst;
	}//get
}
