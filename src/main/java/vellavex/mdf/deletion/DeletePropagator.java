/*
 * Collects every object that must go when a root object is deleted, using a depth-first walk over
 * a stack that starts at that root. Each popped object pushes its composite children. Each of its
 * non-composite links whose far end has a lower bound above zero may then pull in linked objects
 * that would otherwise break that bound, and each custom propagator may add more. Pushing records
 * an object in the result set, so the result holds everything ever pushed, in discovery order. Any
 * object pulled in without write access ends the walk with DeletionPropagationFailedException. The
 * fields are never reset, so a second call adds to the first call's result.
 */
package vellavex.mdf.deletion;

import vellavex.mdf.exception.DeletionPropagationFailedException;

import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MultiplicityType;
import javax.jmi.reflect.RefObject;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.NullProgressMonitor;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * Analyses the {@link MDFObject}s in Compositions and gather all Objects that
 * need to be deleted.
 * 
 *
 */
public final class DeletePropagator {
	/**
	 * Cache of association ends by fully qualified role name
	 */
	private Map<String, AssociationEnd> _fullRoleName2AssociationEnd = new HashMap<String, AssociationEnd>();

	/**
	 * all objects that will be deleted
	 * <code>MDFObject</code>
	 */
	private Set<MDFObject> _objectsToDelete = new LinkedHashSet<MDFObject>();

	/**
	 * already visited {@link MDFObject}s
	 */
	private Set<RefObject> _visitedObject = new HashSet<RefObject>();

	/**
	 * process stack for all {@link MDFObject} in analysis
	 */
	private Stack<RefObject> _stack = new Stack<RefObject>();
	
	/**
	 * This is the caller's set itself, not a copy. The helper passes its synchronized set, so
	 * propagators bound later are seen, and the set is only iterated through a snapshot taken
	 * under its lock.
	 */
	private Set<IDeletionPropagator> _deletionPropagators;

	/**
	 * Constructor with additional custom deletion propagators.
	 * @param deletionPropagators Set of custom {@link IDeletionPropagator}s.
	 */
	public DeletePropagator(Set<IDeletionPropagator> deletionPropagators) {
		_deletionPropagators = deletionPropagators;
	}

	/**
	 * Analyses the {@link MDFObject}s in Compositions and gather all Objects that
	 * need to be deleted.
	 * 
	 * @param objectToDelete start {@link MDFObject} for compositions analysis and
	 *                       gather the objects to delete
	 * @return set of objects to delete
	 * @throws {@link DeletionPropagationFailedException} when an object in the propagation is protected. 
	 */
	public Set<MDFObject> getPropagatedObjectsToDelete(MDFObject objectToDelete) {

		// A null or already removed root yields the still empty result set rather than an error.
		if (objectToDelete == null || objectToDelete.refIsRemoved()) {
			return _objectsToDelete;
		}

		// Only the root is checked up front; linked objects are checked as they are found.
		if (!objectToDelete.hasWriteAccess()) {
			throw new DeletionPropagationFailedException(objectToDelete);
		}

		pushToStack(objectToDelete);

		// Runs until every pushed object has been popped and expanded; the custom propagators see
		// each popped object after its model links are handled.
		while (!_stack.isEmpty()) {
			MDFObject current = evaluatePropagation(objectToDelete);

			executeCustomPropagators(current, objectToDelete);
		}

		return _objectsToDelete;
	}

	private MDFObject evaluatePropagation(MDFObject objectToDelete) {
		MDFObject current = (MDFObject) _stack.pop();
		_visitedObject.add(current);

		MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) current.mdfGetOutermostPackage();

		// Composite children are pushed inside this call; only the remaining references come back
		// for the multiplicity check.
		Set<MDFReference> processInvisibleObjects = processInvisibleObjects(objectToDelete, current, outermostPackage);
		for (MDFReference reference: processInvisibleObjects) {
			String fullRolename = reference.getRoleNameFullyQualified();
			AssociationEnd ae = getAssociationEnd(fullRolename, current);
			AssociationEnd otherSide = MDFObjectUtil.getOppositeAssociationEnd(ae);
			Object kind = null;
			if (otherSide != null) {
				kind = otherSide.getAggregation();
			}
			// Links owned by the far side as composite are skipped, as is any link whose opposite
			// end is not found. Only a lower bound above zero can force the linked object to go.
			if (!AggregationKindEnum.COMPOSITE.equals(kind) && otherSide != null) {
				// Multiplicity
				MultiplicityType multiplicity = otherSide.getMultiplicity();
				int lower = multiplicity.getLower();
				if (lower > 0) {
					evaluateReference(reference, multiplicity, objectToDelete, lower);
				}
			}
		}
		return current;
	}

	/**
	 * Resolves by the simple role name after the last dot (the whole string when there is none)
	 * against the first object seen, and caches the result under the full name. A null result is
	 * cached too, but the next lookup resolves it again.
	 */
	private AssociationEnd getAssociationEnd(String fullRoleName, MDFObject mdfObject) {
		AssociationEnd ae = _fullRoleName2AssociationEnd.get(fullRoleName);
		if (ae == null) {
			int index = fullRoleName.lastIndexOf('.');
			String rolename = fullRoleName.substring(index + 1);
			ae = MDFObjectUtil.getAssociationEnd(mdfObject, rolename);
			_fullRoleName2AssociationEnd.put(fullRoleName, ae);
		}
		return ae;
	}

	@SuppressWarnings("unchecked")
	private void evaluateReference(MDFReference reference, MultiplicityType multiplicity, MDFObject objectToDelete,
			int lower) {
		String oppositeRoleName = reference.getRelationInfo().getOppositeRoleName();
		for (Object o : reference) {
			MDFObject element = (MDFObject) o;
			if (!_visitedObject.contains(element)) {

				// An upper bound of -1 means unbounded. For a many-valued role the element goes
				// only if the objects marked so far would drop it below the lower bound. For a
				// role holding at most one, the element's single link points at the current
				// object, so the element must go too.
				if (multiplicity.getUpper() == -1 || multiplicity.getUpper() > 1) {
					if (isElementToDelete(element, oppositeRoleName, lower, _objectsToDelete)) {
						checkAccess(objectToDelete, element);
						pushToStack(element);
					}
				} else {
					checkAccess(objectToDelete, element);
					pushToStack(element);
				}
			}
		}
	}

	/**
	 * An object without write access may still be deleted when the root is among its parents as
	 * returned by getAllParents; otherwise it stops the whole propagation.
	 */
	private void checkAccess(MDFObject objectToDelete, MDFObject element) {
		Set<MDFObject> allParents = MDFObjectUtil.getAllParents(element);
		if (!element.hasWriteAccess()) {
			if  (!allParents.contains(objectToDelete)) {
				throw new DeletionPropagationFailedException(element);
			}
		}
	}

	/**
	 * Copies the propagators under the set's lock so bind and unbind calls during the loop cannot
	 * disturb iteration. Returned objects already visited are ignored; any other must be writable,
	 * with no parent exemption as in checkAccess.
	 */
	private void executeCustomPropagators(MDFObject current, MDFObject objectToDelete) {
		Set<IDeletionPropagator> propagators;
		synchronized (_deletionPropagators) {
			propagators = new LinkedHashSet<IDeletionPropagator>(_deletionPropagators);
		}
		for (IDeletionPropagator deletionPropagator : propagators) {
			Set<MDFObject> propagateDeletion = deletionPropagator.propagateDeletion(current, objectToDelete, new NullProgressMonitor());
			for (MDFObject mdfObject : propagateDeletion) {
				if (!_visitedObject.contains(mdfObject)) {
					if (mdfObject.hasWriteAccess()) {
						pushToStack(mdfObject);
					} else {
						throw new DeletionPropagationFailedException(mdfObject);					
					}
				}
			}
		}
	}

	/**
	 * Authority management is off while iterating, so links to objects the user cannot see are
	 * still followed. A reference is kept once however many elements it holds, because the set
	 * ignores repeats. A model access failure is reported against the root; any other exception is
	 * wrapped as unexpected.
	 */
	private Set<MDFReference> processInvisibleObjects(MDFObject objectToDelete, MDFObject current, MDFOutermostPackageImpl outermostPackage) {
		Set<MDFReference> referencesResult = new LinkedHashSet<>();
		try (MDFOutermostPackageImpl.MDFAutoCloseable authDisabled = outermostPackage.execWithAuthorityManagementDisabled()) {
			for (Iterator<?> referenceIterator = current
					.mdfCreateReferenceIterator(MDFReferenceIteratorKind.ALL); referenceIterator.hasNext();) {
				MDFReference reference = (MDFReference) referenceIterator.next();
				MDFRelationInfo relationInfo = reference.getRelationInfo();
				for (Object o : reference) {
					MDFObject object = (MDFObject) o;
					
					if (relationInfo.isToSourceIsComposite()) {
						//Composites -> pushstack
						pushToStack(object);
					}
					//Add all References, the management will check this references additionally for invisible Objects
					else {
						referencesResult.add(reference);						
					}
				}
			}
		} catch (GIllegalModelAccessException e) {
			throw new DeletionPropagationFailedException(e, objectToDelete);
		} catch (Exception e) {
			throw new RuntimeException("Exception caught where no exception should occur", e);
		}
		return referencesResult;
	}


	/**
	 * Marking and scheduling happen together, so an object is in the result as soon as it is
	 * found, before it is expanded; the insertion-ordered set keeps the root first.
	 */
	private void pushToStack(Object reference) {
		_objectsToDelete.add((MDFObject) reference);
		_stack.push((RefObject) reference);
	}

	/**
	 * @return <code>true</code> if the elements of the role that are not yet
	 *         marked for deletion fall below the lower multiplicity, otherwise
	 *         <code>false</code>
	 */
	@SneakyThrows
	private boolean isElementToDelete(MDFObject refObj, String rolename, int lowerMultiplicty,
			Set<MDFObject> objectsToDelete) {
		if (refObj.refIsRemoved()) {
			return false;
		}

		// Authority management is off so hidden partners are counted too; SneakyThrows lets a
		// checked exception from the body or from closing propagate undeclared.
		try (MDFOutermostPackageImpl.MDFAutoCloseable authDisabled = ((MDFOutermostPackageImpl) refObj
				.mdfGetOutermostPackage()).execWithAuthorityManagementDisabled();) {
			int totalOfElement = 0;
			Object objects = refObj.mdfGetValue(rolename);
			// The role may hold a collection, one object, or neither, which counts as zero.
			if (objects instanceof Collection<?>) {
				Collection<?> listOfObjects = (Collection<?>) objects;
				for (Object object : listOfObjects) {
					MDFObject element = (MDFObject) object;
					if (!objectsToDelete.contains(element)) {
						totalOfElement++;
					}
				}
			} else if (objects instanceof MDFObject) {
				if (!objectsToDelete.contains(objects)) {
					totalOfElement++;
				}
			}

			// Example with lower bound 1: the element's role holds the current object and one
			// unmarked object, giving a count of 1, not below 1, so the element stays. If it holds
			// only the current object the count is 0, so the element is deleted.
			if (totalOfElement < lowerMultiplicty) {
				return true;
			} else {
				return false;
			}
		}
	}
}
