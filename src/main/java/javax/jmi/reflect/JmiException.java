package javax.jmi.reflect;

import vellavex.mdf.util.ErrorObjectInfo;

import com.elredor.generalStore.model.IModelBridge;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * A JmiException is thrown when an operation is performed which is against the
 * semantics of the JMI interface. This is an abstract base class (it cannot be
 * instanciated directly) and serves as the parent class for all other JMI
 * exceptions delegating common functionality in the {@code cause,message}
 * properties.
 */
public abstract class JmiException extends RuntimeException {

    /**
     * for serialization.
     */
    private static final long serialVersionUID = -7824669809650849017L;

    /**
     * Element details captured at construction. When this is null, getMessage returns the plain
     * message unchanged.
     */
    private ErrorObjectInfo _elementInError;

    /**
     * Sets the message to {@code null} and the ModelElement in the error to
     * {@code null}.
     */
    public JmiException() {
        // All constructors chain into the two-argument form, so the element info is always derived
        // through createFromRefObject, even from a null element.
        this(null);
    }

    /**
     * Sets the message to {@code null} and model element in the error to the
     * element.
     * 
     * @param elementInError
     *            the element causing the exception.
     */
    public JmiException(RefObject elementInError) {
        this(elementInError, null);
    }

    /**
     * Sets the message and the model element in error.
     * 
     * @param elementInError
     *            the element causing the exception.
     * @param msg
     *            an exception's message.
     */
    public JmiException(RefObject elementInError, String msg) {
        super(msg);
        // This runs even when elementInError is null. getMessage handles a null result.
        _elementInError = ErrorObjectInfo.createFromRefObject(elementInError);
    }

    /**
     * Returns a detailed message string.
     * 
     * @return the message string as passed to the constructor, or {@code null}
     *         if none was passed.
     * @see Throwable#getMessage()
     */
    @Override
    public String getMessage() {
        // Without element info, the message is exactly the one passed to the constructor, which
        // may be null.
        if (_elementInError == null) {
            return super.getMessage();
        }
        // The format is "Element in error=<info> / <msg>". A null message is appended as the text
        // "null", for example "Element in error=X / null".
        StringBuilder sb = new StringBuilder();
        sb.append("Element in error="); //$NON-NLS-1$
        sb.append(_elementInError.toString());
        sb.append(" / "); //$NON-NLS-1$
        sb.append(super.getMessage());
        return sb.toString();
    }

    /**
     * Turns the modelElement into a String for debugging purposes.
     * 
     * @param prefix
     *            a String which will prefix the returned message.
     * @param refObject
     *            the refObject which is converted into a String.
     * @return converted String.
     */
    protected static String refObjectToString(String prefix, RefObject refObject) {
        // The output has the form prefix + UUID + "::" + XMI ID + "::" + class name + "::" +
        // optional element name + " ". refObject must be an MDFObject, or the cast below throws.
        String message = prefix + refObject.getUUID() + "::" + refObject.getXMIID() + "::"; //$NON-NLS-1$ //$NON-NLS-2$
        // append classname
        MDFObject obj = (MDFObject) refObject;
        message += obj.getClass().getName() + "::"; //$NON-NLS-1$
        MDFOutermostPackage mdfGetOutermostPackage = obj.mdfGetOutermostPackage();
        IModelBridge<MDFObject, Object, Object, Object> br = mdfGetOutermostPackage
                .getBridge();
        // The element name is appended only when the package has a bridge. Otherwise the string
        // ends with "::".
        if (br != null) {
            message += br.getNameOfElement(refObject) + " "; //$NON-NLS-1$
        }
        return message;
    }
}
