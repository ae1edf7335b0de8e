package dac.screens.yield;
import com.peldalin.gg.client.Utils;
import com.peldalin.gg.common.DeviceState;
import com.peldalin.gg.common.DeviceType;
import com.peldalin.gg.common.XCMode;
import dac.awt.KeyCell;
import dac.awt.StatusCell;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.ExtrusionLineData;
import dac.data.ExtrusionLineState;
import dac.data.LineData;
import dac.data.LineKey;
import dac.data.ResponseKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.ShadowBlender;
import dac.remote.RemoteGetThruput;
import dac.remote.ServerConnection;
import dac.screens.EventMonitor;
import dac.screens.Screen;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.util.ArrayList;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DNSScreen extends JInternalFrame implements  Screen, ActionListener, MouseListener, KeypadDisplayPanel.Listener, MessageBoxPanel.Listener {

    private static final Color BLUE = new Color(192,192,255);
    private ServerConnection connection;
    private EventMonitor eventMonitor;
    private JComboBox<ComboItem> lines;
    private int eventCounter = 1;
    private JLabel lineGaugeLabel;
    private XCField lineGaugeField;
    private JLabel lineGaugeUnits;
    private XCField[] layerIDFields;
    private XCField[] layerVoltageFields;
    private XCField[] layerThruputFields;
    private XCField[] layerPercentFields;
    private XCField[] layerOffsetFields;
    private JLabel[] layerSGLabels;
    private XCField[] layerSGFields;
    private JLabel[] layerIcons;
    private PercentYieldTag[] percentYieldTag;
    private JPanel[] devicePanels;
    private JPanel panel4Blenders;
    private int wtUnit;
    private double multiplier;
    private final ArrayList<LineDevice> lineDevices;
    private NumberFormat nf2;
    private NumberFormat nf3;
    private final ArrayList<DNSBlender> listeners;
    private XCField lineSGField;
    private MessageBoxPanel mbx;
    private Color hdColor;
    private ModalGlassPane modalPane;
    private boolean autoCalcSG;
    private boolean overrideLineSG;
    private boolean[] overrideMachineSGs;
    private boolean layFlat;
    private JPanel trimControlPanel;
    private boolean gaugeControl = false;
    private boolean sheetControl = false;
    private boolean trimControl = false;
    private double trimPct;
    private int trimPrimaryId = -1;
    private boolean useLayerOffsets;
    private float targetGauge;
    private float gaugeWidth;
    private float sheetWidth;
    private float sheetWeight;
    private final int[] lineRules = new int[3];

    private void calcSpecGrPerBlender(double specificGr, int blenderIdx) {
        if (lineDevices.get(blenderIdx).getState() == DeviceState.DISABLED) {
            return;
        }
        double[] targetPctTemps = new double[lineDevices.size()];
        double[] specGrs = new double[lineDevices.size()];
        for (int i = 0; i < lineDevices.size(); i++) {
            LineDevice lineDevice = lineDevices.get(i);
            if (lineDevice.getState() == DeviceState.DISABLED) continue;
            if (i == blenderIdx) {
                specGrs[i] = specificGr;
            } else {
                specGrs[i] = lineDevice.getSG();
            }
            // Target percent is kept in tenths of a percent (250 means 25%), while the field text
            // is plain percent ("25" means 25%). Zero or negative falls back to the field.
            if(lineDevice.getTargetPercent() <= 0)  {
                targetPctTemps[i] = parseNumber(layerPercentFields[i].getText()) / 100;
            }
            else {
                targetPctTemps[i] = ((double) lineDevice.getTargetPercent()) / 1000;
            }
        }
        double totalVolTemp = 0;
        double totalPctTemp = 0;
        double totalSpecGravTemp = 0;
        // Every other device adds its volume (thruput / SG) and its target share; the blender
        // being set adds only its SG, to totalSpecGravTemp.
        for (int i = 0; i < lineDevices.size(); i++) {
            if (i != blenderIdx) {
                totalVolTemp += (double) lineDevices.get(i).getThruput() / specGrs[i];
                totalPctTemp += targetPctTemps[i];
            }
            totalSpecGravTemp += specGrs[i];
        }
        // Scales the other devices' volume up to the whole mix: 600 at SG 1.0 holding 75% gives
        // 800.
        if (totalPctTemp != 0) {
            totalVolTemp /= totalPctTemp;
        }
        double correctThru = 0;
        // With no volume from the other devices, the rate is derived from line geometry instead.
        // Lay-flat doubles the gauge width.
        if (totalVolTemp == 0) {
            try {
                String currentLineName = getSelectedLineName();
                double lineSpeed = connection.server.getTargetLineSpeed(currentLineName);
                double gaugeWidth = connection.server.getLineGaugeWidth(currentLineName);
                if(layFlat) {
                    gaugeWidth *= 2;
                }
                double targetGauge = connection.server.getLineTargetGauge(currentLineName);
                double batchS_G = targetGauge * gaugeWidth * specificGr / 100;
                double Cpl = connection.server.getCPL(getMasterDeviceId());
                double devThruput = ((60 / Cpl) * lineSpeed);
                correctThru = 60 * devThruput * batchS_G;
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        } else {
            // The blender's share of that volume turned back into mass: 0.25 * 800 * 1.2 = 240.
            correctThru = targetPctTemps[blenderIdx] * totalVolTemp * specGrs[blenderIdx];
        }
        try {
            LineDevice lineDevice2 = lineDevices.get(blenderIdx);
            // The cast truncates the fraction. The logged value below is this figure times
            // multiplier, before any layer offset that sendThroughput applies.
            long thruput = (long) trimThroughput(correctThru, totalVolTemp / totalSpecGravTemp, lineDevice2.getId());
            String eventId = getEventId();
            boolean sent = sendThroughput(lineDevice2, thruput, eventId);
            if(sent) {
                double scaledThroughput = (double) thruput * multiplier;
                String valueStr = nf2.format(scaledThroughput);
                logEvent(eventId, 3, "/icons/thruput.GIF", valueStr, lineDevice2.getId());
            }
        }
        catch(RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Grosses the throughput up so that trimPct percent can be taken off and the original amount
     * remains. With trimPct 10, temp is 0.9 and 900 becomes 1000. trimPct must stay below 100,
     * since 100 divides by zero.
     */
    private double trimThroughput(double origThruput, double corMass, int devId) {
        double temp = 1 - trimPct / 100;
        double result = origThruput / temp;
        // Only the trim primary device is lowered, by the gross-up of corMass alone: with corMass
        // 90 and temp 0.9 it loses 10.
        if (devId == trimPrimaryId) {
            result -= corMass / temp - corMass;
        }
        return result;
    }

    /**
     * Exact inverse of trimThroughput for the same trimPct and corMass, but only while
     * allDevicesLocked(); otherwise the value comes back unchanged.
     */
    private double unTrimThroughput(double origThruput, double corMass, int devId) {
        double result;
        result = origThruput;
        if(allDevicesLocked()) {
            double temp = 1 - trimPct / 100;
            if (devId == trimPrimaryId) {
                result += corMass / temp - corMass;
            }
            result *= temp;
        }
        return result;
    }

    private boolean sendThroughput(LineDevice lineDevice, double dThruput, String eventId) throws RemoteException {
        int layerOffset = lineDevice.getLayerOffset();
        // The layer offset is in hundredths of a percent: 250 takes 2.5% off, so 1000 is sent as
        // 975. Zero or negative offsets leave the value as is.
        if(lineDevice.needsOffsetAdjustment() && layerOffset > 0) {
            dThruput = Math.round(dThruput * (1 - (double) layerOffset / 10000));
        }
        long thruput = (long) dThruput;
        // MGF_PLUS devices take the extended call; all other types take the plain one.
        if(lineDevice.getMachineType().equals(DeviceType.MGF_PLUS)) {
            return connection.server.sendThruputExtended(connection.clientId, lineDevice.getId(), thruput, eventId);
        }
        else {
            return connection.server.sendThruput(connection.clientId, lineDevice.getId(), thruput, eventId);
        }
    }

    /**
     * Returns false without sending when no device in lineDevices has devId.
     */
    private boolean sendThroughput(int devId, long dThruput, String eventId) throws RemoteException {
        for(LineDevice lineDevice : lineDevices) {
            if(lineDevice.getId() == devId) {
                return sendThroughput(lineDevice, dThruput, eventId);
            }
        }
        return false;
    }

    private String getEventId() {
        String hostAddress;

        try {
            hostAddress = InetAddress.getLocalHost().toString();
        }
        catch(UnknownHostException e) {
            hostAddress = "unknown";
        }

        // Host, class name and a counter that starts at 1 and advances on every call of this
        // instance.
        return hostAddress + getClass().getName() + eventCounter++;
    }


    private void logEvent(String eventId, int eventType, String iconPath, String message, int devId) {
        eventMonitor.addRow(new KeyCell(new ResponseKey(eventId, eventType)), new JLabel(new ImageIcon(getClass().getResource(iconPath))), new JLabel(message), new JLabel(String.valueOf(devId)), new StatusCell());
    }

    private void showMessageBox(String equipName, String message, String header) {
        mbx = new MessageBoxPanel(equipName, message, header, hdColor);
        mbx.addMessageBoxListener(this);
        // Centred in the frame. The visible glass pane holds the message box over the screen.
        mbx.setLocation((getWidth() - mbx.getWidth()) / 2, (getHeight() - mbx.getHeight()) / 2);
        modalPane.add(mbx);
        modalPane.setVisible(true);
        getGlassPane().setVisible(true);
    }

    @Override
    public void databaseActionPerformed(DatabaseAction action) {
        if(action.getDatabaseCode() != 7 && action.getDatabaseCode() != 10001 && action.getDatabaseCode() != 3 && action.getDatabaseCode() != 0 && action.getDatabaseCode() != 99999 && action.getDatabaseCode() != 123) {
            return;
        }
        // All handling runs under the lineDevices lock. The early returns inside it skip both the
        // panel validate and the forwarding to listeners below.
        synchronized(lineDevices) {
            if(action.getDatabaseCode() == 0) {
                if(lineDevices.isEmpty()) {
                    return;
                }
                doBlenderAction((BlenderKey)action.getKey(), (BlenderData)action.getData());
            }
            else if(action.getDatabaseCode() == 123) {
                if(lineDevices.isEmpty()) {
                    return;
                }
                doBlenderUpdate((ShadowBlender)action.getData());
            }
            else if(action.getDatabaseCode() == 10001) {
                SetupKey setupKey = (SetupKey)action.getKey();
                SetupData setupData = (SetupData)action.getData();
                if(setupKey.getId() == 4) {
                    // An unchanged weight unit is ignored. Otherwise the stored gauge, width,
                    // sheet values and every device's tags are set again after initWtUnit.
                    if(((SetupData)action.getData()).getInt() == wtUnit) {
                        return;
                    }
                    initWtUnit(setupData.getInt());
                    setTargetGauge(targetGauge);
                    setGaugeWidth(gaugeWidth);
                    setSheetWidth(sheetWidth);
                    setSheetWeight(sheetWeight);
                    for(LineDevice device : lineDevices) {
                        updateDeviceTags(device.getId());
                        if (device.getId() == getMasterDeviceId()) {
                            updateDSFields();
                        }
                    }
                }
                else if(setupKey.getId() == 2000074) {
                    Color bkgd = new Color(setupData.getInt());
                    // The header colour used by showMessageBox follows from the new background.
                    hdColor = Utils.adjustColor(bkgd);
                    Container c = getContentPane();
                    c.setBackground(bkgd);
                }
                else if(setupKey.getId() == 2000076) {
                    Color fnt = new Color(setupData.getInt());
                    Container c = getContentPane();
                    c.setForeground(fnt);
                }
            }
            else if(action.getDatabaseCode() == 3) {
                LineKey lineKey = (LineKey)action.getKey();
                LineData lineData = (LineData) action.getData();
                int currIndex = -1;
                for(int i = 0; i < lines.getItemCount(); i++) {
                    if(((ComboItem)lines.getItemAt(i)).lineOrDesc.equals(lineKey.getName())) {
                        currIndex = i;
                        break;
                    }
                }
                if(action.getMethod() == DatabaseMethod.DELETE) {
                    // Index 0 is never removed. If the deleted line is selected, the selection
                    // moves to index 0 first.
                    if(currIndex > 0) {
                        if(lines.getSelectedIndex() == currIndex) {
                            lines.setSelectedIndex(0);
                        }
                        lines.removeItemAt(currIndex);
                    }
                }
                else if(action.getMethod().isUpdate()) {
                    if(currIndex < 0) {
                        lines.addItem(new ComboItem(lineKey.getName()));
                    }
                    else if(currIndex == lines.getSelectedIndex()) {
                        // Devices and manual SG overrides are copied before clearScreen and
                        // createDSFields rebuild the screen. They are matched back by device id,
                        // not by position.
                        LineDevice[] curDevs = new LineDevice[lineDevices.size()];
                        for(int i = 0; i < lineDevices.size(); i++) {
                            curDevs[i] = lineDevices.get(i);
                        }
                        String[] overrideSGStrings = new String[curDevs.length];
                        boolean[] overrides = new boolean[curDevs.length];
                        String overrideLineSGString = lineSGField.getText().trim();
                        boolean overrideLineSG = this.overrideLineSG;
                        for(int i = 0; i < overrideSGStrings.length; i++) {
                            if(overrideMachineSGs[i]) {
                                overrideSGStrings[i] = layerSGFields[i].getText().trim();
                                overrides[i] = overrideMachineSGs[i];
                            }
                        }
                        clearScreen();
                        short[] setupDataIds = new short[12];
                        for(int i = 0; i < 12; i++) {
                            setupDataIds[i] = lineData.getId(i);
                        }
                        createDSFields(setupDataIds);
                        for(int i = 0; i < overrideSGStrings.length; i++) {
                            for(int j = 0; j < lineDevices.size(); j++) {
                                // autoCalcSG here still holds the previous line's setting; it is
                                // read from lineData only after the restore.
                                if(lineDevices.get(j).getId() == curDevs[i].getId() && !autoCalcSG && overrides[i]) {
                                    layerSGFields[j].setText(overrideSGStrings[i]);
                                    overrideMachineSGs[j] = overrides[i];
                                }
                            }
                        }
                        if(overrideLineSG) {
                            lineSGField.setText(overrideLineSGString);
                        }
                        // A specific gravity of 0 means SGs are calculated from the materials;
                        // width type 1 means lay-flat.
                        autoCalcSG = lineData.getSpecificGravity() == 0;
                        layFlat = lineData.getWidthType() == 1;
                        lineRules[0] = lineData.getRule(0);
                        lineRules[1] = lineData.getRule(1);
                        lineRules[2] = lineData.getRule(2);
                    }
                }
            }
            else if(action.getDatabaseCode() == 7) {
                doSetupAction(action);
            }
            else if(action.getDatabaseCode() == 99999) {
                ExtrusionLineState curLineState = ((ExtrusionLineData)action.getData()).getState();
                String currentLine = getSelectedLineName();
                // Only events for the line selected in the combo are handled; names are compared
                // trimmed.
                if(!curLineState.getName().trim().equals(currentLine.trim())) {
                    return;
                }
                doLineEvent(curLineState);
            }
        }
        if(panel4Blenders != null) {
            panel4Blenders.validate();
        }
        synchronized(listeners) {
            for(DNSBlender listener : listeners) {
                listener.databaseActionPerformed(action);
            }
        }
    }

    private void doSetupAction(DatabaseAction setupAction) {
        if(setupAction.getMethod().isUpdate()) {
            long sId = ((SetupKey)setupAction.getKey()).getId();
            if(sId == 46L) {
                gaugeControl = ((SetupData)setupAction.getData()).getB();

                // The line gauge fields follow gaugeControl only in YIELD_D mode; the per-device
                // SG fields follow it in every mode.
                if(getLineMode() == XCMode.YIELD_D) {
                    showYieldCalculator();
                    lineGaugeField.setVisible(gaugeControl);
                    lineGaugeUnits.setVisible(gaugeControl);
                    lineGaugeLabel.setVisible(gaugeControl);
                }
                for(int i = 0; i < lineDevices.size(); i++) {
                    layerSGLabels[i].setVisible(gaugeControl);
                    layerSGFields[i].setVisible(gaugeControl);
                    devicePanels[i].validate();
                }
            }
            else if(sId == 52L){
                sheetControl = ((SetupData)setupAction.getData()).getB();
                showYieldCalculator();
            }
            else if(sId == 48L) {
                trimControl = ((SetupData)setupAction.getData()).getB();
                trimControlPanel.setVisible(trimControl);
            }
            else if(sId == 50L) {
                useLayerOffsets = ((SetupData)setupAction.getData()).getB();
                for(int i = 0; i < lineDevices.size(); i++) {
                    layerOffsetFields[i].setVisible(useLayerOffsets);
                    devicePanels[i].validate();
                }
            }
        }
    }

    private void doBlenderAction(BlenderKey blenderKey, BlenderData blenderData) {
        if(blenderData.getDeviceType() == DeviceType.MGF) {
            LineDevice mgf = findMGF(blenderKey.getId());
            if(mgf != null) {
                mgf.setMachineType(blenderData.getDeviceType());
                mgf.setDescription(blenderData.getDesc().trim());
                mgf.setState(blenderData.getState());
            }
        }

        try {
            for(int i = 0; i < lineDevices.size(); i++) {
                LineDevice lineDevice = lineDevices.get(i);
                if(lineDevice.getId() == blenderKey.getId()) {
                    lineDevice.setState(blenderData.getState());
                    lineDevice.setDescription(blenderData.getDesc());
                    // XC state 2 marks an off-line device. Colours and state change only on a
                    // transition into or out of 2.
                    if(lineDevice.getXCState() != 2 && blenderData.getState() != DeviceState.ON_LINE) {
                        lineDevice.setXCState(2);
                        devicePanels[i].setBackground(Color.GRAY);
                        layerIDFields[i].setBackground(Color.GRAY);
                        layerVoltageFields[i].setBackground(Color.GRAY);
                        layerThruputFields[i].setBackground(Color.GRAY);
                        layerPercentFields[i].setBackground(Color.GRAY);
                        layerIcons[i].setBackground(Color.GRAY);
                        layerOffsetFields[i].setBackground(Color.GRAY);
                    }
                    else if(lineDevice.getXCState() == 2 && blenderData.getState() == DeviceState.ON_LINE) {
                        Color bkgd = getBackground();
                        devicePanels[i].setBackground(bkgd);
                        layerIDFields[i].setBackground(bkgd);
                        layerVoltageFields[i].setBackground(bkgd);
                        layerThruputFields[i].setBackground(bkgd);
                        layerPercentFields[i].setBackground(bkgd);
                        layerIcons[i].setBackground(bkgd);
                        RemoteGetThruput getThruput = connection.server.remoteGetThruput(blenderKey.getId());
                        // A device coming back on line is re-read from the server: locked gives XC
                        // state 1, otherwise 0. MULTIPLICITY is never copied to the device.
                        if(getThruput.ecStatus.isLocked()) {
                            lineDevice.setXCState(1);
                        }
                        else {
                            lineDevice.setXCState(0);
                        }
                        XCMode mode = connection.server.getXCMode(blenderKey.getId());
                        if(mode != XCMode.MULTIPLICITY) {
                            lineDevice.setMode(mode);
                        }
                        if(getLineMode() == XCMode.YIELD_D || getLineMode() == XCMode.YIELD_X) {
                            // In the yield modes the device colour is 1 when steady and 2
                            // otherwise.
                            lineDevice.setColor(getThruput.ecStatus.isSteady() ? 1 : 2);
                        }
                        devicePanels[i].setBackground(DNSScreen.BLUE);
                    }
                    // Any on-line update leaves the panel BLUE, including after the background
                    // restore above.
                    if(blenderData.getState() == DeviceState.ON_LINE) {
                        devicePanels[i].setBackground(DNSScreen.BLUE);
                    }
                    for(int j = 0; j < 12; j++) {
                        lineDevice.setMatName(j, blenderData.getMatCode(j));
                        lineDevice.setMatType(j, blenderData.getMatType(j));
                        lineDevice.setMatSetting(j, blenderData.getMatSetting(j));
                    }
                    lineDevice.setBatchWeight(connection.server.getParameter(blenderKey.getId(), "FUL"));
                    // A device's SG is recalculated only in auto mode and only when that device
                    // has no manual override.
                    if(autoCalcSG && !overrideMachineSGs[i]) {
                        double specGr = lineDevice.calculateSG();
                        layerSGFields[i].setText(nf3.format(specGr));
                        percentYieldTag[i].setSpecificGravity(specGr);
                    }
                    break;
                }
            }
            // Runs even when no device matched the key. A RemoteException above skips it.
            resetDSFields();
            updateDeviceTags(blenderKey.getId());
        }
        catch(RemoteException e) {
            System.err.println("(DNSScreen:databaseActionPerformed):");
            e.printStackTrace();
        }
    }

    /**
     * Combo entry holding at most the first 20 characters of the name. Line lookups compare
     * against this shortened text.
     */
    private static class ComboItem {
        private final String lineOrDesc;

        ComboItem(String l) {
            if(l.length() >= 20) {
                l = l.substring(0,20);
            }
            lineOrDesc = l;
        }

        @Override
        public String toString() {
            return lineOrDesc;
        }
    }
}
