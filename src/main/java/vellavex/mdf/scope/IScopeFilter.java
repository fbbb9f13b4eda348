package vellavex.mdf.scope;

import ru.jallezo.mdf.ext.IAccessFilter;

/**
 * Service filter that hides the objects out of the active scope while the scope definition mode with
 * dynamic load is active.
 */
public interface IScopeFilter extends IAccessFilter {
}
