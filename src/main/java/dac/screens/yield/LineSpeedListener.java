/*
 * Receives the CPL and PTR that LineDevice.setPTRCPL passes on each update.
 */
package dac.screens.yield;

public interface LineSpeedListener {
	void lineSpeedChanged( int cpl, int ptr);
}
