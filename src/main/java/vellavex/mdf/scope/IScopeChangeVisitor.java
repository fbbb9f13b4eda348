package vellavex.mdf.scope;

/**
 * Visitor informed while the scope flags of objects are set: which objects enter or leave the scope
 * and its boundary.
 */
public interface IScopeChangeVisitor {

	public void addedToScope(Object object);

	public void addedToScopeBoundary(Object object);

	public void removedFromScope(Object object);

	public void removeFromBoundary(Object object);
}
