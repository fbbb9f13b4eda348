package vellavex.mdf.exception;

/**
 * Thrown by a generated package when it is asked for a class or classifier it doesn't know.
 */
public class MDFUnkownClassException extends RuntimeException {

	private static final long serialVersionUID = -6731200418874235510L;

	public MDFUnkownClassException(String message) {
		super(message);
	}
}
