/*
 * Checked exception that carries only a message, with no extra fields.
 */
package errors;

public class FormatException extends Exception {

	public FormatException(String message) {
		super(message);
	}
}
