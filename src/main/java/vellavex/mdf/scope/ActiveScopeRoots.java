package vellavex.mdf.scope;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The XMI IDs of the roots of the active scope at one moment (an immutable snapshot).
 */
public class ActiveScopeRoots {

    private final Set<String> _scopeRoots;

    private ActiveScopeRoots(Set<String> scopeRootXmiids) {
        _scopeRoots = Collections.unmodifiableSet(new HashSet<String>(scopeRootXmiids));
    }

    /**
     * @param scopeRootXmiids the XMI IDs of the active scope roots
     * @return the snapshot of the given roots
     */
    public static ActiveScopeRoots build(Set<String> scopeRootXmiids) {
        return new ActiveScopeRoots(scopeRootXmiids == null ? Collections.<String>emptySet() : scopeRootXmiids);
    }

    /**
     * @return the XMI IDs of the scope roots
     */
    public Set<String> getScopeRoots() {
        return _scopeRoots;
    }

    /**
     * @return true if the XMI ID is one of a scope root
     */
    public boolean contains(String xmiid) {
        return _scopeRoots.contains(xmiid);
    }

    @Override
    public String toString() {
        return "ActiveScopeRoots" + _scopeRoots;
    }
}
