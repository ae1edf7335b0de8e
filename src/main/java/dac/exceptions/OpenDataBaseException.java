/*
 * Checked exception with an optional message, declared by the remote report call wolinewsb.
 */
package dac.exceptions;

public class OpenDataBaseException extends Exception {


	private static final long serialVersionUID = -8354087348613856580L;


	public OpenDataBaseException() {
		super();
	}

	public OpenDataBaseException(String message){
		super(message);
	}
}
