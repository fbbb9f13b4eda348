/*
 * Unchecked exception that reports an illegal model, built from a message, a cause, or both.
 */
package ru.jallezo.mdf.generator.jmi;

public class JMIIllegalModelException extends RuntimeException {

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 761660346189563733L;

    public JMIIllegalModelException(String message) {
        super(message);
    }

    public JMIIllegalModelException(Throwable cause) {
        super(cause);
    }

    public JMIIllegalModelException(String message, Throwable cause) {
        super(message, cause);
    }

}
