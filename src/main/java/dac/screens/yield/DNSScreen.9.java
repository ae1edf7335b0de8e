package dac.screens.yield;
import com.peldalin.gg.common.DeviceState;
import com.peldalin.gg.common.XCMode;
import dac.awt.KeyCell;
import dac.awt.StatusCell;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.DatabaseMethod;
import dac.data.ResponseKey;
import dac.remote.ServerConnection;
import dac.screens.EventMonitor;
import dac.screens.G2Client;
import dac.screens.Screen;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Internal frame for a line's yield settings. It opens keypads and editors for line and per-layer
 * values, sends the results to the server, and logs each accepted send in the event monitor.
 */
public class DNSScreen extends JInternalFrame implements Screen, ActionListener,
		MouseListener, KeypadDisplayPanel.Listener, MessageBoxPanel.Listener {
	private ServerConnection connection;
	private EventMonitor eventMonitor;
	private KeypadDisplayPanel keypad;
	private XCField lineTargetYieldField;
	private YieldTag lineYieldField;
	private XCField[] layerOffsetFields;
	private PercentageTag[] percentTag;
	private PercentYieldTag[] percentYieldTag;
	private XCField selectedSGField;
	private int wtUnit;
	private final ArrayList<LineDevice> lineDevices;
	private NumberFormat nf2;
	private XCField lineSGField;
	private XCField gaugeWidthField;
	private XCField sheetWidthField;
	private XCField sheetWeightField;
	private MaterialSGEditor swMaterialsPanel;
	private ModalGlassPane modalPane;
	private boolean autoCalcSG;
	private boolean gaugeControl = false;
	private boolean sheetControl = false;
	private double trimPct;
	private int trimPrimaryId = -1;
	private boolean useLayerOffsets;
	private float gaugeWidth;
	private float sheetWidth;
	private float sheetWeight;
	private int lineVoltage;
	private double lineSGValue;

	private void clickLineTargetYield(XCMode xcm) {
		LineDevice masterDevice = getMasterDevice();
		// Editing is allowed only when a master device exists and is not in XC state 0, or has
		// colour 1.
		if (masterDevice != null && (masterDevice.getXCState() != 0
				|| masterDevice.getColor() == 1)) {
			String title = String.format("%s %s", getMsg("Set"), getMsg("Yield"));
			this.keypad = new KeypadDisplayPanel(this.lineTargetYieldField,
					title, 9, 2);
			this.keypad.setFormat(0, 100000000);
			Point location = this.lineTargetYieldField.getParent().getParent()
					.getLocation();
			// The keypad opens 10 px left of the field's container. If its bottom would pass that
			// container's height, it is pulled up to end 10 px above it.
			int x = location.x - this.keypad.getWidth() - 10;
			int y = location.y + 20;
			if (y + this.keypad.getHeight() > this.lineTargetYieldField
					.getParent().getParent().getHeight()) {
				y = this.lineTargetYieldField.getParent().getParent()
						.getHeight()
						- this.keypad.getHeight()
						- 10;
			}
			this.keypad.setLocation(x, y);
			this.keypad.addListener(this);
			showPopupComponent(this.keypad);
			double value = parseNumber(this.lineTargetYieldField.getText());
			// With no target set, start from the current yield in yield modes
			if (value == 0.0
					&& (xcm == XCMode.YIELD_X || xcm == XCMode.YIELD_T)) {
				value = parseNumber(this.lineYieldField.getText());
			}
			// The keypad works on scaled integers that match its decimal count. A yield of 12.34
			// is passed as 1234 for two decimals.
			this.keypad.setValue(Math.round(value * 100.0));
		}
	}

	private void clickLineSG() {
		// Under gauge control, line SG cannot be changed while every device is locked.
		if (this.gaugeControl && this.allDevicesLocked()) {
			return;
		}
		String title = String.format("%s %s", getMsg("Set"), getMsg("Weight"));
		this.keypad = new KeypadDisplayPanel(this.lineSGField, title, 9, 3);
		this.keypad.setFormat(0, 100000000);
		this.keypad.setLocation((this.getWidth() - this.keypad.getWidth()) / 2,
				(this.getHeight() - this.keypad.getHeight()) / 2);
		this.keypad.addListener(this);
		showPopupComponent(this.keypad);
		// With three decimals, an SG of 0.955 goes in as 955.
		this.keypad.setValue(Math.round(this.lineSGValue * 1000.0));
	}

	private void clickGaugeWidth() {
		// Under gauge control, gauge width cannot be changed while every device is locked.
		if (this.gaugeControl && this.allDevicesLocked()) {
			return;
		}
		int decimals = 0;
		if (this.wtUnit == 0 || this.wtUnit == 2) {
			decimals = 2;
		}
		String title = String.format("%s %s", getMsg("Set"), getMsg("Width"));
		this.keypad = new KeypadDisplayPanel(this.gaugeWidthField, title, 9,
				decimals);
		this.keypad.setFormat(0, 100000000);
		this.keypad.setLocation((this.getWidth() - this.keypad.getWidth()) / 2,
				(this.getHeight() - this.keypad.getHeight()) / 2);
		this.keypad.addListener(this);
		showPopupComponent(this.keypad);
		float width = this.gaugeWidth;
		// Convert millimetres to hundredths of an inch
		if (this.wtUnit == 0 || this.wtUnit == 2) {
			// Example: 254 mm becomes 1000, which shows as 10.00 with two decimals. In other units
			// the width is passed as a whole number.
			width = this.gaugeWidth * 100.0F / 25.4F;
		}
		this.keypad.setValue(Math.round(width));
	}

	private void clickSheetWidth() {
		// Under sheet control, sheet width cannot be changed while every device is locked.
		if (this.sheetControl && this.allDevicesLocked()) {
			return;
		}
		int decimals = 0;
		if (this.wtUnit == 0 || this.wtUnit == 2) {
			decimals = 2;
		}
		String title = String.format("%s %s", getMsg("Set"), getMsg("Width"));
		this.keypad = new KeypadDisplayPanel(this.sheetWidthField, title, 9,
				decimals);
		this.keypad.setFormat(0, 100000000);
		this.keypad.setLocation((this.getWidth() - this.keypad.getWidth()) / 2,
				(this.getHeight() - this.keypad.getHeight()) / 2);
		this.keypad.addListener(this);
		showPopupComponent(this.keypad);
		float width = this.sheetWidth;
		// Convert millimetres to hundredths of an inch
		if (this.wtUnit == 0 || this.wtUnit == 2) {
			width = this.sheetWidth * 100.0F / 25.4F;
		}
		this.keypad.setValue(Math.round(width));
	}

	private void clickSheetWeight() {
		String title = String.format("%s %s", getMsg("Set"),
				getMsg("Sheet Weight"));
		this.keypad = new KeypadDisplayPanel(this.sheetWeightField, title, 9, 1);
		this.keypad.setFormat(0, 100000000);
		this.keypad.setLocation((this.getWidth() - this.keypad.getWidth()) / 2,
				(this.getHeight() - this.keypad.getHeight()) / 2);
		this.keypad.addListener(this);
		showPopupComponent(this.keypad);
		double weight = this.sheetWeight;
		// Convert per square metre to per square foot
		if (this.wtUnit == 0 || this.wtUnit == 2) {
			// Example: 107.64 per square metre gives 10.0 per square foot.
			weight /= 10.7639111056;
		}
		// With one decimal, 10.0 per square foot goes in as 100.
		this.keypad.setValue(Math.round(weight * 10.0));
	}

	private void clickLineTrim() {
		final TrimControl trimControl = new TrimControl(this, this.lineDevices);
		trimControl.setListener(new TrimControl.Listener() {
			@Override
			public void sendTrimPercent(double pct, int difId) {
				dismissEditor(trimControl);
				DNSScreen.this.sendTrimPercent(pct, difId);
			}

			@Override
			public void cancelEditor() {
				dismissEditor(trimControl);
			}
		});
		// The same three height tiers apply as for the other line editors.
		if (this.lineDevices.size() < 6) {
			trimControl.setSize(540, 322);
		} else if (this.lineDevices.size() == 6) {
			trimControl.setSize(540, 362);
		} else {
			trimControl.setSize(540, 402);
		}
		trimControl.setInitialValues(this.trimPct, this.trimPrimaryId);
		centerDialog(trimControl);
	}

	private void clickLayerSG(XCField sgField, short deviceId) {
		LineDevice device = findDevice(deviceId);
		// Devices in XC state 2 are never editable here.
		if (device == null || device.getXCState() == 2) {
			return;
		}
		if (this.autoCalcSG) {
			this.selectedSGField = sgField;
			// The material editor is built once and reused, so its listeners are registered only
			// on first use.
			if (swMaterialsPanel == null) {
				swMaterialsPanel = new MaterialSGEditor(this.modalPane);
				addInternalFrameListener(swMaterialsPanel);
				swMaterialsPanel.setListener(new MaterialSGEditor.Listener() {
					@Override
					public void cancelEditor() {
						dismissEditor(swMaterialsPanel);
					}

					@Override
					public void applyChanges() {
						clickMaterialPanelSave();
					}
				});
			}
			// An empty recipe name blocks the editor with an error. So does any named material
			// among the 12 slots that has SG 0.
			if (device.getRecipeName().length() == 0) {
				showMessageBox(getMsg("Error"),
						getMsg("Invalid recipe, material or specific gravity."),
						getMsg("OK"));
				return;
			}
			for (int i = 0; i < 12; i++) {
				if (device.getMatName(i).trim().length() != 0
						&& device.getMatSG(i) == 0) {
					showMessageBox(getMsg("Error"),
							getMsg("Invalid recipe, material or specific gravity."),
							getMsg("OK"));
					return;
				}
			}
			swMaterialsPanel.setLineDevice(device);
			int x = sgField.getParent().getX() + sgField.getX()
					+ sgField.getWidth();
			int y = sgField.getParent().getY() + sgField.getY();
			// This keeps 220 px free below the top edge, 40 more than the editor's 180 px height.
			if (y + 220 > this.getHeight()) {
				y = this.getHeight() - 220;
			}
			swMaterialsPanel.setBounds(x, y, 300, 180);
			swMaterialsPanel.setVisible(true);
			showPopupComponent(swMaterialsPanel);
		} else {
			String title = String.format("%s Gravity: %d", getMsg("Set"),
					deviceId);
			this.keypad = new KeypadDisplayPanel(sgField, title, 9, 3);
			this.keypad.setFormat(0, 100000000);
			this.keypad.setLocation(
					(this.getWidth() - this.keypad.getWidth()) / 2,
					(this.getHeight() - this.keypad.getHeight()) / 2);
			this.keypad.addListener(this);
			showPopupComponent(this.keypad);
			this.keypad.setValue(Math.round(device.getSG() * 1000.0));
		}
	}

	private void clickLayerVoltage(short deviceId, XCMode xcm) {
		if (xcm == XCMode.YIELD_X) {
			LineDevice masterDevice = this.getMasterDevice();
			// In YIELD_X mode, changing voltage needs a master device that is not in XC state 1.
			if (masterDevice == null || masterDevice.getXCState() == 1) {
				return;
			}
		}
		short[] selectedDevs = new short[this.lineDevices.size()];
		int[] voltages = new int[this.lineDevices.size()];
		boolean[] voltagePts = new boolean[this.lineDevices.size()];
		int af = -1;
		for (int i = 0; i < this.lineDevices.size(); i++) {
			LineDevice dev = this.lineDevices.get(i);
			selectedDevs[i] = dev.getId();
			voltages[i] = dev.getVoltage();
			if (dev.getXCState() == 2) {
				voltagePts[i] = false;
			} else {
				voltagePts[i] = true;
				if (deviceId == dev.getId()) {
					af = i;
				}
			}
		}
		// af stays -1 when the clicked device is missing or in XC state 2, and then no panel
		// opens.
		if (af < 0) {
			return;
		}
		VoltageControl voltPanel;
		if (xcm == XCMode.YIELD_D) {
			final VoltageTCVControl tcvPanel = new VoltageTCVControl(
					selectedDevs, voltages, this.lineDevices.size(),
					voltagePts, this.lineVoltage);
			tcvPanel.setListener(new VoltageTCVControl.Listener() {
				@Override
				public void cancelEditor() {
					dismissEditor(tcvPanel);
				}

				@Override
				public void applyVoltages(List<DownloadValue> list) {
					dismissEditor(tcvPanel);
					sendVoltages(list);
				}

				@Override
				public void setTCVVoltage(int voltage) {
					// This sends the line voltage straight away without closing the panel.
					sendTCVVoltage(voltage);
				}
			});
			voltPanel = tcvPanel;
		} else {
			final VoltageControl plainPanel = new VoltageControl(selectedDevs,
					voltages, this.lineDevices.size(), voltagePts);
			plainPanel.setListener(new VoltageControl.Listener() {
				@Override
				public void cancelEditor() {
					dismissEditor(plainPanel);
				}

				@Override
				public void applyVoltages(List<DownloadValue> list) {
					dismissEditor(plainPanel);
					sendVoltages(list);
				}
			});
			voltPanel = plainPanel;
		}
		voltPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		// The height grows by 40 px per tier: fewer than 6 devices, exactly 6, or more than 6.
		if (this.lineDevices.size() < 6) {
			voltPanel.setSize(530, 322);
		} else if (this.lineDevices.size() == 6) {
			voltPanel.setSize(530, 362);
		} else {
			voltPanel.setSize(530, 402);
		}
		centerDialog(voltPanel);
		voltPanel.updateVolts(af);
	}

	private void clickLayerTargetPercent(short primary) {
		int[] pctValues = new int[this.lineDevices.size()];
		int[] offsets = new int[this.lineDevices.size()];
		short[] devIds = new short[this.lineDevices.size()];
		boolean[] selection = new boolean[this.lineDevices.size()];
		int af = -1;
		Arrays.fill(selection, false);
		for (int i = 0; i < this.lineDevices.size(); i++) {
			LineDevice dev = this.lineDevices.get(i);
			devIds[i] = dev.getId();
			if (!this.gaugeControl) {
				// A tag whose id does not match the device at the same index leaves that slot at 0
				// percent, offset 0 and unselected.
				if (this.percentTag[i].getId() != devIds[i]) {
					continue;
				}
				pctValues[i] = dev.getTargetPercent();
				// A non-positive stored target falls back to the value the tag shows.
				if (pctValues[i] <= 0) {
					pctValues[i] = this.percentTag[i].getDisplayValue().intValue();
				}
			} else {
				if (this.percentYieldTag[i].getId() != devIds[i]) {
					continue;
				}
				pctValues[i] = dev.getTargetPercent();
				if (pctValues[i] <= 0) {
					// The yield tag's value is scaled to tenths, so 12.5 becomes 125.
					pctValues[i] = (int) (this.percentYieldTag[i]
							.getDisplayValue() * 10.0);
				}
			}
			offsets[i] = dev.getLayerOffset();
			if (primary == dev.getId()) {
				af = i;
			}
			if (dev.getXCState() != 2) {
				selection[i] = true;
			}
		}
		boolean showOffsets = this.useLayerOffsets
				&& !this.isLayerOffsetSelectable(primary);
		final NewPercentControl percentCtrl = new NewPercentControl(devIds,
				pctValues, offsets, selection, showOffsets);
		percentCtrl.setListener(new NewPercentControl.Listener() {
			@Override
			public void applyPercentages(int[] values, int[] offsets) {
				dismissEditor(percentCtrl);
				sendPercentages(values, offsets);
			}

			@Override
			public void cancelEditor() {
				dismissEditor(percentCtrl);
			}
		});
		// The offset column makes the panel 80 px wider.
		int width = showOffsets ? 610 : 530;
		if (this.lineDevices.size() < 6) {
			percentCtrl.setSize(width, 362);
		} else if (this.lineDevices.size() == 6) {
			percentCtrl.setSize(width, 402);
		} else {
			percentCtrl.setSize(width, 442);
		}
		centerDialog(percentCtrl);
		percentCtrl.initializePcts(af);
	}

	/**
	 * This takes the editor off both the modal pane and the glass pane and hides both, so one call
	 * closes any of these popups.
	 */
	private void dismissEditor(JPanel editor) {
		this.setFocusTraversalPolicy(null);
		editor.setVisible(false);
		modalPane.remove(editor);
		modalPane.setVisible(false);
		JPanel glassPane = (JPanel) getGlassPane();
		glassPane.remove(editor);
		glassPane.setVisible(false);
	}

	private void clickLayerThroughput(short devId, XCMode xcm, boolean isLocked) {
		// Throughput is not editable in YIELD_X or YIELD_T, nor in YIELD_D while locked.
		if (xcm == XCMode.YIELD_X || xcm == XCMode.YIELD_T) {
			return;
		}
		if (xcm == XCMode.YIELD_D && isLocked) {
			return;
		}
		long[] values = new long[lineDevices.size()];
		short[] devIds = new short[lineDevices.size()];
		boolean[] selection = new boolean[lineDevices.size()];
		int af = -1;
		for (int i = 0; i < lineDevices.size(); ++i) {
			LineDevice dev = lineDevices.get(i);
			devIds[i] = dev.getId();
			values[i] = dev.getThruput();
			// Devices in XC state 0 with colour 2, and devices in XC state 2, cannot be selected.
			// If the clicked device is one of them, af stays -1 and nothing opens.
			if (dev.getXCState() == 0 && dev.getColor() == 2) {
				selection[i] = false;
			} else if (dev.getXCState() == 2) {
				selection[i] = false;
			} else {
				selection[i] = true;
				if (devId == dev.getId()) {
					af = i;
				}
			}
		}
		if (af < 0) {
			return;
		}
		boolean unlocked = !allDevicesLocked();
		final ThruputControl inputPanel = new ThruputControl(devIds,
				lineDevices.size(), selection, this.wtUnit, unlocked);
		inputPanel.setListener(new ThruputControl.Listener() {
			@Override
			public void applyThroughputs(List<DownloadValue> list) {
				dismissEditor(inputPanel);
				sendThroughputs(list);
			}

			@Override
			public void applyThroughputsAndLocks(
					List<DownloadValue> list, boolean[] lockStates) {
				dismissEditor(inputPanel);
				sendThroughputsAndLocks(list, lockStates);
			}

			@Override
			public void cancelEditor() {
				dismissEditor(inputPanel);
			}
		});
		if (lineDevices.size() < 6) {
			inputPanel.setSize(540, 322);
		} else if (lineDevices.size() == 6) {
			inputPanel.setSize(540, 362);
		} else {
			inputPanel.setSize(540, 402);
		}
		centerDialog(inputPanel);
		inputPanel.updateThruputs(values, af);
	}

	/**
	 * The loop stops at dev's own entry and removes it. Every entry before it is applied to dev
	 * under its own id. Every entry still in the list, before or after it, is later sent as a
	 * group offset. The caller's list is changed in place. If dev's id is absent, nothing is
	 * removed, and XOF is sent with dev's unchanged offset.
	 */
	private void applyLayerOffsets(LineDevice dev, List<DownloadValue> offsets) {
		Iterator<DownloadValue> iter = offsets.iterator();
		while (iter.hasNext()) {
			DownloadValue value = iter.next();
			int intValue = value.getValue().intValue();
			if (value.getId() == dev.getId()) {
				dev.setLayerOffset(intValue);
				iter.remove();
				break;
			}
			dev.setLayerOffset(value.getId(), intValue);
		}
		int index = findDeviceIndex(dev);
		if (index >= 0) {
			// Offsets are held in hundredths, so 125 shows as 1.25.
			layerOffsetFields[index].setText(nf2.format(dev.getLayerOffset() / 100.0));
		}
		try {
			String eventId = getEventId();
			if (!connection.server.sendParameter(connection.clientId,
					dev.getId(), "XOF", dev.getLayerOffset(), eventId)) {
				showMessageBox(getMsg("Error"),
						getMsg("Failed to update XOF value"), getMsg("OK"));
				return;
			}
			// A monitor row is added only after the server accepts the send.
			eventMonitor.addRow(new KeyCell(new ResponseKey(eventId, 6)),
					new JLabel("XOF"),
					new JLabel(nf2.format(dev.getLayerOffset() / 100.0)),
					new JLabel("" + dev.getId()), new StatusCell());
		} catch (RemoteException e) {
			System.err.println("(DNSScreen:applyLayerOffsets)");
			e.printStackTrace();
		}
		// Remaining values belong to other devices of the group
		if (!offsets.isEmpty()) {
			sendMGFOffsets(offsets);
		}
	}

	private void sendMGFOffsets(List<DownloadValue> offsets) {
		short[] mgfIds = new short[offsets.size()];
		int[] offData = new int[offsets.size()];
		for (int i = 0; i < offsets.size(); i++) {
			DownloadValue dv = offsets.get(i);
			mgfIds[i] = dv.getId();
			offData[i] = dv.getValue().intValue();
		}
		try {
			String lineName = getSelectedLineName();
			// There is one event id per device, in the same order as mgfIds, so each monitor row
			// gets its own key.
			String[] eventIds = new String[mgfIds.length];
			for (int i = 0; i < eventIds.length; i++) {
				eventIds[i] = getEventId();
			}
			if (!connection.server.sendLayerOffsets(connection.clientId,
					lineName, mgfIds, offData, eventIds)) {
				showMessageBox(getMsg("Error"),
						getMsg("Failed to send Offset(s)"), getMsg("OK"));
				return;
			}
			for (int i = 0; i < mgfIds.length; i++) {
				eventMonitor.addRow(new KeyCell(new ResponseKey(eventIds[i], 9)),
						new JLabel("Offset"),
						new JLabel(nf2.format(offData[i] / 100.0)),
						new JLabel("" + mgfIds[i]), new StatusCell());
			}
		} catch (RemoteException e) {
			System.err.println("(DNSScreen:applyLayerOffsets)");
			e.printStackTrace();
		}
	}

	private void clickLayerOffset(short devId) {
		final LineDevice dev = findDevice(devId);
		if (dev == null) {
			return;
		}
		short[] devIds;
		int[] offsets;
		boolean[] sendValues;
		// A device in an MGF group edits the offset of every member. Only online members are
		// marked to send.
		if (!dev.hasMGF()) {
			devIds = new short[1];
			offsets = new int[1];
			sendValues = new boolean[1];
			devIds[0] = dev.getId();
			offsets[0] = dev.getLayerOffset();
			sendValues[0] = dev.getState() == DeviceState.ON_LINE;
		} else {
			List mgfList = dev.getMGFList();
			devIds = new short[mgfList.size()];
			offsets = new int[mgfList.size()];
			sendValues = new boolean[mgfList.size()];
			for (int i = 0; i < mgfList.size(); i++) {
				LineDevice device = (LineDevice) mgfList.get(i);
				devIds[i] = device.getId();
				offsets[i] = device.getLayerOffset();
				sendValues[i] = device.getState() == DeviceState.ON_LINE;
			}
		}
		final LayerOffsetEditor offsetPanel = new LayerOffsetEditor(devIds,
				offsets, sendValues);
		offsetPanel.setListener(new LayerOffsetEditor.Listener() {
			@Override
			public void applyOffsets(List<DownloadValue> list) {
				dismissEditor(offsetPanel);
				applyLayerOffsets(dev, list);
			}

			@Override
			public void cancelEditor() {
				dismissEditor(offsetPanel);
			}
		});
		if (lineDevices.size() < 6) {
			offsetPanel.setSize(540, 362);
		} else if (lineDevices.size() == 6) {
			offsetPanel.setSize(540, 402);
		} else {
			offsetPanel.setSize(540, 442);
		}
		centerDialog(offsetPanel);
		offsetPanel.initOffsets();
	}

	private boolean isLayerOffsetSelectable(short devId) {
		LineDevice dev = findDevice(devId);
		return dev != null && dev.canSendOffset();
	}

	private void sendTrimPercent(double trimPct, int primaryId) {
		// A primary id of 0 or less clears the trim, whatever percentage was given.
		if (primaryId <= 0) {
			this.trimPrimaryId = -1;
			this.trimPct = 0.0;
		} else {
			this.trimPrimaryId = primaryId;
			this.trimPct = trimPct;
		}

		// The fields are set before the call, so they keep the new values even if it throws. The
		// panel is refreshed only when the call succeeds.
		try {
			String line = getSelectedLineName();
			connection.server.setTrimValues(line, this.trimPct, this.trimPrimaryId);
			updateTrimPanel();
		} catch (RemoteException e) {
		}
	}

	/**
	 * Looks up the text in message group 44.
	 */
	private static String getMsg(String key) {
		return G2Client.getText((short) 44, key);
	}

	/**
	 * Returns the blend's specific gravity as 1 / sum(percent / sg) over the slots that have a
	 * material code in lbd. fullRate multiplies both the total and the result, so it cancels out.
	 * Example: two slots at 0.5 with sg 1.000 and 2.000 give 1 / (0.5 + 0.25) = 1.333. A zero
	 * totalVolume makes the result infinite, or NaN when fullRate is also 0.
	 */
	private double CalculateDevicesSpecificGravity(LineDevice device)
			throws RemoteException {
		BlenderKey lbKey = new BlenderKey();
		BlenderData lbd = new BlenderData();
		lbKey.setId(device.getId());
		connection.server.remoteRequest(connection.clientId, 0,
				DatabaseMethod.GET, lbKey, lbd);
		double[] percents = device.getComponentPercents();
		int fullRate = connection.server.getParameter(device.getId(), "FUL");
		double totalVolume = 0.0;
		for (int i = 0; i < 12; i++) {
			if (lbd.getMatCode(i).trim().length() != 0) {
				double sg = 1.0;
				// Material SG is stored in thousandths. A stored 0 counts as 1.0, so it never
				// divides by zero.
				if (device.getMatSG(i) != 0) {
					sg = device.getMatSG(i) / 1000.0;
				}
				totalVolume += percents[i] * fullRate / sg / 10.0;
			}
		}
		return fullRate / totalVolume / 10.0;
	}
}
