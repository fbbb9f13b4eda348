package com.elredor.generalStore.utilities;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A progress monitor for repository operations: a task without a name, and sub-monitors for the
 * steps of an operation.
 */
public interface GProgressMonitor extends IProgressMonitor {

    /**
     * Starts the task with the given number of work units.
     */
    void beginTask(int totalWork);

    /**
     * @return a monitor for a step that takes the given number of this monitor's work units.
     */
    GProgressMonitor createSubProgressMonitor(int work);
}
