package javax.jmi.reflect;

/**
 * A TypeMismatchException is thrown when an object does not have the type that
 * an operation expects, for example an element added to a collection of
 * another type, or an unknown meta object, struct or enumeration type passed to
 * a reflective operation.
 */
public class TypeMismatchException extends JmiException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = 5410208547826353491L;

    /**
     * Sets the object in error, the expected type and the element in error,
     * the message is {@code null}. Each argument may be {@code null}.
     * 
     * @param objectInError
     *            the object that has the wrong type.
     * @param expectedType
     *            the type that was expected.
     * @param elementInError
     *            the element on which the operation was performed.
     */
    public TypeMismatchException(Object objectInError, Class expectedType, RefObject elementInError) {
        super(elementInError);
    }
}
