/*
 * Keeps an in-memory list of scheduled report records, ordered by report time and then report id,
 * and generates the reports they describe. The constructor loads every record from database code
 * 19 and starts a worker thread. That thread first catches up enabled schedules up to the current
 * time, then registers a database listener and waits until shutdown. Retrieval events and database
 * changes arrive on other threads, and retrieved, startupCatchUp and databaseActionPerformed
 * change the list only while holding this object's monitor. Each generated period advances
 * lastReportEnd and reportTime in memory, and the record is written back once per catch-up run, or
 * as soon as a generation fails.
 */
package dac.servers;

import com.peldalin.gg.server.reports.ReportGenerator;

import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.SchedReportData;
import dac.data.SchedReportKey;
import dac.remote.SessionId;
import dac.util.ReportScheduleUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Generates scheduled reports when retrieval events arrive.
 */
class ReportServer implements RetrievalTimeListener {

	/**
	 * Pairs a record's key and data. runCatchUp and databaseActionPerformed change these objects
	 * in place, so an item's sort position can go stale until the list is re-sorted or the item is
	 * reinserted.
	 */
	private static final class ReportItem {
		final SchedReportKey key;
		final SchedReportData data;

		ReportItem(SchedReportKey key, SchedReportData data) {
			this.key = key;
			this.data = data;
		}

		/**
		 * Uses Long.signum rather than casting the long difference to int, so large gaps keep
		 * their sign; for example, times 5000 and 2000 give a diff of 3000 and a result of 1.
		 */
		static int compare(ReportItem o1, ReportItem o2) {
			long diff = o1.data.getReportTime() - o2.data.getReportTime();
			if (diff == 0) {
				return o1.key.getReportId().compareTo(o2.key.getReportId());
			}
			return Long.signum(diff);
		}
	}

	private Monitor		monitor;
	private Thread		reportServer;
	private volatile boolean		shutdown			= false;
	/**
	 * Must stay sorted by ReportItem.compare for reinsert's binary search to place items
	 * correctly.
	 */
	private List<ReportItem>		reportList			= new ArrayList<>();
	/**
	 * Holds report ids that were already warned about, so each id gets the configuration message
	 * at most once while this server lives.
	 */
	private final Set<String>       scheduleConfigWarnings = new HashSet<>();

	ReportServer() {

		// Runs on the caller's thread before the worker starts, so the list is filled before
		// startupCatchUp reads it.
		loadRecords();

		reportServer = new Thread(this::serverTask, "Report Server");
		reportServer.start();
	}

	/**
	 * Attach the Monitor to receive RetrievalTimeEvent.
	 */
	void attachMonitor(Monitor monitor) {
		// Kept so serverTask can unregister this listener on exit; if it stays null, nothing is
		// removed.
		this.monitor = monitor;
	}

	private void loadRecords() {

		List<ReportItem> list = new ArrayList<>();

		DataServer dataServer = MlanDac.getDataServer();
		SessionId ID = dataServer.openSession(MlanDac.get().getServerClient(), 19);
		SchedReportKey schedReportKey = new SchedReportKey();
		SchedReportData schedReportData = new SchedReportData();
		// Walks the table with FIRST and then NEXT; a return value of 0 means the shared key and
		// data buffers hold a record.
		int rval = dataServer.clientRequest(ID, 19, DatabaseMethod.FIRST, schedReportKey, schedReportData, false);

		while (rval == 0) {
			ReportScheduleUtil.migrateFromLegacy(schedReportData);
			// Takes copies because the next NEXT request overwrites schedReportKey and
			// schedReportData.
			SchedReportKey key = schedReportKey.copy();
			SchedReportData data = schedReportData.copy();
			// Only a record that sanitizing actually changed is written back here.
			if (ReportScheduleUtil.sanitizeLoadedSchedule(data)) {
				G2Server.out.println("(ReportServer) Repaired schedule record: " + key.getReportId()
						+ " (cleared invalid lastReportEnd / reportTime)");
				persist(key, data);
			}
			warnInvalidScheduleConfig(key, data);
			list.add(new ReportItem(key, data));
			rval = dataServer.clientRequest(ID, 19, DatabaseMethod.NEXT, schedReportKey, schedReportData, false);
		}

		dataServer.closeSession(ID);

		// The list is still in database order at this point; startupCatchUp sorts it before the
		// database listener is added.
		reportList = list;

	}

	/**
	 * Uses a linear scan because the list is ordered by time, not by id; it removes only the first
	 * match and returns null when no match is found.
	 */
	private ReportItem removeReport(String name) {

		for (Iterator<ReportItem> it = reportList.iterator(); it.hasNext();) {
			ReportItem item = it.next();
			if (item.key.getReportId().equals(name)) {
				it.remove();
				return item;
			}
		}

		return null;
	}

	private void reinsert(ReportItem info) {

		// A negative result encodes -(insertion point) - 1, so -3 becomes index 2; if an equal
		// item is found, the new item goes in at that item's index.
		int index = Collections.binarySearch(reportList, info, ReportItem::compare);

		if (index < 0) {
			index = -index - 1;
		}

		reportList.add(index, info);

	}

	private void persist(SchedReportKey key, SchedReportData data) {
		MlanDac.getDataServer().clientRequest(MlanDac.get().getServerClient(), 19,
				DatabaseMethod.WRITE, key, data, false);
	}

	/**
	 * On startup, catch up any schedules that were missed while the DAC was down
	 * (compares lastReportEnd with the current time).
	 */
	private void startupCatchUp() {

		// Captured once, so every item in this pass catches up to the same instant.
		long now = System.currentTimeMillis();
		int[] retrievalMinutesAllPlants = ReportScheduleUtil.loadPlantRetrievalMinutes(
				MlanDac.getDataServer(), MlanDac.get().getServerClient());

		synchronized (this) {
			// The loop walks a copy, so changes to reportList during the pass do not disturb the
			// iteration.
			List<ReportItem> snapshot = new ArrayList<>(reportList);
			for (ReportItem item : snapshot) {
				if (!item.data.isEnabled()) {
					continue;
				}
				// skip records without a plausible last run (before 2000-01-01)
				if (item.data.getLastReportEnd() <= 0 || item.data.getLastReportEnd() < 946684800000L) {
					continue;
				}
				runCatchUp(item, now, "startup", retrievalMinutesAllPlants);
			}
			// The re-sort is needed because runCatchUp may have moved reportTime forward on any
			// item.
			reportList.sort(ReportItem::compare);
		}
	}

	/**
	 * Runs reports whose retrieval time matches the retrieval event. Advances
	 * lastReportEnd in memory per period and persists once.
	 */
	@Override
	public void retrieved(RetrievalTimeEvent e) {

		// Events that arrive after shutdown is set are dropped before any database read happens.
		if (shutdown) {
			return;
		}

		int[] retrievalMinutesAllPlants = ReportScheduleUtil.loadPlantRetrievalMinutes(
				MlanDac.getDataServer(), MlanDac.get().getServerClient());

		synchronized (this) {
			int scheduled = 0;
			List<ReportItem> snapshot = new ArrayList<>(reportList);
			for (ReportItem item : snapshot) {
				if (!ReportScheduleUtil.matchesEvent(item.data, e, retrievalMinutesAllPlants)) {
					// An enabled item that does not match may be misconfigured, so it is reported,
					// at most once per id.
					if (item.data.isEnabled()) {
						warnInvalidScheduleConfig(item.key, item.data);
					}
					continue;
				}
				scheduled++;
				runCatchUp(item, e.getRetrievalTime(), "retrieval", retrievalMinutesAllPlants);
			}
			if (scheduled == 0) {
				G2Server.out.println("(ReportServer) Retrieval at " + new Date(e.getRetrievalTime())
						+ " (minute=" + ReportScheduleUtil.minutesSinceMidnight(e.getRetrievalTime())
						+ "): no scheduled report matched (" + reportList.size() + " configured)");
			}
			reportList.sort(ReportItem::compare);
		}
	}

	/**
	 * Passes 24 as the cap to periodEndsForCatchUp, then generates the returned periods in order.
	 * Each success moves lastReportEnd and reportTime to that period's end. For example, with ends
	 * t1, t2 and t3 where t2 fails, lastReportEnd is t1 when the record is persisted, so t2 is
	 * tried again on a later call.
	 */
	private void runCatchUp(ReportItem item, long reference, String source, int[] retrievalMinutesPerPlot) {

		SchedReportKey key = item.key;
		SchedReportData data = item.data;
		List<Long> periodEnds = ReportScheduleUtil.periodEndsForCatchUp(
				data,
				reference,
				24,
				retrievalMinutesPerPlot);

		if (periodEnds.isEmpty()) {
			// An empty result is logged only for retrieval events, which keeps startup quiet.
			if ("retrieval".equals(source)) {
				G2Server.out.println("(ReportServer) No period to run for " + key.getReportId()
						+ " (retrievalTimeMinutes=" + data.getRetrievalTimeMinutes()
						+ ", lastReportEnd=" + data.getLastReportEnd() + ")");
			}
			return;
		}

		if (periodEnds.size() >= 24) {
			G2Server.err.println("(ReportServer) Catch-up cap (24) reached for report: " + key.getReportId()
					+ " (" + source + ")");
		}

		for (long periodEndMs : periodEnds) {
			G2Server.out.println("(ReportServer) Generating report: " + key.getReportId()
					+ " periodEnd=" + new Date(periodEndMs) + " (" + source + ")");
			if (!ReportGenerator.generateScheduledReport(G2Server.getMessagesLoader(), data, periodEndMs)) {
				G2Server.err.println("(ReportServer) Report failed (no schedule advance): " + key.getReportId());
				persist(key, data);
				return;
			}
			data.setLastReportEnd(periodEndMs);
			data.setReportTime(periodEndMs);
		}

		persist(key, data);
		G2Server.out.println("(ReportServer) Done: " + key.getReportId());
	}

	private void serverTask() {

		G2Server.out.println("Starting Report Server.");

		MlanDac.getThreadMonitor().addThread(new ThreadInfo(1006));

		// Runs before the database listener is added, so only this thread touches the list during
		// the catch-up pass.
		startupCatchUp();

		DataServer dataServer = MlanDac.getDataServer();

		DatabaseActionListener listener = e -> databaseActionPerformed(e.getDatabaseAction());

		/** Add listener for SchedReportData database operation. */
		dataServer.addDatabaseActionListener(listener);

		synchronized (this) {
			while (!shutdown) {
				try {
					MlanDac.getThreadMonitor().checkIn();
					// wait releases the monitor so other threads can act on the list. It returns
					// on notifyAll, on timeout after 60000 ms, or on interrupt; the interrupt is
					// ignored and the loop checks the flag again.
					wait(60000);
				} catch (InterruptedException e) {
				}
			}
		}

		// remove listeners
		if (monitor != null) {
			monitor.removeRetrievalTimeListener(this);
		}

		dataServer.removeDatabaseActionListener(listener);

		reportList.clear();

		MlanDac.getThreadMonitor().remThread();

		G2Server.out.println("Stopping Report Server.");
	}

	void shutdown() {

		// The flag is set before the interrupt and notifyAll, so the woken worker leaves its loop.
		shutdown = true;
		reportServer.interrupt();

		synchronized (this) {
			notifyAll();
		}

		// wait for the thread to exit
		try {
			// Blocks the caller until serverTask finishes; a call made from the worker thread
			// itself would wait forever.
			reportServer.join();
		} catch (InterruptedException e) {
		}

		reportServer = null;
	}

	private void databaseActionPerformed(DatabaseAction action) {
		if (action.getDatabaseCode() != 19) {
			return;
		}
		SchedReportKey key = (SchedReportKey) action.getKey();
		SchedReportData data = (SchedReportData) action.getData();
		// Repairs the action's own data before the lock is taken; unlike loadRecords, a repair is
		// not persisted here.
		ReportScheduleUtil.migrateFromLegacy(data);
		ReportScheduleUtil.sanitizeLoadedSchedule(data);

		synchronized (this) {
			switch (action.getMethod()) {
				case WRITE:
				case ADD:
				case UPDATE: {
					// The item is removed and reinserted because the new reportTime can change its
					// position in the list.
					ReportItem item = removeReport(key.getReportId());
					if (item != null) {
						item.key.copyFrom(key);
						item.data.copyFrom(data);
					} else {
						item = new ReportItem(key.copy(), data.copy());
					}
					reinsert(item);
					break;
				}
				case DELETE: {
					removeReport(key.getReportId());
					break;
				}
				default:
					break;
			}
			warnInvalidScheduleConfig(key, data);
			// Wakes the worker so it checks in again right away.
			notifyAll();
		}
	}

	/**
	 * Warns once per report id for an enabled report whose type is not 1 and whose
	 * retrievalTimeMinutes lies outside 0..1439.
	 */
	private void warnInvalidScheduleConfig(SchedReportKey key, SchedReportData data) {
		if (!data.isEnabled()) {
			return;
		}
		if (data.getReportType() == 1) {
			return;
		}
		if (data.getRetrievalTimeMinutes() >= 0 && data.getRetrievalTimeMinutes() < 1440) {
			return;
		}
		String id = key.getReportId();
		// Set.add returns false for an id that is already present, and ids are never removed, so a
		// schedule that is fixed and then broken again is not reported a second time.
		if (scheduleConfigWarnings.add(id)) {
			G2Server.err.println("(ReportServer) \"" + id
					+ "\" has no retrieval time configured; open Scheduled Reports, "
					+ "select a Retrieval Time, and save.");
		}
	}
}
