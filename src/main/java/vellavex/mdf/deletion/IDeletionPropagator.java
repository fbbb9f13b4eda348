package vellavex.mdf.deletion;

import org.eclipse.core.runtime.IProgressMonitor;

import java.util.Collection;
import java.util.Set;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Service that adds objects to a deletion: objects that must be deleted together with the deleted
 * ones although they aren't contained in them.
 */
public interface IDeletionPropagator {

	/**
	 * @param elements2Delete
	 *            the elements about to be deleted
	 * @return further elements to delete with them
	 */
	public Collection<? extends RefObject> getAdditionalElementsToDelete(Collection<? extends RefObject> elements2Delete);

	/**
	 * @param current
	 *            the object the propagation currently visits
	 * @param objectToDelete
	 *            the object whose deletion is propagated
	 * @return the objects to delete because of the current object
	 */
	public Set<MDFObject> propagateDeletion(MDFObject current, MDFObject objectToDelete, IProgressMonitor monitor);
}
