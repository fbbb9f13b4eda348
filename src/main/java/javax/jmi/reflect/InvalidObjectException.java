package javax.jmi.reflect;

/**
 * An InvalidObjectException is thrown when an operation is performed on or
 * with an object that is no longer valid, for example because it has been
 * removed from its repository.
 */
public class InvalidObjectException extends JmiException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = 1938522946327745612L;

    /**
     * Sets the invalid element, the message is {@code null}.
     * 
     * @param elementInError
     *            the invalid element.
     */
    public InvalidObjectException(RefObject elementInError) {
        super(elementInError);
    }

    /**
     * Sets the invalid element and the message.
     * 
     * @param elementInError
     *            the invalid element.
     * @param msg
     *            an exception's message.
     */
    public InvalidObjectException(RefObject elementInError, String msg) {
        super(elementInError, msg);
    }
}
