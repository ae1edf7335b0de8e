package dac.servers;

import com.peldalin.gg.common.DeviceState;

/**
 * Runnable that shifts the throughput arrays of every online or offline blender once per minute
 * until its thread is interrupted.
 */
class ThruputTracker implements Runnable {

	// reference to dac server
	private final SBServer sbServer;

	// constructor
	ThruputTracker(SBServer sbServer) {
		this.sbServer = sbServer;
	}

	/**
	 * update all blender thru put tracking arrays
	 * 
	 * @return false, if thread is interrupted otherwise true
	 */
	private boolean updateTracking() {
		G2Blender gb;
		DeviceState state;
		// Polls blender slots 1 to 254 and checks the interrupt flag before each one, so a stop
		// request cuts a pass short.
		for (int i = 1; i < 255; i++) {
			if (Thread.currentThread().isInterrupted()) {
				// Keeps the interrupt flag set so the loop in run() also sees it.
				Thread.currentThread().interrupt();
				return false;
			}
			gb = sbServer.getBlender(i);
			if (gb != null) {
				state = gb.getState();
				if (state == DeviceState.ON_LINE || state == DeviceState.OFF_LINE) {
					gb.shiftThruputArray();
					gb.logShadowBlender();
				}
			}
		}
		return true; // ok
	}

	/**
	 * Main interface, everything starts here
	 */
	public void run() {
		G2Server.debug.println("[" + Thread.currentThread().getName() + "] Thread Start");

		final ThreadMonitor tm = MlanDac.getThreadMonitor();
		// Registers with the thread monitor, which expects a checkIn() on every cycle and a
		// remThread() on exit.
		tm.addThread(new ThreadInfo(1005));
		long now = System.currentTimeMillis();
		long lastime;

		while (!Thread.currentThread().isInterrupted()) {
			tm.checkIn();
			// update all blender thru put tracking arrays
			if (updateTracking()) {
				lastime = System.currentTimeMillis();
				// Each cycle is padded to 60 s from the start of the previous one. A pass taking
				// 2,500 ms sleeps 57,500 ms. A pass longer than 60 s starts the next one at once.
				if (lastime < now + 60000L) {
					try {
						Thread.sleep(now + 60000L - lastime);
					} catch (InterruptedException ie) {
						// Restoring the flag ends the while loop on its next check.
						Thread.currentThread().interrupt();
					}
				}
				now = System.currentTimeMillis();
			} else {
				break; // exit thread
			}

		}
		tm.remThread();

		G2Server.debug.println("[" + Thread.currentThread().getName() + "] Thread Stop");

	} // end of run method
}
