package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.exception.DeletionPropagationFailedException;
import vellavex.mdf.exception.InvisibleChildrenException;
import vellavex.mdf.exception.InvisibleContextReuseException;
import vellavex.mdf.modification.ModifiableState;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.collections.MultiValueMap;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.MDFCheckedOutIstancesOfReuseException;
import com.elredor.generalStore.utilities.MDFMorphPurposeEnum;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MofClass;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;

public abstract class MDFObjectImpl extends MDFFeaturedImpl implements
		MDFObject, IAdaptable, IShadowableObject, Cloneable {

	protected String _uuid = null;

	protected MContainer<?> _mdfContainer;

	@Override
	public void mdfMorphToRevisionBranch(IRevisionIncrementor revisionIncrementor,
			String branch, boolean allReusedInstances, boolean recursive, final MDFMorphPurposeEnum purpose) {
		if (MDFObjectUtil.isReUsed(getReferenceObjectForTimeSlice(this))) {
			MultiValueMap<MDFObject, MDFObject> reuse2CheckedOutInstances = initCheckedOutInstancedMap();

			// initCheckedOutInstancedMap returns null when this type has no checked-out instance,
			// so reuses are only scanned when this type has at least one.
			if (reuse2CheckedOutInstances != null
					&& !reuse2CheckedOutInstances.isEmpty()) {

				for (MDFObject reuse : MDFObjectUtil.getReUsesOfObject(
						(MDFObjectImpl) getReferenceObjectForTimeSlice(this),
						false)) {
					collectCheckedOutInstances(reuse,
							reuse2CheckedOutInstances);
				}

				// The map holds checked-out instances keyed by this type first and then by each
				// reuse, so more than one key means both this type and at least one reuse have
				// checked-out instances. One key alone is accepted.
				if (reuse2CheckedOutInstances.keySet().size() > 1) {
					// TODO: nls
					throw new MDFCheckedOutIstancesOfReuseException(
							"Checkout not possible - there are checked out instances of this type and a reuse of this type",
							reuse2CheckedOutInstances);
				}
			}

		}

		if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
			// cases follow the declaration order of MDFMorphPurposeEnum (second and third constant)
			switch (purpose.ordinal()) {
			// The switch runs on the enum ordinal, so reordering MDFMorphPurposeEnum changes which
			// branch runs. A new object under the first purpose skips the locking below.
			case 1:
				if (this.refIsNewObject()){
					break;
				}
				// fall through and process the logic of the next purpose
			case 2:
				// mark the contained objects as locked
				for (final MContainerInstance<?> containerInstance : mdfGetMDFContainer().mdfGetContainerType()
						.mdfGetInstances()) {
					for (MDFObject contained : containerInstance.mdfGetContained()) {
						checkTypeOfRelations(contained);
						// Only contained objects that are neither locked nor new are recorded, and
						// each is recorded as LOCKED.
						if (!((MDFObjectImpl)contained).refIsLockedOrNewIgnoringRepositoryReadOnly()) {
							repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(contained), ModifiableState.LOCKED);
						}
					}
				}
				break;
			default :
				// just proceed
				break;
			}

		} else {
			// Without the ignore-checkin mode, the roots of every instance of the container type
			// must be locked or new. One unlocked root aborts the morph before any container is
			// changed.
			for (final MContainerInstance<?> containerInstance : mdfGetMDFContainer().mdfGetContainerType()
					.mdfGetInstances()) {
				final MDFObject root = containerInstance.mdfGetRoot();
				if(root != null && !((MDFObjectImpl)root).refIsLockedOrNewIgnoringRepositoryReadOnly()) {
					// TODO: nls
					throw new GIllegalModelAccessException(
							"unable to morph unmodifiable object to revision/branch",
							this);
				}
			}
		}

		if (mdfGetMDFContainer() != null && mdfGetMDFContainer().mdfGetRoot() == this) {
			MContainerType<?> containerType = mdfGetMDFContainer().mdfGetContainerType();
			if (containerType == null) {
				Log.warning("Unexpected null-containertype for object {0} "
						+ "of type {1}. Adding a dummy container-type.",
						new Object[] { getUUID(), mdfGetInterfaceClass().getCanonicalName() });
				containerType = ((MContainerInstance<?>)mdfGetMDFContainer()).mdfCreateContainerType();
				final ComposedUUID parsedUUID = ComposedUUIDParser.parseComposedUUID(getUUID());
				parsedUUID.setContextUUID(null);
				parsedUUID.setLocalReuseSequence(-1);
				containerType.mdfSetRevision(parsedUUID.getRevision());
				containerType.mdfSetBranch(parsedUUID.getBranchUUID());
				containerType.setUUID(parsedUUID.toString());
			}
			// With no incrementor, the container gets a null revision. If the container reports no
			// morph, reused instances are not touched either.
			if (!mdfGetMDFContainer().mdfMorphToRevisionBranch(revisionIncrementor == null ? null : revisionIncrementor.incrementRevision(mdfGetMDFContainer().mdfGetContainerType().mdfGetRevision())
					, branch, allReusedInstances)) {
				return;
			}
			if (recursive) {
				internalMorphReusedToRevisionBranch(revisionIncrementor, branch);
				if (allReusedInstances) {
					for (MContainerInstance<?> containerInstance : mdfGetMDFContainer().mdfGetContainerType().mdfGetInstances()) {
						// This object's own container was already handled through the call above,
						// so it is skipped here.
						if (containerInstance != _mdfContainer) {
							MDFObjectImpl root = (MDFObjectImpl) containerInstance.mdfGetRoot();
							if (root != null) {
								root.internalMorphReusedToRevisionBranch(revisionIncrementor, branch);
							} else {
								Log.warning("Found illegal container instance without root while morphing artifact {0} to revision/branch", new Object[] { getUUID() });
							}
						}
					}
				}
			}
		} else {
			// Only reached when the container is null or this is not its root, so reason is never
			// left null.
			String reason = null;
			if (mdfGetMDFContainer() == null) {
				reason = "Container is null";
			} else if (mdfGetMDFContainer().mdfGetRoot() != this) {
				reason = "Object is no version object";
			}
			throw new UnsupportedOperationException(MessageFormat.format(
					"Morph to revision/branch is not supported on object "
							+ "{2} with uuid {0} because {1}",
					getUUID(), reason,
					mdfGetInterfaceClass().getCanonicalName()));
		}
	}

	/**
	 * Returns null, not an empty map, when no checked-out instance is found. Every entry is keyed
	 * by this object.
	 */
	private MultiValueMap<MDFObject, MDFObject> initCheckedOutInstancedMap() {
		MultiValueMap<MDFObject, MDFObject> type2CheckedOutInstances = null;

		Iterator<MDFReference> instanceOfIter = mdfCreateReferenceIterator(
				MDFReferenceIteratorKind.INSTANCE_OF, false);
		while (instanceOfIter.hasNext()) {
			MDFReference instanceOfReference = instanceOfIter.next();

			Iterator<MDFObject> referenceIterator = instanceOfReference
					.iterator();
			while (referenceIterator.hasNext()) {
				MDFObject instance = referenceIterator.next();

				if (instance.mdfIsCheckedOut()) {

					if (type2CheckedOutInstances == null) {
						type2CheckedOutInstances = new MultiValueMap<MDFObject, MDFObject>();
					}
					type2CheckedOutInstances.put(this, instance);
				}
			}
		}
		return type2CheckedOutInstances;
	}

	/**
	 * The map must not be null. Entries are keyed by the given type.
	 */
	private void collectCheckedOutInstances(
			MDFObject type,
			MultiValueMap<MDFObject, MDFObject> type2CheckedOutInstances) {
		Iterator<MDFReference> instanceOfIter = type.mdfCreateReferenceIterator(
				MDFReferenceIteratorKind.INSTANCE_OF, false);
		while (instanceOfIter.hasNext()) {
			MDFReference instanceOfReference = instanceOfIter.next();

			Iterator<MDFObject> referenceIterator = instanceOfReference
					.iterator();
			while (referenceIterator.hasNext()) {
				MDFObject instance = referenceIterator.next();

				if (instance.mdfIsCheckedOut()) {

					type2CheckedOutInstances.put(type, instance);
				}
			}
		}
	}

	/**
	 * Recursive morphs call this. This default rejects them, so they only succeed where this
	 * method is overridden.
	 */
	protected void internalMorphReusedToRevisionBranch(
			IRevisionIncrementor revisionIncrementor, String destinationBranch) {
		throw new UnsupportedOperationException(
				"morph to revision/branch it not supported on this object");
	}

	public void mdfUpdateUUIDForContainer() {
		mdfUpdateUUIDForContainer(false);
	}

	/**
	 * While a time slice is active, the update is made on the shadow artifact, not on this object.
	 * An object without a UUID is left unchanged.
	 */
	public void mdfUpdateUUIDForContainer(boolean updateType) {
		if (repository.isTimeSliceActive()
				&& !isShadowObject()) {
			checkTimeSliceTransaction(true);
			MDFObjectImpl shadow = getShadowArtifact(
					this, true);
			shadow.mdfUpdateUUIDForContainer(updateType);
			return;
		}
		if (_uuid == null) {
			return;
		}

		final ComposedUUID parsedUUID = ComposedUUIDParser
				.parseComposedUUID(_uuid);
		String objectUUID = parsedUUID.getObjectUUID();
		// With updateType set, a root takes the object part of its UUID from its container type.
		if(updateType && parsedUUID.isRoot()){
			objectUUID = _mdfContainer.mdfGetContainerType().mdfGetObjectUUID();
		}

		final String newUUID = MDFObjectUtil.composeUUID(
				_mdfContainer,
				parsedUUID.isRoot(),
				objectUUID);

		mdfInternalSetUUID(newUUID, false);
	}

	private void internalMDFDeleteAll() {
		checkExists();
		try {
			operationStarted();

			// With reusable containers, deleting a root deletes every reuse. Otherwise only this
			// context is deleted.
			if (mdfGetOutermostPackage().hasReusableContainerSupport()
					&& mdfIsMDFContainerRoot()) {
				internalMDFDeleteContainerRootAllReusages();
			} else {
				mdfDeleteInContext();
			}
		} finally {
			operationFinished();
		}

	}

	private void internalMDFDeleteContainerRootAllReusages() {
		final Set<? extends MDFObject> reuses = MDFObjectUtil
				.getReUsesOfObject(this);

		for (MDFObject reused : reuses) {
			// Reuses that are already removed are skipped.
			if(!reused.refIsRemoved()){
				reused.mdfDeleteInContext();
			}
		}
	}

	private void internalMDFDeleteReusage() {
		checkExists();
		try {
			operationStarted();

			if (mdfGetOutermostPackage().hasReusableContainerSupport()
					&& mdfIsMDFContainerRoot()) {
				internalMDFDeleteContainerRootReusage();
			} else {
				MDFObject compositeParent = refImmediateComposite();

				final String immediateCompositeAttribute = mdfGetImmediateCompositeAttribute();
				// A non-root is only unlinked from its composite parent. For a multi-valued
				// attribute it is removed from the collection; for a single-valued one the
				// attribute is cleared.
				if (compositeParent != null
						&& immediateCompositeAttribute != null) {
					Object compositeChildObject = compositeParent.mdfGetValue(immediateCompositeAttribute);
					if (compositeChildObject instanceof Collection)
						((Collection<?>) compositeChildObject).remove(this);
					else
						compositeParent.mdfSetValue(immediateCompositeAttribute,
							null);
				}
			}
		} finally {
			operationFinished();
		}
	}

	/**
	 * Remove a reused root object including all its reuse artifacts. Note that
	 * we remove only the outgoing composite associations from the current
	 * object that point to artifacts that are composites of the current objects
	 * composite parent.
	 */
	private void internalMDFDeleteContainerRootReusage() {
		final MContainer<?> parentContainer = this.mdfGetMDFContainer() != null ?
				this.mdfGetMDFContainer().mdfGetParentContainer() : null;

		if (parentContainer != null) {
			final MofClass mofClass = (MofClass) this.refMetaObject();

			// collect the class of the current object and all its supertypes
			final Set<MofClass> visited = new HashSet<MofClass>();
			visited.add(mofClass);
			final LinkedList<MofClass> superClasses = new LinkedList<MofClass>(
					mofClass.getSupertypes());
			while (!superClasses.isEmpty()) {
				// remove from list and check for unvisited
				final MofClass first = superClasses.removeFirst();
				if (visited.add(first)) {
					// new element, push supertypes to queue
					superClasses.addAll(first.getSupertypes());
				}
			}
			for (MofClass currentClass : visited) {
				for (Object typedElement : currentClass.getTypedElements()) {
					if (typedElement instanceof AssociationEnd) {
						final Association association = (Association) ((AssociationEnd) typedElement)
								.getContainer();
						// For each association this class takes part in, only the other ends that
						// are composite are handled. Their values are read from this object by the
						// end's name.
						for (Object content : association.getContents()) {
							if (content != typedElement
									&& content instanceof AssociationEnd) {
								final AssociationEnd oppositeEnd = (AssociationEnd) content;
								if (oppositeEnd.getAggregation() != AggregationKindEnum.COMPOSITE) {
									continue;
								}
								final Object oppositeValue = mdfGetValue(oppositeEnd
										.getName());
								if (oppositeValue instanceof Collection) {
									final Iterator<?> t = ((Collection<?>) oppositeValue)
											.iterator();
									while (t.hasNext()) {
										final Object object = t.next();
										if (object instanceof MDFObject
												&& ((MDFObject) object).mdfGetMDFContainer() == parentContainer) {
											// Removal goes through the iterator so the collection
											// can change while it is being walked.
											t.remove();
										}
									}
								} else if (oppositeValue instanceof MDFObject
										&& ((MDFObject) oppositeValue)
												.mdfGetMDFContainer() == parentContainer) {
									this.mdfSetValue(oppositeEnd.getName(),
											null);
								}
							}
						}
					}
				}

			}

		}
		// If the container is still attached to a parent after the links are cut, it is detached
		// here and a warning is logged.
		if (this.mdfIsMDFContainerRoot()
				&& this.mdfGetMDFContainer() != null
				&& this.mdfGetMDFContainer().mdfGetParentContainer() != null) {
			Log.warning(
					"Object with UUID {0} was deleted but not removed from container hierarchy",
					new Object[] { getUUID() });
			this.mdfGetMDFContainer().mdfSetParentContainer(null);
		}
	}

	private void internalMDFDeleteInContext() {
		checkExists();

		if (!repository.isInCleanupState() && !repository.isInvisibleChildrenExceptionDisabled()) {

			// Read and write checks are skipped during unload and merge, but the invisible context
			// reuse check still runs.
			try (final MDFOutermostPackageImpl.MDFAutoCloseable authorityManagementEnabledScope = repository.execWithAuthorityManagementEnabled()) {
				// the access checks are skipped during unload and merge
				if (!repository.isInUnload() && !repository.isMerging()) {
					// do we have access to ourself
					if (!hasReadAccess() || mdfContainsInvisbleElementContents()) {
						throw new InvisibleChildrenException(this);
					}

					if (!hasWriteAccess()) {
						throw new DeletionPropagationFailedException(this);
					}
				}

				if (MDFObjectUtil.hasInvisibleContextReuse(this)) {
					throw new InvisibleContextReuseException(this);
				}
			}

		}

		try {
			operationStarted(true);

			// A reused root first loses its composite links into the parent container.
			if (mdfGetOutermostPackage().hasReusableContainerSupport()
					&& mdfIsMDFContainerRoot()) {
				internalMDFDeleteContainerRootReusage();
			}

			if (mdfGetOutermostPackage().hasReusableContainerSupport()
					&& !mdfIsMDFContainerRoot()) {
				final MContainer<?> container = this.mdfGetMDFContainer();
				// A non-root that is the only content of a container instance without a type
				// leaves that container empty, so the container is removed with it.
				if (container instanceof MContainerInstance
						&& container.mdfGetContainedSize() == 1
						&& container.mdfGetContained().contains(this)
						&& container.mdfGetContainerType() == null) {
					mdfGetOutermostPackage().removeReusedContainer(
							(MContainerInstance<?>) container);
				}
			}

			// if this version is not the latest one, mark the predecessor reuses as newest revision
			handleNotLatestRevisionStatus(_uuid);

			// Contents are copied first so that deleting them does not change the list being
			// walked. They are deleted last to first with authority and scope checks off, and a
			// null entry is dropped before the cast.
			List<MDFObject> scheduledForRemove = new ArrayList<>();
			try (final MDFOutermostPackageImpl.MDFAutoCloseable autoCloseable = repository.execWithAuthorityManagementDisabled();
				 final MDFOutermostPackageImpl.MDFAutoCloseable autoCloseable2 = repository.getMdfScopeHandler().execWithDisabledScope()) {
				// delete the contained elements in reverse order
				scheduledForRemove.addAll(mdfGetElementContents());
				scheduledForRemove.remove(null);

				ListIterator<MDFObject> i = scheduledForRemove
						.listIterator(scheduledForRemove.size());
				while (i.hasPrevious()) {
					MDFObject toDelete = i.previous();
					((MDFObjectImpl) toDelete).mdfDeleteInContextWithoutSync();
				}
			}
			scheduledForRemove = null;

			// Container roots have no composite parent to be detached from.
			if (!mdfIsMDFContainerRoot()) {
				MDFObjectUtil.removeFromParent(this);
			}

			syncRemovalOfToInstanceRelations();

			// Cleanup runs with container sync, scope, read-only checks and model change
			// strategies all suspended. All four are restored when the block ends.
			try (final MDFOutermostPackageImpl.MDFAutoCloseable autoCloseable3 = repository.execWithDisabledSyncContainers();
				 final MDFOutermostPackageImpl.MDFAutoCloseable autoCloseable2 = repository.getMdfScopeHandler().execWithDisabledScope();
				 final MDFOutermostPackageImpl.MDFAutoCloseable autoCloseable4 = repository.execWithAllowedReadOnlyChange();
				 final MDFOutermostPackageImpl.MDFAutoCloseable autoCloseable5 = repository.execWithDisabledModelChangeStrategies()) {
				cleanup();
			}

			repository.removeLastParentObject(this);

			// we always reset the name uniqueness suffix
			mdfSetNameUniquenessSuffix(null);

			repository.removeArtifactFromAuthorityCaches(this);

			logRemove();

			internalRedoRemove();

		} finally {
			operationFinished();
		}
	}

	/**
	 * Clears the instance-of references of a reused object, except for targets
	 * that are already scheduled for removal.
	 */
	private void syncRemovalOfToInstanceRelations() {
		if (MDFObjectUtil.isReUsed(getReferenceObjectForTimeSlice(this))) {
			try (final MDFOutermostPackageImpl.MDFAutoCloseable autoCloseable = repository
					.execWithTemporaryEnabledAuthority()) {
				final Iterator<MDFReference> instanceOfReferences = this
						.mdfCreateReferenceIterator(MDFReferenceIteratorKind.INSTANCE_OF, false);
				while (instanceOfReferences.hasNext()) {
					final MDFReference instanceOfReference = instanceOfReferences.next();
					final Object target = instanceOfReference.getTarget();
					if(target instanceof Collection){
						final Collection<?> targetCollection = (Collection) target;
						final Iterator<?> iterator = targetCollection.iterator();
						while (iterator.hasNext()) {
							final Object instanceToRemove = iterator.next();
							// Only targets not scheduled for removal are unlinked.
							if(instanceToRemove instanceof MDFObject && !((GMDObject) instanceToRemove).isScheduledForRemove()){
								iterator.remove();
							}
						}
					}
					else if(target instanceof MDFObject && !((GMDObject)target).isScheduledForRemove()) {
						this.mdfSetValue(instanceOfReference.getRoleName(), null);
					}
				}
			}
		}
	}

	private void handleNotLatestRevisionStatus(String uuid) {
		MDFOutermostPackageImpl mdfGetOutermostPackage = (MDFOutermostPackageImpl) this.mdfGetOutermostPackage();
		// Only applies with reusable containers, to a root that is checked out but not checked out
		// in the database, and that has an absolute revision other than 0.
		if (!mdfGetOutermostPackage.hasReusableContainerSupport()) {
			return;
		}
		if (!this.mdfIsCheckedOut() || this.mdfIsCheckedOutInDB()) {
			return;
		}
		final ComposedUUID parseComposedUUID = ComposedUUIDParser.parseComposedUUID(uuid);
		if (parseComposedUUID.isRevisionNullOrRelativeRevision()
				|| parseComposedUUID.getRevisionAsNumber() == 0
				|| !parseComposedUUID.isRoot()) {
			return;
		}

		// The previous flag set is restored in finally, even if marking a predecessor fails.
		final int backupObjectStatusFlagConsideredForUndo = mdfGetOutermostPackage
				.getObjectStatusFlagConsideredForUndo();
		try {
			// the status flag 64 is considered within undo while the newest revision status is set
			mdfGetOutermostPackage
					.addObjectStatusFlagConsideredForUndo(64);

			Set<MDFObject> predecessorReuses = MDFObjectUtil.getGetAllPredecessorReuses(mdfGetOutermostPackage, parseComposedUUID);
			for (MDFObject predecessorReuse : predecessorReuses) {
				((GMDObject) predecessorReuse).setNewestRevisionStatus(true);
			}
		} finally {
			// restore the previous flags
			mdfGetOutermostPackage.setObjectStatusFlagConsideredForUndo(
					backupObjectStatusFlagConsideredForUndo);
		}
	}
}
