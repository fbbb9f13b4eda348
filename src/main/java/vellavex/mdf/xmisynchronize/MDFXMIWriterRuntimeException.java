package vellavex.mdf.xmisynchronize;

/**
 * Carries an exception of the XMI writer through the visitors of the model walk, which can't throw
 * checked exceptions.
 */
public class MDFXMIWriterRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 6108530874423715561L;

    public MDFXMIWriterRuntimeException(Throwable cause) {
        super(cause);
    }
}
