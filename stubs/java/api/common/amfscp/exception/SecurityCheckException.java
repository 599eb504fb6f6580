package api.common.amfscp.exception;

/**
 * Stand-in for the maker's exception of a refused security check.
 */
public class SecurityCheckException extends Exception {

	private static final long serialVersionUID = 1L;

	public SecurityCheckException(String message) {
		super(message);
	}

}
