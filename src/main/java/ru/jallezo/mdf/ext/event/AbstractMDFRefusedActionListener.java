/*
 * Gives empty bodies to the refusal callbacks of IMDFRefusedActionListener, so a subclass
 * overrides only the refusals it handles and ignores the rest.
 */
package ru.jallezo.mdf.ext.event;

public abstract class AbstractMDFRefusedActionListener implements IMDFRefusedActionListener {

	@Override
	public void refusedDueReadOnly(MDFRefusedReadOnlyAction action) {
	}

	@Override
	public void refusedDueMissingLock(MDFRefusedMissingLockAction action) {
	}

	@Override
	public void refusedDueMissingSharedLock(MDFRefusedMissingSharedLockAction action) {
	}

	/**
	 * The refuse reason is passed alongside the action and is ignored here like the action itself.
	 */
	@Override
	public void refusedFeatureChange(MDFRefusedFeatureChangeAction action, RefuseReason refuseReason) {
	}

	@Override
	public void refusedFeatureAccess(MDFRefusedFeatureAccessAction action) {
	}

	@Override
	public void refusedDueAlreadyDeleted(MDFRefusedAlreadyDeletedAction action) {
	}

	@Override
	public void refusedMetaClassAccess(MDFRefusedMetaClassAccessAction action) {
	}

	@Override
	public void refusedObjectAccess(MDFRefusedObjectAccessAction action) {
	}

	/**
	 * Overload of refusedObjectAccess for proxy actions; Java picks between the two by the static
	 * type of the argument, so an override must match the intended parameter type.
	 */
	@Override
	public void refusedObjectAccess(MDFRefusedObjectProxyAccessAction action) {
	}

	@Override
	public void refusedMetaClassChange(MDFRefusedMetaClassChangeAction action) {
	}

	@Override
	public void refusedObjectChange(MDFRefusedObjectChangeAction action) {
	}

	@Override
	public void refusedDueNoDynamicLoadInOffline(MDFRefusedNoDynamicLoadInOfflineAction action) {
	}

	/**
	 * Defaults to false; a subclass overrides this to report true.
	 */
	@Override
	public boolean monitorCallingThreadOnly() {
		return false;
	}

	@Override
	public void refusedCreationAccess(MDFRefusedCreationAccessAction action) {
	}

	@Override
	public void refusedDueToDisabledDynamicLoad(MDFRefusedDisabledDynamicLoadAction action) {
	}

	@Override
	public void refusedDueToReadOnlyAttribute(MDFRefusedReadOnlyAttributeAction action) {
	}
}
