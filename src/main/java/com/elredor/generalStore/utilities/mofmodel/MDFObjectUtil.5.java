package com.elredor.generalStore.utilities.mofmodel;
import vellavex.log.Log;
import vellavex.mdf.deletion.DeletePropagationHelper;
import vellavex.obfuscate.annotation.Keep;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.Pair;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.status.ResultStatus;

import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.GModelBridgeException;
import com.elredor.generalStore.model.IModelBridge;
import com.elredor.generalStore.tools.m2m.utility.GMetaModelUtilities;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;
import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFFeatureInfo;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

import vi.status.nodsl.base.IResultStatus;

/**
 * Static helpers for copying, clearing and re-parenting relations of MDF objects.
 */
@Keep
public class MDFObjectUtil {

    /**
     * A interface used to replace the model elements classifier. This creator provides a method used to create a new
     * MDFObject based on a specific classification and the model the new MDFObject will be part of.
     * 
     * @param <T_Classification> the type of the classification the new object will be created by
     */
    public interface IMDFObjectCreatorReplaceClassifier<T_Classification> {
        /**
         * Creates a new {@link MDFObject}.
         * 
         * @param outermostPackage an {@link MDFOutermostPackage}, the new model element has to be part from
         * @param classifier the classification to create a new instance of
         * @return a new instance of {@link MDFObject}
         * @throws GModelBridgeException If the newly created element could not be created in the destination model or
         *             the relation to a parent element could not be established.
         */
        public MDFObject create(MDFOutermostPackage outermostPackage, T_Classification classifier)
                throws GModelBridgeException;
    }

    /**
     * Handler for conflicts of 0(1)-to-1 relations during a relation copy operation.
     * 
     * @see MDFObjectUtil#copyExternalRelations(MDFObject, MDFObject, MDFObject, Set, boolean, boolean,
     *      IRelationConflictHandler)
     */
    public interface IRelationConflictHandler {
        /**
         * Handle a conflict of a 0(1) to 1 relation.
         * 
         * @param sourceObject the source object of the relation copy
         * @param roleName the role name of the conflicting relation
         * @param sourceValue the value of the relation at the source object
         * @param targetObject the target object for the relation copy
         * @param targetValue the value of the relation at the target object
         * @param scope the scope allowed for internal objects for the copy operation
         * @return the result of this conflict handling
         */
        IStatus handleConflictAtTo1Relation(MDFObject sourceObject, String roleName, MDFObject sourceValue,
                MDFObject targetObject, MDFObject targetValue, MDFObject scope);
    }

    /**
     * Copies the external relations of theSourceObject to theTargetObject, using theSourceObject as scope.
     * 
     * @param theTargetObject the target object for the relationships
     * @param theSourceObject the source object for the relationships
     * @param copyAllRelation true if also relations whose opposite end is single-valued should be copied
     * @param overwriteNotMultiRelation true if already set single-valued relations on the target should be overridden
     * @return {@link Status#OK_STATUS} or a {@link MultiStatus} listing the locked elements that were ignored
     * @see #copyExternalRelations(MDFObject, MDFObject, MDFObject, Set, boolean, boolean, IRelationConflictHandler)
     */
    public static IStatus copyAllExternalRelations(final MDFObject theTargetObject, final MDFObject theSourceObject,
            final boolean copyAllRelation, final boolean overwriteNotMultiRelation) {
        // The source itself is the scope, so relation ends that are the source or are contained in
        // it are not linked to the target. There is no restriction and no conflict handler.
        return copyExternalRelations(theTargetObject, theSourceObject, theSourceObject, null, copyAllRelation,
                overwriteNotMultiRelation, null);
    }

    /**
     * Copies the external relations of theSourceObject to theTargetObject.
     * 
     * @param theTargetObject the target object for the relationships
     * @param theSourceObject the source object for the relationships
     * @param scope objects in the composite chain of this scope are not linked to the target
     * @param copyAllRelation true if also relations whose opposite end is single-valued should be copied
     * @param overwriteNotMultiRelation true if already set single-valued relations on the target should be overridden
     * @return {@link Status#OK_STATUS} or a {@link MultiStatus} listing the locked elements that were ignored
     * @see #copyExternalRelations(MDFObject, MDFObject, MDFObject, Set, boolean, boolean, IRelationConflictHandler)
     */
    public static IStatus copyAllExternalRelations(final MDFObject theTargetObject, final MDFObject theSourceObject,
            MDFObject scope, final boolean copyAllRelation, final boolean overwriteNotMultiRelation) {
        // There is no restriction on relation ends and no conflict handler, so differing
        // single-valued relations are left unchanged unless overwriting is set.
        return copyExternalRelations(theTargetObject, theSourceObject, scope, null, copyAllRelation,
                overwriteNotMultiRelation, null);
    }

    /**
     * Copies the relations of theSourceObject to theTargetObject.
     * <p>
     * The relation from the owner of the source object and composite relations of the target are skipped. Relations
     * whose opposite end is single-valued are only handled if copyAllRelation is set. Multi-valued relations are
     * merged; single-valued relations are set if the target has none yet or overwriteNotMultiRelation is set,
     * otherwise differing values are passed to the conflict handler. Relation ends lying in the composite chain of the
     * scope are never linked.
     * 
     * @param theTargetObject the target object for the relationships
     * @param theSourceObject the source object for the relationships
     * @param scope objects in the composite chain of this scope are not linked to the target
     * @param relationEndRestriction if not null, only these elements may be linked to the target as relation end
     * @param copyAllRelation true if also relations whose opposite end is single-valued should be copied
     * @param overwriteNotMultiRelation true if already set single-valued relations on the target should be overridden
     * @param conflictHandler handler for differing single-valued relations, may be null
     * @return the first failed conflict status, a {@link MultiStatus} listing the locked elements that were ignored, or
     *         {@link Status#OK_STATUS}
     */
    public static IStatus copyExternalRelations(final MDFObject theTargetObject, final MDFObject theSourceObject,
            final MDFObject scope, final Set<MDFObject> relationEndRestriction, final boolean copyAllRelation,
            final boolean overwriteNotMultiRelation, final IRelationConflictHandler conflictHandler) {

        // The whole copy runs as one callable inside runDisabledSyncContainers of the target's
        // outermost package, so that package must be an MDFOutermostPackageImpl or the cast fails
        // before anything is copied. A conflict status returned from inside the callable is also
        // the result of this method.
        return ((MDFOutermostPackageImpl) theTargetObject.mdfGetOutermostPackage())
                .runDisabledSyncContainers(new ICallable<IStatus, RuntimeException>() {
                    @Override
                    public IStatus call() {
                        final Collection<IResultStatus<RefObject>> notCheckedOutElements = new ArrayList<IResultStatus<RefObject>>();

                        final String classifer = getClassifiersName(theTargetObject);
                        final String nsUri = getNsURI(theTargetObject);
                        final GMetaModelUtilities metaModelUtility = GMetaModelUtilities.getGM2MMetaModelUtilities();

                        // Get all relation from the target
                        final IModelBridge<?, ?, ?, ?> bridge = theTargetObject.mdfGetOutermostPackage().getBridge();
                        final Set<String> relations = metaModelUtility.getRoleNamesForClassifierName(nsUri, classifer,
                                bridge);

                        // Role names come from the target's classifier, but opposite ends are
                        // looked up on the source's class. A role the source's class does not know
                        // gives no opposite end and is skipped.
                        final MofClass mofClass = getTypeClass(theSourceObject);

                        String roleNameFromOwner = theSourceObject.mdfGetImmediateCompositeAttribute();
                        MDFObject parent = theSourceObject.refImmediateComposite();
                        String roleNameToOwner = ""; //$NON-NLS-1$
                        if (parent != null) {
                            MofClass parentClass = getTypeClass(parent);
                            AssociationEnd oppositOwnerAssociatinEnd = getOppositeAssocioationEnd(
                                    metaModelUtility, parentClass, roleNameFromOwner, bridge);
                            // The owner role is found from the parent's side: the role under which
                            // the parent holds the source is resolved on the parent's class, and
                            // its opposite end names the role from the source back to its owner.
                            // That lookup must find an end whenever a parent exists.
                            roleNameToOwner = oppositOwnerAssociatinEnd.getName();
                        }

                        // For every relation
                        for (String roleName : relations) {
                            // if the relation is not from the parent to the object
                            if (!roleNameToOwner.equals(roleName)) {
                                // find the opposite relation (and continue only if we found one!)
                                AssociationEnd oppositAssociatinEnd = getOppositeAssocioationEnd(
                                        metaModelUtility, mofClass, roleName, bridge);

                                // Roles without an opposite end on the source's class are not
                                // copied.
                                if (oppositAssociatinEnd == null) {
                                    continue;
                                }

                                // and it is not a parent relation
                                if (isCompositeRelation(theTargetObject, roleName)) {
                                    // Composite roles of the target are skipped, so copying
                                    // relations never moves the target into another container.
                                    continue;
                                }

                                // and (we want to copy all relations or the opposite is multi)
                                if (copyAllRelation || oppositAssociatinEnd.getMultiplicity().getUpper() != 1) {

                                    // get the current relations on the source object.
                                    Object relationsValue = getAttributeValueFromMDFObject(theSourceObject,
                                            roleName);
                                    // A locked element only aborts the current role. The exception
                                    // is recorded and the loop continues with the next role.
                                    try {
                                        // is this a relation with a multiple at other end?
                                        if (relationsValue instanceof Collection) {
                                            // The target's value is used as the live relation
                                            // collection, so adding to it changes the model
                                            // directly.
                                            Collection<Object> targetRelationValues = (Collection<Object>) getAttributeValueFromMDFObject(
                                                    theTargetObject, roleName);

                                            // Merge the values (copy only the ones that are not currently on the
                                            // target)
                                            for (Object element : ((Collection<?>) relationsValue).toArray()) {
                                                // A null restriction means any element may be
                                                // linked.
                                                if (relationEndRestriction == null
                                                        || relationEndRestriction.contains(element)) {
                                                    // If the relation at the target object doesn't already point
                                                    // to the other side and there is no composite relation chain
                                                    // to the scope object from the other side, the relation can be
                                                    // added to the target object
                                                    if (!targetRelationValues.contains(element)
                                                            && !isObjectInCompositeChain((MDFObject) element, scope)) {
                                                        targetRelationValues.add(element);
                                                    }
                                                }
                                            }
                                        } else {
                                            // no multi relation or not set at all:
                                            // If the user doesn't want to override not empty relations and the
                                            // target has already a relation and this relation differs to the one at
                                            // the source side it has to be handled as conflict or ignored
                                            Object targetObjectValue = getAttributeValueFromMDFObject(theTargetObject,
                                                    roleName);
                                            // The value is written only if overwriting is allowed,
                                            // or the target is empty and the source has a value.
                                            // Otherwise the values go to the conflict handler. For
                                            // example, with overwriting off, target X and source
                                            // Y, the handler decides; with target null and source
                                            // null, nothing is written.
                                            if (!(overwriteNotMultiRelation || ((targetObjectValue == null) && (relationsValue != null)))) {
                                                // if a conflict handler was provided and the values differ, the
                                                // conflict handler decides
                                                if ((conflictHandler != null)
                                                        && !ObjectUtils.equalsSafely(relationsValue, targetObjectValue)) {
                                                    IStatus conflictStatus = conflictHandler.handleConflictAtTo1Relation(
                                                            theSourceObject, roleName, (MDFObject) relationsValue,
                                                            theTargetObject, (MDFObject) targetObjectValue, scope);
                                                    // The first non-OK handler status ends the copy at
                                                    // once. Roles handled before it stay changed, the
                                                    // remaining roles are not visited, and locked
                                                    // elements collected so far are not reported.
                                                    if (!conflictStatus.isOK()) {
                                                        return conflictStatus;
                                                    }
                                                }
                                            } else {
                                                // only copy the value if it is an allowed relation end and it is not
                                                // connected over a composite relation chain to the scope object
                                                if ((relationEndRestriction == null || relationEndRestriction.contains(relationsValue))
                                                        && !isObjectInCompositeChain((MDFObject) relationsValue, scope)) {
                                                    theTargetObject.mdfSetValue(roleName, relationsValue);
                                                }
                                            }
                                        }
                                    } catch (GIllegalModelAccessException imae) {

                                        // Save the protected object in the result and give feedback to the user.
                                        MDFObject protectedObject = theTargetObject
                                                .mdfGetOutermostPackage().getElementByUUID(
                                                        imae.getProtectedObjectInfo().getUUID());

                                        // Each locked element becomes one child status. It is
                                        // resolved from the UUID carried by the exception, in the
                                        // target's outermost package.
                                        notCheckedOutElements.add(new ResultStatus<RefObject>(
                                                2, "vellavex.mdf", protectedObject)); //$NON-NLS-1$
                                    }
                                }
                            }
                        }

                        // If there where no errors, we simply return an OK status
                        if (notCheckedOutElements.isEmpty()) {
                            // When no role hit a locked element, the shared OK status is returned.
                            return Status.OK_STATUS;
                        }

                        // Create a IStatus that contains all refObjects, which prevent from copying infos to
                        // the target element
                        return new MultiStatus("vellavex.mdf", 2, //$NON-NLS-1$
                                notCheckedOutElements.toArray(new IStatus[] {}),
                                Messages.getString("MDFObjectUtil.mergeRelations.lockedAndIgnoredElements.message"), null); //$NON-NLS-1$
                    }
                });
    }

    /**
     * Checks whether compositeObject is startObject or one of its composite parents below the model root.
     * 
     * @param startObject the object to start the search at
     * @param compositeObject the object to search for
     * @return true if compositeObject was found in the composite chain
     */
    private static boolean isObjectInCompositeChain(MDFObject startObject, MDFObject compositeObject) {
        // The object being searched for is compared against each object on the way up. For a chain
        // A -> B -> Root started at A, A and B are checked and the walk stops at Root. So the
        // model root itself only matches when it is the start object.
        if (compositeObject.equals(startObject)) {
            return true; // found it
        }
        // Every object below the model root is expected to have a composite parent. The recursion
        // ends only at an object whose parent is a model root.
        MDFObjectImpl compositeParent = (MDFObjectImpl) startObject.refImmediateComposite();
        if (compositeParent.mdfIsModelRoot()) {
            // if it is a model root it is not part of the chain to the model object
            return false;
        } else {
            return isObjectInCompositeChain(compositeParent, compositeObject);

        }
    }

    /**
     * @see #copyAllPossibleRelations(MDFObject, MDFObject, boolean, Map)
     */
    @Deprecated
    private static IStatus copyAllPossibleRelationsSlow(final MDFObject theTargetObject,
            final MDFObject theSourceObject, final boolean copyAllRelation, final boolean overwriteNotMultiRelation) {

        // This variant differs from copyExternalRelations. It has no scope, no end restriction and
        // no conflict handler, does not skip composite roles, and does not run inside
        // runDisabledSyncContainers.
        final Collection<IResultStatus> notCheckedOutElements = new ArrayList<IResultStatus>();

        final String classifer = getClassifiersName(theTargetObject);
        final String nsUri = getNsURI(theTargetObject);
        final GMetaModelUtilities metaModelUtility = GMetaModelUtilities.getGM2MMetaModelUtilities();

        // Get all relation from the target
        final IModelBridge<?, ?, ?, ?> bridge = theTargetObject.mdfGetOutermostPackage().getBridge();
        final Set<String> relations = metaModelUtility.getRoleNamesForClassifierName(nsUri, classifer, bridge);

        final MofClass mofClass = getTypeClass(theSourceObject);

        String roleNameFromOwner = theSourceObject.mdfGetImmediateCompositeAttribute();
        MDFObject parent = theSourceObject.refImmediateComposite();
        String roleNameToOwner = ""; //$NON-NLS-1$
        if (parent != null) {
            MofClass parentClass = getTypeClass(parent);
            AssociationEnd oppositOwnerAssociatinEnd = getOppositeAssocioationEnd(metaModelUtility, parentClass,
                    roleNameFromOwner, bridge);
            roleNameToOwner = oppositOwnerAssociatinEnd.getName();
        }

        // For every relation
        for (String roleName : relations) {
            // if the relation is not from the parent to the object
            if (!roleNameToOwner.equals(roleName)) {
                // find the opposite relation (and continue only if we found one!)
                AssociationEnd oppositAssociatinEnd = getOppositeAssocioationEnd(metaModelUtility, mofClass, roleName,
                        bridge);

                if (oppositAssociatinEnd == null) {
                    continue;
                }

                // and (we want to copy all relations or the opposite is multi)
                if (copyAllRelation || oppositAssociatinEnd.getMultiplicity().getUpper() != 1) {

                    // get the current relations on the source object.
                    Object relationsValue = getAttributeValueFromMDFObject(theSourceObject, roleName);
                    try {
                        // is this a relation with a multiple at other end?
                        if (relationsValue instanceof Collection) {
                            Collection<Object> targetRelationValues = (Collection<Object>) getAttributeValueFromMDFObject(
                                    theTargetObject, roleName);

                            // Merge the values (copy only the ones that are not currently on the target)
                            Iterator<?> relationValueIterator = new ArrayList<Object>((Collection<?>) relationsValue)
                                    .iterator();
                            while (relationValueIterator.hasNext()) {
                                MDFObject element = (MDFObject) relationValueIterator.next();
                                if (!targetRelationValues.contains(element)) {
                                    targetRelationValues.add(element);
                                }
                            }

                        } else // no multi relation or not set at all
                        {
                            // if none-multi relations should be set/replaced
                            if (!overwriteNotMultiRelation
                                    && ((getAttributeValueFromMDFObject(theTargetObject, roleName) != null) || (relationsValue == null))) {
                                continue;
                            }
                            theTargetObject.mdfSetValue(roleName, relationsValue);
                        }
                    } catch (GIllegalModelAccessException imae) {

                        // Save the protected object in the result and give feedback to the user.
                        MDFObject protectedObject = theTargetObject.mdfGetOutermostPackage()
                                .getElementByUUID(imae.getProtectedObjectInfo().getUUID());

                        notCheckedOutElements.add(new ResultStatus<MDFObject>(
                                2, "vellavex.mdf", protectedObject)); //$NON-NLS-1$
                    }
                }
            }
        }

        // If there where no errors, we simply return an OK status
        if (notCheckedOutElements.isEmpty()) {
            return Status.OK_STATUS;
        }

        // Create a IStatus that contains all refObjects, which prevent from copying infos to the target element
        return new MultiStatus("vellavex.mdf", 2, //$NON-NLS-1$
                notCheckedOutElements.toArray(new IStatus[] {}),
                Messages.getString("MDFObjectUtil.mergeRelations.lockedAndIgnoredElements.message"), null); //$NON-NLS-1$
    }

    /**
     * Copies all possible relations of theSourceObject to theTargetObject, overwriting single-valued relations.
     * 
     * @param theTargetObject the target object for the relationships
     * @param theSourceObject the source object for the relationships
     * @param copyAllRelation true if all relations on the source should be copied
     * @return the status of the copy operation
     */
    public static IStatus copyAllPossibleRelations(final MDFObject theTargetObject, final MDFObject theSourceObject,
            final boolean copyAllRelation) {
        return copyAllPossibleRelations(theTargetObject, theSourceObject, copyAllRelation, true, false);
    }

    /**
     * Copies all relations of theSourceObject to theTargetObject as specified by the featureInfosMapping containing all
     * a feature mapping. The mapping states for every feature of the targetObject a feature from the sourceObject to
     * search with. If there is a result value in this mapping it will be copied to the targetObject.<br>
     * If the source object does not understand a specified feature (e.g. to less features on the target object, change
     * of multiplicity in metamodel/mof, ...) this will be ignored. Only features handled by MDF will lead to side
     * effects.
     * <p>
     * If an error occurs during the copy of a relation, an IResultStatus is returned, that contains all failed locked
     * elements which has prevented successfully accessing the relation. Unlocked elements, that has caused an (another)
     * error is not returned
     * 
     * @param theTargetObject the target object for the relationship
     * @param theSourceObject the source object for the relationship
     * @param featureInfosMapping A mapping of relations between the targetObject (key) to the sourceObject (value) to
     *            search with.
     * @return a valid IStatus will be returned.
     */
    @SuppressWarnings("unchecked")
    public static IStatus copyAllPossibleRelations(final MDFObject theTargetObject, final MDFObject theSourceObject,
            final boolean copyAllRelation, final Map<MDFFeatureInfo, MDFFeatureInfo> featureInfosMapping) {
        return copyAllPossibleRelations(theTargetObject, theSourceObject, copyAllRelation, true, false,
                featureInfosMapping);
    }

    /**
     * Removes all the relations of an object whose opposite end is multi-valued.
     * 
     * @param theObj the subject object whose relations will be removed.
     */
    @SuppressWarnings("unchecked")
    public static void clearAllRelations(final MDFObject theObj) {

        final String classifer = getClassifiersName(theObj);
        final String nsUri = getNsURI(theObj);
        final GMetaModelUtilities metaModelUtility = GMetaModelUtilities.getGM2MMetaModelUtilities();

        // Get all relation from the target
        final IModelBridge<?, ?, ?, ?> bridge = theObj.mdfGetOutermostPackage().getBridge();
        final Set<String> relations = metaModelUtility.getRoleNamesForClassifierName(nsUri, classifer, bridge);

        final MofClass mofClass = getTypeClass(theObj);

        // For every relation
        for (String roleName : relations) {

            // find the opposite relation (and continue only if we found one!)
            AssociationEnd oppositAssociatinEnd = getOppositeAssocioationEnd(metaModelUtility, mofClass, roleName,
                    bridge);

            if (oppositAssociatinEnd == null) {
                continue;
            }

            // Only roles whose opposite end is multi-valued are cleared. Roles with a
            // single-valued opposite end keep their values.
            if (oppositAssociatinEnd.getMultiplicity().getUpper() != 1) { // the opposite is multi

                // get the current relations on the source object.
                Object relationsValue = getAttributeValueFromMDFObject(theObj, roleName);

                if (relationsValue != null) {
                    // is this a relation with a multiple at other end?
                    if (relationsValue instanceof Collection) {

                        Collection<?> relationValues = (Collection<?>) getAttributeValueFromMDFObject(theObj, roleName);

                        // Clearing the live collection removes every link of this role.
                        relationValues.clear();
                    } else {

                        // A single-valued role with a multi-valued opposite end is unset by
                        // writing null.
                        theObj.mdfSetValue(roleName, null);
                    }
                }

            }

        } // for every relation
    }

    /**
     * Copy all the possible metainfos from one object to the other. This will include the locked, checkedout, revision
     * information.
     * 
     * @param theTargetObject The metainfo target to copy the informations upon.
     * @param theSourceObject The metainfo source to copy the informations from.
     */
    public static void copyAllPossibleMetainfos(final MDFObject theTargetObject, final MDFObject theSourceObject) {
        // Metainfos are copied only when both objects are GMDObjects. Otherwise the target is left
        // unchanged.
        if ((theTargetObject instanceof GMDObject) && (theSourceObject instanceof GMDObject)) {

            GMDObject sourceMD = (GMDObject) theSourceObject;
            GMDObject replaceMD = (GMDObject) theTargetObject;

            replaceMD.setLockStatus(sourceMD.isLocked());
            replaceMD.setSharedLockStatus(sourceMD.isSharedLocked());
            replaceMD.setCheckoutStatus(sourceMD.isCheckedout());
            replaceMD.setDBCheckoutStatus(sourceMD.isCheckedoutInDatabase());
            replaceMD.setNewestRevisionStatus(sourceMD.isNewestRevision());
            replaceMD.setRecreatedLocallyStatus(sourceMD.isRecreatedLocally());
        }
    }

    /**
     * Set the parent element of the source element to the replaced element.
     * 
     * @param theSourceElement The old element that is to be replaced.
     * @param theReplacedElement The replacement for the source element.
     */
    public static void setSameParentOfElement(MDFObject theSourceElement, MDFObject theReplacedElement) {
        setSameParentOfElement(theSourceElement, theReplacedElement, true);
    }

    /**
     * Set the parent element of the source element to the replaced element.
     * 
     * @param theSourceElement The old element that is to be replaced.
     * @param theReplacedElement The replacement for the source element.
     * @param removeSourceFromParent true if the source element should be removed from the parent
     */
    public static void setSameParentOfElement(final MDFObject theSourceElement, final MDFObject theReplacedElement,
            final boolean removeSourceFromParent) {
        // With no composite parent, nothing is attached and the source is not removed.
        MDFObjectImpl parentElement = (MDFObjectImpl) theSourceElement.refImmediateComposite();

        if (parentElement != null) {
            // Give it the same parentElement
            String containedRoleName = theSourceElement.mdfGetImmediateCompositeAttribute();
            Class<?> typeOfContainedRelation = parentElement.mdfGetFeatureType(containedRoleName);

            if (Collection.class.isAssignableFrom(typeOfContainedRelation)) {
                Class<?> typeOfElements = parentElement.mdfGetFeatureElementType(containedRoleName);
                // If the relation cannot contain that type we have to do it differently
                if (!typeOfElements.isAssignableFrom(theReplacedElement.getClass())) {
                    // The original role cannot hold the replacement's type, so another reference
                    // from the parent to the replacement's type is used. If none is found, the
                    // replacement is not added and the source stays in its parent.
                    Reference childReference = getParentChildReference(theReplacedElement, parentElement);
                    if (childReference != null) {
                        String alternativeName = childReference.getName();
                        Object value = parentElement.mdfGetValue(alternativeName);

                        // The replacement is added only when the alternative reference holds a
                        // List. The source is still removed from its role even if the replacement
                        // could not be added.
                        if (value instanceof List<?>) {
                            ((List<Object>) value).add(theReplacedElement);
                        }
                        if (removeSourceFromParent) {
                            List<MDFObject> containedElements = (List<MDFObject>) parentElement
                                    .mdfGetValue(containedRoleName);
                            int index = containedElements.indexOf(theSourceElement);
                            logMissingArtifactInListIfNecessary(index, parentElement, theSourceElement, containedRoleName);
                            containedElements.remove(index);
                        }
                    }
                } else {
                    // We do it the classic way
                    // If the container and inside is a list
                    if (List.class.isAssignableFrom(typeOfContainedRelation)) {
                        List<MDFObject> containedElements = (List<MDFObject>) parentElement
                                .mdfGetValue(containedRoleName);
                        // Removing and then inserting at the same index keeps the position. For
                        // example, [a, S, c] at index 1 becomes [a, c], then [a, R, c]. Without
                        // removal it becomes [a, R, S, c].
                        int index = containedElements.indexOf(theSourceElement);
                        if (removeSourceFromParent) {
                            logMissingArtifactInListIfNecessary(index, parentElement, theSourceElement, containedRoleName);
                            containedElements.remove(index);
                        }
                        containedElements.add(index, theReplacedElement); // Replace at the same position
                    }
                    // If the conteiner is a list and the conteined a set
                    else {
                        // The role is a collection but not a List, so the position of the source
                        // is not kept and the replacement is simply added.
                        List<MDFObject> conteinedElements = (List<MDFObject>) parentElement
                                .mdfGetValue(containedRoleName);
                        if (removeSourceFromParent) {
                            conteinedElements.remove(theSourceElement);
                        }
                        conteinedElements.add(theReplacedElement); // Add somewhere
                    }
                }
            } else {

                // For a single-valued containment, setting the value replaces the source. If the
                // type does not accept the replacement, the parent is left unchanged.
                if (typeOfContainedRelation.isAssignableFrom(theReplacedElement.getClass())) {
                    parentElement.mdfSetValue(containedRoleName, theReplacedElement);
                }
            }
        }
    }

    /**
     * Sets the compositionParent on the parent so that the child is added to the collection/set there
     * 
     * @param child the child element of the composite relation to change
     * @param parent the composite parent element of the child to change
     * @param compositionRoleName the role name of the composite relation
     */
    @SuppressWarnings("unchecked")
    public static void addToParent(MDFFeatured child, MDFFeatured parent, String compositionRoleName) {
        Class<?> typeOfContainedRelation = parent.mdfGetFeatureType(compositionRoleName);
        // Collection-valued composite roles are expected to hold a List at runtime. Single-valued
        // roles are overwritten.
        if (Collection.class.isAssignableFrom(typeOfContainedRelation)) {
            List<MDFFeatured> containedElements = (List<MDFFeatured>) parent.mdfGetValue(compositionRoleName);
            containedElements.add(child);
        } else {
            parent.mdfSetValue(compositionRoleName, child);
        }
    }

    /**
     * Removes an element from its current parent
     * 
     * @param element the element to remove
     */
    @SuppressWarnings("unchecked")
    public static void removeFromParent(MDFObject element) {
        MDFObjectImpl oldParent = (MDFObjectImpl) element.refImmediateComposite();
        if (oldParent != null) {
            String containedRoleName = element.mdfGetImmediateCompositeAttribute();
            Class typeOfContainedRelation = oldParent.mdfGetFeatureType(containedRoleName);

            if (Collection.class.isAssignableFrom(typeOfContainedRelation)) {
                List<MDFObject> containedElements = (List<MDFObject>) oldParent.mdfGetValue(containedRoleName);
                // For collection roles only this element is removed. For single-valued roles the
                // parent's role is set to null.
                containedElements.remove(element);
            } else {
                oldParent.mdfSetValue(containedRoleName, null);
            }
        }
    }

    /**
     * Remembers the old UUID and XMI id of an MDFObject to be replaced, together with a wrapper of it.
     */
    private static class ReplacedArtifact {
        private String _oldUuid;
        private String _oldXmiId;
        private MDFObjectWrapper _wrapper;
        
        public ReplacedArtifact(MDFObject artifactToReplace) {
            // The XMI id and UUID are read before the object is wrapped, so the values from before
            // the replacement are kept.
            _oldXmiId = artifactToReplace.mdfGenXmiId();
            _oldUuid = artifactToReplace.getUUID();
            _wrapper = MDFObjectWrapper.wrap(artifactToReplace);
        }
    }

    /**
     * Deletes the element to delete directly and deletes depending models.
     * 
     * @param theElementToDelete The element to delete
     * @return the collection of deleted elements
     */
    public static Collection<MDFObject> deleteElement(MDFObject theElementToDelete) {
        // The DeletePropagationHelper may gather more elements than the given one
        Collection<MDFObject> listOfObjectsToDelete = DeletePropagationHelper.getInstance().gatherObjectsToDelete(
                theElementToDelete, new NullProgressMonitor());

        try {
            for (Object listedObject : listOfObjectsToDelete) {
                RefObject element = (RefObject) listedObject;
                // Deleting one gathered object can already remove others in the list, so objects
                // that are already removed are skipped.
                if (!element.refIsRemoved()) {
                    element.refDelete();
                }
            }
            return listOfObjectsToDelete;
        } catch (GIllegalModelAccessException e) {
            // A locked element stops the loop there. It is only logged, and the gathered
            // collection is still returned, including objects that were not deleted.
            Log.logException("An error occured during deletion.", e); //$NON-NLS-1$
        }
        return listOfObjectsToDelete;
    }

    /**
     * Replaces an element of a model by one of another classifier. The preserveChildren flag is not passed on; children
     * are never preserved by this variant.
     * 
     * @param sourceElement The element to be replaced
     * @param classifier The classifier describing the new element to be put in place of the old one.
     * @param objectCreator The object able to create the new objects based on the new classifier.
     * @param reattachToParent if set to true, the new element will be attached to the very same parent as the old
     *            element has.
     * @param replacementToNewParent a map providing a new composite parent for replaced elements
     * @param handleReUses whether reuses are handled
     * @param preserveChildren ignored
     * @return the new element in place of the old one
     * @throws GModelBridgeException if the new element could not be created
     */
    public static <T_Classification> MDFObject replaceClassifier(MDFObject sourceElement, T_Classification classifier,
            IMDFObjectCreatorReplaceClassifier<T_Classification> objectCreator, boolean reattachToParent,
            Map<MDFObject, Pair<String, MDFObject>> replacementToNewParent, boolean handleReUses,
            boolean preserveChildren) throws GModelBridgeException {
        // This always passes false and null for the two remaining arguments of the longer
        // overload.
        return replaceClassifier(sourceElement, classifier, objectCreator, reattachToParent, replacementToNewParent,
                handleReUses, false, null);
    }
}
