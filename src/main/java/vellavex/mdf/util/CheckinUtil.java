package vellavex.mdf.util;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Collects the objects a checkin concerns.
 */
public class CheckinUtil {

	private CheckinUtil() {
	}

	/**
	 * The objects and their loaded contents that are checked out: a checkin of an object checks in
	 * the hierarchy below it.
	 *
	 * @return the objects to check in, parents before their contents
	 */
	public static Collection<MDFObject> collectNeedObjectsForCheckinJustHierarchy(Collection<? extends MDFObject> objects) {
		Set<MDFObject> result = new LinkedHashSet<MDFObject>();
		Deque<MDFObject> toVisit = new ArrayDeque<MDFObject>(objects);
		while (!toVisit.isEmpty()) {
			MDFObject current = toVisit.poll();
			if (current == null || current.mdfIsRemoved() || !result.add(current)) {
				continue;
			}
			for (MDFObject child : current.mdfGetLoadedElementContents()) {
				if (child.isCheckedout()) {
					toVisit.add(child);
				}
			}
		}
		return result;
	}
}
