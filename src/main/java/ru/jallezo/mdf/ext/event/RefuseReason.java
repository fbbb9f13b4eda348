package ru.jallezo.mdf.ext.event;

/**
 * Why a feature change was refused.
 */
public enum RefuseReason {

	/** The feature may not be written at all. */
	NOT_WRITABLE,

	/** The feature may only be written while the object is locked. */
	NOT_WRITABLE_WITHOUTLOCK,

	/** The context attribute may only be written while the object is checked out. */
	NOT_CHECKEDOUT
}
