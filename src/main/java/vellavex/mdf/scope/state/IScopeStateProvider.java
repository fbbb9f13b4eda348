package vellavex.mdf.scope.state;

import vellavex.mdf.AbstractMDFObjectProxy;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * The interface for the providers to ask for the scope of the given
 * {@code MDFObject}.
 *
 * This has to be implemented to avoid hard coupling of the query for the
 * scope to the way how the scope is build. There are multiple ways how the
 * scope can be build. In general the scope/scope boundary flags can be used
 * or the scope has to be calculated.
 */
public interface IScopeStateProvider {

	/**
	 * Check whether the given {@code anObject} is navigable out of scope. So
	 * is out of scope and reachable with one hop from the scope.
	 *
	 * @param anObject the object to check.
	 * @return {@code true} if the given {@code anObject} is out of scope and
	 *         navigable
	 */
	boolean isOutOfScopeNavigable(MDFObject anObject);

	/**
	 * Check whether the given {@code anObject} is in the scope currently.
	 *
	 * @param anObject the object to check. Must not be {@code null}.
	 * @return {@code true} if the given {@code anObject} is in scope
	 */
	boolean isInScope(MDFObject anObject);

	/**
	 * Check whether the given {@code anObject} is in the scope boundary
	 * currently. Which means that it has a quick navigable association to
	 * the scope of some kind.
	 *
	 * Look also at the javadoc of
	 * {@link #isInScopeOrScopeBoundary(AbstractMDFObjectProxy)}, as this
	 * check must also be done for most of the use-cases.
	 *
	 * @param anObject the object to check. Must not be {@code null}.
	 * @return {@code true} if the given {@code anObject} is in scope boundary
	 */
	boolean isInScopeBoundary(MDFObject anObject);

	/**
	 * A shortcut to check if the {@code aProxy} element is in the current
	 * scope. This is done by checking whether the element described by the
	 * {@code aProxy} is in scope or in the scope boundary.
	 *
	 * @param aProxy Must not be {@code null}.
	 * @return Returns {@code true}, if the element described by the
	 *         {@code aProxy} element is in scope or is in the boundary.
	 */
	boolean isInScopeOrScopeBoundary(AbstractMDFObjectProxy aProxy);

}
