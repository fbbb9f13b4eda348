package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerImpl;
import vellavex.core.mm.container.MContainerType;
import vellavex.mdf.ArtifactCloneKindEnum;
import vellavex.mdf.ICloneEnvironment;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mdf.modification.ModifiableObjectWrapper;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.modification.ModifiableUtils;
import vellavex.utilities.collections.HashSet;

import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.GIllegalReuseException;
import com.elredor.generalStore.model.UnsupportedReuseException;
import com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.ICloneResult;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFTag;

public abstract class MDFObjectImpl extends MDFFeaturedImpl implements MDFObject, IAdaptable, IShadowableObject, Cloneable {

  public static CloneEnvironment generateCopyCloneEnvironment(
      MDFOutermostPackage outermostPackage, boolean isIncludeAllNeigborRelations) {
    // Copy setup: new instances with new UUIDs, attributes and children included, same-package
    // destination, no container link. The neighbour flag switches all three external-relation
    // options.
    CloneEnvironment cloneEnvironment = new CloneEnvironment();
    cloneEnvironment._withAttributes = true;
    cloneEnvironment._copyContextAttributes = true;
    cloneEnvironment._withChildren = true;
    cloneEnvironment._copyExternalRelations = isIncludeAllNeigborRelations;
    cloneEnvironment._copyIsTypeOfRelations = isIncludeAllNeigborRelations;
    cloneEnvironment._copyExternalRelationsIfTargetNeedsNoLock = isIncludeAllNeigborRelations;
    cloneEnvironment._containerToLinkWith = null;
    cloneEnvironment._createInstances = true;
    cloneEnvironment._preserveElementUUIDs = false;
    cloneEnvironment._foreignDestinationOutermostPackage = false;
    cloneEnvironment._destinationOutermostPackage = outermostPackage;

    return cloneEnvironment;
  }

	/**
	 * Duplikat von {@code this} erstellen; muss von Unterklassen überschrieben werden.
	 */
	@Override
	public ICloneResult<? extends MDFObject> mdfClone(ICloneEnvironment cloneEnv) {
		throw new UnsupportedOperationException("Must be Overriden");
	}
	
	public MDFObject mdfCloneInternal(ICloneEnvironment cloneEnv) {
		try {
			// A destination other than this object's own package is accepted only when the
			// environment allows a foreign destination or foreign-destination proxies.
			if (cloneEnv.getDestinationOutermostPackage() != repository
					&& !cloneEnv.isForeignDestinationOutermostPackage() && !cloneEnv.isUseForeignDestinationOutermostProxies()) {
					throw new IllegalArgumentException("CloneEnvironment is not configured to clone to a foreign destination outermost package but actual outermost packages differ.");
			}

			if (cloneEnv.getArtifactCloneCallback() != null) {
				// A callback answer of NONE skips the whole clone, so callers must accept a null
				// result.
				if (cloneEnv.getArtifactCloneCallback().cloneArtifact(this) == ArtifactCloneKindEnum.NONE) {
					return null;
				}
			}

			if ((!cloneEnv.isForeignDestinationOutermostPackage() && cloneEnv.isReuse(this))) {
				// In a reuse clone only a container root may be the source, unless a sync started
				// the clone.
				if (!this.mdfIsMDFContainerRoot() && !cloneEnv.isTriggeredBySync()) {
					throw new GIllegalReuseException(Messages.getString("MDFObjectImpl.error.ReuseNVO", this), this);
				}

				// An existing object that is checked out but not tree-locked cannot be reused. In
				// ignore mode the missing TREE_LOCKED state is recorded and cloning goes on;
				// otherwise it throws.
				if (repository.isCheckAccess() && repository.isCheckLockState()
						&& this.isCheckedout() && (!ModifiableUtils.isTreeLocked(this))
						&& !this.refIsNewObject()) {
					if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
						repository._ignoreCheckInStatedAndLocksResult
								.putMissingArtefactState(MDFObjectWrapper.wrap(this), ModifiableState.TREE_LOCKED);
					} else {
						throw new GIllegalModelAccessException(Messages
								.getString("MDFObjectImpl.cloneNotLockedButCheckedOutException", this), this);
					}
				}
			}

			CloneEnvironment cloneEnvironment = (CloneEnvironment) cloneEnv;
			MDFObject clone = null;
			checkReuseRightsInRightsmanagement(cloneEnvironment);
			// The nested scopes close in reverse order, even on exceptions, so read-only changes,
			// default value services and authority management are restored after the copy.
			try (MDFOutermostPackageImpl.MDFAutoCloseable unlock = repository.execWithAllowedReadOnlyChange()) {
				try (MDFOutermostPackageImpl.MDFAutoCloseable disableDefaultValueServices = repository
						.execWithDisabledDefaultValueServices()) {
					try (MDFOutermostPackageImpl.MDFAutoCloseable canAuthorisation = repository
							.execWithAuthorityManagementDisabled()) {
						if (cloneEnvironment.isPreserveAutoValues()) {
							// disable change documentation
							try (MDFOutermostPackageImpl.MDFAutoCloseable disable = ((MDFOutermostPackageImpl) cloneEnvironment.getDestinationOutermostPackage())
									.execWithChangeDocumentationDisabled()) {
								clone = this.internalMdfClone(cloneEnvironment);
							}
						} else {
							clone = this.internalMdfClone(cloneEnvironment);
						}
					}
				}
			}
			cloneEnvironment.addRootOfCloneToClone(this, clone);

			postProcessFilesAfterClone(cloneEnvironment);
			return clone;
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

	private MDFObject internalMdfClone(CloneEnvironment cloneEnvironment) {
		// The tree is cloned first because cloneRelations walks the original-to-clone map that the
		// tree copy fills.
		MDFObject clone = this.internalCloneCompositeTree(cloneEnvironment);

		cloneEnvironment.addRootOfCloneToClone(this, clone);
	    
	    if (cloneEnvironment._cloneRelations) {
		    this.cloneRelations(cloneEnvironment);
	    }

	    mdfActivateContainerSynchronization(cloneEnvironment);

		return clone;
	}

	protected static void removeNotSyncedArtifacts(CloneEnvironment cloneEnvironment, MDFObject objectToClone) {
		// Container synchronization stays off while clones are deleted. The finally block turns it
		// back on, even after an exception.
		mdfDeactivateContainerSynchronization(cloneEnvironment);
		try {
			// Without an object to test, the UUID-preservation flag decides whether this counts as
			// reuse.
			boolean reuse = cloneEnvironment._preserveElementUUIDs;
			if (objectToClone != null) {
				reuse = cloneEnvironment.isReuse(objectToClone);
			}
			
			if (cloneEnvironment._evaluateSyncValidators
					&& !cloneEnvironment._foreignDestinationOutermostPackage
					&& reuse) {
				Map<MDFObject, MDFObject> orgToClone = cloneEnvironment._originalToClone;
				// An explicit iterator is used so entries can be removed while walking.
				// _clonesToOriginal is kept in step with _originalToClone.
				for (Iterator<Map.Entry<MDFObject, MDFObject>> it = orgToClone.entrySet().iterator(); it.hasNext();) {
					Map.Entry<MDFObject, MDFObject> entry = it.next();
					MDFObject clone = entry.getValue();

					if (clone.mdfIsRemoved()) {
						it.remove();
						cloneEnvironment._clonesToOriginal.remove(clone);
						continue;
					}

					MContainer<?> container = clone.mdfGetMDFContainer();
					if (container != null) {
						MContainerType<?> type = container.mdfGetContainerType();

						if (type != null && !type.isSyncedArtifact(clone, cloneEnvironment)) {
							it.remove();
							cloneEnvironment._clonesToOriginal.remove(clone);
							clone.mdfDeleteInContext();
						}
					}
				}
			}
		} finally {
			mdfActivateContainerSynchronization(cloneEnvironment);
		}
	}

	@Deprecated
	protected static void removeNotSyncedArtifacts(CloneEnvironment cloneEnvironment) {
		removeNotSyncedArtifacts(cloneEnvironment, null);
	}

	/**
	 * Kopiert ein Objekt-Baum (Kopf + Kinder) nach den Vorgaben, die im Clone-Environment hinterlegt sind und liefert den Kopf zurück.
	 * 
	 * @param cloneEnvironment
	 * @return
	 */
	public MDFObject internalCloneCompositeTree(CloneEnvironment cloneEnvironment) {
		// Es wird kein Check auf reUse durchgeführt!

		// Datenbank auf das folgende Traversieren des Modells hinweisen
		if (cloneEnvironment._withChildren || cloneEnvironment._copyExternalRelations || cloneEnvironment._cloneRelations) {
			// The database is hinted only when the clone walks beyond this object, into children
			// or relations.
			repository.getDB().hintModelTraverse(this, cloneEnvironment._withChildren, cloneEnvironment._copyExternalRelations || cloneEnvironment._cloneRelations);
		}

		MDFObject clone;
		try {
			// The base internalClone throws UnsupportedOperationException. That case is reported
			// as an unsupported reuse of this object.
			clone = this.internalClone(cloneEnvironment);
		} catch (UnsupportedOperationException e) {
			throw new UnsupportedReuseException(this);
		}

		if (cloneEnvironment._withChildren) {
			this.cloneChildren(cloneEnvironment, clone);
		}

	    return clone;
	}
	
	public void mdfCloneCheckOutFlags(CloneEnvironment cloneEnv) {
		// Checkout and newest-revision flags are copied for every mapped pair, but only when this
		// object is reused.
		if (cloneEnv.isReuse(this)) {
			// Falls in der Reuse-Strategy der Wert der Auschecken-Flags kopiert wird, werden diese hier gesetzt
			for (Map.Entry<MDFObject, MDFObject> entry : cloneEnv._originalToClone.entrySet()) {
				MDFObjectImpl original = (MDFObjectImpl) entry.getKey();
				MDFObject clone = entry.getValue();

				clone.setCheckoutStatus(original.isCheckedout());
				clone.setNewestRevisionStatus(original.isNewestRevision());
			}
			return;
		}
	}

	protected boolean mdfIsCloneExternalRelationIfTargetNeedsNoLock(MDFRelationInfo relationInfo, CloneEnvironment cloneEnv, final String roleName,//
			final IMDFMetamodelMetadata.DomainMetaClassType sourceType, final IMDFMetamodelMetadata.DomainMetaClassType targetType) {

		// This returns false when the environment is null or the no-lock copy flag is off.
		if (cloneEnv != null && cloneEnv._copyExternalRelationsIfTargetNeedsNoLock) {
			///////////////////////////// Shortcuts ////////////////////////////////////////////
			if ( !cloneEnv._foreignDestinationOutermostPackage
					&& relationInfo.isToSourceMultiple()
					&& relationInfo.isToSourceIsTypeOf()) {
				return false;
			}

			// Relations used only in the sync context are not copied for a reused source.
			if (cloneEnv.isReuse(MDFObjectImpl.this)) {
				if (mdfGetSyncContextOnlyRelations().contains(roleName)) {
					return false;
				}
			}
			//////////////////////////////////////////////////////////////////////////////////

			boolean isFunctional = relevantForCopyExternalRelations(sourceType, targetType);
			EnumSet<MDFAccessUtility.Lock> necessaryLocks = MDFAccessUtility.detectAllNecessaryLocks(MDFObjectImpl.this, null, relationInfo);
			// A TARGET or TARGET_SHARED lock means the target needs a lock.
			boolean needsLock = necessaryLocks.contains(MDFAccessUtility.Lock.TARGET) || necessaryLocks.contains(MDFAccessUtility.Lock.TARGET_SHARED);

			if (isFunctional || (!isFunctional && needsLock)) {
				// Functional relations and lock-needing relations are recorded as external
				// relations, but this method still returns false for them.
				cloneEnv.addExternalRelations(MDFObjectImpl.this, roleName);
			}

			// Only a non-functional relation whose target needs no lock can be copied here. Every
			// target must hold all WRITE_WITHOUT_CHANGEABLE states, and one failing list element
			// rejects the whole relation.
			if (!isFunctional && needsLock == false) {
				Object o = MDFObjectImpl.this.mdfGetValue(roleName);
				if (o instanceof MDFObject) {
					if (!ModifiableUtils.getModifiableState(new ModifiableObjectWrapper((MDFObject) o))
							.containsAll(ModifiableState.WRITE_WITHOUT_CHANGEABLE)) {
						return false;
					}
				} else if (o instanceof MDFFeatureListWrapper) {
					for (Iterator<?> iterator = ((MDFFeatureListWrapper) o).iterator(); iterator.hasNext();) {
						Object object = iterator.next();
						if (!ModifiableUtils.getModifiableState(new ModifiableObjectWrapper((MDFObject) object)).containsAll(ModifiableState.WRITE_WITHOUT_CHANGEABLE)) {
							return false;
						}
					}
				}

				//Gibt es anhängige Sync-Handler, die den Filter die Verarbeitung ausfiltern
				if (repository.deniedByStrucuturedSync(MDFObjectImpl.this, relationInfo, roleName)) {
					return false;
				}

				cloneEnv.addRelationSetBytargetNeedsNoLock(MDFObjectImpl.this, roleName);
				return true;
			} else {
				return false;
			}
		}

		return false;
	}

	/**
	 * Liefert die Anweisung für Cloner, wie mit externen Relationen umzugehen ist.
	 */
	protected boolean cloneExternalRelation(final MDFRelationInfo relationInfo, final MDFObject value, final CloneEnvironment cloneEnv) {

		// Rules are checked in order and the first match wins. A referenced type is copied even if
		// the relation carries DENY_RELATION_COPY_CONTEXT.
		if (relationInfo.isToTargetIsTypeOf() && cloneEnv._copyIsTypeOfRelations) {
			//Pflichtmitkopieren falls die E-Klasse referenziert wird.
			return true;
		}

		if (relationInfo.getAssociationEndTags().contains(MDFTag.DENY_RELATION_COPY_CONTEXT) && cloneEnv._considerDenyRelationCopyContext) {
			return false;
		}

		if (relationInfo.isStructureSyncRelation()) {
			return false;
		}

		if (cloneEnv._triggeredBySync && !cloneEnv._foreignDestinationOutermostPackage) {
			// A sync within one package does not copy a relation whose target shares a reused
			// nearest common parent with the clone's future parent.
			MDFObject commonParent = MDFObjectUtil.findNearestCommonParent(cloneEnv._futureParentForClone, value);
			if (commonParent != null) {
				if (MDFObjectUtil.isReUsed(commonParent)) {
					return false;
				}
			}
		}

		///////////////////////////// Shortcuts ////////////////////////////////////////////
		if ( !cloneEnv._foreignDestinationOutermostPackage
				&& relationInfo.isToSourceMultiple()
				&& relationInfo.isToSourceIsTypeOf()) {
			return false;
		}

		if (cloneEnv._considerForceCopyContext && relationInfo.isToTargetIsForceCopyContext()) {
			return true;
		}

		//handle alternative, more important selection handler
		if (isRelationHandledLikeTypeOfForCloneAndSync(value, relationInfo.getName())) {
			return true;
		}

		//////////////////////////////////////////////////////////////////////////////////

		IMDFMetamodelMetadata.DomainMetaClassType sourceType = MDFObjectImpl.this.getDomainMetaClassType();
		IMDFMetamodelMetadata.DomainMetaClassType targetType = ((MDFObjectImpl) value).getDomainMetaClassType();

		// This runs before the callback check. Its recording of external relations in the
		// environment happens even when a callback later makes the decision.
		boolean clonedI = mdfIsCloneExternalRelationIfTargetNeedsNoLock(relationInfo, cloneEnv, relationInfo.getName(), //
				sourceType, targetType);
		if (cloneEnv.getRelationCloneCallback() != null) {
			return cloneEnv.getRelationCloneCallback().cloneExternalRelation(//
					this, value, relationInfo.getName());
		}

		// This is true when clonedI is true, or when the destination is not foreign and external
		// relations are copied.
		if (!cloneEnv._foreignDestinationOutermostPackage
				&& cloneEnv._copyExternalRelations || clonedI) {
			return true;
		} else {
			return false;
		}
	}

	@Deprecated
	protected boolean mdfIsCloneExternalRelationIfTargetNeedsNoLock(MDFRelationInfo relationInfo, CloneEnvironment cloneEnv, final String roleName) {

		if (cloneEnv != null && cloneEnv._copyExternalRelationsIfTargetNeedsNoLock) {
			///////////////////////////// Shortcuts ////////////////////////////////////////////
			if (cloneEnv.isReuse(MDFObjectImpl.this)) {
				if (mdfGetSyncContextOnlyRelations().contains(roleName)) {
					return false;
				}
			}
			//////////////////////////////////////////////////////////////////////////////////
			EnumSet<MDFAccessUtility.Lock> necessaryLocks = MDFAccessUtility.detectAllNecessaryLocks(MDFObjectImpl.this, null, relationInfo);
			boolean needsLock = necessaryLocks.contains(MDFAccessUtility.Lock.TARGET) || necessaryLocks.contains(MDFAccessUtility.Lock.TARGET_SHARED);

			if (!needsLock) {
				Object o = MDFObjectImpl.this.mdfGetValue(roleName);
				if (o instanceof MDFObject) {
					// This variant checks WRITEABLE, not WRITE_WITHOUT_CHANGEABLE, and does not
					// test functional relations.
					if (!ModifiableUtils.getModifiableState(new ModifiableObjectWrapper((MDFObject) o)).containsAll(ModifiableState.WRITEABLE)) {
						return false;
					}
				} else if (o instanceof MDFFeatureListWrapper) {
					for (Iterator<?> iterator = ((MDFFeatureListWrapper) o).iterator(); iterator.hasNext();) {
						Object object = iterator.next();
						if (!ModifiableUtils.getModifiableState(new ModifiableObjectWrapper((MDFObject) object)).containsAll(ModifiableState.WRITEABLE)) {
							return false;
						}
					}
				}
				//Gibt es anhängige Sync-Handler, die den Filter die Verarbeitung ausfiltern
				if (repository.deniedByStrucuturedSync(MDFObjectImpl.this, relationInfo, roleName)) {
					return false;
				}

				cloneEnv.addRelationSetBytargetNeedsNoLock(MDFObjectImpl.this, roleName);
				return true;
			} else {
				return false;
			}
		}

		return false;
	}

	public static final void mdfActivateContainerSynchronization(CloneEnvironment cloneEnv) {
		for (MContainer<?> container : cloneEnv._mdfContainers) {
			((MContainerImpl) container).activateSynchronization();
		}
	}

	public static final void mdfDeactivateContainerSynchronization(CloneEnvironment cloneEnv) {
		for (MContainer<?> container : cloneEnv._mdfContainers) {
			((MContainerImpl) container).deactivateSynchronization();
		}
	}

	/**
	 * Diese Methode implementiert das eigentliche Clone von {@code this} ohne Beziehungen zu
	 * bearbeiten.
	 */
	public MDFObject internalClone(CloneEnvironment cloneEnvironment) {
		throw new UnsupportedOperationException("not implemented here - sub-class-mission");
	}

	public void cloneRelations(CloneEnvironment cloneEnvironment) {
		try {
			// Container synchronization stays off while relations are copied. It is turned back on
			// after the flags are set.
			mdfDeactivateContainerSynchronization(cloneEnvironment);
			// CheckReUseConstraints must be disabled to be able to copy relations
			try (MDFOutermostPackageImpl.MDFAutoCloseable disable = repository.execWithDisabledCheckingReuseUnitConstraints()) {
				if (!cloneEnvironment._foreignDestinationOutermostPackage) {

					for (MDFObject object : cloneEnvironment._originalToClone.keySet()) {
						((MDFObjectImpl) object).internalCloneRelations(cloneEnvironment);

					}
				} else {

					///////////////////////////////////////////////////////////
					// Besondere Logik für Import aus einem anderen OutermostPackage.
					//
					// Alle Objekte bei jeder Iteration erneut abfragen, da
					// während der Verarbeitung neue Objekte hinzukommen können.
					///////////////////////////////////////////////////////////

					// Nicht immer wieder Relationen der bereits verarbeiteten Objekte abfragen.
					java.util.Set<MDFObject> _processed = new HashSet<MDFObject>(cloneEnvironment._originalToClone.keySet().size());

					// A foreign import may add new originals while relations are cloned. The loop
					// repeats until a pass finds no unprocessed object. Each pass copies the key
					// set first, so the map can grow while the pass iterates.
					while (true) {
						boolean dirty = false;

						java.util.Set<MDFObject> objectToProcess = new HashSet<MDFObject>(cloneEnvironment._originalToClone.keySet());

						for (MDFObject object : objectToProcess) {
							if (_processed.add(object)) {
								dirty = true;
								((MDFObjectImpl) object).internalCloneRelations(cloneEnvironment);
							}
						}
						if (dirty == false) {
							break;
						}
					}
				}
			}

			// Unsynced clones are removed before the checkout flags are copied, so only surviving
			// clones get flags.
			if (cloneEnvironment._evaluateSyncValidators) {
				MDFObjectImpl.removeNotSyncedArtifacts(cloneEnvironment, this);
			}

			mdfCloneCheckOutFlags(cloneEnvironment);

			mdfActivateContainerSynchronization(cloneEnvironment);

			notifyCloneRelationService(cloneEnvironment);
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

  protected void cloneAttributes(MDFObject clone, CloneEnvironment cloneEnvironment) {
    // Only non-null directories are written, so the clone keeps its own value where the source has
    // none.
    if (cloneEnvironment._copyContextAttributes) {
      String gwd = this.getGlobalWorkingDirectory();
      if (gwd != null) {
        clone.setGlobalWorkingDirectory(gwd);
      }

      String pwd = this.getPersonalWorkingDirectory();
      if (pwd != null) {
        clone.setPersonalWorkingDirectory(pwd);
      }
    }
  }

	public void cloneChildren(CloneEnvironment cloneEnvironment, MDFObject destination) {
		throw new UnsupportedOperationException("not implemented here - sub-class-mission");
	}

  public void internalCloneRelations(CloneEnvironment cloneEnvironment) {
    throw new UnsupportedOperationException("not implemented here - sub-class-mission");
  }

}
