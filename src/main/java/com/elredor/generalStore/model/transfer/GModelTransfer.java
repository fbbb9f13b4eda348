package com.elredor.generalStore.model.transfer;

import vellavex.obfuscate.annotation.Keep;
import vellavex.obfuscate.annotation.KeepPublicProtectedClassMembers;

import java.util.List;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

@Keep
@KeepPublicProtectedClassMembers
public interface GModelTransfer extends GTransfer {

	/**
	 * Constraints that can veto paste targets and exclude roles; GMoveTransfer also accepts null.
	 */
	public void setConfig(IGModelTransferConstrains config);

	public void setPostActions(IGCopyMovePostActions[] postActions);

	public void setIsImport(boolean isImport);
	
	/**
	 * UUIDs of the elements held by the transfer.
	 */
	public List<String> getUUIDsOfElementsInTransfer();
	
	/**
	 * Whether the model should be imported from a directory or file.
	 * 
	 * @param fileMode
	 *            if set true pasting file is imported from a file
	 */
	void setIsFileMode(boolean fileMode);
		
	/**
	 * Whether the model should be imported partly or completely.
	 * 
	 * @param isImportPartly
	 *            if set true pasting file is imported partly
	 */
	void setImportPartly(boolean isImportPartly);
	
	/**
	 * Sets whether pasting is for copy or only move.
	 * @param createNewUUID set to true when creating a new element
	 */
	public void setIsCreateNewUUID(boolean createNewUUID);
	
	public MDFOutermostPackage getOrigOutermostPackage();
	
	/**
	 * Maps new UUIDs to the original ones; a transfer that keeps UUIDs may return null.
	 */
	Map<String, String> getUuidReplacementMapNewToOld();
}
