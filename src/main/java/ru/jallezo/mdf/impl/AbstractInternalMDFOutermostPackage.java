/*
 * Implements IInternalMDFOutermostPackage entirely with fixed default results and keeps no state.
 * Each query returns null, false or 0, each setter, register and add method ignores its arguments,
 * and each remove or deregister method does nothing. Because nothing is stored, no call affects a
 * later one, and callers need no particular order of calls. Only three methods do anything beyond
 * this: runWithStates and runWithTemporaryEnabledAuthority run their callable directly on the
 * calling thread, and execWithTemporaryEnabledAuthority returns a non-null scope object whose
 * close does nothing. The class is not declared abstract, so it can be instantiated directly or
 * subclassed to override just the members a caller needs.
 */
package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.IModelChangeVisitor;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.IMDFBridgeConfiguration;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.creation.IMDFObjectCreator;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.mdfdeltamodel.ErrorRelevantArtifacts;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.concurrent.ICallable;

import com.elredor.generalStore.model.IModelBridge;
import com.elredor.generalStore.model.IPersistable;
import com.elredor.generalStore.model.MDFIncorrectSerializationException;
import com.elredor.generalStore.model.MDFStructureInfo;
import com.elredor.generalStore.model.authority.IAuthorityProvider;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TooManyListenersException;
import java.util.concurrent.Callable;

import javax.jmi.reflect.DirectionEnum;
import javax.jmi.reflect.RefAssociation;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;
import javax.jmi.reflect.RefStruct;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.IAccessFilterProvider;
import ru.jallezo.mdf.ext.IExecutionWithIgnoreCheckInStatesAndLocks;
import ru.jallezo.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.jallezo.mdf.ext.ISerializedModelInfoChecker;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFContainerKnowledge;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFVolatileMap;
import ru.jallezo.mdf.ext.MarkerAttributeTag;
import ru.jallezo.mdf.ext.event.IFlagChangeListener;
import ru.jallezo.mdf.ext.event.IMDFBranchChangedListener;
import ru.jallezo.mdf.ext.event.IMDFContextMappingChangedListener;
import ru.jallezo.mdf.ext.event.IMDFInvalidUndoRedoActionListener;
import ru.jallezo.mdf.ext.event.IMDFOperationStartedFinishedListener;
import ru.jallezo.mdf.ext.event.IMDFRefusedActionListener;
import ru.jallezo.mdf.ext.event.MDFFeatureListener;
import ru.jallezo.mdf.ext.event.MDFSyncContextOnlyListener;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.undo.MDFUndoableAction;
import ru.jallezo.mdf.ext.xmi.XMIReader;
import ru.jallezo.mdf.ext.xmi.XMIWriter;
import ru.jallezo.mdf.ownership.IDetailedOwnershipEvaluator;

import vi.status.nodsl.base.IResultStatus;

/**
 * Declares no fields, so subclasses that override a getter must also override the matching setter
 * to keep a value between calls.
 */
public class AbstractInternalMDFOutermostPackage implements IInternalMDFOutermostPackage {

	/**
	 * Returns null, as does every other method here that returns
	 * MDFOutermostPackageImpl.MDFAutoCloseable except execWithTemporaryEnabledAuthority. A caller
	 * that calls close() directly on the result gets a NullPointerException.
	 */
	@Override
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithAuthorityManagementEnabled() {
		return null;
	}

	@Override
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithAuthorityManagementDisabledForAllThreads() {
		return null;
	}

	@Override
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithRightsManagementInitiallyEnabled() {
		return null;
	}

	/**
	 * The flag is discarded. For example, setRightsManagementInitiallyEnabled(true) followed by
	 * isRightsManagementInitiallyEnabled() still returns false.
	 */
	@Override
	public void setRightsManagementInitiallyEnabled(
			boolean isRightsManagementInitiallyEnabled) {

	}

	@Override
	public boolean isRightsManagementInitiallyEnabled() {
		return false;
	}

	/**
	 * The prefix is not kept, and generateXmiId and generateTemporaryXmiId return null whatever
	 * prefix was passed here.
	 */
	@Override
	public void setNewXmiidPrefix(String prefix) {

	}

	/**
	 * All three mdfImmediateCheckStructuredTypeOf overloads return null, whether they take no
	 * argument, a boolean or an ErrorRelevantArtifacts. No check result or status object is
	 * produced.
	 */
	@Override
	public IResultStatus<MDFStructureInfo> mdfImmediateCheckStructuredTypeOf(
			boolean resetArtifacts) {
		return null;
	}

	/**
	 * Reusable and reused container lookups return null rather than an empty collection, so a
	 * caller that iterates the result without a null check gets a NullPointerException.
	 */
	@Override
	public Collection<MContainerType<?>> getReusableContainer() {
		return null;
	}

	/**
	 * Adding does not register anything, so getReusableContainerByUUID returns null even for the
	 * UUID of a container passed here.
	 */
	@Override
	public void addReusableContainer(
			MContainerType<?> containerType) {

	}

	@Override
	public void removeReusableContainer(
			MContainerType<?> containerType) {

	}

	@Override
	public MContainerType<?> getReusableContainerByUUID(String uuid) {
		return null;
	}

	@Override
	public void addReusedContainer(MContainerInstance<?> containerInstancee) {

	}

	@Override
	public void removeReusedContainer(
			MContainerInstance<?> containerInstancee) {

	}

	@Override
	public MContainerInstance<?> getReusedContainerByUUID(
			String uuid) {
		return null;
	}

	@Override
	public Collection<MContainerInstance<?>> getReusedContainers() {
		return null;
	}

	/**
	 * Stays false even after setResuableContainerSupport(true), because that setter discards its
	 * argument.
	 */
	@Override
	public boolean hasReusableContainerSupport() {
		return false;
	}

	@Override
	public void setResuableContainerSupport(boolean enable) {

	}

	/**
	 * No object is created for any interface class, and getMDFObjectCreator also returns null, so
	 * there is no other creation path here.
	 */
	@Override
	public MDFObject create(Class<?> interfaceClass) {
		return null;
	}

	@Override
	public IMDFObjectCreator getMDFObjectCreator() {
		return null;
	}

	@Override
	public MDFBaseObject getMetaObject(Class<?> interfaceClass) {
		return null;
	}

	@Override
	public MDFClass getMetaObjectProxyFromInterface(
			Class<? extends MDFObject> mdfInterface) {
		return null;
	}

	@Override
	public Class<? extends MDFObject> getInterfaceClassForMetaObjectProxyClass(
			Class<? extends RefClass> metaObjectProxyClass) {
		return null;
	}

	@Override
	public RefObject getMofMetaObject(Class<?> cls) {
		return null;
	}

	/**
	 * Returns null rather than an empty set. Because addRoot and removeRoot are no-ops, getRoot
	 * and getRoots never reflect roots added through this object.
	 */
	@Override
	public Set<MDFObject> getRoots() {
		return null;
	}

	@Override
	public MDFObject getRoot() {
		return null;
	}

	/**
	 * The policy is ignored, so getEventPolicy returns null even right after a policy has been set
	 * here.
	 */
	@Override
	public void setEventPolicy(MDFOutermostPackage.EVENT_POLICY policy) {

	}

	@Override
	public MDFOutermostPackage.EVENT_POLICY getEventPolicy() {
		return null;
	}

	/**
	 * Declares TooManyListenersException but never throws it. No manager is kept, so
	 * getUndoManager stays null and isValidUndoManagerAvailable stays false.
	 */
	@Override
	public void addUndoManager(MDFUndoManager um)
			throws TooManyListenersException {

	}

	@Override
	public void removeUndoManager(MDFUndoManager um) {

	}

	/**
	 * Every XMI reader and writer accessor returns null, whatever version string is given.
	 * clearXmiReaderWriter therefore has nothing to clear.
	 */
	@Override
	public XMIReader getXMIReader(String xmiVersion) {
		return null;
	}

	@Override
	public XMI11ReaderSAX2 getXMIReader() {
		return null;
	}

	@Override
	public XMI11WriterSAX2 getXMIWriter() {
		return null;
	}

	@Override
	public void clearXmiReaderWriter() {

	}

	/**
	 * Element lookups by UUID or XMI id return null for any key, including the getReusesByUUID
	 * overloads and the set-returning getElementsByUUID and getElementsByXMIID.
	 */
	@Override
	public MDFObject getElementByUUID(String uuid) {
		return null;
	}

	@Override
	public Set<MDFObject> getReusesByUUID(String rootVersionUUID) {
		return null;
	}

	@Override
	public Set<MDFObject> getReusesByUUID(String rootVersionUUID,
			String versionUUID) {
		return null;
	}

	@Override
	public MDFObject getElementByXmiId(String id) {
		return null;
	}

	/**
	 * The id-to-object maps are null rather than empty maps, so calling get or size on them
	 * directly throws a NullPointerException.
	 */
	@Override
	public Map<String, MDFObject> getXMIID2MDFObject() {
		return null;
	}

	@Override
	public Map<String, MDFObject> getLoadedXMIID2MDFObject() {
		return null;
	}

	@Override
	public Map<String, MDFObject> getUUID2MDFObject() {
		return null;
	}

	/**
	 * Size and count queries report 0. getLoadedObjectsCount and getAllObjectsCount behave the
	 * same way.
	 */
	@Override
	public int getEstimatedSizeOfModel() {
		return 0;
	}

	@Override
	public Map<String, MDFObject> getLoadedUUID2MDFObject() {
		return null;
	}

	@Override
	public XMIWriter getXMIWriter(String xmiVersion) {
		return null;
	}

	/**
	 * Listener registration methods keep nothing, so no listener passed here is ever notified.
	 * Each hasMDF...Listener query returns false even for a listener that was just added.
	 */
	@Override
	public void addMDFFeatureListener(MDFFeatureListener listener) {

	}

	@Override
	public void removeMDFFeatureListener(MDFFeatureListener listener) {

	}

	/**
	 * Enum literals are not resolved. forName and the deprecated forNameOld both return null for
	 * any enum and literal name.
	 */
	@Override
	public RefEnum forName(String enumName, String literalName) {
		return null;
	}

	@Override
	@Deprecated
	public RefEnum forNameOld(String enumName, String literalName) {
		return null;
	}

	@Override
	public MDFObject replaceObject(MDFObject obj, Class<?> base, Class<?> destination) {
		return null;
	}

	@Override
	public void setMetaModel(MDFOutermostPackage metaModel) {

	}

	@Override
	public MDFOutermostPackage getMetaModel() {
		return null;
	}

	/**
	 * Each deprecated getMofMetaObject overload returns null, whether it takes one to seven name
	 * parts or an array of names.
	 */
	@Override
	@Deprecated
	public RefObject getMofMetaObject(String namePart1) {
		return null;
	}

	@Override
	@Deprecated
	public RefObject getMofMetaObject(String namePart1, String namePart2) {
		return null;
	}

	@Override
	@Deprecated
	public RefObject getMofMetaObject(String namePart1, String namePart2,
			String namePart3) {
		return null;
	}

	@Override
	@Deprecated
	public RefObject getMofMetaObject(String namePart1, String namePart2,
			String namePart3, String namePart4) {
		return null;
	}

	@Override
	@Deprecated
	public RefObject getMofMetaObject(String namePart1, String namePart2,
			String namePart3, String namePart4, String namePart5) {
		return null;
	}

	@Override
	@Deprecated
	public RefObject getMofMetaObject(String namePart1, String namePart2,
			String namePart3, String namePart4, String namePart5, String namePart6) {
		return null;
	}

	@Override
	@Deprecated
	public RefObject getMofMetaObject(String namePart1, String namePart2,
			String namePart3, String namePart4, String namePart5, String namePart6, String namePart7) {
		return null;
	}

	@Override
	@Deprecated
	public RefObject getMofMetaObject(String[] names) {
		return null;
	}

	@Override
	public void setModelAndVersionName(MDFOutermostPackage theOutermostPackage) {

	}

	@Override
	public String refNLSName(String theName, String theOrgName) {
		return null;
	}

	@Override
	public String generateTemporaryXmiId() {
		return null;
	}

	/**
	 * The bridge passed to setBridge is discarded, so this generic getter returns null for any
	 * type arguments.
	 */
	@Override
	public <T_Object, T_Attribute, T_Relation> IMDFModelBridge<T_Object, T_Attribute, T_Relation> getBridge() {
		return null;
	}

	@Override
	public <T_Object, T_Attribute, T_Relation> void setBridge(
			IMDFModelBridge<T_Object, T_Attribute, T_Relation> theBridge) {

	}

	@Override
	public boolean isCheckAccess() {
		return false;
	}

	/**
	 * getDB returns null, and setDatabase ignores its argument, so no model access object is ever
	 * available here.
	 */
	@Override
	public IMDFModelAccess<?, ?> getDB() {
		return null;
	}

	@Override
	public void setDatabase(IMDFModelAccess<?, ?> theDatabase) {

	}

	@Override
	public MDFVolatileMap getVolatileAttributeMap(String theAttributeName) {
		return null;
	}

	@Override
	public boolean isRightsManagementActive() {
		return false;
	}

	/**
	 * Container knowledge is neither looked up nor created. mdfCreateMDFContainerKnowledge also
	 * returns null, so a create call followed by a get call with the same name yields null twice.
	 */
	@Override
	public MDFContainerKnowledge mdfGetMDFContainerKnowledge(
			String containerName) {
		return null;
	}

	@Override
	public MDFContainerKnowledge mdfCreateMDFContainerKnowledge(
			String containerName) {
		return null;
	}

	@Override
	public boolean isSyncContainers() {
		return false;
	}

	/**
	 * The visitor is not recorded under its purpose, so getDelta returns null even when asked for
	 * the purpose just registered.
	 */
	@Override
	public void registerDelta(String purpose,
			IModelChangeVisitor<Object> modelChangeVisitor,
			boolean ensureTransactionMembership) {

	}

	@Override
	public void deregisterDelta(String purpose,
			boolean ensureTransactionMembership) {

	}

	@Override
	public IModelChangeVisitor<Object> getDelta(String purpose) {
		return null;
	}

	@Override
	public void registerFlagChangeListener(IFlagChangeListener listener) {

	}

	@Override
	public void deregisterFlagChangeListener(IFlagChangeListener listener) {

	}

	/**
	 * Returns null without calling the callable, so the work it contains does not run. The
	 * ICallable overload below behaves the same way.
	 */
	@Override
	public <T> T runTransactional(Callable<T> callable,
			IAdaptable triggeringEntity) throws Exception {
		return null;
	}

	@Override
	public <T_Result, T_Exception extends Exception> T_Result runTransactional(
			ICallable<T_Result, T_Exception> callable,
			IAdaptable triggeringEntity) throws T_Exception {
		return null;
	}

	/**
	 * Ignores runStates and callableParameters and calls the callable exactly once on the current
	 * thread. Its result is returned and any exception it throws reaches the caller unchanged. A
	 * null callable causes a NullPointerException.
	 */
	@Override
	public <T> T runWithStates(Callable<T> callable, List<RunStates> runStates,
			Map<RunStates, Object> callableParameters) throws Exception {
		return callable.call();
	}

	@Override
	public void addMDFRefusedActionListener(IMDFRefusedActionListener listener) {

	}

	@Override
	public void removeMDFRefusedActionListener(
			IMDFRefusedActionListener listener) {

	}

	@Override
	public boolean hasMDFRefusedActionListener(
			IMDFRefusedActionListener listener) {
		return false;
	}

	@Override
	public void addMDFInvalidUndoRedoActionListener(
			IMDFInvalidUndoRedoActionListener listener) {

	}

	@Override
	public void removeMDFInvalidUndoRedoActionListener(
			IMDFInvalidUndoRedoActionListener listener) {

	}

	@Override
	public boolean hasMDFInvalidUndoRedoActionListener(
			IMDFInvalidUndoRedoActionListener listener) {
		return false;
	}

	@Override
	public void addMDFBranchChangedListener(IMDFBranchChangedListener listener) {

	}

	@Override
	public void removeMDFBranchChangedListener(
			IMDFBranchChangedListener listener) {

	}

	@Override
	public boolean hasMDFBranchChangedListener(
			IMDFBranchChangedListener listener) {
		return false;
	}

	/**
	 * The branch map is not stored. getBranchesUuid2NameMap returns null and getBranchName returns
	 * null for any UUID, including one passed to addBranchUuid2Name.
	 */
	@Override
	public void setBranchesUuid2NameMap(Map<String, String> variants) {

	}

	@Override
	public void addBranchUuid2Name(String uuid, String name) {

	}

	@Override
	public void removeBranchUuid2Name(String uuid) {

	}

	@Override
	public Map<String, String> getBranchesUuid2NameMap() {
		return null;
	}

	@Override
	public String getBranchName(String uuid) {
		return null;
	}

	@Override
	public void addMDFContextMappingChangedListener(
			IMDFContextMappingChangedListener listener) {

	}

	@Override
	public void removeMDFContextMappingChangedListener(
			IMDFContextMappingChangedListener listener) {

	}

	/**
	 * Context UUID replacements are never recorded. addContextUUIDReplacementFor ignores its pair,
	 * and every replacement query returns null.
	 */
	@Override
	public Collection<String> getOriginalContextUUIDsHavingReplacements() {
		return null;
	}

	@Override
	public Collection<String> getContextUUIDReplacements(
			String originalContextUUID) {
		return null;
	}

	@Override
	public String getContextReplacementUUID(String replacementContextUUID) {
		return null;
	}

	@Override
	public void addContextUUIDReplacementFor(String originalContextUUID,
			String replacementUUID) {

	}

	@Override
	public AbstractMultiValueMap<String, String, Set<String>> getContextUUIDReplacementsMap() {
		return null;
	}

	@Override
	public Map<String, String> getContextReplacementsUUIDMap() {
		return null;
	}

	/**
	 * Nothing is added to a read-only set. As a result, mdfRemoveFromReadOnlyArtifacts reports
	 * false, mdfIsReadOnlyArtifact is false for every object, and mdfGetReadOnlyArtifacts is null.
	 */
	@Override
	public void mdfAddToReadOnlyArtifacts(MDFObject readOnlyArtifact) {

	}

	@Override
	public boolean mdfRemoveFromReadOnlyArtifacts(MDFObject readOnlyArtifact) {
		return false;
	}

	@Override
	public boolean mdfIsReadOnlyArtifact(MDFObject readOnlyArtifact) {
		return false;
	}

	@Override
	public Collection<MDFObject> mdfGetReadOnlyArtifacts() {
		return null;
	}

	@Override
	public void mdfClearReadOnlyArtifacts() {

	}

	@Override
	public IMDFFileManager getFileManager() {
		return null;
	}

	@Override
	public void registerMainOperationTransactionUUID(String transactionUUID) {

	}

	@Override
	public void deregisterMainOperationTransactionUUID(String transactionUUID) {

	}

	/**
	 * Returns false for every transaction UUID, so a caller that uses the result to decide whether
	 * to unregister later will not do so.
	 */
	@Override
	public boolean registerTransactionUUIDForOperation(String theTransactionUUID) {
		return false;
	}

	@Override
	public void unregisterTransactionUUIDForOperation(String theTransactionUUID) {

	}

	/**
	 * Returns null without calling the callable, so no work runs and its declared T_Exception is
	 * never thrown.
	 */
	@Override
	public <T_Result, T_Exception extends Exception> T_Result runWithDisabledFileAnalysis(
			ICallable<T_Result, T_Exception> callable) throws T_Exception {
		return null;
	}

	@Override
	public boolean isDynamicLoadEnabled() {
		return false;
	}

	@Override
	public void setUndoable(boolean runUndoable) {

	}

	/**
	 * setUndoable discards its argument, so this returns false even after setUndoable(true).
	 */
	@Override
	public boolean isUndoable() {
		return false;
	}

	/**
	 * getRichTextWorkspaceDirectory stays null. Neither setter overload nor
	 * forceSetRichTextWorkspaceDirectory keeps the directory, and none of them merges the given
	 * rich texts.
	 */
	@Override
	public File getRichTextWorkspaceDirectory() {
		return null;
	}

	@Override
	public void setRichTextWorkspaceDirectory(File richTextWorkspaceDirectory) {

	}

	@Override
	public void setRichTextWorkspaceDirectory(File richTextWorkspaceDirectory,
			List<MDFRichText> richTextsToMerge) {

	}

	@Override
	public MContainerInstance<?> getOrCreateMDFContainer(String contextUUID) {
		return null;
	}

	@Override
	public Collection<MDFClass> getFileBaseClasses() {
		return null;
	}

	@Override
	public Collection<MDFClass> getReuseUnitBaseClasses() {
		return null;
	}

	@Override
	public IMDFScopeHandler getMdfScopeHandler() {
		return null;
	}

	@Override
	public void setMdfScopeHandler(IMDFScopeHandler mdfScopeHandler) {

	}

	@Override
	public Set<MDFObject> getElementsByUUID(Collection<String> uuids) {
		return null;
	}

	@Override
	public Set<MDFObject> getElementsByXMIID(Collection<String> xmiids) {
		return null;
	}

	@Override
	public IStatus renameBranch(MDFObject mdfObject, String newBranchName) {
		return null;
	}

	@Override
	public boolean isInTrustworthyMode() {
		return false;
	}

	/**
	 * The flag is not combined into any stored value. For example, calling
	 * addObjectStatusFlagConsideredForUndo(4) and then getObjectStatusFlagConsideredForUndo()
	 * returns 0.
	 */
	@Override
	public void addObjectStatusFlagConsideredForUndo(int objectStatusFlag) {

	}

	@Override
	public int getObjectStatusFlagConsideredForUndo() {
		return 0;
	}

	@Override
	public void setObjectStatusFlagConsideredForUndo(int objectStatusFlag) {

	}

	@Override
	public void addSyncContextOnlyArtifactListener(
			MDFSyncContextOnlyListener listener) {

	}

	@Override
	public void removeSyncContextOnlyArtifactListener(
			MDFSyncContextOnlyListener listener) {

	}

	/**
	 * No counter is kept. For example, two calls to getAndIncrementNextFreeNumericID both return
	 * 0, and updateNextFreeNumericID does not change what these methods return.
	 */
	@Override
	public long getNextFreeNumericID() {
		return 0;
	}

	@Override
	public long getAndIncrementNextFreeNumericID() {
		return 0;
	}

	/**
	 * Reports every object as not hidden, whatever the value of ignoreFlags.
	 */
	@Override
	public boolean isHiddenArtifact(MDFObject refObject, boolean ignoreFlags) {
		return false;
	}

	@Override
	public boolean hasQuickAttributeAccess() {
		return false;
	}

	@Override
	public void registerMDFObjectWrapper(MDFObjectWrapper mdfObjectWrapper) {

	}

	@Override
	public boolean isReloadingOfEmptyRichTextsEnabled() {
		return false;
	}

	@Override
	public boolean isAutomaticallyPropagateCheckinFromParent() {
		return false;
	}

	@Override
	public void setAutomaticallyPropagateCheckinFromParent(
			boolean newValue) {

	}

	@Override
	public Set<String> getNsURIs() {
		return null;
	}

	@Override
	public boolean hasNamespaceSupport() {
		return false;
	}

	/**
	 * The model and metamodel name, version and package-prefix accessors all return null, and
	 * setModelAndVersionName does not change that.
	 */
	@Override
	public String mdfGetModelName() {
		return null;
	}

	@Override
	public String mdfGetModelVersion() {
		return null;
	}

	@Override
	public String mdfGetMetaModelName() {
		return null;
	}

	@Override
	public String mdfGetMetaModelVersion() {
		return null;
	}

	@Override
	public String mdfGetMetaModelJavaPkgPrefix() {
		return null;
	}

	@Override
	public IDetailedOwnershipEvaluator getOwnershipEvaluator() {
		return null;
	}

	@Override
	public boolean isDelayedCheckout() {
		return false;
	}

	@Override
	public boolean isVolatileAttribute(String mdfFeatureName) {
		return false;
	}

	@Override
	public Set<MarkerAttributeTag> getMarkerAttributeTags() {
		return null;
	}

	@Override
	public MarkerAttributeTag getMarkerTag(String marker) {
		return null;
	}

	@Override
	public boolean isMerging() {
		return false;
	}

	@Override
	public IResultStatus<MDFStructureInfo> mdfImmediateCheckStructuredTypeOf() {
		return null;
	}

	@Override
	public IResultStatus<MDFStructureInfo> mdfImmediateCheckStructuredTypeOf(
			ErrorRelevantArtifacts errorRelevantArtifacts) {
		return null;
	}

	@Override
	public void forceSetRichTextWorkspaceDirectory(
			File richTextWorkspaceDirectory, boolean mergeDB) {

	}

	@Override
	public boolean supportsFeatureInfo() {
		return false;
	}

	@Override
	public IAuthorityProvider<?, ?, ?> getAuthorityProvider() {
		return null;
	}

	@Override
	public void configure(IMDFBridgeConfiguration configuration) {

	}

	/**
	 * Both combined serial version values are defaults: the id is 0 and the string is null.
	 */
	@Override
	public long getCombinedSerialVersionId() {
		return 0;
	}

	@Override
	public String getCombinedSerialVersionString() {
		return null;
	}

	@Override
	public Class mdfGetInterfaceClass() {
		return null;
	}

	@Override
	public MDFOutermostPackage mdfGetOutermostPackage() {
		return null;
	}

	public void setModelBridge(IModelBridge<MDFObject, ?, ?, ?> bridge) {
		
	}

	@Override
	public IMDFModelBridge<?, ?, ?> getModelBridge() {
		return null;
	}

	@Override
	public String getMetaModelName() {
		return null;
	}

	@Override
	public String getMetaModelVersion() {
		return null;
	}

	@Override
	public String generateXmiId() {
		return null;
	}

	@Override
	public String mdfGetMofName() {
		return null;
	}

	/**
	 * The JMI reflective methods from here down to refCreateEnum return null for every argument.
	 * They neither resolve names nor create structs or enums.
	 */
	@Override
	public RefObject refMetaObject() {
		return null;
	}

	@Override
	public RefPackage refImmediatePackage() {
		return null;
	}

	@Override
	public RefPackage refOutermostPackage() {
		return null;
	}

	@Override
	public String refMofId() {
		return null;
	}

	/**
	 * Returns null rather than an empty collection of verification results, whatever the value of
	 * deepVerify.
	 */
	@Override
	public Collection refVerify(boolean deepVerify) {
		return null;
	}

	@Override
	public String refNLSName() {
		return null;
	}

	@Override
	public String refNLSName(String theFeatureName) {
		return null;
	}

	@Override
	public String refNLSName(RefEnum theEnum) {
		return null;
	}

	@Override
	public String refNLSName(RefEnum refEnum, DirectionEnum direction) {
		return null;
	}

	@Override
	public String refNLSName(String refEnumLiteral, DirectionEnum direction) {
		return null;
	}

	@Override
	public RefClass refGetClass(RefObject type) {
		return null;
	}

	@Override
	public RefClass refGetClass(String className) {
		return null;
	}

	@Override
	public RefPackage refGetPackage(RefObject nestedPackage) {
		return null;
	}

	@Override
	public RefPackage refGetPackage(String nestedPackageName) {
		return null;
	}

	@Override
	public RefAssociation refGetAssociation(RefObject association) {
		return null;
	}

	@Override
	public RefAssociation refGetAssociation(String associationName) {
		return null;
	}

	@Override
	public Collection<RefPackage> refGetAllPackages() {
		return null;
	}

	@Override
	public Collection<RefClass> refGetAllClasses() {
		return null;
	}

	@Override
	public Collection<?> refGetAllAssociations() {
		return null;
	}

	@Override
	public RefStruct refCreateStruct(RefObject struct, List<?> params) {
		return null;
	}

	@Override
	public RefStruct refCreateStruct(String structName, List<?> params) {
		return null;
	}

	@Override
	public RefEnum refCreateEnum(RefObject theEnum, String theName) {
		return null;
	}

	@Override
	public RefEnum refCreateEnum(String enumName, String name) {
		return null;
	}

	/**
	 * Deleting the package has no effect, so later calls behave the same as before.
	 */
	@Override
	public void refDelete() {
		
	}

	@Override
	public String getNsURI() {
		return null;
	}

	/**
	 * The only MDFAutoCloseable method here that returns a real object. It creates a new anonymous
	 * instance on each call, and its close() does nothing, so opening and closing this scope
	 * leaves every result unchanged.
	 */
	@Override
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithTemporaryEnabledAuthority() {
		return new MDFOutermostPackageImpl.MDFAutoCloseable() {
			@Override
			public void close() {
			}
		};
	}

	/**
	 * Calls the callable directly, with no authority handling around it, and returns its result. A
	 * T_CallException thrown by the callable reaches the caller unchanged.
	 */
	@Override
	public <T_Result, T_CallException extends Exception> T_Result runWithTemporaryEnabledAuthority(
			ICallable<T_Result, T_CallException> callable) throws T_CallException {
		return callable.call();
	}

	/**
	 * Proxy lookups and creators return null. deleteProxy, changeProxyXmiId, changeProxyUuid and
	 * replaceSingleMDFObjectByProxy leave both the proxy and the artifact untouched.
	 */
	@Override
	public AbstractMDFObjectProxy getProxy(String xmiId) {
		return null;
	}

	@Override
	public boolean isTimeSliceActive() {
		return false;
	}

	@Override
	public long getTimeSliceForReservationOwnerId(String clientId) {
		return 0;
	}

	@Override
	public long getLoadedObjectsCount() {
		return 0;
	}

	@Override
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithAuthorityManagementDisabled() {
		return null;
	}

	@Override
	public AbstractMDFObjectProxy getProxyByUuid(String id) {
		return null;
	}

	@Override
	public MDFObjectProxy createMDFObjectProxy(String uuid, String xmiid) {
		return null;
	}

	@Override
	public void deleteProxy(String xmiid) {
	}

	@Override
	public void changeProxyXmiId(AbstractMDFObjectProxy proxy, String newXmiId) {
	}

	@Override
	public void changeProxyUuid(AbstractMDFObjectProxy proxy, String newUUID) {
	}

	@Override
	public AbstractMDFObjectProxy replaceMdfObjectByProxy(String uuid,
			String xmiId, boolean useLoadWorkspace) {
		return null;
	}

	@Override
	public void replaceSingleMDFObjectByProxy(AbstractMDFObjectProxy proxy,
			MDFObject artifact) {
	}

	@Override
	public MDFNoReadAccessProxy createNoReadAccessProxy(String uuid,
			String xmiId) {
		return null;
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public boolean hasOpenOperation() {
		return false;
	}

	@Override
	public boolean currentThreadBelongsToTransactionThread() {
		return false;
	}

	@Override
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithThreadLocalNoReadOnlyMode() {
		return null;
	}

	@Override
	public boolean isCheckLockState() {
		return false;
	}

	@Override
	public void setCheckLockState(boolean checkLockState) {
	}

	@Override
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithIsMerging() {
		return null;
	}

	/**
	 * Writes nothing to the stream, so a reader of the output finds no model data from this
	 * object.
	 */
	@Override
	public void writeModel(ObjectOutputStream objectOutputStream,
			MDFOutermostPackageImpl.SerializationEnvironment saveEnvironment) throws IOException {
	}

	/**
	 * Returns false without reading from the stream or calling the checker, so the stream position
	 * is not advanced.
	 */
	@Override
	public <T_Exception extends Exception> boolean readModel(ObjectInputStream inputStream,
			ISerializedModelInfoChecker<T_Exception> modelInfoChecker) throws IOException, T_Exception, ClassNotFoundException, MDFIncorrectSerializationException {
		return false;
	}

	@Override
	public void enlistUndo(MDFUndoableAction undoAction) {
	}

	@Override
	public AbstractMDFObjectProxy createAbstractMDFObjectProxy(
			IMDFObjectProxyBuilder proxyBuilder, String uuid, String xmiId) {
		return null;
	}

	@Override
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithDynamicLoadDisabled() {
		return null;
	}

	/**
	 * Returns null. openIgnoreCheckInStatesAndLocks and closeIgnoreCheckInStatesAndLocks are
	 * no-ops, so isExecWithIgnoreCheckInStatesAndLocks stays false between them.
	 */
	@Override
	public IExecutionWithIgnoreCheckInStatesAndLocks execWithIgnoreCheckInStatesAndLocks() {
		return null;
	}

	@Override
	public void openIgnoreCheckInStatesAndLocks() {
	}

	@Override
	public void closeIgnoreCheckInStatesAndLocks() {
	}

	@Override
	public IIgnoreCheckInStatesAndLocksResult getIgnoreCheckInStatesAndLocksResult() {
		return null;
	}

	@Override
	public boolean isExecWithIgnoreCheckInStatesAndLocks() {
		return false;
	}

	@Override
	public MDFUndoManager getUndoManager() {
		return null;
	}

	/**
	 * Initialization is not tracked per object. This returns false for any IPersistable, even
	 * after setRightsManagementInitialized(obj, true).
	 */
	@Override
	public boolean isRightsManagementInitialized(IPersistable mdfBaseObjectImpl) {
		return false;
	}

	@Override
	public void setRightsManagementInitialized(IPersistable mdfBaseObjectImpl,
			boolean initialized) {
	}

	@Override
	public void refreshAuthorityManagement() {
	}

	@Override
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithDynamicLoadDisabledForAllThreads() {
		return null;
	}

	@Override
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithEnabledCleanupState() {
		return null;
	}

	@Override
	public IAccessFilterProvider getAccessFilterProvider() {
		return null;
	}

	/**
	 * The runnable is not run.
	 */
	@Override
	public void runAuthorityManagementDisabled(Runnable runnable) {
	}

	/**
	 * Returns null without calling the callable; the ICallable overload below does the same.
	 */
	@Override
	public <T> T runAuthorityManagementDisabled(Callable<T> callable)
			throws Exception {
		return null;
	}

	@Override
	public <T_Result, T_CallException extends Exception> T_Result runAuthorityManagementDisabled(
			ICallable<T_Result, T_CallException> callable) throws T_CallException {
		return null;
	}

	@Override
	public <T extends MDFObject> VolatileRelationCache<T> getVolatileRelationsCache(
			MDFObject owner) {
		return null;
	}

	/**
	 * Because T_CallException is bounded by RuntimeException, no throws clause is needed. The
	 * callable is not invoked, and null is returned.
	 */
	@Override
	public <T_Result, T_CallException extends RuntimeException> T_Result execWithAllowedChangeFactorySettings(
			ICallable<T_Result, T_CallException> callable) {
		return null;
	}

	@Override
	public void setAccessCache(boolean accessCache) {
	}

	@Override
	public void addOperationStartedFinishedListener(
			IMDFOperationStartedFinishedListener listener) {
	}

	@Override
	public void removeOperationStartedFinishedListener(
			IMDFOperationStartedFinishedListener listener) {
	}

	@Override
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithDisabledSyncContainers() {
		return null;
	}

	/**
	 * Nothing is unloaded, and null is returned instead of a map from artifacts to proxies,
	 * whatever the value of keepProxy.
	 */
	@Override
	public Map<MDFObject, MDFObjectProxy> unload(
			Collection<MDFObject> artifactsToUnload, boolean keepProxy) {
		return null;
	}

	@Override
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithChangeDocumentationDisabled() {
		return null;
	}

	@Override
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithContainerTypeCheckDisabled() {
		return null;
	}

	@Override
	public MDFOutermostPackageImpl.MDFAutoCloseable execAsReload() {
		return null;
	}

	@Override
	public MDFOutermostPackageImpl.MDFAutoCloseable execAsUnload() {
		return null;
	}

	@Override
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithDisabledLocalReuseSequenceRecalculation() {
		return null;
	}

	@Override
	public void updateNextFreeNumericID(long freeNumericIDCandiate) {
	}

	/**
	 * This overload also returns false. It does not read the stream, use the serialization
	 * environment or report to the progress monitor.
	 */
	@Override
	public <T_Exception extends Exception> boolean readModel(ObjectInputStream inputStream,
			ISerializedModelInfoChecker<T_Exception> modelInfoChecker,
			MDFOutermostPackageImpl.SerializationEnvironment serializationEnvironment, IProgressMonitor progressMonitor)
					throws IOException, T_Exception, ClassNotFoundException, MDFIncorrectSerializationException {
		return false;
	}

	@Override
	public boolean isIgnoreCheckinStatesInStorageForIllegalChanges() {
		return false;
	}

	@Override
	public boolean isInvisibleReuseArtifactCheckDisabled() {
		return false;
	}

	@Override
	public boolean isRepositoryIgnoreCheckinStateAndLockResultAndWriteable() {
		return false;
	}

	@Override
	public long getAllObjectsCount() {
		return 0;
	}

	@Override
	public <T_Type extends MDFObject> IStatus mdfReplaceTypeInCollectionWithReuse(
			Collection<T_Type> typeCollection, T_Type typeToLocalize) {
		return null;
	}

	/**
	 * No object is built for any classifier value, UUID or XMI id.
	 */
	@Override
	public MDFObjectImpl createByClassifier(short classifier, String uuid, String xmiid) {
		return null;
	}

	@Override
	public boolean isValidUndoManagerAvailable() {
		return false;
	}

	@Override
	public void removeRoot(MDFObject mdfElementOwner) {
		
	}

	@Override
	public void addRoot(MDFObject root) {
		
	}

	/**
	 * Returns null, not the artifact passed in, even when ensureShadowArtifact is true.
	 */
	@Override
	public <T_Result extends IShadowableObject> T_Result getShadowArtifact(
			T_Result artifact, boolean ensureShadowArtifact) {
		return null;
	}

	@Override
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithIsMerging(boolean isMerging) {
		return null;
	}

	@Override
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithDisabledChangedMarkerSetting() {
		return null;
	}

	/**
	 * The cached read-access flag is discarded, so it has no effect on any other result here.
	 */
	@Override
	public void setReadAccessCached(IPersistable mdfBaseObjectImpl,
			boolean hasReadAccess) {
		
	}

	@Override
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithFullReadOnlyMode() {
		return null;
	}

	/**
	 * Returns null, so callers get no metamodel metadata from this object.
	 */
	@Override
	public IMDFMetamodelMetadata getMDFMetamodelMetadata() {
		return null;
	}
}
