package com.elredor.generalStore.model.transfer;

import vellavex.obfuscate.annotation.Keep;
import vellavex.obfuscate.annotation.KeepPublicProtectedClassMembers;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * A set of model elements taken up (by copy or move) to be pasted below another element.
 */
@Keep
@KeepPublicProtectedClassMembers
public interface GTransfer {

	/**
	 * Pastes the elements below the target.
	 * 
	 * @return whether the paste succeeded
	 */
	public boolean paste(MDFObject target);

	public boolean paste(MDFObject target, IProgressMonitor monitor);

	/**
	 * @param result receives the pasted elements
	 */
	public boolean paste(MDFObject target, Collection<MDFObject> result);

	public boolean paste(MDFObject target, Collection<MDFObject> result, IProgressMonitor monitor);
}
