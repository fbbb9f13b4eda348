package javax.jmi.reflect;

/**
 * A CompositionCycleException is thrown when an operation would make an object
 * a (direct or indirect) component of itself.
 */
public class CompositionCycleException extends JmiException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = -5196226843474981735L;

    /**
     * Sets the object and the element in error, the message is {@code null}.
     * 
     * @param objectInError
     *            the object that caused the exception.
     * @param elementInError
     *            the element on which the operation was performed.
     */
    public CompositionCycleException(Object objectInError, RefObject elementInError) {
        super(elementInError);
    }
}
