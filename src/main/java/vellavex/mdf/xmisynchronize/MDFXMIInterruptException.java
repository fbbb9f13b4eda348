package vellavex.mdf.xmisynchronize;

/**
 * Thrown when an XMI export is interrupted. Unchecked, as it ends the model walk from within a
 * visitor.
 */
public class MDFXMIInterruptException extends RuntimeException {

    private static final long serialVersionUID = 2783419564206830131L;

    public MDFXMIInterruptException(String message) {
        super(message);
    }
}
