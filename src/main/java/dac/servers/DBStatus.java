/*
 * Runs a background thread, started by the constructor, that repeatedly checks the monitored
 * databases through DataServer and sends one DBStatusEvent per database to the registered
 * listeners. A reachable database yields a green event. An unreachable one is logged to
 * DBStatus.log, shown in an error message box and sent as a red event with its shutdown flag set.
 * shutdown interrupts the thread and waits for it to finish.
 */
package dac.servers;

import dac.awt.MessageBox;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JFrame;

/**
 * Periodically checks whether each database connection is alive and notifies
 * the listeners. A missing database is logged, shown in a message box and
 * reported with a shutdown request.
 *
 */
class DBStatus implements Runnable {
	private static final String LOGFILE = "DBStatus.log";
	private final DataServer dataServer;
	private final ArrayList<DBStatusListener> listeners = new ArrayList<>();
	private Thread thread;

	/**
	 * The Constructor.
	 *
	 * @param dataServer
	 *            : the server whose databases are checked
	 */
	DBStatus(DataServer dataServer) {
		this.dataServer = dataServer;
		thread = new Thread(this, "DBStatus");
		thread.start();
	}

	/**
	 * getTypes methods returns type of connection.
	 *
	 * @return String Array
	 */
	public String[] getTypes() {
		return dataServer.getTypes();
	}

	public void addDBStatusListener(DBStatusListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeDBStatusListener(DBStatusListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public void shutdown() {
		if ((thread != null) && thread.isAlive()) {
			thread.interrupt();
			try {
				thread.join();
			} catch (InterruptedException e) {
				// Just letting the thread stop
			}
			thread = null;
		}
	}

	@Override
	public void run() {
		G2Server.debug.println("[" + Thread.currentThread().getName() + "] Thread Start.");

		final ThreadMonitor threadMonitor = MlanDac.getThreadMonitor();
		final ThreadInfo thr = new ThreadInfo(1004);
		threadMonitor.addThread(thr);

		boolean dbIsUp = false;
		int tries = 0;
		String dbName = "G2";
		String message;
		// Each pass checks indices 0 to 22 except 11, 12, 13 and 22, so 19 databases, with a
		// 3-second sleep after each one.
		checkLoop: while (!Thread.interrupted()) {
			threadMonitor.checkIn();

			for (int dsIndex = 0; dsIndex < 23; dsIndex++) {
				// Skip the ones that are not part of the status panel.
				if ((dsIndex == 11) || (dsIndex == 13)
						|| (dsIndex == 12) || (dsIndex == 22)) {
					continue;
				}

				final DBStatusEvent dbStatusEvent = new DBStatusEvent(this);
				dbStatusEvent.setId(dsIndex);

				// up to three attempts
				while (tries < 3 && !(dbIsUp = dataServer.databaseIsAlive(dsIndex))) {
					tries++;
				}

				// isInterrupted leaves the flag set, so after this break the outer loop's
				// Thread.interrupted() sees it and the thread ends.
				if (Thread.currentThread().isInterrupted()) {
					break;
				}

				tries = 0; // RESET

				if (dbIsUp) {
					dbStatusEvent.setColor(dsIndex, Color.GREEN);
				} else {
					message = dbName + " " + dataServer.getDSName(dsIndex) + " database is missing";
					logToFile(message);
					final MessageBox msgBox = new MessageBox(new JFrame(), "Error", message, "OK");
					msgBox.setVisible(true);
					dbStatusEvent.setMessage(message);
					dbStatusEvent.setColor(dsIndex, Color.RED);
					dbStatusEvent.setShutdown(true);
				}

				final ArrayList<DBStatusListener> snapshot;
				// Listeners are notified from a copy taken under the lock, so adding or removing a
				// listener during notification does not disturb the iteration.
				synchronized (listeners) {
					snapshot = new ArrayList<>(listeners);
				}
				for (final DBStatusListener listener : snapshot) {
					listener.changeLED(dbStatusEvent);
				}

				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					// The exception clears the interrupt flag, so only the labelled break can stop
					// the outer loop.
					break checkLoop;
				}
			}

		}

		threadMonitor.remThread();
		G2Server.debug.println("[" + Thread.currentThread().getName() + "] Thread Stop.");
	}

	private synchronized void logToFile(String message) {
		try {
			File logFile = new File(G2Server.getLogDir(), LOGFILE);
			// G2Server.renameIf2Big runs before the file is opened in append mode; each line
			// starts with the current date.
			G2Server.renameIf2Big(logFile, true);

			FileOutputStream logFOS = new FileOutputStream(logFile, true);
			PrintWriter logPrintWriter = new PrintWriter(logFOS, true);
			logPrintWriter.println(new Date() + ": " + message);
			logPrintWriter.flush();
			logPrintWriter.close();
		} catch (FileNotFoundException e) {
			G2Server.debug.println("(DBStatus:log) Error opening" + LOGFILE + " file.");
			e.printStackTrace(G2Server.debug);
		}
	}

}
