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
     * The object that caused the exception.
     */
    private final Object _objectInError;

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
        _objectInError = objectInError;
    }

    /**
     * Returns the object that caused the exception.
     * 
     * @return the object in error, may be {@code null}.
     */
    public Object getObjectInError() {
        return _objectInError;
    }
}
