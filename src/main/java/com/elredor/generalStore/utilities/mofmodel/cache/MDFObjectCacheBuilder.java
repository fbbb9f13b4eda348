package com.elredor.generalStore.utilities.mofmodel.cache;

import vellavex.log.progress.ProgressMonitorRegistry;

import com.elredor.generalStore.utilities.mofmodel.Messages;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * builder/creator object for caches
 */
public class MDFObjectCacheBuilder {
    /**
     * Builds a cache which maps a type UUID to the set of elements of that type. A progress monitor is
     * adopted to observe the cache creation/building.
     * 
     * @param outermostPackage the package used to extract the elements.
     * @param monitor the monitor reporting the progress; cancelling it aborts the build.
     * @return Map<TypeUUID, Set<ModelElements>> a map containing type (meta elements) UUID' as key and a set
     *         of corresponding elements as value, or {@code null} if the operation was canceled.
     */
    public static Map<String, Set<MDFObject>> createTypeUUIDToArtifactsCache(
            MDFOutermostPackage outermostPackage, IProgressMonitor monitor) {
        // Result map from type UUID to elements. A set is created only when the first element of
        // its type is seen, so no key ever maps to an empty set. An empty package gives an empty
        // map, not null.
        Map<String, Set<MDFObject>> _csID2ArtifactProperties = new HashMap<String, Set<MDFObject>>();
        // The values of this map are the elements to group, and their count sets the number of
        // progress ticks.
        Map<String, MDFObject> mapID2MDFObject = outermostPackage.getUUID2MDFObject();
        Collection<MDFObject> col = mapID2MDFObject.values();
        // get the size of the incrementation
        int wholeIterations = col.size();
        // create a progess monitor as subMonitor with a given size of iteration
        SubMonitor mon = SubMonitor.convert(monitor, wholeIterations);
        // The subtask label is shown under the caller's main task while grouping runs.
        mon.subTask(Messages.getString("MDFObjectUtil.buildingCache")); //$NON-NLS-1$
        // iterate through the set and group the elements by their type UUID.
        Iterator<MDFObject> iterator = col.iterator();
        // Each element costs exactly one tick. For example, 200 elements give the monitor a total
        // of 200, and each pass advances it by 1/200.
        while (iterator.hasNext()) {
            MDFObject mdfObject = iterator.next();
            // lookup the type UUID of the element
            String key = mdfObject.mdfGetTypeUUID();
            // if value found it is ensured that an entry for the ID/UUID
            // exists.
            if (_csID2ArtifactProperties.containsKey(key)) {
                // get Set<ModelElement> and add the new current element
                Set<MDFObject> containedSet = _csID2ArtifactProperties.get(key);
                // Set semantics apply: an element equal to one already in the set is not added a
                // second time.
                containedSet.add(mdfObject);
            } else {
                // This is the first element seen for this type UUID, so a new set is created for
                // it.
                Set<MDFObject> setToInsert = new HashSet<MDFObject>();
                setToInsert.add(mdfObject);
                // there was no corresponding entry for ID/UUID in list.
                _csID2ArtifactProperties.put(key, setToInsert);
            }
            // The tick is reported before the cancel check, so the element just grouped is counted
            // even when the build aborts right after it.
            mon.worked(1);
            // if the user canceled the operation the operation returns null.
            if (mon.isCanceled()) {
                // A cancel throws away the partial map, so callers must handle null. Cancellation
                // is checked only after an element is processed, so an empty package always
                // returns an empty map.
                return null;
            }
        }
        // Every element appears in exactly one set, the one for its own type UUID.
        return _csID2ArtifactProperties;
    }

    /**
     * Builds a cache which maps a type UUID to the set of elements of that type. This cache is build
     * without a progress monitor. No Feedback of the building process will be given.
     * 
     * @param outermostPackage the package used to extract the elements.
     * @return Map<TypeUUID, Set<ModelElements>> a map containing type (meta elements) UUID' as key and a set
     *         of corresponding elements as value.
     */
    public static Map<String, Set<MDFObject>> createTypeUUIDToArtifactsCache(
            MDFOutermostPackage outermostPackage) {
        // This variant reuses the monitored loop with a monitor from the registry that gives no
        // feedback.
        return createTypeUUIDToArtifactsCache(outermostPackage, ProgressMonitorRegistry.NULL_PROGRESS_MONITOR);
    }
}
