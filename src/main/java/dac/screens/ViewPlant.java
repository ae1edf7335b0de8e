/*
 * Shows a plant-wide summary in three Swing tables (one row per non-disabled blender, one per
 * production line and one per material code) plus a refresh button. setRemoteServer builds the
 * tables through initTables, which loads every blender and passes each to addBlender. Later
 * database events flow through databaseActionPerformed, which adds, removes, rebuilds or
 * incrementally updates rows. The tAndP array, indexed by blender id, links each shown blender to
 * its rows in the three tables and keeps the tag totals its usage is measured against. Line and
 * material cells are AggregateCell objects that sum per-blender shares, so one blender can change
 * or leave without recomputing the others; the recompute paths hold mTableModelLock while they
 * edit the tables.
 */
package dac.screens;

import com.peldalin.gg.common.DeviceState;
import com.peldalin.gg.common.MaterialType;

import dac.G2Prefs;
import dac.awt.CellRenderer;
import dac.awt.DACCell;
import dac.awt.DACDollarCell;
import dac.awt.NoEditTableModel;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.G2Record;
import dac.data.GeneralMaterialData;
import dac.data.GeneralMaterialKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.ShadowBlender;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteGetSettings;
import dac.remote.RemoteGetTotals;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import dac.util.Util;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.JTableHeader;

public class ViewPlant extends JInternalFrame implements Screen, MouseListener {
	private static final long serialVersionUID = 6821433237349435072L;
	/**
	 * Column indices of the blender table; they must match the order of the values getBRow puts
	 * into each new row, and BCOL_THRUPUT onward are the right-aligned numeric columns.
	 */
	private static final int BTAB_COLS = 12;
	private static final int BCOL_ID = 0;
	private static final int BCOL_STATE = 1;
	private static final int BCOL_ALARM = 2;
	private static final int BCOL_DESC = 3;
	private static final int BCOL_RECIPE = 4;
	private static final int BCOL_TIME_PERIOD = 5;
	private static final int BCOL_OPERATOR = 6;
	private static final int BCOL_WORK_ORDER = 7;
	private static final int BCOL_LINE = 8;
	private static final int BCOL_THRUPUT = 9;
	private static final int BCOL_THRUPUT_HOUR = 10;
	private static final int BCOL_TOTAL_USAGE = 11;
	/**
	 * Full column counts of the line and material tables; initTables adds fewer columns when cost
	 * tracking is off (4 and 3), and none to the line table when lines are not used.
	 */
	private static final int LTAB_COLS = 5;
	private static final int MTAB_COLS = 5;
	/**
	 * Cell text is plain and header and state text bold, all at 14 points; the narrow column
	 * widths are measured with these same fonts.
	 */
	private static final java.awt.Font PLANT_TABLE_FONT = new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 14);
	private static final java.awt.Font PLANT_STATE_FONT = new java.awt.Font("SansSerif", java.awt.Font.BOLD, 14);
	private static final java.awt.Font PLANT_HEADER_FONT = new java.awt.Font("SansSerif", java.awt.Font.BOLD, 14);
	/**
	 * Backgrounds of the state badge: green for ONLINE and a crimson for any other text.
	 */
	private static final java.awt.Color STATE_ONLINE = java.awt.Color.GREEN;
	private static final java.awt.Color STATE_OFFLINE = java.awt.Color.decode("#DC143C");

	// scaling factor for dollar totals
	public static final double FACTOR =0.0001;
	/**
	 * Sentinel for an unset row pointer or tag total; getSteadyRate also returns it, which
	 * addBlender and updateBlender treat as a rate to mark yellow instead of use.
	 */
	private static final int ABSENT = -1;
	/**
	 * Set only while holding mTableModelLock in addBlender and updateBlender, to remember that the
	 * steady-rate cell must turn yellow once the row is filled.
	 */
	private boolean colorRow;
	/**
	 * Weight unit code last passed to getMultiplier; every DACCell is built with it and the
	 * weight-unit handler pushes a new one into existing cells.
	 */
	private int wtUnit;
	/**
	 * Raw totals times this give the selected weight unit; AggregateCell.toString reads it on
	 * every render, so after a unit change the aggregate cells only need a data-changed event.
	 */
	protected double multiplier;

	private RemoteClientId clientId;
	private RemoteServer remoteServer;
	/**
	 * Localized unit abbreviation placed into the weight column headers.
	 */
	private String selectedUnit;

	// Plant blender table
	private javax.swing.JTable bTable;
	// Line table
	private javax.swing.JTable lTable;

	// Material usage table
	private javax.swing.JTable mTable;
	private NoEditTableModel bTableModel;
	private NoEditTableModel lTableModel;
	private NoEditTableModel mTableModel;

	/**
	 * Blender-table renderer that paints the State column as a coloured badge and adds a tooltip
	 * to text that does not fit its column.
	 */
	private class PlantBCellRenderer extends CellRenderer {
		PlantBCellRenderer(final int rows) {
			super(rows);
			setCellFont(PLANT_TABLE_FONT);
		}

		@Override
		public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			final java.awt.Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
					column);

			// Selected cells keep the selection colours, and only a JLabel can be restyled; any
			// text other than ONLINE, including an empty value, gets the offline colour.
			if (!isSelected && column == BCOL_STATE && comp instanceof JLabel) {
				final JLabel label = (JLabel) comp;
				final String s = (value != null) ? value.toString() : "";
				label.setBackground("ONLINE".equals(s) ? STATE_ONLINE : STATE_OFFLINE);
				label.setForeground(java.awt.Color.WHITE);
				label.setFont(PLANT_STATE_FONT);
				label.setText(s);
			}

			// Runs for every column after the state styling, so the width test for a state cell
			// measures the bold state font.
			if (comp instanceof JLabel) {
				ViewPlant.setTruncatedCellTooltip((JLabel) comp, table, column);
			}

			return comp;
		}

	};

	/**
	 * Renderer for the line and material tables: base styling plus the same cut-off-text tooltip.
	 */
	private class PlantTableCellRenderer extends CellRenderer {
		PlantTableCellRenderer(final int rows) {
			super(rows);
			setCellFont(PLANT_TABLE_FONT);
		}

		@Override
		public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			final java.awt.Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
					column);
			if (comp instanceof JLabel) {
				ViewPlant.setTruncatedCellTooltip((JLabel) comp, table, column);
			}
			return comp;
		}
	};

	// convenience classes for aggregating usage
	private class CellContribution {
		/**
		 * Blender id that owns this share; AggregateCell finds entries by comparing this field.
		 */
		public final short id;
		private long value;

		CellContribution(final short id, final long value) {
			this.id = id;
			this.value = value;
		}

		public long getValue() {
			return this.value;
		}

		public void setValue(final long value) {
			this.value = value;
		}

		/**
		 * Two contributions are equal when their values match, whatever their ids; AggregateCell's
		 * own lookups compare ids directly instead.
		 */
		public boolean equals(Object o) {
			if (o instanceof CellContribution && ((CellContribution)o).getValue() == this.value) {
				return true;
			}
			return false;
		}
	};

	/**
	 * Table cell holding one share per blender and displaying their sum, either as weight through
	 * the current multiplier or as money through FACTOR.
	 */
	private class AggregateCell {
		private NumberFormat nf;
		private java.util.ArrayList<CellContribution> contributors;
		private boolean dollars;
		/**
		 * digits fixes both minimum and maximum fraction digits, so 1 shows 2.5 as 2.5 and 2 shows
		 * it as 2.50; the English locale gives a dot for decimals and commas for grouping.
		 */
		AggregateCell(int digits, boolean doll) {
			contributors = new java.util.ArrayList<CellContribution>();
			nf = NumberFormat.getInstance(java.util.Locale.ENGLISH);
			nf.setMinimumFractionDigits(digits);
			nf.setMaximumFractionDigits(digits);
			dollars = doll;
		}

		AggregateCell(int digits) {
			this(digits,false);
		}

		int getContributorsCount() {
			return contributors.size();
		}

		/**
		 * Summed on every call rather than cached, so it reflects each setContrib and
		 * removeContributor made so far.
		 */
		public long getTotal() {
			long total = 0;
			for (CellContribution c : contributors) {
				total += c.getValue();
			}
			return total;
		}

		// index of the contributor, -1 if absent, -2 if listed more than once
		private int search(short id) {
			// Scans the whole list so that duplicates are counted; with exactly one match its
			// index is returned.
			int index = ViewPlant.ABSENT;
			int quantity = 0;
			for (int i=0; i < contributors.size(); i++) {
				if (contributors.get(i).id == id) {
					quantity++;
					index = i;
				}
			}

			if (quantity > 1) {
				index = -2;
			} else if (quantity == 0) {
				index = -1;
			}
			return index;
		}

		/**
		 * Returns the stored share, or the negative search code when the id is absent or listed
		 * more than once.
		 */
		public long getContribution(short id) {
			int index = search(id);
			if (index < 0) {
				return index;
			} else {
				return contributors.get(index).getValue();
			}
		}

		/**
		 * A negative search result adds a new entry; otherwise the existing entry is overwritten,
		 * so repeated calls for one blender replace its share rather than adding to it.
		 */
		void setContrib(short id, long amount) {
			int index = search(id);
			if (index < 0) {
				contributors.add(new CellContribution(id, amount));
			} else {
				contributors.get(index).setValue(amount);
			}
		}

		/**
		 * Removes only a single matching entry; an absent id leaves the list as it is.
		 */
		void removeContributor(short id) {
			int index = search(id);
			if (index >= 0) {
				contributors.remove(index);
			}
		}

		/**
		 * Dollar cells scale by FACTOR twice, 1e-8: a total of 123,456,789 gives 1.23456789, shown
		 * as 1.23 with two digits. Weight cells use multiplier, so 25,000 raw units in kilograms
		 * (0.0001) show as 2.5.
		 */
		public String toString() {
			final long total = getTotal();
			final double mass;
			if (dollars) {
				mass = total * FACTOR * FACTOR;
			}
			else {
				mass = multiplier * total;
			}
			return nf.format(mass);
		}
	};

	// Mapping from a blender to the tables mentioned above
	private class TotalsAndPointers {

		// enabled = true means normal row
		// enabled = false means blank row
		public boolean enabled = true;
		// blender table row pointer
		int bRow = ABSENT;
		// line table row pointer
		int lRow = ABSENT;
		// usage table row pointers
		final int mRow[] = new int[12];
		// current totals
		final long changeTagTotal[] = new long[12];
		/**
		 * Per material slot, the log and change tag totals read from the blender record when
		 * contributions were last built; a slot's usage is the server total minus the log total
		 * plus the change total.
		 */
		final long logTagTotal[] = new long[12];
		{
			// Instance initializer: all 12 slots start ABSENT, so loops that test mRow skip any
			// slot never given a material row.
			for  (int i = 0; i < mRow.length; i++) {
				mRow[i] = ABSENT;
				changeTagTotal[i] = ABSENT;
				logTagTotal[i] = ABSENT;
			}
		}
	};

	/**
	 * Held by addBlender, updateBlender, updateSRateStuff and updateUsageStuff so their reads and
	 * writes of the tables and colorRow do not interleave with one another.
	 */
	private final Object mTableModelLock = new Object();

	private JScrollPane bScrollPane;
	private JScrollPane lScrollPane;
	private JScrollPane mScrollPane;
	private PlantBCellRenderer bCellRenderer;
	private CellRenderer lCellRenderer;
	private CellRenderer mCellRenderer;
	private String bColumnNames[];
	private String lColumnNames[];
	private String mColumnNames[];
	private JButton refreshButton;
	private G2Client mlanClient;

	/**
	 * Indexed directly by blender id, so ids must lie in 0 to 255; a null entry means the blender
	 * has no row in the blender table.
	 */
	private final TotalsAndPointers tAndP[] =
			new TotalsAndPointers[256];
	/**
	 * Whether cost columns exist; getAIMSState sets it before initTables, which sizes the line and
	 * material tables from it.
	 */
	private  boolean aims = false;

	/**
	 * Only lays out the refresh button and registers for database events; the three tables appear
	 * once setRemoteServer calls initTables.
	 */
	ViewPlant(final String title) {
		// must call the base constructor
		super(title, true, // resizable
				true, // closable
				true, // maximizable
				true); // iconifiable
		mlanClient = G2Client.get();
		// Sets wtUnit, multiplier and selectedUnit before any header or cell needs them.
		getMultiplier(G2Client.get().getWeightUnit());
		// Reads the background and foreground colours for the two setup ids that
		// databaseActionPerformed later watches to recolour the pane.
		java.awt.Color temp[] = G2Client.get().getColors(new int[]{
				2000046, 2000053}, new int[]{
				SetupData.PLANT_BG, SetupData.PLANT_FG});
		this.getContentPane().setBackground(temp[0]);
		this.getContentPane().setForeground(temp[1]);

		GridBagLayout gbl = new GridBagLayout();
		this.getContentPane().setLayout(gbl);


		refreshButton = new JButton(getMsg("Refresh"));
		refreshButton.setFont(G2Prefs.BUTTON_FONT);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.SOUTHWEST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weighty = 0;
		// Grid row 3, below the blender, line and material tables that initTables puts in rows 0
		// to 2.
		gbc.gridy = 3;
		gbc.insets = new java.awt.Insets(10, 10, 10, 10);
		this.getContentPane().add(refreshButton, gbc);
		// Registered as a mouse listener, so the click is handled in mouseReleased together with
		// the table clicks.
		refreshButton.addMouseListener(this);

		// Subscribes to the events handled by databaseActionPerformed.
		G2Client.get().addDatabaseListener(this);
	}

	/**
	 * Adds or re-enables the blender's row and, when it is on line with a recipe, fills its rates
	 * and records its shares in the material and line tables. Settings, steady rate, totals and
	 * prices come from the server; a RemoteException stops the fill part-way and is only printed.
	 */
	private void addBlender(final short id, final BlenderData blender) {

		// if blender is disabled, don't add it
		if (blender.getState() == DeviceState.DISABLED) {
			return;
		}

		synchronized (mTableModelLock) {

			long matThruput[] = new long[12];

			long newRow[];
			long steadyRate = 0;

			MaterialType matTypes[];
			short settings[];

			long tempTotal;

			colorRow = false;

			try {

				// Must run first: it creates tAndP[id], which every later step dereferences.
				getBRow(id, blender);

				// Done before the on-line check so an offline or recipe-less blender still shows
				// its current state, elapsed time and alarm.
				refreshBlenderDynamicColumns(id, blender);

				String curRecipe = blender.getTagValue(1).trim();
				// An offline blender or one with a blank recipe keeps its row but shows zero rates
				// and contributes nothing to the other tables.
				if (blender.getState() != DeviceState.ON_LINE || curRecipe.isEmpty()) {
					clearBlenderLiveData(id);
					return;
				}


				// Prefers the server's hopper types and settings; when the server reports failure,
				// all 12 slots take the blender record's own values.
				RemoteGetSettings temp = remoteServer.remoteGetSettings(id);
				if (temp.result) {
					matTypes = temp.types;
					settings = temp.settings;
				} else {
					matTypes = new MaterialType[12];
					settings = new short[12];
					for (int i=0; i < 12; i++) {
						matTypes[i] = blender.getMatType(i);
						settings[i] = blender.getMatSetting(i);
					}
				}
				final int[] xt = remoteServer.getXtCache(id);

				// we need to see if the steady rate is valid
				tempTotal = remoteServer.getSteadyRate(id);
				// An ABSENT steady rate leaves steadyRate and every matThruput entry at zero and
				// marks the rate cell for yellow at the end.
				if (tempTotal == ABSENT) { // color the rate cell
					colorRow = true;
				} else {
					steadyRate = tempTotal;

					Util.calcMatTP(steadyRate, matTypes, settings, xt,
							matThruput);
				}

				RemoteGetTotals remoteTotals =
						remoteServer.remoteGetTotals(id);
				// On failure the totals become zero, so each slot's usage reduces to its change
				// tag total minus its log tag total.
				if (remoteTotals.result) {
					newRow = remoteTotals.totals;
				} else {
					System.err.println("(ViewPlant:addBlender: Failed to add blender " +id);
					newRow = new long[12];
				}

				// Reused to hold the calculated throughput shown in the past-hour column.
				tempTotal = remoteServer.getCalculatedThruput(id);

				// Insert data
				long tCost = 0;
				long tUse = 0;

				for (int i = 0; i < 12; i++) {

					String matCode = blender.getMatCode(i).trim();

					// Blank slots are skipped before any price lookup.
					if (matCode.length() == 0) {
						continue;
					}

					double cost = 0;
					GeneralMaterialKey key = new GeneralMaterialKey(matCode);
					GeneralMaterialData value = new GeneralMaterialData();

					// A failed price lookup leaves cost at 0, so that material adds nothing to the
					// cost totals.
					RemoteRecord materialRecord = remoteServer.remoteRequest(clientId,
							2, DatabaseMethod.GET,
							key, value);
					if (materialRecord.result == 0) {
						cost =	((GeneralMaterialData) materialRecord.data)
								.getNormalOrderQtyPrice();
					}


					if (matTypes[i] == MaterialType.OFF) {
						continue;
					}

					// Finds or creates the material row and stores it per slot, so later updates
					// and removals reach it without searching.
					int matRow = getMRow(matCode);

					tAndP[id].mRow[i] = matRow;

					tAndP[id].changeTagTotal[i] = blender
							.getChangeTagTotal(1, i);
					tAndP[id].logTagTotal[i] = blender
							.getLogTagTotal(1, i);

					// calculate usage
					long usage = newRow[i] - tAndP[id].logTagTotal[i] + tAndP[id].changeTagTotal[i];

					// Example: a server total of 5,000, log tag total 1,200 and change tag total
					// 300 give usage 4,100. Column 1 sums usage and column 2 throughput over all
					// blenders using this material; setContrib replaces this blender's earlier
					// share.
					AggregateCell acUse = (AggregateCell)mTableModel.getValueAt(matRow, 1);
					acUse.setContrib(id, usage);

					AggregateCell acThr = (AggregateCell)mTableModel.getValueAt(matRow, 2);
					acThr.setContrib(id, matThruput[i]);

					if (aims) {
						// The dollar cells are rebuilt from the new aggregate totals at this
						// material's current price.
						mTableModel.setValueAt(
								new DACDollarCell(acUse.getTotal(), cost), matRow, 3);

						mTableModel.setValueAt(
								new DACDollarCell(acThr.getTotal(), cost), matRow, 4);
					}

					tUse += usage;
					// The compound assignment narrows the double product back to long, dropping
					// any fraction.
					tCost += cost * usage;

				}

				mTable.repaint();

				// now we have all the information, fill in final
				// piece of puzzle
				int bRow = tAndP[id].bRow;
				// Each DACCell is given wtUnit, which the weight-unit handler later updates in
				// place.
				bTableModel.setValueAt(new DACCell(steadyRate,wtUnit),bRow,BCOL_THRUPUT);
				bTableModel.setValueAt(new DACCell(tempTotal,wtUnit),bRow,BCOL_THRUPUT_HOUR);
				bTableModel.setValueAt(new DACCell(tUse,wtUnit),bRow,BCOL_TOTAL_USAGE);

				refreshBlenderDynamicColumns(id, blender);

				// place line information in
				if (!bTableModel.getValueAt(bRow, BCOL_LINE).equals("")) {
					// Only a blender with a nonblank line joins the line table; the line's
					// throughput column sums steady rates and, with cost columns, its cost column
					// sums each blender's total cost.
					tAndP[id].lRow = getLRow(
							(String) bTableModel.getValueAt(bRow, BCOL_LINE), blender);
					((AggregateCell) lTableModel.getValueAt(tAndP[id].lRow, 3)).setContrib(id, steadyRate);
					if (aims) {
						((AggregateCell) lTableModel.getValueAt(tAndP[id].lRow, 4)).setContrib(id, tCost);
					}
					lTable.repaint();
				}

				// Applied after the row is filled, so the yellow lands on this blender's current
				// steady-rate cell.
				if (colorRow) {
					bCellRenderer.setCellColor(BCOL_THRUPUT,bRow, java.awt.Color.YELLOW);
				}
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
		}
		return;
	}

	private void bTable_Clicked(final java.awt.event.MouseEvent event) {
		// Uses the click point rather than the selection; a click below the last row gives -1 and
		// is ignored.
		int sel = bTable.rowAtPoint(event.getPoint());
		int col = bTable.columnAtPoint(event.getPoint());

		if (sel < 0) {
			return;
		}

		switch (col) {
		case BCOL_ID:
			// first see if view blender is open
			G2Client.get().actionPerformed(new ActionEvent(this, 0,
					"wsb"));
			// The ID cell holds String.valueOf(id), as getBRow built it; clicks in any other
			// column do nothing.
			String temp = bTableModel.getValueAt(sel, BCOL_ID).toString();
			G2Client.get().getViewBlenderScreen().jumpFromViewPlant(temp);
			break;
		default:
			break;
		}
	}

	/**
	 * Dispatches on the database code: 0 for blender records, 7 and 10001 for setup records, 123
	 * for live shadow blender data and 2 for material prices; other codes are ignored.
	 */
	@Override
	public final void databaseActionPerformed(final DatabaseAction action) {

		// check for blenders
		if (action.getDatabaseCode() == 0) {

			// The blender id indexes tAndP directly.
			BlenderKey key = (BlenderKey)action.getKey();
			BlenderData blender = (BlenderData) action.getData();
			final short id = key.getId();

			// field cases
			switch (action.getMethod()) {

			// delete case
			case DELETE:
				// only remove blenders that are shown
				if (tAndP[id] != null) {
					removeBlenderRow(id);
				}
				break;

			case WRITE:
				// Writing a disabled blender removes its row if it has one.
				if (blender.getState() ==	DeviceState.DISABLED) {

					if (tAndP[id] == null) {
						return;
					}

					removeBlenderRow(id);
					return;
				}

				// blender not shown yet
				if (tAndP[id] == null) {
					// A newly seen blender takes the full addBlender path.
					addBlender(id, blender);
					break;
				}

				// Compared before syncStaticBlenderData overwrites the recipe cell; reversing the
				// two calls would make every recipe change look unchanged.
				final boolean recipeChanged = !blender.getTagValue(1).trim()
						.equals(bTableModel.getValueAt(tAndP[id].bRow, BCOL_RECIPE));
				// Also marks the entry enabled and refreshes state, description, time period,
				// operator, work order, line and alarm.
				syncStaticBlenderData(id, blender);

				{
					String temp = blender.getTagValue(1).trim();
					// Same on-line and nonblank-recipe rule as addBlender.
					if (blender.getState() == DeviceState.ON_LINE
							&& temp.length() != 0) {

						int bRow = tAndP[id].bRow;

						temp = blender.getTagValue(2).trim();
						if (!temp.equals(bTableModel.getValueAt(bRow,
								BCOL_OPERATOR))) {
							bTableModel.setValueAt(temp, bRow, BCOL_OPERATOR);
						}

						temp = blender.getTagValue(3).trim();
						if (!temp.equals(bTableModel.getValueAt(bRow,
								BCOL_WORK_ORDER))) {
							bTableModel.setValueAt(temp, bRow, BCOL_WORK_ORDER);
						}

						temp = blender.getTagValue(5).trim();
						if (!temp.equals(bTableModel.getValueAt(bRow, BCOL_LINE))) {
							bTableModel.setValueAt(temp,
									bRow, BCOL_LINE);
						}

						temp = blender.getTagValue(1).trim();
						// Contributions are rebuilt only when the recipe or a slot's material
						// changed; otherwise live values arrive through shadow updates.
						if (recipeChanged
								|| materialsChanged(id, blender)) {
							updateBlender(id, blender);
						}
					} else {
						// don't display data if blender is offline or invalid recipe
						clearBlenderLiveData(id);
					}
				}
				break;

			default:
				break;
			}
		} else if (action.getDatabaseCode() == 7) {

			// Only update methods are acted on.
			if (action.getMethod().isUpdate()) {

				SetupData vData = (SetupData) action.getData();
				SetupKey vKey = (SetupKey) action.getKey();

				// This is the same setup id that getAIMSState reads. The cost columns exist only
				// as initTables built them, so a change rebuilds the tables as setRemoteServer does.
				if (15 == vKey.getId() && aims != vData.getB()) {
					// Rebuilding through setRemoteServer re-reads the flag with getAIMSState, so
					// aims is not assigned here.
					setRemoteServer(new ServerConnection(remoteServer, clientId));
				}
			}
		} else if (action.getDatabaseCode() == 10001) {

			if (action.getMethod().isUpdate()) {

				SetupData vData = (SetupData) action.getData();
				SetupKey vKey = (SetupKey) action.getKey();

				final int id = vKey.getId();
				if (4 == id) { // update weight unit
					// getMultiplier sets wtUnit, multiplier and selectedUnit, which the headers
					// and cells below depend on, so it must come first.
					getMultiplier(vData.getInt());

					updateColumnNames();

					// update factored columns
					for (int i = 0; i < bTableModel.getRowCount(); i++) {
						((DACCell)(bTableModel.getValueAt(i,BCOL_THRUPUT))).setWeightUnits(wtUnit);
						((DACCell)(bTableModel.getValueAt(i,BCOL_THRUPUT_HOUR))).setWeightUnits(wtUnit);
						((DACCell)(bTableModel.getValueAt(i,BCOL_TOTAL_USAGE))).setWeightUnits(wtUnit);
					}
					// Aggregate cells read multiplier when rendered, so a data-changed event is
					// enough for the line and material tables.
					lTableModel.fireTableDataChanged();
					mTableModel.fireTableDataChanged();
				}
				else if (18 == id) { // cost unit changed
					// Only the header texts change; updateColumnNames applies as many names as
					// each table has columns, so tables without cost columns stay as they are.
					final String costUnit = vData.getS();

					// update dollar names
					lColumnNames[4] = getMsg("Cost")+" ("+costUnit+")";
					mColumnNames[3] = getMsg("Cost")+" ("+costUnit+")";
					mColumnNames[4] = getMsg("Cost")+" ("+costUnit+")"+getMsg("/hr");
					updateColumnNames();
				}
				else if (2000046 == id) {
					// These two ids are the ones the constructor read the pane colours from.
					getContentPane().setBackground(new java.awt.Color(vData.getInt()));
				}
				else if (2000053 == id) {
					getContentPane().setForeground(new java.awt.Color(vData.getInt()));
				}
			}
		}

		else if (action.getDatabaseCode() == 123) {

			// Live values for a shown blender: steady rate, past-hour throughput, alarm and
			// totals.
			final ShadowBlender data = (ShadowBlender) action.getData();
			final short id = data.getId();

			// bTable stays null until initTables runs; unseen or disabled blenders are ignored.
			if (bTable == null || tAndP[id] == null || tAndP[ id ].enabled == false) { // blender is disabled or not seen
				return;
			}

			String curRecipe = (String) bTableModel.getValueAt(tAndP[id].bRow, BCOL_RECIPE);
			// A blank recipe cell means the row's live data were cleared, so nothing is written.
			if (curRecipe.trim().equals("")) { // don't change values if offline or invalid recipe
				return;
			}

			long temp = data.getSteadyRate();

			// steady state rate changed
			if (temp != ((DACCell)(bTableModel.getValueAt(tAndP[id].bRow, BCOL_THRUPUT))).getValue()) {
				// Material and line throughputs are recomputed only when the steady rate differs
				// from the one shown.
				updateSRateStuff(id, temp, data);
			}

			temp = data.getCalculatedThruput();
			bTableModel.setValueAt(new DACCell(temp,wtUnit),tAndP[id].bRow,BCOL_THRUPUT_HOUR);
			updateBlenderAlarmStatus(id, data.getAlarm());

			// Usage is recomputed on every shadow update from its totals and the stored tag
			// totals.
			updateUsageStuff(id, data.getTotals());

			bTable.repaint();
		}

		else if (action.getDatabaseCode() == 2) { // update price data
			GeneralMaterialKey key = (GeneralMaterialKey) action.getKey();
			GeneralMaterialData data = (GeneralMaterialData) action.getData();
			String code = key.getCode().trim();
			double price = data.getNormalOrderQtyPrice();

			for (int i = 0; i < mTableModel.getRowCount(); i++) {
				// Only with cost columns; getMRow reuses rows by code, so each material code has
				// at most one row.
				if (aims && code.equals(mTableModel.getValueAt(i, 0))) { // need to update table price
					// update price cells
					DACDollarCell temp = (DACDollarCell) mTableModel.getValueAt(i, 3);
					// Both dollar cells of the row take the new unit price, changed in place.
					if (temp.getUnitCost() != price) {
						temp.setUnitCost(price);
						temp = (DACDollarCell) mTableModel.getValueAt(i, 4);
						temp.setUnitCost(price);
					}
				}
			}
		}

		return;
	}

	/**
	 * Withdraws one blender from every material and line aggregate and resets its pointers; rows
	 * left without contributors are greyed out but kept for reuse.
	 */
	private void removeBlenderContributions(final short id) {
		for (int i = 0; i < 12; i++) {
			int row = tAndP[id].mRow[i];
			if (row == ABSENT) {
				continue;
			}
			AggregateCell ac = (AggregateCell)mTableModel.getValueAt(row, 1);
			ac.removeContributor(id);
			ac = (AggregateCell)mTableModel.getValueAt(row, 2);
			ac.removeContributor(id);
			// disableMRow reads tAndP[id].mRow[i], so it must run before that slot is reset below.
			if (((AggregateCell)mTableModel.getValueAt(row, 1)).getContributorsCount() == 0) {
				disableMRow(id, i);
			}
			tAndP[id].mRow[i] = ABSENT;
		}
		mTable.repaint();

		int row = tAndP[id].lRow;
		if (row != ABSENT) {
			((AggregateCell)lTableModel.getValueAt(row, 3)).setContrib(id, 0);
			if (aims) ((AggregateCell)lTableModel.getValueAt(row, 4)).setContrib(id, 0);
			// Line shares are zeroed rather than removed, so the contributor count never drops; a
			// zero total decides instead, which also greys a line whose remaining blenders all
			// contribute 0.
			if (((AggregateCell)lTableModel.getValueAt(row, 3)).getTotal() == 0) {
				disableLRow(id);
			}
			tAndP[id].lRow = ABSENT;
		}
	}

	/**
	 * Deletes the blender's row outright, unlike clearBlenderLiveData, and shifts the pointers of
	 * blenders below it. Example: removing row 2 of five turns pointers 3 and 4 into 2 and 3.
	 */
	private void removeBlenderRow(final short id) {

		if (tAndP[id] == null) {
			return;
		}
		// Contributions go first because they use tAndP[id], which is nulled below.
		removeBlenderContributions(id);
		final int bRow = tAndP[id].bRow;
		bTableModel.removeRow(bRow);
		tAndP[id] = null;

		// rows after the removed row move up by one
		for (int j = 0; j < 256; j++) {
			if (tAndP[j] != null && tAndP[j].bRow > bRow)
				tAndP[j].bRow--;
		}
	}

	/**
	 * Rewrites the static columns and alarm from the record without touching rates or
	 * contributions.
	 */
	private void syncStaticBlenderData(final short id, final BlenderData data) {
		int bRow = tAndP[id].bRow;
		bCellRenderer.setRowColor(bRow, java.awt.Color.WHITE);
		tAndP[id].enabled = true;
		bTableModel.setValueAt(stateText(data.getState()), bRow, BCOL_STATE);
		bTableModel.setValueAt(data.getDesc().trim(), bRow, BCOL_DESC);
		bTableModel.setValueAt(data.getTagValue(1).trim(), bRow, BCOL_RECIPE);
		bTableModel.setValueAt(recipeTimePeriod(data), bRow, BCOL_TIME_PERIOD);
		bTableModel.setValueAt(data.getTagValue(2).trim(), bRow, BCOL_OPERATOR);
		bTableModel.setValueAt(data.getTagValue(3).trim(), bRow, BCOL_WORK_ORDER);
		bTableModel.setValueAt(data.getTagValue(5).trim(), bRow, BCOL_LINE);
		updateBlenderAlarmStatus(id, fetchBlenderAlarm(id));
	}

	/**
	 * Zeroes the three rate columns, clears any yellow mark and withdraws the blender's shares,
	 * keeping its row.
	 */
	private void clearBlenderLiveData(final short id) {
		if (tAndP[id] == null) {
			return;
		}
		int bRow = tAndP[id].bRow;
		bTableModel.setValueAt(new DACCell(0L,wtUnit), bRow, BCOL_THRUPUT);
		bTableModel.setValueAt(new DACCell(0L,wtUnit), bRow, BCOL_THRUPUT_HOUR);
		bTableModel.setValueAt(new DACCell(0L,wtUnit), bRow, BCOL_TOTAL_USAGE);
		bCellRenderer.setCellColor(BCOL_THRUPUT, bRow, java.awt.Color.WHITE);
		removeBlenderContributions(id);
	}

	/**
	 * Greys a line row and blanks its recipe and operator; that blank recipe cell is what getLRow
	 * checks to re-enable the row, with fresh aggregates that start with no contributors.
	 */
	private void disableLRow(final short id) {
		final int row = tAndP[id].lRow;
		lTableModel.setValueAt("", row, 1);
		lTableModel.setValueAt("", row, 2);
		lTableModel.setValueAt(new AggregateCell(1), row, 3);
		// The cost cell is replaced only when cost columns exist.
		if (aims) lTableModel.setValueAt(new AggregateCell(2,true), row, 4);
		lCellRenderer.setRowColor(row, java.awt.Color.GRAY);
		tAndP[id].lRow = ABSENT;
	}

	/*
	 * True when a slot's material code differs from the material row it feeds. A download can
	 * post the new recipe name before the new material codes, in a later write.
	 */
	private boolean materialsChanged(final short id, final BlenderData blender) {
		// A slot without a row counts as changed when it now has a code and is not OFF; a slot
		// with a row counts as changed when its code differs from that row's material. Example:
		// slot 0 mapped to row A but now holding B returns true.
		for (int i = 0; i < 12; i++) {
			final int row = tAndP[id].mRow[i];
			final String code = blender.hasMatCode(i) ? blender.getMatCode(i).trim() : "";
			if (row == ABSENT ? (code.length() > 0 && blender.getMatType(i) != MaterialType.OFF)
					: !code.equals(mTableModel.getValueAt(row, 0))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Blanks the usage and throughput cells with empty strings, the marker getMRow uses to
	 * re-enable the row, then greys it.
	 */
	private void disableMRow(final short id, final int col) {
		final int row = tAndP[id].mRow[col];
		mTableModel.setValueAt("", row, 1);
		mTableModel.setValueAt("", row, 2);
		if (aims) {
			mTableModel.setValueAt(new DACDollarCell(0, 0),	row, 3);
			mTableModel.setValueAt(new DACDollarCell(0, 0), row, 4);
		}
		mCellRenderer.setRowColor(row, java.awt.Color.GRAY);
		tAndP[id].mRow[col] = ABSENT;
	}

	/**
	 * Creates the blender's row in the blender table, or re-enables its blank row.
	 */
	private void getBRow(final short id, final BlenderData blender) {
		if (tAndP[id] == null) {
			// configure blender entry in mapping
			tAndP[id] = new TotalsAndPointers();
			tAndP[id].enabled = true;

			tAndP[id].lRow = ABSENT;
			// Appended at the end, so the new row's index is the row count before the add.
			tAndP[id].bRow = bTableModel.getRowCount();

			// Values follow the BCOL order; the three rate cells start at zero until addBlender
			// fills them.
			Object[] newRow = new Object[] {
				String.valueOf(id),
				stateText(blender.getState()),
				getMsg("no alarm"),
				blender.getDesc().trim(),
				blender.getTagValue(1).trim(),
				recipeTimePeriod(blender),
				blender.getTagValue(2).trim(), // op
				blender.getTagValue(3).trim(), // wo
				blender.getTagValue(5).trim(), // line
				new DACCell(0L,wtUnit),
				new DACCell(0L,wtUnit),
				new DACCell(0L,wtUnit)
			};

			bTableModel.addRow(newRow);

		} else if (tAndP[ id ].enabled == false) { // row exists, just needs to be unblanked

			// Re-enabling keeps the row index and refreshes the static columns in place.
			tAndP[id].enabled = true;

			int bRow = tAndP[id].bRow;
			bCellRenderer.setRowColor(bRow, java.awt.Color.WHITE);
			bTableModel.setValueAt(stateText(blender.getState()), bRow, BCOL_STATE);
			bTableModel.setValueAt(blender.getDesc().trim(), bRow, BCOL_DESC);
			bTableModel.setValueAt(blender.getTagValue(1).trim(), bRow, BCOL_RECIPE);
			bTableModel.setValueAt(recipeTimePeriod(blender), bRow, BCOL_TIME_PERIOD);
			bTableModel.setValueAt(blender.getTagValue(2).trim(), bRow, BCOL_OPERATOR);
			bTableModel.setValueAt(blender.getTagValue(3).trim(), bRow, BCOL_WORK_ORDER);
			bTableModel.setValueAt(blender.getTagValue(5).trim(), bRow, BCOL_LINE);
		}
	}

	/**
	 * Searches column 0 from the top for the line; a greyed row is re-enabled with this blender's
	 * tag 4 and operator tag 2, and an unknown line is appended, so the result is never ABSENT.
	 */
	private int getLRow(final String line, final BlenderData blender) {
		int rowFound = ABSENT;

		int lRow = 0;
		boolean found = false;
		while (lRow < lTableModel.getRowCount() && !found) {
			if (lTableModel.getValueAt(lRow, 0).equals(line)) {
				found = true;
			} else {
				lRow++;
			}
		}

		{
			rowFound = ABSENT;
			boolean nullCheck = false;
			if (found) {
				// An empty recipe cell marks a row greyed by disableLRow.
				if (lTableModel.getValueAt(lRow, 1).equals(""))
					nullCheck = true;
			}
			if (found && nullCheck) {
				lTableModel.setValueAt(blender.getTagValue(4).trim(), lRow, 1);
				lTableModel.setValueAt(blender.getTagValue(2).trim(), lRow, 2);
				lCellRenderer.setRowColor(lRow, java.awt.Color.WHITE);
			}
			if (!found) {
				Object[] newRow = new Object[LTAB_COLS];
				newRow[0] = line;
				newRow[1] = blender.getTagValue(4).trim();
				newRow[2] = blender.getTagValue(2).trim();
				newRow[3] = new AggregateCell(1);
				newRow[4] = new AggregateCell(2,true);
				lTableModel.addRow(newRow);
				lRow = lTableModel.getRowCount() - 1;
			}
			rowFound = lRow;
		}

		return rowFound;
	}

	/*
	 * Finds the material table row for a material code, adding or re-enabling it as needed
	 */

	private int getMRow(final String code) {
		int rowFound = ABSENT;

		int mRow = 0;
		boolean found = false;
		while (mRow < mTableModel.getRowCount() && !found) {
			if (mTableModel.getValueAt(mRow, 0).equals(code)) {
				found = true;
			} else {
				mRow++;
			}
		}

		{
			rowFound = ABSENT;
			boolean nullCheck = false;
			if (found) {
				// An empty usage cell marks a row greyed by disableMRow; it gets fresh aggregates
				// while its dollar cells are left as they are.
				if (mTableModel.getValueAt(mRow, 1).equals(
						""))
					nullCheck = true;
			}
			if (found && nullCheck) {
				mTableModel.setValueAt(new AggregateCell(1), mRow, 1);
				mTableModel.setValueAt(new AggregateCell(2), mRow, 2);
				mCellRenderer.setRowColor(mRow, java.awt.Color.WHITE);
			}
			if (!found) {
				Object[] newRow = new Object[MTAB_COLS];
				newRow[0] = code;
				newRow[1] = new AggregateCell(1);
				newRow[2] = new AggregateCell(2);
				// Dollar cells start with a zero total and zero price until a contributor sets
				// them.
				newRow[3] = new DACDollarCell(0,0);
				newRow[4] = new DACDollarCell(0,0);
				mTableModel.addRow(newRow);
				mRow = mTableModel.getRowCount() - 1;
			}
			rowFound = mRow;
		}

		return rowFound;
	}

	/**
	 * Each factor converts a tenth of a gram: 0.0001 kg, 0.1 g, about 0.0035 oz and about 0.00022
	 * lb. Any code other than 1, 2 or 3 falls back to pounds.
	 */
	private void getMultiplier(final int unit) {
		// wtUnit is assigned in the switch expression itself.
		switch (wtUnit = unit) {
		case 1:
			multiplier = 0.0001;
			selectedUnit = getMsg("Kg");
			break;
		case 3:
			multiplier = 0.1;
			selectedUnit = getMsg("Gr");
			break;
		case 2:
			multiplier = 0.0035273961;
			selectedUnit = getMsg("Oz");
			break;
		default:
			multiplier = 0.00022046226;
			selectedUnit = getMsg("Lb");
		}
	}

	/**
	 * Reads setup id 15 from the server; a failed request turns cost columns off, while a
	 * RemoteException leaves aims unchanged.
	 */
	private void getAIMSState() {
		try {
			SetupKey key = new SetupKey(15);
			SetupData data = new SetupData();

			RemoteRecord record =
					remoteServer.remoteRequest(clientId,
							7, DatabaseMethod.GET, key,
							data);

			aims = (record.result == 0) ? ((SetupData) record.data).getB() : false;
		} catch (RemoteException e) {
			System.err.println("(ViewPlant:getAIMSState):");
			e.printStackTrace();
		}

	}

	/**
	 * Builds the three tables from scratch for the current server and loads every blender into
	 * them. Headers depend on the line-used flag, the cost unit and aims, so getAIMSState must
	 * have run first.
	 */
	private void initTables() {

		// The new tables start empty, so no blender may keep a row of the old ones.
		java.util.Arrays.fill(tAndP, null);

		// get setup information from server
		boolean lineUsed = false;
		String costUnit = "";
		try {
			SetupKey key = new SetupKey(16);
			SetupData data = new SetupData();

			RemoteRecord temp =
					remoteServer.remoteRequest(clientId, 7,
							DatabaseMethod.GET, key, data);

			// Line columns exist only when setup id 16 says lines are used; a failed request
			// treats lines as unused.
			lineUsed = (temp.result == 0) ? ((SetupData) temp.data).getB() : false;

			key.setId(18); // Cost unit
			data.init();

			// The cost unit comes from the local store under code 10001, the same code whose id 18
			// updates later rename the cost headers.
			if (mlanClient.localRequest(10001, DatabaseMethod.GET, key, data)
					== 0) {
				costUnit = data.getS();
			}
		} catch (RemoteException e1) {
			e1.printStackTrace();
		};
		// initialize columns
		bColumnNames = new String[BTAB_COLS];
		bColumnNames[BCOL_ID] = getMsg("ID");
		bColumnNames[BCOL_STATE] = getMsg("State");
		bColumnNames[BCOL_ALARM] = getMsg("Alarm Status");
		bColumnNames[BCOL_DESC] = getMsg("Description");
		bColumnNames[BCOL_RECIPE] = getMsg("Recipe");
		bColumnNames[BCOL_TIME_PERIOD] = G2Client.getText((short) 20,"Time Period");
		bColumnNames[BCOL_OPERATOR] = getMsg("Operator");
		bColumnNames[BCOL_WORK_ORDER] = getMsg("Work Order");
		// With lines unused the Line header is blank, but the column still exists.
		bColumnNames[BCOL_LINE] = lineUsed ? getMsg("Line") : "";
		bColumnNames[BCOL_THRUPUT] = getMsg("SSR");
		bColumnNames[BCOL_THRUPUT_HOUR] = getMsg("Thruput past hour")+" ("+selectedUnit+")";
		bColumnNames[BCOL_TOTAL_USAGE] = getMsg("Recipe Total")+" ("+selectedUnit+")";

		lColumnNames  = new String[LTAB_COLS];
		lColumnNames[0] = getMsg("Line");
		lColumnNames[1] = getMsg("Line")+getMsg("Recipe");
		lColumnNames[2] = getMsg("Operator");
		lColumnNames[3] = getMsg("Thruput")+" ("+selectedUnit+getMsg("/hr")+")";
		lColumnNames[4] = getMsg("Cost")+" ("+costUnit+")";

		mColumnNames = new String[MTAB_COLS];
		mColumnNames[0] = getMsg("Material");
		mColumnNames[1] = getMsg("Usage")+" ("+selectedUnit+")";
		mColumnNames[2] = getMsg("Thruput")+" ("+selectedUnit+getMsg("/hr")+")";
		mColumnNames[3] = getMsg("Cost")+" ("+costUnit+")";
		mColumnNames[4] = getMsg("Cost")+" ("+costUnit+")"+getMsg("/hr");

		bCellRenderer = new PlantBCellRenderer(BTAB_COLS);
		lCellRenderer = new PlantTableCellRenderer(LTAB_COLS);
		mCellRenderer = new PlantTableCellRenderer(MTAB_COLS);

		bTableModel = new NoEditTableModel(bCellRenderer);
		lTableModel = new NoEditTableModel(lCellRenderer);
		mTableModel = new NoEditTableModel(mCellRenderer);

		bTable = new javax.swing.JTable(bTableModel);
		lTable = new javax.swing.JTable(lTableModel);
		mTable = new javax.swing.JTable(mTableModel);

		bScrollPane = new javax.swing.JScrollPane(bTable);
		lScrollPane = new javax.swing.JScrollPane(lTable);
		mScrollPane = new javax.swing.JScrollPane(mTable);

		// Fonts and row height are set before any column is added.
		configurePlantTableFonts(bTable, bCellRenderer);
		bTable.setCellSelectionEnabled(true);
		bTable.getTableHeader().setResizingAllowed(true);
		bTable.getTableHeader().setReorderingAllowed(false);

		configurePlantTableFonts(lTable, lCellRenderer);
		lTable.setCellSelectionEnabled(true);
		lTable.getTableHeader().setResizingAllowed(true);
		lTable.getTableHeader().setReorderingAllowed(false);

		configurePlantTableFonts(mTable, mCellRenderer);
		mTable.setCellSelectionEnabled(true);
		mTable.getTableHeader().setResizingAllowed(true);
		mTable.getTableHeader().setReorderingAllowed(false);

		// attach header to columns
		for (int i = 0; i < BTAB_COLS; i++) {
			bTableModel.addColumn(bColumnNames[i]);
		}

		// getColumn finds columns by header text, so each header name must be distinct.
		for (int i = 0; i < BTAB_COLS; i++) {
			bTable.getColumn(bColumnNames[i]).setCellRenderer(	bCellRenderer);
			if (i >= BCOL_THRUPUT) {
				bCellRenderer.setHorizontalAlignment(i, JTextField.RIGHT);
			}
		}
		bCellRenderer.setHorizontalAlignment(BCOL_ID, JTextField.CENTER);
		bCellRenderer.setHorizontalAlignment(BCOL_ALARM, JTextField.CENTER);
		bCellRenderer.setHorizontalAlignment(BCOL_OPERATOR, JTextField.CENTER);
		configureBlenderNarrowColumnWidths();
		configureBlenderTableHeaderTooltips();

		// Line columns: five with cost, four without, none when lines are unused.
		for (int i = 0; i < (aims ?  LTAB_COLS : 4) && lineUsed; i++) {
			lTableModel.addColumn(lColumnNames[i]);
		}

		for (int i = 0; i < (aims ? LTAB_COLS : 4) && lineUsed; i++) {
			lTable.getColumn(lColumnNames[i]).setCellRenderer(lCellRenderer);
			if (i >= 3)
				lCellRenderer.setHorizontalAlignment(i, JTextField.RIGHT);
		}

		// Material columns: five with cost, three without.
		for (int i = 0; i < (aims ? MTAB_COLS : 3); i++) {
			mTableModel.addColumn(mColumnNames[i]);
		}

		for (int i = 0; i < (aims ? MTAB_COLS : 3); i++) {
			mTable.getColumn(mColumnNames[i]).setCellRenderer(mCellRenderer);
			if (i >= 1)
				mCellRenderer.setHorizontalAlignment(i, JTextField.RIGHT);
		}

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.gridy = 0;
		gbc.insets = new java.awt.Insets(10, 10, 0, 10);
		this.getContentPane().add(bScrollPane, gbc);
		gbc.gridy = 1;
		this.getContentPane().add(lScrollPane, gbc);
		// The material table gets twice the extra vertical space of each of the other two.
		gbc.weighty = 2;
		gbc.gridy = 2;
		this.getContentPane().add(mScrollPane, gbc);
		// Viewports take the content pane's background so the area under the last row matches the
		// frame.
		bScrollPane.getViewport().setBackground(bScrollPane.getParent().getBackground());
		lScrollPane.getViewport().setBackground(lScrollPane.getParent().getBackground());
		mScrollPane.getViewport().setBackground(mScrollPane.getParent().getBackground());

		bTable.addMouseListener(this);
		lTable.addMouseListener(this);
		mTable.addMouseListener(this);

		// now retrieve data from server
		try {
			BlenderKey key = new BlenderKey();
			BlenderData data = new BlenderData();

			// Fetches blender records matching id > 0; addBlender skips disabled ones as well.
			QueryResult temp =
					remoteServer.multiRequest(clientId, 0,
							new GenericFilter(key, data, "id > 0", 255));

			if (temp.result == 0) {
				for (G2Record record : (Iterable<G2Record>) temp) {
					BlenderKey tkey = (BlenderKey) record.key;
					BlenderData tdata = (BlenderData) record.data;
					if (tdata.getState() != DeviceState.DISABLED) {
						addBlender(tkey.getId(), tdata);
					}
				}
			}
		} catch (final RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A double-click on a line row opens the line screen for that line; it reads the current
	 * selection, not the click point.
	 */
	private void lTable_Clicked(final java.awt.event.MouseEvent event) {
		final int sel = lTable.getSelectedRow();
		final int col = lTable.getSelectedColumn();
		if (sel < 0 || col <0) {
			return;
		}

		if (event.getClickCount() > 1) {
			mlanClient.actionPerformed(new java.awt.event.ActionEvent(
					this,
					0,
					"line"));
			final String temp = lTableModel.getValueAt(sel, 0).toString();
			mlanClient.getViewLineScreen().jumpFromViewPlant(temp);
		}
		return;
	}

	/**
	 * Re-reads totals, elapsed time and alarm for each shown blender; a RemoteException for one
	 * blender is printed and the loop goes on.
	 */
	private void refreshButton_Clicked() {

		for (short i = 0; i < 256; i++) {
			if (tAndP[i] == null) continue;
			try {
				RemoteGetTotals remoteTotals =	remoteServer.remoteGetTotals(i);
				// A failed totals request is only logged; updateUsageStuff still runs with
				// whatever totals came back.
				if (!remoteTotals.result) {
					System.err.println("(ViewPlant:refreshButton_Clicked: Failed to add blender " +i);
				}

				updateUsageStuff(i, remoteTotals.totals);

				BlenderKey bkey = new BlenderKey(i);
				BlenderData blender = new BlenderData();

				RemoteRecord result = remoteServer.remoteRequest(clientId, 0,
						DatabaseMethod.GET, bkey, blender);

				if (result.result == 0) {
					updateBlenderTimePeriod(i, (BlenderData)result.data);
					updateBlenderAlarmStatus(i, fetchBlenderAlarm(i));
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * With no server the tables are emptied but kept. Otherwise the old tables and scroll panes
	 * are dropped and rebuilt for the new connection, which reloads every blender.
	 */
	@Override
	public void setRemoteServer(final ServerConnection serverConnection) {
		clientId = serverConnection.clientId;
		remoteServer = serverConnection.server;

		if (remoteServer == null) {
			if (bTableModel != null)
				bTableModel.setRowCount(0);

			if (lTableModel != null)
				lTableModel.setRowCount(0);

			if (mTableModel != null)
				mTableModel.setRowCount(0);
		} else {

			// Nothing from the previous connection is kept; initTables creates new renderers,
			// models, tables and panes.
			bCellRenderer = null;
			lCellRenderer = null;
			mCellRenderer = null;

			bTableModel = null;
			lTableModel = null;
			mTableModel = null;

			if (bTable != null) {
				bTable.setVisible(false);
				bTable = null;
			}
			if (lTable != null) {
				lTable.setVisible(false);
				lTable = null;
			}
			if (mTable != null) {
				mTable.setVisible(false);
				mTable = null;
			}
			if (bScrollPane != null) {
				bScrollPane.setVisible(false);
				this.remove(bScrollPane);
				bScrollPane = null;
			}
			if (lScrollPane != null) {
				lScrollPane.setVisible(false);
				this.remove(lScrollPane);
				lScrollPane = null;
			}
			if (mScrollPane != null) {
				mScrollPane.setVisible(false);
				this.remove(mScrollPane);
				mScrollPane = null;
			}
			// aims must be known before initTables picks the column counts.
			getAIMSState();
			initTables();

			if (!bScrollPane.isVisible()) {
				bScrollPane.setVisible(true);
			} else {
				bScrollPane.repaint();
			}

			if (!lScrollPane.isVisible()) {
				lScrollPane.setVisible(true);
			} else {
				lScrollPane.repaint();
			}

			if (!mScrollPane.isVisible()) {
				mScrollPane.setVisible(true);
			} else {
				mScrollPane.repaint();
			}
		}

		return;
	}

	/**
	 * Rebuilds header text after a unit change; renderers, alignment and the narrow widths are set
	 * again afterwards, looked up by the new names.
	 */
	private void updateColumnNames() 	{ // update blender column headers
		bColumnNames[BCOL_THRUPUT] = getMsg("SSR");
		bColumnNames[BCOL_THRUPUT_HOUR] = getMsg("Thruput past hour")+" ("+selectedUnit+")";
		bColumnNames[BCOL_TOTAL_USAGE] = getMsg("Recipe Total")+" ("+selectedUnit+")";

		bTableModel.setColumnIdentifiers(bColumnNames);
		bTable.sizeColumnsToFit(-1);
		configureBlenderNarrowColumnWidths();
		for (int i = 0; i < BTAB_COLS; i++) {
			bTable.getColumn(bColumnNames[i]).setCellRenderer(bCellRenderer);
			if (i >= BCOL_THRUPUT) {
				bCellRenderer.setHorizontalAlignment(i, JTextField.RIGHT);
			}
		}

		bCellRenderer.setHorizontalAlignment(BCOL_ID, JTextField.CENTER);
		bCellRenderer.setHorizontalAlignment(BCOL_ALARM, JTextField.CENTER);
		bCellRenderer.setHorizontalAlignment(BCOL_OPERATOR, JTextField.CENTER);

		// update line headers
		lColumnNames[3] = getMsg("Thruput")+" ("+selectedUnit+getMsg("/hr")+")";
		// copyOf trims the names to the columns the table has, so a table built without cost
		// columns, or a line table with none, is not widened.
		lTableModel.setColumnIdentifiers(java.util.Arrays.copyOf(lColumnNames, lTableModel.getColumnCount()));
		lTable.sizeColumnsToFit(-1);
		for (int i = 0; i < lTableModel.getColumnCount(); i++) {
			lTable.getColumn(lColumnNames[i]).setCellRenderer(lCellRenderer);
			if (i >= 3)
				lCellRenderer.setHorizontalAlignment(i, JTextField.RIGHT);
		}

		// update mat table
		mColumnNames[1] = getMsg("Usage")+" ("+selectedUnit+")";
		mColumnNames[2] = getMsg("Thruput")+" ("+selectedUnit+getMsg("/hr")+")";
		mTableModel.setColumnIdentifiers(java.util.Arrays.copyOf(mColumnNames, mTableModel.getColumnCount()));
		mTable.sizeColumnsToFit(-1);
		// Same column count rule as initTables.
		for (int i = 0; i < (aims ?  MTAB_COLS : 3); i++) {
			mTable.getColumn(mColumnNames[i]).setCellRenderer(mCellRenderer);
			if (i >= 1)
				mCellRenderer.setHorizontalAlignment(i, JTextField.RIGHT);
		}
	}

	/**
	 * Called when the recipe of a shown blender changes.
	 */
	/* The purpose here is update the blender entry from the table with a new recipe.
	 * This requires updating its log pointers and recalculating the material usage.
	 *
	 */
	private void updateBlender(final short id, final BlenderData blender) {

		// update blender row color and table cells
		int bRow = tAndP[id].bRow;
		// The row's static columns and state are refreshed before the contributions are rebuilt.
		bCellRenderer.setRowColor(bRow, java.awt.Color.WHITE);

		bTableModel.setValueAt(blender.getDesc().trim(), bRow, BCOL_DESC);
		bTableModel.setValueAt(blender.getTagValue(1).trim(), bRow, BCOL_RECIPE);
		bTableModel.setValueAt(recipeTimePeriod(blender), bRow, BCOL_TIME_PERIOD);
		bTableModel.setValueAt(blender.getTagValue(2).trim(), bRow, BCOL_OPERATOR);
		bTableModel.setValueAt(blender.getTagValue(3).trim(), bRow, BCOL_WORK_ORDER);
		bTableModel.setValueAt(blender.getTagValue(5).trim(), bRow, BCOL_LINE);
		updateBlenderRowState(id, blender.getState());
		// First remove existing contributions

		for (int i =0; i < 12; i++) {
			int row = tAndP[id].mRow[i];
			if (row == ABSENT) {
				continue;
			}
			// Same withdrawal as removeBlenderContributions for the materials; the usage count
			// decides whether the row is greyed.
			AggregateCell ac = (AggregateCell)mTableModel.getValueAt(row, 2);
			ac.removeContributor(id);
			ac = (AggregateCell)mTableModel.getValueAt(row, 1);
			ac.removeContributor(id);
			if (((AggregateCell)mTableModel.getValueAt(row, 1)).getContributorsCount() == 0) {
				disableMRow(id, i);
			}
			tAndP[id].mRow[i] = ABSENT;
		}

		// clear this blender's line contribution
		if (tAndP[id].lRow != ABSENT) {

			// The line share is zeroed; lRow stays set unless disableLRow clears it, and is
			// reassigned below when the blender still has a line.
			AggregateCell ac = (AggregateCell)lTableModel.getValueAt(tAndP[id].lRow, 3);
			ac.setContrib(id, 0);
			if (aims) {
				ac = (AggregateCell)lTableModel.getValueAt(tAndP[id].lRow, 4);
				ac.setContrib(id, 0);
			}
			if (((AggregateCell)lTableModel.getValueAt(tAndP[id].lRow, 3)).getTotal() == 0) {
				disableLRow(id);
			}
		}

		synchronized (mTableModelLock) {

			colorRow = false;
			long steadyRate = 0;
			MaterialType matTypes[];
			short settings[];
			long matThruput[] = new long[12];
			// Starts as zeros, so a failed totals request gives each slot its change minus log tag
			// total.
			long newRow[] = new long[12];

			long tempTotal;

			{
				try {

					RemoteGetSettings temp = remoteServer.remoteGetSettings(id);
					if (temp.result) {
						matTypes = temp.types;
						settings = temp.settings;
					} else {
						matTypes = new MaterialType[12];
						settings = new short[12];
						for (int i=0; i < 12; i++) {
							matTypes[i] = blender.getMatType(i);
							settings[i] = blender.getMatSetting(i);
						}
					}
					final int xt[] = remoteServer.getXtCache(id);
					tempTotal = remoteServer.getSteadyRate(id);
					if (tempTotal == ABSENT) {
						colorRow = true;
					} else {
						steadyRate = tempTotal;

						Util.calcMatTP(steadyRate, matTypes, settings, xt, matThruput);
					}

					RemoteGetTotals remoteTotals =
							remoteServer.remoteGetTotals(id);
					if (remoteTotals.result) {
						newRow = remoteTotals.totals;
					} else {

						System.err.println("(ViewPlant:updateBlender: Failed to update blender " + id);
					}
					tempTotal = remoteServer.getCalculatedThruput(id);

					long tCost = 0;
					long tUse = 0;
					for (int i = 0; i < 12; i++) {

						// Slots without a material code are skipped before the price lookup.
						if (!blender.hasMatCode(i)) {
							continue;
						}

						String matCode = blender.getMatCode(i).trim();
						double cost = 0;

						GeneralMaterialKey key = new GeneralMaterialKey(matCode);
						GeneralMaterialData value = new GeneralMaterialData();

						RemoteRecord materialRecord = remoteServer.remoteRequest(clientId,
								2, DatabaseMethod.GET, key, value);
						if (materialRecord.result == 0) {
							cost =	((GeneralMaterialData) materialRecord.data).getNormalOrderQtyPrice();
						}


						// OFF slots keep mRow ABSENT from the withdrawal above.
						if (matTypes[i] == MaterialType.OFF) {
							continue;
						}

						int matRow = getMRow(matCode);
						tAndP[id].mRow[i] = matRow;
						tAndP[id].changeTagTotal[i] = blender.getChangeTagTotal(1, i);
						tAndP[id].logTagTotal[i] = blender.getLogTagTotal(1, i);

						// calculate usage
						long usage = newRow[i] - tAndP[id].logTagTotal[i] + tAndP[id].changeTagTotal[i];

						AggregateCell acUse = (AggregateCell)mTableModel.getValueAt(matRow, 1);
						acUse.setContrib(id, usage);
						if (aims) mTableModel.setValueAt(new DACDollarCell(acUse.getTotal(), cost), matRow, 3);

						AggregateCell acThr = (AggregateCell)mTableModel.getValueAt(matRow, 2);
						acThr.setContrib(id, matThruput[i]);
						if (aims) mTableModel.setValueAt(new DACDollarCell(acThr.getTotal(), cost), matRow, 4);

						tUse += usage;
						tCost += cost * usage;

					}

					mTable.repaint();

					// now we have all the information, fill in final
					// piece of puzzle
					{
						int bTabRow = tAndP[id].bRow;
						{
							bTableModel.setValueAt(new DACCell(steadyRate,wtUnit), bTabRow, BCOL_THRUPUT);
							bTableModel.setValueAt(new DACCell(tempTotal,wtUnit), bTabRow, BCOL_THRUPUT_HOUR);
							bTableModel.setValueAt(new DACCell(tUse,	wtUnit), bTabRow, BCOL_TOTAL_USAGE);
							// Unlike addBlender, the alarm is refreshed here together with the
							// rates.
							updateBlenderAlarmStatus(id, fetchBlenderAlarm(id));
						}

						// Update outside table
						if (bTableModel.getValueAt(bTabRow, BCOL_LINE).toString().length() != 0) {

							tAndP[id].lRow = getLRow((String) bTableModel.getValueAt(bTabRow, BCOL_LINE), blender);
							((AggregateCell) lTableModel.getValueAt(tAndP[id].lRow, 3)).setContrib(id, steadyRate);
							if (aims) {
								((AggregateCell)lTableModel.getValueAt(tAndP[id].lRow, 4)).setContrib(id, tCost);
							}
							lTable.repaint();
						}
					}
					if (colorRow) {
						bCellRenderer.setCellColor(BCOL_THRUPUT,bRow, java.awt.Color.YELLOW);
					}

				} catch (final RemoteException e) {
					e.printStackTrace();
				}
			}

		}

		mTable.repaint();
	}

	/**
	 * Handles a new steady rate from a shadow update: recomputes each mapped slot's throughput
	 * from the shadow's hopper types, settings and xt values, then refreshes the throughput and
	 * its dollar cell, the rate cell and the line's throughput share. Slots without a material row
	 * are skipped.
	 */
	private void updateSRateStuff(final short id, final long steadyRate, final ShadowBlender data) {
		synchronized (mTableModelLock) {
			long matThruput[] = new long[12];

			try {
				Util.calcMatTP(steadyRate, data.getHopperTypes(), data.getHopperSettings(), data.getXtSettings(), matThruput);
				GeneralMaterialKey key = new GeneralMaterialKey();
				GeneralMaterialData value = new GeneralMaterialData();

				for (int i = 0; i < 12; i++) {

					int matRow = tAndP[id].mRow[i];
					if (matRow == ABSENT) {
						continue;
					}
					double cost = 0;

					// The price is looked up by the code shown in the material row; on success key
					// and value become the server's copies and are reused for the next slot.
					key.setCode(mTableModel.getValueAt(matRow, 0).toString());

					RemoteRecord materialRecord = remoteServer.remoteRequest(clientId,
							2, DatabaseMethod.GET, key, value);
					if (materialRecord.result == 0) {
						key = (GeneralMaterialKey)materialRecord.key;
						value =	(GeneralMaterialData) materialRecord.data;
						cost = value.getNormalOrderQtyPrice();
					}


					AggregateCell acThr = (AggregateCell)mTableModel.getValueAt(matRow, 2);
					acThr.setContrib(id, matThruput[i]);
					if (aims) mTableModel.setValueAt(new DACDollarCell(acThr.getTotal(), cost), matRow, 4);
				}

				int bRow = tAndP[id].bRow;
				bTableModel.setValueAt(new DACCell(steadyRate,wtUnit), bRow, BCOL_THRUPUT);

				if (!bTableModel.getValueAt(bRow, BCOL_LINE).equals("")) {
					BlenderKey tkey = new BlenderKey(id);
					BlenderData tBData = new BlenderData();
					// getLRow needs the blender's tag values in case it must create or re-enable
					// the line row; if the fetch fails the existing lRow is used.
					RemoteRecord rRec = remoteServer.remoteRequest(clientId,
							0, DatabaseMethod.GET, tkey, tBData);
					if (rRec.result == 0) {
						tBData = (BlenderData) rRec.data;
						tAndP[id].lRow = getLRow(
								(String) bTableModel.getValueAt(bRow, BCOL_LINE), tBData);
					}

					((AggregateCell)lTableModel.getValueAt(tAndP[id].lRow, 3)).setContrib(id, steadyRate);
					lTable.repaint();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Recomputes usage per mapped slot from new server totals and the tag totals stored when
	 * contributions were last built, then writes the recipe total and, with cost columns, the
	 * line's cost share. totals is read at indexes 0 to 11.
	 */
	private void updateUsageStuff(final short id, final long totals[]) {
		synchronized (mTableModelLock) {
			try {
				long tCost = 0;
				long tUse = 0;
				GeneralMaterialKey key = new GeneralMaterialKey();
				GeneralMaterialData value = new GeneralMaterialData();

				for (int i = 0; i < 12; i++) {

					int matRow = tAndP[id].mRow[i];
					if (matRow == ABSENT) {
						continue;
					}
					double cost = 0;

					key.setCode(mTableModel.getValueAt(matRow, 0).toString());

					RemoteRecord materialRecord = remoteServer.remoteRequest(clientId,
							2, DatabaseMethod.GET, key, value);
					if (materialRecord.result == 0) {
						key = (GeneralMaterialKey)materialRecord.key;
						value =	(GeneralMaterialData) materialRecord.data;
						cost = value.getNormalOrderQtyPrice();
					}

					// Example: totals 8,000, log 1,200 and change 300 give 7,100; the same stored
					// tag totals apply until addBlender or updateBlender reads them again.
					long usage = (totals[i] - tAndP[id].logTagTotal[i] + tAndP[id].changeTagTotal[i]);
					((AggregateCell) mTableModel.getValueAt(matRow, 1)).setContrib(id, usage);
					tUse += usage;
					tCost += usage*cost;
					if (aims) mTableModel.setValueAt(new DACDollarCell(
							((AggregateCell)mTableModel.getValueAt(matRow, 1)).getTotal(), cost), matRow, 3);
				}
				mTable.repaint();

				int bRow = tAndP[id].bRow;

				// Only the recipe total changes here; the rate columns belong to updateSRateStuff.
				bTableModel.setValueAt(new DACCell(tUse,wtUnit), bRow, BCOL_TOTAL_USAGE);
				// Update outside table
				if (!bTableModel.getValueAt(bRow, BCOL_LINE).equals("")) {

					BlenderKey tkey = new BlenderKey(id);
					BlenderData tBData = new BlenderData();
					RemoteRecord rRec = remoteServer.remoteRequest(clientId,
							0, DatabaseMethod.GET, tkey, tBData);
					if (rRec.result == 0) {
						tBData = (BlenderData) rRec.data;
						tAndP[id].lRow = getLRow(
								(String) bTableModel.getValueAt(bRow,
										BCOL_LINE), tBData);
					}
					// The line's throughput share is left as it was; only its cost share follows
					// usage.
					if (aims) {
						((AggregateCell) lTableModel.getValueAt(tAndP[id].lRow, 4)).setContrib(id, tCost);
					}
					lTable.repaint();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void mouseEntered(final java.awt.event.MouseEvent event) {
		return;
	}

	@Override
	public void mouseExited(final java.awt.event.MouseEvent event) {
		return;
	}

	@Override
	public void mousePressed(final java.awt.event.MouseEvent event) {
		return;
	}

	/**
	 * Clicks are handled in mouseReleased instead.
	 */
	@Override
	public void mouseClicked(final java.awt.event.MouseEvent event) {
		return;
	}

	/**
	 * Shows a wait cursor while the left-button handler runs, since the refresh makes remote
	 * requests, and restores the default cursor afterwards.
	 */
	@Override
	public void mouseReleased(final java.awt.event.MouseEvent event) {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		if (event.getButton() == MouseEvent.BUTTON1) {
			final Component source = event.getComponent();
			if (source == bTable) {
				bTable_Clicked(event);
			} else if (source == lTable) {
				lTable_Clicked(event);
			} else if (source == refreshButton) {
				refreshButton_Clicked();
			}
		}
		setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Localized text from text group 28, keyed by the English string.
	 */
	private static String getMsg(final String englishKey) {
		return G2Client.getText((short) 28,englishKey);
	}

	/**
	 * Any state but ON_LINE, DISABLED included, shows OFFLINE; the renderer colours the cell by
	 * this exact text.
	 */
	private static String stateText(final DeviceState state) {
		return state == DeviceState.ON_LINE ? "ONLINE" : "OFFLINE";
	}

	/** Elapsed time for the current recipe. */
	private String recipeTimePeriod(final BlenderData blender) {
		// No recipe, no elapsed time.
		if (blender.getTagValue(1).trim().isEmpty()) {
			return "";
		}
		// The local clock is shifted by the server offset, so the elapsed time is measured on the
		// server's clock against the change tag time.
		final long svrTime = Calendar.getInstance().getTimeInMillis() + G2Client.getServerTimeOffSet();
		final long changeTagTime = blender.getChangeTagTime(1);
		return ViewBlender.formatElapsedTime(svrTime - changeTagTime).trim();
	}

	private void updateBlenderRowState(final short id, final DeviceState state) {
		if (tAndP[id] == null) {
			return;
		}
		bTableModel.setValueAt(stateText(state), tAndP[id].bRow, BCOL_STATE);
	}

	private void updateBlenderTimePeriod(final short id, final BlenderData blender) {
		if (tAndP[id] == null) {
			return;
		}
		bTableModel.setValueAt(recipeTimePeriod(blender), tAndP[id].bRow, BCOL_TIME_PERIOD);
	}

	/**
	 * The text comes from BlenderAlarmStatusText, which is given the localized no-alarm text.
	 */
	private void updateBlenderAlarmStatus(final short id, final int alarm) {
		if (tAndP[id] == null) {
			return;
		}
		bTableModel.setValueAt(
				BlenderAlarmStatusText.format(id, alarm, getMsg("no alarm")),
				tAndP[id].bRow,
				BCOL_ALARM);
	}

	/**
	 * Returns 0 when the server has no shadow blender or the request fails.
	 */
	private int fetchBlenderAlarm(final short id) {
		try {
			final ShadowBlender shadow = remoteServer.getShadowBlender(clientId, id);
			if (shadow == null) {
				return 0;
			}
			return shadow.getAlarm();
		} catch (final RemoteException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Refreshes the columns that can change without a record write: state, elapsed time and alarm.
	 */
	private void refreshBlenderDynamicColumns(final short id, final BlenderData blender) {
		updateBlenderRowState(id, blender.getState());
		updateBlenderTimePeriod(id, blender);
		updateBlenderAlarmStatus(id, fetchBlenderAlarm(id));
	}

	private void configurePlantTableFonts(final JTable table, final CellRenderer renderer) {
		table.setFont(PLANT_TABLE_FONT);
		table.getTableHeader().setFont(PLANT_HEADER_FONT);
		renderer.setCellFont(PLANT_TABLE_FONT);
		// Four pixels of padding over the font height.
		final int rowHeight = table.getFontMetrics(PLANT_TABLE_FONT).getHeight() + 4;
		table.setRowHeight(rowHeight);
	}

	private void configureBlenderNarrowColumnWidths() {
		final java.awt.FontMetrics tableMetrics = bTable.getFontMetrics(PLANT_TABLE_FONT);
		// Wide enough for a three-digit id plus a space each side; the maximum allows 4 pixels
		// more.
		final int idWidth = tableMetrics.stringWidth("999") + tableMetrics.charWidth(' ') * 2;
		bTable.getColumn(bColumnNames[BCOL_ID]).setPreferredWidth(idWidth);
		bTable.getColumn(bColumnNames[BCOL_ID]).setMaxWidth(idWidth + 4);

		final java.awt.FontMetrics stateMetrics = bTable.getFontMetrics(PLANT_STATE_FONT);
		// Sized for OFFLINE, the longer state text, in the bold state font.
		final int stateWidth = stateMetrics.stringWidth("OFFLINE") + stateMetrics.charWidth(' ') * 2;
		bTable.getColumn(bColumnNames[BCOL_STATE]).setPreferredWidth(stateWidth);
		bTable.getColumn(bColumnNames[BCOL_STATE]).setMaxWidth(stateWidth + 4);

		// Twice the header width or a six-digit value plus spaces, whichever is wider.
		final int ssrWidth = Math.max(
				tableMetrics.stringWidth("SSR") * 2,
				tableMetrics.stringWidth("999999") + tableMetrics.charWidth(' ') * 2);
		bTable.getColumn(bColumnNames[BCOL_THRUPUT]).setPreferredWidth(ssrWidth);
		bTable.getColumn(bColumnNames[BCOL_THRUPUT]).setMaxWidth(ssrWidth + 4);
	}

	private static void setTruncatedCellTooltip(
			final JLabel label,
			final JTable table,
			final int column) {
		final String text = label.getText();
		if (text == null || text.isEmpty()) {
			label.setToolTipText(null);
			return;
		}
		final java.awt.FontMetrics fm = label.getFontMetrics(label.getFont());
		// Eight pixels are held back for cell padding; text wider than the rest gets the full text
		// as tooltip, and shorter text clears any tooltip set before.
		final int availWidth = table.getColumnModel().getColumn(column).getWidth() - 8;
		if (fm.stringWidth(text) > availWidth) {
			label.setToolTipText(text);
		} else {
			label.setToolTipText(null);
		}
	}

	private void configureBlenderTableHeaderTooltips() {
		final JTableHeader header = bTable.getTableHeader();
		header.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(final MouseEvent e) {
				// Column reordering is off, so the view index from columnAtPoint equals the model
				// index BCOL_THRUPUT.
				if (header.columnAtPoint(e.getPoint()) == BCOL_THRUPUT) {
					// Spells out the SSR header.
					header.setToolTipText(getMsg("Steady State Rate"));
				} else {
					header.setToolTipText(null);
				}
			}
		});
	}
}
