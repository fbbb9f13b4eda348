package vellavex.mdf.deletion;

import vellavex.mdf.MDFActivator;
import vellavex.mdf.exception.DeletionPropagationFailedException;
import vellavex.utilities.collections.Ref;
import vellavex.utilities.status.ResultStatus;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

import vi.status.nodsl.base.IResultStatus;

/**
 * Helper Class, to build the deleteList. <br>
 * {@link #gatherObjectsToDelete(MDFObject)} will gather all objects to delete,
 * by running through compositions recursively.
 * 
 *
 */
@Component
public class DeletePropagationHelper implements IMDFDeletion {
	/**
	 * Filled on the first call to the deprecated getInstance from the OSGi service registry and
	 * never cleared afterwards.
	 */
	private static DeletePropagationHelper _instance;

	/**
	 * all deletion propagators that are additionally executed
	 */
	private Set<IDeletionPropagator> _deletionPropagators = Collections.synchronizedSet(new HashSet<>());

	/**
	 * Called by the OSGi environment when a {@link IDeletionPropagator} service is
	 * added.
	 * 
	 * @param deletionPropagator The deletion propagator to add.
	 */
	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
	public void bindIDeletionPropagator(IDeletionPropagator deletionPropagator) {
		// With the dynamic policy, bind and unbind can run while the component is active, so the
		// set is synchronized. DeletePropagator iterates this same set, not a copy.
		_deletionPropagators.add(deletionPropagator);
	}

	/**
	 * Called by the OSGi environment when the {@link IDeletionPropagator} is
	 * removed.
	 * 
	 * @param deletionPropagator The deletion propagator to remove.
	 */
	public void unbindIDeletionPropagator(IDeletionPropagator deletionPropagator) {
		_deletionPropagators.remove(deletionPropagator);
	}

	/**
	 * With includeReuses set, the deletion sets of the object's reuses are added. When onlyContext
	 * is set, reuses are looked up only if the immediate composite is itself reused. If neither
	 * case applies, only the object's own propagation is returned.
	 */
	@Override
	public Collection<MDFObject> gatherObjectsToDelete(MDFObject objectToDelete, boolean includeReuses,
			boolean onlyContext, IProgressMonitor monitor) {
		
		//set the sub-tree to be traversed on deletion.
		objectToDelete.mdfGetOutermostPackage().getDB().hintSubtreeTraverse(objectToDelete);
		
		Set<MDFObject> objectsToDelete = gatherObjectsToDelete(objectToDelete, monitor);
		if (includeReuses) {
			Ref<Set<MDFObject>> ref = new Ref<>();
			Runnable runnable = null;
			if (onlyContext && objectToDelete.refImmediateComposite() != null
					&& MDFObjectUtil.isReUsed(objectToDelete.refImmediateComposite())) {
				runnable = new Runnable() {
					@Override
					public void run() {
						Set<MDFObject> reUsesOfObject = MDFObjectUtil
								.getReusesOfObjectConsideringAutoCheckoutForDelete(objectToDelete, false);
						ref.setValue(reUsesOfObject);
					}
				};
			} else if (!onlyContext) {
				runnable = new Runnable() {
					@Override
					public void run() {
						Set<MDFObject> reUsesOfObject = MDFObjectUtil.getReUsesOfObject(objectToDelete, false,
								onlyContext);
						ref.setValue(reUsesOfObject);
					}
				};
			}
			// The reuse lookup runs with authority management disabled so that protected reuses
			// are found too.
			if (runnable != null) {
				((MDFOutermostPackageImpl) objectToDelete.mdfGetOutermostPackage())
						.runAuthorityManagementDisabled(runnable);
				// Every reuse is checked before any is propagated. A single read-only reuse aborts
				// the gathering and names the original object, not the reuse.
				for (MDFObject reUsesOfObject : ref.getValue()) {
					if (!reUsesOfObject.hasWriteAccess()) {
						throw new DeletionPropagationFailedException(objectToDelete);
					}
				}
				for (MDFObject refObject : ref.getValue()) {
					Set<MDFObject> gatherObjectsToDelete = gatherObjectsToDelete(refObject, monitor);
					for (MDFObject o : gatherObjectsToDelete) {
						objectsToDelete.add(o);
					}
				}
				return objectsToDelete;
			}
		}
		return objectsToDelete;
	}

	/**
	 * Analyses the {@link MDFObject}s in Compositions and gather all Objects that
	 * need to be deleted.
	 * 
	 * @param objectToDelete start {@link MDFObject} for compositions analysis and
	 *                       gather the objects to delete
	 * @return set of objects to delete
	 * @throws {@link DeletionPropagationFailedException} when an object could not be
	 *        deleted because of access rights
	 * @deprecated use {@link #gatherObjectsToDelete(MDFObject, IProgressMonitor)} instead
	 */
	@Deprecated
	public Set<MDFObject> gatherObjectsToDelete(MDFObject objectToDelete) {
		return gatherObjectsToDelete(objectToDelete, new NullProgressMonitor());
	}
	
	@Override
	public Set<MDFObject> gatherObjectsToDelete(MDFObject objectToDelete, IProgressMonitor monitor) {
		// Each call builds a fresh DeletePropagator, so no visited state is carried over between
		// calls.
		IResultStatus<Set<MDFObject>> propagatedObjectsToDelete = getPropagatedObjectsToDelete(objectToDelete);
		if (!propagatedObjectsToDelete.isOK()) {
			// An error status holds exactly one element, the object that blocked propagation.
			throw new DeletionPropagationFailedException(propagatedObjectsToDelete.getResult().iterator().next());
		}
		return propagatedObjectsToDelete.getResult();
	}
	
	@Override
	public DeletionPropagationCollectionResult getDeletePropagationResult(Collection<? extends RefObject> elements2Delete, IProgressMonitor monitor) {
		DeletionPropagationCollectionResult deletionPropagationCollectionResult = new DeletionPropagationCollectionResult();
		for (RefObject refObject : elements2Delete) {
			// Elements already covered by an earlier element's propagation are skipped. A failed
			// propagation adds only the blocking object to the protected set, not the objects
			// reached before the failure.
			if (!deletionPropagationCollectionResult.getDeletableElements().contains(refObject) && !deletionPropagationCollectionResult.getAuthorityProtectedElements().contains(refObject)) {
				IResultStatus<Set<MDFObject>> propagatedObjectsToDeleteResult = getPropagatedObjectsToDelete((MDFObject) refObject);
				Set<MDFObject> result = propagatedObjectsToDeleteResult.getResult();
				if (!propagatedObjectsToDeleteResult.isOK()) {
					deletionPropagationCollectionResult.getAuthorityProtectedElements().addAll(result);		
				} else { 
					deletionPropagationCollectionResult.getDeletableElements().addAll(result);		
				}
			}
		}
		return deletionPropagationCollectionResult;
	}
	
	/**
	 * Turns the propagator's exception into an error status whose result is the singleton
	 * protected object. A success carries the full propagated set.
	 */
	private IResultStatus<Set<MDFObject>> getPropagatedObjectsToDelete(MDFObject refObject) {
		DeletePropagator propagator = new DeletePropagator(getCustomDeletePropagators());
		try {
			Set<MDFObject> objectsToDelete = propagator.getPropagatedObjectsToDelete(refObject);
			return ResultStatus.createOK(objectsToDelete);
		} catch (DeletionPropagationFailedException e) {
			return ResultStatus.createError(DeletionPropagationFailedException.getExceptionMessage(), Collections.singleton(e.getProtectedObject()), 4);
		}
	}
	
	/**
	 * Analyses the {@link MDFObject}s in Compositions and gather all Objects that
	 * need to be deleted.
	 * 
	 * @param elements2Delete collection of {@link MDFObject}s that will be removed 
	 * @deprecated use {@link #gatherObjectsToDelete(Collection, IProgressMonitor)} instead
	 * @return set of objects to delete (vi.mdf Objects)
	 * @throws {@link DeletionPropagationFailedException} when an object in the propagation is protected. 
	 */
	@Deprecated
	public Set<RefObject> gatherObjectsToDelete(Collection<?extends RefObject> elements2Delete) {
		return gatherObjectsToDelete(elements2Delete, new NullProgressMonitor());
	}

	@Override
	public Set<RefObject> gatherObjectsToDelete(Collection<?extends RefObject> elements2Delete, IProgressMonitor monitor) {
		Set<RefObject> result = new HashSet<>();
		for (RefObject refObject : elements2Delete) {
			// Skips elements already gathered through an earlier element. Reuses are never
			// included here.
			if (!result.contains(refObject)) {
				result.addAll(gatherObjectsToDelete((MDFObject) refObject, false, false, monitor));
			}
		}
		// Custom propagators run once on the complete gathered set, after all per-element
		// gathering.
		result.addAll(gatherAdditionalObjectsToDelete(result, monitor));
		return result;
	}

	/**
	 * Extra elements come from every custom propagator, and each one is expanded by its own
	 * composition propagation. The passed elements are returned only if a propagator or
	 * propagation yields them. Throws if any extra element is protected.
	 */
	public Set<RefObject> gatherAdditionalObjectsToDelete(Collection<?extends RefObject> elements2Delete, IProgressMonitor monitor) {
		Set<RefObject> addtionalsElementsToDelete = new HashSet<>();
		Set<IDeletionPropagator> customDeletePropagators;
		synchronized (_deletionPropagators) {
			customDeletePropagators = new HashSet<>(getCustomDeletePropagators());
		}
		for (IDeletionPropagator deletionPropagator : customDeletePropagators) {
			addtionalsElementsToDelete.addAll(deletionPropagator.getAdditionalElementsToDelete(elements2Delete));
		}

		Set<RefObject> resultElementsToDelete = new HashSet<>(addtionalsElementsToDelete);
		for (RefObject refObject : addtionalsElementsToDelete) {
			// The loop walks the original extras while results go into the copy, so expansions are
			// never fed back to the custom propagators.
			resultElementsToDelete.addAll(gatherObjectsToDelete((MDFObject) refObject, monitor));
		}
		return resultElementsToDelete;
	}

	private Set<IDeletionPropagator> getCustomDeletePropagators() {
		return _deletionPropagators;
	}

	/** Use dependency Injection to retrieve the service
	 * @deprecated Use dependency injection via osgi-service-xml
	 */
	@Deprecated
	public static synchronized DeletePropagationHelper getInstance() {
		// The cast only works if the registered IMDFDeletion service is this class.
		if (_instance == null) {
			BundleContext bundleContext = MDFActivator.getDefault().getBundle().getBundleContext();
			ServiceReference<IMDFDeletion> serviceReference = bundleContext.getServiceReference(IMDFDeletion.class);
			_instance = (DeletePropagationHelper) bundleContext.getService(serviceReference);
		}
		return _instance;
	}
}
