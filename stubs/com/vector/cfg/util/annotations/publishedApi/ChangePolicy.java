// Stand-in for the maker's com.vector.cfg.util.annotations.publishedApi library: only the members this project calls.
package com.vector.cfg.util.annotations.publishedApi;

/**
 * How a published API element may change in later versions.
 */
public enum ChangePolicy {
	/** Nothing may change. */
	CHANGES_FORBIDDEN,
	/** Members may be added, existing ones stay. */
	ADDITIONS_ALLOWED,
	/** Published only because a published class depends on it. */
	CLASS_DEPENDENCY
}
