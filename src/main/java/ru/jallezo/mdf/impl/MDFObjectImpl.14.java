package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerType;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.ForeignOutermostProxy;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.scope.ActiveScopeRoots;
import vellavex.mdf.scope.MDFScopeUtil;
import vellavex.mdf.scope.ScopeBoundaryCalculator;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.concurrent.ICallable;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import javax.jmi.model.AttributeKindEnum;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IMDFAutoValueSetter;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.MDFVolatileMap;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.undo.MDFUndoProxyReplaced;
import ru.jallezo.mdf.impl.mdfobject.ScopeFlagUpdater;

/**
 * Base for model objects. Subclasses must override the internalCollect methods, since the versions
 * here throw UnsupportedOperationException.
 */
@SuppressWarnings("unchecked")
public abstract class MDFObjectImpl extends MDFFeaturedImpl implements MDFObject, IAdaptable, IShadowableObject, Cloneable {
    // setter logged for undo when the name uniqueness suffix changes
    private static Method _nameUniquenessSuffixSetMethod = mdfGetMethod1(MDFObjectImpl.class,
            "mdfSetNameUniquenessSuffix", String.class);

    /**
     *
     * Check if an object (MDFObject or Proxy) is in scope or at the boundary
     * of an active scope. If no scope is active, nothing will be done but
     * return true.
     */
    protected boolean isInScopeOrBoundary(Object object) {
        // Without an active scope every object counts as reachable, so true is returned for
        // anything, including null and objects that are neither proxy nor MDFObject.
        if (repository.getMdfScopeHandler().isScopeActive()) {
            // for proxies inScope and inScopeBoundary need to be checked explicitly
            if (object instanceof AbstractMDFObjectProxy) {
                AbstractMDFObjectProxy proxy = (AbstractMDFObjectProxy)object;
                // Proxies are checked only for scope and boundary; unlike loaded objects they have
                // no out-of-scope-navigable flag to fall back on.
                if (!proxy.isInScope() && !proxy.isInScopeBoundary()) {
                    // return in case of object being out of scope and not on the boundary
                    return false;
                }
            } else if (object instanceof MDFObject) {
                MDFObject mdfObject = (MDFObject)object;
                // A loaded object passes if any one of the three flags is set.
                if (!mdfObject.mdfIsInScope() && !mdfObject.mdfIsInScopeBoundary() &&
                    !mdfObject.mdfIsOutOfScopeNavigable()) {
                    // return in case of object being out of scope and not on the boundary
                    // and not on navigable
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * If possibleProxy is a MDFObject returns it directly. If it is a proxy the related objects
     * (if existing as MDFObject) will be determined and returned. If the related objects
     * do not exist, the proxies will be returned.
     *
     * @param possibleProxy
     * @param roleOnThisSide role on this side name if related object has be loaded
     * @param roleOnOppositeSide role on opposite side name (not used here)
     * @return the resolved object or the proxy
     */
    protected Object handleProxy(Object possibleProxy, String roleOnThisSide, String roleOnOppositeSide) {
        // Order matters: loaded objects and foreign proxies are resolved even during unload or
        // merge, while the other proxy kinds are left untouched in that state.
        if (possibleProxy instanceof MDFObject) {
            return possibleProxy;
        } else if (possibleProxy instanceof ForeignOutermostProxy) {
            return ((ForeignOutermostProxy)possibleProxy).getForeignObject();
        } else if (repository.isInUnload() || repository.isMerging()) {
            // while in unload or merging, we do not do anything with the related objects
            return possibleProxy;
        } else if (possibleProxy instanceof MDFNoReadAccessProxy) {
            // A proxy without read access is never resolved; listeners are told of the refusal and
            // the proxy itself is returned.
            fireRefuseActionObjectAccess((MDFNoReadAccessProxy) possibleProxy);
            return possibleProxy;
        } else if (possibleProxy instanceof MDFObjectProxy) {
            MDFOutermostPackage outermostPackage = mdfGetOutermostPackage();
            MDFObjectProxy proxy = ((MDFObjectProxy)possibleProxy);
            // The loaded-object map is looked up by XMI id here, but after a load the UUID map is
            // used to find the result.
            MDFObject mdfObject = (MDFObject)outermostPackage.getLoadedXMIID2MDFObject().get(proxy.getXmiid());
            if (mdfObject == null) {
                // object not loaded yet
                if (!outermostPackage.isDynamicLoadEnabled()) {
                    // it is disallowed to load the object, return the proxy:
                    fireRefusedDueToDisabledDynamicLoad(this);
                    return possibleProxy;
                }

                // Checked after the dynamic-load flag, so when both conditions hold only the
                // disabled-load refusal is fired.
                if (outermostPackage.getDB().isInOfflineMode()) {
                    // not possible to load related object in offline mode:
                    fireRefuseDueNoDynamicLoadInOffline(this);
                    return possibleProxy;
                }

                // Scope is checked only before a load; an object that is already loaded is
                // returned whatever its scope.
                if (!outermostPackage.getMdfScopeHandler().isInScopeOrScopeBoundary(proxy)) {
                    // out of scope and not on the boundary: keep the proxy
                    return possibleProxy;
                }

                // The load may still not produce the object; the null check below then keeps the
                // proxy.
                outermostPackage.getDB().loadMDFObjectProxies(this, roleOnThisSide, new MDFObjectProxy[]{proxy});
                mdfObject = (MDFObject)outermostPackage.getLoadedUUID2MDFObject().get(proxy.getUuid());

                if (mdfObject == null) {
                    // object could not be loaded
                    return possibleProxy;
                }
            } else {
                // enlist proxy replacement:
                MDFUndoManager undoManager = ((MDFOutermostPackageImpl)outermostPackage).getUndoManager();
                if (undoManager != null) {
                    // Undo is enlisted only when the proxy is swapped for an object that was
                    // already loaded, not after a fresh load.
                    undoManager.enlistUndo(new MDFUndoProxyReplaced(this, roleOnThisSide, (AbstractMDFObjectProxy)possibleProxy, -1));
                }
            }

            // we got the mdfObject, let's update the scope flag
            updateScopeFlag(roleOnThisSide, mdfObject);

            return mdfObject;
        } else {
            // Any other value, including null, is rejected with a runtime exception.
            throw new MDFRuntimeException("object was neither proxy nor mdfObject:" + possibleProxy);
        }
    }

    /**
     * Make sure that the related object has the right scope/boundary flag, which depends on the
     * role being navigated.
     *
     * @param roleOnThisSide this side role name
     * @param mdfObject related object loaded / got from proxy
     */
    private void updateScopeFlag(String roleOnThisSide, MDFObject mdfObject) {
        try {
            if (mdfObject == null) {
                return;
            }

            MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl)mdfGetOutermostPackage();
            ActiveScopeRoots activeScopeRootXmiids = outermostPackage.getMdfScopeHandler().getActiveScopeRootXmiids();

            // Dynamic load is switched off while the flags are computed, so reading relation info
            // or the boundary cannot load further objects; it is restored when the block closes.
            try (MDFOutermostPackageImpl.MDFAutoCloseable disableReload = outermostPackage.execWithDynamicLoadDisabled()) {
                // Flags are only ever set here, never cleared.
                if (mdfGetClass().mdfGetRelationInfo(roleOnThisSide).isToTargetIsComposite()) {
                    // composite navigation: the related object follows the scope of "this"
                    if (isInScope()) {
                        ((GMDObject) mdfObject).setInScope(true);
                    }
                } else {
                    // The boundary is computed against the root XMI ids that were read before
                    // dynamic load was disabled.
                    if (ScopeBoundaryCalculator.isInScopeBoundary(mdfObject, activeScopeRootXmiids)) {
                        // other navigations only mark the boundary
                        ((GMDObject) mdfObject).setInScopeBoundary(true);
                    }
                }
            }
        } catch (Throwable thrown) {
            // closing may throw checked exceptions, which are passed on undeclared
            throw rethrow$(thrown);
        }
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public Iterator<MDFReference> mdfCreateReferenceIterator(MDFReferenceIteratorKind referenceIteratorKind) {
        return mdfCreateReferenceIterator(EnumSet.of(referenceIteratorKind));
    }

    /**
     * Create an Iterator over the {@link MDFReference}s owned by this object.
     *
     * @param referenceIteratorKind one of the constants for which relations of the object an iterator is wanted
     * @param includeEmptyRelations determines if the empty relations should be included (non empty relations are always included)
     * @return the {@link Iterator} for the specified {@code referenceIteratorKind}
     */
    @Override
    public Iterator<MDFReference> mdfCreateReferenceIterator(MDFReferenceIteratorKind referenceIteratorKind, boolean includeEmptyRelations) {
        return mdfCreateReferenceIterator(EnumSet.of(referenceIteratorKind), includeEmptyRelations);
    }

    /**
     * Create an Iterator over the {@link MDFReference}s owned by this object. This method <b>does not protect against concurrend modifications</b> of the contained
     * elements and role names. Appropriate locking of the {@link #mdfGetOutermostPackage()} has to be performed to ensure
     * usefull outcome of the iteration.
     *
     * @param referenceIteratorKinds one or more of the constants for which relations of the object an iterator is wanted
     * @param includeEmptyRelations determines if the empty relations should be included (non empty relations are always included)
     * @return the {@link Iterator} for the specified {@code referenceIteratorKind}s
     */
    @Override
    public Iterator<MDFReference> mdfCreateReferenceIterator(EnumSet<MDFReferenceIteratorKind> referenceIteratorKinds, boolean includeEmptyRelations) {
        // Two collection paths. Repositories supporting the reference iterator filter by kind and
        // emptiness while collecting. Otherwise all references are collected through the
        // deprecated method and filtered by MDFReferenceIterator, which receives no
        // includeEmptyRelations flag.
        if (repository.supportsReferenceIterator()) {
            // Capacity is the relation count of the class; the list still grows if more references
            // are added.
            List<MDFReference> references = new ArrayList<>(mdfGetClass().mdfGetRelationInfos().length);
            MDFReferenceIteratorEnvironment iteratorEnvironment = MDFReferenceIteratorEnvironment.create(referenceIteratorKinds);
            iteratorEnvironment.setIncludeEmptyRelations(includeEmptyRelations);
            internalCollectMDFReferences(references, iteratorEnvironment);
            // Callers get a read-only view; remove() on the iterator throws
            // UnsupportedOperationException.
            return Collections.unmodifiableList(references).iterator();
        }

        List<MDFReference> references = new LinkedList<MDFReference>();
        // This base implementation throws UnsupportedOperationException, so this path works only
        // when a subclass overrides the deprecated collector.
        internalCollectMDFReferences(references);
        return new MDFReferenceIterator(references, referenceIteratorKinds);
    }

    /**
     * Create an Iterator over the {@link MDFReference}s owned by this object, including empty relations.
     * This method <b>does not protect against concurrend modifications</b> of the contained
     * elements and role names. Appropriate locking of the {@link #mdfGetOutermostPackage()} has to be performed to ensure
     * usefull outcome of the iteration.
     *
     * @param referenceIteratorKinds one or more of the constants for which relations of the object an iterator is wanted
     * @return the {@link Iterator} for the specified {@code referenceIteratorKind}s
     */
    @Override
    public Iterator<MDFReference> mdfCreateReferenceIterator(EnumSet<MDFReferenceIteratorKind> referenceIteratorKinds) {
        // Defaults to including empty relations.
        return mdfCreateReferenceIterator(referenceIteratorKinds, true);
    }

    /**
     * Create an Iterator over the {@link MDFInternalReference}s owned by this object. This method <b>does not protect against concurrend modifications</b> of the contained
     * elements and role names. Appropriate locking of the {@link #mdfGetOutermostPackage()} has to be performed to ensure
     * usefull outcome of the iteration.
     *
     * @param referenceIteratorKinds one or more of the constants for which relations of the object an iterator is wanted
     * @return the {@link Iterator} for the specified {@code referenceIteratorKind}s
     */
    public Iterator<MDFInternalReference> mdfCreateInternalReferenceIterator(EnumSet<MDFReferenceIteratorKind> referenceIteratorKinds) {
        List<MDFInternalReference> references = new ArrayList<>(mdfGetClass().mdfGetRelationInfos().length);
        internalCollectInternalMDFReferences(references, MDFReferenceIteratorEnvironment.create(referenceIteratorKinds));
        return Collections.unmodifiableList(references).iterator();
    }

    /**
     * Collects all {@link MDFReference}s of the current object.
     *
     * @param mdfReferences Collecting list to call {@link Collection#add(Object)} on.
     * @deprecated use {@link #internalCollectMDFReferences(Collection, MDFReferenceIteratorEnvironment)} to specify, if also empty relations should be reported.
     */
    @Override
    @Deprecated
    protected void internalCollectMDFReferences(Collection<MDFReference> mdfReferences) {
        throw new UnsupportedOperationException("Not implemented here - overwrite in subclass");
    }

    /**
     * Collects all {@link MDFReference}s of the current object.
     *
     * @param mdfReferences        Collecting list to call {@link Collection#add(Object)} on.
     * @param referenceIteratorEnv contains information about the iterated references
     */
    protected void internalCollectMDFReferences(Collection<MDFReference> mdfReferences, MDFReferenceIteratorEnvironment referenceIteratorEnv) {
        throw new UnsupportedOperationException("Not implemented here - overwrite in subclass");
    }

    /**
     * Collects all {@link MDFInternalReference}s of the current object.
     *
     * @param mdfReferences        Collecting list to call {@link Collection#add(Object)} on.
     * @param referenceIteratorEnv contains information about the iterated references
     */
    protected void internalCollectInternalMDFReferences(Collection<MDFInternalReference> mdfReferences, MDFReferenceIteratorEnvironment referenceIteratorEnv) {
        throw new UnsupportedOperationException("Not implemented here - overwrite in subclass");
    }

    /**
     * Updates the scope flags after an object has been connected to this object.
     * Does nothing if no scope is active.
     *
     * @param object the newly connected object
     * @param isComposite
     * @param thisEndIsComposite
     * @param isTypeOfRelation
     * @param thisEndIsTypeOfRelation
     */
    protected void mdfInternalUpdateScopeFlagAddedCase(Object object, boolean isComposite, boolean thisEndIsComposite, boolean isTypeOfRelation, boolean thisEndIsTypeOfRelation) {
        // Whether a scope is active is judged by the active scope UUID here, not by
        // isScopeActive() as in isInScopeOrBoundary.
        if (repository.getMdfScopeHandler().getActiveScopeUUID() == null) {
            // no scope active - nothing to be done
            return;
        }

        MDFScopeUtil.updateScopeFlagAddedCase(repository.getMdfScopeHandler(), this, object, isComposite, thisEndIsComposite, isTypeOfRelation, thisEndIsTypeOfRelation);
    }

    protected void mdfInternalUpdateScopeFlagRemovedCase(Object object, boolean isComposite, boolean thisEndIsComposite, boolean isTypeOfRelation, boolean thisEndIsTypeOfRelation) {
        // Unlike the added case there is no active-scope check; the updater is built and run on
        // every removal, and the typeOf flags are not passed on.
        ScopeFlagUpdater flagUpdater = ScopeFlagUpdater.build(this, object, isComposite, thisEndIsComposite);

        flagUpdater.updateScopeFlagRemovedCase();
    }

    /**
     * Converts bytes of a DateTime to a DateTime.
     *
     * @param byte0
     * @param byte1
     * @param byte2
     * @param byte3
     * @param byte4
     * @return
     */
    protected Date getDateFromByte(byte byte0, byte byte1, byte byte2, byte byte3, byte byte4) {
        return MDFObjectUtil.getDateFromByte(byte0, byte1, byte2, byte3, byte4);
    }

    /**
     * Converts a DateTime to bytes.
     *
     * @param date
     * @return
     */
    protected byte[] getByteFromDate(Date date) {
        return MDFObjectUtil.getByteFromDate(date);
    }

    /**
     * Compares a DateTime and a DateTime that is stored in bytes.
     *
     * @param date         The DateTime to be compared.
     * @param stored_byte0 The first byte of the Date stored in the MDFObject.
     * @param stored_byte1 The second byte of the Date stored in the MDFObject.
     * @param stored_byte2 The third byte of the Date stored in the MDFObject.
     * @param stored_byte3 The forth byte of the Date stored in the MDFObject.
     * @param stored_byte4 The fith byte of the Date stored in the MDFObject.
     * @return true is the Date are matching.
     */
    @SuppressWarnings("deprecation")
    protected boolean compareDateWithByteDate(Date date, byte stored_byte0, byte stored_byte1, byte stored_byte2, byte stored_byte3, byte stored_byte4) {
        // compare in bytes
        byte[] byteValues = getByteFromDate(date);
        // Exact byte match first; only on a mismatch are the bytes decoded and compared as dates.
        if (byteValues[0] == stored_byte0 && byteValues[1] == stored_byte1 && byteValues[2] == stored_byte2 && byteValues[3] == stored_byte3 && byteValues[4] == stored_byte4)
            return true;

        // compare in dates, ignoring milliseconds
        Date bytesDate = getDateFromByte(stored_byte0, stored_byte1, stored_byte2, stored_byte3, stored_byte4);
        // After a byte mismatch, a null on either side means no match.
        if (date == null || bytesDate == null)
            return false;
        // Whole seconds are compared, so milliseconds are ignored: getTime values 36000100 and
        // 36000950 both divide to 36000 and match.
        if ((date.getTime() / 1000) == (bytesDate.getTime() / 1000)) return true;
        return false;
    }

    /**
     * Compares two objects. Does not throw a null pointer exceptions
     *
     * @param o1
     * @param o2
     * @return true if o1 equals to o2 but also if both elements are null
     */
    protected boolean equalsSafely(Object o1, Object o2) {
        // Both null count as equal; otherwise the result is o1.equals(o2), so o1's equals decides.
        return o1 != null ? o1.equals(o2) : o2 == null;
    }

    /**
     *
     * @return whether change documentation is enabled in the repository
     */
    protected boolean mdfNeedChangeDocumentation() {
        return repository.isChangeDocumentationEnabled();
    }

    /**
     * Sets an auto value last modification, if access and lock state are checked.
     *
     * @param featureName A name of a feature which should be set.
     * @param tag         The auto value tag.
     */
    public void mdfSetAutoValueLastModification(final String featureName, final String tag) {
        // Last-modification auto values are set only when both access checking and lock-state
        // checking are enabled; otherwise the call does nothing.
        if (!repository.isCheckAccess() || !repository.isCheckLockState()) {
            return;
        }
        MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) mdfGetOutermostPackage();
        // The auto value setters run with change documentation disabled, so the writes they make
        // are not themselves documented as changes.
        outermostPackage.runWithChangeDocumentationDisabled(new ICallable<Void, RuntimeException>() {
            @Override
            public Void call() {
                internalMDFSetAutoValueLastModification(featureName, tag);
                return null;
            }
        });
    }

    /**
     * Use this method to propagate an autovalue to the parent of an MDFObject. The registered
     * auto value setters are asked to do the propagation.
     *
     * @param mdfTag MDFTag that is passed to the auto value setters.
     */
    protected void mdfPropagateAutoValueToParent(MDFTag mdfTag) {
        // Nothing is propagated unless the class is marked to propagate changes to its parent.
        if (!mdfGetClass().isPropagateChangeToParent()) {
            return;
        }

        for (IMDFAutoValueSetter autoValueSetter : repository.getAutoValueSetters()) {
            autoValueSetter.propagateAutoValueToParent(this, mdfTag);
        }
    }

    /**
     * Sets an auto value creation.
     *
     * @param featureName A name of a feature which should be set.
     * @param tag         A string which defined what is to set:
     *                    - os.login
     *                    - systime
     */
    public void mdfSetAutoValueCreation(final String featureName, final String tag) {
        MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) mdfGetOutermostPackage();
        outermostPackage.runWithChangeDocumentationDisabled(new ICallable<Void, RuntimeException>() {
            @Override
            public Void call() {
                // Only "systime" and "os.login" set a value; any other tag returns without
                // notifying the auto value setters. A null tag throws NullPointerException.
                if (tag.equals("systime")) {
                    mdfSetValue(featureName, new Date());
                } else if (tag.equals("os.login")) {
                    // Taken from the JVM user.name system property; null is written if that
                    // property is unset.
                    String oslogin = System.getProperty("user.name");
                    mdfSetValue(featureName, oslogin);
                } else {
                    return null;
                }
                // Reached only after one of the two tags has set a value.
                internalMDFSetAutoValueLastModification(featureName, tag);
                return null;
            }
        });
    }

    public void mdfSetAutoValueID(String featureName, String tag) {
        // Only enlists the request with the repository; no value is written here.
        repository.enlistAutoValueSet(MDFTag.AUTO_VALUE_ID, this, featureName);
    }

    public MDFObject mdfGetLinkedValue(String classAndAttribute, Object key) {
        // split takes a regex, so the dot is escaped. "Part.name" gives class "Part" and attribute
        // "name". Without a dot, split[1] throws ArrayIndexOutOfBoundsException, and anything
        // after a second dot is ignored.
        String[] split = classAndAttribute.split("\\.");
        String classname = split[0].trim();
        String attributeName = split[1].trim();

        return repository.getLinkedValue(classname, attributeName, key);
    }

    /**
     * Deprecated - working directories are not supported.
     */
    @Override
    @Deprecated
    public String getPersonalWorkingDirectory() {
        return null;
    }

    /**
     * Deprecated - working directories are not supported.
     */
    @Override
    @Deprecated
    public void setPersonalWorkingDirectory(String newPath) {
    }

    /**
     * Deprecated - working directories are not supported.
     */
    @Override
    @Deprecated
    public String mdfGetPersonalWorkingDirectory() {
        return null;
    }

    /**
     * Deprecated - working directories are not supported.
     */
    @Override
    @Deprecated
    public void mdfSetPersonalWorkingDirectory(String personalWorkingDirectory) {
    }

    /**
     * Deprecated - working directories are not supported.
     */
    @Override
    @Deprecated
    public String mdfGetGlobalWorkingDirectory() {
        return null;
    }

    /**
     * Deprecated - working directories are not supported.
     */
    @Override
    @Deprecated
    public void mdfSetGlobalWorkingDirectory(String workingDirectory) {
    }

    /**
     * Deprecated - working directories are not supported.
     */
    @Override
    @Deprecated
    public String getGlobalWorkingDirectory() {
        return null;
    }

    /**
     * Deprecated - working directories are not supported.
     */
    @Override
    @Deprecated
    public void setGlobalWorkingDirectory(String newPath) {
    }

    /**
     * Use {@link #mdfGetNameUniquenessSuffix()} instead.
     *
     * @return an unique suffix for the name of "this" or null
     */
    @Override
    public String getNameUniquenessSuffix() {
        return mdfGetNameUniquenessSuffix();
    }

    /**
     * @return a unique suffix for the name of "this" or null
     */
    @Override
    public String mdfGetNameUniquenessSuffix() {
        // Only classes that may be files carry a suffix; all others always report null.
        if (mdfGetClass().mdfProhibitsFiles()) { // ignore class that is not a file node
            return null;
        }
        // only look up the volatile attribute map, do not create it
        MDFVolatileMap volatileAttributeMap = repository.checkVolatileAttributeMap("nameUniquenessSuffixMap");
        if (volatileAttributeMap != null) {
            return (String)volatileAttributeMap.get(this);
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setNameUniquenessSuffix(final String nameUniquenessSuffix) {
        mdfSetNameUniquenessSuffix(nameUniquenessSuffix);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mdfSetNameUniquenessSuffix(final String nameUniquenessSuffix) {
        if (mdfGetClass().mdfProhibitsFiles()) { // ignore class that is not a file node
            return;
        }

        // With a time slice active, the write goes to the shadow artifact instead; the
        // isShadowArtifact check keeps the shadow's own call from redirecting again.
        if (repository.isTimeSliceActive() && !isShadowArtifact()) {
            checkTimeSliceTransaction(true);
            MDFObject shadow = getShadowArtifact(this, true);
            shadow.mdfSetNameUniquenessSuffix(nameUniquenessSuffix);
            return;
        }
        if (!mdfContextAttributesChangable("nameUniquenessSuffix")) {
            return; // writing context attributes is disabled
        }
        if (!hasWriteAccess("nameUniquenessSuffix")) {
            return; // no write access
        }

        MDFVolatileMap volatileAttributeMap = mdfGetOutermostPackage().getVolatileAttributeMap("nameUniquenessSuffixMap");
        MDFObjectImpl referenceTimeSliceActiveArtifact = getReferenceObjectForTimeSlice(this);
        String oldValue = (String)volatileAttributeMap.get(referenceTimeSliceActiveArtifact);
        // Skipping equal values avoids undo entries, change log entries and events for writes that
        // change nothing.
        if (ObjectUtils.equalsSafely(oldValue, nameUniquenessSuffix)) {
            return; // value did not change, so we are done here
        }

        // Started before the map changes and always finished in the finally block, even if sync,
        // change log or a listener throws.
        operationStarted4Attribute("nameUniquenessSuffix", oldValue, nameUniquenessSuffix);
        try {
            // Null removes the entry instead of storing null; the getter returns null in both
            // cases.
            if (nameUniquenessSuffix == null) {
                volatileAttributeMap.remove(referenceTimeSliceActiveArtifact);
            } else {
                volatileAttributeMap.put(referenceTimeSliceActiveArtifact, nameUniquenessSuffix);
            }
            if (needUndo()) {
                // The setter's Method is logged so that undo can reapply the old value through the
                // same setter.
                logPropertySet(_nameUniquenessSuffixSetMethod, oldValue, nameUniquenessSuffix);
            }
            if (needContainerSync()) {
                syncAttributeChange(referenceTimeSliceActiveArtifact, "nameUniquenessSuffix", AttributeKindEnum.CONFIGURATION_ATTRIBUTE, oldValue, nameUniquenessSuffix);
            }

            if (mdfNeedChangeLog()) {
                mdfChangeLogAttributeChange(referenceTimeSliceActiveArtifact, "nameUniquenessSuffix", AttributeKindEnum.CONFIGURATION_ATTRIBUTE, oldValue, nameUniquenessSuffix);
            }
            // Both auto values go through mdfSetAutoValueLastModification, which applies its own
            // access and lock-state checks.
            if (mdfNeedChangeDocumentation()) {
                mdfSetAutoValueLastModification("lastModificationTime", "systime");
            }
            if (mdfNeedChangeDocumentation()) {
                mdfSetAutoValueLastModification("lastModificationUser", "os.login");
            }
            if (needEvent()) {
                // Listeners are notified last, after the map, undo log, container sync and change
                // log are updated.
                firePropertySet("nameUniquenessSuffix", AttributeKindEnum.CONFIGURATION_ATTRIBUTE, oldValue, nameUniquenessSuffix);
            }
        } finally {
            operationFinished();
        }
    }

    /**
     * Set the value of the specified feature. The working directory and name uniqueness
     * suffix features are handled here, all others by the super class.
     *
     * @param k The feature of the MDFObject which should get the value {@code v}.
     * @param v The value which should be set to the feature {@code k}.
     */
    @Override
    public void mdfSetValue(String k, Object v) {
        // These three features are routed to their own setters before the superclass. The working
        // directory setters do nothing, so those values are discarded. A non-String value throws
        // ClassCastException.
        if ("personalWorkingDirectory".equals(k)) {
            mdfSetPersonalWorkingDirectory((String)v);
        } else if ("globalWorkingDirectory".equals(k)) {
            mdfSetGlobalWorkingDirectory((String)v);
        } else if ("nameUniquenessSuffix".equals(k)) {
            mdfSetNameUniquenessSuffix((String)v);
        } else {
            super.mdfSetValue(k, v);
        }
    }

    /**
     * Get the java representation type for the specified attribute.
     */
    @Override
    public Class<?> mdfGetFeatureType(String k) {
        // Must name the same three features as mdfGetValue and mdfSetValue, so that the reported
        // type matches what they accept.
        if ("nameUniquenessSuffix".equals(k)) {
            return String.class;
        } else if ("globalWorkingDirectory".equals(k)) {
            return String.class;
        } else if ("personalWorkingDirectory".equals(k)) {
            return String.class;
        } else {
            return super.mdfGetFeatureType(k);
        }
    }

    /**
     * Get the value of the specified feature.
     *
     * @param k The feature to fetch.
     * @return The value for the specified feature.
     */
    @Override
    public Object mdfGetValue(String k) {
        if ("personalWorkingDirectory".equals(k)) {
            return mdfGetPersonalWorkingDirectory();
        } else if ("globalWorkingDirectory".equals(k)) {
            return mdfGetGlobalWorkingDirectory();
        } else if ("nameUniquenessSuffix".equals(k)) {
            return mdfGetNameUniquenessSuffix();
        } else {
            return super.mdfGetValue(k);
        }
    }

    /**
     * An internal method. It iterate over the registered MDFAutoValueSetter an
     * informs them about a AutoValue (AUTO_VALUE_LAST_MODIFICATION) changing.
     */
    private void internalMDFSetAutoValueLastModification(String featureName, String tag) {
        // Objects scheduled for removal get no last-modification values.
        if (isScheduledForRemove()) {
            return;
        }
        for (IMDFAutoValueSetter svs : repository.getAutoValueSetters()) {
            // Setters always receive AUTO_VALUE_LAST_MODIFICATION as the tag, whatever tag was
            // passed in.
            svs.setAutoValue(this, featureName, MDFTag.AUTO_VALUE_LAST_MODIFICATION);
        }
    }

    protected void mdfAutoValueIdChanged(String featureName, long value) {
        for (IMDFAutoValueSetter svs : repository.getAutoValueSetters()) {
            svs.autoValueChanged(this, featureName, MDFTag.AUTO_VALUE_ID, value);
        }
    }

    @Override
    public boolean mdfIsAutoValueFeature(String featureName) {
        return false;
    }

    /**
     * Has no children by default.
     */
    @Override
    public boolean mdfHasChildren() {
        return false;
    }

    /**
     * Has no children for the named role by default.
     */
    @Override
    public boolean mdfHasChildren(String qualifier) {
        return false;
    }

    /**
     * @return the names of the relations tagged as sync context only
     */
    @Override
    public Set<String> mdfGetSyncContextOnlyRelations() {
        // A new set is built on each call, so callers may change it without affecting this object.
        Set<String> contextOnly = new HashSet();
        internalCollectTaggedRelationNames(MDFTag.SYNC_CONTEXT_ONLY, contextOnly);
        return contextOnly;
    }

    /**
     * Asks the container type of this object whether a context copy is to be created while cloning.
     *
     * @return false if there is no container or container type
     */
    public boolean needsContextCopyWhileCloning(CloneEnvironment environment) {
        MContainer<?> mdfContainer = mdfGetMDFContainer();
        if (mdfContainer != null) {
            MContainerType<?> containerType = mdfContainer.mdfGetContainerType();
            if (containerType != null) {
                // Both further arguments are passed as null; without a container or container type
                // no context copy is made.
                return containerType.createContextCopyWhileCloning(this, null, null);
            }
        }
        return false;
    }

    /**
     * Checks whether the given object is still to be treated as outside the clone environment.
     *
     * @param cloneEnvironment
     * @param part the object to check
     * @return false if the object or one of its composites is already cloned, or if the nearest
     *         common parent is a party of the sync triggering relation change
     */
    protected boolean isPartOfCloneEnvironment(CloneEnvironment cloneEnvironment, MDFObject part) {
        // When cloning was triggered by a relation change, the part is excluded if its nearest
        // common parent with this object is either end of that change.
        if (cloneEnvironment._syncTriggeringRelationChange != null) {
            MDFObject nearestParent = MDFObjectUtil.findNearestCommonParent(getReferenceObjectForTimeSlice(this), part);
            if (nearestParent == cloneEnvironment._syncTriggeringRelationChange._source
                    || nearestParent == cloneEnvironment._syncTriggeringRelationChange._newOpposite) {
                return false;
            }
        }

        MDFObject originCandidate = part;
        // Walks from the part up its composite chain to the root; if the part or any composite
        // above it already has a clone, the result is false.
        while (originCandidate != null) {
            if (cloneEnvironment._originalToClone.containsKey(originCandidate)) {
                return false;
            }
            originCandidate = originCandidate.refImmediateComposite();
        }
        return true;
    }

    /**
     * @return the names of the opposite roles of relations tagged as requiring a shared lock
     */
    @Override
    public Set<String> mdfGetRequiresSharedLockRelations() {
        Set<String> requiresSharedLocklease = new HashSet();
        internalCollectTaggedRelationOtherSideNames(MDFTag.REQUIRES_SHARED_LOCK, requiresSharedLocklease);
        return requiresSharedLocklease;
    }

    @Override
    public Set<String> mdfGetSyncContextOnlyRelationsOtherSide() {
        Set<String> contextOnlyOtherSide = new HashSet();
        internalCollectTaggedRelationOtherSideNames(MDFTag.SYNC_CONTEXT_ONLY, contextOnlyOtherSide);
        return contextOnlyOtherSide;
    }

    public Set<String> mdfGetUseRightOfOppositeRole() {
        Set<String> relationNames = new HashSet();
        internalCollectTaggedRelationOtherSideNames(MDFTag.USE_RIGHT_OF_OPPOSITE_ROLE, relationNames);
        return relationNames;
    }

    /**
     * Asks the container type of this object whether the given relation is handled like a
     * typeOf relation while cloning and synchronizing.
     *
     * @param destSearched target object of the relation
     * @param targetRelation relation name
     * @return false if there is no container type or the target is no MDFObject
     */
    protected boolean isRelationHandledLikeTypeOfForCloneAndSync(Object destSearched, String targetRelation) {
        MContainer<?> mdfContainer = mdfGetMDFContainer();
        if (mdfContainer != null) {
            MContainerType<?> containerType = mdfContainer.mdfGetContainerType();
            // A target that is not an MDFObject, such as a proxy, is never treated like typeOf.
            if (containerType != null && destSearched instanceof MDFObject) {
                return containerType.isRelationIsHandledLikeTypeOf(this, targetRelation, (MDFObject) destSearched);
            }
        }
        return false;
    }
}
