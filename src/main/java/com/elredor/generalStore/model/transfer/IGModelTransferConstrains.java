package com.elredor.generalStore.model.transfer;

import vellavex.obfuscate.annotation.Keep;
import vellavex.obfuscate.annotation.KeepPublicClassMemberNames;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Constraints of an application on a transfer: it can veto paste targets, exclude roles and place
 * propagated elements.
 */
@Keep
@KeepPublicClassMemberNames
public interface IGModelTransferConstrains {

	/**
	 * @return whether the element may be moved below the target.
	 */
	public boolean isAllowedToMove(MDFObject element, MDFObject target);

	/**
	 * @return the roles of the target the element must not be put in.
	 */
	public Collection<String> getRolenamesToExclude(MDFObject element, MDFObject target);

	/**
	 * @param element an element moved along because another one was moved
	 * @param propagatedBy the moved element that caused it
	 * @param target the target of the move
	 * @return the new parent of the element, or null to leave it where it is.
	 */
	public MDFObject getParentForPropagatedElement(MDFObject element, MDFObject propagatedBy, MDFObject target);
}
