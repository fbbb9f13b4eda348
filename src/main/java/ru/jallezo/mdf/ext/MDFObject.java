package ru.jallezo.mdf.ext;

import vellavex.core.mm.container.MContainer;
import vellavex.mdf.ICloneEnvironment;
import vellavex.mdf.MDFObjectProxyKind;
import vellavex.mm.impl.m2m.rm3.core.IM2MModelElement;

import com.elredor.generalStore.model.ICheckoutable;
import com.elredor.generalStore.model.IPersistable;
import com.elredor.generalStore.model.MDFOwnershipEnum;
import com.elredor.generalStore.utilities.MDFMorphPurposeEnum;
import com.vector.cfg.util.annotations.publishedApi.ChangePolicy;
import com.vector.cfg.util.annotations.publishedApi.KeepSecretFromPublishedApi;
import com.vector.cfg.util.annotations.publishedApi.PublishedApi;
import com.vector.cfg.util.annotations.publishedApi.PublishedField;
import com.vector.cfg.util.annotations.publishedApi.PublishedMethod;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.jmi.model.AttributeKind;
import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * Type-level publication policy. Each member's own annotation decides whether it is published or
 * kept out of the published API.
 */
@PublishedApi(ChangePolicy.ADDITIONS_ALLOWED)
public interface MDFObject extends RefObject, MDFFeatured, IM2MModelElement, ICheckoutable, IPersistable
{

    /**
     * Interface for creation of the next version branch on demand (a.k.a branchOnDemand).
     */
    interface IBranchCreator {

        /**
         * Create a new branch.
         *
         * @param branch Name of the current branch
         * @param version Version of the revision
         * @param autoCommit auto commit flag
         * @return the name of the created branch
         */
        String createBranch(String branch, String version, boolean autoCommit);
    }

    /**
     * Interface for revision id generation for vertical and horizontal versioning (a.k.a autoVersioning)
     * An implementor of this interface should be passed to the mdfMorphToRevisionBranch()
     * method if autoVersioning is required on check in.
     */
    interface IRevisionIncrementor {

        /**
         * Called with the current branch name; the returned string becomes the next revision id
         * for that branch when auto-versioning on check-in.
         */
        String incrementRevision(String branch);
    }

    /**
     * Returns the name of the attribute by which this artifact is composed into its immediate composite.
     *
     * @return the immediate composite attribute name
     */
    @KeepSecretFromPublishedApi
    public String mdfGetImmediateCompositeAttribute();

    /**
     * Returns the relation info of the relation by which this artifact is composed into its immediate
     * composite.
     *
     * @return the immediate composite relation info
     */
    @KeepSecretFromPublishedApi
    public MDFRelationInfo mdfGetImmediateCompositeRelationInfo();

    /**
     * Returns a Set, so an element reachable more than once appears only once.
     */
    @KeepSecretFromPublishedApi
    public Set<MDFObject> mdfGetElementContents();

    /**
     * Name kept with its spelling as declared; implementations and callers must use exactly this
     * identifier.
     */
    @KeepSecretFromPublishedApi
    public boolean mdfContainsInvisbleElementContents();

    /**
     * Reports a count separately from the sets above and below, so callers can get a size without
     * obtaining a set.
     */
    @KeepSecretFromPublishedApi
    public int mdfGetElementContentSize();

    /**
     * Counterpart of mdfGetElementContents limited, by its name, to loaded contents; the two sets
     * need not be equal.
     */
    @KeepSecretFromPublishedApi
    public Set<MDFObject> mdfGetLoadedElementContents();

    /**
     * The wrapper in this package tests removal through refIsRemoved, not through this method.
     */
    @KeepSecretFromPublishedApi
    public boolean mdfIsRemoved();

    /**
     * Returns the readOnlyArtifact flag.
     *
     * @return the readOnlyArtifact flag
     */
    @KeepSecretFromPublishedApi
    public boolean mdfIsReadOnlyArtifact();

    /**
     * Sets the readOnlyArtifact flag.
     *
     * @param aReadOnlyArtifact
     */
    @KeepSecretFromPublishedApi
    public void mdfSetReadOnlyArtifact(boolean aReadOnlyArtifact);

    /**
     * Removes all unnecessary contextual information.
     *
     * @param aConfig
     * @return status of execution
     */
    @KeepSecretFromPublishedApi
    public IStatus mdfCleanContextInformation(MDFCleanConfiguration aConfig);

    /**
     * Deletes all unnecessary contextual information.
     */
    @KeepSecretFromPublishedApi
    public void mdfDeleteReusage();

    /**
     * Deletes all contextual information independent on the workingset.
     */
    @KeepSecretFromPublishedApi
    public void mdfDeleteAll();

    /**
     * Deletes the unit and does necessary arrangements like the reusing of units
     * which are members of child contexts.
     */
    @KeepSecretFromPublishedApi
    public void mdfDeleteInContext();

    /**
     * Removes this element from database!
     */
    @Override
    @Deprecated
    @KeepSecretFromPublishedApi
    public void refDelete();

    /**
     * Two separate checkout queries exist because the in-memory state and the state recorded in
     * the database may differ.
     */
    @KeepSecretFromPublishedApi
    public boolean mdfIsCheckedOut();

    @KeepSecretFromPublishedApi
    public boolean mdfIsCheckedOutInDB();

    /**
     * The clone comes back wrapped in a result whose element type may be any MDFObject subtype,
     * not necessarily this type.
     */
    @KeepSecretFromPublishedApi
    public ICloneResult<? extends MDFObject> mdfClone(ICloneEnvironment aCloneEnvironment);

    /**
     * Returns the feature name holding the name; mdfGetFeatureOfContextNameAttribute is the
     * corresponding query for the context name.
     */
    @KeepSecretFromPublishedApi
    public String mdfGetFeatureOfNameAttribute();

    /**
     * Narrows the RefObject return type to MDFObject. MDFObjectWrapper.getPath walks this chain
     * until it returns null, so the chain must end in null at the root.
     */
    @PublishedMethod
    public MDFObject refImmediateComposite();

    /**
     * Returns the UUID.
     * 
     * @return the UUID
     */
    @KeepSecretFromPublishedApi
    public String mdfGetUUID();

    /**
     * Sets the UUID.
     * 
     * @param aUuid
     */
    @KeepSecretFromPublishedApi
    public void mdfSetUUID(String aUuid);

    /**
     * Returns a newly generated XMI id.
     *
     * @return a newly generated XMI id
     */
    @KeepSecretFromPublishedApi
    public String mdfGenXmiId();

    /**
     * Sets the XMI id.
     * 
     * @param aXmiId
     */
    @KeepSecretFromPublishedApi
    public void mdfSetXmiId(String aXmiId);

    /**
     * Returns <code>true</code> if this artifact may be an element of the given MDFContainer.
     *
     * @param aContainer the container to check
     * @return <code>true</code> if this artifact may be an element of the given MDFContainer
     */
    @KeepSecretFromPublishedApi
    public boolean mdfIsPossibleElementOfMDFContainer(MContainer<?> aContainer);

    /**
     * Returns the MDFContainer of this artifact.
     *
     * @return the MDFContainer of this artifact or <code>null</code>
     */
    @KeepSecretFromPublishedApi
    public MContainer<?> mdfGetMDFContainer();

    /**
     * Returns the MideaObjectContainer of the root of the the given artifact.
     * This method is valid for artifacts without their own MContainer.
     *
     * @return the MideaObjectContainer of the root of the the given artifact
     */
    @KeepSecretFromPublishedApi
    public MContainer<?> mdfGetMDFContainerOfRoot();

    /**
     * Sets the MDFContainer. Behavior is undefined if set to other than packages
     * and models.
     *
     * @param aContainer the MDFContainer to set or <code>null</code> to remove it
     */
    @KeepSecretFromPublishedApi
    public void mdfSetMDFContainer(MContainer<?> aContainer);

    /**
     * Returns <code>true</code> if this artifact has the potential to be a root
     * of an MDFContainer.
     *
     * @return <code>true</code> if this artifact has the potential to be a root
     * of an MDFContainer
     */
    @KeepSecretFromPublishedApi
    public boolean mdfIsPossibleMDFContainerRoot();

    /**
     * Returns <code>true</code> if this artifact currently roots an MDFContainer.
     *
     * @return <code>true</code> if this artifact currently roots an MDFContainer
     */
    @KeepSecretFromPublishedApi
    public boolean mdfIsMDFContainerRoot();

    /**
     * Gets the uuid of the MDFType of this artifact.
     * 
     * @return the type uuid
     */
    @KeepSecretFromPublishedApi
    public String mdfGetTypeUUID();

    /**
     * Gets the current version id of this artifact.
     *
     * @return the current version id of this artifact
     */
    @KeepSecretFromPublishedApi
    public String mdfGetVersionID();

    /**
     * Returns the reusage uuid of this artifact.
     * 
     * @return the reusage uuid of this artifact
     */
    @KeepSecretFromPublishedApi
    public String mdfGetReusageUUID();

    /**
     * Returns the branch of this artifact.
     * 
     * @return the branch of this artifact
     */
    @KeepSecretFromPublishedApi
    public String mdfGetBranch();

    /**
     * Gets the revision of this artifact.
     *
     * @return the revision of this artifact
     */
    @PublishedMethod
    public String mdfGetRevision();

    /**
     * Gets the clear text name of the branch of this artifact.
     *
     * @return the more or less clear text name of the branch of this artifact
     */
    @PublishedMethod
    public String mdfGetBranchDisplayName();

    /**
     * Resets the current and future branch and revision ids of this artifact.
     *
     * @param aRevisionIncrementor
     * @param aDefaultRevision
     * @param aAutoCommit
     * @param aUseTypeFilter
     */
    @KeepSecretFromPublishedApi
    public void mdfMorphToRevisionBranch(IRevisionIncrementor aRevisionIncrementor, String aDefaultRevision,
            boolean aAutoCommit, boolean aUseTypeFilter);

    /**
     * Resets the current and future branch and revision ids of this artifact for
     * the given purpose.
     *
     * @param aRevisionIncrementor
     * @param aDefaultRevision
     * @param aAutoCommit
     * @param aUseTypeFilter
     * @param aPurpose
     */
    @KeepSecretFromPublishedApi
    public void mdfMorphToRevisionBranch(IRevisionIncrementor aRevisionIncrementor, String aDefaultRevision,
            boolean aAutoCommit, boolean aUseTypeFilter, MDFMorphPurposeEnum aPurpose);

    /**
     * Returns read-only unit with given qualified name. If the unit doesn't exist
     * <code>null</code> is returned.
     * 
     * @param aQualifiedUnitName qualified unit name
     * @return the unit or <code>null</code>
     */
    @KeepSecretFromPublishedApi
    public String mdfGetUnit(String aQualifiedUnitName);
    
    /**
     * Checks if the unit with the given qualified name exists.
     * 
     * @param aQualifiedUnitName qualified unit name
     * @return <code>true</code> if the unit exists
     */
    @KeepSecretFromPublishedApi
    public boolean mdfHasUnit(String aQualifiedUnitName);

    /**
     * Sets the name uniqueness suffix.
     *
     * @param aNameUniquenessSuffix the uniqueness suffix
     */
    @KeepSecretFromPublishedApi
    public void setNameUniquenessSuffix(String aNameUniquenessSuffix);

    /**
     * Sets the name uniqueness suffix.
     *
     * @param aNameUniquenessSuffix the uniqueness suffix
     */
    @KeepSecretFromPublishedApi
    public void mdfSetNameUniquenessSuffix(String aNameUniquenessSuffix);

    @KeepSecretFromPublishedApi
    public void logArtifactReusedOnReplace();

    /**
     * Interface members are implicitly public, so omitting the modifier here and below changes
     * nothing.
     */
    @KeepSecretFromPublishedApi
    MDFObjectProxyKind mdfGetMDFObjectProxyKind();

    /**
     * Gets the personal working directory
     * 
     * @return personal working directory or null
     * @deprecated use {@link #getNameUniquenessSuffix()} instead
     */
    @Deprecated
    @KeepSecretFromPublishedApi
    public String mdfGetPersonalWorkingDirectory();

    /**
     * Gets the personal working directory
     * 
     * @return personal working directory or null
     * @deprecated use {@link #getNameUniquenessSuffix()} instead
     */
    @Deprecated
    @KeepSecretFromPublishedApi
    public String getPersonalWorkingDirectory();

    /**
     * @deprecated use {@link #setNameUniquenessSuffix(String)} instead
     */
    @Deprecated
    @KeepSecretFromPublishedApi
    public void mdfSetPersonalWorkingDirectory(String aPathToAWorkingDir);

    /**
     * @deprecated use {@link #setNameUniquenessSuffix(String)} instead
     */
    @Deprecated
    @KeepSecretFromPublishedApi
    public void setPersonalWorkingDirectory(String aPathToAWorkingDir);

    /**
     * Gets the global working directory
     * 
     * @return global working directory or null
     * @deprecated use {@link #getNameUniquenessSuffix()} instead
     */
    @Deprecated
    @KeepSecretFromPublishedApi
    public String mdfGetGlobalWorkingDirectory();

    /**
     * Gets the global working directory
     * 
     * @return global working directory or null
     * @deprecated use {@link #getNameUniquenessSuffix()} instead
     */
    @Deprecated
    @KeepSecretFromPublishedApi
    public String getGlobalWorkingDirectory();

    /**
     * @deprecated use {@link #setNameUniquenessSuffix(String)} instead
     */
    @KeepSecretFromPublishedApi
    @Deprecated
    public void mdfSetGlobalWorkingDirectory(String aPathToAWorkingDir);

    /**
     * @deprecated use {@link #setNameUniquenessSuffix(String)} instead
     */
    @KeepSecretFromPublishedApi
    @Deprecated
    public void setGlobalWorkingDirectory(String aPathToAWorkingDir);

    /**
     * Gets the raw name uniqueness suffix (i.e. without a separator). Can be used
     * to extract the suffix stored in the corresponding feature.
     * 
     * @return name uniqueness suffix
     */
    @KeepSecretFromPublishedApi
    public String getNameUniquenessSuffix();

    /**
     * @see #getNameUniquenessSuffix()
     */
    @KeepSecretFromPublishedApi
    public String mdfGetNameUniquenessSuffix();

    /**
     * @see #getNameUniquenessSuffix()
     */
    @PublishedField
    public static final String NAME_UNIQUENESS_SUFFIX = "nameUniquenessSuffix";

    /**
     * Gets the attribute kind of the given feature.
     * 
     * @param aFeatureName the mdf feature name
     * @return the attribute kind or <code>null</code> if the feature is no
     * MDFAttribute
     */
    @KeepSecretFromPublishedApi
    public AttributeKind mdfGetAttributeKind(String aFeatureName);

    /**
     * @deprecated use {@link #NAME_UNIQUENESS_SUFFIX} instead
     */
    @Deprecated
    @PublishedField
    public static final String PERSONAL_WORKING_DIRECTORY = "personalWorkingDirectory";

    /**
     * @deprecated use {@link #NAME_UNIQUENESS_SUFFIX} instead
     */
    @Deprecated
    @PublishedField
    public static final String GLOBAL_WORKING_DIRECTORY = "globalWorkingDirectory";

    /**
     * Gets a set with all type of relationship names.
     * 
     * @return a set with all type of relationship names
     */
    @KeepSecretFromPublishedApi
    public Set<String> mdfGetTypeOfRelationNames();
    
    /**
     * Gets a set with all type of relationship names that are context sensitive.
     * 
     * @return a set with all type of relationship names that are context sensitive
     */
    @KeepSecretFromPublishedApi
    public Set<String> mdfGetContextSensitiveRelationNames();

    /**
     * Gets a set with all opposite of type of relationship names.
     * 
     * @return a set with all opposite of type of relationship names
     */
    @KeepSecretFromPublishedApi
    public Set<String> mdfGetOppositeTypeOfRelationNames();

    /**
     * Gets a set with all opposite of type of and role relationship names.
     * 
     * @return a set with all opposite of type of and role relationship names
     */
    @KeepSecretFromPublishedApi
    public Set<String> mdfGetOppositeTypeOfAndRoleRelationNames();

    /**
     * Gets the synthetic artifact IsModelRoot (an artifact needs an unique type as
     * model root).
     *
     * @return The value of the synthetic artifact IsModelRoot
     */
    @KeepSecretFromPublishedApi
    public boolean mdfIsModelRoot();

    /**
     * Gets the synthetic artifact IsReuseable.
     *
     * @return The value of the synthetic artifact isReuseable
     */
    @KeepSecretFromPublishedApi
    public boolean mdfIsReuseable();

    /**
     * Gets all MDFReuseUnit on the boundary of this artifact.
     * 
     * @return the collection of MDFReuseUnit
     */
    @KeepSecretFromPublishedApi
    public Collection<MDFReuseUnit> mdfGetBoundaryOfReuseUnits();

    /**
     * Gets all MDFReuseUnit of the core of this artifact.
     * 
     * @return the collection of MDFReuseUnit
     */
    @KeepSecretFromPublishedApi
    public Collection<MDFReuseUnit> mdfGetCoreOfReuseUnits();

    /**
     * The scope predicates below are independent boolean queries; none is documented as implying
     * another.
     */
    @KeepSecretFromPublishedApi
    public boolean mdfIsUpdateableRevision();

    @KeepSecretFromPublishedApi
    public boolean mdfIsInScope();

    @KeepSecretFromPublishedApi
    public boolean mdfIsInScopeBoundary();

    @KeepSecretFromPublishedApi
    public boolean mdfIsOutOfScopeNavigable();

    /**
     * Return a reference iterator for all references with the given kind.
     * 
     * @param aReferenceIteratorKind the iterator kind
     * @return the iterator
     * @see MDFReferenceIteratorKind
     * @see MDFReference
     */
    @KeepSecretFromPublishedApi
    public Iterator<MDFReference> mdfCreateReferenceIterator(MDFReferenceIteratorKind aReferenceIteratorKind);

    /**
     * Return a reference iterator for all references with the given kinds.
     * 
     * @param aReferenceIteratorKinds the iterator kinds
     * @return the iterator
     * @see MDFReferenceIteratorKind
     * @see MDFReference
     */
    @KeepSecretFromPublishedApi
    public Iterator<MDFReference> mdfCreateReferenceIterator(EnumSet<MDFReferenceIteratorKind> aReferenceIteratorKinds);

    /**
     * Return a reference iterator for all references with the given kind.
     * 
     * @param aReferenceIteratorKind the iterator kind
     * @param aCheckIfRelationIsVisible whether to check if the returned relation
     * is really "visible in context"
     * @return the iterator
     * @see MDFReferenceIteratorKind
     * @see MDFReference
     * @see MDFRelationInfo#isVisibleInContext()
     */
    @KeepSecretFromPublishedApi
    public Iterator<MDFReference> mdfCreateReferenceIterator(MDFReferenceIteratorKind aReferenceIteratorKind,
            boolean aCheckIfRelationIsVisible);

    /**
     * Return a reference iterator for all references with the given kinds.
     * 
     * @param aReferenceIteratorKinds the iterator kinds
     * @param aCheckIfRelationIsVisible whether to check if the returned relation
     * is really "visible in context"
     * @return the iterator
     * @see MDFReferenceIteratorKind
     * @see MDFReference
     * @see MDFRelationInfo#isVisibleInContext()
     */
    @KeepSecretFromPublishedApi
    public Iterator<MDFReference> mdfCreateReferenceIterator(EnumSet<MDFReferenceIteratorKind> aReferenceIteratorKinds,
            boolean aCheckIfRelationIsVisible);

    /**
     * Informs all objects in hierarchy of aRoot, if aRoot in or out of scope.
     *
     * @param aRoot the root of the hierarchy
     */
    @KeepSecretFromPublishedApi
    public void checkForReuseInHierarchy(MDFObject aRoot);

    /**
     * Gets the names of the relations that are synchronization context only.
     *
     * @return the relation names
     */
    @KeepSecretFromPublishedApi
    public Set<String> mdfGetSyncContextOnlyRelations();

    /**
     * Gets the names of the opposite relations that are synchronization context only.
     *
     * @return the relation names
     */
    @KeepSecretFromPublishedApi
    public Set<String> mdfGetSyncContextOnlyRelationsOtherSide();

    /**
     * Checks if this feature is an auto value feature.
     * 
     * @param aFeatureName
     * @return <code>true</code> if the feature is an auto value feature
     */
    @KeepSecretFromPublishedApi
    public boolean mdfIsAutoValueFeature(String aFeatureName);

    /**
     * Checks if this composite artifact has any children.
     */
    @KeepSecretFromPublishedApi
    public boolean mdfHasChildren();

    /**
     * Checks if this composite artifact has any children of the given relation .
     */
    @KeepSecretFromPublishedApi
    public boolean mdfHasChildren(String aRelationName);

    /**
     * Returns relation names as a Set, so each name appears at most once.
     */
    @KeepSecretFromPublishedApi
    public Set<String> mdfGetRequiresSharedLockRelations();

    /**
     * Capability check that mdfSetContextFreezingPoint refers to, alongside the current-state
     * query below.
     */
    @KeepSecretFromPublishedApi
    public boolean mdfCanBeContextFreezingPoint();

    /**
     * Current state, as opposed to mdfCanBeContextFreezingPoint, which only tells whether the
     * state is possible.
     */
    @KeepSecretFromPublishedApi
    public boolean mdfIsContextFreezingPoint();

    /**
     * Sets context freezing point.
     * 
     * @param aValue value to set <code>true</code> or <code>false</code>
     * @see #mdfCanBeContextFreezingPoint()
     * @see #mdfIsContextFreezingPoint()
     */
    @KeepSecretFromPublishedApi
    public void mdfSetContextFreezingPoint(boolean aValue);

    /**
     * Is a composite context freeze point imposing (implicit and explicit).
     * 
     * @param aAttr attribute name.
     * @return True if the given attribute is composite context freeze point
     * imposing, else false.
     */
    @KeepSecretFromPublishedApi
    public boolean mdfIsContextFreezingPointAttribute(String aAttr);

    /**
     * Returns the MDFClass instance representing this instance's type.
     * 
     * @return the MDFClass instance representing this instance's type
     */
    @KeepSecretFromPublishedApi
    public MDFClass mdfGetClass();
    
    /**
     * Context-name counterpart of mdfGetFeatureOfNameAttribute.
     */
    @KeepSecretFromPublishedApi
    public String mdfGetFeatureOfContextNameAttribute();
    
    @KeepSecretFromPublishedApi
    public String mdfGetContextName();

    /**
     * Returns the name of this artifact.
     * 
     * @return the name of this artifact
     */
    @PublishedMethod
    public String mdfGetName();
    
    /**
     * Checks if this artifact may be changed according to it's ownership data.
     * 
     * See {@link #getOwnershipRecursive()}
     * 
     * @return <code>true</code> if this artifact may be changed according to ownership data
     */
    @KeepSecretFromPublishedApi
    public boolean mdfArtifactIsChangeableBecauseOfOwnership();
    
    /**
     * Checks if the value of the attribute named {@code aFeatureName} may be changed according to it's
     * ownership data.
     * 
     * See {@link #getOwnershipRecursive()}
     * 
     * @return <code>true</code> if the attribute may be changed according to ownership data
     */
    @KeepSecretFromPublishedApi
    boolean mdfArtifactIsChangeableBecauseOfOwnership(String aFeatureName);

    /**
     * Ownership stored on this artifact itself; getOwnershipRecursive derives the effective value
     * from the nearest composite that defines one.
     */
    @KeepSecretFromPublishedApi
    public MDFOwnershipEnum mdfGetArtifactOwnership();

    /**
     * Searches the nearest architecture element which sets ownership attribute and returns it.
     * 
     * @return The nearest architecture element which sets ownership attribute
     * @see #getOwnershipRecursive()
     */
    @KeepSecretFromPublishedApi
    public MDFObject getOwnershipDefiningArtifact();

    /**
     * Checks if the artifact is in ownership scope.
     * 
     * See {@link #getOwnershipRecursive()}
     * 
     * @return true if artifact is in ownership scope, otherwise false
     */
    @KeepSecretFromPublishedApi
    boolean isInOwnershipScope();

    /**
     * Collects ownership from the nearest artifact, that defines
     * {@link #mdfGetArtifactOwnership()}, to the element from the incoming "composite"
     * hierarchy.
     * 
     * @return Ownership of the element derived from the nearest composite element.
     * @see #mdfGetArtifactOwnership()
     */
    @KeepSecretFromPublishedApi
    public MDFOwnershipEnum getOwnershipRecursive();

    /**
     * Has no return value, so any result reaches the caller only through the supplied map.
     */
    @KeepSecretFromPublishedApi
    public void mdfGetAttributes(Map<String, String> aMap);

    /**
     * Returns an MDFObject rather than a wrapper or identifier, so the caller receives the
     * artifact itself.
     */
    @KeepSecretFromPublishedApi
    public MDFObject getVersionedArtifact();

    /**
     * Checks if the unit is the newest revision.
     * 
     * @return true if the unit is newest revision
     */
    @KeepSecretFromPublishedApi
    public boolean mdfIsNewestRevision();

    /**
     * Tests if the given unit is marked as changed.
     * 
     * @param aUnit the unit to test
     * @return true if the unit is marked as changed
     */
    @KeepSecretFromPublishedApi
    public boolean mdfIsMarkedAsChanged(String aUnit);

    /**
     * Markers are keyed by unit and marker name; the same marker name under another unit is a
     * separate value.
     */
    @KeepSecretFromPublishedApi
    void mdfSetMarkerAttributeValue(String aUnit, String aMarkerName, boolean aValue);

    /**
     * Reads the flag written by mdfSetMarkerAttributeValue for the same unit and marker name.
     */
    @KeepSecretFromPublishedApi
    public boolean mdfGetMarkerAttributeValue(String aUnit, String aMarkerName);

    @KeepSecretFromPublishedApi
    String mdfGetQualifiedType();

    /**
     * Clears markers for one unit only; markers of other units are untouched.
     */
    @KeepSecretFromPublishedApi
    public void mdfResetAllMarkerAttributes(String aUnit);

    @KeepSecretFromPublishedApi
    Object mdfGetInitialValue(String aFeatureName);

    /**
     * Distinguishes an unset feature from one set to a value; mdfGetValueIfSet returns null in
     * both the unset case and when the set value is null.
     */
    @KeepSecretFromPublishedApi
    public boolean mdfHasValueSet(String aFeatureName);

    /**
     * Is the value of the given persisted feature allowed to be not set.
     * 
     * @return true if a feature value is no required to be set.
     */
    @KeepSecretFromPublishedApi
    public boolean mdfCanValueBeNotSet(String aFeatureName);

    /**
     * If the feature value is set, then return its value. If the feature value is
     * not set, then return null.
     * 
     * @param aFeatureName
     * @return The feature value or null if the feature value is unset.
     */
    @KeepSecretFromPublishedApi
    public Object mdfGetValueIfSet(String aFeatureName);

    /**
     * Typed overload of mdfGetValueIfSet; the caller's class argument fixes the result type, so no
     * cast is needed at the call site.
     */
    @KeepSecretFromPublishedApi
    public <T> T mdfGetValueIfSet(String aFeatureName, Class<? extends T> aExpectedType);

    @KeepSecretFromPublishedApi
    public boolean mdfIsRecreatedLocally();
    
    /**
     * Returns the linked value of the given attribute, creating and linking a
     * target object if none is linked yet.
     * 
     * @return Linked target object or newly created and linked target object.
     */
    @KeepSecretFromPublishedApi
    public MDFObject mdfGetLinkedValue(String aAttribute);
    
    /**
     * @return a stream of all children of this MDFObject.
     */
    @KeepSecretFromPublishedApi
    public Stream<MDFObject> children();
    
    /**
     * @return a stream of all objects in the subtree of this MDFObject.
     */
    @KeepSecretFromPublishedApi
    public Stream<MDFObject> subtree();
    
    /**
     * @return Stream of the path to root of this element.
     */
    @KeepSecretFromPublishedApi
    public Stream<MDFObject> pathToRoot();
}
