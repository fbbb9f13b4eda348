package com.elredor.generalStore.utilities;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * A progress monitor that shows nothing; it only keeps whether it was cancelled. Its sub-monitors
 * are itself, so cancelling reaches every step.
 */
public class GNullProgressMonitor extends NullProgressMonitor implements GProgressMonitor {

    @Override
    public void beginTask(int totalWork) {
        // nothing to show
    }

    @Override
    public GProgressMonitor createSubProgressMonitor(int work) {
        return this;
    }
}
