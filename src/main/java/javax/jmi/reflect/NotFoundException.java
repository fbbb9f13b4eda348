package javax.jmi.reflect;

/**
 * A NotFoundException is thrown when a requested element, for example a link to
 * remove or a class for an XMI element name, does not exist.
 */
public class NotFoundException extends JmiException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = -1364468380957700282L;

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
    public NotFoundException(Object objectInError, RefObject elementInError, String msg) {
        super(elementInError, msg);
    }
}
