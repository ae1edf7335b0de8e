package dac.screens.yield;
import com.peldalin.gg.common.DeviceState;
import com.peldalin.gg.common.DeviceType;
import com.peldalin.gg.common.XCMode;
import dac.awt.KeyCell;
import dac.awt.StatusCell;
import dac.data.ResponseKey;
import dac.data.ShadowBlender;
import dac.remote.ServerConnection;
import dac.screens.EventMonitor;
import dac.screens.Screen;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Control panel for downstream controlled lines
 * 
 */
public class DNSScreen extends JInternalFrame implements
		Screen, ActionListener, MouseListener,
		KeypadDisplayPanel.Listener,
		MessageBoxPanel.Listener {

	private ServerConnection connection;

	/** Eventlog window */
	private EventMonitor eventMonitor;

	private XCField[] layerPercentFields;
	private XCField[] layerSGFields;

	private final ArrayList<LineDevice> lineDevices;

	/** Specific Gravity of the line */
	private XCField lineSGField;

	private XCField gaugeWidthField;
	private XCField lineTargetGaugeField;
	private XCField sheetWidthField;
	private XCField sheetWeightField;

	/** length unit label */
	private String lengthUnit;

	private TotalThruput lineThruputField;
	private XCField lineVoltageField;
	private XCField lineTargetSpeedField;
	private XCField lineTargetYieldField;
	private YieldTag lineYieldField;

	private NumberFormat nf0;
	private NumberFormat nf1;
	private NumberFormat nf2;
	private NumberFormat nf3;

	private double lineSGValue;

	private boolean overrideLineSG;
	private boolean[] overrideMachineSGs;

	private boolean gaugeControl = false;

	private float targetGauge;
	private float gaugeWidth;
	private float sheetWidth;
	private float sheetWeight;
	private int lineVoltage;
	private final int[] lineRules = new int[3];

	private String weightUnit;
	private PercentYieldTag[] percentYieldTag;
	/**
	 * Display units per server unit: shown throughput is server throughput times multiplier.
	 */
	private double multiplier;

	@Override
	public void keyOKButton_Clicked(IXCField field, double value) {
		disposeKeypad();

		final String lineId = getSelectedLineName();

		/* send to server */
		if (field == lineThruputField) {
			if (!setTotalThroughput(lineId, value))
				return;
		} else if (field == lineTargetSpeedField) {
			if (!setLineSpeed(lineId, value))
				return;
		} else if (field == lineTargetYieldField) {
			if (!setLineYield(lineId, value))
				return;
		} else if (field == lineVoltageField) {
			// In YIELD_T mode the voltage is sent as the TCV parameter; in other modes it is sent
			// as the downstream voltage.
			if (getLineMode() == XCMode.YIELD_T) {
				if (!setTCV(value))
					return;
			} else {
				if (!setVoltage(value))
					return;
			}
		} else if (field == gaugeWidthField) {
			applyGaugeWidth(lineId, value);
		} else if (field == lineTargetGaugeField) {
			setGauge(lineId, value);
		} else if (field == sheetWidthField) {
			applySheetWidth(lineId, value);
		} else if (field == sheetWeightField) {
			applySheetWeight(lineId, value);
		} else if (Arrays.asList((IXCField[]) layerSGFields).contains(field)) {
			setSpecificGravity(lineId, (XCField) field, value);
		}

		// Checked apart from the chain above. setSpecificGravity still overwrites this value
		// whenever all enabled SGs are nonzero, without clearing the override flag.
		if (field == lineSGField) {
			/*
			 * the user entered the line sg directly, which overrides the
			 * calculated value
			 */
			lineSGValue = value;
			overrideLineSG = true;
			lineSGField.setText(nf3.format(value));
		}

		updateDSFields();
	}

	private void showLayerPercent(int i, double percent) {
		layerPercentFields[i].setText(nf1.format(percent));
	}

	private void setGauge(final String lineId, double value) {
		setTargetGauge(calcTargetGauge((float) value));
		try {
			connection.server.setTargetGauge(lineId, targetGauge);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private void applyGaugeWidth(final String lineId, double value) {
		setGaugeWidth(calcTargetWidth((float) value));
		try {
			connection.server.setLineGaugeWidth(lineId, gaugeWidth);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private void applySheetWidth(final String lineId, double value) {
		setSheetWidth(calcTargetWidth((float) value));
		try {
			connection.server.setLineSheetWidth(lineId, sheetWidth);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	private void applySheetWeight(final String lineId, double value) {
		setSheetWeight(calcSheetWeight((float) value));
		try {
			connection.server.setLineSheetWeight(lineId, sheetWeight);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the SG entered for one layer, then recomputes total volume and line SG from all
	 * enabled layers. layerSGFields, layerPercentFields, lineDevices, percentYieldTag and
	 * overrideMachineSGs must share the same index order.
	 */
	private void setSpecificGravity(final String lineId, XCField field,
			double value) {
		int fieldIndex = Arrays.asList((IXCField[]) layerSGFields)
				.indexOf(field);
		// A field that is not a layer SG field is ignored.
		if (fieldIndex < 0) {
			return;
		}

		lineDevices.get(fieldIndex).setSG(value);

		/*
		 * only a positive SG overrides the machine value
		 */
		overrideMachineSGs[fieldIndex] = (value > 0);

		percentYieldTag[fieldIndex].setSpecificGravity(value);

		double totalVolume = 0;
		double lineSG = 0;
		boolean samePercent = false;
		boolean invalidSG = false;
		// Disabled devices keep 0 in both arrays but raise neither flag, because the loop skips
		// them before the checks.
		double[] sgs = new double[lineDevices.size()];
		double[] percents = new double[lineDevices.size()];
		for (int i = 0; i < lineDevices.size(); i++) {
			LineDevice device = (LineDevice) lineDevices.get(i);
			/*
			 * don't compute disabled devices
			 */
			if (device.getState() == DeviceState.DISABLED) {
				continue;
			}
			sgs[i] = device.getSG();
			// A device with no target percent takes the percent typed in its field (25 becomes
			// 0.25). Otherwise the target is in tenths of a percent (250 becomes 0.25).
			if (device.getTargetPercent() <= 0) {
				final double userInput = parseNumber(layerPercentFields[i]
						.getText());
				percents[i] = userInput / 100;
			} else {
				percents[i] = (double) device.getTargetPercent() / 1000;
			}

			// Layers with SG 0 are left out of both sums to avoid dividing by zero, but they mark
			// the line SG invalid below.
			if (sgs[i] != 0) {
				totalVolume += device.getThruput() / sgs[i];
				// The line SG is the percent-weighted sum: 60% at 0.92 and 40% at 0.95 give 0.932.
				lineSG += percents[i] * sgs[i];
			}

			/*
			 * a few boolean flags to remember the states of line devices -- use
			 * or not use them later
			 */
			if (sgs[i] == 0) {
				invalidSG = true;
			}
			if (percents[i] == 0) {
				samePercent = true;
			}
		}

		field.setText(nf3.format(value));

		/* send to server */
		try {
			// Sent in thousandths, truncated: 0.925 becomes 925.
			connection.server.setLayerSG(lineId, lineDevices.get(fieldIndex)
					.getId(), (int) (1000 * value));
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		// calcSpecGrPerBlender runs only when every device is locked, no enabled layer has a zero
		// percent or SG, and the edited layer's own values are nonzero.
		if (allDevicesLocked() && !samePercent && !invalidSG) {
			if (value != 0 && sgs[fieldIndex] != 0 && percents[fieldIndex] != 0) {
				calcSpecGrPerBlender(value, fieldIndex);
			}
		}

		/* we re-calc the percent yield tag if need be */
		for (int i = 0; i < lineDevices.size(); i++) {
			percentYieldTag[i].setTotalVolume(totalVolume);
			showLayerPercent(i, percentYieldTag[i].getDisplayValue());
		}

		/* we re-calc the line's SG if need be */
		if (!invalidSG) {
			// With any zero SG among enabled layers, the previous line SG stays displayed and the
			// yield is not updated.
			lineSGValue = lineSG;
			lineSGField.setText(nf3.format(lineSGValue));
			updateYield(lineSGValue, 5, true);
		}
	}

	private boolean setTCV(double value) {
		String msg = "";
		// Values of 10 or more are refused; the value is sent in hundredths, truncated, so 4.56
		// becomes 456.
		if (value >= 10) {
			msg = getMsg("Invalid voltage value");
			showMessageBox(getMsg("Error"), msg, getMsg("OK"));
			return false;
		}

		/*
		 * scale by 100
		 */
		lineVoltage = (int) (value * 100);

		try {
			String responseId = getEventId();
			boolean success = connection.server.sendParameter(connection.clientId, getMasterDeviceId(),
					"TCV", lineVoltage, responseId);

			if (!success) {
				showMessageBox(getMsg("Error"),
						getMsg("Failed to set voltage"), getMsg("OK"));
				return false;
			}

			eventMonitor.addRow(new KeyCell(new ResponseKey(responseId,
					6)), new JLabel("TCV"), new JLabel("" + value),
					new JLabel("" + getMasterDeviceId()), new StatusCell());
		} catch (java.rmi.RemoteException e2) {
		}

		return true;
	}

	/**
	 * Same limit and scaling as setTCV, but sent as the downstream voltage and logged with key 5.
	 */
	private boolean setVoltage(double value) {
		String msg = "";
		if (value >= 10) {
			msg = getMsg("Invalid voltage value");
			showMessageBox(getMsg("Error"), msg, getMsg("OK"));
			return false;
		}

		/*
		 * scale by 100
		 */
		lineVoltage = (int) (value * 100);

		try {
			String responseId = getEventId();
			boolean success = connection.server.setDownStreamVoltage(connection.clientId, 
					getMasterDeviceId(), lineVoltage, responseId);

			if (!success) {
				showMessageBox(getMsg("Error"),
						getMsg("Failed to set voltage"), getMsg("OK"));
				return false;
			}

			logEvent(responseId, 5, "/icons/tcv.GIF",
					String.valueOf(value), getMasterDeviceId());
		} catch (java.rmi.RemoteException e2) {
		}

		return true;
	}

	/**
	 * Asks for confirmation, then sends the adjusted target yield. Returns false only when the
	 * user declines or the server refuses.
	 */
	private boolean setLineYield(final String lineId, double value) {
		double oldValue = parseNumber(lineTargetYieldField.getText());

		String displayStr = String.format(getMsg("Change target Yield from"
				+ " %s %s/%s to %s %s/%s?"), nf2.format(oldValue),
				getMsg("grs"), lengthUnit, nf2.format(value), getMsg("grs"),
				lengthUnit);

		if (JOptionPane.showConfirmDialog(
				getDesktopPane().getTopLevelAncestor(),
				displayStr, getMsg("Attention"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return false;
		}

		/*
		 * a yield ending in zero gets a small offset in the third decimal
		 */
		BigDecimal bd = BigDecimal.valueOf(value).setScale(2,
				RoundingMode.HALF_UP);
		String bds = bd.toString();
		String checkstr = bds.substring(bds.length() - 1);
		double targetYieldD2 = bd.doubleValue();
		if (checkstr.equals("0")) {
			targetYieldD2 += 0.001;
		}

		// Under gauge control, unless lineRules[2] is 1, nothing is sent but true is returned, so
		// the caller still refreshes the fields.
		if (gaugeControl && lineRules[2] != 1) {
			return true;
		}

		XCMode lineMode = getLineMode();

		// Only YIELD_D, YIELD_X and YIELD_T send a target yield; any other mode returns true
		// without sending.
		if (lineMode == XCMode.YIELD_D) {
			try {
				String responseId = getEventId();

				boolean success = connection.server.setTargetYield(connection.clientId, lineId,
						targetYieldD2, responseId);

				if (success) {
					LineDevice device = getMasterDevice();
					if (device != null && allDevicesLocked()) {
						ShadowBlender shadowBlender = connection.server
								.getShadowBlender(connection.clientId, device.getId());
						if (shadowBlender.getDeviceType().equals(DeviceType.MGF_PLUS)) {
							double tempYield = (long) (targetYieldD2 * 1000)
									/ 1000.0;
							connection.server.setTargetYield(connection.clientId,
									lineId, targetYieldD2, responseId);
							shadowBlender.setYieldExtended(targetYieldD2);
						}
					}

					final String displayValue = nf2.format(value);
					lineTargetYieldField.setText(displayValue);
					if (allDevicesLocked()) {
						logEvent(responseId, 4,
								"/icons/yield.GIF", displayValue,
								getMasterDeviceId());
					}
				} else {
					showMessageBox(getMsg("Error"),
							getMsg("Failed to send new yield"), getMsg("OK"));
					return false;
				}
			} catch (java.rmi.RemoteException e) {
			}
		} else if (lineMode == XCMode.YIELD_X || lineMode == XCMode.YIELD_T) {
			try {
				String responseId = getEventId();

				boolean success = connection.server.setTargetYield(connection.clientId, lineId,
						targetYieldD2, responseId);

				if (success) {
					LineDevice device = getMasterDevice();
					if (device != null && allDevicesLocked()) {
						ShadowBlender shadowBlender = connection.server
								.getShadowBlender(connection.clientId, device.getId());
						if (shadowBlender.getDeviceType().equals(DeviceType.MGF_PLUS)) {
							double tempYield = (long) (targetYieldD2 * 1000)
									/ 1000.0;
							shadowBlender.setYieldExtended(targetYieldD2);
						}
					}

					final String displayValue = nf2.format(value);
					lineTargetYieldField.setText(displayValue);
					if (allDevicesLocked()) {
						logEvent(responseId, 4,
								"/icons/yield.GIF", displayValue,
								getMasterDeviceId());
					}
				} else {
					showMessageBox(getMsg("Error"),
							getMsg("Failed to send new yield"), getMsg("OK"));
					return false;
				}
			} catch (java.rmi.RemoteException e) {
			}
		}

		return true;
	}

	private boolean setLineSpeed(String lineId, double lineSpeed) {
		double oldLineSpeed = parseNumber(lineTargetSpeedField.getText());
		final String unit1 = lengthUnit;
		final String unit2 = getMsg("min");

		String displayStr = String.format(getMsg("Change target Line speed from %s %s/%s to %s %s/%s?"), 
				nf1.format(oldLineSpeed),unit1,unit2,nf1.format(lineSpeed), unit1, unit2);

		if (JOptionPane.showConfirmDialog(
				getDesktopPane().getTopLevelAncestor(),
				displayStr, getMsg("Attention"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return false;
		}

		LineDevice device = getMasterDevice();
		if (device == null) {
			return false;
		}

		if (!gaugeControl) {
			try {
				/* per minute to per second */
				double mpm = lineSpeed / 60.0;

				String responseId = getEventId();

				boolean success = connection.server.setTargetLineSpeed(connection.clientId, lineId,
						mpm, responseId);

				if (success) {
					logEvent(responseId, 4, "/icons/linespeed.GIF",
							nf2.format(lineSpeed), device.getId());
					lineTargetSpeedField.setText(nf1.format(lineSpeed));
					return true;
				} else {
					showMessageBox(getMsg("Error"),
							getMsg("Failed to send new line speed."), getMsg("OK"));
					return false;

				}
			} catch (java.rmi.RemoteException e) {
				return true;
			}
		} else {
			double mu = lineYieldField.getDisplayValue();
			double mv = lineSpeed;
			// Throughput from yield and speed per minute: yield 2 at 5 per minute gives 2 * 5 *
			// 600 = 6000.
			mu = mu * mv * 60 * 10;
			adjustTP(mu);

			try {
				// Speed per second times CPL, truncated to an int: 120 per minute with CPL 50
				// gives 100. This branch does not update the target speed field.
				int rate = (int) (lineSpeed * device.getCPL() / 60);
				String responseId = getEventId();

				boolean success = connection.server.setDownStreamRate(connection.clientId, device
						.getId(), rate, responseId);

				if (success) {
					logEvent(responseId, 4, "/icons/linespeed.GIF",
							nf2.format(lineSpeed), device.getId());
				} else {
					showMessageBox(getMsg("Error"),
							getMsg("Failed to send new line speed."), getMsg("OK"));
					return false;
				}
			} catch (java.rmi.RemoteException e2) {
			}
		}

		return true;
	}

	private boolean setTotalThroughput(String lineId, double value) {
		double oldValue = lineThruputField.getDisplayValue().doubleValue();

		String displayStr = String.format(getMsg("Change Total Throughput from %s %s/%s to %s %s/%s?"),
				nf0.format(oldValue * multiplier), weightUnit, getMsg("hr"), 
				nf0.format(value), weightUnit, getMsg("hr"));

		if (JOptionPane.showConfirmDialog(
				getDesktopPane().getTopLevelAncestor(),
				displayStr, getMsg("Attention"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return false;
		}

		// Entered values are in display units. The server value is display / multiplier, the
		// inverse of how the old value is shown in the prompt.
		double newValue = (value / multiplier);

		if (gaugeControl) { // pass total throughput to calc speed in mpm
			LineDevice device = getMasterDevice();
			if (device == null) {
				return false;
			}

			// get a yield, if not exists, then get current display yield
			double yield = parseNumber(lineTargetYieldField.getText());
			if (yield == 0) {
				yield = lineYieldField.getDisplayValue();
			}

			// Inverse of the gauge-control formula in setLineSpeed (throughput = yield * speed *
			// 600): a throughput of 6000 at yield 2 gives a speed of 5 per minute.
			double mpmSpeed = (newValue / 10 / 60 / yield);
			adjustTP(newValue);
			try {
				// Speed per minute to per second, times CPL, truncated: 5 per minute with CPL 120
				// gives 10.
				int rate = (int) (mpmSpeed / 60 * device.getCPL());
				String responseId = getEventId();

				boolean success = connection.server.setDownStreamRate(connection.clientId,
						device.getId(), rate, responseId);

				if (success) {
					logEvent(responseId, 4, "/icons/linespeed.GIF",
							nf2.format(mpmSpeed), device.getId());
					return true;
				} else {
					showMessageBox(getMsg("Error"),
							getMsg("Failed to send new line speed."), getMsg("OK"));
					return false;
				}
			} catch (java.rmi.RemoteException e) {
				return true;
			}
		}

		XCMode lineMode = getLineMode();

		switch (lineMode) {
		case EXTRUSION:
			/* 
			 * calc total tp per layer
			 */
			Iterator<LineDevice> it = lineDevices.iterator();
			while (it.hasNext()) {
				LineDevice device = (LineDevice) it.next();
				double layerPercent = device.getTargetPercent();
				double throughput;
				if (layerPercent > 0) {
					// Target percent is in tenths of a percent: 250 means 25%, so a new total of
					// 800 gives this layer 200.
					throughput = (layerPercent / 1000) * newValue;
				} else {
					// Without a target percent the layer keeps its share of the old total: 100 out
					// of an old 400 becomes 200 out of a new 800.
					double oldThroughput = device.getThruput();
					double newThroughput = (oldThroughput / oldValue) * newValue;
					throughput = newThroughput;
				}

				// Devices are sent one at a time, and the method returns on the first refused one,
				// so devices earlier in the list have already been changed. Every device is
				// included here, whatever its state.
				try {
					String responseId = getEventId();

					if (sendThroughput(device, (long) throughput, responseId)) {
						logEvent(responseId, 3, "/icons/thruput.GIF",
								nf2.format(throughput * multiplier), device.getId());
					} else {
						showMessageBox(getMsg("Error"),
								getMsg("Failed to set thruput"), getMsg("OK"));
						return false;
					}
				} catch (java.rmi.RemoteException e) {
					System.err.println("Add err message");
					e.printStackTrace();
				}
			}
			break;
		case YIELD_D:
			try {
				String responseId = getEventId();

				boolean success = connection.server.setTargetThruput(connection.clientId, lineId,
						newValue, responseId);

				if (success) {
					logEvent(responseId, 3, "/icons/thruput.GIF",
							String.valueOf(value), getMasterDeviceId());
				} else {
					showMessageBox(getMsg("Error"),
							getMsg("Failed to set thruput"), getMsg("OK"));
					return false;
				}
			} catch (java.rmi.RemoteException e) {
			}
			break;
		// Other modes send nothing and still return true.
		default:
			break;
		}

		return true;
	}

	/**
	 * Returns true for a device that is not locked. Success depends only on the XCV parameter
	 * being accepted; the result of the unlock call is not checked. Both calls share one response
	 * id.
	 */
	private boolean unlockLayer(LineDevice device) {
		// XC state 1: locked
		if (device.getXCState() != 1) {
			return true;
		}

		try {
			final short id = device.getId();
			String responseId = getEventId();
			final String lineId = getSelectedLineName();

			connection.server.lineUnlockDevice(connection.clientId, lineId, id, responseId);

			if (!connection.server.sendParameter(connection.clientId, id, "XCV", device.getVoltage(),
					responseId)) {
				return false;
			}

			eventMonitor.addRow(new KeyCell(new ResponseKey(responseId,
					6)), new JLabel(new ImageIcon(
					getClass().getResource("/icons/yield.GIF"))), new JLabel(
					new ImageIcon(getClass().getResource("/icons/unlock.gif"))),
					new JLabel(Integer.toString(id)), new StatusCell());
		} catch (RemoteException e) {
			return false;
		}

		return true;
	}

	/**
	 * Only ON_LINE devices are unlocked. A failure does not stop the loop, and one message covers
	 * all failures.
	 */
	private void unlockLine() {
		boolean isError = false;
		for (LineDevice device : lineDevices) {
			if (device.getState() != DeviceState.ON_LINE) {
				continue;
			}
			if (!unlockLayer(device)) {
				isError = true;
			}
		}
		if (isError) {
			showMessageBox(getMsg("Error"), getMsg("Failed to set voltage"), getMsg("OK"));
		}
	}

	/**
	 * Mirrors unlockLayer: an already locked device counts as success.
	 */
	private boolean lockDevice(LineDevice device) {
		// XC state 1: locked
		if (device.getXCState() == 1) {
			return true;
		}

		try {
			String responseId = getEventId();
			final String lineId = getSelectedLineName();

			boolean success = connection.server.lineLockDevice(connection.clientId, lineId, 
					device.getId(), responseId);

			if (!success) {
				return false;
			}

			eventMonitor
					.addRow(new KeyCell(new ResponseKey(responseId,
							3)), new JLabel(new ImageIcon(
							getClass().getResource("/icons/thruput.GIF"))),
							new JLabel(new ImageIcon(getClass().getResource(
									"/icons/lock.gif"))), new JLabel(Short
									.toString(device.getId())),
							new StatusCell());
		} catch (RemoteException e) {
			return false;
		}

		return true;
	}

	/**
	 * Locks every ON_LINE device, and on any failure shows one error and stops. When all succeed,
	 * the blender's yield replaces the server's target yield if the two differ. Remote errors here
	 * propagate to the caller.
	 */
	private void lockLine() throws RemoteException {
		boolean isError = false;
		for (LineDevice device : lineDevices) {
			if (device.getState() != DeviceState.ON_LINE) {
				continue;
			}
			if (!lockDevice(device)) {
				isError = true;
			}
		}
		if (isError) {
			showMessageBox(getMsg("Error"), getMsg("Failed to set thruput"), getMsg("OK"));
			return;
		} else {
			/*
			 * all are locked successfully, resend the blender's yield as the
			 * target yield if they differ.
			 */
			LineDevice device = getMasterDevice();
			final String lineId = getSelectedLineName();
			final double targetYield = connection.server.getTargetYield(lineId);

			double shadowYield;
			final ShadowBlender shadowBlender = connection.server.getShadowBlender(connection.clientId, device
					.getId());
			// MGF_PLUS blenders report their yield through the extended field.
			if (shadowBlender.getDeviceType().equals(DeviceType.MGF_PLUS)) {
				shadowYield = shadowBlender.getYieldExtended();
			} else {
				shadowYield = shadowBlender.getYield();
			}

			// The target is rounded to two decimals before the comparison: 12.3456 becomes 12.35.
			double targetYieldD2 = (double) Math.round(targetYield * 100) / 100;

			if (shadowYield != targetYieldD2 && allDevicesLocked()) {
				String responseId = getEventId();
				// A NaN target, or a NaN or infinite blender yield, leaves the target unchanged.
				if (!Double.isNaN(targetYieldD2) && !Double.isNaN(shadowYield)
						&& !Double.isInfinite(shadowYield)) {
					targetYieldD2 = shadowYield;
					responseId = getEventId();
					connection.server.setTargetYield(connection.clientId, lineId, targetYieldD2,
							responseId);
				}
			}
		}
	}

	/**
	 * Codes 1 to 12 name the empty hopper. Any code outside 1 to 15, including 0, gives an empty
	 * message.
	 */
	private String getAlarmMessage(int code) {
		String msg = "";

		if (code >= 1 && code <= 12) {
			msg = getMsg("The following hopper is out of material") 
					+ ": " + code;
		} else if (code == 13) {
			msg = getMsg("Batch alarm");
		} else if (code == 14) {
			msg = getMsg("Bail out alarm");
		} else if (code == 15) {
			msg = getMsg("Dump alarm");
		}
		return msg;
	}

	private void updateAlarm(LineDevice device, JLabel label) {
		String msg = this.getAlarmMessage(device.getAlarmCode());

		// An empty message means no alarm.
		if (msg.trim().length() != 0) {
			label.setIcon(new ImageIcon(getClass().getResource(
					"/icons/alarm-on.GIF")));
			label.setBackground(Color.RED);
		} else {
			label.setIcon(new ImageIcon(getClass().getResource(
					"/icons/alarm-off.GIF")));
			label.setBackground(Color.WHITE);
		}

		label.setToolTipText(" " + msg);
	}

}
