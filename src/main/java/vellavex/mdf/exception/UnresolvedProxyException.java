package vellavex.mdf.exception;

/**
 * Thrown when a proxy that an operation needs (e.g. a child proxy while cloning) can't be resolved.
 */
public class UnresolvedProxyException extends RuntimeException {

	private static final long serialVersionUID = 3378914623309521742L;

	public UnresolvedProxyException(String message) {
		super(message);
	}
}
