package dac.screens.yield;
import com.peldalin.gg.common.DeviceState;
import com.peldalin.gg.common.XCMode;

import dac.G2Prefs;
import dac.awt.KeyCell;
import dac.awt.StatusCell;
import dac.data.ResponseKey;
import dac.remote.ServerConnection;
import dac.screens.EventMonitor;
import dac.screens.Screen;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class DNSScreen extends JInternalFrame 
          implements Screen, ActionListener, MouseListener, KeypadDisplayPanel.Listener,
                    MessageBoxPanel.Listener {
    private static final Color BLUE = new Color(192, 192, 255);
    private ServerConnection connection;
    private EventMonitor eventMonitor;
    private KeypadDisplayPanel keypad;
    private XCField lineTargetYieldField;
    private JLabel[] layerIDLabels;
    private XCField[] layerIDFields;
    private JLabel[] descriptionLabel;
    private XCField[] layerVoltageFields, layerThruputFields;
    private XCField[] layerPercentFields, layerPercentTargetFields, layerOffsetFields;
    private JLabel[] layerSGLabels;
    private XCField[] layerSGFields;
    private JLabel[] layerIcons;
    private JLabel imageLabel;
    private DNSCanvas canvas;
    private JPanel[] devicePanels;
    private JPanel panel4Blenders;  // Contains the array of device panels
    private int wtUnit;
    private double multiplier;
    private String lengthUnit;
    private final ArrayList<LineDevice> lineDevices;
    private NumberFormat nf0;
    private NumberFormat nf1;
    private NumberFormat nf2;
    private XCField gaugeWidthField;
    private JLabel gaugeWidthUnits;
    private XCField lineTargetGaugeField;
    private JLabel lineTargetGaugeUnits;
    private XCField sheetWidthField;
    private JLabel sheetWidthUnits;
    private XCField sheetWeightField;
    private JLabel sheetWeightUnits;
    private MessageBoxPanel mbx;
    private ModalGlassPane modalPane;
    private boolean[] overrideMachineSGs;
    private boolean layFlat;
    private boolean useLayerOffsets;
    private float targetGauge;
    private float gaugeWidth;
    private float sheetWidth;
    private float sheetWeight;
    private double lineSGValue;

    private void sendThroughputsAndLocks(List<DownloadValue> throughputs, boolean[] lockFlags) {
        boolean[] boolLineLockResults = new boolean[lockFlags.length];
        Arrays.fill(boolLineLockResults, false);
        // Lock flags match devices by position in lineDevices, not by id, and the loop stops at
        // the shorter of the two. Devices whose flag is false are unlocked instead.
        for (int devIndex = 0; lockFlags.length > 0 && devIndex < lockFlags.length && devIndex < lineDevices.size(); devIndex++) {
            LineDevice device = lineDevices.get(devIndex);
            if (!lockFlags[devIndex]) {
                unlockDevice(device);
            } else {
                // A RemoteException here is caught per device, so the remaining devices are still
                // processed.
                try {
                    String transactionId = getEventId();
                    String lineName = getSelectedLineName();
                    // Each array entry holds true when the lock call failed, so an event row is
                    // added only for devices whose lock succeeded.
                    boolLineLockResults[devIndex] = !connection.server.lineLockDevice(connection.clientId, lineName,
                            device.getId(), transactionId);
                    if (!boolLineLockResults[devIndex]) {
                        eventMonitor.addRow(new KeyCell(new ResponseKey(transactionId, 3)),
                                new JLabel(new ImageIcon(getClass().getResource("/icons/thruput.GIF"))),
                                new JLabel(new ImageIcon(getClass().getResource("/icons/lock.gif"))),
                                new JLabel(Short.toString(device.getId())),
                                new StatusCell());
                    }
                } catch (RemoteException re) {
                    re.printStackTrace();
                }
            }
        }
        
        boolean[] boolResults = new boolean[throughputs.size()];
        // A RemoteException stops the remaining throughputs, but the results already collected are
        // still checked below.
        try {
            // Loop through and send all throughputs
            for (int n = 0; n < throughputs.size(); n++) {
                DownloadValue dv = throughputs.get(n);
                long lValue = dv.getValue().longValue();
                // Throughputs match devices by id, and an unknown id is skipped with its entry
                // left false, so it is never reported as a failure.
                LineDevice dev = findDevice(dv.getId());
                if (dev != null) {
                    String transID = getEventId();
                    boolResults[n] = !sendThroughput(dev, lValue, transID);
                    if (!boolResults[n]) {
                        // The logged value is the raw long scaled for display, e.g. 1500 with
                        // multiplier 0.1 is shown as 150.00.
                        logEvent(transID, 3, "/icons/thruput.GIF", nf2.format(lValue * multiplier), dv.getId());
                    }
                }
            }
        } catch (RemoteException re) {
            System.err.println("(DNSScreen:downloadThruputButton_Clicked):");
            re.printStackTrace();
        }

        // Let's check to see if any of the new throughput requests failed.
        // If so, notify the user.
        for (boolean isBadResult : boolResults) {
            if (isBadResult) {
                showMessageBox(getMsg("Error"), getMsg("Failed to set thruput"), getMsg("OK"));
                // When a throughput failed, the lock results are not checked, so at most one error
                // box comes from the throughput loop.
                return;
            }
        }
        // Same goes for lock
        for (boolean isBadResult : boolLineLockResults) {
            if (isBadResult) {
                showMessageBox(getMsg("Error"), getMsg("Failed to set thruput"), getMsg("OK"));
            }
        }
    }

    private void sendThroughputs(List<DownloadValue> throughputs) {
        try {
            for (DownloadValue dv : throughputs) {
                String transactionID = getEventId();
                // Values are sent in list order and the first failure stops the rest, so earlier
                // values stay applied and logged.
                if (!sendThroughput(dv.getId(), dv.getValue().longValue(), transactionID)) {
                    showMessageBox(getMsg("Error"), getMsg("Failed to set thruput"), getMsg("OK"));
                    return;
                }
                logEvent(transactionID,
                              3, "/icons/thruput.GIF",
                              nf2.format(dv.getValue().longValue() * multiplier),
                              dv.getId());
            }
        } catch (RemoteException re) {
            System.err.println("(DNSScreen:sendThroughputs):");
            re.printStackTrace();
        }
    }

    private JLabel createLabel(String text, int horizontalAlignment) {
        JLabel lbl = new JLabel(text, horizontalAlignment);
        lbl.setFont(G2Prefs.LABEL_FONT);
        lbl.setForeground(getContentPane().getForeground());
        return lbl;
    }

    /**
     * numDevices must not exceed lineDevices.size(), and the per-device arrays such as
     * layerIDFields must already hold at least numDevices entries.
     */
    private void createDevicePanels(int numDevices) {
        devicePanels = new JPanel[numDevices];
        GridBagConstraints gbc = new GridBagConstraints();
        overrideMachineSGs = new boolean[numDevices];
        
        for (int x = 0; x < numDevices; x++) {
            devicePanels[x] = new JPanel(new GridBagLayout());
            XCMode devMode = lineDevices.get(x).getMode();
            if (devMode == XCMode.YIELD_X || 
                        devMode == XCMode.YIELD_T || 
                        devMode == XCMode.YIELD_D) {
                // Yield-mode devices get a thick blue border so the master layer stands out.
                devicePanels[x].setBorder(BorderFactory.createLineBorder(Color.BLUE, 3));
            } else {
                devicePanels[x].setBorder(BorderFactory.createLineBorder(Color.BLACK));
            }
            devicePanels[x].setBackground(BLUE);
            descriptionLabel[x] = new XCField("", 10);
            descriptionLabel[x].setOpaque(false);
            
            layerIDLabels[x] = createLabel(getMsg("ID"), SwingConstants.TRAILING);
            layerIDFields[x] = new XCField("", 10);
            JLabel throughputLabel = createLabel(getMsg("Thruput"),
                    SwingConstants.LEADING);
    
            layerThruputFields[x] = new XCField("", 10);
            layerPercentFields[x] = new XCField("", 0);
            JLabel targetLabel = createLabel(getMsg("Target")+" %",
                    SwingConstants.TRAILING);
            
            layerPercentTargetFields[x] = new XCField("", 0);
            layerPercentTargetFields[x].setBackground(Color.GREEN);
            layerOffsetFields[x] = new XCField("", 0);
            JLabel voltageLabel = createLabel(getMsg("Voltage"), SwingConstants.LEADING);
    
            layerVoltageFields[x] = new XCField("", 10);
            layerSGLabels[x] = createLabel(getMsg("Specific Gravity"), SwingConstants.LEADING);
            layerSGFields[x] = new XCField("", 0);
            layerSGFields[x].setBackground(Color.GREEN);
            layerIcons[x] = new JLabel(new ImageIcon(getClass().getResource("/icons/alarm-off.GIF")), SwingConstants.CENTER);
            layerIcons[x].setOpaque(true);
            layerIcons[x].setBackground(BLUE);
    
            // One constraints object is reused for every cell, so each add relies on the values
            // set by earlier adds unless they are reset.
            gbc.anchor = GridBagConstraints.NORTH;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.insets = new Insets(1, 1, 1, 1);
            gbc.gridx = 2;
            gbc.gridy = 0;
            gbc.weightx = 0;
            gbc.weighty = 0;
            gbc.gridwidth = 4;
            devicePanels[x].add(descriptionLabel[x], gbc);
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.weightx = 0;
            gbc.weighty = 0;
            gbc.gridwidth = 1;
            devicePanels[x].add(layerIDLabels[x], gbc);
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 0;
            gbc.gridx = 1;
            layerIDFields[x].setMinimumSize(new Dimension(45, 21));
            layerIDFields[x].setPreferredSize(new Dimension(45, 21));
            devicePanels[x].add(layerIDFields[x], gbc);
            gbc.gridx = 0;
            gbc.gridy = 1;
            devicePanels[x].add(targetLabel, gbc);
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridx = 1;
            layerPercentTargetFields[x].setPreferredSize(new Dimension(45, 21));
            devicePanels[x].add(layerPercentTargetFields[x], gbc);
            // YIELD_T devices have no voltage label or field, so row 1 holds only the target and
            // the alarm icon.
            if (devMode != XCMode.YIELD_T) {
                gbc.gridx = 2;
                gbc.fill = GridBagConstraints.NONE;
                devicePanels[x].add(voltageLabel, gbc);
                gbc.fill = GridBagConstraints.HORIZONTAL;
                gbc.gridx = 3;
                layerVoltageFields[x].setMinimumSize(new Dimension(80, 21));
                layerVoltageFields[x].setPreferredSize(new Dimension(80, 21));
                devicePanels[x].add(layerVoltageFields[x], gbc);
            }
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.EAST;
            gbc.gridx=4;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            devicePanels[x].add(layerIcons[x], gbc);
    
            gbc.anchor = GridBagConstraints.EAST;
            gbc.gridx = 0;
            gbc.gridy = 2;
            gbc.gridwidth = 1;
            gbc.weightx = 1;
            layerOffsetFields[x].setPreferredSize(new Dimension(45, 21));
            devicePanels[x].add(layerOffsetFields[x], gbc);
            // The offset field is always added so the grid keeps its shape; useLayerOffsets only
            // controls whether it is seen.
            layerOffsetFields[x].setVisible(useLayerOffsets);
            gbc.anchor = GridBagConstraints.EAST;
            gbc.gridx=1;
            gbc.weightx = 0;
            layerPercentFields[x].setPreferredSize(new Dimension(45, 21));
            devicePanels[x].add(layerPercentFields[x], gbc);
            gbc.gridx=2;
            devicePanels[x].add(throughputLabel, gbc);
            gbc.gridx=3;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            layerThruputFields[x].setMinimumSize(new Dimension(110, 21));
            layerThruputFields[x].setPreferredSize(new Dimension(110, 21));
            layerThruputFields[x].setMaximumSize(new Dimension(110, 21));
            devicePanels[x].add(layerThruputFields[x], gbc);
            gbc.anchor = GridBagConstraints.WEST;
            gbc.gridx = 0;
            gbc.gridy = 3;
            gbc.gridwidth = 1;
            gbc.weightx = 1;
            devicePanels[x].add(layerSGLabels[x], gbc);
            gbc.gridx=1;
            gbc.weightx = 0;
            devicePanels[x].add(layerSGFields[x], gbc);
    
            layerIcons[x].addMouseListener(this);
            layerIDLabels[x].addMouseListener(this);
            layerIDFields[x].addMouseListener(this);
            layerPercentTargetFields[x].addMouseListener(this);
            layerVoltageFields[x].addMouseListener(this);
            layerThruputFields[x].addMouseListener(this);
            layerSGFields[x].addMouseListener(this);
            layerOffsetFields[x].addMouseListener(this);
        }

        // Add the panels to the main part of the screen
        panel4Blenders = new JPanel(new GridBagLayout());
        panel4Blenders.setOpaque(false);
        GridBagConstraints gbc2 = new GridBagConstraints();
        gbc2.anchor = GridBagConstraints.EAST;
        gbc2.fill = GridBagConstraints.NONE;
        gbc2.weightx = 0;
        gbc2.weighty = 1;
        gbc2.gridx = 0;
        gbc2.gridwidth = 1;
        gbc2.gridheight = 1;
        for (int x = 0; x < numDevices; x++) {
            gbc2.gridy = x;
            panel4Blenders.add(devicePanels[x], gbc2);
        }
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        // A gridheight of 0 equals GridBagConstraints.REMAINDER, so the device column spans to the
        // last row.
        gbc.gridheight = 0;
        getContentPane().add(panel4Blenders, gbc);
        // The canvas is built after the panels exist because it is given the devicePanels array.
        canvas = new DNSCanvas(devicePanels, imageLabel);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.weightx = 1;
        gbc.weighty = 0;
        getContentPane().add(canvas, gbc);
    }

    /**
     * Colour code 1 is green and 2 is yellow; any other value leaves the layer gray.
     */
    private Color getLayerColor(LineDevice device) {
        Color aColor = Color.GRAY;
        // Turn the layer green or yellow depending on the device color
        int intColor = device.getColor();
        if (intColor == 1) {
            // Good
            aColor = Color.GREEN;
        } else if (intColor == 2) {
            // Good but caution
            aColor = Color.YELLOW;
        }
        return aColor;
    }

    /**
     * Disabled devices are ignored, and an empty list or all disabled counts as locked.
     */
    private boolean allDevicesLocked() {
        boolean allLocked = true;
        for (LineDevice device : lineDevices) {
            if ((device.getState() != DeviceState.DISABLED) &&
                    (device.getXCState() != 1)){
                allLocked = false;
            }
        }
        return allLocked;
    }

    /**
     * Uses the same XCState 1 test as allDevicesLocked; an empty list gives false.
     */
    boolean anyInThroughput() {
        for (LineDevice device : lineDevices) {
            if ((device.getState() != DeviceState.DISABLED) && (device.getXCState() == 1)) return true;
        }
        return false;
    }

    private XCMode getLineMode() {
        int retVal = 0;
        XCMode mode = XCMode.OFF;
        int extrusionDevs = 0;
        for (LineDevice device : lineDevices) {
            XCMode devMode = device.getMode();
            if (devMode == XCMode.YIELD_D ||
                devMode == XCMode.YIELD_X ||
                devMode == XCMode.YIELD_T) {
                retVal++;
                mode = devMode;
            } else if (devMode == XCMode.EXTRUSION) {
                extrusionDevs++;
            }
        }
        // More than one yield-mode device makes the line MULTIPLICITY, and exactly one gives that
        // device's mode. With no yield device, any EXTRUSION device makes it EXTRUSION; otherwise
        // it stays OFF.
        if (retVal > 1) {
            mode = XCMode.MULTIPLICITY;
        } else if (mode == XCMode.OFF && extrusionDevs > 0) {
            mode = XCMode.EXTRUSION;
        }
        return mode;
    }

    /**
     * Returns the id of the first yield-mode device in list order, or 0 when the line mode has no
     * single master.
     */
    short getMasterDeviceId() {
        XCMode mode = getLineMode();
        if (mode != XCMode.MULTIPLICITY &&
               mode != XCMode.OFF &&
               mode != XCMode.RATE) {
            for (LineDevice device : lineDevices) {
                XCMode devMode = device.getMode();
                if (devMode == XCMode.YIELD_D ||
                            devMode == XCMode.YIELD_X ||
                            devMode == XCMode.YIELD_T) {
                    return device.getId();
                }
            }
        }
        return 0;
    }

    /*
        Return the master device of this line, or null if
        the line is in an operating mode where there does
        not exist a master.
     */
    private LineDevice getMasterDevice() {
        short id = getMasterDeviceId();
        for (LineDevice device : lineDevices) {
            if (device.getId() == id) {
                return device;
            }
        }
        return null;
    }

    @Override
    public void messageBoxExit() {
        // The glass pane is hidden and the box detached, and mbx is cleared so the next message
        // builds a new box.
        getGlassPane().setVisible(false);
        modalPane.remove(mbx);
        modalPane.setVisible(false);
        mbx.removeMessageBoxListener(this);
        mbx = null;
    }

    @Override
    public void answer(int reply) {}

    private void sendVoltages(List<DownloadValue> voltages) {
        try {
            for (DownloadValue dv : voltages) {
                String transactionID = getEventId();
                for (LineDevice device : lineDevices) {
                    if (device.getId() == dv.getId()) {
                        // A device in XCState 1 is first sent a throughput of 0, and then its
                        // voltage is sent. The loop stops at the first device with a matching id.
                        if (device.getXCState() == 1) {
                            sendThroughput(device, 0, transactionID);
                        }
                        break;
                    }
                }
                if (!connection.server.sendParameter(connection.clientId, dv.getId(), "XCV",
                			dv.getValue().intValue(), transactionID)) {
                    showMessageBox(getMsg("Error"), getMsg("Failed to set voltage"), getMsg("OK"));
                    return;
                }
                // Voltages are in hundredths, e.g. 1234 is logged as 12.34.
                eventMonitor.addRow(new KeyCell(new ResponseKey(transactionID, 6)),
                        new JLabel("XCV"),
                        new JLabel(""+(dv.getValue().intValue()/100.0)),
                        new JLabel(""+dv.getId()),
                        new StatusCell());
            }
        } catch (RemoteException e) {
            System.err.println("(DNSScreen:downloadButton_Clicked):");
            e.printStackTrace();
        }
    }

    private void sendTCVVoltage(int voltage) {
        // Values of 1000 and above are rejected, so the largest value accepted is 999, logged as
        // 9.99.
        if (voltage >= 1000) {
            showMessageBox(getMsg("Error"), getMsg("Invalid voltage value"), getMsg("OK"));
            return;
        }
        try {
            String transID = getEventId();
            if (!connection.server.setDownStreamVoltage(connection.clientId, getMasterDeviceId(), voltage, transID)) {
                showMessageBox(getMsg("Error"), getMsg("Failed to set voltage"), getMsg("OK"));
            } else {
                logEvent(transID, 5, "/icons/tcv.GIF",
                              Double.toString(voltage / 100.0), getMasterDeviceId());
            }
        } catch (RemoteException re) {
            System.err.println("(DNSScreen:setTCVVoltage)");
            re.printStackTrace();
        }
    }

    private void updateYield(double newValue, int fieldType, boolean changeAsTarget) {
        double sgValue = 0;
        double gaugeValue = 0;
        double inGaugeValue = 0;
        // fieldType picks which input newValue replaces: 5 is the specific gravity, 6 the gauge
        // width, 7 the target gauge. Any other value leaves all three at zero, so the yield is
        // zero.
        switch (fieldType) {
            case 5:
                sgValue = newValue;
                gaugeValue = gaugeWidth;
                inGaugeValue = targetGauge;
                break;
            case 6:
                sgValue = lineSGValue;
                gaugeValue = newValue;
                inGaugeValue = targetGauge;
                break;
            case 7:
                sgValue = lineSGValue;
                gaugeValue = gaugeWidth;
                inGaugeValue = newValue;
                break;
        }
        if (layFlat) {
            // In lay-flat mode the width is doubled before the yield is computed.
            gaugeValue = gaugeValue * 2;
        }
        try {
            // The result is per metre of length, e.g. SG 0.92, width 1000 mm and gauge 50 microns
            // give 0.92 * 1000 * 50 / 1000 = 46.
            double fidValue = (sgValue * gaugeValue * inGaugeValue) / 1000d;
            if (wtUnit == 0 || wtUnit == 2) {
                // Converts per metre to per foot when wtUnit is 0 or 2, e.g. 46 / 3.28084 ≈ 14.02.
                fidValue = fidValue / 3.28084;
            }
            if (changeAsTarget) {
                lineTargetYieldField.setText(nf2.format(fidValue));
                // A target change is sent whatever the lock state and value, as tenths rounded to
                // a long, e.g. 46.0 becomes 460.
                connection.server.setTargetYield(connection.clientId, getMasterDeviceId(),
                        Math.round(fidValue * 10), "");
            } else if (Double.compare(fidValue, 0.0) > 0) {
                boolean allLocked = allDevicesLocked();
                if (allLocked) {
                    double yieldValue = fidValue * 10d;
                    String transID = getEventId();
                	String lineName = getSelectedLineName();
                    boolean retVal = false;
                    XCMode mode = getLineMode();
                    // YIELD_D sends the unrounded tenths value by line name, while YIELD_X and
                    // YIELD_T send it rounded with the master id. In any other mode retVal stays
                    // false and the error box is shown.
                    if (mode == XCMode.YIELD_D) {
                        retVal = connection.server.setTargetYield(connection.clientId, lineName, yieldValue,
                                transID);
                    } else if (mode == XCMode.YIELD_X ||
                            mode == XCMode.YIELD_T) {
                        retVal = connection.server.setLineYield(connection.clientId, lineName, getMasterDeviceId(),
                                Math.round(yieldValue), transID);
                    }
                    if (!retVal) {
                        showMessageBox(getMsg("Error"), getMsg("Failed to send new yield"), getMsg("OK"));
                    } else {
                        logEvent(transID, 4, "/icons/yield.GIF",
                                nf2.format(fidValue), getMasterDeviceId());
                    }
                }
            }
        } catch (RemoteException e) {
            System.err.println("(DNSScreen:setYield):");
            e.printStackTrace();
        }
    }

    /**
     * Mil to microns when wtUnit is 0 or 2, e.g. 2 mil is 50.8 microns.
     */
    private float calcTargetGauge(float value) {
        // Convert from mil to microns when the user setting is in mil
        float convertedValue = value;
        if (wtUnit == 0 || wtUnit == 2) {
            convertedValue = value * 25.4F;
        }
        return convertedValue;
    }

    /**
     * The value is stored in microns and shown in mil for wtUnit 0 or 2, e.g. 50.8 is shown as
     * 2.0.
     */
    private void setTargetGauge(float value) {
        targetGauge = value;
        if (wtUnit != 0 && wtUnit != 2) {
            lineTargetGaugeField.setText(nf1.format(targetGauge));
            lineTargetGaugeUnits.setText(getMsg("microns"));
        } else {
            double value2 = targetGauge / 25.4;
            lineTargetGaugeField.setText(nf1.format(value2));
            lineTargetGaugeUnits.setText(getMsg("mil"));
        }
    }

    /**
     * Inches to mm when wtUnit is 0 or 2, e.g. 10 in is 254 mm.
     */
    private float calcTargetWidth(float value) {
        float convertedValue = value;
        // Convert from inches to mm when the user setting is in inches
        if (wtUnit == 0 || wtUnit == 2) {
            convertedValue = value * 25.4F;
        }
        return convertedValue;
    }

    /**
     * The value is stored in mm; inches are shown with two decimals and mm with none.
     */
    private void setGaugeWidth(float value) {
        gaugeWidth = value;
        if (wtUnit != 0 && wtUnit != 2) {
            gaugeWidthField.setText(nf0.format(gaugeWidth));
            gaugeWidthUnits.setText(getMsg("mm"));
        } else {
            double value2 = gaugeWidth / 25.4;
            gaugeWidthField.setText(nf2.format(value2));
            gaugeWidthUnits.setText(getMsg("in"));
        }
    }

    private void setSheetWidth(float value) {
        sheetWidth = value;
        if (wtUnit != 0 && wtUnit != 2) {
            sheetWidthField.setText(nf0.format(sheetWidth));
            sheetWidthUnits.setText(getMsg("mm"));
        } else {
            double value2 = sheetWidth / 25.4;
            sheetWidthField.setText(nf2.format(value2));
            sheetWidthUnits.setText(getMsg("in"));
        }
    }

    /**
     * Per square foot to per square metre when wtUnit is 0 or 2, e.g. 10 per ft² is about 107.64
     * per m².
     */
    private float calcSheetWeight(float value) {
        float convertedValue = value;
        if (wtUnit == 0 || wtUnit == 2) {
            convertedValue = value * 10.76391F;
        }
        return convertedValue;
    }

    /**
     * The value is stored per square metre and divided back to per square foot for display in
     * wtUnit 0 or 2.
     */
    private void setSheetWeight(float value) {
        sheetWeight = value;
        // Check the units.
        // Convert and display
        // per square length unit depending on the user setting
        double value2 = sheetWeight;
        if (wtUnit == 0 || wtUnit == 2) {
            value2 = sheetWeight / 10.7639111056;
        }
        sheetWeightField.setText(nf1.format(value2));
        sheetWeightUnits.setText("<html>" + getMsg("grs") + "/" + lengthUnit + "<sup>2</sup></html>");
    }

    /**
     * The modal pane is hidden even when no keypad is open.
     */
    private void disposeKeypad() {
        if (keypad != null) {
            keypad.setVisible(false);
            keypad.removeListener(this);
            modalPane.remove(keypad);
            keypad = null;
        }
        modalPane.setVisible(false);
    }

    @Override
    public void keyExitButton_Clicked() {
        disposeKeypad();
    }

}
