/*
 * Keeps the scope state of one outermost package: adding roots records the new ones, optionally
 * loads their artifacts through the load service, marks each root's subtree in scope and its
 * ancestors as out-of-scope navigable, and, for an active scope, fires ARTIFACTS_ADDED. Removing
 * roots reverses this. It skips roots in the initial scope, clears flags on what was removed and
 * walks back up the ancestor chain clearing navigable flags. It unloads when the scope is active
 * and not in definition mode, then fires ARTIFACTS_REMOVED for an active scope. Flag work runs
 * inside try-with-resources blocks that turn off authority management, scope filtering and, in
 * most paths, dynamic loading while the block runs. Subclasses supply getOldScopeRoots.
 */
package vellavex.mdf.scope;

import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.dblayer.IUnloadStrategy;
import vellavex.mdf.scope.scopemarker.TreeInScopeMarker;
import vellavex.mdf.scope.scopemarker.TreeNotInScopeMarker;
import vellavex.mdf.util.ModelUtil;
import vellavex.utilities.collections.HashSet;

import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.MDFRuntimeException;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.IInternalMDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;

import vi.status.nodsl.base.IResultStatus;

public abstract class AbstractMDFScope implements IMDFScope {

    private IInternalMDFOutermostPackage _outermostPackage;
    /**
     * Every load and unload call below just forwards to this service, passing this scope where the
     * service needs it.
     */
    private IScopeLoadService _scopeLoadService;

    public AbstractMDFScope(IInternalMDFOutermostPackage outermostPackage, IScopeLoadService scopeLoadService) {
        _outermostPackage = outermostPackage;
        _scopeLoadService = scopeLoadService;
    }

    /**
     * Reapplies flags for every root from getAllScopeRoots, temporary roots included.
     */
    @Override
    public void setScopeFlags(IScopeChangeVisitor changeVisitor) {
        try (MDFAutoCloseable autoClosable1 = _outermostPackage.execWithDynamicLoadDisabledForAllThreads();
            MDFAutoCloseable autoClosable2 = _outermostPackage.execWithAuthorityManagementDisabled();
            MDFAutoCloseable autoClosable3 = _outermostPackage.getMdfScopeHandler().execWithDisabledScope()) {
            setScopeFlags(getAllScopeRoots(), changeVisitor);
        }
    }

    @Override
    public void setScopeFlags(Set<MDFScopeRoot> roots, IScopeChangeVisitor changeVisitor) {
        try (MDFAutoCloseable autoClosable1 = _outermostPackage.execWithDynamicLoadDisabledForAllThreads();
            MDFAutoCloseable autoClosable2 = _outermostPackage.execWithAuthorityManagementDisabled();
            MDFAutoCloseable autoClosable3 = _outermostPackage.getMdfScopeHandler().execWithDisabledScope()) {
            // A root whose XMI id resolves to no element in the package is skipped, so flags are
            // only set on objects already present.
            for (MDFScopeRoot scopeRoot : roots) {
                MDFObject mdfObject = this._outermostPackage.getElementByXmiId(scopeRoot.getXmiid());
                if (mdfObject != null) {
                    this.setScopeFlags(mdfObject, changeVisitor);
                }
            }
        }
    }

    /**
     * Unlike the set-based overloads, this overload does not turn off dynamic loading itself;
     * callers that need that must already hold it.
     */
    public void setScopeFlags(MDFObject mdfObject, IScopeChangeVisitor changeVisitor) {
        final IMDFScopeHandler mdfScopeHandler = _outermostPackage.getMdfScopeHandler();
        try (MDFAutoCloseable autoClosable1 = _outermostPackage.execWithAuthorityManagementDisabled();
            MDFAutoCloseable autoClosable2 = mdfScopeHandler.execWithDisabledScope()) {
            // The subtree is marked first so that the ancestor walk below stops at the first
            // ancestor that is already in scope.
            TreeInScopeMarker.markTreeAsInScope(mdfScopeHandler, mdfObject, changeVisitor);
            setOutOfScopeNavigableFlag(mdfObject);
        }
    }

    private void setOutOfScopeNavigableFlag(MDFObject mdfObject) {
        MDFObject parent = mdfObject.refImmediateComposite();
        // The walk ends at the first ancestor that is in scope or already flagged. Example: for R
        // > A > B > C with A already flagged, marking C flags only B.
        while (parent != null && !MDFScopeUtil.isInScopeOrOutOfScopeNavigableFlagSet(parent)) {
            ((GMDObject)parent).setOutOfScopeNavigable(true);

            parent = parent.refImmediateComposite();
        }
    }

    @Override
    public IStatus addToScope(Set<MDFScopeRoot> scopeRootObjects, boolean loadObjects, boolean isActiveScope, IProgressMonitor progressMonitor) {
        // Progress units add up to 100: 5 for recording roots, 60 for the load sub-monitor and 25
        // after the flags are set; the last 10 are covered only by done().
        progressMonitor.beginTask(Messages.getString("MDFClientScopeHandler.addToScope"), 100); //$NON-NLS-1$

        final IMDFClientScopeHandler mdfScopeHandler =  (IMDFClientScopeHandler)_outermostPackage.getMdfScopeHandler();
        // Only roots whose XMI id is not among the old scope roots come back here, so roots
        // already in scope are not loaded, flagged or announced again.
        final Set<MDFScopeRoot> newScopeRoots = this.addElementsToScope(mdfScopeHandler, scopeRootObjects);
        progressMonitor.worked(5);

        try (MDFAutoCloseable autoClosable1 = _outermostPackage.execWithAuthorityManagementDisabled();
            MDFAutoCloseable autoClosable2 = mdfScopeHandler.execWithDisabledScope()) {
            // Without loading, only the new roots already present in the package get flags,
            // because setScopeFlags skips ids it cannot resolve.
            if (loadObjects && !mdfScopeHandler.isScopeDefinitionMode()) {
                final IStatus loadArtifactsStatus = this.loadScopeArtifacts(mdfScopeHandler, newScopeRoots, new SubProgressMonitor(progressMonitor, 60));
                // A failed load returns its status at once; the roots added above stay recorded,
                // but no flags are set and no event is fired.
                if (!loadArtifactsStatus.isOK()) {
                    return loadArtifactsStatus;
                }
            }
            
            this.setScopeFlags(newScopeRoots, null);
            progressMonitor.worked(25);
        }

        // Resolved after flagging so that artifacts just loaded are found; see
        // getArtifactsOfScopeRoots for the UUID fallback.
        final Set<MDFObject> newScopeRootArtifacts = this.getArtifactsOfScopeRoots(newScopeRoots);

        for (MDFObject newScopeRoot : newScopeRootArtifacts) {
            clearRedundanciesInScopeDefinition(_outermostPackage, newScopeRoot);
        }

        // The event is fired only for an active scope and only when at least one new root resolved
        // to an object; the payload is those objects.
        if(!newScopeRootArtifacts.isEmpty() && isActiveScope) {
            final Set<Object> scopeRoots = new HashSet<>();
            scopeRoots.addAll(newScopeRootArtifacts);

            final MDFScopeChangeEvent scopeChangeEvent = new MDFScopeChangeEvent(this.getScopeUUID(),
                                                                                 MDFScopeChangeEvent.MDFScopeChangeEventType.ARTIFACTS_ADDED,
                                                                                 scopeRoots, _outermostPackage);
            mdfScopeHandler.fireScopeChangeEvent(scopeChangeEvent);
        }

        ModelUtil.checkModelIntegrityIfEnabled(_outermostPackage);

        progressMonitor.done();
        return Status.OK_STATUS;
    }
    

    /**
     * Returns only the objects whose removal succeeded. Inputs that are neither MDFObject nor
     * proxy are ignored, and so are ids in the initial scope. Dynamic loading is turned off here,
     * but only through the single-thread variant.
     */
    protected Set<Object> removeFromScope(Collection<Object> scopeRootObject, MDFObjectInScopeCollector visitor) {
        final Set<Object> removedFromScope = new HashSet<>();

        try (MDFAutoCloseable authDisabled = ((MDFOutermostPackageImpl)this.getOutermostPackage()).execWithAuthorityManagementDisabled();
                MDFAutoCloseable scopeDisabled = ((MDFOutermostPackageImpl)this.getOutermostPackage()).execWithDynamicLoadDisabled()) {
            final Set<String> defaultScope = InitialScopeContentHelper.getInitialScopeXMIIDs(this.getOutermostPackage());

            for (Object scopeObject : scopeRootObject) {
                if (scopeObject instanceof MDFObject || scopeObject instanceof AbstractMDFObjectProxy) {
                    final String xmiid = scopeObject instanceof MDFObject ? ((MDFObject)scopeObject).getXMIID() :
                                                                            ((AbstractMDFObjectProxy)scopeObject).getXmiid();

                    // Initial scope content can never be removed. For example, if X's XMI id is in
                    // the initial set, X is neither unflagged nor reported.
                    if (!defaultScope.contains(xmiid)) {
                        final boolean wasRemovedFromScope = this.removeFromScope(xmiid);
                        if (wasRemovedFromScope) {
                            removedFromScope.add(scopeObject);
                            // The visitor collects what it unmarks, and removeFromScope(handler,
                            // ...) later hands those ids to the unload as ids to ignore.
                            internalUnsetScopeFlags(scopeObject, visitor);
                        }
                    }
                }
            }
        }
        
        return removedFromScope;
    }

    /**
     * XMI ids of roots already in scope; addElementsToScope calls this once for each candidate
     * root.
     */
    protected abstract Collection<String> getOldScopeRoots();

    @Override
    public void removeFromScope(IMDFClientScopeHandler mdfScopeHandler, Collection<Object> scopeRootsToRemove, boolean isActiveScope) {

        // A null or empty input fires no event at all.
        if(scopeRootsToRemove == null || scopeRootsToRemove.isEmpty()) {
            return;
        }

        final MDFObjectInScopeCollector visitor = new MDFObjectInScopeCollector();
        final Set<Object> removedFromScope = this.removeFromScope(scopeRootsToRemove, visitor);

        if(isActiveScope && !mdfScopeHandler.isScopeDefinitionMode()) {
            // The unload gets the removed objects, the ids the visitor collected as ids to ignore,
            // and the XMI ids of the roots still in scope.
            final IStatus status = this.unloadScopeRoot(removedFromScope, visitor.getAddedToScopeOrBoundary(), this.getScopeElementXmiids());

            if(!status.isOK()) {
                // Throwing here skips the removal event, although the scope flags were already
                // cleared by the removal step.
                throw MDFRuntimeException.build(status);
            }
        }
        
        // Fired for an active scope even when nothing was actually removed, in which case the
        // payload set is empty.
        if(isActiveScope) {
            final MDFScopeChangeEvent scopeChangeEvent = new MDFScopeChangeEvent(this.getScopeUUID(),
                                                                                 MDFScopeChangeEvent.MDFScopeChangeEventType.ARTIFACTS_REMOVED,
                                                                                 removedFromScope, this.getOutermostPackage());

            mdfScopeHandler.fireScopeChangeEvent(scopeChangeEvent);
        }
    }
    
    /**
     * Only real model objects get the subtree unmark and the ancestor unwinding; proxies are
     * marked not in scope by themselves.
     */
    private void internalUnsetScopeFlags(Object object, IScopeChangeVisitor visitor) {
        if(object instanceof MDFObject) {
            final MDFObject mdfObject = (MDFObject)object;
            TreeNotInScopeMarker.markTreeAsNotInScope(mdfObject, visitor);
            unsetOutOfScopeNavigableFlag(mdfObject);
        } else {
            MDFScopeUtil.markAsNotInScope(object);
        }
    }

    private void unsetOutOfScopeNavigableFlag(MDFObject mdfObject) {
        MDFObject parent = mdfObject.refImmediateComposite();
        // An ancestor's flag is cleared only when none of its composite children still needs it.
        // Example: removing C from R > A > B > C clears B, then A too when B was A's only flagged
        // child, because B's flag is cleared before A is checked.
        while (parent != null && parent.mdfIsOutOfScopeNavigable()) {
            final boolean isParentStillNeeded = isParentStillNeeded(parent);
            if (!isParentStillNeeded) {
                ((GMDObject)parent).setOutOfScopeNavigable(false);
            } else {
                break;
            }

            parent = parent.refImmediateComposite();
        }
    }

    private static boolean isParentStillNeeded(MDFObject parent) {
        // Looks at every composite child reference and stops at the first child that is in scope
        // or navigable.
        final Iterator<MDFReference> childReferenceIterator = parent.mdfCreateReferenceIterator(EnumSet.of(MDFReferenceIteratorKind.COMPOSITE_CHILDREN));
        while (childReferenceIterator.hasNext()) {
            final MDFReference childReference = childReferenceIterator.next();
            for (MDFObject child : childReference) {
                if(child.mdfIsInScope() || child.mdfIsOutOfScopeNavigable()) {
                    return true;
                }
            }
        }
        return false;
    }

    private Set<MDFObject> getArtifactsOfScopeRoots(Set<MDFScopeRoot> newScopeMap)
    {
        final Set<String> xmiids = MDFScopeRoot.getXmiids(newScopeMap);
        final Set<String> uuids = MDFScopeRoot.getUuids(newScopeMap);

        final Set<MDFObject> newScopeRoots = new HashSet<>();

        // If even one root resolves by XMI id, no UUID lookup is made; the UUID lookup runs only
        // when none of them resolve.
        if(!newScopeMap.isEmpty())
        {
            newScopeRoots.addAll(_outermostPackage.getElementsByXMIID(xmiids));
            if(newScopeRoots.isEmpty())
            {
                newScopeRoots.addAll(_outermostPackage.getElementsByUUID(uuids));
            }
        }

        return newScopeRoots;
    }

    private Set<MDFScopeRoot> addElementsToScope(IMDFScopeHandler mdfScopeHandler, Set<MDFScopeRoot> scopeRootObjects) {
        Set<MDFScopeRoot> newScopes = new HashSet<>();
        try (MDFAutoCloseable autoClosable1 = _outermostPackage.execWithAuthorityManagementDisabled();
        MDFAutoCloseable autoClosable2 = _outermostPackage.execWithDynamicLoadDisabled();
             MDFAutoCloseable autoClosable3 = mdfScopeHandler.execWithDisabledScope()){
            for (MDFScopeRoot scopeRoot : scopeRootObjects) {
                // New roots are compared with old ones by XMI id only.
                if(!this.getOldScopeRoots().contains(scopeRoot.getXmiid())) {
                    this.addToScope(scopeRoot);
                    newScopes.add(scopeRoot);
                }
            }
        }
        return newScopes;
    }

    protected IInternalMDFOutermostPackage getOutermostPackage() {
        return _outermostPackage;
    }

    @Override
    public IStatus loadScopeArtifacts(IMDFClientScopeHandler mdfClientScopeHandler, Set<MDFScopeRoot> newScopeRoots, IProgressMonitor monitor) {
        return _scopeLoadService.loadScopeArtifacts(mdfClientScopeHandler, newScopeRoots, this, monitor);
    }

    @Override
    public IStatus unloadScopeRoot(Set<Object> removedFromScope, Set<String> toBeIgnored, Collection<String> scopeRoots) {
        return _scopeLoadService.unloadScopeRoot(removedFromScope, toBeIgnored, scopeRoots);
    }

    @Override
    public IResultStatus<Set<MDFScopeRoot>> unloadAndLoadScopeArtifacts(IUnloadStrategy unloadStrategy, IMDFClientScopeHandler mdfClientScopeHandler, IMDFScope lastActiveScope, IProgressMonitor monitor) {
        return _scopeLoadService.unloadAndLoadScopeArtifacts(unloadStrategy, mdfClientScopeHandler, this, lastActiveScope, monitor);
    }
    
    @Override
    public Set<MDFScopeRoot> getAllScopeRoots() {
        // Collecting into a set merges roots that appear in both streams; with the
        // getTemporaryScopeElements below, the temporary roots are a subset of getScopeElements.
        final Stream<MDFScopeRoot> scopeElementsStream = Stream.concat(this.getScopeElements().stream(), this.getTemporaryScopeElements().stream());
        return scopeElementsStream.collect(Collectors.toSet());
    }
    
    @Override
    public Set<String> getTemporaryScopeElementXmiids() {
        // Temporary roots that share an XMI id appear only once in the result.
        return getTemporaryScopeElements().stream().map(t -> t.getXmiid()).collect(Collectors.toSet());
    }
    
    @Override
    public Set<String> getTemporaryScopeElementUuids() {
        return getTemporaryScopeElements().stream().map(t -> t.getUuid()).collect(Collectors.toSet());
    }
    
    @Override
    public Set<MDFScopeRoot> getTemporaryScopeElements() {
        return getScopeElements().stream().filter(MDFScopeRoot::isTemporary).collect(Collectors.toSet());
    }
    
    @Override
    public Set<String> getScopeElementXmiids() {
        // Used by removeFromScope as the list of roots still in scope when it unloads.
        return getScopeElements().stream().map(t -> t.getXmiid()).collect(Collectors.toSet());
    }
    
    @Override
    public Set<String> getScopeElementUuids() {
        return getScopeElements().stream().map(t -> t.getUuid()).collect(Collectors.toSet());
    }
}
