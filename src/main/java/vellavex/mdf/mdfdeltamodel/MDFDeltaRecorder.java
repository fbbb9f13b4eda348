package vellavex.mdf.mdfdeltamodel;

import vellavex.core.mm.container.IModelChangeVisitor;
import vellavex.core.mm.container.MDFAttributeChange;
import vellavex.core.mm.container.MDFBranchChange;
import vellavex.core.mm.container.MDFContainerChange;
import vellavex.core.mm.container.MDFContextMappingChange;
import vellavex.core.mm.container.MDFCreateChange;
import vellavex.core.mm.container.MDFDeleteChange;
import vellavex.core.mm.container.MDFObjectFlagChange;
import vellavex.core.mm.container.MDFRelationChange;
import vellavex.deltamodel.AbstractDeltaModel;
import vellavex.deltamodel.IDeltaModel;
import vellavex.deltamodel.ObjectData;
import vellavex.deltamodel.data.IBinaryModelWrapper;
import vellavex.mm.impl.m2m.rm3.core.IOutermostPackage;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

import vi.status.nodsl.base.IResultStatus;

/**
 * Records UUIDs of created, changed and removed objects from model change events, skipping events
 * caused by dynamic loading or unloading. Most IDeltaModel methods below do nothing or return
 * fixed values.
 */
public class MDFDeltaRecorder extends AbstractDeltaModel implements IModelChangeVisitor<Object>, IDeltaModel {

    private Set<String /* UUID */> _createdObjects;

    private Set<String /* UUID */> _changedObjects;

    /**
     * Maps removed UUIDs of objects to their ObjectData.
     * The needed data is extract out of each remove event already. In case of an remove event the
     * ids can not be calculated any longer, as the container of the deleted object is already null.
     */
    private Map<String /* UUID */, ObjectData> _removedObjects;

    /**
     * Maps old UUIDs of changed CISs to the new current UUID of the CIS.
     * Key: old UUID in request context
     * Value: current UUID in checkout context
     */
    private Map<String /* old UUID */, String /* new UUID */> _mapOfOldUUIDToNewUUID;

    public MDFDeltaRecorder() {
        this._createdObjects = new HashSet<String>();
        this._changedObjects = new HashSet<String>();
        this._removedObjects = new HashMap<String, ObjectData>();
        this._mapOfOldUUIDToNewUUID = new HashMap<String, String>();
    }

    @Override
    public void handleAttributeChange(final Object triggeringContainer, final MDFAttributeChange<Object> mdfAttributeChange) {
        if (mdfAttributeChange._causedByDynamicUnload || mdfAttributeChange._causedByDynamicLoad) {
            // Changes caused by dynamic unloading or loading are ignored.
            return;
        }

        // Sets ignore duplicates, so repeated changes to one object count once. An object can be
        // in both the created and the changed set.
        this._changedObjects.add(mdfAttributeChange._source.getUUID());
    }

    @Override
    public void handleCreate(final Object triggeringContainer, final MDFCreateChange<Object> mdfCreateChange) {
        if (mdfCreateChange._causedByDynamicUnload || mdfCreateChange._causedByDynamicLoad) {
            // A material element was created in the process of dynamic
            // unloading/loading. These changes are not of interest and are
            // ignored.
            return;
        }
        this._createdObjects.add(mdfCreateChange._source.getUUID());
    }

    @Override
    public void handleDelete(final Object triggeringContainer, final MDFDeleteChange<Object> mdfDeleteChange) {
        // Only the unload flag is checked here, so a delete flagged as dynamic load is still
        // recorded.
        if (mdfDeleteChange._causedByDynamicUnload) {
            // A material element was about to be deleted in the process of dynamic
            // unloading. These changes are not of interest and are ignored.
            return;
        }

        // The delete is recorded even if the object was created in this recording. Afterwards its
        // UUID is only in the removed map. A second delete of the same UUID replaces the earlier
        // entry.
        this._createdObjects.remove(mdfDeleteChange._uuid);
        this._changedObjects.remove(mdfDeleteChange._uuid);
        this._removedObjects.put(mdfDeleteChange._uuid, new ObjectData(mdfDeleteChange._uuid, mdfDeleteChange._xmiid));
    }

    @Override
    public void handleRelationChange(final Object triggeringContainer, final MDFRelationChange<Object> mdfRelationChange) {
        if (mdfRelationChange._causedByDynamicUnload || mdfRelationChange._causedByDynamicLoad) {
            // A material element was about to be unloaded or loaded in the process of dynamic
            // unloading/loading. These changes are not of interest and are ignored.
            return;
        }

        // The opposite UUIDs are added without a null check, and HashSet accepts null, so a
        // missing opposite adds null to the set.
        this._changedObjects.add(mdfRelationChange._source.getUUID());
        this._changedObjects.add(mdfRelationChange._oldOppositeUUID);
        this._changedObjects.add(mdfRelationChange._newOppositeUUID);
    }

    /**
     * Returns the live set, not a copy, so later events show up in it and callers can change the
     * recorded state.
     */
    @Override
    public Set<String /* UUID */> getUUIDsOfChangedObjects() {
        return this._changedObjects;
    }

    @Override
    public Set<String /* UUID */> getUUIDsOfCreatedObjects() {
        return this._createdObjects;
    }

    public Map<String /* UUID */, ObjectData> getUUIDToRemovedObjectData() {
        return this._removedObjects;
    }

    /**
     * This class never adds entries, so the map stays empty unless a caller fills the returned
     * map.
     */
    public Map<String /* old UUID */, String /* new UUID */> getChangedUUIDMap() {
        return this._mapOfOldUUIDToNewUUID;
    }

    public Map<String, String> getChangedUUIDMapNewToOld() {
        return Collections.emptyMap();
    }

    public Set<String /*UUID*/> getUUIDsOfImlicitCheckedInObjects() {
        return Collections.emptySet();
    }

    @Override
    public void handleBranch(final Object triggeringContainer, final MDFBranchChange<Object> mdfBranchChange) {
    }

    @Override
    public void handeContextMapping(final Object triggeringContainer, final MDFContextMappingChange<Object> mdfContextMappingChange) {
    }

    @Override
    public void handleObjectFlagChange(final Object triggeringContainer, final MDFObjectFlagChange<Object> mdfObjectFlagChange) {
    }

    @Override
    public void handleContainerChange(final Object triggeringContainer, final MDFContainerChange<Object> mdfContainerChange) {
        // We ignore container changes at the moment.
        return;
    }

// ------------------------------------------------- Methods of IDeltaModel ------------------------------------------------------

	public void addUndoSavePoint(final String operationUUID, final String operationLabel) {

	}

	public void undoTillSavePoint(final String operationUUID, final boolean undoVeto) {

	}

	public IResultStatus<Collection<IBinaryModelWrapper>> convertToBinaryModelWrapper(final IOutermostPackage<?> outermostPackage) {
		return null;
	};

	public void checkForIllegalModelChanges(final int opHashcode) {

	}

	public void clearUndoSavePoints() {

	}


	public String getDeltaId() {
        return "";
    }

	@Override
	public boolean notifyForIntermediateEvents() {
		return true;
	}

	public void redoSavePoint(final String operationUUID) {
	}

	@Override
	public void registered(final MDFOutermostPackage outermostPackage) {
	}

	@Override
	public void deregistered(final MDFOutermostPackage outermostPackage) {
	}

	public void undoTillSavePointForRunUnlogged(final String operationUUID) {

	}

	public void finishSavePoint(final String operationUUID) {
	}

	public void finishSavePointForRunUnlogged(final String operationUUID) {
	}

	public void addUndoSavePointForRunUnlogged(final String operationUUID, final String operationLabel) {
	}

	public Map<String, String> getChangedVariantsUuid2Name() {
		return null;
	}

    /**
     * Always throws, so a recorder can never be cloned.
     */
    @Override
    public MDFDeltaRecorder clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Leaves all recorded sets and maps as they are; only handleDelete removes entries from them.
     */
    public void clear() {
    }

    public boolean isAutosaveNeeded() {
        return false;
    }

   public boolean existContent() {
        return false;
    }

    public void setAutosaveNeeded(final boolean autoSaveNeeded) {
       return;
    }

    public void addToImplicitCheckedInObjects(final String artifactXmiid) {
	}
}
