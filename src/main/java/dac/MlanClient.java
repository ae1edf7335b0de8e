package dac;

import dac.screens.G2Client;

/**
 * Mlan Client application.
 */
public class MlanClient {

	/**
	 * Main method.
	 */
	public static void main(String[] argv) {
		// Only delegates to G2Client.main, passing the arguments unchanged.
		G2Client.main(argv);
	}
}
