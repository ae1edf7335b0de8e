/*
 * Checked exception with an optional message; callers must catch or declare it.
 */
package dac.exceptions;

public class SANotDetectedException extends Exception {


	private static final long serialVersionUID = -4142020954273816579L;


	public SANotDetectedException(){
		super();
	}

	public SANotDetectedException(String message){
		super(message);
	}

}
