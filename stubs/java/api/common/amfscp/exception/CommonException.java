package api.common.amfscp.exception;

/**
 * Stand-in for the maker's common exception: a message key or text, with optional message
 * arguments.
 */
public class CommonException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String[] args;

	public CommonException(String message) {
		this(message, null);
	}

	public CommonException(String message, String[] args) {
		super(message);
		this.args = args;
	}

	public String[] getArgs() {
		return args;
	}

}
