package com.elredor.generalStore.model.transfer;

import vellavex.obfuscate.annotation.Keep;
import vellavex.obfuscate.annotation.KeepPublicClassMemberNames;

import java.util.Collection;

import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IProgressMonitor;

import vi.status.nodsl.base.IResultStatus;

/**
 * Builds transfers that paste copies of the given objects. Only createTransfer takes constraints,
 * and it returns the transfer inside a result status instead of returning it directly.
 */
@Keep
@KeepPublicClassMemberNames
public interface IModelCopyFactory {
	
	/**
	 * Creates a simple copy off all the objects in the Collection.
	 * 
	 * @param theObjectsToCopy
	 *        Object that will be copied
	 * @return The Transfer that can paste the copies into a model
	 */
	public GModelTransfer createSimpleModelCopy(Collection<?> theObjectsToCopy, boolean isImport, boolean isMixedFilePath);

	/**
	 * Creates a simple copy off all the objects in the Collection.
	 *
	 * @param theObjectsToCopy
	 *        Object that will be copied
	 * @return The Transfer that can paste the copies into a model
	 */
	public GModelTransfer createSimpleModelCopy(Collection<?> theObjectsToCopy, boolean isImport, IGCopyMovePostActions[] postActions, IProgressMonitor progMonitor);


	/**
	 * Creates a simple copy off all the objects in the Collection.
	 *
	 * @param theObjectsToCopy
	 *        Object that will be copied
	 * @param generatorNames
	 *        A handler that is able to generate the name for the copy operation. Can be null
	 * @return The Transfer that can paste the copies into a model
	 */
	public GModelTransfer createSimpleModelCopy(Collection<?> theObjectsToCopy, boolean isImport,
			ICopyGenerateNameHandler generatorNames, IGCopyMovePostActions[] postActions, IProgressMonitor progMonitor);

	/**
	 * Creates a copy off all the objects in the Collection.
	 * 
	 * @param toCopy
	 *        Object that will be copied
	 * @param copyConfigure
	 *        To choose between different configurations to select copy targets and pasted target
	 * @param generatorNames
	 *        A handler that is able to generate the name for the copy operation
	 * @return The Transfer that can paste the copies into a model
	 */
	public IResultStatus<GModelTransfer> createTransfer(Collection<? extends RefObject> toCopy, IGModelTransferConstrains copyConfigure, IGCopyMovePostActions[] postActions, boolean isImport, ICopyGenerateNameHandler generatorNames);

	/**
	 * Shortest overload: it takes only the objects and the import flag, with no post actions, name
	 * handler, progress monitor or mixed file path flag.
	 */
	public GModelTransfer createSimpleModelCopy(Collection<?> theObjectsToCopy, boolean isImport);

}
