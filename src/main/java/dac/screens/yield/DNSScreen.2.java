package dac.screens.yield;

import dac.G2Prefs;
import dac.awt.KeyCell;
import dac.awt.StatusCell;
import dac.data.ResponseKey;
import dac.data.ShadowBlender;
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

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * Yield screen for one line. It is also its own action, mouse, keypad and message-box listener, so
 * the input fields and buttons report back here.
 */
public class DNSScreen extends JInternalFrame
        implements Screen, ActionListener, MouseListener, KeypadDisplayPanel.Listener, MessageBoxPanel.Listener
{
    private static final Color BLUE = new Color(192, 192, 255);

    private ServerConnection    connection;
    private EventMonitor        eventMonitor;

    private TotalThruput        lineThruputField;
    private JLabel              lineModeLabel;
    private XCField             lineVoltageField;
    private XCField             lineTargetSpeedField;
    private LineSpeed           lineSpeedField;
    private XCField             lineTargetYieldField;
    private YieldTag            lineYieldField;

    private XCField[]           layerPercentTargetFields;
    private XCField[]           layerOffsetFields;
    private PercentageTag[]     percentTag;

    private JLabel              imageLabel;
    private DNSCanvas           canvas;

    private JPanel[]            devicePanels;
    private JPanel              lineControlPanel;
    private JPanel              lineThroughputPanel;
    private JPanel              yieldCalculatorPanel;

    /**
     * Scales a device's throughput share into the amount written to the event log.
     */
    private double              multiplier;

    private final ArrayList<LineDevice>   lineDevices;

    private NumberFormat        nf1;
    private NumberFormat        nf2;

    private XCField             lineSGField;
    private XCField             gaugeWidthField;
    private JLabel              gaugeWidthUnits;
    private XCField             lineTargetGaugeField;
    private JLabel              lineTargetGaugeUnits;
    private XCField             lineCalcYieldField;
    private JLabel              lineCalcYieldUnits;
    private XCField             sheetWidthField;
    private JLabel              sheetWidthUnits;
    private XCField             sheetWeightField;
    private JLabel              sheetWeightUnits;
    private XCField             sheetCalcYieldField;
    private JLabel              sheetCalcYieldUnits;

    private boolean             overrideLineSG;
    private boolean[]           overrideMachineSGs;
    private JPanel              trimControlPanel;
    private XCField             trimValueLabel;
    private JPanel              lockPanel;
    private JButton             autoButton;
    private JButton             manualButton;
    /**
     * Chooses between a plain percentage split of total throughput and the SG-weighted split in
     * sendPercentages. It also decides whether percent tags listen to device throughput.
     */
    private boolean             gaugeControl = false;

    private JPanel createThroughputPanel()
    {
        JLabel lbl = new JLabel(getMsg("Total Throughput"));
        lbl.setFont(G2Prefs.LABEL_FONT);

        lineThruputField = new TotalThruput();
        lineThruputField.setFont(G2Prefs.LABEL_FONT);
        lineThruputField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        // Minimum, maximum and preferred sizes are all equal, so the layout never stretches or
        // shrinks the total.
        lineThruputField.setMaximumSize(new Dimension(163, 20));
        lineThruputField.setMinimumSize(new Dimension(163, 20));
        lineThruputField.setPreferredSize(new Dimension(163, 20));
        lineThruputField.addMouseListener(this);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        // GridBagLayout copies the constraints on each add, so one object can be reused and
        // changed between components.
        GridBagConstraints gc = new GridBagConstraints();

        gc.insets = new Insets(0, 0, 5, 5);
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.fill = GridBagConstraints.NONE;
        gc.gridx = 0;
        gc.gridy = 0;
        gc.gridwidth = 1;
        gc.gridheight = 1;
        gc.weightx = 0;
        gc.weighty = 0;

        panel.add(lbl, gc);

        gc.insets = new Insets(0, 0, 5, 5);
        gc.gridx = 0;
        gc.gridy = 1;
        gc.gridwidth = 1;
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.fill = GridBagConstraints.NONE;

        panel.add(lineThruputField, gc);

        return panel;
    }

    /**
     * Four-column grid with the label, value field and units in columns 1–3. The field column
     * alone has weightx 1, so it takes any extra width. The calculator icon spans the Width and
     * Gauge rows in column 0.
     */
    private JPanel createGaugeControlPanel()
    {
        final int GAUGE_FLD_WIDTH = 70;

        JLabel specificGravityLabel = createLabel(getMsg("Specific Gravity"), JLabel.TRAILING);
        XCField field = new XCField("", JTextField.TRAILING);
        field.setForeground(Color.RED);
        field.setMinimumSize(new Dimension(GAUGE_FLD_WIDTH, 20));
        field.setPreferredSize(new Dimension(GAUGE_FLD_WIDTH, 20));
        field.addMouseListener(this);
        lineSGField = field;

        JLabel units1 = new JLabel();
        // HTML label so the 3 renders as a superscript after the translated unit text.
        units1.setText("<html>" + getMsg("g/cm") + "<sup>3</sup></html>");
        units1.setFont(G2Prefs.LABEL_FONT);

        JLabel widthLabel = createLabel(getMsg("Width"), JLabel.TRAILING);
        field = new XCField("", JTextField.TRAILING);
        field.setBackground(Color.GREEN);
        field.setMinimumSize(new Dimension(GAUGE_FLD_WIDTH, 20));
        field.setPreferredSize(new Dimension(GAUGE_FLD_WIDTH, 20));
        field.addMouseListener(this);
        gaugeWidthField = field;
        gaugeWidthUnits = createLabel("", JLabel.LEADING);

        JLabel gaugeLabel = createLabel(getMsg("Gauge"), JLabel.TRAILING);
        field = new XCField("", JTextField.TRAILING);
        field.setBackground(Color.GREEN);
        field.setMinimumSize(new Dimension(GAUGE_FLD_WIDTH, 20));
        field.setPreferredSize(new Dimension(GAUGE_FLD_WIDTH, 20));
        field.addMouseListener(this);
        lineTargetGaugeField = field;

        lineTargetGaugeUnits = createLabel("", JLabel.LEADING);

        JLabel calcYieldLabel = createLabel(getMsg("Calculated Yield"), JLabel.LEADING);

        field = new XCField("", JTextField.TRAILING);
        field.setMinimumSize(new Dimension(GAUGE_FLD_WIDTH, 20));
        field.setPreferredSize(new Dimension(GAUGE_FLD_WIDTH, 20));
        lineCalcYieldField = field;
        lineCalcYieldUnits = createLabel("", JLabel.LEADING);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(BLUE);
        panel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        GridBagConstraints gc = new GridBagConstraints();
        final int TOP = 5;
        final int BTM = 5;
        final int LFT = 5;
        final int RHT = 5;

        gc.anchor = GridBagConstraints.EAST;
        gc.fill = GridBagConstraints.NONE;
        // Half insets use integer division: 5 / 2 gives 2 pixels between neighbours, against 5 at
        // the panel edges.
        gc.insets = new Insets(TOP, LFT, BTM / 2, RHT / 2);
        gc.gridx = 0;
        gc.gridy = 0;
        gc.weighty = 0;
        gc.gridwidth = 2;
        gc.gridheight = 1;
        panel.add(specificGravityLabel, gc);
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.insets = new Insets(TOP, RHT / 2, BTM / 2, RHT / 2);
        gc.gridx = 2;
        gc.gridwidth = 1;
        gc.weightx = 1;
        panel.add(lineSGField, gc);
        gc.fill = GridBagConstraints.NONE;
        gc.insets = new Insets(TOP, RHT / 2, BTM / 2, RHT);
        gc.anchor = GridBagConstraints.WEST;
        gc.gridx = 3;
        gc.weightx = 0;
        panel.add(units1, gc);


        ImageIcon icon = new ImageIcon(getClass().getResource("/icons/calc.gif"));
        JLabel imgLabel = new JLabel(icon);
        gc.anchor = GridBagConstraints.EAST;
        gc.fill = GridBagConstraints.NONE;
        gc.insets = new Insets(BTM / 2, LFT, BTM / 2, RHT / 2);
        gc.weighty = 0;
        gc.gridx = 0;
        gc.gridy = 1;
        gc.gridwidth = 1;
        gc.gridheight = 2;

        panel.add(imgLabel, gc);

        gc.anchor = GridBagConstraints.EAST;
        gc.fill = GridBagConstraints.NONE;
        gc.insets = new Insets(BTM / 2, RHT / 2, BTM / 2, RHT / 2);
        gc.weighty = 0;
        gc.gridx = 1;
        gc.gridy = 1;
        gc.gridwidth = 1;
        gc.gridheight = 1;

        panel.add(widthLabel, gc);

        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.gridx = 2;
        gc.weightx = 1;

        panel.add(gaugeWidthField, gc);

        gc.fill = GridBagConstraints.NONE;
        gc.insets = new Insets(BTM / 2, RHT / 2, BTM / 2, RHT);
        gc.anchor = GridBagConstraints.WEST;
        gc.gridx = 3;
        gc.weightx = 0;

        panel.add(gaugeWidthUnits, gc);


        gc.anchor = GridBagConstraints.EAST;
        gc.fill = GridBagConstraints.NONE;
        gc.insets = new Insets(BTM / 2, RHT / 2, BTM / 2, RHT / 2);
        gc.gridx = 1;
        gc.gridy = 2;
        gc.gridwidth = 1;

        panel.add(gaugeLabel, gc);

        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.gridx = 2;
        gc.weightx = 1;

        panel.add(lineTargetGaugeField, gc);

        gc.fill = GridBagConstraints.NONE;
        gc.insets = new Insets(BTM / 2, RHT / 2, BTM / 2, RHT);
        // Anchored to the bottom so the units sit on the field's baseline side when the row is
        // taller than the label.
        gc.anchor = GridBagConstraints.SOUTHWEST;
        gc.gridx = 3;
        gc.weightx = 0;

        panel.add(lineTargetGaugeUnits, gc);


        gc.insets = new Insets(TOP, RHT / 2, BTM, RHT / 2);
        gc.anchor = GridBagConstraints.EAST;
        gc.gridx = 0;
        gc.gridy = 3;
        gc.gridwidth = 2;
        panel.add(calcYieldLabel, gc);

        gc.insets = new Insets(BTM / 2, RHT / 2, BTM, RHT / 2);
        gc.gridwidth = 1;
        gc.gridx = 2;
        gc.weightx = 1;
        gc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(lineCalcYieldField, gc);

        gc.insets = new Insets(BTM / 2, RHT / 2, BTM, RHT);
        gc.anchor = GridBagConstraints.WEST;
        gc.gridx = 3;
        gc.weightx = 0;
        panel.add(lineCalcYieldUnits, gc);

        return panel;
    }

    /**
     * Same grid as the gauge panel, with Width and Weight rows and no specific-gravity row.
     */
    private JPanel createSheetControlPanel()
    {
        final int FLD_WIDTH = 70;

        JLabel widthLabel = createLabel(getMsg("Width"), JLabel.TRAILING);
        XCField field = new XCField("", JTextField.TRAILING);
        field.setBackground(Color.GREEN);
        field.setMinimumSize(new Dimension(FLD_WIDTH, 20));
        field.setPreferredSize(new Dimension(FLD_WIDTH, 20));
        field.addMouseListener(this);
        sheetWidthField = field;

        sheetWidthUnits = createLabel("", JLabel.LEADING);

        JLabel weightLabel = createLabel(getMsg("Weight"), JLabel.TRAILING);
        field = new XCField("", JTextField.TRAILING);
        field.setBackground(Color.GREEN);
        field.setMinimumSize(new Dimension(FLD_WIDTH, 20));
        field.setPreferredSize(new Dimension(FLD_WIDTH, 20));
        field.addMouseListener(this);
        sheetWeightField = field;

        sheetWeightUnits = createLabel("", JLabel.LEADING);

        JLabel calcYieldLabel = createLabel(getMsg("Calculated Yield"), JLabel.LEADING);

        field = new XCField("", JTextField.TRAILING);
        field.setMinimumSize(new Dimension(FLD_WIDTH, 20));
        field.setPreferredSize(new Dimension(FLD_WIDTH, 20));
        sheetCalcYieldField = field;
        sheetCalcYieldUnits = createLabel("", JLabel.LEADING);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(BLUE);
        panel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        GridBagConstraints gc = new GridBagConstraints();
        final int TOP = 5;
        final int BTM = 5;
        final int LFT = 5;
        final int RHT = 5;

        gc.anchor = GridBagConstraints.EAST;
        gc.fill = GridBagConstraints.NONE;
        gc.insets = new Insets(TOP, LFT, BTM / 2, RHT / 2);
        gc.gridx = 0;
        gc.gridy = 0;
        gc.weighty = 0;
        gc.gridwidth = 2;
        gc.gridheight = 1;
        panel.add(widthLabel, gc);
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.insets = new Insets(TOP, RHT / 2, BTM / 2, RHT / 2);
        gc.gridx = 2;
        gc.gridwidth = 1;
        gc.weightx = 1;
        panel.add(sheetWidthField, gc);
        gc.fill = GridBagConstraints.NONE;
        gc.insets = new Insets(TOP, RHT / 2, BTM / 2, RHT);
        gc.anchor = GridBagConstraints.WEST;
        gc.gridx = 3;
        gc.weightx = 0;
        panel.add(sheetWidthUnits, gc);

        ImageIcon icon = new ImageIcon(getClass().getResource("/icons/calc.gif"));
        JLabel imgLabel = new JLabel(icon);
        gc.anchor = GridBagConstraints.EAST;
        gc.fill = GridBagConstraints.NONE;
        gc.insets = new Insets(BTM / 2, LFT, BTM / 2, RHT / 2);
        gc.weighty = 0;
        gc.gridx = 0;
        gc.gridy = 0;
        gc.gridwidth = 1;
        gc.gridheight = 2;

        panel.add(imgLabel, gc);

        gc.anchor = GridBagConstraints.EAST;
        gc.fill = GridBagConstraints.NONE;
        gc.insets = new Insets(BTM / 2, RHT / 2, BTM / 2, RHT / 2);
        gc.weighty = 0;
        gc.gridx = 1;
        gc.gridy = 1;
        gc.gridwidth = 1;
        gc.gridheight = 1;

        panel.add(weightLabel, gc);

        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.gridx = 2;
        gc.weightx = 1;

        panel.add(sheetWeightField, gc);

        gc.fill = GridBagConstraints.NONE;
        gc.insets = new Insets(BTM / 2, RHT / 2, BTM / 2, RHT);
        gc.anchor = GridBagConstraints.WEST;
        gc.gridx = 3;
        gc.weightx = 0;

        panel.add(sheetWeightUnits, gc);

        gc.insets = new Insets(TOP, RHT / 2, BTM, RHT / 2);
        gc.anchor = GridBagConstraints.EAST;
        gc.gridx = 0;
        gc.gridy = 2;
        gc.gridwidth = 2;
        panel.add(calcYieldLabel, gc);

        gc.insets = new Insets(BTM / 2, RHT / 2, BTM, RHT / 2);
        gc.gridwidth = 1;
        gc.gridx = 2;
        gc.weightx = 1;
        gc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(sheetCalcYieldField, gc);

        gc.insets = new Insets(BTM / 2, RHT / 2, BTM, RHT);
        gc.anchor = GridBagConstraints.WEST;
        gc.gridx = 3;
        gc.weightx = 0;
        panel.add(sheetCalcYieldUnits, gc);

        return panel;
    }

    private JPanel createTrimPanel()
    {
        JLabel trimLabel = new JLabel(getMsg("% Trim"), SwingConstants.TRAILING);
        trimLabel.setFont(G2Prefs.LABEL_FONT);

        trimValueLabel = new XCField("", JTextField.TRAILING);
        trimValueLabel.setBackground(Color.GREEN);
        trimValueLabel.setMinimumSize(new Dimension(70, 20));
        trimValueLabel.setPreferredSize(new Dimension(70, 20));
        trimValueLabel.addMouseListener(this);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        GridBagConstraints gc = new GridBagConstraints();

        gc.anchor = GridBagConstraints.LINE_END;
        gc.fill = GridBagConstraints.NONE;
        gc.insets = new Insets(2, 2, 2, 2);
        // The label takes all extra width and right-aligns, pushing the value field to the panel's
        // right edge.
        gc.weightx = 1;
        panel.add(trimLabel, gc);
        gc.gridx = 1;
        gc.weightx = 0;
        panel.add(trimValueLabel, gc);

        return panel;
    }

    private JPanel createLockPanel()
    {
        JButton auto = new JButton(getMsg("Auto"));
        auto.setBackground(G2Prefs.BUTTON_BG);
        auto.setFont(G2Prefs.BUTTON_FONT);
        // These command strings are what actionPerformed receives to tell the two buttons apart.
        auto.setActionCommand("lineLock");
        auto.addActionListener(this);
        autoButton = auto;

        JButton man = new JButton(getMsg("Manual"));
        // Manual starts highlighted green and Auto in the normal button colour.
        man.setBackground(Color.GREEN);
        man.setFont(G2Prefs.BUTTON_FONT);
        man.setActionCommand("lineUnlock");
        man.addActionListener(this);
        manualButton = man;

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.BLUE, 2), String.format(" %s ", getMsg("Line Control")), TitledBorder.LEADING, TitledBorder.TOP));

        GridBagConstraints gc = new GridBagConstraints();

        gc.insets = new Insets(2, 2, 2, 2);
        gc.gridx = 1;
        gc.gridy = 0;
        gc.anchor = GridBagConstraints.WEST;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 0;
        panel.add(autoButton, gc);

        gc.gridx = 1;
        gc.gridy = 1;
        gc.anchor = GridBagConstraints.WEST;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 0;

        panel.add(manualButton, gc);

        return panel;
    }

    /**
     * Pushes per-device target percents (tenths of a percent) and layer offsets (hundredths) to
     * the server, then splits the line throughput and sends each share. Both arrays are indexed
     * like lineDevices and must be at least that long. A RemoteException on one device is printed,
     * and the remaining devices are still processed.
     */
    private void sendPercentages(int[] percentages, int[] offsets)
    {
        String lineName = getSelectedLineName();
        for (int i = 0; i < lineDevices.size(); i++) {
            LineDevice ld = lineDevices.get(i);
            int percent = percentages[i];
            ld.setTargetPercent(percent);
            // Example: 255 shows as 25.5 in its field.
            layerPercentTargetFields[i].setText(nf1.format(percent / 10.0));
            int offset = offsets[i];
            ld.setLayerOffset(offset);
            // Offsets are in hundredths: 150 shows as 1.50.
            layerOffsetFields[i].setText(nf2.format(offset / 100.0));
            try {
                connection.server.setPercent(lineName, ld.getId(), percent);
                connection.server.setLayerOffset(lineName, ld.getId(), offset);
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        }


        // longValue() drops the fraction before widening back to double, so a displayed 1234.7
        // splits as 1234.
        double totalThruput = lineThruputField.getDisplayValue().longValue();
        double[] thruputs = new double[lineDevices.size()];
        if (!gaugeControl) {
            for (int i = 0; i < lineDevices.size(); i++) {
                LineDevice machine = lineDevices.get(i);
                // Targets are stored in tenths of a percent, so 255 means 25.5% and gives a
                // fraction of 0.255.
                double percent = machine.getTargetPercent() / 1000d;
                thruputs[i] = percent * totalThruput;
            }
        } else {
            // under gauge control the split is by volume, scaled back by each machine's specific gravity
            double xx = 0;
            for (LineDevice machine : lineDevices)
                xx += machine.getThruput() / machine.getSG();

            for (int i = 0; i < lineDevices.size(); i++) {
                LineDevice machine = lineDevices.get(i);
                double percent = machine.getTargetPercent() / 1000d;
                thruputs[i] = percent * xx * machine.getSG();
            }
        }
        for (int i = 0; i < lineDevices.size(); i++) {
            LineDevice machine = lineDevices.get(i);
            // Only devices whose XC state is 1 are sent a throughput. The rest keep their stored
            // target percent and offset but get no new rate.
            if (machine.getXCState() != 1) {
                continue;
            }
            try {
                // A fresh event id per device ties that device's send and its log row to the same
                // code.
                String eventCode = getEventId();
                new ShadowBlender(machine.getId());

                double thruput;
                // Only the sent value goes through trimThroughput. The logged amount below uses
                // the untrimmed share.
                thruput = trimThroughput(thruputs[i], totalThruput, machine.getId());

                if (sendThroughput(machine, thruput, eventCode)) {
                    double grams = thruputs[i] * multiplier;
                    logEvent(eventCode, 3, "/icons/thruput.GIF", nf2.format(grams), machine.getId());
                } else {
                    showMessageBox(getMsg("Error"), getMsg("Failed to set thruput"), getMsg("OK"));
                    // The first rejected send stops the loop, so later devices keep their old
                    // throughput. A RemoteException, by contrast, is printed and the loop moves
                    // on.
                    break;
                }
            } catch (RemoteException re) {
                System.err.println("(DNSScreen:applyButton_Clicked):");
                re.printStackTrace();
            }
        }
    }

    /**
     * Zeroes every device's percent and offset on the server and empties the fields. The
     * targetPercent held in each LineDevice is left as it was.
     */
    void clearTargetPercents()
    {
        String lineName = getSelectedLineName();
        for (int i = 0; i < lineDevices.size(); i++) {
            LineDevice ld = lineDevices.get(i);
            layerPercentTargetFields[i].setText(null);
            layerOffsetFields[i].setText(null);
            try {
                connection.server.setPercent(lineName, ld.getId(), 0);
                connection.server.setLayerOffset(lineName, ld.getId(), 0);
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        }
    }

    private void clearScreen()
    {
        // Listeners are removed by index before lineDevices.clear(). Past that point the
        // percentTag and devicePanels slots can no longer be matched to their devices.
        for (int i = 0; i < lineDevices.size(); i++) {
            LineDevice machine = lineDevices.get(i);
            machine.removeThruputListener(lineThruputField);
            machine.removeLineSpeedListener(lineSpeedField);

            // Percent tags listen to device throughput only outside gauge control. This removal
            // mirrors that, so gaugeControl must not have changed since the listeners were added.
            if (!gaugeControl) {
                machine.removeThruputListener(percentTag[i]);
            }
            lineThruputField.removeTotalThruputListener(percentTag[i]);
            devicePanels[i].setVisible(false);
        }
        lineDevices.clear();
        lineThruputField.removeYieldListener(lineYieldField);
        lineSpeedField.removeYieldListener(lineYieldField);

        lineSpeedField.setText("");
        lineThruputField.setText("");
        lineVoltageField.setText("");
        lineYieldField.setText("");
        lineTargetSpeedField.setText("");
        lineTargetYieldField.setText("");
        // SG overrides are reset so the next line starts from server-supplied gravities.
        overrideLineSG = false;
        Arrays.fill(overrideMachineSGs, false);
        lockPanel.setVisible(false);

        lineThroughputPanel.setVisible(false);
        imageLabel.setVisible(false);
        trimControlPanel.setVisible(false);
        canvas.setVisible(false);
        lineControlPanel.setVisible(false);
        lineModeLabel.setVisible(false);

        yieldCalculatorPanel.setVisible(false);
    }

    /**
     * Returns at once unless the device's XC state is 1. Otherwise it zeroes the device's
     * throughput, then resends its stored voltage as the XCV parameter, all under one event code.
     */
    private void unlockDevice(LineDevice ld)
    {
        if (ld.getXCState() != 1) {
            return;
        }
        try {
            String eventCode = getEventId();
            // The result of this send is not checked; only the voltage send decides whether an
            // error box or an event row follows.
            sendThroughput(ld, 0d, eventCode);

            String param = "XCV";

            if (!connection.server.sendParameter(connection.clientId, ld.getId(), param, ld.getVoltage(), eventCode)) {
                showMessageBox(getMsg("Error"), getMsg("Failed to set voltage"), getMsg("OK"));
            } else {
                JLabel thruputLabel = new JLabel(new ImageIcon(getClass().getResource("/icons/thruput.GIF")));
                JLabel icon = new JLabel(new ImageIcon(getClass().getResource("/icons/unlock.gif")));
                JLabel idLabel = new JLabel(Integer.toString(ld.getId()));

                // The row is keyed by the shared event code with 6, and it is added only when the
                // voltage was accepted.
                eventMonitor.addRow(new KeyCell(new ResponseKey(eventCode, 6)), thruputLabel, icon, idLabel, new StatusCell());
            }
        } catch (RemoteException re) {
            System.err.println("(DNSScreen:unlock):");
            re.printStackTrace();
        }
    }
}
