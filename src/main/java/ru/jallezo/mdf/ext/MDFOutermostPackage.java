/*
 * Declares the contract for the top-level package of an MDF model; it combines MDFPackage,
 * IOutermostPackage over MDFObject and IXMIIDGenerator. Its members cover object creation and
 * metaobject lookup, lookup of elements by UUID or XMI id, XMI reader and writer access, listener
 * registration, and transactional or state-scoped execution. They also cover bookkeeping such as
 * branch names, context UUID replacements, read-only artifacts and reusable containers. Only the
 * default runWithStates has a body: it turns string-keyed state values into an EnumMap and hands
 * them to the abstract Callable-based runWithStates, so implementations supply just that one. Most
 * members carry @KeepSecretFromPublishedApi; nine methods carry @PublishedMethod.
 */
package ru.jallezo.mdf.ext;

import vellavex.core.mm.container.IModelChangeVisitor;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.mdf.IMDFBridgeConfiguration;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.creation.IMDFObjectCreator;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.mdfdeltamodel.ErrorRelevantArtifacts;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.mm.impl.m2m.rm3.core.IOutermostPackage;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.concurrent.ICallable;

import com.elredor.generalStore.model.MDFStructureInfo;
import com.elredor.generalStore.model.authority.IAuthorityProvider;
import com.vector.cfg.util.annotations.publishedApi.ChangePolicy;
import com.vector.cfg.util.annotations.publishedApi.KeepSecretFromPublishedApi;
import com.vector.cfg.util.annotations.publishedApi.PublishedApi;
import com.vector.cfg.util.annotations.publishedApi.PublishedField;
import com.vector.cfg.util.annotations.publishedApi.PublishedMethod;

import java.io.File;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TooManyListenersException;
import java.util.concurrent.Callable;

import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;
import javax.jmi.xmi.XmiReader;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.event.IFlagChangeListener;
import ru.jallezo.mdf.ext.event.IMDFBranchChangedListener;
import ru.jallezo.mdf.ext.event.IMDFContextMappingChangedListener;
import ru.jallezo.mdf.ext.event.IMDFInvalidUndoRedoActionListener;
import ru.jallezo.mdf.ext.event.IMDFRefusedActionListener;
import ru.jallezo.mdf.ext.event.MDFFeatureListener;
import ru.jallezo.mdf.ext.event.MDFSyncContextOnlyListener;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.xmi.XMIReader;
import ru.jallezo.mdf.ext.xmi.XMIWriter;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRichText;
import ru.jallezo.mdf.impl.RunStates;
import ru.jallezo.mdf.impl.VolatileRelationCache;
import ru.jallezo.mdf.impl.XMI11WriterSAX2;
import ru.jallezo.mdf.ownership.IDetailedOwnershipEvaluator;

import vi.status.nodsl.base.IResultStatus;

/**
 * An implementation must also supply every member inherited from the three supertypes, including
 * mdfGetMofName from MDFPackage.
 */
@PublishedApi(ChangePolicy.ADDITIONS_ALLOWED)
public interface MDFOutermostPackage extends MDFPackage, IOutermostPackage<MDFObject>, IXMIIDGenerator
{
	/**
	 * Reusable container types (MContainerType) and reused container instances
	 * (MContainerInstance) are kept as two separate groups, each with add, remove, lookup by a
	 * UUID string and a collection getter.
	 */
	@KeepSecretFromPublishedApi
	public Collection<MContainerType<?>> getReusableContainer();

	@KeepSecretFromPublishedApi
	public void addReusableContainer(MContainerType<?> typeToAdd);

	@KeepSecretFromPublishedApi
	public void removeReusableContainer(MContainerType<?> typeToRemove);

	@KeepSecretFromPublishedApi
	public MContainerType<?> getReusableContainerByUUID(String uuid);

	@KeepSecretFromPublishedApi
	public void addReusedContainer(MContainerInstance<?> objectToAdd);
	
	@KeepSecretFromPublishedApi
	public void removeReusedContainer(MContainerInstance<?> objectToRemove);
	
	@KeepSecretFromPublishedApi
	public MContainerInstance<?> getReusedContainerByUUID(String uuid);
	
	@KeepSecretFromPublishedApi
	public Collection<MContainerInstance<?>> getReusedContainers();
	
	/**
	 * Boolean switch read here and written by the setter below; nothing in this interface ties it
	 * to the container methods above.
	 */
	@KeepSecretFromPublishedApi
	public boolean hasReusableContainerSupport();

	@KeepSecretFromPublishedApi
	public void setResuableContainerSupport(boolean value);

	/**
	 * Overrides a supertype create and fixes the result type to MDFObject.
	 */
	@KeepSecretFromPublishedApi
	@Override
	public MDFObject create(Class<?> type);

	@KeepSecretFromPublishedApi
	public IMDFObjectCreator getMDFObjectCreator();

	/**
	 * Overrides a supertype lookup; the result is typed as MDFBaseObject, not MDFObject.
	 */
	@KeepSecretFromPublishedApi
	@Override
	public MDFBaseObject getMetaObject(final Class<?> from);

	/**
	 * This method and the next map in opposite directions between an MDFObject API interface and a
	 * RefClass proxy class.
	 */
	@KeepSecretFromPublishedApi
	public MDFClass getMetaObjectProxyFromInterface(
			Class<? extends MDFObject> apiClass);

	@KeepSecretFromPublishedApi
	public Class<? extends MDFObject> getInterfaceClassForMetaObjectProxyClass(
			Class<? extends RefClass> metaObjectProxyClass);

	/**
	 * Class-keyed form; the string-keyed getMofMetaObject overloads further down are all
	 * deprecated.
	 */
	@KeepSecretFromPublishedApi
	public RefObject getMofMetaObject(final Class<?> from);

	/**
	 * Returns a Set of roots and is published, while getRoot below returns a single object and is
	 * kept out of the published API.
	 */
	@PublishedMethod
	public Set<MDFObject> getRoots();

	@KeepSecretFromPublishedApi
	public MDFObject getRoot();

	/**
	 * Two constants; setEventPolicy and getEventPolicy work with this enum, not with the int
	 * constant below.
	 */
	public static enum EVENT_POLICY
	{
		DISABLED, IMMEDIATE
	}

	/**
	 * Equals DISABLED.ordinal(), since the first enum constant always has ordinal 0; nothing in
	 * this interface converts between the two.
	 */
	@PublishedField
	public final static int EVENT_POLICY_DISABLED = 0;

	@KeepSecretFromPublishedApi
	public void setEventPolicy(final EVENT_POLICY policy);

	@KeepSecretFromPublishedApi
	public EVENT_POLICY getEventPolicy();

	/**
	 * @throws TooManyListenersException
	 *             - if already an undo manager is registered
	 */
	@KeepSecretFromPublishedApi
	public void addUndoManager(final MDFUndoManager undoManager)
			throws TooManyListenersException;

	/**
	 * Counterpart of addUndoManager, declared without a checked exception.
	 */
	@KeepSecretFromPublishedApi
	public void removeUndoManager(final MDFUndoManager undoManager);

	// XMI Reading and writing

	@KeepSecretFromPublishedApi
	public XMIReader getXMIReader(final String mpmname);

	/**
	 * The getXMIReader overloads return different types: the String form gives an XMIReader from
	 * this module, the no-argument form a JMI XmiReader; getXMIWriter likewise has a no-argument
	 * XMI11WriterSAX2 form and a String form returning XMIWriter.
	 */
	@KeepSecretFromPublishedApi
	public XmiReader getXMIReader();

	@KeepSecretFromPublishedApi
	public XMI11WriterSAX2 getXMIWriter();

	@KeepSecretFromPublishedApi
	public void clearXmiReaderWriter();

	@Override
	@PublishedMethod
	public MDFObject getElementByUUID(String uuid);

	/**
	 * The second overload adds a reuse-unit UUID to the branch-or-model UUID; both return a Set of
	 * MDFObject.
	 */
	@KeepSecretFromPublishedApi
	public Set<MDFObject> getReusesByUUID(String uuidOfBranchOrModel);

	@KeepSecretFromPublishedApi
	public Set<MDFObject> getReusesByUUID(String uuidOfBranchOrModel,
			String uuidOfReuseUnit);

	@Override
	@PublishedMethod
	public MDFObject getElementByXmiId(final String xmiId);

	/**
	 * Four String-to-MDFObject maps follow: published XMI-id and UUID maps, each with a secret
	 * "Loaded" variant.
	 */
	@PublishedMethod
	public Map<String, MDFObject> getXMIID2MDFObject();

	@KeepSecretFromPublishedApi
	public Map<String, MDFObject> getLoadedXMIID2MDFObject();

	@PublishedMethod
	public Map<String, MDFObject> getUUID2MDFObject();

	@KeepSecretFromPublishedApi
	public int getEstimatedSizeOfModel();

	@KeepSecretFromPublishedApi
	public Map<String, MDFObject> getLoadedUUID2MDFObject();

	@KeepSecretFromPublishedApi
	public XMIWriter getXMIWriter(final String outmpmname);

	@PublishedMethod
	public void addMDFFeatureListener(final MDFFeatureListener listener);

	@PublishedMethod
	public void removeMDFFeatureListener(final MDFFeatureListener listener);

	/**
	 * forNameOld has the same parameters as forName and is deprecated.
	 */
	@KeepSecretFromPublishedApi
	public RefEnum forName(final String packageName, final String enumName);

	@KeepSecretFromPublishedApi
	@Deprecated
	public RefEnum forNameOld(final String packageName, final String enumName);

	@KeepSecretFromPublishedApi
	public MDFObject replaceObject(final MDFObject object,
			final Class<?> sourceInterface, final Class<?> targetInterface);

	/**
	 * The metamodel is typed as another MDFOutermostPackage, so metamodel and model share this
	 * same contract.
	 */
	@KeepSecretFromPublishedApi
	public void setMetaModel(final MDFOutermostPackage metaModel);

	@KeepSecretFromPublishedApi
	public MDFOutermostPackage getMetaModel();

	/**
	 * Deprecated path lookups: the fixed-arity overloads take one to seven path strings, and the
	 * array form takes any number of them.
	 */
	@KeepSecretFromPublishedApi
	@Deprecated
	public RefObject getMofMetaObject(final String classname);

	@KeepSecretFromPublishedApi
	@Deprecated
	public RefObject getMofMetaObject(final String classname,
			final String opposite);

	@KeepSecretFromPublishedApi
	@Deprecated
	public RefObject getMofMetaObject(final String classname,
			final String opposite, final String part);

	@KeepSecretFromPublishedApi
	@Deprecated
	public RefObject getMofMetaObject(final String classname,
			final String opposite, final String part, final String part2);

	@KeepSecretFromPublishedApi
	@Deprecated
	public RefObject getMofMetaObject(final String classname,
			final String opposite, final String part, final String part2,
			final String part3);

	@KeepSecretFromPublishedApi
	@Deprecated
	public RefObject getMofMetaObject(final String classname,
			final String opposite, final String part, final String part2,
			final String part3, final String part4);

	@KeepSecretFromPublishedApi
	@Deprecated
	public RefObject getMofMetaObject(final String classname,
			final String opposite, final String part, final String part2,
			final String part3, final String part4, final String part5);

	@KeepSecretFromPublishedApi
	@Deprecated
	public RefObject getMofMetaObject(final String path[]);

	/**
	 * Takes another package as the source; the matching name and version getters are the mdfGet*
	 * methods further down.
	 */
	@KeepSecretFromPublishedApi
	public void setModelAndVersionName(MDFOutermostPackage source);

	/**
	 * Translation method (ONLY NLS)
	 * 
	 * @param keyI
	 *            the Key to be translated
	 * @param metaPath
	 *            the path down to the element to be translated
	 */
	@KeepSecretFromPublishedApi
	public String refNLSName(String keyI, String metaPath);

	@KeepSecretFromPublishedApi
	public String generateTemporaryXmiId();

	/**
	 * The type parameters are inferred per call and are not tied to those given to setBridge, so
	 * the compiler cannot check that a result matches what was set; getModelBridge below returns
	 * wildcards instead.
	 */
	@KeepSecretFromPublishedApi
	public <T_Object, T_Attribute, T_Relation> IMDFModelBridge<T_Object, T_Attribute, T_Relation> getBridge();

	@KeepSecretFromPublishedApi
	public <T_Object, T_Attribute, T_Relation> void setBridge(
			IMDFModelBridge<T_Object, T_Attribute, T_Relation> bridge);

	@KeepSecretFromPublishedApi
	public boolean isCheckAccess();

	@KeepSecretFromPublishedApi
	public IMDFModelAccess<?, ?> getDB();

	@KeepSecretFromPublishedApi
	public void setDatabase(IMDFModelAccess<?, ?> database);

	/**
	 * One volatile map per custom key string.
	 */
	@KeepSecretFromPublishedApi
	public MDFVolatileMap getVolatileAttributeMap(String customKey);

	@KeepSecretFromPublishedApi
	public boolean isRightsManagementActive();

	/**
	 * Lookup and creation by container name are split into two methods.
	 */
	@KeepSecretFromPublishedApi
	public MDFContainerKnowledge mdfGetMDFContainerKnowledge(String containerName);

	@KeepSecretFromPublishedApi
	public MDFContainerKnowledge mdfCreateMDFContainerKnowledge(String containerName);
	
	
	@KeepSecretFromPublishedApi
	public boolean isSyncContainers();
	
	/**
	 * Handlers are registered under a string key with a processRefobjects flag; deregistration
	 * takes the key and the flag, while getDelta takes only the key.
	 */
	@KeepSecretFromPublishedApi
	public void registerDelta(String key, IModelChangeVisitor<Object> handler, boolean processRefobjects);

	@KeepSecretFromPublishedApi
	public void deregisterDelta(String key, boolean processRefobjects);
	
	@KeepSecretFromPublishedApi
	public IModelChangeVisitor<Object> getDelta(String key);

	@KeepSecretFromPublishedApi
	public void registerFlagChangeListener(IFlagChangeListener listener);
	
	@KeepSecretFromPublishedApi
	public void deregisterFlagChangeListener(IFlagChangeListener listener);
	
	/**
	 * The Callable form may throw any Exception; the ICallable overload below rethrows only
	 * T_Exception, so its callers need to catch only that type.
	 */
	@KeepSecretFromPublishedApi
	public abstract <T> T runTransactional(Callable<T> doInTransaction,
			IAdaptable undoHandler) throws Exception;
	
	@KeepSecretFromPublishedApi
	public <T_Result,T_Exception extends Exception> T_Result runTransactional(ICallable<T_Result,T_Exception> doInTransaction,
			IAdaptable undoHandler) throws T_Exception;
	
	/**
	 * Takes the states to set and a map of their values keyed by RunStates; the default overload
	 * below builds that map from string keys.
	 */
	@KeepSecretFromPublishedApi
	public <T> T runWithStates(Callable<T> doInTransaction, List<RunStates> statesToSet,
			Map<RunStates, Object> newValues) throws Exception;

	/**
	 * ICallable form of runWithStates: the parameters of the states are keyed by the names of the
	 * RunStates constants.
	 */
	@KeepSecretFromPublishedApi
	public default <T_Result, T_Exception extends Exception> T_Result runWithStates(final ICallable<T_Result, T_Exception> doInTransaction,
			List<RunStates> statesToSet, Map<String, ?> newValues) throws Exception {
		// EnumMap keeps only RunStates keys, rejects null keys and iterates in
		// constant-declaration order, whatever order newValues had.
		Map<RunStates, Object> parameters = new EnumMap<RunStates, Object>(RunStates.class);
		for (Map.Entry<String, ?> entry : newValues.entrySet()) {
			// valueOf needs the exact, case-sensitive constant name: a key in other case or naming
			// no constant throws IllegalArgumentException, and a null key throws
			// NullPointerException, before the callable runs. Values, including null, are copied
			// as given. An empty newValues yields an empty map.
			parameters.put(RunStates.valueOf(entry.getKey()), entry.getValue());
		}
		// The method reference adapts the ICallable to a Callable, whose call may throw any
		// Exception. Because an EnumMap of RunStates is not a Map of String keys, this resolves to
		// the abstract overload and not back into this default method. statesToSet is passed on
		// unchanged.
		return runWithStates(doInTransaction::call, statesToSet, parameters);
	}
	
	
	/**
	 * Each listener kind below follows an add, remove and has pattern, except context-mapping
	 * listeners, which have only add and remove.
	 */
	@KeepSecretFromPublishedApi
	public void addMDFRefusedActionListener(IMDFRefusedActionListener listener);
	
	@KeepSecretFromPublishedApi
	public void removeMDFRefusedActionListener(IMDFRefusedActionListener listener);
	
	@KeepSecretFromPublishedApi
	public boolean hasMDFRefusedActionListener(IMDFRefusedActionListener listener);
	
	@KeepSecretFromPublishedApi
	public void addMDFInvalidUndoRedoActionListener(IMDFInvalidUndoRedoActionListener listener);
	
	@KeepSecretFromPublishedApi
	public void removeMDFInvalidUndoRedoActionListener(IMDFInvalidUndoRedoActionListener listener);

	@KeepSecretFromPublishedApi
	public boolean hasMDFInvalidUndoRedoActionListener(IMDFInvalidUndoRedoActionListener listener);

	@KeepSecretFromPublishedApi
	public void addMDFBranchChangedListener(IMDFBranchChangedListener listener);
	
	@KeepSecretFromPublishedApi
	public void removeMDFBranchChangedListener(IMDFBranchChangedListener listener);
	
	@KeepSecretFromPublishedApi
	public boolean hasMDFBranchChangedListener(IMDFBranchChangedListener listener);
	
	/**
	 * Branch UUID-to-name bookkeeping: replace the whole map, add or remove one entry, read the
	 * map, or look up one name by UUID.
	 */
	@KeepSecretFromPublishedApi
	public void setBranchesUuid2NameMap(Map<String,String> uuid2Name);
	
	@KeepSecretFromPublishedApi
	public void addBranchUuid2Name(String uuid,String name);
	
	@KeepSecretFromPublishedApi
	public void removeBranchUuid2Name(String uuid);
	
	@PublishedMethod
	public Map<String,String> getBranchesUuid2NameMap();
	
	@PublishedMethod
	public String getBranchName(String branchUUID);

	@KeepSecretFromPublishedApi
	public void addMDFContextMappingChangedListener(IMDFContextMappingChangedListener listener);

	@KeepSecretFromPublishedApi
	public void removeMDFContextMappingChangedListener(IMDFContextMappingChangedListener listener);
	
	
	/**
	 * Context UUID replacements: one original UUID may have several replacements (a multi-value
	 * map with Set values). A separate single-valued map and getContextReplacementUUID each give
	 * one String per UUID.
	 */
	@KeepSecretFromPublishedApi
	public Collection<String> getOriginalContextUUIDsHavingReplacements();


	@KeepSecretFromPublishedApi
	public Collection<String> getContextUUIDReplacements(String uuid);

	@KeepSecretFromPublishedApi
	public String getContextReplacementUUID(String uuid);   

	@KeepSecretFromPublishedApi
	public void addContextUUIDReplacementFor(String originalContextUUID, String replacementContextUUID); 
	
	@KeepSecretFromPublishedApi
	public AbstractMultiValueMap<String, String, Set<String>> getContextUUIDReplacementsMap();
	
	@KeepSecretFromPublishedApi
	public Map<String, String> getContextReplacementsUUIDMap();


	/**
	 * Read-only artifact set: add returns nothing, remove reports a boolean, and there are
	 * membership test, collection getter and clear.
	 */
	@KeepSecretFromPublishedApi
	public void mdfAddToReadOnlyArtifacts(final MDFObject mdfArtifact);
	
	@KeepSecretFromPublishedApi
	public boolean mdfRemoveFromReadOnlyArtifacts(final MDFObject mdfArtifact);
	
	@KeepSecretFromPublishedApi
	public boolean mdfIsReadOnlyArtifact(final MDFObject mdfArtifact);
	
	@KeepSecretFromPublishedApi
	public Collection<MDFObject> mdfGetReadOnlyArtifacts();
	
	@KeepSecretFromPublishedApi
	public void mdfClearReadOnlyArtifacts();
	
	@KeepSecretFromPublishedApi
	public IMDFFileManager getFileManager();
 
	/**
	 * Main operation UUIDs are registered and deregistered as a pair; registering a transaction
	 * UUID for an operation reports a boolean, and unregistering does not.
	 */
	@KeepSecretFromPublishedApi
	public void registerMainOperationTransactionUUID(String operationUUID);

	@KeepSecretFromPublishedApi
	public void deregisterMainOperationTransactionUUID(String operationUUID);
 
	@KeepSecretFromPublishedApi
	public boolean registerTransactionUUIDForOperation(String transactionUUID);

	@KeepSecretFromPublishedApi
	public void unregisterTransactionUUIDForOperation(String currentTransactionUUID);

	/**
	 * Like the ICallable runTransactional, it rethrows only the callable's own exception type.
	 */
	@KeepSecretFromPublishedApi
	public <T_Result, T_Exception extends Exception> T_Result runWithDisabledFileAnalysis(ICallable<T_Result, T_Exception> operation) throws T_Exception;

	@KeepSecretFromPublishedApi
	public boolean isDynamicLoadEnabled();

	@KeepSecretFromPublishedApi
	public void setUndoable(boolean undoable);

	@KeepSecretFromPublishedApi
	public boolean isUndoable();

	/**
	 * The rich-text workspace directory has a getter and three setters: plain, with a list of
	 * MDFRichText, and the force variant with a parallel flag.
	 */
	@KeepSecretFromPublishedApi
	public File getRichTextWorkspaceDirectory();

	@KeepSecretFromPublishedApi
	public void setRichTextWorkspaceDirectory(File richTextWorkspace);

	@KeepSecretFromPublishedApi
	public void setRichTextWorkspaceDirectory(File richTextWorkspace, List<MDFRichText> richTexts);
	
	@KeepSecretFromPublishedApi
	public MContainerInstance<?> getOrCreateMDFContainer(String containerName);

	@KeepSecretFromPublishedApi
	public Collection<MDFClass> getFileBaseClasses();
	
	@KeepSecretFromPublishedApi
	public Collection<MDFClass> getReuseUnitBaseClasses();

	@KeepSecretFromPublishedApi
	public IMDFScopeHandler getMdfScopeHandler();
	
	@KeepSecretFromPublishedApi
	public void setMdfScopeHandler(IMDFScopeHandler mdfScopeHandler);

	/**
	 * Batch lookups take a collection of ids and return a Set, so results carry no position
	 * matching the input.
	 */
	@KeepSecretFromPublishedApi
	public Set<MDFObject> getElementsByUUID(Collection<String> uuids);

	@KeepSecretFromPublishedApi
	public Set<MDFObject> getElementsByXMIID(Collection<String> xmiIds);

	@KeepSecretFromPublishedApi
	public IStatus renameBranch(MDFObject selectedBranch, String value);

	@KeepSecretFromPublishedApi
	public boolean isInTrustworthyMode();

	/**
	 * An int flag mask with add, get and set operations.
	 */
	@KeepSecretFromPublishedApi
	public void addObjectStatusFlagConsideredForUndo(int mask);

	@KeepSecretFromPublishedApi
	public int getObjectStatusFlagConsideredForUndo();
 
	@KeepSecretFromPublishedApi
	public void setObjectStatusFlagConsideredForUndo(int value);
	
	@KeepSecretFromPublishedApi
	public void addSyncContextOnlyArtifactListener(MDFSyncContextOnlyListener listener);

	@KeepSecretFromPublishedApi
	public void removeSyncContextOnlyArtifactListener(MDFSyncContextOnlyListener listener);

	/**
	 * A long numeric ID counter: read, read-and-advance, and set via updateNextFreeNumericID.
	 */
	@KeepSecretFromPublishedApi
	public long getNextFreeNumericID();
	
	@KeepSecretFromPublishedApi
	public long getAndIncrementNextFreeNumericID();

	@KeepSecretFromPublishedApi
	public void updateNextFreeNumericID(long value);

	/**
	 * withContained is a flag given per call.
	 */
	@KeepSecretFromPublishedApi
	public boolean isHiddenArtifact(MDFObject element, boolean withContained);
	
	@KeepSecretFromPublishedApi
	public boolean hasQuickAttributeAccess();

	@KeepSecretFromPublishedApi
	public void registerMDFObjectWrapper(MDFObjectWrapper mdfObjectWrapper);

	@KeepSecretFromPublishedApi
	public boolean isReloadingOfEmptyRichTextsEnabled();

	@KeepSecretFromPublishedApi
	public boolean isAutomaticallyPropagateCheckinFromParent();

	@KeepSecretFromPublishedApi
	public void setAutomaticallyPropagateCheckinFromParent(boolean value);
	
	@KeepSecretFromPublishedApi
	public Set<String> getNsURIs();
	
	@KeepSecretFromPublishedApi
	public boolean hasNamespaceSupport();
	
	/**
	 * Name and version strings for the model and its metamodel, plus the metamodel Java package
	 * prefix.
	 */
	@KeepSecretFromPublishedApi
	public String mdfGetModelName();

	@KeepSecretFromPublishedApi
	public String mdfGetModelVersion();

	@KeepSecretFromPublishedApi
	public String mdfGetMetaModelName();

	@KeepSecretFromPublishedApi
	public String mdfGetMetaModelVersion();

	@KeepSecretFromPublishedApi
	public String mdfGetMetaModelJavaPkgPrefix();

	@KeepSecretFromPublishedApi
	public IDetailedOwnershipEvaluator getOwnershipEvaluator();
	
	@KeepSecretFromPublishedApi
	public boolean isDelayedCheckout();

	@KeepSecretFromPublishedApi
	public boolean isVolatileAttribute(String attrName);

	/**
	 * Marker tags are exposed as a set and looked up one at a time by XMI id.
	 */
	@KeepSecretFromPublishedApi
	public Set<MarkerAttributeTag> getMarkerAttributeTags();

	@KeepSecretFromPublishedApi
	public MarkerAttributeTag getMarkerTag(String xmiId);

	@KeepSecretFromPublishedApi
	public boolean isMerging();

	/**
	 * Three overloads: no argument, an isInitialImport flag, or an ErrorRelevantArtifacts
	 * argument; each returns an IResultStatus over MDFStructureInfo.
	 */
	@KeepSecretFromPublishedApi
	public IResultStatus<MDFStructureInfo> mdfImmediateCheckStructuredTypeOf();

	@KeepSecretFromPublishedApi
	public IResultStatus<MDFStructureInfo> mdfImmediateCheckStructuredTypeOf(boolean isInitialImport);

	@KeepSecretFromPublishedApi
	public IResultStatus<MDFStructureInfo> mdfImmediateCheckStructuredTypeOf(ErrorRelevantArtifacts errorRelevantArtifacts);

	@KeepSecretFromPublishedApi
	public void forceSetRichTextWorkspaceDirectory(File richTextWorkspace, boolean parallel);

	@KeepSecretFromPublishedApi
	public boolean supportsFeatureInfo();

	@KeepSecretFromPublishedApi
	public IAuthorityProvider<?, ?, ?> getAuthorityProvider();

	@KeepSecretFromPublishedApi
	public void configure(IMDFBridgeConfiguration mdfConfiguration);

	/**
	 * The same combined serial version is offered as a long and as a String.
	 */
	@KeepSecretFromPublishedApi
	public long getCombinedSerialVersionId();

	@KeepSecretFromPublishedApi
	public String getCombinedSerialVersionString();

	/**
	 * Returns a nested type of MDFOutermostPackageImpl, so this interface depends on that
	 * implementation class.
	 */
	@KeepSecretFromPublishedApi
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithIsMerging();

	/**
	 * T is chosen by the caller, not derived from the object argument.
	 */
	@KeepSecretFromPublishedApi
	public <T extends MDFObject> VolatileRelationCache<T> getVolatileRelationsCache(
			MDFObject object);

	@KeepSecretFromPublishedApi
	@Override
	public IMDFModelBridge<?, ?, ?> getModelBridge();

	@KeepSecretFromPublishedApi
	public IMDFMetamodelMetadata getMDFMetamodelMetadata();
}
