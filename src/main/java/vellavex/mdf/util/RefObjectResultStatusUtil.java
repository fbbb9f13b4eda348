package vellavex.mdf.util;

import java.util.ArrayList;
import java.util.List;

import javax.jmi.reflect.RefObject;

public class RefObjectResultStatusUtil {

	/**
	 * Always returns a new mutable list: empty for null, otherwise holding just that object. A
	 * single-argument call resolves to this overload, not the varargs one.
	 */
	public static List<RefObject> convertToRefObjectList(RefObject refObject) {
		// add the ref object to a refObject list (if it exists)
		List<RefObject> list = new ArrayList<RefObject>();
		if (refObject != null) {
			list.add(refObject);
		}

		// return the list, that is either empty or contains one refObject
		return list;
	}

	/**
	 * Null elements are skipped and order is kept. The array itself must not be null, since the
	 * for-each loop reads it.
	 */
	public static List<RefObject> convertToRefObjectList(RefObject... refObjects) {
		// the list that is returned
		List<RefObject> list = new ArrayList<RefObject>();

		// fill the list with all non null ref objects
		for (RefObject refObject : refObjects) {
			if (refObject != null) {
				list.add(refObject);
			}
		}

		// return the populated list
		return list;
	}

}
