package ru.jallezo.mdf.ext;

import com.elredor.generalStore.model.IPersistable;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Interface for management of AccessFilters
 *
 * ({@link IAccessFilter})
 *
 */
public interface IAccessFilterProvider {

    /**
     * Checks if given persistable is visible wrt all registered filters
     *
     * @param persistable
     *            the persistable
     * @return true if is visible
     */
    public boolean isVisible(IPersistable persistable);

    /**
     * Registers a filter
     *
     * @param filter
     *            the filter
     */
    public void registerFilter(IAccessFilter filter);

    /**
     * Deregisters a filter
     *
     * @param filter
     *            the filter
     */
    public void deregisterFilter(IAccessFilter filter);

    /**
     * Disables filtering while work with {@link MDFOutermostPackage}
     */
    public MDFOutermostPackageImpl.MDFAutoCloseable execWithAccessFiltersDisabled();
}
