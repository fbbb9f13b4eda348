package ru.jallezo.mdf.impl;

/**
 * States a callable can be run in with {@code MDFOutermostPackage.runWithStates}. The states are
 * applied in the order given, the first one outermost.
 */
public enum RunStates {

	/** Runs with the synchronization of reusable containers switched off. */
	SYNC_CONTAINERS_DISABLDED,

	/** Runs in a transaction; the parameter under this key is the additional transaction information (an IAdaptable). */
	TRANSACTIONAL,

	/** Runs with the authority (rights) management switched off. */
	AUTHORITY_MANAGEMENT_DISABLED,

	/** Runs with dynamic loading switched off. */
	DYNAMIC_ATTRIBUTE_LOAD_DISABLED,

	/** Runs without recalculating the local reuse sequences. */
	LOCAL_REUSE_NO_SEQUENCE_RECALCULATION_ENABLED,

	/** Runs with the change documentation switched off. */
	WITHOUT_DOCUMENTATION;

	/** Other name of {@link #AUTHORITY_MANAGEMENT_DISABLED}. */
	public static final RunStates AUTHORITY_MANAGMENT_DISABLED = AUTHORITY_MANAGEMENT_DISABLED;

	/** Other name of {@link #WITHOUT_DOCUMENTATION}. */
	public static final RunStates DISABLED_CHANGE_DOCUMENTATION = WITHOUT_DOCUMENTATION;

	/** Other name of {@link #DYNAMIC_ATTRIBUTE_LOAD_DISABLED}. */
	public static final RunStates DISABLED_DYNAMIC_LOAD = DYNAMIC_ATTRIBUTE_LOAD_DISABLED;

	/** Other name of {@link #LOCAL_REUSE_NO_SEQUENCE_RECALCULATION_ENABLED}. */
	public static final RunStates DISABLED_LRS_RECALCULATION = LOCAL_REUSE_NO_SEQUENCE_RECALCULATION_ENABLED;

	/** Other name of {@link #SYNC_CONTAINERS_DISABLDED}. */
	public static final RunStates DISABLED_SYNC_CONTAINERS = SYNC_CONTAINERS_DISABLDED;
}
