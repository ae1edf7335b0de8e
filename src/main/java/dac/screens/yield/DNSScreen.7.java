package dac.screens.yield;

import com.peldalin.gg.client.LineItem;
import com.peldalin.gg.client.LineList;
import com.peldalin.gg.common.DeviceState;
import com.peldalin.gg.common.DeviceType;
import com.peldalin.gg.common.XCMode;

import dac.G2Prefs;
import dac.data.ChipVersion;
import dac.data.DatabaseMethod;
import dac.data.ECStatus;
import dac.data.ExtrusionDeviceState;
import dac.data.ExtrusionLineState;
import dac.data.LineData;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.ShadowBlender;
import dac.remote.RemoteRecord;
import dac.remote.ServerConnection;
import dac.remote.TrimSettings;
import dac.screens.Screen;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DNSScreen extends JInternalFrame implements Screen, ActionListener, MouseListener, KeypadDisplayPanel.Listener, MessageBoxPanel.Listener {
    private ServerConnection connection;

    private JComboBox<ComboItem> lines;

    private static class ComboItem {
        private final String lineOrDesc;

        ComboItem(String string) {
            // Descriptions are cut to at most 20 characters.
            if (string.length() >= 20)
                string = string.substring(0, 20);
            lineOrDesc = string;
        }

        @Override
        public String toString() {
            return lineOrDesc;
        }
    }

    private TotalThruput lineThruputField;

    private JLabel lineModeLabel;
    private XCField lineVoltageField;
    private JLabel lineVoltageUnits;
    private XCField lineTargetSpeedField;
    private LineSpeed lineSpeedField;
    private XCField lineTargetYieldField;
    private YieldTag lineYieldField;
    private JLabel lineGaugeLabel;
    private XCField lineGaugeField;
    private JLabel lineGaugeUnits;
    private XCField[] layerVoltageFields;
    private XCField[] layerPercentFields;
    private XCField[] layerPercentTargetFields;
    private XCField[] layerSGFields;
    private PercentYieldTag[] percentYieldTag;
    private JLabel imageLabel;
    private JLabel lineVoltageLabel;

    private JPanel[] devicePanels;
    private JPanel lineControlPanel;
    private JPanel lineThroughputPanel;
    private JPanel yieldCalculatorPanel;

    private int wtUnit;
    private double multiplier;
    private String weightUnit;
    private String lengthUnit;

    private final ArrayList<LineDevice> lineDevices;
    private NumberFormat nf0, nf1, nf2, nf3;
    private final ArrayList<DNSBlender> listeners;
    private ArrayList<DNSBlender> dnsBlenders;
    private XCField lineSGField;
    private boolean autoCalcSG, overrideLineSG;
    private boolean[] overrideMachineSGs;
    private boolean layFlat;

    private JPanel trimControlPanel;

    private JPanel lockPanel;
    private JButton autoButton, manualButton;
    private boolean lockControl = false;
    private boolean gaugeControl = false;
    private boolean sheetControl = false;
    private boolean trimControl = false;
    private double trimPct;
    private int trimPrimaryId = -1;
    private boolean useLayerOffsets;
    private int lineVoltage;
    private double lineSGValue;

    private final int[] lineRules = new int[3];

    private void doBlenderUpdate(ShadowBlender shadow) {

        // If we had layer offsets, get them first
        if (shadow.getDeviceType() == DeviceType.MGF) {
            LineDevice mgf = findMGF(shadow.getId());
            if (mgf != null) {
                mgf.setMode(shadow.getXCMode());
                mgf.setLayerOffset(shadow.getHopperSetting(11));
            }
        }

        boolean usedInThisLine = false;
        // The index i addresses the parallel arrays (percentYieldTag, layerSGFields,
        // overrideMachineSGs, devicePanels), so they must stay in the same order as lineDevices.
        // Only the first enabled device with this id is updated, because of the break below.
        for (int i = 0; i < lineDevices.size(); ++i) {
            LineDevice device = lineDevices.get(i);
            if (device.getState() == DeviceState.DISABLED) continue;
            if (device.getId() != shadow.getId()) continue;

            usedInThisLine = true;

            if (shadow.getXCMode() != device.getMode()) {
                device.setMode(shadow.getXCMode());
                XCMode lineMode = getLineMode();
                if (lineMode == XCMode.YIELD_D || lineMode == XCMode.YIELD_X || lineMode == XCMode.YIELD_T) {
                    lineModeLabel.setVisible(true);
                    setLineModeLabel(lineMode);
                } else
                    lineModeLabel.setVisible(false);
                if (lineMode == XCMode.YIELD_D || lineMode == XCMode.YIELD_X || lineMode == XCMode.YIELD_T || lineMode == XCMode.EXTRUSION) {
                    for (LineDevice ld : lineDevices)
                        ld.addThruputListener(lineThruputField);
                    lineThruputField.addYieldListener(lineYieldField);
                    lineSpeedField.addYieldListener(lineYieldField);
                    lineThruputField.setBlenders(lineDevices);
                    lineThruputField.setVisible(true);
                }
            }

            int voltage = shadow.getVoltage();
            // Negative voltages from the device are shown as 0.
            device.setVoltage(voltage < 0 ? 0 : voltage);

            int alarm = shadow.getAlarm();
            if (alarm != device.getAlarmCode())
                device.setAlarmCode(alarm);

            ECStatus status = shadow.getECStatus();
            // A locked device reports its live thruput. An unlocked one reports its steady rate.
            if (status.isLocked()) {
                device.setXCState(1);
                device.setThruput(shadow.getThruput());
            } else {
                device.setXCState(0);
                device.setThruput(shadow.getSteadyRate());
            }

            switch (device.getMode()) {
                case YIELD_D:
                case YIELD_X:
                case YIELD_T:
                    device.setPTRCPL(shadow.getAvgPTR(), shadow.getCPL());
                    break;
            }

            device.setXOFSupport(shadow.hasParameter("XOF"));
            device.setColor(status.isSteady() ? 1 : 2);
            device.setBatchWeight(shadow.getPValue("FUL"));
            // The weight unit is stored as 10 for grams and 1 otherwise.
            device.setWeightUnit((byte) (status.isGrams() ? 10 : 1));
            for (int ii = 0; ii < 12; ++ii)
                device.setMatSetting(ii, shadow.getHopperSetting(ii));
            if (gaugeControl) {
                if (percentYieldTag[i] != null && percentYieldTag[i].getId() == shadow.getId())
                    percentYieldTag[i].setThruput(device.getThruput());
            }

            // autoCalcSG is true when the line's stored specific gravity is 0. A per-device
            // override keeps the value typed by the user.
            if (autoCalcSG && ! overrideMachineSGs[i]) {
                double sg = device.calculateSG();
                layerSGFields[i].setText(nf3.format(sg));
                percentYieldTag[i].setSpecificGravity(sg);
            }

            break;
        }

        updateLineThroughputField();

        // Update layer percent values if needed
        if (gaugeControl) {
            // The volume sum skips disabled devices and devices with SG 0, so neither can divide
            // by zero.
            double totalVolume = 0;
            for (LineDevice ld : lineDevices) {
                if (ld.getState() == DeviceState.DISABLED) continue;
                double sg = ld.getSG();
                if (sg != 0.0)
                    totalVolume += ld.getThruput() / sg;
            }
            // This loop also visits disabled devices, so every index needs a percentYieldTag when
            // gauge control is on.
            for (int i = 0; i < lineDevices.size(); ++i) {
                percentYieldTag[i].setTotalVolume(totalVolume);
                showLayerPercent(i, percentYieldTag[i].getDisplayValue());
            }
        }

        if (getLineMode() == XCMode.MULTIPLICITY) {
            for (int i = 0; i < lineDevices.size(); ++i) {
                LineDevice d = lineDevices.get(i);
                if (d.getMode() == XCMode.YIELD_X || d.getMode() == XCMode.YIELD_T || d.getMode() == XCMode.YIELD_D)
                    devicePanels[i].setBorder(BorderFactory.createLineBorder(Color.RED, 3));
            }
        } else {
            for (int i = 0; i < lineDevices.size(); ++i) {
                XCMode mode = lineDevices.get(i).getMode();
                // The cases fall through on purpose. YIELD_X hides the line voltage and shows the
                // layer voltage. YIELD_T hides the layer voltage. YIELD_D leaves the layer voltage
                // alone. All three get the blue border and show the line panels.
                switch (mode) {
                    case YIELD_X:
                        lineVoltageField.setVisible(false);
                        lineVoltageLabel.setVisible(false);
                        lineVoltageUnits.setVisible(false);
                        // fall through
                    case YIELD_T:
                        layerVoltageFields[i].setVisible(mode != XCMode.YIELD_T);
                        // fall through
                    case YIELD_D:
                        devicePanels[i].setBorder(BorderFactory.createLineBorder(Color.BLUE, 3));
                        // These fields are shared by the whole line, so the last yield-mode device
                        // in the list decides their visibility.
                        lineGaugeField.setVisible(gaugeControl && mode == XCMode.YIELD_D);
                        lineGaugeUnits.setVisible(gaugeControl && mode == XCMode.YIELD_D);
                        lineGaugeLabel.setVisible(gaugeControl && mode == XCMode.YIELD_D);
                        yieldCalculatorPanel.setVisible(gaugeControl && mode == XCMode.YIELD_D || sheetControl);
                        lineControlPanel.setVisible(true);
                        lineThroughputPanel.setVisible(true);
                        break;
                    default:
                        devicePanels[i].setBorder(BorderFactory.createLineBorder(Color.BLACK));
                        break;
                }
            }

            // The speed listener is attached only while the speed field still reports id 0, and
            // only when a master device exists.
            if (getMasterDevice() != null)
            if (lineSpeedField.getId() == 0) {
                getMasterDevice().addLineSpeedListener(lineSpeedField);
                lineSpeedField.setVisible(true);
            }

            if (allDevicesLocked()) {
                if (getLineMode() != XCMode.YIELD_X && getLineMode() != XCMode.YIELD_T) {
                    lineThruputField.setBackground(Color.GREEN);
                }
                autoButton.setBackground(Color.GREEN);
                manualButton.setBackground(G2Prefs.BUTTON_BG);
            } else {
                lineThruputField.setBackground(Color.WHITE);
                autoButton.setBackground(G2Prefs.BUTTON_BG);
                manualButton.setBackground(Color.GREEN);
            }
        }

        // Only the master device drives the line voltage and the lock panel.
        if (shadow.getId() == getMasterDeviceId()) {
            switch (getLineMode()) {
                case YIELD_D:
                case YIELD_X:
                case YIELD_T:
                    int voltage = shadow.getPValue("TCV");
                    lineVoltage = voltage < 0 ? 0 : voltage;
                    break;
            }
            updateDSFields();

            // An LTP of 10000 or more turns lock control on. The panel is revalidated only when
            // that state changes.
            boolean locked = shadow.getPValue("LTP") >= 10000;
            if (locked != lockControl) {
                lockControl = locked;
                lockPanel.setVisible(lockControl);
                lockPanel.validate();
            }
        }

        updateDeviceTags(shadow.getId());

        // The line SG is the volume-weighted mean of the layer SGs, which equals total mass over
        // total volume. For example, 100 at SG 0.92 and 50 at SG 1.00 give volumes 108.7 and 50,
        // ratios 0.685 and 0.315, and a line SG of 0.945.
        if (usedInThisLine && ! overrideLineSG) {
            double[] thruputs = new double[lineDevices.size()];
            double[] ratios   = new double[lineDevices.size()];
            double[] sgs      = new double[lineDevices.size()];
            boolean noSG = false;

            Arrays.fill(thruputs, 0.0);

            // Pass one: Gather thruputs and check for 0 defaults
            double thruputsum = 0;
            for (int i = 0; i < lineDevices.size(); ++i) {
                LineDevice ld = lineDevices.get(i);
                if (ld.getState() == DeviceState.DISABLED) continue;
                sgs[i] = ld.getSG();
                if (gaugeControl) {
                    if (sgs[i] != 0.0) {
                        thruputs[i] = ld.getThruput() / sgs[i];
                        thruputsum += thruputs[i];
                    }
                }
                else
                    ratios[i] = parseNumber(layerPercentFields[i].getText()) / 100.0;
                if (sgs[i] == 0.0) noSG = true;
            }

            // If any enabled device has SG 0, the line SG field keeps its previous value. Disabled
            // devices keep thruput and SG at 0 and add nothing.
            if (! noSG) {
                // Pass two: Get ratios
                double cpsg = 0;
                for (int i = 0; i < lineDevices.size(); ++i) {
                    if (thruputsum != 0.0)
                        ratios[i] = thruputs[i] / thruputsum;
                    else
                        ratios[i] = 0.0;
                    cpsg += ratios[i] * sgs[i];
                }

                lineSGValue = cpsg;
                lineSGField.setText(nf3.format(lineSGValue));
            }

            resetDSFields();
        }
    }

    private void doLineEvent(ExtrusionLineState line) {
        boolean speedCommand = false;
        try {
            // If the version query fails, speedCommand stays false and the speed falls back to the
            // master PTR.
            speedCommand = ChipVersion.isCommandImplemented(61, connection.server.getVersion(getMasterDeviceId()).version);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        double conv = lineSpeedField.getCPL();
        double lineSpeed = 0.0;
        // A CPL of 0 leaves the target speed at 0 rather than dividing by zero. With the speed
        // command, for example, a target of 500 and a CPL of 10 give 3000.
        if (conv != 0.0) {
            if (speedCommand)
                lineSpeed = line.getTargetLineSpeed() / conv * 60.0;
            else {
                if (allDevicesLocked()) {
                    LineDevice master = getMasterDevice();
                    if (master != null)
                        lineSpeed = master.getPTR() / 10.0;
                }
            }
        }
        lineTargetSpeedField.setText(nf1.format(lineSpeed));

        double yield = line.getTargetYield();
        lineTargetYieldField.setText(nf2.format(yield));
        lineTargetYieldField.setToolTipText("Raw: " + yield);

        setGaugeWidth(line.getGaugeWidth());
        setTargetGauge(line.getTargetGauge());
        setSheetWidth(line.getSheetWidth());
        setSheetWeight(line.getSheetWeight());

        for (int i = 0; i < lineDevices.size(); ++i) {
            LineDevice device = lineDevices.get(i);
            ExtrusionDeviceState state = line.getDeviceState(device.getId());
            if (state != null) {
                if (device.getTargetPercent() != state.getTargetPercent())
                    device.setTargetPercent(state.getTargetPercent());
                // Target percent is held in tenths, so 355 shows as 35.5.
                layerPercentTargetFields[i].setText(nf1.format(device.getTargetPercent() / 10.0));
                for (int ii = 0; ii < 12; ++ii)
                    device.setMatSG(ii, state.getMaterialSG(ii));
                if (autoCalcSG) {
                    double sg = device.calculateSG();
                    layerSGFields[i].setText(nf3.format(sg));
                    percentYieldTag[i].setSpecificGravity(sg);
                } else {
                    // The machine SG is held in thousandths, so 920 becomes 0.920.
                    double machineSG = state.getMachineSG() / 1000.0;
                    layerSGFields[i].setText(nf3.format(machineSG));
                    percentYieldTag[i].setSpecificGravity(machineSG);
                    if (gaugeControl)
                        showLayerPercent(i, percentYieldTag[i].getDisplayValue());
                    else {
                        double thruput = device.getThruput();
                        double lineThruput = lineThruputField.getDisplayValue();
                        double pct = unTrimThroughput(thruput, lineThruput, device.getId()) / lineThruput;
                        // This rounds to one decimal place, so a ratio of 0.3456 shows as 34.6.
                        showLayerPercent(i, Math.round(pct * 1000.0) / 10.0);
                    }
                }
            }
        }
    }

    /**
     * Returns 1 or 0 for the boolean option, or -1 when the server reports a non-zero result.
     * Callers test for == 1, so a failure reads as off.
     */
    private int readServerOption(ServerConnection conn, int opt) throws RemoteException {
        SetupKey key = new SetupKey(opt);
        SetupData data = new SetupData();
        RemoteRecord rr = conn.remoteRequest(7, DatabaseMethod.GET, key, data);
        if (rr.result != 0) {
            System.err.println("(DNSScreen:getServerDefaults) ");
            return -1;
        }
        data = (SetupData) rr.data;
        return data.getB() ? 1 : 0;
    }

    private void getServerDefaults(ServerConnection conn) {
        // If one read throws, the options after it keep their previous values.
        try {
            gaugeControl = readServerOption(conn, 46) == 1;
            trimControl = readServerOption(conn, 48) == 1;
            useLayerOffsets = readServerOption(conn, 50) == 1;
            sheetControl = readServerOption(conn, 52) == 1;
        } catch (RemoteException e) {
            System.err.println("(DNSScreen:getGaugeControlDefault):");
            e.printStackTrace();
        }
    }

    /**
     * Units 1 and 3 are metric. Everything else is imperial. The pound multiplier is the kilogram
     * one times 2.2046226, so a raw 1,500,000 shows as 150.0 kg/hr or 330.7 lbs/hr.
     */
    private void initWtUnit(int unit) {
        wtUnit = unit;
        switch (wtUnit) {
            case 1:
            case 3:
                multiplier = 0.0001;
                weightUnit = getMsg("kgs");
                lengthUnit = getMsg("m");
                break;
            default:
                multiplier = 0.00022046226;
                weightUnit = getMsg("lbs");
                lengthUnit = getMsg("ft");
                break;
        }
    }

    /**
     * Returns the first device with this id, or null.
     */
    private LineDevice findDevice(short id) {
        for (LineDevice d : lineDevices)
            if (d.getId() == id) return d;
        return null;
    }

    /**
     * Matches by id, not by identity. Returns -1 when the device is not in this line.
     */
    private int findDeviceIndex(LineDevice ld) {
        for (int i = 0; i < lineDevices.size(); ++i)
            if (lineDevices.get(i).getId() == ld.getId()) return i;
        return -1;
    }

    private LineDevice findMGF(short id) {
        for (LineDevice ld : lineDevices) {
            LineDevice d = ld.findMGF(id);
            if (d != null) return d;
        }
        return null;
    }

    @Override
    public void setRemoteServer(ServerConnection connection) {
        // Blenders are hidden and the screen is cleared before the new connection is stored.
        for (DNSBlender dc : dnsBlenders)
            dc.setVisible(false);

        if (! lineDevices.isEmpty()) clearScreen();

        this.connection = connection;
        // Lines are reloaded only for a valid connection, but listeners always receive the new
        // connection.
        if (connection.isValid()) {
            lines.removeAllItems();
            loadLines();
            lines.setSelectedIndex(0);
        }

        synchronized (listeners) {
            for (DNSBlender l : listeners)
                l.setRemoteServer(connection);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        switch (e.getActionCommand()) {
            case "lines":
                // Holding the lineDevices lock keeps the clear and the rebuild from interleaving
                // with other users of the list.
                synchronized (lineDevices) {
                    if (! lineDevices.isEmpty())
                        clearScreen();
                    ComboItem lineItem = lines.getItemAt(lines.getSelectedIndex());
                    if (lineItem != null) {
                        switchLine();
                        validate();
                    }
                }
                break;
            case "lineUnlock":
                unlockLine();
                break;
            case "lineLock":
                try {
                    lockLine();
                } catch (RemoteException ex) {
                    // A lock failure is rethrown unchecked, because actionPerformed cannot declare
                    // RemoteException.
                    throw new RuntimeException(ex);
                }
                break;
        }
    }

    private void switchLine() {
        String line = getSelectedLineName();

        if (line == null) {
            return;
        }

        // The placeholder entry hides the image and stops before any server call.
        if (line.trim().equals(getMsg("Select a line"))) {
            imageLabel.setVisible(false);
            return;
        } else
            imageLabel.setVisible(true);

        trimControlPanel.setVisible(trimControl);

        // The SG is reset first, so a line that is not found shows 0.000.
        lineSGField.setText("0.000");

        // Expects the entry to be at least 20 characters long. The name used for the line lookup
        // and every server call below is the first 20 characters with padding trimmed.
        line = line.substring(0, 20).trim();

        try {
            LineList list = LineList.get();
            LineItem item = list.find(line);
            if (item == null) return;

            LineData data = item.data;

            autoCalcSG = data.getSpecificGravity() == 0;
            layFlat = data.getWidthType() == 1;

            short[] ids = new short[12];
            for (int i = 0; i < 12; ++i)
                ids[i] = data.getId(i);

            lineRules[0] = data.getRule(0);
            lineRules[1] = data.getRule(1);
            lineRules[2] = data.getRule(2);

            setGaugeWidth(connection.server.getLineGaugeWidth(line));
            setTargetGauge(connection.server.getLineTargetGauge(line));
            setSheetWidth(connection.server.getLineSheetWidth(line));
            setSheetWeight(connection.server.getLineSheetWeight(line));
            createDSFields(ids);
            TrimSettings trim = connection.server.getTrimValues(line);
            trimPct = trim.getTrimPercent();
            trimPrimaryId = trim.getPrimaryId();
            updateTrimPanel();

            int ltp = 0;
            // LTP is read only when a master device exists. Otherwise lock control is off.
            if (getMasterDeviceId() > 0)
                ltp = connection.server.getParameter(getMasterDeviceId(), "LTP");
            lockControl = ltp >= 10000;
            lockPanel.setVisible(lockControl);

            double[] thruputs = new double[lineDevices.size()];
            double[] ratios   = new double[lineDevices.size()];
            double[] sgs      = new double[lineDevices.size()];
            boolean noSG = false;

            Arrays.fill(thruputs, 0.0);

            // Pass one: Gather thruputs and check for 0 defaults
            double thruputsum = 0;
            for (int i = 0; i < lineDevices.size(); ++i) {
                LineDevice ld = lineDevices.get(i);
                if (ld.getState() == DeviceState.DISABLED) continue;
                // Each enabled device's SG is recalculated before the line SG is derived from it.
                ld.setSG(CalculateDevicesSpecificGravity(ld));
                sgs[i] = ld.getSG();
                if (gaugeControl) {
                    if (sgs[i] != 0.0) {
                        thruputs[i] = ld.getThruput() / sgs[i];
                        thruputsum += thruputs[i];
                    }
                }
                else
                    ratios[i] = parseNumber(layerPercentFields[i].getText()) / 100.0;
                if (sgs[i] == 0.0) noSG = true;
            }

            if (! noSG) {
                // Pass two: Get ratios
                double cpsg = 0;
                for (int i = 0; i < lineDevices.size(); ++i) {
                    if (thruputsum != 0.0)
                        ratios[i] = thruputs[i] / thruputsum;
                    else
                        ratios[i] = 0.0;
                    // Zero terms are skipped. This gives the same sum as adding them.
                    if (ratios[i] != 0.0 && sgs[i] != 0.0)
                        cpsg += ratios[i] * sgs[i];
                }

                lineSGValue = cpsg;
                lineSGField.setText(nf3.format(lineSGValue));

                updateDSFields();
            }

            if (allDevicesLocked()) {
                if (getLineMode() != XCMode.YIELD_X && getLineMode() != XCMode.YIELD_T) {
                    lineThruputField.setBackground(Color.GREEN);
                }
                autoButton.setBackground(Color.GREEN);
                manualButton.setBackground(G2Prefs.BUTTON_BG);
            } else {
                lineThruputField.setBackground(Color.WHITE);
                autoButton.setBackground(G2Prefs.BUTTON_BG);
                manualButton.setBackground(Color.GREEN);
            }
        } catch (RemoteException e) {
            System.err.println("(DNSScreen:actionPerformed):");
            e.printStackTrace();
        }
    }

    private void updateLineThroughputField() {
        // The raw value goes in the tooltip. The text shows it scaled by the unit multiplier.
        long q = lineThruputField.getDisplayValue();
        lineThruputField.setText(' ' + nf0.format(q * multiplier) + ' ' + weightUnit + '/' + getMsg("hr"));
        lineThruputField.setToolTipText("Raw: " + q);
    }
}
