package vellavex.mdf.xmisynchronize;

/**
 * Thrown when a model can't be written to XMI.
 */
public class MDFXMIWriterException extends Exception {

    private static final long serialVersionUID = -4437961066271357236L;

    public MDFXMIWriterException(String message) {
        super(message);
    }

    public MDFXMIWriterException(String message, Throwable cause) {
        super(message, cause);
    }
}
