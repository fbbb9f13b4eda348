package ru.jallezo.mdf.ext.event;

/**
 * Is told by the repository about every action it refuses, one method per kind of refusal. Each
 * refused action is passed as an event carrying its source.
 */
public interface IMDFRefusedActionListener {

	void refusedDueReadOnly(MDFRefusedReadOnlyAction action);

	void refusedDueMissingLock(MDFRefusedMissingLockAction action);

	void refusedDueMissingSharedLock(MDFRefusedMissingSharedLockAction action);

	/**
	 * The reason is passed beside the action; the action itself names the source and the feature.
	 */
	void refusedFeatureChange(MDFRefusedFeatureChangeAction action, RefuseReason refuseReason);

	void refusedFeatureAccess(MDFRefusedFeatureAccessAction action);

	void refusedDueAlreadyDeleted(MDFRefusedAlreadyDeletedAction action);

	void refusedMetaClassAccess(MDFRefusedMetaClassAccessAction action);

	void refusedObjectAccess(MDFRefusedObjectAccessAction action);

	/**
	 * Refused access to an object that is only present as a proxy.
	 */
	void refusedObjectAccess(MDFRefusedObjectProxyAccessAction action);

	void refusedMetaClassChange(MDFRefusedMetaClassChangeAction action);

	void refusedObjectChange(MDFRefusedObjectChangeAction action);

	void refusedDueNoDynamicLoadInOffline(MDFRefusedNoDynamicLoadInOfflineAction action);

	/**
	 * @return <code>true</code> if only refusals raised on the thread that registered the listener
	 *         are of interest
	 */
	boolean monitorCallingThreadOnly();

	void refusedCreationAccess(MDFRefusedCreationAccessAction action);

	void refusedDueToDisabledDynamicLoad(MDFRefusedDisabledDynamicLoadAction action);

	void refusedDueToReadOnlyAttribute(MDFRefusedReadOnlyAttributeAction action);
}
