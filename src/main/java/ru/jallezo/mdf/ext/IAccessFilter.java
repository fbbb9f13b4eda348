package ru.jallezo.mdf.ext;

import com.elredor.generalStore.model.IPersistable;

/**
 * Filter registered at an {@link IAccessFilterProvider}; a persistable is visible only if every
 * registered filter lets it through.
 */
public interface IAccessFilter {

    /**
     * @return <code>true</code> if the persistable passes this filter
     */
    public boolean isVisible(IPersistable persistable);
}
