package dac.screens;

import com.peldalin.gg.common.DeviceState;
import com.peldalin.gg.common.MaterialType;

import dac.awt.AlarmPanel;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.DatabaseMethod;
import dac.data.G2Record;
import dac.data.GeneralMaterialData;
import dac.data.GeneralMaterialKey;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteGetSettings;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.util.Util;

import java.awt.Color;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

/**
 * ThroughputAlarm class checks production rates by material type against the
 * average usage rate setting for the material.  If the combined throughput
 * reaches DIFFER times the average usage rate, the material is logged and the
 * Throughput Alarm button on the StatusBar is turned red with an alarm icon.
 * 
 */
class ThroughputAlarm {

	// an AlarmPanel for holding a log of throughput alarms
	private AlarmPanel	throughputAlarmLog;

	// JInternalFrame for screen
	private JInternalFrame thruputFrame;
	
	/**
	 * Sums per trimmed material code over all on-line blenders within one checkThroughput call. It
	 * is cleared at the end of that call.
	 */
	private HashMap<String, Long> throughputByMaterial = new HashMap<>();
	
	// ratio of combined throughput to average usage rate that raises an alarm
	private static final double DIFFER = 1.15;
	
	/**
	 * Contructor - initializes all the fields in this class and sets the size
	 * and bounds of the component
	 */
	ThroughputAlarm() {
		// The log has a single material column.
		String[] titles = new String[] { getMsg("Material") };
		int[] widths = new int[] { 500 };
		this.throughputAlarmLog = new AlarmPanel(titles, widths);
		this.throughputAlarmLog.setBackgroundColors(new Color(0x96c6c6));
		this.throughputAlarmLog.setBounds(0, 0, 600, 450);
	}

	/**
	 * toggle on
	 * @param desktopPane JDesktopPane
	 */
	void toggle(JDesktopPane desktopPane) {
		if (thruputFrame == null) {
			thruputFrame = new JInternalFrame(getMsg("Throughput Alarm"), true, true, true, true);
			G2Client.get().restoreScreenBounds(thruputFrame, 38);
			thruputFrame.setContentPane(throughputAlarmLog);
		}
		if (!thruputFrame.isVisible()) {
			desktopPane.add(thruputFrame);
		} else {
			if (!thruputFrame.isIcon()) {
				desktopPane.getDesktopManager().closeFrame(thruputFrame);
				thruputFrame.setVisible(false);
				return;
			} else {
				desktopPane.getDesktopManager().deiconifyFrame(thruputFrame);
				desktopPane.getDesktopManager().activateFrame(thruputFrame);
			}
		}
		thruputFrame.show();
		thruputFrame.toFront();
	}
	
	/**
	 * Close Throughput Alarm window
	 */
	void close() {
		if (thruputFrame != null) {
			G2Client.get().saveScreenBounds(thruputFrame, 38);
			JDesktopPane desktop = thruputFrame.getDesktopPane();
			if (desktop != null)
				desktop.getDesktopManager().closeFrame(thruputFrame);
			thruputFrame = null;
		}
	}
	
	/**
	 * Call throughputAlarmPanel's reset
	 */
	void reset() {
		this.throughputAlarmLog.setRowCount(0);
	}
	
	/**
	 * Get the number of rows in the throughputAlarmLog 
	 * @return int
	 */
	int getRowCount() {
		return throughputAlarmLog.getRowCount();
	}
	
	/**
	 * Check material usage by summing up material throughputs accross machines
	 * by material type and compare the result to each material's average usage rate.
	 * @param remoteServer RemoteServer
	 * @param clientId RemoteClientId
	 * @param throughputButton JButton
	 */
	void checkThroughput(RemoteServer remoteServer, RemoteClientId clientId, JButton throughputButton) {
		if (remoteServer == null)
			return;

		BlenderKey bKey = new BlenderKey();
		BlenderData bData = new BlenderData();
		// One entry per blender material slot, 12 slots, reused for each blender.
		long[] matTp = new long[12];	

		try {
			// Only one request of up to 255 blenders is made; no further pages are read.
			QueryResult result = remoteServer.multiRequest(clientId, 
					0, 
					new GenericFilter(bKey, bData, 
							"id > " + bKey.getId(), 
							255));
			
			// On failure or no blenders, existing alarm rows are left untouched.
			if (result.result != 0 || 
					result.size() < 1) {
				return;
			}

			for (G2Record record : (Iterable<G2Record>) result) {
				bKey = (BlenderKey) record.key;
				bData = (BlenderData) record.data;
				short id = bKey.getId();
				// Calculate the throughput of the on-line blenders
				if (bData.getState() == DeviceState.ON_LINE) {
					
					MaterialType[] types;
					short[] settings;
					
					// Live settings from the server are preferred. If unavailable, the settings
					// and types stored in the blender record are used.
					RemoteGetSettings res = remoteServer.remoteGetSettings(id);
					if (res.result) {
						types = res.types;
						settings = res.settings;
					} else {
						settings = new short[12];
						types = new MaterialType[12];
						for (int i = 0; i < 12; i++) {
							settings[i] = bData.getMatSetting(i);
							types[i] = bData.getMatType(i);
						}
					}

					/* Calculate the throughput per material */

					int xtCache[] = remoteServer.getXtCache(id);
					
					Util.calcMatTP(remoteServer
							.getSteadyRate(id), types,
							settings, xtCache, matTp);
					
					// Slots are skipped by the type stored in the record, not by the live types.
					for (int i = 0; i < 12; i++) 
						if (bData.getMatType(i) != MaterialType.OFF) {
							String key = bData.getMatCode(i).trim();
							if (!throughputByMaterial.containsKey(key)) {
          						throughputByMaterial.put(key, matTp[i]);							
							} else {
								Long mat = throughputByMaterial.get(key) + matTp[i];
								throughputByMaterial.put(key, mat);
							}
						}
				}
			}
			//if combined throughput is at least DIFFER times the average usage rate,
			//flag the button and add the material to the throughput alarm panel.
			for (Map.Entry<String, Long> material: throughputByMaterial.entrySet()) {
				String materialCode = material.getKey();
				GeneralMaterialKey key = new GeneralMaterialKey(materialCode);
				GeneralMaterialData data = new GeneralMaterialData();
				RemoteRecord record = remoteServer.remoteRequest(clientId,
						2,
						DatabaseMethod.GET,
						key,
						data);
				if (record.result == 0) {
					GeneralMaterialData d = (GeneralMaterialData)record.data;
					// A zero or negative average makes the ratio 0, so the material never alarms
					// and any existing row for it is removed.
					double usage = Double.POSITIVE_INFINITY;
					if (d.getAveUsageRate() > 0L)
						usage = d.getAveUsageRate();

					Object[] obj = new Object[]{materialCode};
					int index = throughputAlarmLog.search(obj, new int[]{0});
							  
					// Example: average usage 100 and combined throughput 115 gives 1.15 and raises
					// the alarm. At 114 the ratio is 1.14 and an existing row is removed.
					// Materials not running this round are not re-evaluated and keep their rows.
					if ((material.getValue() / usage) >= DIFFER) {
						if (index == -1) {
							// The icon changes even when the button is disabled; only the red
							// background depends on it being enabled.
							if (throughputButton.isEnabled())
								throughputButton.setBackground(Color.RED);
							throughputAlarmLog.addRow(obj);
							throughputButton.setIcon(new ImageIcon(getClass().getResource("/icons/tph.gif")));
						}
					} else if (index > -1){
						throughputAlarmLog.removeRow(index);
						// The button is reset only when the last row is removed.
						if (throughputAlarmLog.getRowCount() < 1) {
							throughputButton.setBackground(Color.WHITE);
							throughputButton.setIcon(new ImageIcon(getClass().getResource("/icons/tps.gif")));
						}
					}
				}
			}
			throughputByMaterial.clear();
		} catch (IOException ex) {
			System.err.println("(StatusBar:checkThroughput)");
			ex.printStackTrace();
			throughputByMaterial.clear();
		}
	}
	
	/**
	 * @param msg     the message to translate
	 * @return the translated string according to locale 
	 */
	private static String getMsg(String msg) {
		return G2Client.getText((short) 36, msg);
	}
}
