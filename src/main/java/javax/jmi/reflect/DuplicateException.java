package javax.jmi.reflect;

/**
 * A DuplicateException is thrown when an element would be added to a unique
 * collection that already contains it.
 */
public class DuplicateException extends JmiException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = 7519478367617839325L;

    /**
     * Sets the object and the element in error, the message is {@code null}.
     * 
     * @param objectInError
     *            the object that caused the exception.
     * @param elementInError
     *            the element on which the operation was performed.
     */
    public DuplicateException(Object objectInError, RefObject elementInError) {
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
    public DuplicateException(Object objectInError, RefObject elementInError, String msg) {
        super(elementInError, msg);
    }
}
