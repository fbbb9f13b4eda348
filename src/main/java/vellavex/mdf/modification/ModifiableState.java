package vellavex.mdf.modification;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The states an artifact must have to be modified: checked out, locked in one of the lock kinds,
 * changeable (no user lock prevents the change) and owned.
 */
public enum ModifiableState {

	/** the artifact is checked out */
	CHECKED_OUT,

	/** the artifact is locked by the current user */
	LOCKED,

	/** the artifact is shared locked (or locked) by the current user */
	SHARED_LOCKED,

	/** the artifact and all its contents are locked by the current user */
	TREE_LOCKED,

	/** the artifact and all its contents are shared locked (or locked) by the current user */
	SHARED_TREE_LOCKED,

	/** no user lock prevents changing the artifact */
	CHANGEABLE,

	/** the ownership of the artifact allows changing it */
	OWNERSHIP;

	/** the states needed to write an artifact */
	public static final Set<ModifiableState> WRITEABLE = Collections.unmodifiableSet(EnumSet.of(CHECKED_OUT, LOCKED, CHANGEABLE, OWNERSHIP));

	/** the states needed to write an artifact, without the user lock check */
	public static final Set<ModifiableState> WRITE_WITHOUT_CHANGEABLE = Collections.unmodifiableSet(EnumSet.of(CHECKED_OUT, LOCKED, OWNERSHIP));

	/** only a lock */
	public static final Set<ModifiableState> LOCKED_ONLY = Collections.unmodifiableSet(EnumSet.of(LOCKED));

	/** only a shared lock */
	public static final Set<ModifiableState> SHARED_LOCKED_ONLY = Collections.unmodifiableSet(EnumSet.of(SHARED_LOCKED));

	/**
	 * @return the states as a new (modifiable) EnumSet
	 */
	public static EnumSet<ModifiableState> getAsEnumSet(Set<ModifiableState> states) {
		EnumSet<ModifiableState> result = EnumSet.noneOf(ModifiableState.class);
		if (states != null) {
			result.addAll(states);
		}
		return result;
	}
}
