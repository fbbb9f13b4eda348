package ru.jallezo.mdf.impl;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.impl.difference.RemoteChangedRelations;

/**
 * UpdateDifference describes the objects affected by an Update operation. This object allows tracking changes between a previous snapshot
 * and a current status of an MDF model.
 */
public class UpdateDifference
{

    /**
     * Old uuid to new uuid. A second change for the same old uuid replaces the first.
     */
    private Map<String, String> _changedUuidOldToNew;

    /**
     * The uuid and XMI id sets of added objects are filled through separate methods, and nothing
     * here keeps them in step.
     */
    private Set<String> _addedObjectsUuid;
    private Set<String> _addedObjectsXmiid;

    private Set<String> _deletedObjectsXmiid;

    /**
     * XMI id to attribute name to remote value. The inner map is created on first use in
     * addToChangedArtifacts.
     */
    private Map<String, Map<String, Object>> _changedObjectsXmiToAttribute;

    private RemoteChangedRelations _changedRelations;
    /**
     * Filled by addLocallyDeletedRelation, which stores the relation type id unshortened, unlike
     * _changedRelations.
     */
    private RemoteChangedRelations _locallyDeletedRelations;

    /**
     * A set of XMI artifacts as String, that have been successfully checked in.
     */
    private Set<String> _checkedInArtifacts;
    /**
     * A set of XMI artifacts as String, that have successfully been checked out.
     */
    private Set<String> _locallyCheckedOutArtifacts;

    /**
     * XMI artifacts with incoming changes that only have been deleted locally.
     */
    private Set<String> _locallyDeletedIncommingChangeArtifacts;

    /**
     * Creates a new empty UpdateDifference
     */
    public UpdateDifference()
    {
        // Every collection starts empty and is never reassigned, so no getter returns null.
        _changedUuidOldToNew = new HashMap<>();

        _addedObjectsUuid = new HashSet<>();
        _addedObjectsXmiid = new HashSet<>();

        _deletedObjectsXmiid = new HashSet<>();

        _changedObjectsXmiToAttribute = new HashMap<>();

        _changedRelations = new RemoteChangedRelations();
        _locallyDeletedRelations = new RemoteChangedRelations();

        _checkedInArtifacts = new HashSet<>();
        _locallyCheckedOutArtifacts = new HashSet<>();
        _locallyDeletedIncommingChangeArtifacts = new HashSet<>();
    }

    /**
     * adds a uuid to the list of changed uuids<br />
     * if uuid a has changed to b, you have to add this change as addToChangedUUID("a", "b")
     *
     * @param uuid    old value of uuid in previous version of model
     * @param xmiUuid new value of uuid in current version of model
     */
    public void addToChangedUUID( String uuid, String xmiUuid )
    {
        this._changedUuidOldToNew.put( uuid, xmiUuid );
    }

    /**
     * add the given uuid as an added object in the version of the model that the diff is built for
     *
     * @param uuid uuid to be added
     */
    public void addToNewObjects( String uuid )
    {
        this._addedObjectsUuid.add( uuid );
    }

    /**
     * add the given xmiId as object committed in the current version of the model
     *
     * @param xmiId the XMI-id of the current object-version from the server
     */
    public void addToCheckedInObjects( String xmiId )
    {
        this._checkedInArtifacts.add( xmiId );
    }

    /**
     * gets the XMI-ids of all objects that have been created by Update
     *
     * @return collection of XMI-ids of all added objects
     */
    public Set<String> getAddedObjectsXmiid()
    {
        // Returns the live set, so changes made by the caller change this difference.
        return this._addedObjectsXmiid;
    }

    /**
     * add the xmiId of an added object in the current version<br />
     * for every object created by Update in the current version you have to add its xmiId in this way
     *
     * @param xmiId XMI-id of the added object
     */
    public void addAddedObjectsXmiid( String xmiId )
    {
        this._addedObjectsXmiid.add( xmiId );
    }

    /**
     * Registers a changed attribute of a new or modified artifact.
     *
     * @param artifactXmiID
     *              artifact xmi id
     * @param differingAttributPropertyName
     *              attribute name
     * @param remoteValue
     *              value from the remote
     */
    public void addToChangedArtifacts( String artifactXmiID, String differingAttributPropertyName, Object remoteValue )
    {
        // A later value for the same artifact and attribute replaces the earlier one.
        Map<String, Object> collection = this._changedObjectsXmiToAttribute.get( artifactXmiID );

        if ( collection == null )
        {
            collection = new HashMap<>();
            this._changedObjectsXmiToAttribute.put( artifactXmiID, collection );
        }

        collection.put( differingAttributPropertyName, remoteValue );
    }

    /**
     * register removed objects of previous object model version
     *
     * @param xmiId XMi-id of removed / obsolete object
     */
    public void addToRemovedObjects( String xmiId )
    {
        this._deletedObjectsXmiid.add( xmiId );
    }

    /**
     * registers a remotely changed relationship
     *
     * @param ivpoid1        from-side of the relation that was changed
     * @param ivpoid2        to-side of the relation that was changed
     * @param relationTypeId type of the changed relation
     */
    public void addChangedRelation( String ivpoid1, String ivpoid2, String relationTypeId )
    {
        this.addRelation( ivpoid1, ivpoid2, relationTypeId );
    }

    /**
     * registers the relation under its shortened relation name
     *
     * @param ivpoid1        from-side of the relation
     * @param ivpoid2        to-side of the relation
     * @param relationTypeId type of the relation
     */
    private void addRelation( String ivpoid1, String ivpoid2, String relationTypeId )
    {
        // Stored under the shortened name, so lookups in getRemoteChangedRelations must use the
        // shortened form.
        relationTypeId = MDFObjectUtil.shortenName( relationTypeId );

        this._changedRelations.addRelation( ivpoid1, ivpoid2, relationTypeId );
    }

    /**
     * registers a locally deleted relationship
     *
     * @param ivpoid1        from-side of the deleted relation
     * @param ivpoid2        to-side of the deleted relation
     * @param relationTypeId type of the deleted relation
     */
    public void addLocallyDeletedRelation( String ivpoid1, String ivpoid2, String relationTypeId )
    {
        // The type id is kept as given, without the shortening that addRelation applies.
        this._locallyDeletedRelations.addRelation( ivpoid1, ivpoid2, relationTypeId );
    }

    /**
     * gets a Map with key = old UUID and value = changed UUID
     *
     * @return map with key = old UUID and value = changed UUID
     */
    public Map<String, String> getChangedUuidOldToNew()
    {
        // Live map; caller changes go straight into this difference.
        return this._changedUuidOldToNew;
    }

    /**
     * gets a set of the UUIDs of the added objects in the current version of the model
     *
     * @return set of the UUIDs of the added objects
     */
    public Set<String> getAddedObjectsUuid()
    {
        return this._addedObjectsUuid;
    }

    /**
     * return a set of the Ids of objects that have been deleted during an UpdateDatabase, empty if there are none.
     *
     * @return set of the Ids of objects
     */
    public Set<String> getDeletedObjectsXmiid()
    {
        return this._deletedObjectsXmiid;
    }

    /**
     * Returns the ids of all objects, that have been successfully checked in.
     *
     * @return set of the Ids of checked in objects
     */
    public Set<String> getCheckedInObjectsXmiid()
    {
        return this._checkedInArtifacts;
    }

    /**
     * gets a map with the Ids of all changed objects and for each the changed attribute and its current value as map
     *
     * @return map with the Ids of all changed objects
     */
    public Map<String, Map<String, Object>> getChangedObjectsXmiToAttribute()
    {
        return this._changedObjectsXmiToAttribute;

    }

    /**
     * gets all remote relation changes this UpdateDifference holds
     *
     * @return the remotely changed relations
     */
    public RemoteChangedRelations getRemoteChangedRelations()
    {
        return this._changedRelations;
    }

    public RemoteChangedRelations getLocallyDeletedRelations()
    {
        return this._locallyDeletedRelations;
    }


    /**
     * Adds the XMI-id of a locally checked out object to this difference.
     *
     * @param xmiID
     *          the id of the artifact to add to the diff
     */
    public void addLocallyCheckedOut( String xmiID )
    {
        _locallyCheckedOutArtifacts.add( xmiID );
    }

    /**
     * Returns a list of all locally checked out objects.
     *
     * @return a list of all locally CO objects
     */
    public Collection<String> getLocallyCheckouts()
    {
        // Only this getter wraps its set as read-only. The other getters return the live
        // collections.
        return Collections.unmodifiableSet( _locallyCheckedOutArtifacts );
    }

    /**
     * Collects all XMI artifacts with incoming changes that have only been deleted locally.
     *
     * @return set of the XMI-ids of these artifacts
     */
    public Set<String> getLocallyDeletedIncommingChangeArtifacts()
    {
        // Live set; caller changes go straight into this difference.
        return _locallyDeletedIncommingChangeArtifacts;
    }

    /**
     *
     * @see #getLocallyDeletedIncommingChangeArtifacts()
     */
    public void addLocallyDeletedIncommingChangeArtifacts( String locallyDeletedIncommingChangeArtifact )
    {
        _locallyDeletedIncommingChangeArtifacts.add( locallyDeletedIncommingChangeArtifact );
    }
}
