package vellavex.mdf.deletion;

import java.util.Collection;
import java.util.Set;

import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * In DeletePropagationHelper the gathering methods throw DeletionPropagationFailedException when a
 * reached object lacks write access. getDeletePropagationResult records such failures in its
 * result instead of throwing. The reuse variant with includeReuses false returns the same set as
 * the two-argument single-object method.
 */
public interface IMDFDeletion {

	/**
	 * Analyses the {@link MDFObject}s in Compositions and gather all Objects that
	 * need to be deleted.
	 * 
	 * @param objectToDelete start {@link MDFObject} for compositions analysis and
	 *                       gather the objects to delete
	 * @return set of objects to delete
	 * @throws {@link DeletionPropagationFailedException} when an object could not be
	 *        deleted because of access rights
	 */
	Set<MDFObject> gatherObjectsToDelete(MDFObject objectToDelete, IProgressMonitor monitor);
	
	/**
	 * Analyses the {@link MDFObject}s in Compositions and gather all Objects that
	 * need to be deleted.
	 * 
	 * @param elements2Delete collection of {@link MDFObject}s that will be removed 
	 * @return set of objects to delete (vi.mdf Objects)
	 * @throws {@link DeletionPropagationFailedException} when an object in the propagation is protected. 
	 */
	Set<RefObject> gatherObjectsToDelete(Collection<?extends RefObject> elements2Delete, IProgressMonitor monitor);
	
	/**
	 * Analyses the {@link MDFObject}s in Compositions and gather all Objects that
	 * need to be deleted.
	 * 
	 * @param elements2Delete collection of {@link MDFObject}s that will be removed 
	 * @return {@link DeletionPropagationCollectionResult} that distinguishes between not authority protected and authority protected elements 
	 */
	DeletionPropagationCollectionResult getDeletePropagationResult(Collection<?extends RefObject> elements2Delete, IProgressMonitor monitor);

	/**
	 * Gathers the objects to delete, optionally including the objects to delete
	 * of the reuses of the given object.
	 */
	Collection<MDFObject> gatherObjectsToDelete(MDFObject objectToDelete, boolean includeReuses, boolean onlyContext,
			IProgressMonitor monitor);


}
