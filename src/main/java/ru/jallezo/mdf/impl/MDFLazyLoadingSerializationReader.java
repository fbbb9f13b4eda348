/*
 * Reads the binary model stream in lazy-loading mode, mainly multi-valued relations and object
 * status flags. readMultiRelation consumes exactly what the lazy writer emits: a presence flag, a
 * proxy flag, a count and then that many int object IDs, resolved through the serialization
 * environment. In merge mode, the targets are merged into the relation list that already exists,
 * ordered or unordered; otherwise a new wrapper list is built. Unresolved targets appear as a
 * single DummyProxy placeholder rather than as separate entries. The reads must stay in the
 * writer's order, which is why targets are still consumed even when they are discarded.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.DummyProxy;
import vellavex.utilities.collections.HashSet;

import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.ObjectStatusFlagsUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.jallezo.mdf.ext.MDFObject;

public class MDFLazyLoadingSerializationReader extends MDFDefaultSerializationReader {

	public MDFLazyLoadingSerializationReader(MDFOutermostPackageImpl.SerializationEnvironment serializationEnviroment, ObjectInputStream objectInputStream, MDFOutermostPackageImpl outermostPackage, IProgressMonitor progressMonitor) {
		super(serializationEnviroment, objectInputStream, outermostPackage, progressMonitor);
	}

	@Override
	public MDFRestrictedFeatureListWrapper readMultiRelation(MDFObjectImpl source, MDFRelationInfo relationInfo, int collectionID, int oppositeCollectionID) throws IOException {
		// A false flag stands for a null collection on the writer side, and null is returned.
		if (_objectInputStream.readBoolean()) {
			boolean containsProxies = _objectInputStream.readBoolean();
			int numberOfRelatedArtifacts = _objectInputStream.readInt();

			if (_serializationEnviroment.isMergeModel()) {
				return mergeMultipleRelations(numberOfRelatedArtifacts, source, relationInfo, containsProxies);
			} else if (numberOfRelatedArtifacts > 0 || containsProxies) {

				IModificationCountProvidable<Object> internalList = null;
				// Small relations use a plain list, and those at or above SWITCH_THRESHOLD are
				// wrapped in a cached list; setSwitched records which kind was chosen.
				boolean useUncachedList = numberOfRelatedArtifacts < MDFListImpl.SWITCH_THRESHOLD;

				if (useUncachedList) {
					internalList = new MDFUnmanagedArrayList<Object>(numberOfRelatedArtifacts);
				} else {
					internalList = new MDFUnmanagedCachedArrayList<>(new MDFUnmanagedArrayList<Object>(numberOfRelatedArtifacts));
				}

				// wrap the list
				MDFRestrictedFeatureListWrapper restrictedList = new MDFRestrictedFeatureListWrapper(source, relationInfo.isToSourceIsTypeOf(), collectionID, relationInfo.getName(), oppositeCollectionID, relationInfo.getOppositeRoleName(), true,
						relationInfo.isToSourceIsComposite(), internalList);

				restrictedList.setSwitched(!useUncachedList);

				for (int i = 0; i < numberOfRelatedArtifacts; i++) {
					checkMonitor();

					Object objToAdd;
					boolean isProxy = false;
					if (isProxy) {
						short proxyIdentifier = _objectInputStream.readShort();
						String uuid = _objectInputStream.readUTF();
						String xmiId = _objectInputStream.readUTF();
						Object obj = _outermostPackage.getLoadedXMIID2MDFObject().get(xmiId);
						objToAdd = obj;
						if (objToAdd == null) {
							objToAdd = _outermostPackage.getProxy(xmiId);
							if (objToAdd == null) {
								objToAdd = buildProxy(proxyIdentifier, uuid, xmiId);
							}
						}
					} else {
						// Each target is an int ID from the environment's ID table; the writer
						// emits only non-negative IDs.
						objToAdd = _serializationEnviroment.getObjectForID(_objectInputStream.readInt());
					}

					internalList.add(objToAdd);
					restrictedList.updateProxyFlags(objToAdd);
				}

				// unresolved targets are represented by a single placeholder entry
				if (containsProxies) {
					// The placeholder is added after the real targets, so a list with 3 targets
					// and proxies holds 4 entries.
					internalList.add(DummyProxy.INSTANCE);
				}

				restrictedList.setHasProxies(containsProxies);

				return restrictedList;
			}
		}

		// Outside merge mode, a relation with zero targets and no proxies also yields null; for
		// example, the stream true, false, 0 gives null.
		return null;
	}

	@SuppressWarnings("unchecked")
	private MDFRestrictedFeatureListWrapper mergeMultipleRelations(int numberOfFutureRelationTargets, MDFObject source, MDFRelationInfo relationInfo, boolean containsProxies) throws IOException {

		// Merge mode expects the source to already hold a MDFRestrictedFeatureListWrapper under
		// the relation name.
		MDFRestrictedFeatureListWrapper mdfFeatureList = (MDFRestrictedFeatureListWrapper) source.mdfGetValue(relationInfo.getName());
		mdfFeatureList.setDetached(false);

		// With no targets and no proxies, the existing list is returned unchanged apart from being
		// marked as attached.
		if (containsProxies || numberOfFutureRelationTargets > 0) {

			mdfFeatureList.ensureUnmanagedListExist();

			if (relationInfo.isToTargetOrderRelevant()) {
				mergeOrderedRelation(mdfFeatureList, numberOfFutureRelationTargets, containsProxies);
			} else {
				mergeUnorderedRelation(mdfFeatureList, numberOfFutureRelationTargets, containsProxies);
			}
		}

		return mdfFeatureList;
	}

	private void mergeUnorderedRelation(MDFRestrictedFeatureListWrapper mdfFeatureList, int numberOfFutureRelationTargets, boolean containsProxies) throws IOException {

		// The emptiness is taken before any target is added, because the proxy rule below depends
		// on the state before the merge.
		boolean wasEmpty = mdfFeatureList.getDelegate().isEmpty();
		// A snapshot of the current contents is used for the membership test, so targets already
		// in the list are skipped and new ones are appended.
		Collection<Object> currentObjects = new HashSet<Object>(mdfFeatureList.internalGetList());

		for (int i = 0; i < numberOfFutureRelationTargets; i++) {
			Object futureObject = readRelationTarget();
			if (!currentObjects.contains(futureObject)) {
				mdfFeatureList.getDelegate().add(futureObject);
			}
		}

		boolean proxyAlreadyExisting = currentObjects.contains(DummyProxy.INSTANCE);

		// No proxies in the stream removes an existing placeholder; proxies in the stream insert
		// one at index 0 only when the list was empty; a list with contents and proxies is left as
		// it is.
		if (!containsProxies && proxyAlreadyExisting) {
			mdfFeatureList.getDelegate().remove(DummyProxy.INSTANCE);
			mdfFeatureList.setHasProxies(false);
		} else if (containsProxies && wasEmpty) {
			mdfFeatureList.getDelegate().add(0, DummyProxy.INSTANCE);
			mdfFeatureList.setHasProxies(true);
		}
	}

	private void mergeOrderedRelation(MDFRestrictedFeatureListWrapper mdfFeatureList, int numberOfFutureRelationTargets, boolean containsProxies) throws IOException {

		int remainingRelationTargets = numberOfFutureRelationTargets;

		// When proxies are present, the existing order is kept and the stream targets are only
		// read, so the stream stays aligned for the next field.
		if (containsProxies) {
			if (mdfFeatureList.getDelegate().isEmpty()) {
				mdfFeatureList.getDelegate().add(0, DummyProxy.INSTANCE);
				mdfFeatureList.setHasProxies(true);
			}
			while (remainingRelationTargets-- > 0) {
				readRelationTarget();
			}
		} else {
			Collection<Object> currentObjects = new HashSet<Object>(mdfFeatureList.internalGetList());
			// Without proxies, the placeholder is dropped first and then the new targets are
			// appended after the existing ones.
			mdfFeatureList.getDelegate().remove(DummyProxy.INSTANCE);
			mdfFeatureList.setHasProxies(false);

			while (remainingRelationTargets-- > 0) {
				Object futureObject = readRelationTarget();
				if (!currentObjects.contains(futureObject)) {
					mdfFeatureList.getDelegate().add(futureObject);
				}
			}
		}
	}

	@Override
	protected boolean shouldAddChildAsRoot(Object parent) {
		// Objects read in lazy mode are never registered as roots under their parent.
		return false;
	}

	@Override
	protected Object readRelationTarget() throws IOException {
		return _serializationEnviroment.getObjectForID(_objectInputStream.readInt());
	}

	@Override
	public int readObjectStatusFlags(int currentObjectStatusFlags) throws IOException {
		int flags = _objectInputStream.readInt();

		// LazyLoadingMode: 
		// - flags contained in the ignore mask keep their current value
		// - all other flags are taken from the content of the bin-file
		int objectFlagsToIgnore = _serializationEnviroment.getObjectFlagsToIgnore();
		if (objectFlagsToIgnore != 0) {
			// The original state that shall be preserved
			int oldFlagsToKeep = currentObjectStatusFlags & objectFlagsToIgnore;
			// The new flags from the parsed file without the ones that shall be preserved
			int newFlagsToSet = flags & ~objectFlagsToIgnore;
			// merge the original state and the flags that shall be set
			flags = oldFlagsToKeep | newFlagsToSet;
		}

		// status flags always set for objects read in lazy mode
		flags = ObjectStatusFlagsUtil.setFlag(flags, 33554432, true);
		flags = ObjectStatusFlagsUtil.setFlag(flags, GMDObject.FLAG_IN_SCOPE, true);
		flags = ObjectStatusFlagsUtil.setFlag(flags, GMDObject.FLAG_OUT_OF_SCOPE_NAVIGABLE, true);

		return flags;
	}

}
