package vellavex.mdf.scope;

/**
 * Default implementation of the {@link IScopeRootProvider}.
 *
 */
public class DefaultScopeRootProvider implements IScopeRootProvider {

    private ActiveScopeRoots _activeScopeRootXMIIDs;


    /**
     * Instances are created only through the build methods.
     */
    private DefaultScopeRootProvider(ActiveScopeRoots activeScopeRootXMIIDs) {
        super();
        _activeScopeRootXMIIDs = activeScopeRootXMIIDs;

    }


    @Override
    public ActiveScopeRoots getActiveScopeRootXmiids() {
        return _activeScopeRootXMIIDs;
    }


    /**
     * Creates the default implementation holding the roots of the given {@code provider}.
     *
     * @param provider
     *            must not be {@code null}
     * @return never {@code null}
     */
    public static DefaultScopeRootProvider build(IScopeRootProvider provider) {
        // This holds the roots the provider returns at this moment. The provider is never queried
        // again, so later changes to its active roots are not seen.
        return build(provider.getActiveScopeRootXmiids());
    }


    /**
     * Creates the default implementation holding the given {@code activeScopeRootXMIIDs}.
     *
     * @param activeScopeRootXMIIDs
     *            the active scope roots
     * @return never {@code null}
     */
    public static DefaultScopeRootProvider build(ActiveScopeRoots activeScopeRootXMIIDs) {
        return new DefaultScopeRootProvider(activeScopeRootXMIIDs);
    }
}
