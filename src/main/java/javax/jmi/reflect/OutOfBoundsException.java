package javax.jmi.reflect;

/**
 * An OutOfBoundsException is thrown when a position of an ordered collection is
 * accessed that lies outside the collection.
 */
public class OutOfBoundsException extends JmiException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = -2816337410954317385L;

    /**
     * Sets the element in error and a message that names the position and the
     * size, for example "index: 3, size: 3".
     * 
     * @param index
     *            the requested position.
     * @param size
     *            the size of the collection.
     * @param elementInError
     *            the element that owns the collection.
     */
    public OutOfBoundsException(int index, int size, RefObject elementInError) {
        super(elementInError, "index: " + index + ", size: " + size); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
