package vellavex.mdf;

/**
 * Enumeration that represents the different kinds of {@link AbstractMDFObjectProxy} that are possible.
 */
public enum MDFObjectProxyKind {

    /**
     * Unspecified state, no explicit Proxy kind is set.
     */
    NONE,

    /**
     * Proxy instance for a MDF model element from a context the current user cannot read from.
     */
    NO_READ_ACCESS,

    /**
     * Proxy instance for a MDF model element to be represented from a Model with limited access but the user still has
     * access to the root.
     */
    PROXY,

    /**
     * Proxy instance for a MDF model element from a foreign outermost package which is in a current Outermost Package to be
     * represented.
     */
    FOREIGN_OUTERMOST;
}
