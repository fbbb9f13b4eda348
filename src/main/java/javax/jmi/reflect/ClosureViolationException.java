package javax.jmi.reflect;

/**
 * A ClosureViolationException is thrown when an operation would link or
 * compose objects of different outermost packages or would make an object
 * contain itself, violating the closure rules of the MOF.
 */
public class ClosureViolationException extends JmiException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = 2386105914318829409L;

    /**
     * Sets the object and the element in error, the message is {@code null}.
     * 
     * @param objectInError
     *            the object that caused the exception.
     * @param elementInError
     *            the element on which the operation was performed.
     */
    public ClosureViolationException(Object objectInError, RefObject elementInError) {
        this(objectInError, elementInError, null);
    }

    /**
     * Sets the object and the element in error and the message.
     * 
     * @param objectInError
     *            the object that caused the exception.
     * @param elementInError
     *            the element on which the operation was performed.
     * @param msg
     *            an exception's message.
     */
    public ClosureViolationException(Object objectInError, RefObject elementInError, String msg) {
        super(elementInError, msg);
    }
}
