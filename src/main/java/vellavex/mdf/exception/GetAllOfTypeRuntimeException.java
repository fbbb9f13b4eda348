package vellavex.mdf.exception;

/**
 * Thrown when collecting all instances of a type fails.
 */
public class GetAllOfTypeRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 5586091746420385913L;

	public GetAllOfTypeRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
