/*
 * Collects the outcome of a lock attempt as four independent sets: objects that could not be
 * locked, checked-in objects, display names of deleted elements and additional conflicts.
 * containsContent reports whether any of them holds an entry, and the getters hand out the live
 * sets, so callers' changes affect this object.
 */
package vellavex.mdf.lock;

import java.util.HashSet;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;

public class LockConflictInfo {

    /**
     * HashSets collapse duplicates, judged by MDFObject's equals and hashCode.
     */
    private Set<MDFObject> conflictLocked = new HashSet<>();
    private Set<MDFObject> conflictCheckedIn = new HashSet<>();
    private Set<String> conflictDeleted = new HashSet<>();
    private Set<MDFObject> conflictAdditional = new HashSet<>();

    public void addConflictLocked ( Set<MDFObject> notLockableXMIIds ) {
        conflictLocked.addAll( notLockableXMIIds );
    }

    public void addConflictCheckin ( MDFObject elementByXmiId ) {
        conflictCheckedIn.add( elementByXmiId );
    }

    public void addConflictDeleted ( String displayName ) {
        conflictDeleted.add( displayName );
    }

    public boolean containsAdditionalConflict ( MDFObject elementByXmiId ) {
        return conflictAdditional.contains( elementByXmiId );
    }

    public void addAdditionalConflict ( MDFObject elementByXmiId ) {
        conflictAdditional.add( elementByXmiId );
    }

    /**
     * Returns false only when all four sets are empty; one entry in any set makes it true.
     */
    public boolean containsContent () {
        if(conflictLocked.size() <= 0 && conflictCheckedIn.size() <= 0 && conflictDeleted.size() <= 0 && conflictAdditional.size() <= 0){
            return false;
        }else {
            return true;
        }
    }

    public Set<MDFObject> getConflictLocked () { return conflictLocked; }

    public Set<MDFObject> getConflictCheckedIn () { return conflictCheckedIn; }

    public Set<String> getConflictDeleted () { return conflictDeleted; }

    public Set<MDFObject> getConflictAdditional () { return conflictAdditional; }
}
