package dac.exceptions;

/**
 *
 * Just a generic exception to attach to other exceptions
 *
 */

public class GenericException extends Exception {

	/**
	 * Fixed UID so serialized instances stay compatible between client and server builds.
	 */
	private static final long serialVersionUID = -6282693585770649403L;


	public GenericException() {
		super();
	}

	public GenericException(String message) {
		super(message);
	}
}
