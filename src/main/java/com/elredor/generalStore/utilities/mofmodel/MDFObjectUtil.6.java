package com.elredor.generalStore.utilities.mofmodel;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.util.UUIDFactory;
import vellavex.obfuscate.annotation.Keep;
import vellavex.utilities.Pair;
import vellavex.utilities.status.ResultStatus;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.GModelBridgeException;
import com.elredor.generalStore.model.IModelBridge;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import javax.jmi.model.AssociationEnd;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

import ru.jallezo.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFFeatureInfo;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

@Keep
public class MDFObjectUtil {

	public interface IMDFObjectCreatorReplaceClassifier<T_Classification> {

		MDFObject create(MDFOutermostPackage outermostPackage, T_Classification classifier) throws GModelBridgeException;
	}

	public static final IMDFObjectCreatorReplaceClassifier<Class<? extends MDFObject>> INTERFACE_CLASS_MDF_OBJECT_CREATOR = new InterfaceClassMDFObjectCreator();

	public static final IMDFObjectCreatorReplaceClassifier<String> CLASSIFIER_STRING_MDF_OBJECT_CREATOR = new ClassifierStringMDFObjectCreator();

	/**
	 * Captures the ids and wrapper of an object before it is deleted, so they can be moved onto
	 * its replacement.
	 */
	private static class ReplacedArtifact {
		private String _oldUuid;
		private String _oldXmiId;

		private MDFObjectWrapper _wrapper;

		public ReplacedArtifact(MDFObject artifactToReplace) {
			_oldXmiId = artifactToReplace.mdfGenXmiId();
			_oldUuid = artifactToReplace.getUUID();
			_wrapper = MDFObjectWrapper.wrap(artifactToReplace);
		}
	}

	public static <T_Classification> MDFObject replaceClassifier(MDFObject sourceElement, T_Classification classifier,
			final IMDFObjectCreatorReplaceClassifier<T_Classification> objectCreator, final boolean reattachToParent,
			Map<MDFObject, Pair<String, MDFObject>> replacementToNewParent, boolean handleReUses,
			boolean preserveChildren, Map<MDFFeatureInfo, MDFFeatureInfo> featureInfosMapping)
			throws GModelBridgeException {
		try {
			if (sourceElement != null) {
				MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) sourceElement
						.mdfGetOutermostPackage();
				// Computed before the access check. It is always false when access checking is
				// off, and is used later to mark the replacement as missing CHECKED_OUT.
				boolean sourceWasCheckedIn = outermostPackage.isCheckAccess() ? !sourceElement.mdfIsCheckedOut() : false;// Evtl. bessere Checkfn?
				// Ist Quellelement (Reuse) eingecheckt?
				if (outermostPackage.isCheckAccess()
						&& (!sourceElement.mdfIsCheckedOut()
								|| (sourceElement.refImmediateComposite() != null
										&& !sourceElement.refImmediateComposite().mdfIsCheckedOut()))
						&& outermostPackage.getIgnoreCheckInStatesAndLocksResult() == null) {
					// Thrown when access checking is on, the element or its immediate composite is
					// checked in, and no ignore-check-in-states result is active.
					throw new GIllegalModelAccessException("Element is not allowed to change, because it is checked in.",
							sourceElement);
				}
				final Set<MDFObject> reuses = handleReUses
						? getReUsesOfObject(sourceElement, true, false, false, MDFObject.class)
						: Collections.singleton(sourceElement);
				// With several reuses, reattachToParent must be true even when a parent map is
				// given.
				if (reuses.size() > 1 && !reattachToParent) {
					throw new IllegalArgumentException(
							MessageFormat.format(
									"Object {0}:{1}/{2} has more than one reuse. In order to replace it with the classifier {3} reattach-to-parent has to be true.",
									sourceElement.mdfGetInterfaceClass(), sourceElement.getUUID(), sourceElement.getXMIID(), classifier));
				}

				// Scope handling and container sync stay disabled for the whole replacement. The
				// scope is re-enabled when the try block closes.
				try (MDFOutermostPackageImpl.MDFAutoCloseable disabledScope = outermostPackage.getMdfScopeHandler()
						.execWithDisabledScope();) {
					return outermostPackage.runDisabledSyncContainers(new Callable<MDFObject>() {

						private MDFObject _result = null;

						@Override
						public MDFObject call() throws Exception {
							Map<MDFObject, ReplacedArtifact> sourceToReplacement = new HashMap<MDFObject, ReplacedArtifact>();
							Map<MDFObject, String> sourceToReplacementChildren = new HashMap<MDFObject, String>();
							// One temporary UUID serves all reuses. Revision and root flag come
							// from the source, a context UUID is set only for a non-root source,
							// and a branch UUID only with branch support.
							ComposedUUID temporaryComposedUUIDForReplacements = new ComposedUUID();
							temporaryComposedUUIDForReplacements.setRevision(sourceElement.mdfGetRevision());
							temporaryComposedUUIDForReplacements.setRoot(sourceElement.mdfIsMDFContainerRoot());
							temporaryComposedUUIDForReplacements.setObjectUUID(UUIDFactory.createUUID());
							if (!sourceElement.mdfIsMDFContainerRoot()) {
								temporaryComposedUUIDForReplacements.setContextUUID(UUIDFactory.createUUID());
							}
							if (outermostPackage.getDB().getDatabaseSupportKnowledge().hasBranchSupport()) {
								temporaryComposedUUIDForReplacements.setBranchUUID(UUIDFactory.createUUID());
							}

							for (MDFObject reused : reuses) {
								MDFObject replacedElement = objectCreator.create(reused.mdfGetOutermostPackage(),
										classifier);

								// This generated XMI id is overwritten by the original's id once
								// the originals are deleted.
								replacedElement.mdfGenXmiId();
								// The temporary UUID is shared by all reuses, so once one
								// replacement cannot be a container root, the root flag stays
								// false for every later reuse as well.
								if (!replacedElement.mdfIsPossibleMDFContainerRoot()) {
									temporaryComposedUUIDForReplacements.setRoot(false);
								}
								String temporaryVersionIDForReplacements;
								if (outermostPackage.hasReusableContainerSupport()) {
									temporaryVersionIDForReplacements = temporaryComposedUUIDForReplacements
											.toString();
								} else {
									temporaryVersionIDForReplacements = UUIDFactory.createUUID();
								}
								// Kept if the creator already assigned a UUID.
								if (replacedElement.getUUID() == null) {
									replacedElement.mdfSetUUID(temporaryVersionIDForReplacements);
								}
								// A reuse that is already removed still gets a new object, but
								// nothing is copied, no parent is set and it is not recorded, so
								// its identity is never restored. It can still become the result.
								if (!reused.refIsRemoved()) {
									MDFObjectUtil.copyAllPossibleAttributes(replacedElement, reused);
									MDFObjectUtil.copyAllPossibleMetainfos(replacedElement, reused);
									MDFObjectUtil.copyAllPossibleRelations(replacedElement, reused, true,
											featureInfosMapping);
									// A non-null map takes precedence over reattachToParent.
									// Reuses absent from the map get no parent at all.
									if (replacementToNewParent != null) {
										Pair<String, MDFObject> newParent = replacementToNewParent.get(reused);
										if (newParent != null) {
											MDFObjectUtil.addToParent(replacedElement,
													(MDFFeatured) newParent.getValue2(), newParent.getValue1());
										}
									} else if (reattachToParent) {
										MDFObjectUtil.setSameParentOfElement(reused, replacedElement);
										if (replacedElement.refImmediateComposite() == null
												&& replacedElement.mdfGetMDFContainer() instanceof MContainerType) {
											if (replacedElement.mdfIsPossibleMDFContainerRoot()) {
												((MDFObjectImpl) replacedElement).morphToInstance(null);
											}
										} else if (replacedElement.refImmediateComposite() == null) {
											// Anderer Kontext!!!
											ComposedUUID uuid = temporaryComposedUUIDForReplacements.clone();
											// The context UUID is null when the source is a
											// container root, because none was set above. A fresh
											// one is then generated.
											String newContextUUID = uuid.getContextUUID();
											if (newContextUUID == null) {
												newContextUUID = UUIDFactory.createUUID();
												uuid.setContextUUID(newContextUUID);
											}

											((MDFObjectImpl) replacedElement).mdfInternalSetUUID(uuid.toString());
											// TODO mehrfach check in der Parent Herarchie o.Ä.
											// Alle Kinder sind ebenfalls in neuem Context
											Collection<MDFObject> children = new HashSet<>();

											getAllChildrenRecursive(replacedElement, children);
											for (MDFObject mdfObject : children) {
												if (mdfObject.mdfIsMDFContainerRoot()) {
													continue;
												}
												ComposedUUID parseComposedUUID = ComposedUUIDParser
														.parseComposedUUID(mdfObject.getUUID());
												parseComposedUUID.setContextUUID(newContextUUID);
												// The child's original UUID is kept here and written
												// back after the deletion loop, so the new context
												// UUID on children is only temporary.
												sourceToReplacementChildren.put(mdfObject, mdfObject.getUUID());
												((MDFObjectImpl) mdfObject).mdfInternalSetUUID(parseComposedUUID.toString());
											}
										}
									} else {
										// With neither a map nor reattaching, the replacement is
										// detached into a new context of its own.
										ComposedUUID uuid = temporaryComposedUUIDForReplacements.clone();
										uuid.setContextUUID(UUIDFactory.createUUID());
										((MDFObjectImpl) replacedElement).mdfInternalSetUUID(uuid.toString());
										((MDFObjectImpl) replacedElement).updateMDFContainerOfRelatedObjects(null);
									}

									// Keyed by the new object. The value holds the ids of the
									// object it replaces.
									sourceToReplacement.put(replacedElement, new ReplacedArtifact(reused));
								}

								// Stays null if the source is not among the reuses.
								if (reused == sourceElement) {
									_result = replacedElement;
								}
							}

							// Parsed before the reuses are deleted, so their predecessors can
							// still be found afterwards.
							ComposedUUID sourceElementUUID = ComposedUUIDParser
									.parseComposedUUID(sourceElement.getUUID());
							for (MDFObject reused : reuses) {
								if (preserveChildren) {
									((MDFObjectImpl) reused).mdfDetach();
								}
								reused.mdfDeleteInContext();
							}
							setPredecessorsToNotLatest(sourceElementUUID, outermostPackage);

							Set<Map.Entry<MDFObject, ReplacedArtifact>> entrySet = sourceToReplacement.entrySet();
							for (Map.Entry<MDFObject, ReplacedArtifact> entry : entrySet) {
								ReplacedArtifact replacedArtifact = entry.getValue();
								String oldUuid = replacedArtifact._oldUuid;
								String oldXmiId = replacedArtifact._oldXmiId;
								MDFObjectWrapper replacedWrapper = replacedArtifact._wrapper;

								MDFObjectImpl mdfObject = (MDFObjectImpl) entry.getKey();
								// This runs only after all originals are deleted, so each
								// replacement takes over its original's UUID and XMI id. The UUID
								// is restored only when an old XMI id exists, but the XMI id is
								// always overwritten, even with null.
								if (oldXmiId != null) {
									mdfObject.mdfInternalSetUUID(oldUuid);
								}
								mdfObject.mdfInternalSetXmiId(oldXmiId);

								// Missing states recorded for the replaced object are transferred
								// to the new object's wrapper.
								if (outermostPackage.isExecWithIgnoreCheckInStatesAndLocks()) {
									IIgnoreCheckInStatesAndLocksResult ignoreCheckInStatesAndLocksResult = outermostPackage
											.getIgnoreCheckInStatesAndLocksResult();
									MDFObjectWrapper wrapper = MDFObjectWrapper.wrap(mdfObject);
									EnumSet<ModifiableState> missingArtifactStatesOfReplaced = ignoreCheckInStatesAndLocksResult
											.getMissingArtefactsStates().get(replacedWrapper);
									if (missingArtifactStatesOfReplaced != null) {
										for (ModifiableState missingState : missingArtifactStatesOfReplaced) {
											ignoreCheckInStatesAndLocksResult.putMissingArtefactState(wrapper,
													missingState);
										}
									}
									if (sourceWasCheckedIn) {
										ignoreCheckInStatesAndLocksResult.putMissingArtefactState(wrapper,
												ModifiableState.CHECKED_OUT);
									}
								}
							}

							Set<Map.Entry<MDFObject, String>> entrySetChildren = sourceToReplacementChildren
									.entrySet();
							// Gives each child its original UUID back, undoing the context UUIDs
							// set while reattaching.
							for (Map.Entry<MDFObject, String> entry : entrySetChildren) {
								MDFObjectImpl mdfObject = (MDFObjectImpl) entry.getKey();
								mdfObject.mdfInternalSetUUID(entry.getValue());
							}

							return _result;
						}
					});
				} catch (Exception ex) {
					// Runtime exceptions are rethrown after logging. Checked exceptions end in a
					// null result.
					Log.logException("error while replacing classifier", ex);
					if (ex instanceof RuntimeException) {
						throw (RuntimeException) ex;
					}
					return null;
				}
			}

			// A null source yields null.
			return null;
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

	private static void setPredecessorsToNotLatest(ComposedUUID predecessorUUID,
			MDFOutermostPackageImpl outermostPackage) {
		Set<MDFObject> allPredecessorReuses = getGetAllPredecessorReuses(outermostPackage, predecessorUUID);
		// Every reuse of the predecessor must be a GMDObject, or the cast fails.
		for (MDFObject mdfObject : allPredecessorReuses) {
			((GMDObject) mdfObject).setNewestRevisionStatus(false);
		}
	}

	public static MDFObject replaceClassifier(MDFObject sourceElement, String theClassifier, boolean reattachToParent,
			Map<MDFObject, Pair<String, MDFObject>> replacementToNewParent) throws GModelBridgeException {
		// Defaults to handling reuses and not preserving children.
		return replaceClassifier(sourceElement, theClassifier, reattachToParent, replacementToNewParent, true, false);
	}

	public static MDFObject replaceClassifier(MDFObject sourceElement, String theClassifier, boolean reattachToParent,
			Map<MDFObject, Pair<String, MDFObject>> replacementToNewParent, boolean handleReUses,
			boolean preserveChildren) throws GModelBridgeException {
		return replaceClassifier(sourceElement, theClassifier, CLASSIFIER_STRING_MDF_OBJECT_CREATOR, reattachToParent,
				replacementToNewParent, handleReUses, preserveChildren, null);
	}

	public static MDFObject replaceClassifier(MDFObject sourceElement, Class<? extends MDFObject> theClassifier,
			boolean reattachToParent, Map<MDFObject, Pair<String, MDFObject>> replacementToNewParent,
			boolean handleReUses, boolean preserveChildren) throws GModelBridgeException {
		return replaceClassifier(sourceElement, theClassifier, INTERFACE_CLASS_MDF_OBJECT_CREATOR, reattachToParent,
				replacementToNewParent, handleReUses, preserveChildren, null);
	}

	public static MDFObject replaceClassifier(MDFObject sourceElement, Class<? extends MDFObject> theClassifier,
			boolean reattachToParent, Map<MDFObject, Pair<String, MDFObject>> replacementToNewParent)
			throws GModelBridgeException {
		// Defaults to handling reuses, not preserving children and no feature mapping.
		return replaceClassifier(sourceElement, theClassifier, INTERFACE_CLASS_MDF_OBJECT_CREATOR, reattachToParent,
				replacementToNewParent, true, false, null);
	}

	public static MDFObject replaceClassifier(MDFObject sourceElement, Class<? extends MDFObject> theClassifier,
			boolean reattachToParent, Map<MDFObject, Pair<String, MDFObject>> replacementToNewParent,
			Map<MDFFeatureInfo, MDFFeatureInfo> featureInfosMapping) throws GModelBridgeException {
		return replaceClassifier(sourceElement, theClassifier, INTERFACE_CLASS_MDF_OBJECT_CREATOR, reattachToParent,
				replacementToNewParent, true, false, featureInfosMapping);
	}

	/**
	 * Returns null for a null element or when creation fails, which is only logged. The clone gets
	 * a fresh UUID and XMI id. Metainfos are not copied.
	 */
	public static MDFObject copyElement(MDFObject element) {
		MDFObject clone = null;
		if (element != null) {
			String classifier = element.mdfGetQualifiedType();
			IModelBridge<MDFObject, ?, ?, ?> bridge = element.mdfGetOutermostPackage().getBridge();
			try {
				clone = (MDFObject) bridge.createMDFObjectByName(classifier);
			} catch (GModelBridgeException e) {
				Log.errorMessage("Could not create element of type {0}", new Object[] { classifier });
			}
			if (clone != null) {
				clone.mdfSetUUID(UUIDFactory.createUUID());
				clone.mdfGenXmiId();
				copyAllPossibleAttributes(clone, element);
				copyAllPossibleRelations(clone, element, false);
			}
		}
		return clone;
	}

	public static IStatus mergeObjects(MDFObject survivingObject, MDFObject deletedObject) {
		return mergeObjects(survivingObject, deletedObject, null);
	}

	public static MultiStatus mergeObjects(MDFObject survivingObject, MDFObject deletedObject, MultiStatus multiStatus) {
		return mergeObjects(survivingObject, deletedObject, multiStatus, true);
	}

	public static MultiStatus mergeObjects(MDFObject survivingObject, MDFObject deletedObject, MultiStatus multiStatus,
			boolean checkClassifier) {
		return mergeObjects(survivingObject, deletedObject, multiStatus, checkClassifier, false);
	}

	public static MultiStatus mergeObjects(MDFObject survivingObject, MDFObject deletedObject, MultiStatus multiStatus,
			boolean checkClassifier, boolean forceAttributeCopy) {
		// Creates a status when none is passed. The given status is returned, with entries added.
		MultiStatus status = multiStatus;
		if (status == null) {
			status = new MultiStatus("vellavex.mdf", 0, Messages.getString("MDFObjectUtil.merge.multiStatus.message"),
					null);
		}
		// true when the two objects have different types
		boolean checkSameClassifier = !getTypeClass(survivingObject).equals(getTypeClass(deletedObject));
		if (!checkClassifier) {
			checkSameClassifier = false;
		}
		// Merging is cancelled when the types differ and checkClassifier is set, or when both
		// arguments are the same object.
		if (!checkSameClassifier && !survivingObject.equals(deletedObject)) {
			// merge single-valued children first
			List<AssociationEnd> childrensAssociationEnd = getAvailableChildrensAssociationEnd(getTypeClass(survivingObject));
			for (AssociationEnd associationEnd : childrensAssociationEnd) {
				int upper = associationEnd.getMultiplicity().getUpper();
				// Only single-valued child ends are merged recursively. The recursion always
				// checks the classifier and never forces attribute copy.
				if (upper == 1) {
					MDFObject value1 = (MDFObject) survivingObject.mdfGetValue(associationEnd.getName());
					if (value1 != null) {
						MDFObject value2 = (MDFObject) deletedObject.mdfGetValue(associationEnd.getName());
						if (value2 != null && !value1.equals(value2)) {
							status = mergeObjects(value1, value2, status);
						}
					}
				}
			}
			copyAllPossibleAttributes(survivingObject, deletedObject, forceAttributeCopy);
			copyAllPossibleRelations(survivingObject, deletedObject, true, false, true);
			if (!deletedObject.refIsRemoved()) {
				try {
					// If deletion hits a protected object, a warning is added instead of failing.
					// Attributes and relations have already been copied by then.
					deletedObject.mdfDeleteInContext();
				} catch (GIllegalModelAccessException imae) {
					String message = Messages.getString("MDFObjectUtil.mergeAborted.notModifyable.message",
							imae.getProtectedObjectInfo().getUUID(), imae.getProtectedObjectInfo().getMofClassName());
					Log.errorMessage(message, new Object[] { imae.getProtectedObjectInfo() });
					MDFObject protectedObject = survivingObject.mdfGetOutermostPackage()
							.getElementByUUID(imae.getProtectedObjectInfo().getUUID());
					status.add(new ResultStatus(IStatus.WARNING, "vellavex.mdf", message, imae, protectedObject));
				}
			}
			return status;
		}
		status.add(new Status(IStatus.CANCEL, "vellavex.mdf",
				Messages.getString("MDFObjectUtil.mergeCancelled.message", survivingObject.getUUID(),
						deletedObject.getUUID())));
		return status;
	}

	public static IStatus mergeReusedObjects(MDFObject survivingObject, MDFObject deletedObject) {
		return mergeReusedObjects(survivingObject, deletedObject, null, true);
	}
}
