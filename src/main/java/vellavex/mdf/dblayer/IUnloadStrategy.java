/*
 * Contract for removing objects from an outermost package. Implementers must supply
 * unloadObjectsFromOutermost; the other hooks default to no action or to empty results.
 */
package vellavex.mdf.dblayer;

import vellavex.mdf.MDFObjectProxy;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

public interface IUnloadStrategy {
    /**
     * This is the only abstract method, so it is the one every implementer has to provide.
     */
    public void unloadObjectsFromOutermost(MDFOutermostPackage outermostPackage, Set<String> unloadUuiSet, Set<String> loadUuiSet, boolean pureUnload);

    /**
     * Does nothing by default, so the map and the modified-set are left untouched.
     */
    default public void replaceArtifactsWithProxies(Collection<MDFObject> allSubobjects, MDFOutermostPackage outerPack, Map<String, MDFObjectProxy> map, Set<String> modifiedObjects) {}

    /**
     * Collections.emptySet is immutable, so callers must not add to this default result.
     */
    default public Set<String> calculateChangedAndLockedXMIIDs(MDFOutermostPackage outermost) {
        return Collections.emptySet();
    }
    
    default Collection<String> calculateLockedArtifacts(Collection<MDFObject> allSubobjects, Set<String> modifiedObjects) {
        return Collections.emptySet();
    }

    default Set<String> calculateReuses(Collection<MDFObject> loadedPartWithoutChildren, Collection<MDFObject> allSubobjects, Set<String> loadUuiXMISet) {
        return Collections.emptySet();
    }
}
