package dac.screens.yield;
import com.peldalin.gg.common.DeviceState;
import com.peldalin.gg.common.XCMode;
import dac.remote.ServerConnection;
import dac.screens.Screen;
import dac.util.Util;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.TableModel;

@SuppressWarnings("serial")
public class DNSScreen extends JInternalFrame
		implements Screen, ActionListener, MouseListener,
		KeypadDisplayPanel.Listener, MessageBoxPanel.Listener
{
	// general
	private ServerConnection connection;

	private KeypadDisplayPanel keypad;

	// controls
	private XCField lineSGField;

	private TotalThruput lineThruputField;
	private XCField lineTargetSpeedField;
	private XCField lineVoltageField;
	private LineSpeed lineSpeedField;
	private JLabel lineSpeedUnits, lineCalcYieldUnits;
	private XCField lineTargetYieldField;
	private YieldTag lineYieldField;
	private JLabel lineYieldUnits, sheetWeightUnits, sheetCalcYieldUnits;
	private XCField lineGaugeField;
	private JLabel lineGaugeUnits;
	private JLabel[] layerIDLabels;
	private XCField[] layerIDFields, layerVoltageFields, layerThruputFields,
			layerPercentFields, layerPercentTargetFields, layerOffsetFields, layerSGFields;
	private JLabel[] descriptionLabel, layerIcons;
	private PercentageTag[] percentTag;
	private PercentYieldTag[] percentYieldTag;

	private XCField selectedSGField;

	private int wtUnit;

	// weight conversion factor and display units
	private double multiplier;
	private String weightUnit, lengthUnit;

	private final ArrayList<LineDevice> lineDevices;
	private NumberFormat nf1, nf2, nf3;
	private final ArrayList<DNSBlender> listeners;
	private ArrayList<DNSBlender> dnsBlenders;

	private XCField gaugeWidthField, lineTargetGaugeField;
	private XCField sheetWidthField, sheetWeightField, lineCalcYieldField,
			sheetCalcYieldField;
	private MaterialSGEditor swMaterialsPanel;
	private ModalGlassPane modalPane;

	private boolean[] overrideMachineSGs;
	private boolean layFlat;

	private XCField trimValueLabel;

	private boolean gaugeControl = false, sheetControl = false,
			trimControl = false;

	private double trimPct;
	private float targetGauge, gaugeWidth, sheetWidth, sheetWeight;
	private int lineVoltage;
	private double lineSGValue;

	/**
	 * Refreshes the line-level readouts. It returns early until the speed, yield and voltage
	 * fields exist, so it can be called before those controls are built.
	 */
	private void updateDSFields() {
		if (lineSpeedField == null || lineYieldField == null
				|| lineVoltageField == null)
			return;

		double yield = lineYieldField.getDisplayValue();

		// line controls if gauge control
		if (gaugeControl) {
			// gauge
			double ptr = this.lineSGValue;
			double sgSubs = ptr;
			// Lay-flat doubles the width used for gauge and target yield. For example, gaugeWidth
			// 500 becomes 1000.
			double width = layFlat ? gaugeWidth * 2 : gaugeWidth;
			// When SG or width is not positive, the gauge text is left as it was, which avoids a
			// division by zero.
			if (ptr > 0 && width > 0) {
				// wtUnit 0 and 2 take the mil branch and every other value shows microns. The same
				// split recurs below.
				if (wtUnit != 0 && wtUnit != 2) {
					lineGaugeField.setText(nf1.format(yield
							/ (ptr * width) * 1000));
					lineGaugeUnits.setText(getMsg("microns"));
				} else {
					// Dividing by 25.4 turns millimetres into inches, which gives the mil figure.
					lineGaugeField.setText(nf1.format(yield
							* 3280.84 / (ptr * width) / 25.4));
					lineGaugeUnits.setText(getMsg("mil"));
				}
			}
			// target yield
			double ty = width * targetGauge * sgSubs;
			if (wtUnit != 0 && wtUnit != 2) {
				lineCalcYieldField.setText(nf2.format(ty / 1000));
				lineTargetYieldField.setText(nf2.format(ty / 1000));
			} else {
				lineCalcYieldField.setText(nf2.format(ty / 3280.84));
				lineTargetYieldField.setText(nf2.format(ty / 3280.84));
			}
			lineCalcYieldUnits.setText(getMsg("grs") + "/" + lengthUnit);
		}
		// sheet controls if sheet control
		if (sheetControl) {
			// Example: sheetWidth 1500 becomes 1.5, so weight 80 gives a sheet yield of 120.
			double width = sheetWidth / 1000.;
			double weight = sheetWeight;
			double displayWeight = weight;
			if (wtUnit == 0 || wtUnit == 2) {
				// 10.7639111056 is the number of square feet in a square metre.
				displayWeight /= 10.7639111056;
			}
			sheetWeightField.setText(nf1.format(displayWeight));
			sheetWeightUnits.setText("<html>" + getMsg("grs") + "/" + lengthUnit //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ "<sup>2</sup></html>"); //$NON-NLS-1$
			double sheetYield = 0;
			// A zero or negative width or weight leaves the sheet yield at 0.
			if (width > 0 && weight > 0) {
				sheetYield = weight * width;
			}
			if (wtUnit == 0 || wtUnit == 2) {
				sheetYield /= 3.28084;
			}
			sheetCalcYieldField.setText(nf2.format(sheetYield));
			sheetCalcYieldUnits.setText(getMsg("grs") + "/" + lengthUnit); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// The raw speed is scaled by 60 for the per-minute unit, while the tooltip keeps the PTR
		// and CPL values.
		double lineMPM = lineSpeedField.getDisplayValue() * 60.0;
		String tip = "PTR: " + lineSpeedField.getPTR() + " / CPL: "
				+ lineSpeedField.getCPL();
		lineSpeedField.setText(nf1.format(lineMPM));
		lineSpeedField.setToolTipText(tip);
		lineSpeedUnits.setText(lengthUnit + "/" + getMsg("min")); //$NON-NLS-1$ //$NON-NLS-2$

		lineYieldField.setText(nf2.format(yield));
		String yieldTip = "Raw: " + (float) yield;
		lineYieldField.setToolTipText(yieldTip);
		lineYieldUnits.setText(getMsg("grs") + "/" + lengthUnit); //$NON-NLS-1$ //$NON-NLS-2$

		// prevent line voltage from exceeding 10V
		double tcv = Math.min(lineVoltage / 100., 10);
		// lineVoltage counts hundredths of a volt, so 850 shows as 8.50 and 1234 is capped to
		// 10.00.
		lineVoltageField.setText(nf2.format(tcv));

		boolean allSlave = allDevicesLocked();

		XCMode lineMode = getLineMode();

		// The target yield field takes the master's layer colour only in the yield modes, with no
		// gauge or sheet control, and with every device locked. If there is no master, its
		// background is left unchanged.
		if ((lineMode == XCMode.YIELD_X
				|| lineMode == XCMode.YIELD_T
				|| lineMode == XCMode.YIELD_D)
				&& !gaugeControl && !sheetControl && allSlave) {
			LineDevice master = getMasterDevice();
			if (master != null) {
				lineTargetYieldField.setBackground(getLayerColor(master));
			}
		} else {
			lineTargetYieldField.setBackground(Color.WHITE);
		}

		// The width fields are green, meaning selectable, while any device is unlocked.
		gaugeWidthField.setBackground(allSlave ? Color.WHITE : Color.GREEN);
		sheetWidthField.setBackground(allSlave ? Color.WHITE : Color.GREEN);
	}
	
	/**
	 * Updates only the row whose device id matches. Disabled devices are zeroed only up to and
	 * including the match, because the loop breaks there.
	 */
	private void updateDeviceTags(short id) {
		for (int i = 0; i < lineDevices.size(); i++) {
			LineDevice ld = lineDevices.get(i);
			if (ld.getState() == DeviceState.DISABLED) {
				ld.setThruput(0L);
				ld.setVoltage(0);
			}

			// Index i addresses every layer array, so those arrays must stay parallel to
			// lineDevices.
			if (ld.getId() != id) continue;
			long thruput = ld.getThruput();
			String tp = String
					.format(" %.1f %s/%s", thruput * multiplier, weightUnit, getMsg("hr")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			layerThruputFields[i].setText(tp);
			layerThruputFields[i].setToolTipText("Raw: " + thruput);
			tp = String.format(" %.2f V", ld.getVoltage() / 100.f); //$NON-NLS-1$
			layerVoltageFields[i].setText(tp);

			String d = ld.getDescription().trim();
			if (d.length() == 0)
				d = Util.pad(d, 10);
			descriptionLabel[i].setText(d);

			layerSGFields[i].setBackground(gaugeControl && !allDevicesLocked() ? Color.GREEN
					: Color.WHITE);

			layerOffsetFields[i].setText(nf2.format(ld.getLayerOffset() / 100.));
			layerOffsetFields[i].setBackground(isLayerOffsetSelectable(id) ? Color.GREEN : Color.WHITE);
			// re-enable selected fields if device comes online
			if (ld.getXCState() == 1) {
				XCMode lineMode = getLineMode();
				if (lineMode == XCMode.YIELD_D) {
					if (!allDevicesLocked()) {
						layerThruputFields[i].setBackground(getLayerColor(ld));
					} else {
						layerThruputFields[i].setBackground(Color.WHITE);
					}
				} else if (lineMode != XCMode.YIELD_X
						&& lineMode != XCMode.YIELD_T) {
					layerThruputFields[i].setBackground(getLayerColor(ld));
				}
				layerVoltageFields[i].setBackground(Color.WHITE);
				layerPercentFields[i].setBackground(Color.WHITE);
				layerIDFields[i].setBackground(Color.WHITE);
				lineVoltageField.setBackground(Color.WHITE);
				layerPercentTargetFields[i].setBackground(Color.GREEN);
			} else if (ld.getXCState() == 0) {
				if (getLineMode() != XCMode.YIELD_T) {
					layerVoltageFields[i].setBackground(getLayerColor(ld));
					lineVoltageField.setBackground(Color.WHITE);
				} else {
					layerVoltageFields[i].setBackground(Color.WHITE);
					lineVoltageField.setBackground(getLayerColor(ld));
				}
				layerThruputFields[i].setBackground(Color.WHITE);
				layerPercentFields[i].setBackground(Color.WHITE);
				layerIDFields[i].setBackground(Color.WHITE);
				layerPercentTargetFields[i].setBackground(Color.GREEN);
			} else {
				// mask off xc controlled fields if device
				// goes offline
				layerIDFields[i].setBackground(Color.GRAY);
				layerThruputFields[i].setBackground(Color.GRAY);
				layerVoltageFields[i].setBackground(Color.GRAY);
				layerPercentFields[i].setBackground(Color.GRAY);
				layerSGFields[i].setBackground(Color.GRAY);
				layerPercentTargetFields[i].setBackground(Color.GRAY);
				layerOffsetFields[i].setBackground(Color.GRAY);
			}

			double percent = 0;
			if (!gaugeControl && percentTag[i] != null)
				percent = percentTag[i].getDisplayValue().longValue() / 10.;
			else if (gaugeControl && percentYieldTag[i] != null)
				percent = percentYieldTag[i].getDisplayValue();
			layerPercentFields[i].setText(nf1.format(percent));

			updateAlarm(ld, layerIcons[i]);
			break;
		}
	}

	private void updateTrimPanel() {
		trimValueLabel.setText(nf1.format(trimPct));
	}

	/**
	 * Adding and removing listeners both lock this screen.
	 */
	synchronized void addDatabaseListener(DNSBlender listener) {
		listeners.add(listener);
	}

	synchronized void removeDatabaseListener(DNSBlender listener) {
		listeners.remove(listener);
		// Removing a listener also detaches it from the desktop pane.
		this.getDesktopPane().remove(listener);
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		Component c = e.getComponent();
		for (int i = 0; i < lineDevices.size(); i++) {
			if (c == layerIcons[i] || c == layerIDLabels[i]
					|| c == layerIDFields[i]) {
				String idtxt = layerIDFields[i].getText().trim();
				// A blank ID is ignored. A non-numeric ID throws from parseShort.
				if (idtxt.length() == 0)
					return;
				short id = Short.parseShort(idtxt);
				DNSBlender found = null;
				// Keeps one blender window per id, so repeated clicks reuse it. A closed window is
				// added to the desktop again before it is shown.
				for (DNSBlender value : dnsBlenders) {
					if (value.getId() == id) {
						found = value;
						break;
					}
				}
				if (found == null) {
					found = new DNSBlender(id, connection,
							this, getMsg("Line Blender")); //$NON-NLS-1$
					found.setBounds(0, 0, 737, 550);
					dnsBlenders.add(found);
					getDesktopPane().add(found);
				} else if (found.isClosed()) {
					getDesktopPane().add(found);
				}
				found.show();
				found.toFront();
				return;
			}
		}

		final XCMode CRNTMODE = getLineMode();
		boolean slaved = allDevicesLocked();

		if (c == lineThruputField) {
			if (slaved
					&& (CRNTMODE == XCMode.EXTRUSION || CRNTMODE == XCMode.YIELD_D)) {
				clickLineThroughput();
			}
			return;
		}

		// Every component reaching this point must be an XCField, or the cast throws.
		XCField f = (XCField) c;

		int ndx = Arrays.asList(layerPercentTargetFields).indexOf(f);
		if (ndx >= 0) {
			short id = Short.parseShort(layerIDFields[ndx].getText().trim());
			clickLayerTargetPercent(id);
		} else if ((ndx = Arrays.asList(layerVoltageFields).indexOf(f)) >= 0) {
			short id = Short.parseShort(layerIDFields[ndx].getText().trim());
			LineDevice d = findDevice(id);
			if (d != null && d.getXCState() != 1) {
				clickLayerVoltage(id, CRNTMODE);
			}
		} else if ((ndx = Arrays.asList(layerThruputFields).indexOf(f)) >= 0) {
			short id = Short.parseShort(layerIDFields[ndx].getText().trim());
			clickLayerThroughput(id, CRNTMODE, slaved);
		} else if ((ndx = Arrays.asList(layerSGFields).indexOf(f)) >= 0
				&& (CRNTMODE == XCMode.YIELD_X || CRNTMODE == XCMode.YIELD_T
						|| CRNTMODE == XCMode.YIELD_D) && !slaved) {
			short id = Short.parseShort(layerIDFields[ndx].getText().trim());
			clickLayerSG(layerSGFields[ndx], id);
		}

		// This is a separate chain from the one above, so an offset click first falls through that
		// chain without a match.
		ndx = Arrays.asList(layerOffsetFields).indexOf(f);
		if (ndx >= 0) {
			short id = Short.parseShort(layerIDFields[ndx].getText().trim());
			if (isLayerOffsetSelectable(id)) {
				clickLayerOffset(id);
			}
		} else if (c == lineVoltageField) {
			if (CRNTMODE == XCMode.YIELD_T
					|| (CRNTMODE == XCMode.YIELD_D && !slaved)) {
				clickLineVoltage(CRNTMODE);
			}
		} else if (c == lineTargetSpeedField) {
			if (slaved
					&& (CRNTMODE == XCMode.YIELD_T || CRNTMODE == XCMode.YIELD_D)) {
				clickLineTargetSpeed(CRNTMODE);
			}
		} else if (c == lineTargetYieldField) {
			if ((!gaugeControl && !sheetControl)
					&& (CRNTMODE == XCMode.YIELD_X
							|| CRNTMODE == XCMode.YIELD_T || CRNTMODE == XCMode.YIELD_D)) {
				clickLineTargetYield(CRNTMODE);
			}
		} else if (c == lineSGField) {
			if (noDeviceSG()) {
				clickLineSG();
			}
		} else if (c == gaugeWidthField) {
			clickGaugeWidth();
		} else if (c == lineTargetGaugeField) {
			clickLineGauge();
		} else if (c == sheetWidthField) {
			clickSheetWidth();
		} else if (c == sheetWeightField) {
			clickSheetWeight();
		} else if (c == trimValueLabel) {
			if (trimControl)
				clickLineTrim();
		}
	}

	/**
	 * Returns true only when no layer SG field parses above 0. The line SG can be edited only in
	 * that case.
	 */
	private boolean noDeviceSG() {
		for (int i = 0; i < lineDevices.size(); i++) {
			if (parseNumber(layerSGFields[i].getText()) > 0) {
				return false;
			}
		}
		return true;
	}

	private void showPopupComponent(JComponent component) {
		modalPane.add(component);
		modalPane.setVisible(true);
		this.getGlassPane().setVisible(true);
		this.getGlassPane().validate();
	}

	private void centerDialog(JPanel dialog) {
		int w = getWidth();
		int h = getHeight();
		int dw = dialog.getWidth();
		int dh = dialog.getHeight();
		dialog.setLocation((w - dw) / 2, (h - dh) / 2);
		showPopupComponent(dialog);
	}

	private void clickLineGauge() {
		String title = String.format("%s %s", getMsg("Set"), getMsg("Gauge")); //$NON-NLS-1$ //$NON-NLS-2$
		keypad = new KeypadDisplayPanel(lineTargetGaugeField,
				title, 9, 1);
		keypad.setFormat(0, 100000000);
		int x = (getWidth() - keypad.getWidth()) / 2, y = (getHeight() - keypad
				.getHeight()) / 2;
		keypad.setLocation(x, y);
		keypad.addListener(this);
		showPopupComponent(keypad);

		// The keypad works in tenths with one decimal. For example, 50.0 is passed as 500, and in
		// the mil branch it is first divided by 25.4.
		double g = targetGauge;
		if (wtUnit == 0 || wtUnit == 2) {
			g /= 25.4;
		}
		keypad.setValue(Math.round(g * 10));
	}

	private void clickMaterialPanelSave() {
		modalPane.remove(swMaterialsPanel);
		modalPane.setVisible(false);
		this.getGlassPane().setVisible(false);

		// get material values from the table
		TableModel m = swMaterialsPanel.getMaterialTable()
				.getModel();
		// The last table row holds the calculated SG for the selected field.
		int r = m.getRowCount() - 1;
		String calc = m.getValueAt(r, 1).toString();
		this.selectedSGField.setText(calc);
		double sg = parseNumber(calc);

		XCField f = selectedSGField;
		int ndx = Arrays.asList(layerSGFields).indexOf(f);
		// If the selected field is not a layer SG field, its text is still updated but nothing is
		// stored or sent.
		if (ndx < 0)
			return;
		overrideMachineSGs[ndx] = true;

		LineDevice device = swMaterialsPanel.getLineDevice();
		device.setSG(sg);

		// Twelve material slots are sent as thousandths, so 0.925 becomes 925. A slot whose name
		// matches no table row sends 0.
		int[] val = new int[12];
		// get spec grav for each material
		for (int i = 0; i < val.length; i++) {
			val[i] = 0;
			for (int j = 0; j < m.getRowCount(); j++) {
				String mName = device.getMatName(i).trim();
				Object tabName = m.getValueAt(j, 0);
				if (mName.equals(tabName)) {
					String name = m.getValueAt(j, 1).toString();
					val[i] = (int) (parseNumber(name) * 1000);
					break;
				}
			}
		}

		// set grav values in memory
		for (int i = 0; i < val.length; i++) {
			device.setMatSG(i, val[i]);
		}

		// now send to server
		try {
			String line = getSelectedLineName();
			connection.server.setSpecGravs(line, device.getId(), val);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		double[] thruputs = new double[lineDevices.size()];
		double[] percents = new double[lineDevices.size()];
		double[] sgs = new double[lineDevices.size()];
		boolean zeroSG = false, allOn = true;

		Arrays.fill(thruputs, 0);
		double sumThruputs = 0;

		// Disabled devices keep thruput, percent and SG at 0, and they never set zeroSG.
		for (int i = 0; i < lineDevices.size(); i++) {
			LineDevice ld = lineDevices.get(i);
			if (ld.getState() == DeviceState.DISABLED)
				continue;
			sgs[i] = ld.getSG();
			if (gaugeControl) {
				if (sgs[i] != 0) {
					thruputs[i] = ld.getThruput();
					thruputs[i] /= sgs[i];
					sumThruputs += thruputs[i];
				}
			} else {
				percents[i] = parseNumber(layerPercentFields[i].getText()) / 100.;
			}

			// Any enabled device with SG 0 blocks the line SG update below.
			if (sgs[i] == 0) {
				zeroSG = true;
			}
		}

		double sgSum = 0;
		if (gaugeControl) {
			for (int i = 0; i < lineDevices.size(); i++) {
				// Shares are taken by volume, that is thruput divided by SG. For example, 100 at
				// SG 1.0 and 300 at SG 1.5 give volumes 100 and 200, shares 1/3 and 2/3, and a
				// line SG of 1.333.
				if (sumThruputs != 0)
					percents[i] = thruputs[i] / sumThruputs;
				else
					percents[i] = 0.0;
				sgSum += percents[i] * sgs[i];
				// allOn is computed only under gauge control, and any device in state 0 clears it.
				if (lineDevices.get(i).getXCState() == 0)
					allOn = false;
			}
		}

		// update the line SG value
		double lineG = zeroSG ? 0.0 : sgSum;
		if (!zeroSG) {
			lineSGValue = lineG;
			lineSGField.setText(nf3.format(lineSGValue));
		}

		if (gaugeControl) {
			// update the SG tag for the selected slot calculations
			percentYieldTag[ndx].setSpecificGravity(sg);

			for (int i = 0; i < lineDevices.size(); i++) {
				percentYieldTag[i].setTotalVolume(sumThruputs);
			}

			// The per-blender SG is recalculated only when the slot has a nonzero SG and share and
			// every device is on.
			if (sgs[ndx] != 0 && percents[ndx] != 0 && allOn)
				calcSpecGrPerBlender(sg, ndx);

			if (zeroSG == false)
				updateYield(this.lineSGValue, 5, true);
		}
	}

	private void clickLineThroughput() {
		String tit = String.format("%s %s %s", getMsg("Set"), getMsg("Total"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				getMsg("Throughput")); //$NON-NLS-1$
		keypad = new KeypadDisplayPanel(lineThruputField,
				tit, 9, 0);
		keypad.setFormat(0, 100000000);
		Point p = lineThruputField.getParent().getParent()
				.getLocation();
		// The keypad opens just left of the field's grandparent panel.
		int x = p.x - keypad.getWidth() + 10, y = (int) (p.y + 30);
		keypad.setLocation(x, y);
		keypad.addListener(this);
		showPopupComponent(keypad);
		String txt = lineThruputField.getText().trim();
		if (!txt.equals("")) //$NON-NLS-1$
		{
			// The cast to long drops any decimals from the shown total.
			keypad.setValue((long) parseNumber(txt));
		}
	}

	private void clickLineVoltage(XCMode mode) {
		if (mode == XCMode.YIELD_T) {
			LineDevice master = getMasterDevice();
			// In YIELD_T mode the keypad needs a master that is not in state 1.
			if (master == null || master.getXCState() == 1)
				return;
		}

		String title = String.format("%s TCV %s", getMsg("Set"), //$NON-NLS-1$ //$NON-NLS-2$
				getMsg("Voltage")); //$NON-NLS-1$
		keypad = new KeypadDisplayPanel(lineVoltageField,
				title, 2, 2);
		// The range 0 to 1000 in hundredths allows up to 10.00 V.
		keypad.setFormat(0, 1000);
		Point p = lineYieldField.getParent().getParent().getLocation();
		int x = p.x - keypad.getWidth(), y = (int) (p.y + 20);
		keypad.setLocation(x, y);
		keypad.addListener(this);
		showPopupComponent(keypad);
		keypad.setValue(lineVoltage);
	}

	private void clickLineTargetSpeed(XCMode mode) {
		if (mode == XCMode.YIELD_T) {
			LineDevice master = getMasterDevice();
			if (master == null || master.getXCState() == 1)
				return;
		}

		String title = String.format("%s %s", getMsg("Set"), getMsg("Line Speed")); //$NON-NLS-1$ //$NON-NLS-2$
		keypad = new KeypadDisplayPanel(lineTargetSpeedField,
				title, 9, 1);
		keypad.setFormat(0, 100000000);
		Point p = lineYieldField.getParent().getParent().getLocation();
		int x = p.x - keypad.getWidth(), y = (int) (p.y + 20);
		keypad.setLocation(x, y);
		keypad.addListener(this);
		showPopupComponent(keypad);
		String txt = lineTargetSpeedField.getText().trim();
		if (txt.length() != 0) {
			double s = parseNumber(txt);
			// Speed is entered in tenths, so 12.3 becomes 123.
			keypad.setValue(Math.round(s * 10));
		}
	}
}
