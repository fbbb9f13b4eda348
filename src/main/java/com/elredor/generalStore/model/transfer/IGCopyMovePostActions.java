package com.elredor.generalStore.model.transfer;

import vellavex.obfuscate.annotation.Keep;
import vellavex.obfuscate.annotation.KeepPublicClassMemberNames;

import java.util.List;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Work an application does after a transfer moved elements.
 */
@Keep
@KeepPublicClassMemberNames
public interface IGCopyMovePostActions {

	/**
	 * @param movedElements the moved elements
	 * @param oldParents their parents before the move, in the same order
	 * @param isImport whether the move is part of an import
	 * @return whether the action succeeded
	 */
	public boolean postMoveAction(List<MDFObject> movedElements, List<RefObject> oldParents, boolean isImport);
}
