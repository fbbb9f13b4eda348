/*
 * Gathers UUIDs of changed and created objects from delta models into one set and answers
 * membership queries against it.
 */
package vellavex.mdf.mdfdeltamodel;

import vellavex.deltamodel.IDeltaModel;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ErrorRelevantArtifacts {

    private Collection<String> _errorRelevantUUIDS = new HashSet<String>();



    /**
     * May be called again with further deltas; UUIDs already present collapse in the HashSet.
     */
    public void addErrorRelevantArtifacts( IDeltaModel deltamodel ) {
        addErrorRelevantUUIDs ( deltamodel.getUUIDsOfChangedObjects () );
        addErrorRelevantUUIDs ( deltamodel.getUUIDsOfCreatedObjects () );
    }

    private void addErrorRelevantUUIDs( Set<String> uuiDsOfChangedObjects ) {
        this._errorRelevantUUIDS.addAll( uuiDsOfChangedObjects );
    }

    /**
     * containsUUID returns false for any UUID until artifacts are added.
     */
    public static ErrorRelevantArtifacts buildEmpty() {
        return new ErrorRelevantArtifacts ();

    }

    public static ErrorRelevantArtifacts build( IDeltaModel deltamodel ) {
        ErrorRelevantArtifacts retVal = new ErrorRelevantArtifacts ();
        retVal.addErrorRelevantArtifacts (deltamodel);
        return retVal;
    }

    /**
     * Returns the live set, not a copy.
     */
    public Collection<String> getArtifacts () {
        return this._errorRelevantUUIDS;
    }

    public boolean containsUUID(String uuid) {
        return _errorRelevantUUIDS.contains( uuid );
    }
}
