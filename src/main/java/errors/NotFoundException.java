/*
 * Checked exception whose message reaches output through reportError, as with missing partitions.
 */
package errors;

public class NotFoundException extends Exception {

	public NotFoundException(String message) {
		super(message);
	}
}
