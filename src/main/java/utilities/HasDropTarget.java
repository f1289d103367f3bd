package utilities;

/** this interface enables me to walk the hierarchy and find out what objects answer yes to this */
public interface HasDropTarget {
	/**
	 * test whether the dragged item can be dropped into this object.
	 * @param  dtl the drop target listener describing the drag
	 * @return true if can accept the item for drop in
	 */
	public boolean dropToTarget(MyDropTargetListener dtl);
}
