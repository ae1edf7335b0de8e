/*
 * Starts the program by handing command-line arguments to G2Server's main.
 */
package dac;

import dac.servers.G2Server;

public class G2Interface {

	public static void main(String[] args) {
		G2Server.main(args);
	}

}
