package javax.jmi.reflect;

/**
 * An InvalidCallException is thrown when a reflective operation is called that
 * is not valid for its target, for example an unknown feature, class,
 * association or end name, or a feature that cannot be accessed this way.
 */
public class InvalidCallException extends JmiException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = -4263826423089435174L;

    /**
     * Sets the element in error, the message is {@code null}.
     * 
     * @param elementInError
     *            the element for which the call is invalid, for example the
     *            requested feature; may be {@code null}.
     */
    public InvalidCallException(RefObject elementInError) {
        super(elementInError);
    }
}
