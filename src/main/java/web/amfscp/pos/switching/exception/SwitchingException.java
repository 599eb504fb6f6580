/*
 * Checked exception for switching failures that carries only a message.
 */
package web.amfscp.pos.switching.exception;

public class SwitchingException extends Exception {
	private static final long serialVersionUID = 1L;

	public SwitchingException(String message) {
		super(message);
	}
}
