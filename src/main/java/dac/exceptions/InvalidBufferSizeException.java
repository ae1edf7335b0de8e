/*
 * Unchecked exception with an optional message, so callers need not declare or catch it.
 */
package dac.exceptions;

/**
 *
 * Invalid buffer size exception
 *
 */

public class InvalidBufferSizeException extends RuntimeException {

	private static final long serialVersionUID = 6712612703922419894L;


	public InvalidBufferSizeException()  {
		super();
	}

	public InvalidBufferSizeException(String message) {
		super(message);
	}
}
