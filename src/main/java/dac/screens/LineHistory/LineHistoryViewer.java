/*
 * Internal frame that shows line history records in two linked tables, with line records above and
 * their per-layer rows below. Once setRemoteServer receives a server, a background thread pulls
 * records one at a time. In Live mode those records go straight into both table models, capped at
 * 1000 lines; in Query mode they are only buffered in liveList. Query mode instead shows
 * queryList, which a paged remote query running on a SwingWorker fills. The line model holds
 * whichever list setMode hands it, and the layer model is rebuilt from that same list.
 */
package dac.screens.LineHistory;

import dac.data.DatabaseAction;
import dac.data.LayerHistoryData;
import dac.data.LineHistoryData;
import dac.data.LineHistoryRecord;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import dac.screens.G2Client;
import dac.screens.Screen;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class LineHistoryViewer extends JInternalFrame implements Screen,
		Runnable, ListSelectionListener {

	private static final String THREADNAME = "LineHistoryWatcher";
	private RemoteServer remoteServer;

	/**
	 * Used by the record thread to find out when to stop
	 * watching the server for new records.
	 */
	private volatile boolean shutdown = false;

	/**
	 * The thread used to move records from the data source to the UI
	 */
	private Thread recordThread;

	/**
	 * Whether or not the viewer is in Live or Query mode
	 */
	private volatile boolean live = true;

	/**
	 * List of records populated by the record thread used when in live mode
	 */
	private List<LineHistoryRecord> liveList = new LinkedList<LineHistoryRecord>();

	/**
	 * List of records results from a query
	 */
	private List<LineHistoryRecord> queryList = new LinkedList<LineHistoryRecord>();

	/**
	 * The line table data model
	 */
	private LineTableModel lineTableModel;
	/**
	 * The layer table data model
	 */
	private LayerTableModel layerTableModel;

	private final JTable lineTable;
	private final JTable layerTable;
	private final JScrollPane layerScrollPane;

	/**
	 * After creating the query panel and creating separate tables, this holds
	 * everything together.
	 */
	private final JPanel inner = new JPanel(new BorderLayout(5, 5));

	/**
	 * Panel to be displayed beside the tables when in Query mode
	 */
	private final QueryPanel queryPanel;

	private static final long serialVersionUID = -910769037863362919L;

	public LineHistoryViewer() {
		super("Line History Viewer", true, true, true, true);

		/* The main content */
		JPanel content = new JPanel(new BorderLayout(5, 5));

		/* Setup the top panel */
		content.add(new ControlPanel(this).getUI(), BorderLayout.NORTH);

		/* Line Table */
		lineTableModel = new LineTableModel(liveList);
		lineTable = new JTable(lineTableModel);
		lineTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		lineTable.setDefaultRenderer(LineHistoryData.class, new Renderers.LineHistory());
		lineTable.setDefaultRenderer(Date.class, new Renderers.LogDate());
		lineTable.getSelectionModel().addListSelectionListener(this);
		JScrollPane lineScrollPane = new JScrollPane(lineTable);

		/* Layer Table */
		layerTableModel = new LayerTableModel();
		layerTable = new JTable(layerTableModel);
		layerTable.setDefaultRenderer(LayerHistoryData.class, new Renderers.LayerHistory());
		layerScrollPane = new JScrollPane(layerTable);

		/* Join the Line and Layer tables */
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
				lineScrollPane, layerScrollPane);
		inner.add(split, BorderLayout.CENTER);

		/* Query panel (hidden initially) */
		queryPanel = new QueryPanel(this);

		inner.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
		content.add(inner);
		setContentPane(content);
		split.setDividerLocation(250);

		// Use the current client weight setting as the default units
		Renderers.setUnits(G2Client.get().getWeightUnit());

		// Listen for client weight unit change events
		G2Client.get().addDatabaseListener(this);
	}

	@Override
	public void run() {
		// Loops until shutdown is set or the server returns no record; a RemoteException leaves
		// nextRecord null, which also ends the loop.
		while (!shutdown) {
			LineHistoryRecord nextRecord = null;
			try {
				nextRecord = remoteServer.getLineHistoryRecord(true);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			/* No record means the watcher should stop */
			if (nextRecord == null)
				break;

			final LineHistoryRecord record = nextRecord;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (live) {
						/* Limit to 1000 records */
						if (lineTableModel.getRowCount() >= 1000) {
							// The line model's list is liveList in this mode, so the oldest line is
							// removed from the buffer itself, and its layer rows are dropped by matching
							// its number.
							LineHistoryRecord rec = lineTableModel.removeRow(0);
							layerTableModel.removeRows(rec.lineKey.number);
						}

						/* Add live updates */
						lineTableModel.addRow(record);
						// addRow appends to liveList itself, so the record is stored and shown in one
						// step.
						layerTableModel.addEntry(record);
					} else {
						/* Limit to 1000 records */
						if (liveList.size() >= 1000)
							liveList.remove(0);

						// The tables show queryList here, so the record is only buffered; setMode rebuilds
						// the layer rows from liveList when the viewer returns to Live.
						liveList.add(record);
					}
				}
			});
		}
		System.out.println("LineHistoryWatcher terminated!");
	}

	private void startWatching() {
		// At most one watcher thread is started; shutdown is reset because an earlier stopWatching
		// left it true.
		if (recordThread == null || !recordThread.isAlive()) {
			shutdown = false;
			recordThread = new Thread(this, THREADNAME);
			recordThread.start();
		}
	}

	private void stopWatching() {
		if (recordThread != null && recordThread.isAlive()) {
			// The flag ends the loop, the interrupt is delivered to the thread, and join waits for
			// run to return before the reference is cleared for a later restart.
			shutdown = true;
			recordThread.interrupt();
			try {
				recordThread.join();
			} catch (InterruptedException e) {
			}
			recordThread = null;
		}
	}

	/**
	 * Set the viewer mode to live or query
	 * 
	 * @param mode
	 */
	void setMode(int mode) {
		/* Live */
		if (mode == 0) {
			live = true;
			// The layer model clears and regenerates its rows from every buffered record,
			// including those collected while in Query mode.
			lineTableModel.setData(liveList);
			layerTableModel.setData(liveList);
			inner.remove(queryPanel.getUI());
			validate();
		} else if (mode == 1) {
			live = false;
			lineTableModel.setData(queryList);
			layerTableModel.setData(queryList);
			// The query panel sits on the leading side of the tables; validate lays the frame out
			// again after the panel is added or removed.
			inner.add(queryPanel.getUI(), BorderLayout.BEFORE_LINE_BEGINS);
			validate();
		}
	}
	
	private List<LineHistoryRecord> query(long begin, long end, int limit) {
		System.out.println("Begin: " + new Date(begin));
		System.out.println("End: " + new Date(end));
		List<LineHistoryRecord> results = new ArrayList<LineHistoryRecord>();
		long t0 = System.currentTimeMillis();
		// Pages of up to 100 are requested, each one starting at the timestamp of the previous
		// page's last record; with a limit of 1000 and full pages, the loop stops after ten pages.
		// A null or empty page, including one left null by a RemoteException, ends the loop with
		// what was gathered.
		while (results.size() < limit) {
			List<LineHistoryRecord> page = null;
			try {
				page = remoteServer.queryLineHistory(begin, end, 100);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			if (page == null || page.isEmpty())
				break;
			results.addAll(page);
			begin = page.get(page.size()-1).lineKey.timestamp;
		}
		long t1 = System.currentTimeMillis();
		System.out.println("Query results: " + results.size());
		System.out.println("Query time: " + (t1-t0) + " ms");
		return results;
	}
	
	void execQuery(final long begin, final long end, final int limit) {
		// Does nothing in Live mode. Clearing the line model empties queryList itself, because
		// that is the list setMode gave it.
		if (!live) {
			lineTableModel.clear();
			layerTableModel.clear();
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			new SwingWorker<List<LineHistoryRecord>, Void>() {
				@Override
				protected List<LineHistoryRecord> doInBackground()
						throws Exception {
					return query(begin, end, limit);
				}
				@Override
				protected void done() {
					try {
						// done runs on the event thread, so the models are updated there, and
						// addRows appends the results to queryList.
						List<LineHistoryRecord> records = get();
						lineTableModel.addRows(records);
						layerTableModel.addEntries(records);
					} catch (InterruptedException e) {
						// Intentionally left blank
					} catch (ExecutionException e) {
						e.printStackTrace();
					} finally {
						setCursor(Cursor.getDefaultCursor());
					}
				}
			}.execute();
		}
	}

	@Override
	public void databaseActionPerformed(DatabaseAction action) {
		int code = action.getDatabaseCode();
		// Only update actions with code 10001 on the setup entry with id 4 are handled; that
		// entry's int value becomes the renderer units, and repaint redraws the cells with them.
		if (code == 10001) {
			if (action.getMethod().isUpdate()) {
				SetupKey key = (SetupKey) action.getKey();
				SetupData value = (SetupData) action.getData();
				if (key.getId() == 4) {
					Renderers.setUnits(value.getInt());
					repaint();
				}
			}
		}
	}

	@Override
	public void setRemoteServer(ServerConnection conn) {
		// Reacts only to transitions: the first non-null server starts the watcher, and losing the
		// server stops it before the reference is cleared; repeated calls in the same state do
		// nothing.
		if (remoteServer == null && conn.server != null) {
			remoteServer = conn.server;
			startWatching();
		} else if (remoteServer != null && conn.server == null) {
			stopWatching();
			remoteServer = null;
		}
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		ListSelectionModel lsm = (ListSelectionModel) e.getSource();
		if (!lsm.isSelectionEmpty()) {
			int minIndex = lsm.getMinSelectionIndex();
			int maxIndex = lsm.getMaxSelectionIndex();
			for (int i = minIndex; i <= maxIndex; i++) {
				if (lsm.isSelectedIndex(i)) {
					LineHistoryRecord rec = lineTableModel.get(i);
					// A line's layer rows form one contiguous block, so the first match plus
					// numLayers gives the range; a line with 4 layers found at row 10 selects rows
					// 10 to 13.
					int row = layerTableModel.find(rec.lineKey.number);
					layerTable.setRowSelectionInterval(row, row+rec.lineData.numLayers-1);
					// The rectangle spans the first two rows of the block so that the start of the
					// group scrolls into view.
					Rectangle rect = layerTable.getCellRect(row, 0, false);
					rect.add(layerTable.getCellRect(row+1, 0, false));
					layerTable.scrollRectToVisible(rect);
				}
			}
		}
	}
}
