package ru.jallezo.mdf.ext.event;

/**
 * Is told when the display name of a known branch changes.
 */
public interface IMDFBranchChangedListener {

	void branchChanged(MDFBranchEvent event);
}
