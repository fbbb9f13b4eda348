package ru.jallezo.mdf.ext;

import vellavex.mdf.modification.ModifiableState;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.impl.LockCollection;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MissingArtifactsStates;
import ru.jallezo.mdf.impl.locallychanged.LocallyChangedRelations;

/**
 * The attribute and relation maps are filled only while registering a sub modification, according
 * to their getter descriptions.
 */
public interface IIgnoreCheckInStatesAndLocksResult {
    /**
     * Modified attributes that are not {@link ModifiableState#isCheckedIn()}, but ignored this way We need this while
     * registering sub modification only
     *
     * @return the changeAttributes
     */
    public Map<MDFObjectWrapper, List<IAttributeValue>> getChangeAttributes();

    /**
     * Modified relations that aren't checked it, but are ignored this way. We need this while registering sub
     * modification only
     *
     * @return the changeRelations
     */
    public LocallyChangedRelations getChangeRelations();


    /**
     * States of artefacts that aren't changed but are unchecked, such that they must have been changed recently by
     * another client.
     *
     * @return the missingArtefactsStates
     */
    public MissingArtifactsStates getMissingArtefactsStates();

    /**
     * @return the reusedArtefactSet
     */
    public Set<MDFObjectWrapper> getReusedArtefactSet();

    /**
     * @return the changedUUIDMap
     */
    public Map<String, String> getChangedUUIDMap();

    /**
     * @return the changedXMIIDMap
     */
    public Map<String, String> getChangedXMIIDMap();


    public MDFObjectWrapper getMDFObjectWrapper(String id);

    public boolean isNestedExecution();

    public void validateMissingStates();

    public boolean hasRequiredLocks();

    public Collection<String> getSharedTreeLocks();

    public Collection<String> getTreeLocks();

    public Collection<String> getSharedLocks();

    public Collection<String> getLocks();

    /**
     * Unlike the getters above, these take an outermost package, so the result depends on which
     * package is passed in.
     */
    public Collection<String> getSharedTreeLocksAsLocks(MDFOutermostPackage outermostPackage);

    public Collection<String> getTreeLocksAsLocks(MDFOutermostPackage outermostPackage);


    public LockCollection getLockCollection();

    public MDFOutermostPackage getOutermostPackage();

    public boolean isAboutToBeSharedTreeLockedByCurrentUser(MDFObjectImpl mdfObject);

    public boolean isAboutToBeTreeLockedByCurrentUser(MDFObjectImpl mdfObject);

    public boolean isEmptyLocksAndCheckouts();

    public boolean isEmpty();

    /**
     * @return {@code false} if there are missing elements
     */
    public boolean hasRequiredCheckoutElements();

    public Set<MDFObject> getMissingCheckoutElements();

    /**
     * Names here mix the spellings Artefact and Artifact, so search for both when tracing missing
     * states.
     */
    public Set<MDFObject> putMissingArtefactState(MDFObjectWrapper targetWrapper, ModifiableState relationChangedState);

    public boolean isImplicitlyLocked(String fullyQualifiedLockName);

    public void removeMissingArtifactState(MDFObjectWrapper mdfObjectWrapperFor,
                                           ModifiableState changedState);

    /**
     * The removed and added variants take the same four arguments in the same order. Swapping the
     * source and target wrappers still compiles, so check the argument order. The situation is a
     * plain int code.
     */
    public void putRemovedRelation(MDFObjectWrapper mdfObjectWrapper, String roleName, int situation,
                                   MDFObjectWrapper targetWrapper);

    public void putAddedRelation(MDFObjectWrapper mdfObjectWrapper, String roleName, int situation,
                                 MDFObjectWrapper targetWrapper);
}
