package vellavex.mdf.scope;

import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.scope.scopemarker.TreeInScopeMarker;
import vellavex.mdf.scope.scopemarker.TreeNotInScopeMarker;

import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.MDFRuntimeException;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.jmi.reflect.RefObject;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.IInternalMDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFInternalReference;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;

/**
 * Static helpers that read and write the in-scope and boundary flags of model objects and proxies.
 * The markers ignore other types, and the flag readers throw for them.
 */
public class MDFScopeUtil {

  /**
   * Marks the parameter object as in scope and removes its boundary flag.
   *
   * @param mdfModelObject a {@link GMDObject} or an {@link AbstractMDFObjectProxy}
   */
  public static void markAsInScope(Object mdfModelObject) {
    // The boundary flag is cleared before the in-scope flag is set, so an object in scope never
    // keeps the boundary flag. Any other type, including null, is ignored.
    if (mdfModelObject instanceof GMDObject) {
      ((GMDObject) mdfModelObject).setInScopeBoundary(false);
      ((GMDObject) mdfModelObject).setInScope(true);
    } else if (mdfModelObject instanceof AbstractMDFObjectProxy) {
      ((AbstractMDFObjectProxy) mdfModelObject).setInScopeBoundary(false);
      ((AbstractMDFObjectProxy) mdfModelObject).setInScope(true);
    }
  }

  /**
   * Marks the parameter object as not in scope.
   *
   * @param mdfModelObject a {@link MDFObject} or an {@link AbstractMDFObjectProxy}
   */
  public static void markAsNotInScope(Object mdfModelObject) {
    // An out-of-scope model object becomes boundary only if it still has an association into the
    // scope. A proxy never becomes boundary here.
    if (mdfModelObject instanceof MDFObject) {
      // determine if the object has any references to assets in the scope, if so
      // mark it as boundary.
      ((GMDObject) mdfModelObject)
          .setInScopeBoundary(hasAssociationToScope((MDFObject) mdfModelObject));
      ((GMDObject) mdfModelObject).setInScope(false);
    } else if (mdfModelObject instanceof AbstractMDFObjectProxy) {
      ((AbstractMDFObjectProxy) mdfModelObject).setInScopeBoundary(false);
      ((AbstractMDFObjectProxy) mdfModelObject).setInScope(false);
    }
  }

  /**
   * Marks the tree of the parameter object as in scope.
   *
   * @param mdfScopeHandler
   * @param mdfModelObject
   */
  public static void markTreeAsInScope(IMDFScopeHandler mdfScopeHandler, MDFObject mdfModelObject) {

    // With a null visitor, no flag change is reported.
    TreeInScopeMarker.markTreeAsInScope(mdfScopeHandler, mdfModelObject, null);
  }
  
  /**
   * Marks all children and typeOfs (recursively) of the parameter object as boundary.
   * 
   * @param mdfServiceObject A {@link MDFObject} or an {@link AbstractMDFObjectProxy}.
   * @param cutScope If true the object and its composite children are marked as out of
   *                 scope and boundary, otherwise only objects not in scope are marked as boundary.
   * @param visitor is used to find out which objects actually have changed their scope flags.
   */
  public static void setChildrenAndTypeOfsAsBoundary(Object mdfServiceObject, boolean cutScope, IScopeChangeVisitor visitor) {
    // A fresh visited set per call visits each object at most once and ends the walk on cyclic
    // typeOf references.
    setChildrenAndTypeOfsAsBoundary(mdfServiceObject, cutScope, new HashSet<Object>(), visitor);
  }

  @SuppressWarnings("unchecked")
  private static void setChildrenAndTypeOfsAsBoundary(Object mdfServiceObject, boolean cutScope,
      Set<Object> visitedObjects, IScopeChangeVisitor visitor) {

    // exit condition if the object was already visited.
    if (visitedObjects.contains(mdfServiceObject)) {
      return;
    }

    // Recorded before descending, so a reference cycle back to this object stops at the check
    // above.
    visitedObjects.add(mdfServiceObject);

    if (mdfServiceObject instanceof MDFObject) {

      GMDObject mdfObj = (GMDObject) mdfServiceObject;

      // With cutScope, both flags are forced and both changes are reported, even if the object
      // already had those values.
      if (cutScope) {
        // If the cutScope flag is set, the object is marked as out of scope and as boundary.
        mdfObj.setInScope(false);
        mdfObj.setInScopeBoundary(true);
        visitScope(visitor, mdfObj, false);
        visitBoundary(visitor, mdfObj, true);

      } else {

        // If we do not have a scope flag set, we simply mark the artifact as
        // boundary artifact.
        if (!mdfObj.isInScope()) {
          // Objects already in scope keep their flags, but their children are still walked below.
          mdfObj.setInScopeBoundary(true);
          visitBoundary(visitor, mdfObj, true);
        }
      }

    } else if (mdfServiceObject instanceof AbstractMDFObjectProxy) {

      AbstractMDFObjectProxy objProxy = (AbstractMDFObjectProxy) mdfServiceObject;

      if (cutScope) {

        // If the cutScope flag is set, the object is marked as out of scope and as boundary.
        objProxy.setInScope(false);
        objProxy.setInScopeBoundary(true);
        visitScope(visitor, objProxy, false);
        visitBoundary(visitor, objProxy, true);

      } else {

        // If we do not have a scope flag set, we simply mark the artifact as
        // boundary artifact.
        if (!objProxy.isInScope()) {
          objProxy.setInScopeBoundary(true);
          visitBoundary(visitor, objProxy, true);
        }
      }

      // Proxies have no reference iterator, so the walk ends at them.
      return;
    }

    // Model objects are walked through their internal references, and this cast requires an
    // MDFObjectImpl.
    MDFObjectImpl mdfObjectImpl = (MDFObjectImpl) mdfServiceObject;

    Iterator<MDFInternalReference> iterator = mdfObjectImpl.mdfCreateInternalReferenceIterator(
        EnumSet.of(MDFReferenceIteratorKind.COMPOSITE_CHILDREN, MDFReferenceIteratorKind.TYPE_OF));

    while(iterator.hasNext()) {
      MDFInternalReference internalReference = iterator.next();

      // typeOf targets are never cut, only composite children keep the cut flag
      boolean currentCutScopeFlagValue = false;
      if (cutScope) {
        // Example: with cutScope true, a composite child is walked with true and a typeOf target
        // with false, so the target only gains the boundary flag if it is out of scope.
        currentCutScopeFlagValue = !internalReference.getRelationInfo().isToTargetIsTypeOf();
      }

      // A reference may hold several targets, and each is walked with the same flag.
      for(Object refObject : internalReference) {
        setChildrenAndTypeOfsAsBoundary(refObject, currentCutScopeFlagValue, visitedObjects, visitor);
      }
    }
  }

  /**
   * Notifies the visitor (if any) that the object was added to or removed from the scope.
   */
  public static void visitScope(IScopeChangeVisitor visitor, Object mdfObj,
      boolean addToScopeFlag) {
    // A null visitor makes this a no-op. Callers set the flags themselves regardless.
    if (visitor != null) {
      if (addToScopeFlag) {
        visitor.addedToScope(mdfObj);
      } else {
        visitor.removedFromScope(mdfObj);
      }
    }
  }

  /**
   * Notifies the visitor (if any) that the object was added to or removed from the boundary.
   */
  public static void visitBoundary(IScopeChangeVisitor visitor, Object mdfObj,
      boolean addToScopeFlag) {
    // Here addToScopeFlag chooses between adding to and removing from the boundary, not the scope.
    if (visitor != null) {
      if (addToScopeFlag) {
        visitor.addedToScopeBoundary(mdfObj);
      } else {
        visitor.removeFromBoundary(mdfObj);
      }
    }
  }

  /**
   * Marks an outside scope assets as in scope boundary flag if applicable.
   *
   * @param mdfServiceObject
   * @param visitor
   */
  public static void markAsInBoundaryIfApplicable(Object mdfServiceObject, IScopeChangeVisitor visitor) {

    // Objects in scope are left untouched, and only out-of-scope objects gain the boundary flag.
    // Other types are ignored.
    if (mdfServiceObject instanceof GMDObject) {

      GMDObject mdfModelObj = (GMDObject) mdfServiceObject;

      if (!mdfModelObj.isInScope()) {

        ((GMDObject) mdfServiceObject).setInScopeBoundary(true);
        visitBoundary(visitor, mdfServiceObject, true);
      }
    } else if (mdfServiceObject instanceof AbstractMDFObjectProxy) {

      AbstractMDFObjectProxy mdfModelObj = (AbstractMDFObjectProxy) mdfServiceObject;

      if (!mdfModelObj.isInScope()) {
        ((AbstractMDFObjectProxy) mdfServiceObject).setInScopeBoundary(true);
        visitBoundary(visitor, mdfServiceObject, true);
      }
    }
  }

  /**
   * Throws MDFRuntimeException for anything that is neither a GMDObject nor a proxy, including
   * null.
   */
  public static boolean isInScopeFlagSet(Object mdfServiceObject) {
    if (mdfServiceObject instanceof GMDObject) {
      return ((GMDObject) mdfServiceObject).isInScope();
    } else if (mdfServiceObject instanceof AbstractMDFObjectProxy) {
      return ((AbstractMDFObjectProxy) mdfServiceObject).isInScope();
    }

    throw new MDFRuntimeException("Object has no scope state!");
  }

  /**
   * Determines if the parameter object is in scope or an out of scope navigable object.
   *
   * @param mdfServiceObject
   * @return
   */
  public static boolean isInScopeOrOutOfScopeNavigableFlagSet(Object mdfServiceObject) {
    // Unlike isInScopeFlagSet, this returns false for proxies and any other type instead of
    // throwing.
    if (mdfServiceObject instanceof GMDObject) {
      GMDObject mdfObj = (GMDObject) mdfServiceObject;
      if (mdfObj.isInScope() || mdfObj.isOutOfScopeNavigable()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Has the same type rule as isInScopeFlagSet: anything else, including null, throws.
   */
  public static boolean isInBoundaryFlagSet(Object mdfServiceObject) {
    if (mdfServiceObject instanceof GMDObject) {
      return ((GMDObject) mdfServiceObject).isInScopeBoundary();
    } else if (mdfServiceObject instanceof AbstractMDFObjectProxy) {
      return ((AbstractMDFObjectProxy) mdfServiceObject).isInScopeBoundary();
    }

    throw new MDFRuntimeException("Object has no scope state!");
  }

  /**
   * Does the parameter object has a parent which is the possible parent object.
   * @param possibleParent
   * @param possibleChild
   * @return
   */
  public static boolean isAncestorOf(MDFObject possibleParent, MDFObject possibleChild) {
    // Starts at the child's composite, so an object is never its own ancestor. Ancestors are
    // compared by identity.
    MDFObject ancestor = possibleChild.refImmediateComposite();
    while(ancestor != null) {
      if (possibleParent == ancestor) {
        return true;
      }

      ancestor = ancestor.refImmediateComposite();
    }

    return false;
  }

  /**
   * Determines if the parameter object is an out of scope navigable object, i.e. an
   * ancestor of an active scope root.
   *
   * @param mdfServiceObject
   * @return
   */
  public static boolean isOutOfScopeNavigable(MDFObject mdfServiceObject,
      ActiveScopeRoots scopeRoots) {

    IMDFScopeHandler mdfScopeHandler = mdfServiceObject.mdfGetOutermostPackage().getMdfScopeHandler();
    // While the scope is inactive, nothing counts as out-of-scope navigable.
    if (mdfScopeHandler.isScopeActive()) {

      Iterator<String> iterator = scopeRoots.getScopeRoots().iterator();
      while(iterator.hasNext()) {
        String scopeRootXMIID = iterator.next();

        MDFObject scopeRoot =
            mdfServiceObject.mdfGetOutermostPackage().getElementByXmiId(scopeRootXMIID);

        // Scope root IDs that resolve to no element are skipped.
        if (scopeRoot != null) {
          if (isAncestorOf(mdfServiceObject, scopeRoot)) {
            return true;
          }
        }
      }

      return false;
    }

    return false;
  }

  /**
   * Determine if the parameter object is in scope because it is a scope root or a
   * composite child of a scope root.
   * 
   * @param mdfServiceObject     The artifact to check.
   * @param scopeRoots           A set of active scope roots.
   * @return                     true if the artifact is in scope, otherwise false.
   */
  public static boolean isInScope(MDFObject mdfServiceObject, ActiveScopeRoots scopeRoots) {

    // Unlike isAncestorOf, the object itself is checked first, so a scope root counts as in scope.
    MDFObject checkObj = mdfServiceObject;
    while(checkObj != null) {

      if (scopeRoots.contains(checkObj.getXMIID())) {
        return true;
      }

      checkObj = checkObj.refImmediateComposite();
    }

    return false;
  }

  /**
   * Determines whether the mdfModelObject has an association to the scope.
   *
   * @param mdfModelObject
   * @return
   */
  public static boolean hasAssociationToScope(MDFObject mdfModelObject) {
    ScopeBoundaryCalculator gbCalc = ScopeBoundaryCalculator.build(mdfModelObject);
    return gbCalc.hasAssociationToScope(mdfModelObject);
  }
  
  /**
   * This method determines for the input artifact whether the artifact is considered as in 
   * boundary object just because it has a type def tree within the scope.  
   *  
   * @param artifactObj A MDF model object.
   * @return            true if it is in boundary because it has a type def tree within the scope, 
   *                    otherwise false.
   */
  public static boolean isArtifactInBoundaryBecauseOfTypeTree(MDFObject artifactObj) {
    
    ScopeBoundaryCalculator gbCalc = ScopeBoundaryCalculator.build(artifactObj);
    return gbCalc.isArtifactInBoundaryBecauseOfTypeTree(artifactObj);
  }

  /**
   * Marks the tree of the object as boundary where applicable, with the scope disabled.
   * 
   * @param mdfModelServiceObject
   * @param visitor is used to find out which objects actually have changed their scope flags.
   */
  @SneakyThrows
  private static void markTreeAsInBoundaryIfApplicable(MDFObject mdfModelServiceObject,
      IScopeChangeVisitor visitor) {

    // The walk runs with the scope disabled, and the handle is closed on every exit path.
    // @SneakyThrows rethrows checked exceptions from close undeclared.
    try (MDFOutermostPackageImpl.MDFAutoCloseable ac = mdfModelServiceObject.mdfGetOutermostPackage()
        .getMdfScopeHandler().execWithDisabledScope()) {
      MDFScopeUtil.setChildrenAndTypeOfsAsBoundary(mdfModelServiceObject, false, visitor);
    }
  }

  /**
   * Updates the scope flags after a relation between the two objects has been added.
   *
   * @param mdfModelObject  the "this" objects
   * @param potentialScopeObj the object at the other end of the relation
   * @param isComposite true if the other end is the composite of the relation.
   * @param thisEndIsComposite true if this end is the composite of the relation.
   * @param isTypeOf true if the other end is the typeOf end.
   * @param thisEndIsTypeOf true if this end is the typeOf end.
   */
  public static void updateScopeFlagAddedCase(IMDFScopeHandler mdfScopeHandler,
      MDFObject mdfModelObject, Object potentialScopeObj, boolean isComposite,
      boolean thisEndIsComposite, boolean isTypeOf, boolean thisEndIsTypeOf) {

    // Nothing to do
    if (potentialScopeObj == null) {
      return;
    }

    // Remove the unknown scope state
    if (potentialScopeObj instanceof AbstractMDFObjectProxy) {
      ((AbstractMDFObjectProxy) potentialScopeObj).setUnknownScopeState(false);
    }

    // The non-composite case compares the flags of both ends. Composition goes to the else branch.
    if (!isComposite && !thisEndIsComposite) {

      // There are 4 different cases: In / out, and / or boundary
      boolean potentialScopeObjInScopeFlagSet =
          MDFScopeUtil.isInScopeFlagSet(potentialScopeObj);

      boolean thisInScopeFlagSet = isInScopeFlagSet(mdfModelObject);
      // Rule 1: only the out-of-scope end gains the boundary flag. If it is the typeOf target, its
      // whole child and typeOf tree is marked.
      if (thisInScopeFlagSet && !potentialScopeObjInScopeFlagSet) {

        // rule 1
        if (isTypeOf) {

          if (potentialScopeObj instanceof MDFObject) {

            // mark the typeOf tree of the target as boundary
            markTreeAsInBoundaryIfApplicable((MDFObject) potentialScopeObj, null);
          } else {
            markAsInBoundaryIfApplicable(potentialScopeObj, null);
          }
        } else {
          // just mark the target as boundary
          markAsInBoundaryIfApplicable(potentialScopeObj, null);
        }
      }

      else if (!thisInScopeFlagSet && potentialScopeObjInScopeFlagSet) {

        // If this side is the typeOf end, mark the whole model object tree
        // as boundary.
        if (thisEndIsTypeOf) {
          markTreeAsInBoundaryIfApplicable(mdfModelObject, null);
        } else {
          markAsInBoundaryIfApplicable(mdfModelObject, null);
        }
      }

      // both have the same scope state
      else {

        // Both flags are read before any marking, so rules 3 and 4 decide on the prior state.
        boolean thisInScopeBoundStateFlagSet = isInBoundaryFlagSet(mdfModelObject);
        boolean relationInScopeBoundStateFlagSet = isInBoundaryFlagSet(potentialScopeObj);

        // rule 3
        if (thisInScopeBoundStateFlagSet && !relationInScopeBoundStateFlagSet) {

          if (isTypeOf && isArtifactInBoundaryBecauseOfTypeTree(mdfModelObject)) {

            if (potentialScopeObj instanceof MDFObject) {

              // set it as boundary, but keep the typeOf.
              markTreeAsInBoundaryIfApplicable((MDFObject) potentialScopeObj, null);
            } else {
              markAsInBoundaryIfApplicable(potentialScopeObj, null);
            }
          }
        }

        // rule 4
        else if (!thisInScopeBoundStateFlagSet && relationInScopeBoundStateFlagSet) {

          // Requires an MDFObject on the other end, because the typeOf-tree check needs one.
          if (thisEndIsTypeOf
              && potentialScopeObj instanceof MDFObject
              && isArtifactInBoundaryBecauseOfTypeTree((MDFObject) potentialScopeObj)) {

            // The other side is boundary because of a typeOf tree ...
            markTreeAsInBoundaryIfApplicable(mdfModelObject, null);
          }
        }
      }
    } else {

      // Composition relation: determine the composite and the child
      Object compositeObject = null;
      Object compositeChildObject = null;
      // One of the two flags is always true here because of the outer condition. If both are true,
      // this end is taken as the composite.
      if (thisEndIsComposite) {
        compositeObject = mdfModelObject;
        compositeChildObject = potentialScopeObj;
      } else if (isComposite) {
        compositeObject = potentialScopeObj;
        compositeChildObject = mdfModelObject;
      }

      handleCreateCompositionRelationUpdateScopeFlag(mdfScopeHandler, compositeObject, compositeChildObject);
    }
  }

  /**
   * New creation of a composition: updates the scope flags of the child tree according
   * to the scope state of the composite.
   *
   * @param compositeObject the composite of the relation.
   * @param compositeChildObject the child of the relation.
   */
  private static void handleCreateCompositionRelationUpdateScopeFlag(IMDFScopeHandler mdfScopeHandler, Object compositeObject,
      Object compositeChildObject) {

    // All five values are read before any flag changes, so the rules below see the state before
    // the relation was handled. Both ends must be model objects or proxies, or the reads throw.
    boolean compositeChildInScopeStateFlagSet = isInScopeFlagSet(compositeChildObject);
    boolean compositeChildInScopeBoundaryStateFlagSet = isInBoundaryFlagSet(compositeChildObject);
    boolean compositeInScopeStateFlagSet = isInScopeFlagSet(compositeObject);
    boolean isCompositeInScopeBoundaryStateFlagSet = isInBoundaryFlagSet(compositeObject);
    boolean compositeChildIsScopeRoot = isScopeRoot(compositeChildObject);

    // rule 1
    if (compositeInScopeStateFlagSet && !compositeChildInScopeStateFlagSet) {
      // Rule 1 applies only when the child is not already in scope. A child already in scope is
      // left alone.
      if (compositeChildObject instanceof MDFObject) {

        // The composite is in scope, so the complete child tree gets in scope.
        markTreeAsInScope(mdfScopeHandler, (MDFObject) compositeChildObject);
      } else {
        markAsInScope(compositeChildObject);
      }
    }

    // rule 3
    // The composite is an out of scope object.
    else if (!compositeInScopeStateFlagSet) {

      // rule 4
      // if the composite is out of scope and in boundary because of a typeOf tree, the
      // child tree gets boundary too.
      if (isCompositeInScopeBoundaryStateFlagSet
          && compositeObject instanceof MDFObject
          && isArtifactInBoundaryBecauseOfTypeTree((MDFObject) compositeObject)) {

        if (compositeChildObject instanceof MDFObject) {

          markTreeAsInBoundaryIfApplicable((MDFObject) compositeChildObject, null);
        } else {
          markAsInBoundaryIfApplicable(compositeChildObject, null);
        }
      }

      // Scope roots of the active scope are left untouched here.
      else if (compositeChildInScopeStateFlagSet && !compositeChildIsScopeRoot) {

        // Otherwise we have to mark the child tree as out of scope.
        if (compositeChildObject instanceof MDFObject) {
          TreeNotInScopeMarker.markTreeAsNotInScope((MDFObject) compositeChildObject, null);
        } else {
          markAsNotInScope(compositeChildObject);
        }
      }

      // In this case the child is in the boundary and we have to mark
      // the whole subtree of the child as not in scope.
      else if (compositeChildInScopeBoundaryStateFlagSet) {
        // A proxy child that is in the boundary keeps its flags.
        if (compositeChildObject instanceof MDFObject) {
          TreeNotInScopeMarker.markTreeAsNotInScope((MDFObject) compositeChildObject, null);
        }
      }
    }
  }

  public static boolean isScopeRoot(Object mdfServiceObject) {

    if (mdfServiceObject instanceof MDFObject) {
      MDFObject mdfObj = (MDFObject) mdfServiceObject;
      IMDFScopeHandler mdfScopeHandler = mdfObj.mdfGetOutermostPackage().getMdfScopeHandler();
      return mdfScopeHandler.isArtifactRootOfActiveScope(mdfObj.getXMIID());
    }

    return false;
  }

  /**
   * Returns a new set with the objects that are in scope and not boundary, and leaves the input
   * unchanged. Every element must be an MDFObject.
   */
  public static Collection<RefObject> filterOutBoundary(Collection<RefObject> objectsToFilter) {

    Collection<RefObject> filteredObjs = new HashSet<RefObject>();
    Iterator<RefObject> iterator = objectsToFilter.iterator();
    while(iterator.hasNext()) {
      RefObject next = iterator.next();

      if (((MDFObject) next).mdfIsInScope()) {
        if (!((MDFObject) next).mdfIsInScopeBoundary()) {
          filteredObjs.add(next);
        }
      }
    }

    return filteredObjs;
  }

  /**
   * Handles artifacts out of active scope by adding these to the scope.
   *
   * @param artifactsToCheck
   * @param progressMonitor
   * @return
   */
  public static boolean handleArtifactsOutOfScope(Collection<MDFObject> artifactsToCheck,
      IProgressMonitor progressMonitor) {

    // Returns false for empty input or an inactive scope. Otherwise it returns true, even if every
    // artifact was already in scope.
    if (artifactsToCheck.isEmpty()) {
      return false;
    }

    // get the outermost object to determine the scope handler if we have to
    // execute a scope change (e.g. add an artifact to active scope).
    MDFOutermostPackage outermostPackage =
        artifactsToCheck.iterator().next().mdfGetOutermostPackage();
    // The handler of the first artifact is used for all artifacts in the collection.
    IMDFScopeHandler mdfScopeHandler = outermostPackage.getMdfScopeHandler();

    if (!mdfScopeHandler.isScopeActive()) {
      return false;
    }

    for(MDFObject checkObj : artifactsToCheck) {
      if (!checkObj.mdfIsInScope()) {
        // Each out-of-scope artifact is added in its own call, so one call handles one artifact.
        mdfScopeHandler.addToActiveScope(Collections.singleton(checkObj), true, true, progressMonitor);
      }
    }

    return true;
  }

  /**
   * Returns the topmost composite ancestor of the parameter value (or the value itself)
   * below the first ancestor which is in scope, in the boundary or out of scope navigable.
   *
   * @param mdfModelObject
   * @return
   */
  public static MDFObject findParentNotInScope(MDFObject mdfModelObject) {

    MDFObject parent = mdfModelObject;
    MDFObject lastParent = parent;
    // Example: for A > B > C with A in scope, passing C returns B. If C's direct parent is in
    // scope, C itself is returned.
    while ((parent = parent.refImmediateComposite()) != null) {
      if (((GMDObject) parent).isInScope() || ((GMDObject) parent).isInScopeBoundary()
          || ((GMDObject) parent).isOutOfScopeNavigable()) {
        break;
      }

      lastParent = parent;
    }
    
    return lastParent;
  }

  /**
   * This utility method provides the set of all boundary models.
   *
   * @return The set of all boundary models. If no elements are existing, the set is empty, but
   * this method never returns null.
   */
  public static Set<MDFObject> getAllBoundaries(IInternalMDFOutermostPackage outermostPackage) {
    
    // Only loaded objects are checked. The result is a new set, empty when none are boundary.
    final Set<MDFObject> boundaries = new HashSet<>();
    
    outermostPackage.getLoadedUUID2MDFObject().forEach((k, v) -> {
      
      if (v.mdfIsInScopeBoundary()) {
        boundaries.add(v);
      }
    });
    
    return boundaries;
  }
}
