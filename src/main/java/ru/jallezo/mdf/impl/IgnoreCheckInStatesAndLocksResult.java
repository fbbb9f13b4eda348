/*
 * Accumulates what a set of model edits still needs: attribute and relation changes, per-artifact
 * missing modifiable states (locks, checkouts), reused artifacts, and UUID and XMI ID renames.
 * putMissingArtefactState is the entry point for states. It copies a state onto the artifact's
 * reuses, and for tree locks it marks every child as implicitly locked so that later single or
 * shared lock requests on those children are dropped. addMissingArtifactState keeps each
 * artifact's set normalized and enlists undo actions while the package's undo manager is
 * executing. validateMissingStates runs afterwards to prune and extend the states through an
 * OSGi-registered validator, and the query methods turn the state map into XMI ID collections.
 */
package ru.jallezo.mdf.impl;

import vellavex.log.Log;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.modification.ModifiableObjectWrapper;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.modification.ModifiableUtils;
import vellavex.utilities.Pair;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.jmi.reflect.RefObject;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import ru.jallezo.mdf.ext.IAddedRelation;
import ru.jallezo.mdf.ext.IAttributeValue;
import ru.jallezo.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.jallezo.mdf.ext.IMissingStateValidator;
import ru.jallezo.mdf.ext.IRelationChange;
import ru.jallezo.mdf.ext.IRemovedRelation;
import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.undo.MDFUndoImplicitLock;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.undo.MDFUndoMissingStateAction;
import ru.jallezo.mdf.ext.undo.MDFUndoableAction;
import ru.jallezo.mdf.impl.locallychanged.LocallyChangedRelation;
import ru.jallezo.mdf.impl.locallychanged.LocallyChangedRelations;

public class IgnoreCheckInStatesAndLocksResult implements IIgnoreCheckInStatesAndLocksResult {

	/**
	 * Attribute changes per artifact. The field is package-visible, and getChangeAttributes
	 * exposes it only as a read-only view.
	 */
	Map<MDFObjectWrapper, List<IAttributeValue>> _changeAttributes;
	private LocallyChangedRelations _changeRelations;
	/**
	 * For each artifact, the modifiable states it still lacks. Entries are removed rather than
	 * left empty, so a key present here always has at least one state.
	 */
	private Map<MDFObjectWrapper, EnumSet<ModifiableState>> _missingArtefactsStates;
	/**
	 * Old-to-new UUID map. registerUUIDChange is the only writer of this map and the next one, so
	 * they stay in step; a repeated new UUID keeps the last old one in the reverse map.
	 */
	private Map<String, String> _changedUUIDs;
	private Map<String, String> _changedUuidNewToOld;
	private Map<String, String> _changedXMIIDs;
	private Set<MDFObjectWrapper> _reusedArtefacts;
	/**
	 * Filled by registerMDFObjectWrapper. isAboutToBeTreeLockedByCurrentUser uses it to turn
	 * objects back into the keys of _missingArtefactsStates.
	 */
	private Map<String, MDFObjectWrapper> _xmiToMDFObjectWrapper;
	private final MDFOutermostPackage _outermostPackage;
	/**
	 * XMI IDs of artifacts lying under a recorded tree lock. putMissingArtefactState ignores
	 * LOCKED and SHARED_LOCKED requests for these IDs.
	 */
	private Collection<String> _implicitLocks;
	/**
	 * Set by getMissingStateValidator and cleared by releaseMissingStateValidator; it is null
	 * whenever no validator service is held.
	 */
	private ServiceReference<?> _missingStateValidatorReference;

	/**
	 * All collections start empty. enlistMissingStateToUndoManager casts the package to
	 * MDFOutermostPackageImpl, so a package of any other type fails there with a
	 * ClassCastException.
	 */
	public IgnoreCheckInStatesAndLocksResult(MDFOutermostPackage outermostPackage) {
		_changeAttributes = new HashMap<MDFObjectWrapper, List<IAttributeValue>>();
		_changeRelations = new LocallyChangedRelations();
		_missingArtefactsStates = new HashMap<MDFObjectWrapper, EnumSet<ModifiableState>>();
		_changedUUIDs = new HashMap<String, String>();
		_changedUuidNewToOld = new HashMap<String, String>();
		_changedXMIIDs = new HashMap<String, String>();
		_reusedArtefacts = new HashSet<MDFObjectWrapper>();
		_xmiToMDFObjectWrapper = new HashMap<String, MDFObjectWrapper>();
		_implicitLocks = new HashSet<String>();
		_outermostPackage = outermostPackage;
	}
	
	@Override
	public String toString() {
		String nl = System.getProperty("line.separator");
		StringBuilder b = new StringBuilder(65536);
		b.append("Changed Attributes");
		b.append(nl);
		b.append("==================");
		b.append(nl);
		for (Entry<MDFObjectWrapper, List<IAttributeValue>> entry : _changeAttributes.entrySet()) {
			b.append(entry.getKey());
			b.append(nl);
			for (IAttributeValue attr: entry.getValue()) {
				b.append("\t\\-");
				b.append(attr.getAttributeName());
				b.append(": ");
				b.append(attr.getAttributeOldValue());
				b.append(" --> ");
				b.append(attr.getAttributeNewValue());
				b.append(nl);				
			}
		}
		b.append(nl);
		b.append("Changed Relations");
		b.append(nl);
		b.append("=================");
		b.append(nl);
		for (Entry<MDFObjectWrapper, LocallyChangedRelation> changedRelationEntry : _changeRelations.entrySet()) {
			// The source is followed by "#" with no line break, so the first role name continues
			// on the same line.
			b.append(changedRelationEntry.getKey()); b.append("#");
			for (Entry<String, List<IRelationChange>> roleEntry : changedRelationEntry.getValue().entrySet()) {                                              
				b.append("  "); b.append(roleEntry.getKey());
				b.append(nl);
				for (IRelationChange relationEntry : roleEntry.getValue()) {
					b.append("    at "); b.append(relationEntry.getIndex());
					if (relationEntry instanceof IAddedRelation) {
						b.append(" added=");
					} else if (relationEntry instanceof IRemovedRelation) {
						b.append(" removed=");
					} else {
						// A change that is neither an added nor a removed relation is still
						// printed, with this marker.
						b.append(" ILLEGAL=");
					}
					b.append(relationEntry.getTarget());
					b.append(nl);
				}
			}
		}
		b.append(nl);
		b.append("Missing States");
		b.append(nl);
		b.append("==============");
		b.append(nl);
		for (Entry<MDFObjectWrapper, EnumSet<ModifiableState>> entry : _missingArtefactsStates.entrySet()) {
			b.append(entry.getKey());
			b.append(": ");
			b.append(entry.getValue());
			b.append(nl);						
		}
		b.append(nl);
		b.append("Reused Artifacts");
		b.append(nl);
		b.append("================");
		b.append(nl);
		for (MDFObjectWrapper wrapper : _reusedArtefacts) {
			b.append(wrapper);
			b.append(nl);
		}
		b.append(nl);
		b.append("Changed UUIDs");
		b.append(nl);
		b.append("=============");
		b.append(nl);
		for (Entry<String, String> entry : _changedUUIDs.entrySet()) {
			b.append("OLD UUID: ");
			b.append(entry.getKey());
			b.append(" -> NEW UUID: ");
			b.append(entry.getValue());
			b.append(nl);
		}
		b.append(nl);
		b.append("Changed XMIIDs");
		b.append(nl);
		b.append("==============");
		b.append(nl);
		for (Entry<String, String> entry : _changedXMIIDs.entrySet()) {
			b.append("OLD XMIID: ");
			b.append(entry.getKey());
			b.append(" -> NEW XMIID: ");
			b.append(entry.getValue());
			b.append(nl);
		}		
		return b.toString();
	}
	
	@Override
	public Map<MDFObjectWrapper, List<IAttributeValue>> getChangeAttributes() {
		return Collections.unmodifiableMap(_changeAttributes);
	}

	@Override
	public LocallyChangedRelations getChangeRelations() {
		return _changeRelations;
	}

	@Override
	public MissingArtifactsStates getMissingArtefactsStates() {
		return new MissingArtifactsStates(Collections.unmodifiableMap(_missingArtefactsStates));
	}

	@Override
	public Set<MDFObjectWrapper> getReusedArtefactSet() {
		return Collections.unmodifiableSet(_reusedArtefacts);
	}
	
	@Override
	public Map<String, String> getChangedUUIDMap() {
		return Collections.unmodifiableMap(_changedUUIDs);
	}
	
	/**
	 * This is the reverse of getChangedUUIDMap and is declared only on this class.
	 */
	public Map<String, String> getChangedUUIDMapNewToOld() {
		return Collections.unmodifiableMap(_changedUuidNewToOld);
	}	
	
	@Override
	public Map<String, String> getChangedXMIIDMap() {
		return Collections.unmodifiableMap(_changedXMIIDs);
	}

	/**
	 * The undo action is enlisted only when the XMI ID is new. Repeated tree locks over the same
	 * child therefore produce a single undo entry.
	 */
	public void addImplicitLockedArtefact(MDFObjectWrapper implicitLockedArtefact) {
		boolean wasImplicitLockNew = _implicitLocks.add(implicitLockedArtefact.getXmiid());
		if (wasImplicitLockNew) {
			enlistMissingStateToUndoManager(new MDFUndoImplicitLock(this, implicitLockedArtefact));
		}
	}

	/**
	 * Undo actions are kept only while the undo manager is executing; with no manager, or outside
	 * execution, the action is dropped.
	 */
	public void enlistMissingStateToUndoManager(MDFUndoableAction undoAction) {
		MDFUndoManager undoManager = ((MDFOutermostPackageImpl) _outermostPackage).getUndoManager();
		if (undoManager != null && undoManager.isExecuting()) {
			undoManager.enlistMissingStateUndo(undoAction);
		}
	}	
	
	/**
	 * Enlists no undo action, and an unknown XMI ID is ignored.
	 */
	public void removeImplicitLockedArtefact(MDFObjectWrapper implicitLockedArtefact) {
		_implicitLocks.remove(implicitLockedArtefact.getXmiid());
	}	
	
	@Override
	public Set<MDFObject> putMissingArtefactState(MDFObjectWrapper artifact, ModifiableState missingArtefactState) {
		Set<MDFObject> result = new HashSet<MDFObject>();
		// A single or shared lock is redundant under a recorded tree lock, so nothing is stored
		// and the empty set is returned. TREE_LOCKED and every other state pass this check.
		if ((missingArtefactState == ModifiableState.LOCKED ||
			missingArtefactState == ModifiableState.SHARED_LOCKED) 
			&&
			_implicitLocks.contains(artifact.getXmiid())
			) {
			return result;
		}
		
		result.add(addMissingArtifactState(artifact, missingArtefactState));
		MDFObject mdfObject = artifact.getArtifact();
		// Children are enumerated only for a non-removed object. Each child's XMI ID becomes an
		// implicit lock, which the check above then uses to drop later single or shared lock
		// requests for it.
		if (missingArtefactState == ModifiableState.TREE_LOCKED &&
				!mdfObject.refIsRemoved()) {
			Collection<MDFObject> children = new HashSet<MDFObject>();
			MDFObjectUtil.getAllChildrenRecursive(mdfObject, children);
			for (MDFObject refObject : children) {
				addImplicitLockedArtefact(MDFObjectWrapper.wrap(refObject));
			}
		}
		if (missingArtefactState == ModifiableState.LOCKED) {
			Set<MDFObject> reuses = MDFObjectUtil.getReUsesOfObject(mdfObject, false, false, false, MDFObject.class);
			for (MDFObject reuse : reuses) {
				MDFObjectWrapper wrappedReuse = MDFObjectWrapper.wrap(reuse);
				// Reuses go straight to addMissingArtifactState. They therefore skip the
				// implicit-lock check and are not propagated to their own reuses.
				result.add(addMissingArtifactState(wrappedReuse, ModifiableState.LOCKED));
			}
			return result;
		}
		if (missingArtefactState == ModifiableState.TREE_LOCKED) {
			Set<MDFObject> reuses = MDFObjectUtil.getReUsesOfObject(mdfObject, false, false, false, MDFObject.class);
			for (MDFObject reuse : reuses) {
				// Only the TREE_LOCKED branch skips removed reuses; the LOCKED and SHARED_LOCKED
				// branches record them as well.
				if (reuse.mdfIsRemoved()) {
					continue;
				}
				MDFObjectWrapper wrappedReuse = MDFObjectWrapper.wrap(reuse);
				result.add(addMissingArtifactState(wrappedReuse, ModifiableState.TREE_LOCKED));
			}
			return result;			
		}				
		if (missingArtefactState == ModifiableState.SHARED_LOCKED) {
			// Uses the two-argument getReUsesOfObject, unlike the LOCKED and TREE_LOCKED branches.
			Set<MDFObject> reuses = MDFObjectUtil.getReUsesOfObject(mdfObject, false);
			for (MDFObject reuse : reuses) {
				MDFObjectWrapper wrappedReuse = MDFObjectWrapper.wrap(reuse);
				result.add(addMissingArtifactState(wrappedReuse, ModifiableState.SHARED_LOCKED));
			}
			return result;
		}
		// Reached for states such as CHECKED_OUT or SHARED_TREE_LOCKED; the result holds only the
		// artifact.
		return result;
	}

	/**
	 * Adds the state and then applies four replacement rules in this order: LOCKED drops
	 * SHARED_LOCKED, SHARED_TREE_LOCKED drops SHARED_LOCKED, TREE_LOCKED drops SHARED_TREE_LOCKED,
	 * and TREE_LOCKED drops LOCKED. For example, {SHARED_LOCKED} plus LOCKED gives {LOCKED} with
	 * SHARED_LOCKED removed, and adding TREE_LOCKED then gives {TREE_LOCKED} with LOCKED removed.
	 * If one call removes two states, only the last one is reported to the undo action. The method
	 * returns the artifact's object.
	 */
	public MDFObject addMissingArtifactState(MDFObjectWrapper artifact, ModifiableState missingArtefactState) {
		EnumSet<ModifiableState> missingArtefactStates = _missingArtefactsStates.get(artifact);
		ModifiableState removedState = null;
		if (missingArtefactStates == null) {
			// A fresh entry has nothing to replace, so the undo action always carries a null
			// removed state here.
			missingArtefactStates = EnumSet.of(missingArtefactState);
			_missingArtefactsStates.put(artifact, missingArtefactStates);
			enlistMissingStateToUndoManager(new MDFUndoMissingStateAction(this, artifact, missingArtefactState, removedState));
		} else {
			// A state that is already present changes nothing and enlists no undo action. Adding
			// SHARED_LOCKED to {LOCKED} counts as new, although the first rule removes it again at
			// once.
			boolean wasMissingStateANewState = missingArtefactStates.add(missingArtefactState);
			if (missingArtefactStates.contains(ModifiableState.LOCKED) &&
				missingArtefactStates.contains(ModifiableState.SHARED_LOCKED)) {
					missingArtefactStates.remove(ModifiableState.SHARED_LOCKED);
					removedState = ModifiableState.SHARED_LOCKED;
			}
			if (missingArtefactStates.contains(ModifiableState.SHARED_LOCKED) &&
				missingArtefactStates.contains(ModifiableState.SHARED_TREE_LOCKED)) {
					missingArtefactStates.remove(ModifiableState.SHARED_LOCKED);
					removedState = ModifiableState.SHARED_LOCKED;
			}
			if (missingArtefactStates.contains(ModifiableState.TREE_LOCKED) &&
				missingArtefactStates.contains(ModifiableState.SHARED_TREE_LOCKED)) {
					missingArtefactStates.remove(ModifiableState.SHARED_TREE_LOCKED);
					removedState = ModifiableState.SHARED_TREE_LOCKED;
			}
			if (missingArtefactStates.contains(ModifiableState.TREE_LOCKED) &&
				missingArtefactStates.contains(ModifiableState.LOCKED)) {
					missingArtefactStates.remove(ModifiableState.LOCKED);
					removedState = ModifiableState.LOCKED;
			}			
			if (wasMissingStateANewState) {
				enlistMissingStateToUndoManager(new MDFUndoMissingStateAction(this, artifact, missingArtefactState, removedState));
			}
		}
		return artifact.getArtifact();
	}

	@Override
	public void removeMissingArtifactState(MDFObjectWrapper artifact, ModifiableState missingArtefactState) {
		EnumSet<ModifiableState> missingArtefactStates = _missingArtefactsStates.get(artifact);
		if (missingArtefactStates != null) {
			missingArtefactStates.remove(missingArtefactState);
			if (missingArtefactStates.isEmpty()) {
				_missingArtefactsStates.remove(artifact);
			}
		}
	}
	
	@Override
	public void putAddedRelation(MDFObjectWrapper source, String roleName, int index, MDFObjectWrapper target) {
		AddedRelation relation = new AddedRelation(index, target);
		addRelation(source, roleName, relation);
	}

	private void addRelation(MDFObjectWrapper source, String roleName, AbstractRelationChange relation) {
		_changeRelations.addRelation(source, roleName, relation);		
	}

	@Override
	public void putRemovedRelation(MDFObjectWrapper source, String roleName, int index, MDFObjectWrapper target) {
		RemovedRelation relation = new RemovedRelation(index, target);
		addRelation(source, roleName, relation);
	}

	/**
	 * Duplicates collapse in the HashSet according to the wrapper's equals and hashCode.
	 */
	public void addReusedArtefact(MDFObject mdfObject) {
		_reusedArtefacts.add(MDFObjectWrapper.wrap(mdfObject));
	}

	/**
	 * Both directions are written together so that getChangedUUIDMapNewToOld mirrors
	 * getChangedUUIDMap.
	 */
	void registerUUIDChange(String oldUUID, String newUUID) {
		_changedUUIDs.put(oldUUID, newUUID);
		_changedUuidNewToOld.put(newUUID, oldUUID);		
	}

	
	void registerXMIIDChange(String oldXMIID, String newXMIID) {
		_changedXMIIDs.put(oldXMIID, newXMIID);
	}

	public void registerMDFObjectWrapper(MDFObjectWrapper mdfObjectWrapper) {
		// A later wrapper with the same XMI ID replaces the earlier one.
		_xmiToMDFObjectWrapper.put(mdfObjectWrapper.getXmiid(), mdfObjectWrapper);
	}

	@Override
	public MDFObjectWrapper getMDFObjectWrapper(String xmiId) {
		// Returns null for an XMI ID that was never registered.
		return _xmiToMDFObjectWrapper.get(xmiId);
	}

	@Override
	public boolean isNestedExecution() {
		return false;
	}

	@Override
	public void validateMissingStates() {
		IMissingStateValidator validator = getMissingStateValidator();
		cleanUpLocks();
		if (validator != null) {
			try {
				HashMap<MDFObjectWrapper, EnumSet<ModifiableState>> missingStatesCopy = 
					new HashMap<MDFObjectWrapper, EnumSet<ModifiableState>>(_missingArtefactsStates);	
				Set<Entry<MDFObjectWrapper, EnumSet<ModifiableState>>> entrySet = missingStatesCopy.entrySet();
				for (Entry<MDFObjectWrapper, EnumSet<ModifiableState>> entry : entrySet) {
					MDFObjectWrapper mdfObjectWrapper = entry.getKey();
					if (mdfObjectWrapper.getArtifact().refIsRemoved()) {
						continue;
					}
					handleIllegalModelChange(mdfObjectWrapper);
				}

				// A fresh snapshot picks up the states added in the first pass and leaves out the
				// entries it removed.
				missingStatesCopy = new HashMap<MDFObjectWrapper, EnumSet<ModifiableState>>(_missingArtefactsStates);	
				entrySet = missingStatesCopy.entrySet();
				Set<Pair<MDFObject, ModifiableState>> handled = new HashSet<Pair<MDFObject,ModifiableState>>();
				for (Entry<MDFObjectWrapper, EnumSet<ModifiableState>> entry : entrySet) {
					MDFObjectWrapper mdfObjectWrapper = entry.getKey();
					if (mdfObjectWrapper.getArtifact().refIsRemoved()) {
						continue;
					}
					// The snapshot is shallow, so this is the live EnumSet. Removing from or
					// adding to it inside the loop is allowed because EnumSet iterators do not
					// throw ConcurrentModificationException.
					EnumSet<ModifiableState> value = entry.getValue();
					for (ModifiableState modifiableState : value) {
						Collection<Pair<MDFObject, ModifiableState>> validate = validator.validate(mdfObjectWrapper, modifiableState);
						// A null answer means the state is not needed, so it is dropped. An empty
						// collection keeps the state and adds nothing.
						if (validate == null) {
							removeMissingArtifactState(mdfObjectWrapper, modifiableState);
							continue;
						}
						for (Pair<MDFObject, ModifiableState> pair : validate) {
							// Uses Pair's equals to skip pairs that were already applied. Every
							// object recorded in this step, reuses included, is marked with the
							// requested state, so later validator answers naming them are skipped.
							// When nothing is recorded because of an implicit lock, nothing is
							// marked.
							if (handled.contains(pair)) {
								continue;
							}
							Set<MDFObject> putMissingArtefactState = putMissingArtefactState(MDFObjectWrapper.wrap(pair.getValue1()), pair.getValue2());
							for (MDFObject mdfObject : putMissingArtefactState) {
								handled.add(new Pair<MDFObject, ModifiableState>(mdfObject, pair.getValue2()));
							}
						}
					}
				}
			} finally {
				releaseMissingStateValidator();
			}
		}
	}

	private void releaseMissingStateValidator() {
		// The service is released only when a context and a reference both exist, but the field is
		// cleared in every case.
		BundleContext bundleContext = MDFActivator.getDefault().getBundle().getBundleContext();
		if (bundleContext != null && _missingStateValidatorReference != null) {
			bundleContext.ungetService(_missingStateValidatorReference);
		}
		_missingStateValidatorReference = null;
	}

	/**
	 * Acts only on new objects flagged with illegal changes. Their own missing states are
	 * discarded, and the requirement moves to the relation that attaches the new subtree to
	 * existing model. For example, new A inside new B inside existing C gives child B and parent
	 * C. ModifiableUtils then works out the states needed to change C's attribute holding B, and
	 * those still missing are recorded.
	 */
	private void handleIllegalModelChange(MDFObjectWrapper mdfObjectWrapper) {
		MDFObject artifact = mdfObjectWrapper.getArtifact();
		if (!artifact.refIsNewObject()) {
			return;
		}
		if (!artifact.isIllegalModelChanges()) {
			return;
		}
		_missingArtefactsStates.remove(mdfObjectWrapper);
		MDFObject child = artifact;
		MDFObject parent = artifact.refImmediateComposite();
		// When the immediate parent is removed, nothing is recorded, although the artifact's own
		// states are already gone.
		if (parent.refIsRemoved()) {
			return;
		}		
		// climb up to the first composite that is not new
		while (parent.refIsNewObject()) {
			if (parent.refIsRemoved()) {
				return;
			}
			child = parent;
			parent = parent.refImmediateComposite();
		}
		// Names the attribute of the existing parent that holds the topmost new object.
		String mdfGetImmediateCompositeAttribute = child.mdfGetImmediateCompositeAttribute();
		Map<ModifiableObjectWrapper,  Set<ModifiableState>> requiredModifiableStatesForRelations = ModifiableUtils.getRequiredModifiableStatesForRelations(parent, mdfGetImmediateCompositeAttribute, child);
		for (Entry<ModifiableObjectWrapper, Set<ModifiableState>> entry : requiredModifiableStatesForRelations.entrySet()) {
			ModifiableObjectWrapper key = entry.getKey();
			Set<ModifiableState> value = entry.getValue();
			EnumSet<ModifiableState> asEnumSet = ModifiableState.getAsEnumSet(value);
			MDFFeatured mdfFeatured = key.getMdfFeatured();
			// Entries that are not MDFObjects cannot be wrapped, so they are logged and skipped.
			if (!(mdfFeatured instanceof MDFObject)) {
				Log.warning("artifact to check is no mdfObject: " + mdfFeatured.getClass() , new Object[0]); //$NON-NLS-1$
				continue;
			}
			MDFObject mdfObject = (MDFObject) mdfFeatured;
			if (mdfObject.refIsRemoved()) {
				// skip removed
				continue;
			}
			MDFObjectWrapper wrapper = MDFObjectWrapper.wrap(mdfObject);
			ModifiableObjectWrapper modifiableObjectWrapper = new ModifiableObjectWrapper(wrapper.getArtifact());
			Set<ModifiableState> missingModifiableStates = ModifiableUtils.getMissingModifiableStates(modifiableObjectWrapper, asEnumSet);
			putMissingArtefactStates(wrapper, missingModifiableStates);
		}
	}

	private void putMissingArtefactStates(MDFObjectWrapper wrapper, Set<ModifiableState> missingModifiableStates) {
		// Each state goes through putMissingArtefactState, so reuse propagation and the
		// implicit-lock check still apply.
		for (ModifiableState modifiableState : missingModifiableStates) {
			putMissingArtefactState(wrapper, modifiableState);
		}		
	}

	/**
	 * Removes LOCKED wherever the same artifact also lacks TREE_LOCKED, returning early when no
	 * tree lock is recorded. It changes the live sets directly and enlists no undo action.
	 */
	private void cleanUpLocks() {
		Set<MDFObject> lockListTree = new HashSet<MDFObject>();
		Set<Entry<MDFObjectWrapper,EnumSet<ModifiableState>>> entrySet = _missingArtefactsStates.entrySet();
		for (Entry<MDFObjectWrapper, EnumSet<ModifiableState>> entry : entrySet) {
			if (entry.getValue().contains(ModifiableState.TREE_LOCKED)) {
				lockListTree.add(entry.getKey().getArtifact());
			}
		}
		if (lockListTree.isEmpty()) {
			return;
		}
		Iterator<Entry<MDFObjectWrapper, EnumSet<ModifiableState>>> iterator = _missingArtefactsStates.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<MDFObjectWrapper, EnumSet<ModifiableState>> artifactToLock = iterator.next();
			EnumSet<ModifiableState> missingStates = artifactToLock.getValue();
			if (missingStates.contains(ModifiableState.TREE_LOCKED) && (missingStates.contains((ModifiableState.LOCKED)))) {
				missingStates.remove(ModifiableState.LOCKED);				
			}
		}
	}
	
	/**
	 * Looks the service up by interface name. A service object of the wrong type is released at
	 * once and null is returned; otherwise the reference is kept so that
	 * releaseMissingStateValidator can return it.
	 */
	private IMissingStateValidator getMissingStateValidator() {
		BundleContext bundleContext = MDFActivator.getDefault().getBundle().getBundleContext();
		if (bundleContext != null) {
		ServiceReference<?> serviceReference = bundleContext.getServiceReference(IMissingStateValidator.class.getName());
			if (serviceReference != null) {
				Object service = bundleContext.getService(serviceReference);
				if (service instanceof IMissingStateValidator) {
					_missingStateValidatorReference = serviceReference;
					return (IMissingStateValidator) service;
				}
				bundleContext.ungetService(serviceReference);
			}
		}
		return null;
	}

	@Override
	public boolean hasRequiredLocks() {
		LockCollection fillLockCollection = getLockCollection();
		return !fillLockCollection.isEmpty();
	}

	@Override
	public LockCollection getLockCollection() {
		Collection<String> missingLocks = getLocks();
		Collection<String> missingSharedLocks = getSharedLocks();
		Collection<String> missingTreeLocks = getTreeLocks();
		Collection<String> missingSharedTreeLocks = getSharedTreeLocks();
		LockCollection lockCollection = new LockCollection();
		lockCollection.addSingleLockFull(missingLocks);
		lockCollection.addSingleLockShared(missingSharedLocks);
		lockCollection.addTreeLockFull(missingTreeLocks);
		lockCollection.addTreeLockShared(missingSharedTreeLocks);
		return lockCollection;
	}	
	
	@Override
	public Collection<String> getLocks() {
		return getMissingState(ModifiableState.LOCKED);	 	
	}

	@Override
	public Collection<String> getSharedLocks() {
		return getMissingState(ModifiableState.SHARED_LOCKED);
	}

	@Override
	public Collection<String> getTreeLocks() {
		return getMissingState(ModifiableState.TREE_LOCKED);
	}

	@Override
	public Collection<String> getSharedTreeLocks() {
		return getMissingState(ModifiableState.SHARED_TREE_LOCKED);
	}
	
	@Override
	public Collection<String> getTreeLocksAsLocks(MDFOutermostPackage outermostPackage) {
		Collection<String> treeLocks = getMissingState(ModifiableState.TREE_LOCKED);
		return getChildren(outermostPackage, treeLocks);
	}

	@Override
	public Collection<String> getSharedTreeLocksAsLocks(MDFOutermostPackage outermostPackage) {
		Collection<String> treeLocks = getMissingState(ModifiableState.SHARED_TREE_LOCKED);
		return getChildren(outermostPackage, treeLocks);
	}	
	
	/**
	 * Each tree-lock root is always included, even when the element is missing or removed, but
	 * children are gathered only for a present, non-removed root. For example, a lock on P with
	 * children C1 and C2 yields {P, C1, C2}, and overlapping trees collapse in the set.
	 */
	private static Collection<String> getChildren(MDFOutermostPackage outermostPackage, Collection<String> treeLocks) {
		Collection<String> result = new HashSet<String>();
		for (String xmi : treeLocks) {
			result.add(xmi);
			MDFObject root = outermostPackage.getElementByXmiId(xmi);
			if (root != null && !root.refIsRemoved()) {
				Collection<RefObject> children = new HashSet<RefObject>();
				MDFObjectUtil.getAllChildrenRecursive(root, children);
				for (RefObject refObject : children) {
					result.add(refObject.getXMIID());
				}
			}
		}
		return result;
	}

	/**
	 * Returns a new, unordered set of XMI IDs whose artifacts lack the given state; it is empty
	 * when no artifact lacks it.
	 */
	private Collection<String> getMissingState(ModifiableState state) {
		Set<String> missingLocks = new HashSet<String>();
		Map<MDFObjectWrapper,EnumSet<ModifiableState>> missingArtefactsStates = getMissingArtefactsStates();
		Set<Entry<MDFObjectWrapper, EnumSet<ModifiableState>>> entrySet = missingArtefactsStates.entrySet();
		for (Entry<MDFObjectWrapper, EnumSet<ModifiableState>> entry : entrySet) {
			MDFObjectWrapper objectWrapper = entry.getKey();
			EnumSet<ModifiableState> missingStatesForArtifact = entry.getValue();
			if (missingStatesForArtifact.contains(state)) {
				missingLocks.add(objectWrapper.getXmiid());
			}
		}
		return missingLocks;
	}

	@Override
	public MDFOutermostPackage getOutermostPackage() {
		return _outermostPackage;
	}

	@Override
	public boolean isAboutToBeSharedTreeLockedByCurrentUser(MDFObjectImpl mdfObjectImpl) {
		return isAboutToBeTreeLockedByCurrentUser(mdfObjectImpl, ModifiableState.SHARED_TREE_LOCKED);
	}

	@Override
	public boolean isAboutToBeTreeLockedByCurrentUser(MDFObjectImpl mdfObjectImpl) {
		return isAboutToBeTreeLockedByCurrentUser(mdfObjectImpl, ModifiableState.TREE_LOCKED);
	}

	/**
	 * Walks from the object up through its composites and returns true as soon as the object or an
	 * ancestor lacks the given state. An unregistered object yields a null wrapper, and looking
	 * that up in the HashMap returns null, so it counts as not locked.
	 */
	private boolean isAboutToBeTreeLockedByCurrentUser(MDFObjectImpl mdfObjectImpl, ModifiableState sharedTreeLocked) {
		MDFObject parent = mdfObjectImpl;
		while (parent != null) {
			MDFObjectWrapper wrapper = getMDFObjectWrapper(parent);
			EnumSet<ModifiableState> enumSet = _missingArtefactsStates.get(wrapper);
			if (enumSet != null && enumSet.contains(sharedTreeLocked)) {
				return true;
			}
			parent = parent.refImmediateComposite();
		}
		return false;
	}

	private MDFObjectWrapper getMDFObjectWrapper(MDFObject parent) {
		return getMDFObjectWrapper(parent.getXMIID());
	}

	@Override
	public boolean isEmptyLocksAndCheckouts() {
		if (hasRequiredLocks() || hasRequiredCheckoutElements()) {
			return false;
		}
		return true;
	}

	@Override
	public boolean isEmpty() {
		return getMissingArtefactsStates().isEmpty();
	}

	@Override
	public boolean hasRequiredCheckoutElements() {
		return !getMissingCheckoutElements().isEmpty();
	}

	@Override
	public Set<MDFObject> getMissingCheckoutElements() {
		Map<MDFObjectWrapper, EnumSet<ModifiableState>> missingArtefactsStates = getMissingArtefactsStates();
		Set<MDFObject> missingCheckoutStateElements = new HashSet<MDFObject>();
		Set<Entry<MDFObjectWrapper, EnumSet<ModifiableState>>> entrySet = missingArtefactsStates.entrySet();
		for (Entry<MDFObjectWrapper, EnumSet<ModifiableState>> entry : entrySet) {
			MDFObjectWrapper mdfObjectWrapper = entry.getKey();
			EnumSet<ModifiableState> missingArtefactStates = entry.getValue();
			RefObject mdfObject = mdfObjectWrapper.getArtifact();
			if (missingArtefactStates.contains(ModifiableState.CHECKED_OUT) && !mdfObject.refIsRemoved()) {
				missingCheckoutStateElements.add((MDFObject) mdfObject);
			} 
		}
		return missingCheckoutStateElements;
	}

	@Override
	public boolean isImplicitlyLocked(String xmiid) {
		return _implicitLocks.contains(xmiid);
	}

}
