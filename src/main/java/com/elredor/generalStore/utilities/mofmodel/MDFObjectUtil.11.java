package com.elredor.generalStore.utilities.mofmodel;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.util.UUIDFactory;
import vellavex.obfuscate.annotation.Keep;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.Generifier;
import vellavex.uuid.ComposedUUID;

import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.GMDObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;
import javax.jmi.reflect.RefObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.impl.MDFFeatureListWrapper;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Static helpers for navigating composite hierarchies, reuse containers and
 * reference roles of MOF/MDF objects.
 */
@Keep
@SuppressWarnings("unchecked")
public class MDFObjectUtil {

	/**
	 * Boolean.getBoolean reads the system property once, at class load. Starting with
	 * -DdisableRequiresSharedLockTag=true turns the tag off, and later changes to the property
	 * have no effect.
	 */
	private static final boolean DISABLE_REQUIRES_SHARED_LOCK_TAG = Boolean.getBoolean("disableRequiresSharedLockTag");

	/**
	 * Releases the object from all reuses.<br>
	 * If handleChildContainers is set to true then all child containers get released as well.<br>
	 * @param mdfObject
	 * @param handleChildContainers
	 */
	public static void releaseObjectFromReuses(MDFObject mdfObject, boolean handleChildContainers) {
		// The previous undo flag set is saved before flag 32 is added, so the finally block can
		// restore it exactly, even after the early return or an exception. Each recursive call
		// saves and restores its own value.
		int objectStatusFlagConsideredForUndo = ((MDFOutermostPackageImpl) mdfObject.mdfGetOutermostPackage()).getObjectStatusFlagConsideredForUndo();
		((MDFOutermostPackageImpl) mdfObject.mdfGetOutermostPackage()).addObjectStatusFlagConsideredForUndo(32);
		try {
			// if it's not re-used then we have nothing to do
			if (!isReUsed(mdfObject)) {
				return;
			}
			if (handleChildContainers) {
				{ // release all children
					Collection<MContainer<?>> childContainers = mdfObject.mdfGetMDFContainer().mdfGetChildContainer();
					for (MContainer<?> childContainer : childContainers) {
						// Child containers are released first, each through its own root object,
						// so that nested reuses get their own container types before this one is
						// split off.
						releaseObjectFromReuses(childContainer.mdfGetRoot(), true);
					}
				}
			}
			MDFOutermostPackage outermostPackage = mdfObject.mdfGetOutermostPackage();
			MContainer<?> mdfContainer = mdfObject.mdfGetMDFContainer();
			MContainerType<?> oldContainerType = mdfContainer.mdfGetContainerType();
			MContainerType<?> newContainerType = oldContainerType.clone();
			// Only a branched container type gets a fresh branch id with revision "0". An
			// unbranched type keeps a null branch and its revision.
			if (oldContainerType.mdfGetBranch() != null) {
				newContainerType.mdfSetBranch(UUIDFactory.createUUID());
				newContainerType.mdfSetRevision("0");
				// implicitly create the branch
				outermostPackage.addBranchUuid2Name(newContainerType.mdfGetBranch(), "-");
			}
			String newObjectUUID = UUIDFactory.createUUID();
			// This must come after the branch and revision are set, because the composed UUID
			// takes them from the new container type.
			ComposedUUID composedUUID = new ComposedUUID(null, newObjectUUID, true, newContainerType.mdfGetRevision(), newContainerType.mdfGetBranch(), -1);
			newContainerType.setUUID(composedUUID.toString());
			// The reuses are collected before any container is moved, so this set still reflects
			// the old container type. The same set drives both loops below.
			Set<MDFObject> reUsesOfObjectSameContext = MDFObjectUtil.getReUsesOfObject(mdfObject, true, true);
			for (MDFObject reuseInSameContext : reUsesOfObjectSameContext) {
				// move from old container type to the new one
				MContainerInstance<?> containerInstance = (MContainerInstance<?>) reuseInSameContext.mdfGetMDFContainer();
				// Each instance leaves the package's reused-container registry and the old type
				// before it joins the new type, so it never belongs to both types.
				outermostPackage.removeReusedContainer(containerInstance);
				((MContainerTypeImpl) oldContainerType).mdfRemoveInstance(containerInstance);
				newContainerType.mdfAddInstance(containerInstance);
			}
			// add this new container-type as reusable
			outermostPackage.addReusableContainer(newContainerType);
			// update the uuid to the new one for all objects in this container
			// we are updating from the containers in reUsesOfObjectSameContext, so that we don't update any objects that have
			// a new container-type from somewhere else again
			for (MDFObject reuseInSameContext : reUsesOfObjectSameContext) {
				((MDFObjectImpl) reuseInSameContext).mdfUpdateUUIDForContainer(true);
				// finally set all objects as dirty
				for (MDFObject contained : reuseInSameContext.mdfGetMDFContainer().mdfGetContained()) {
					contained.setCheckoutStatus(true);
				}
			}
		}
		finally {
			((MDFOutermostPackageImpl) mdfObject.mdfGetOutermostPackage()).setObjectStatusFlagConsideredForUndo(objectStatusFlagConsideredForUndo);
		}
	}

	/**
	 * @param parentToCheck
	 * @param childToCheck if parentToCheck == childToCheck then true is returned
	 * @return whether the parentToCheck is on a path up (towards the root) of the childToCheck
	 */
	public static boolean isOnPathToRoot(final MDFObject parentToCheck, final MDFObject childToCheck) { 
		// The walk starts at childToCheck itself and compares by identity. An object is therefore
		// on its own path to root.
		for (MDFObject immediateComposite = childToCheck; immediateComposite != null; immediateComposite = immediateComposite.refImmediateComposite()) {
			if (immediateComposite == parentToCheck) { 
				return true;
			} 
		}
		return false;
	}

	/**
	 * The list runs from the immediate composite up to the root. The object itself is not
	 * included, and a root object gives an empty list.
	 */
	public static List<MDFObject> getAllParentsStableOrder(MDFObject object) {
		List<MDFObject> thisParents = new ArrayList<MDFObject>();
		for (MDFObject parentObject = object.refImmediateComposite(); parentObject != null; parentObject = parentObject.refImmediateComposite()) {
			thisParents.add(parentObject);
		}
		return thisParents;
	}

	/**
	 * Same walk as getAllParentsStableOrder, but the set drops the order.
	 */
	public static Set<MDFObject> getAllParents(MDFObject object) {
		Set<MDFObject> thisParents = new HashSet<MDFObject>();
		for (MDFObject parentObject = object.refImmediateComposite(); parentObject != null; parentObject = parentObject.refImmediateComposite()) {
			thisParents.add(parentObject);
		}
		return thisParents;
	}

	/**
	 * A null argument gives null. A non-null argument must be an MDFObject, or the cast throws
	 * ClassCastException.
	 */
	public static <T_RefObject extends RefObject> Class<? extends T_RefObject> getInterfaceClass(T_RefObject refObject) {
		if (refObject == null) {
			return null;
		}
		return (Class<? extends T_RefObject>) ((MDFObject) refObject).mdfGetInterfaceClass();
	}

	/**
	 * @deprecated use {@link #getObjectByVersionLessUUID(MDFOutermostPackage, String)} instead
	 * @param uuid
	 * @param outermost
	 * @return
	 */
	@Deprecated
	public static MDFObject getElementByUUIDWithoutRevision(final String uuid, final MDFOutermostPackage outermost) {
		return getObjectByVersionLessUUID(outermost, uuid);
	}

	/**
	 * The key true collects core artefacts, and the key false collects boundary artefacts, that
	 * have an ancestor inside the reuse unit. A key is absent when nothing matched, and the map is
	 * empty when neither matched.
	 */
	public static Map<Boolean, List<RefObject>> getChildrenReferencedInReuseUnit(MDFReuseUnit reuseUnit) {
		Map<Boolean, List<RefObject>> result = new HashMap<Boolean, List<RefObject>>();
		Collection<MDFObject> coreArtefacts = reuseUnit.mdfGetReuseUnitCore();
		Collection<MDFObject> boundaryArtefacts = reuseUnit.mdfGetReuseUnitBoundary();
		getChildrenReferencedInReuseUnit(result, coreArtefacts, boundaryArtefacts, true);
		getChildrenReferencedInReuseUnit(result, boundaryArtefacts, coreArtefacts, false);

		return result;
	}

	private static void getChildrenReferencedInReuseUnit(
			Map<Boolean, List<RefObject>> result, Collection<MDFObject> iterationArtefacts, Collection<MDFObject> otherArtefacts, boolean isCore) {
		for (MDFObject coreArtefact : iterationArtefacts) {
			Set<MDFObject> allParents = MDFObjectUtil.getAllParents(coreArtefact);
			for (MDFObject mdfObject : allParents) {
				// An artefact is added once for each ancestor that matches, so it can appear more
				// than once in its list.
				if (iterationArtefacts.contains(mdfObject) || otherArtefacts.contains(mdfObject)) {
					List<RefObject> list = result.get(isCore);
					if (null == list) {
						list = new ArrayList<RefObject>();
						result.put(isCore, list);
					}
					list.add(coreArtefact);
				}
			}
		}
	}

	public static Set<String> getXmiIdFromObjects(Collection<? extends RefObject> objects) {
		// The capacity is sized for the default load factor 0.75. For example, 30 objects give
		// 30*4/3+1 = 41, which is above 30/0.75 = 40, so no rehash occurs. Removed objects are
		// skipped, and equal XMI IDs collapse into one entry.
		Set<String> result = new HashSet<String>((objects.size() * 4) / 3 + 1); // initial size to ensure that no rehashing will take place
		for (RefObject object : objects) {
			if (object.refIsRemoved()) {
				continue;
			}
			result.add(object.getXMIID());
		}
		return result;
	}

	/**
	 * Tells whether the passed mdfObject can be added as a reusable child to this parent.
	 * @param parent must not be null!
	 * @param potentialChild must not be null!
	 * @return
	 */
	public static boolean isReusableChild(MDFObject parent, MDFObject potentialChild) {
		// Any GIllegalModelAccessException from the hierarchy check is turned into false. Other
		// exceptions still propagate.
		try {
			parent.checkForReuseInHierarchy(potentialChild);
			return true;
		}
		catch (GIllegalModelAccessException e) {
			return false;
		}
	}

	/**
	 * @param object1 must not be null
	 * @param object2 must not be null
	 * @return whether the two objects are in different containers of the same container type
	 */
	public static boolean isReuse(final MDFObject object1, final MDFObject object2) {
		MContainer<?> object1Container = object1.mdfGetMDFContainer();
		if (object1Container == null) {
			return false;
		}
		MContainer<?> object2Container = object2.mdfGetMDFContainer();
		if (object2Container == null) {
			return false;
		}
		// The same container is not a reuse of itself. Two distinct containers count as reuses
		// only when their container types are equal.
		if (!(object1Container != object2Container && ObjectUtils.equalsSafely(object1Container.mdfGetContainerType(), object2Container.mdfGetContainerType()))) {
			return false;
		}
		return true;
	}

	public static boolean isParent(MDFObject parent, MDFObject child) {
		int parentChildHierarchyDifference = getParentChildHierarchyDifference(parent, child);
		// getParentChildHierarchyDifference never returns 0, so this means parent is a real
		// ancestor. An object is not its own parent.
		if (parentChildHierarchyDifference > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * @param parent
	 * @param child
	 * @return -1 if parent is not part of the parents of child <br>
	 * otherwise the number of hierarchies between parent and child 
	 */
	public static int getParentChildHierarchyDifference(MDFObject parent, MDFObject child) {
		// The count starts at the immediate composite, so the parent gives 1 and the grandparent
		// gives 2.
		int hierarchy = 0;
		for (MDFObject composite = child.refImmediateComposite(); composite != null; composite = composite.refImmediateComposite()) {
			hierarchy++;
			if (composite == parent) { 
				return hierarchy;
			}
		}
		return -1;
	}
	
	/**
	 * @param <T_Result>
	 * @param child
	 * @param parentType
	 * @return the nearest parent whose interface class is parentType, or null if there is none
	 */
	public static <T_Result extends MDFObject> T_Result getParent(MDFObject child, Class<T_Result> parentType) {
		MDFObject composite;
		// The interface class must equal parentType exactly, so subtypes do not match. When the
		// walk runs out, composite is null and cast(null) returns null.
		for (composite = child.refImmediateComposite(); composite != null; composite = composite.refImmediateComposite()) {
			if ((composite.mdfGetInterfaceClass().equals(parentType))) {
				break;
			}
		} 
		return parentType.cast(composite);
	}
	
	/**
	 * Checks the start reuse-unit and all its children for re-use-units and add them to the collection.
	 * <b>Adds always the start reuse-unit</b>
	 * @param startReuseUnit	
	 * @param allReuseUnits
	 */
	public static void collectAllChildReuseUnits(MDFReuseUnit startReuseUnit, final Collection<MDFReuseUnit> allReuseUnits) { 
		// Pre-order, depth-first: a unit is added before its children. Whether duplicates are kept
		// depends on the collection passed in.
		allReuseUnits.add(startReuseUnit);
		for(MDFReuseUnit childReuseUnit: startReuseUnit.mdfGetContainedReuseUnits()) {
			collectAllChildReuseUnits(childReuseUnit, allReuseUnits);
		}
	}

	public static String[] getEnumValues(EnumerationType enumType) {
		List<String> values = Generifier.cast(String.class, enumType.getLabels());
		return values.toArray(new String[values.size()]);
	}
	
	public static List<Pair<String,String>> getEnumValuesWithNLS(EnumerationType enumType) {
		String [] values = getEnumValues(enumType);
		List<Pair<String,String>> nlsValues = new ArrayList<Pair<String,String>>(values.length);
		for (String value : values) {
			String nlsValue = enumType.refNLSName(value);
			nlsValues.add(new Pair<String, String>(value, nlsValue));
		}
		return nlsValues;
	}

	public static Pair<String, String> getRelationName(
			final RefObject refObjectOne, final RefObject refObjectTwo) {
		// refObjectOne's metaobject must be a MofClass. The first reference whose two ends point
		// at each other wins, and the pair is (referenced end name, exposed end name). If none
		// match, null is returned.
		Collection<Reference> allReferences = getAllReferences((MofClass) refObjectOne.refMetaObject());
		for (Reference reference : allReferences) {
			AssociationEnd referencedEnd = reference.getReferencedEnd();
			AssociationEnd exposedEnd = getExposedEnd(reference, referencedEnd);
			if (exposedEnd != null) {
				String exposedEndName = exposedEnd.getName();
				String referencedEndName = referencedEnd.getName();
				boolean refOneHasRole = refObjectOne.refHasRole(referencedEndName);
				boolean refTwoHasRole = refObjectTwo.refHasRole(exposedEndName);
				if (refOneHasRole && refTwoHasRole) {
					Object refOneGetValue = refObjectOne.refGetValue(referencedEndName);
					// For a multi-valued end, the list is replaced by the matching element, so the
					// equals check below compares objects. If the list does not contain the other
					// object, the list itself stays and the check fails.
					if (refOneGetValue instanceof MDFFeatureListWrapper) {
						for (Object object :  ((MDFFeatureListWrapper) refOneGetValue)) {
							if (object == refObjectTwo) {
								refOneGetValue = object;
								break;
							}
						}
					}
					Object refTwoGetValue = refObjectTwo.refGetValue(exposedEndName);
					if (refTwoGetValue instanceof MDFFeatureListWrapper) {
						for (Object object :  ((MDFFeatureListWrapper) refTwoGetValue)) {
							if (object == refObjectOne) {
								refTwoGetValue = object;
								break;
							}
						}
					}
					if ( (refObjectTwo.equals(refOneGetValue)) && (refObjectOne.equals(refTwoGetValue))) {
						return new Pair<String, String>(referencedEndName, exposedEndName);
					}
				}
			}

		}
		return null; 
	}
	
	public static List<String> getSeparatedRelationNamesAsChain(String relation) {
		if (relation == null) {
			return Collections.emptyList();
		}
		if (relation.indexOf(".") == -1) {
			return Arrays.asList(relation);
		}
		// The dot is quoted so it splits literally and does not act as the regex any-character.
		// For example, "a.b.c" gives [a, b, c], and split drops trailing empty parts, so "a.b."
		// gives [a, b]. The returned list has a fixed size.
		String[] splittedRelations = relation.split(Pattern.quote("."));
		return Arrays.asList(splittedRelations);
	}

	public static AssociationEnd getExposedEnd(Reference ref, AssociationEnd referenceEnd) {
		// The referenced end's container must be an Association. The first remaining end is
		// returned, and if referenceEnd is the only end, get(0) throws IndexOutOfBoundsException.
		Association assoc = (Association) referenceEnd.getContainer();
		List<AssociationEnd> assocEnds = new LinkedList<AssociationEnd>();
		addContentsOfType(assoc.getContents(), AssociationEnd.class, assocEnds);
		assocEnds.remove(referenceEnd);
		return assocEnds.get(0);
	}

	public static void addContentsOfType(Collection<Object> sourceCollection, Class type, Collection targetCollection) {
		addContentsOfType(sourceCollection, new Class[]{type}, targetCollection);
	}

	public static void addContentsOfType(Collection sourceCollection, Class[] types,
			Collection targetCollection) {
		for (Iterator iter = sourceCollection.iterator(); iter.hasNext();) {
			Object sourceObject = iter.next();
			// An object that matches several types is added once for each matching type.
			for (Class type : types) {
				if (type.isInstance(sourceObject)) {
					targetCollection.add(sourceObject);
				}
			} 
		}  
	}

	public static boolean isReusedInSameContext(MDFObject thisObject, MDFObject otherObject) {
		Map<String,MDFObject> thisParents = new HashMap<String,MDFObject>();
		MDFObject parentObject;
		// thisObject and all of its ancestors are indexed by version ID. The first ancestor of
		// otherObject (itself included) that shares a version ID decides the result. It is the
		// same context only if that is the identical instance. When no version ID is shared, the
		// result is true.
		for (parentObject = thisObject; parentObject != null; parentObject = parentObject.refImmediateComposite()) {
			thisParents.put(parentObject.mdfGetVersionID(),parentObject);
		}
		for (parentObject = otherObject; parentObject != null; parentObject = parentObject.refImmediateComposite()) {
			if (thisParents.containsKey(parentObject.mdfGetVersionID())) {
				if (thisParents.get(parentObject.mdfGetVersionID()) == parentObject) {
					return true;
				}
				return false;
			}
		}
		return true;
	}


	/**
	 * 
	 * @param mdfObject
	 * @return whether the branch of the object and all objects that are in the same context can be changed
	 * <br> used for renaming, copying or moving MDFArtefacts
	 */
	public static boolean isRenameOfBranchAllowed(MDFObject mdfObject) {
		// The object and every one of its reuses must each allow a branch rename.
		boolean isBranchRenameAllowed = allowRenameBranch(mdfObject);
		if (isBranchRenameAllowed) {
			if (isReUsed(mdfObject)) {
				for (MDFObject reuse : getReUsesOfObject(mdfObject,false)) {
					if (!allowRenameBranch(reuse)) {
						isBranchRenameAllowed = false;
						break;
					}
				}
			}
		}
		return isBranchRenameAllowed;
	}

	private static boolean allowRenameBranch(MDFObject mdfObject) {
		final boolean branchIdIsValid = mdfObject.mdfGetBranch() != null && mdfObject.mdfGetBranch().length() > 0;
		final boolean isValidRevision = "0".equals(mdfObject.mdfGetRevision());
		final boolean isRecreatedLocally = mdfObject instanceof GMDObject && ((GMDObject) mdfObject).isRecreatedLocally();
		final boolean isNewObject = mdfObject.refIsNewObject();
		final boolean isNewBranch = mdfObject.isCheckedout() && !mdfObject.mdfIsCheckedOutInDB();
		// All of these must hold: a non-empty branch, revision "0", not recreated locally, and
		// either a new object or checked out without being checked out in the DB.
		if (branchIdIsValid && isValidRevision && !isRecreatedLocally && (isNewObject || isNewBranch)) {
			return true;
		}
		return false;
	}

	public static boolean isTypeOfRole(MDFObject source, String roleName) {
		return source.mdfGetTypeOfRelationNames().contains(roleName);
	}

	public static boolean isOppositeTypeOfRole(MDFObject artifact, String roleName) {
		return artifact.mdfGetOppositeTypeOfRelationNames().contains(roleName);
	}

	public static boolean isComplexType(AssociationEnd associationEnd, MofClass targetClass) {
		// Both tags are needed: TYPE_OF on the association end and COMPLEX_TYPE on the target
		// class.
		if (hasTag(associationEnd.getTag(), MDFTag.TYPE_OF)) {
			return hasTag(targetClass.getTag(), MDFTag.COMPLEX_TYPE);
		}
		return false;
	}

	public static boolean isComplexType(MofClass targetClass) {
		return hasTag(targetClass.getTag(), MDFTag.COMPLEX_TYPE);
	}

	public static boolean isExclusiveLockForParentNeeded(MDFObject parent,
			Collection<? extends RefObject> compositeChildren) {
		boolean fullLockOnParentNeeded = false;
		for (RefObject refObject : compositeChildren) {
			// Children with no composite reference from the parent are ignored. A single-valued
			// (upper 1) reference to any child requires the exclusive lock.
			Reference referenceFromParentToChild = getCompositReferenceFromParentToChild(parent, ((MDFObject) refObject).getClass(), null);
			if (referenceFromParentToChild != null) {
				if (referenceFromParentToChild.getMultiplicity().getUpper() == 1) {
					fullLockOnParentNeeded = true;
				}
			}
		}
		return fullLockOnParentNeeded;
	}

	/**
	 * LRS stands for Local reuse sequence.<br>
	 * This method checks all child of parent for reuse. If there is a sibling that has already the same LRS as
	 * the calling element then we will return a new LRS otherwise just return the LRS of artifact.
	 * @param parent
	 * @param artifact
	 * @return
	 */
	public static int calculateLocalReuseSequenceNumber(MDFObject parent, MDFObject artifact) {
		// The artifact keeps its current LRS unless a sibling container of the same type already
		// uses it. Container types are compared by identity here.
		if (!hasLrsConflict(parent.mdfGetMDFContainer(), artifact.mdfGetMDFContainer())) {
			return artifact.mdfGetMDFContainer().mdfGetLocalReuseSequence();
		}
		// here we do not have the case that we can just reuse the old LRS so we calculate a new one.
		int localReuseSequence = -1;
		for (MContainer<?> childContainer : parent.mdfGetMDFContainer().mdfGetChildContainer()) {
			MContainerType<?> childContainerType = childContainer.mdfGetContainerType();
			if (artifact.mdfGetMDFContainer().mdfGetContainerType() == childContainerType) {
				if (childContainer != artifact.mdfGetMDFContainer()) {
					localReuseSequence = Math.max(childContainer.mdfGetLocalReuseSequence(), localReuseSequence);
				}
			}
		}
		// The new LRS is the highest LRS among same-type sibling containers plus one. For example,
		// siblings holding 0 and 2 give 3.
		localReuseSequence++;
		return localReuseSequence;
	}

	private static boolean hasLrsConflict(MContainer<?> parentContainer, MContainer<?> artifactContainer) {
		int lrsToCheck = artifactContainer.mdfGetLocalReuseSequence();
		for (MContainer<?> childContainer : parentContainer.mdfGetChildContainer()) {
			MContainerType<?> childContainerType = childContainer.mdfGetContainerType();
			if (artifactContainer.mdfGetContainerType() == childContainerType) {
				if (childContainer != artifactContainer) {
					if (childContainer.mdfGetLocalReuseSequence() == lrsToCheck) {
						return true;
					}
				}
			}
		}
		return false;
	}


	public static boolean containsMDFObjectProxies(MDFObject artifact) {
		IDynamicLoadService dynamicLoadService = artifact.mdfGetOutermostPackage().getDB().getDynamicLoadService();
		if (dynamicLoadService != null) {
			// Without a dynamic load service this reports false.
			return dynamicLoadService.anyUnresolvedProxiesBelow(artifact, Integer.MAX_VALUE);
		}
		return false;
	}

	public static boolean canBeAddedAsCompositeChild(MDFObject child, MDFObject parent) {
		Set<Reference> possibleCompositeReferences = MDFObjectUtil.getPossibleCompositeReferences(child, parent);
		if (! possibleCompositeReferences.isEmpty()) { // there are references possible
			for (Reference possibleCompositeReference : possibleCompositeReferences) {
				if (possibleCompositeReference.getMultiplicity().getUpper() != 1 || !parent.mdfHasChildren(possibleCompositeReference.getName())) { // at least one reference is not full (means '1' but still empty)
					break; // then we need to break here
				}
			}
		}
		// The result depends only on getParentChildReference finding a usable reference.
		if (MDFObjectUtil.getParentChildReference(child, parent) != null) { // if at least one reference of possible composite references is not set 
			return true;
		}
		return false;
	}

	/**
	 * looks if it can select a composite reference to an empty '1' reference or if there are references which are not set to '1'
	 * @param child
	 * @param parent
	 * @return null if there are no possible references or no resolvable not set composite reference
	 */
	public static Reference getParentChildReference(MDFObject child, MDFObject parent) {
		Set<Reference> possibleCompositeReferences = MDFObjectUtil.getPossibleCompositeReferences(child, parent);
		Reference selectedReference = null;
		if (! possibleCompositeReferences.isEmpty()) { // there are references possible
			// The first usable reference in set iteration order is chosen. That is either a
			// multi-valued reference or a single-valued one that the parent has not filled yet.
			for (Reference possibleCompositeReference : possibleCompositeReferences) {
				int multiplicity = possibleCompositeReference.getMultiplicity().getUpper();
				if (multiplicity != 1) {
					selectedReference = possibleCompositeReference;
					break;
				}
				if (! parent.mdfHasChildren(possibleCompositeReference.getName())) { // if template reference is not set
					selectedReference = possibleCompositeReference;
					break;
				}
			}
		}
		return selectedReference;
	}

	public static boolean isRequiresSharedLockTagEnabled() {
		return !DISABLE_REQUIRES_SHARED_LOCK_TAG;
	}

	public static String getCurrentUserLogin() {
		// This returns the OS account running the JVM, not a model or database user.
		String oslogin = System.getProperty("user.name");
		return oslogin;
	}

}
