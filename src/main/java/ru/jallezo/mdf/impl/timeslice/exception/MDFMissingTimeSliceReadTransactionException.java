package ru.jallezo.mdf.impl.timeslice.exception;

/**
 * Thrown when a model in time slice mode is read by a thread that has no time slice transaction.
 * The diagnostics collected at the failure point (repository, database, bridge, sequence) travel
 * with it.
 */
public class MDFMissingTimeSliceReadTransactionException extends MDFTimeSliceRuntimeException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = -4528946813040137718L;

    private final String _logInfo;

    /**
     * @param logInfo
     *            the diagnostics collected at the failure point.
     * @param message
     *            the exception's message.
     */
    public MDFMissingTimeSliceReadTransactionException(String logInfo, String message) {
        super(message);
        _logInfo = logInfo;
    }

    @Override
    public String getMessage() {
        // The diagnostics follow the short message, so they show up in every log of the exception.
        return super.getMessage() + " (" + _logInfo + ")"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
