package vellavex.mdf.dblayer;

import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.MDFObjectProxy;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

import vi.status.nodsl.base.IResultStatus;

/**
 * This is the API for the dynamic load.
 */
public interface IDynamicLoadService {

	/**
	 * Loads the full composition tree of the given root element. This triggers a traversal and load of all composite children and all 
	 * children contained in a collection-based composition role recursively.
	 *
	 * @param database The database.
	 * @param root The root element of the tree.
	 * @param numberOfLevels If this is set to 0, all levels are loaded.
	 * @param forceFullLoad if this is set to true, even levels that are present (but dirty) are overwritten with the latest version from the database
	 * @param monitor A Progress-Monitor to display loading-progress information in the frontend
	 * @return A status object. The result is {@linkplain IStatus#OK}, if everything was alright or 
	 *         a status {@linkplain IStatus#CANCEL} or {@linkplain IStatus#ERROR} to indicate a failure.
	 */
	IStatus loadCompositionTree(IMDFModelAccess<?, ?> database, MDFObject root, int numberOfLevels, boolean forceFullLoad, IProgressMonitor monitor);

	/**
	 * Loads the full composition tree of the given root element. This triggers a traversal and load of all composite children and all
	 * children contained in a collection-based composition role recursively.
	 *
	 * @param database The database.
	 * @param rootXmiid The xmiid of the root object.
	 * @param numberOfLevels If this is set to 0, all levels are loaded.
	 * @param monitor A Progress-Monitor to display loading-progress information in the frontend
	 * @return A status object. The result is {@linkplain IStatus#OK}, if everything was alright or
	 *         a status {@linkplain IStatus#CANCEL} or {@linkplain IStatus#ERROR} to indicate a failure.
	 */
	IStatus loadCompositionTree(IMDFModelAccess<?, ?> database, String rootXmiid, int numberOfLevels, IProgressMonitor monitor);

	/**
	 * Loads the full composition tree of the given root element. This triggers a traversal and load of all composite children and all
	 * children contained in a collection-based composition role recursively.
	 *
	 * @param database The database.
	 * @param rootXmiid The xmiid of the root object.
	 * @param numberOfLevels If this is set to 0, all levels are loaded.
	 * @param hint Hint which contains important information for the Strategy
	 * @param monitor A Progress-Monitor to display loading-progress information in the frontend
	 * @return A status object. The result is {@linkplain IStatus#OK}, if everything was alright or
	 *         a status {@linkplain IStatus#CANCEL} or {@linkplain IStatus#ERROR} to indicate a failure.
	 */
	IStatus loadObjects(IMDFModelAccess<?, ?> database, String rootXmiid, int numberOfLevels, StrategyHint hint, IProgressMonitor monitor);

	/**
	 * Loads the full composition tree of the given root elements. This triggers a traversal and load of all composite children and all
	 * children contained in a collection-based composition role recursively.
	 * Loading starts from the root elements (specified via their xmiids) with the level given via numberOfLevels, where 0 means unrestricted
	 *
	 * @param database The database.
	 * @param rootXmiids A collection of xmiids of objects to use as root
	 * @param numberOfLevels If this is set to 0, all levels are loaded.
	 * @param hint Hint which contains important information for the Strategy
	 * @param monitor A Progress-Monitor to display loading-progress information in the frontend
	 * @return A status object. The result is {@linkplain IStatus#OK}, if everything was alright or
	 *         a status {@linkplain IStatus#CANCEL} or {@linkplain IStatus#ERROR} to indicate a failure.
	 */
	IStatus loadObjects(IMDFModelAccess<?, ?> database, Collection<String> rootXmiids, int numberOfLevels, StrategyHint hint, boolean loadOnlyArtifactInScope, IProgressMonitor monitor);

	/**
	 * Loads the full composition tree of the given root elements.
	 * Loading starts from the root elements (specified via their xmiids) with the level given via numberOfLevels in the LoadRequest, where 0 means unrestricted
	 * A more generalized version of {@link #loadObjects(IMDFModelAccess, Collection, int, StrategyHint, boolean, IProgressMonitor)}.
	 *
	 * @param loadRequest the LoadRequest containing all required parameter (e.g. set of root XMIIDs)
	 * @param monitor A Progress-Monitor to display loading-progress information in the frontend
	 * @return A status object. The result is {@linkplain IStatus#OK}, if everything was alright or
	 *         a status {@linkplain IStatus#CANCEL} or {@linkplain IStatus#ERROR} to indicate a failure.
	 */
	IStatus loadObjects(LoadRequest loadRequest, IProgressMonitor monitor);

	/**
	 * Checks, if under a given root element there exists still some proxies, which are not resolved.<br>
	 * It checks this within the given number of levels.
	 * @param root  The root element of the tree
	 * @param numberOfLevels If this is set to 0, all levels are loaded.
	 * @return <code>true</code> if proxies unresolved, <br><code>false</code> if there exists no unresolved proxies.
	 */
	boolean anyUnresolvedProxiesBelow(MDFObject root, int numberOfLevels);
	
	/**
	 * Variant of {@link #anyUnresolvedProxiesBelow(MDFObject, int)} with an additional flag
	 * @param root
	 * @param numberOfLevels
	 * @param depthAnalyzation
	 * @return
	 */
	boolean anyUnresolvedProxiesBelow(MDFObject root, int numberOfLevels, boolean depthAnalyzation);

	/**
	 * Loads the MDFObjects which correspond to the given MDFObjectProxies-Collection. Only loads the ones that were not previously resolved.
	 *
	 * @param database The database.
	 * @param thisObject The element from which the proxies should be resolved. This is necessary to modify the opposite role.
	 * @param roleOnThisSide The role attached to this object which proxies should be resolved.
	 * @param oppositeObjectProxies The {@link MDFObjectProxy}s to be resolved.
	 * @return A status object. The result is {@linkplain IStatus#OK}, if everything was alright or
	 *         a status {@linkplain IStatus#CANCEL} or {@linkplain IStatus#ERROR} to indicate a failure.
	 */
	IStatus loadMDFObjectProxies(IMDFModelAccess<?, ?> database, MDFObject thisObject, String roleOnThisSide, MDFObjectProxy[] oppositeObjectProxies);

	/**
	 * Loads list of MDFObjectProxies. Only loads the ones that were not previously resolved. 
	 * Yet it does not allow to execute special actions on the objects (whereas {@link #loadMDFObjectProxies(IMDFModelAccess, MDFObject, String, MDFObjectProxy[])} does)
	 * and the user must not provide any 'context'.
	 * 
	 *  @param database The database.
	 *  @param proxiesToLoad The {@link MDFObjectProxy}s to be resolved.
	 */
	void loadMDFObjectProxies(IMDFModelAccess<?, ?> database, MDFObjectProxy[] proxiesToLoad);

	/**
	 * Loads all objects of the given types.
	 *
	 * @param database The database.
	 * @param types the types of the objects to load.
	 * @param monitor A Progress-Monitor to display loading-progress information in the frontend
	 * @return A status object. The result is {@linkplain IStatus#OK}, if everything was alright or
	 *         a status {@linkplain IStatus#CANCEL} or {@linkplain IStatus#ERROR} to indicate a failure.
	 */
	IStatus loadAllOfType(IMDFModelAccess<?, ?> database, Collection<Class<?>> types, IProgressMonitor monitor);

	/**
	 * Determine if Dynamic Load is active for a given database connection.
	 * @param database
	 * @return
	 */
	boolean isDynamicLoadActive(IMDFModelAccess<?, ?> database);
	
	/**
	 * Determines if the Dynamic Load is currently disabled for a given database connection.
	 * @param database
	 * @return
	 */
	boolean isDynamicLoadCurrentlyDisabled(IMDFModelAccess<?, ?> database);

	/**
	 * Removes one or more top level elements from the graph and replaces all reachable references to the elements and it's contained objrct with storage proxies.
	 * With exception reuses need to saved and calling team is responsible about handling reuses.
	 *
	 * @param database
	 * @param outermost
	 * @param exceptionUUIDs
	 * @return A status object. The result is {@linkplain IStatus#OK}, if everything was alright or
	 *         a status {@linkplain IStatus#CANCEL} or {@linkplain IStatus#ERROR} to indicate a failure.
	 */
	IStatus unloadObjects(IMDFModelAccess<?, ?> database, MDFOutermostPackage outermost, Set<String> exceptionUUIDs);

	/**
	 * Removes elements from the graph and replaces all reachable references to the elements and it's contained objects with storage proxies.
	 * Calling team need to decide, if a element could be unloaded in advance and pass it in unloadUUIDs. Otherwise with exception reuses need to saved and calling team is responsible about handling reuses.
	 *
	 * @param database
	 * @param outermost
	 * @param unloadUUIDs
	 * @param exceptionUUIDs
	 * @param pureUnLoad
	 * @return A status object. The result is {@linkplain IStatus#OK}, if everything was alright or
	 *         a status {@linkplain IStatus#CANCEL} or {@linkplain IStatus#ERROR} to indicate a failure.
	 */
	IStatus unloadObjects(IMDFModelAccess<?, ?> database, MDFOutermostPackage outermost, Set<String> unloadUUIDs, Set<String> exceptionUUIDs, boolean pureUnLoad);

	/**
	 * Removes one top level element from the graph and replaces all reachable references to the element and it's contained objrct with storage proxies.
	 * No exception handling of reuses. Calling team need to take care, that no other parts of graph reference the unloaded elements.
	 * 
	 * 
	 * @param database
	 * @param outermost
	 * @return A status object. The result is {@linkplain IStatus#OK}, if everything was alright or
	 *         a status {@linkplain IStatus#CANCEL} or {@linkplain IStatus#ERROR} to indicate a failure.
	 */
	IStatus unloadObjects(IMDFModelAccess<?, ?> database, MDFOutermostPackage outermost);
	
	/**
	 * Issues a bulk reload on the given database session.
	 * 
	 * @param database the database connection
	 * @return the status
	 */
	IStatus bulkReload(IMDFModelAccess<?, ?> database);

	/**
	 * Checks if we are calling from a UI context
	 * @return <code>true</code> if calling from UI, otherwise <code>false</code>
	 */
	boolean isCalledFromUI();
	
	/**
	 * Loads the object corresponding to the given xmiids including the scope objects of these objects.
	 * @param adapter The MDFModelAccess to be used.
	 * @param scopeRootXmiids A collection of xmiids of objects to load with their scope
	 * @param undoable if set to <code>true</code>, this load request is undoable, otherwise not
	 * @param monitor A Progress-Monitor to display loading-progress information in the frontend
	 * @return A status object. The result is {@linkplain IStatus#OK}, if everything was alright or
	 *         a status {@linkplain IStatus#CANCEL} or {@linkplain IStatus#ERROR} to indicate a failure.
	 */
	IStatus loadScopeByXmiids(IMDFModelAccess<?, ?> adapter, Collection<String> scopeRootXmiids, boolean undoable, IProgressMonitor monitor);
	
	/**
	 * Loads the object corresponding to the given uuids including the scope objects of these objects.
	 * @param adapter The MDFModelAccess to be used.
	 * @param scopeRootUuids A collection of uuids of objects to load with their scope
	 * @param undoable if set to <code>true</code>, this load request is undoable, otherwise not
	 * @param monitor A Progress-Monitor to display loading-progress information in the frontend
	 * @return A status object. The result is {@linkplain IStatus#OK}, if everything was alright or
	 *         a status {@linkplain IStatus#CANCEL} or {@linkplain IStatus#ERROR} to indicate a failure.
	 */
	IStatus loadScopeByUuids(IMDFModelAccess<?, ?> adapter, Collection<String> scopeRootUuids, boolean undoable, IProgressMonitor monitor);
	
	/**
	 * The null implementation reports OK without loading anything.
	 */
	public IStatus loadDiagram(IMDFModelAccess<?, ?> db, MDFObject diagram);

	/**
	 * Callers must allow a null result, because the null implementation returns null rather than a
	 * status.
	 */
	public IResultStatus<Map<String, Collection<String>>> loadPathNamesToRoot(IMDFModelAccess<?, ?> adapter,
			Collection<String> uuids);
}
