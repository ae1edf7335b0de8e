package dac.screens.yield;

import com.peldalin.gg.client.LineItem;
import com.peldalin.gg.client.LineList;
import com.peldalin.gg.client.MachineItem;
import com.peldalin.gg.client.MachineList;
import com.peldalin.gg.common.DeviceState;
import com.peldalin.gg.common.MaterialType;
import com.peldalin.gg.common.XCMode;
import dac.data.BlenderData;
import dac.data.ChipVersion;
import dac.data.VersionInfo;
import dac.remote.RemoteGetSettings;
import dac.remote.RemoteGetThruput;
import dac.remote.ServerConnection;
import dac.screens.Screen;
import dac.util.Util;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The line combo holds a "Select a line" entry at index 0 followed by the line names. Line names
 * read back from the combo are its display text, cut to at most 20 characters.
 */
public class DNSScreen extends JInternalFrame implements Screen, ActionListener,
  MouseListener, KeypadDisplayPanel.Listener, MessageBoxPanel.Listener
{
  private ServerConnection connection;

  private JComboBox<ComboItem> lines;
  private static class ComboItem
  {
    private final String lineOrDesc;
    ComboItem(String lineOrDesc)
    {
      // Text of 20 characters or more is cut to its first 20. A null argument throws here.
      if (lineOrDesc.length() >= 20)
        lineOrDesc = lineOrDesc.substring(0, 20);
      this.lineOrDesc = lineOrDesc;
    }
    public String toString()
    { return lineOrDesc; }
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

   private XCField[] layerIDFields;
   private JLabel[] descriptionLabel;
   private XCField[] layerVoltageFields;
   private XCField[] layerThruputFields;
   private XCField[] layerPercentFields;
   private XCField[] layerPercentTargetFields;
   private XCField[] layerOffsetFields;
   private JLabel[] layerSGLabels;
   private XCField[] layerSGFields;
   private JLabel[] layerIcons;
   private PercentageTag[] percentTag;
   private PercentYieldTag[] percentYieldTag;

   private JLabel lineVoltageLabel;

   private JLabel imageLabel;
   private JPanel[] devicePanels;

  private JPanel lineControlPanel;
  private JPanel lineThroughputPanel;
  private JPanel yieldCalculatorPanel;

   private double multiplier;
   private String weightUnit;
   private final ArrayList<LineDevice> lineDevices;

   private NumberFormat nf1;
   private NumberFormat nf2;
   private NumberFormat nf3;

   private ArrayList<DNSBlender> dnsBlenders;

   private XCField lineSGField;

   private boolean autoCalcSG;
   private boolean gaugeControl = false;
   private boolean sheetControl = false;

   private int lineVoltage;
   private double lineSGValue;

  private void createBlenderTags()
  {
    imageLabel.setVisible(true);

    LineDevice device;

    String desc;

    // percentTag, percentYieldTag and the per-row field arrays are indexed in step with
    // lineDevices, so they must be at least lineDevices.size() long.
    for (int m = 0; m < lineDevices.size(); m++)
    {
      device = lineDevices.get(m);

      percentTag[m] = new PercentageTag(device);

      // This reads the line total that resetDSFields has already pushed into lineThruputField, so
      // this method must run after it.
      percentTag[m].setLineThruput(lineThruputField.getDisplayValue());
      lineThruputField.addTotalThruputListener(percentTag[m]);

      percentYieldTag[m] = new PercentYieldTag(device);

      if (device.getDescription() == null)
        desc = "";
      else
        desc = device.getDescription().trim();

      if (desc.length() == 0)
        desc = Util.pad(desc, 10);

      descriptionLabel[m].setText(desc);
      layerIDFields[m].setText(" " + device.getId());

      // Thruput related fields.
      long rawThruput = device.getThruput();
      String thruput = String.format(" %.1f %s/%s",
                                     (double) rawThruput * multiplier,
                                     weightUnit, getMsg("hr"));
      layerThruputFields[m].setText(thruput);
      layerThruputFields[m].setToolTipText("Raw: "+rawThruput);

      // Voltage arrives in hundredths of a volt, e.g. 1234 shows as " 12.34 V".
      String voltage = String.format(" %.2f V", device.getVoltage() / 100.0f);
      layerVoltageFields[m].setText(voltage);
      layerOffsetFields[m].setText(nf2.format(device.getLayerOffset() / 100.0f));

      XCMode lineMode = getLineMode();
      // State 1 is locked, 0 is unlocked and 2 is off-line. State 2 gets no colour here, so the
      // gray set in createDSFields stays.
      if (device.getXCState() == 1)
      {  //XCState - locked

        //Yield-X and Yield-T modes do not highlight thruputs
        if (lineMode != XCMode.YIELD_X && lineMode != XCMode.YIELD_T)
        {
          layerThruputFields[m].setBackground(getLayerColor(device));
        }

        layerVoltageFields[m].setBackground(Color.WHITE);
        lineVoltageField.setBackground(Color.WHITE);
        layerOffsetFields[m].setBackground(isLayerOffsetSelectable(device.getId())
            ? Color.GREEN
            : Color.WHITE);
      }
      else if (device.getXCState() == 0) //XC state - unlocked (this could be for the master too)
      {
        if (lineMode != XCMode.YIELD_T)
        {
          layerVoltageFields[m].setBackground(getLayerColor(device));
          lineVoltageField.setBackground(Color.WHITE);
        }
        else {
          // In Yield-T mode only the line voltage is highlighted.
          lineVoltageField.setBackground(getLayerColor(device));
        }
        layerThruputFields[m].setBackground(Color.WHITE);
        layerOffsetFields[m].setBackground(isLayerOffsetSelectable(device.getId())
            ? Color.GREEN
            : Color.WHITE);
      }
      updateAlarm(device, layerIcons[m]);

      if (autoCalcSG)
      {
        // calculate specific gravity
        double[] percents = device.getComponentPercents();
        int batchWeight = device.getBatchWeight();
        double d = 0;

        // Components with a blank name are skipped. A material SG of 0 counts as 1.0; otherwise it
        // is stored in thousandths.
        for (int k = 0; k < 12; k++)
        {
          if (device.getMatName(k).trim().length() == 0)
            continue;

          double w = 1;

          if (device.getMatSG(k) != 0)
            w = device.getMatSG(k)/1000.0;
          d += percents[k] * batchWeight/w/10.0;
        }
        // Batch weight cancels out, so sg = 1 / Σ(percent / w). For example, 0.5 at w 1.0 plus 0.5
        // at w 2.0 gives 1.333. If every name is blank, d stays 0 and sg comes out NaN or
        // infinite.
        double sg = batchWeight/d/10.0;
        // This is overwritten for each device, so the line SG field ends up showing the last
        // device's value.
        lineSGValue = sg;
        lineSGField.setText(nf3.format(sg));
        layerSGFields[m].setText(nf3.format(sg));
      }
      else
        layerSGFields[m].setText(nf3.format(device.getSG()));
    }

    if (gaugeControl)
    {
      double sg;
      double totalVolume = 0.0;
      for (LineDevice lineDevice : lineDevices)
      {
        if (autoCalcSG)
          sg = lineDevice.calculateSG();
        else
          sg = lineDevice.getSG();

        // A zero SG is skipped so it cannot divide the volume by zero.
        if (sg == 0.0)
          continue;
        totalVolume += lineDevice.getThruput() / sg;
      }
      for (int m = 0; m < lineDevices.size(); m++)
        percentYieldTag[m].setTotalVolume(totalVolume);
    }
    double percent;
    for (int i = 0; i < lineDevices.size(); i++)
    {
      device = lineDevices.get(i);
      if (!gaugeControl)
        percent = percentTag[i].getDisplayValue().longValue() / 10.0;
      else
      {
        percentYieldTag[i].setSpecificGravity(device.getSG());
        percent = percentYieldTag[i].getDisplayValue();
      }
      showLayerPercent(i, percent);
    }
  }

  private void initMachine(LineDevice lineDevice, BlenderData data)
    throws RemoteException
  {
    lineDevice.setMachineType(data.getDeviceType());
    lineDevice.setDescription(data.getDesc());
    lineDevice.setState(data.getState());
    lineDevice.setRecipeName(data.getTagValue(1));

    // If the remote calls fail, the layer SG stays 0 and no material SGs are copied. sgs is also
    // null when only getSpecGravs fails.
    double d = 0;
    int[] sgs = null;
    try
    {
      String lineName = getSelectedLineName();
      d = ((double) connection.server.getLayerSG(lineName,
                    lineDevice.getId())) / 1000.0;
      sgs = connection.server.getSpecGravs(lineName,
                                           lineDevice.getId());
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }

    lineDevice.setSG(d);

    for (int i = 0; i < 12; i++)
    {
      lineDevice.setMatName(i, data.getMatCode(i));
      lineDevice.setMatType(i, data.getMatType(i));
      lineDevice.setMatSetting(i, data.getMatSetting(i));
      if (lineDevice.getMatType(i) != MaterialType.OFF &&
          lineDevice.getMatName(i).trim().length() != 0 && sgs != null)
        lineDevice.setMatSG(i, sgs[i]);
    }

    lineDevice.setBatchWeight(connection.server.getParameter(lineDevice.getId(), "FUL"));
    lineDevice.setXOFSupport(
        connection.server.hasParameter(lineDevice.getId(), "XOF"));

    // For an on-line device, the types and settings copied from data above are replaced by the
    // live values from remoteGetSettings.
    if (lineDevice.getState() == DeviceState.ON_LINE)
    {
      short id = lineDevice.getId();
      RemoteGetSettings rs = connection.server.remoteGetSettings(id);
      for (int i = 0; i < 12; i++)
      {
        lineDevice.setMatType(i, rs.types[i]);
        lineDevice.setMatSetting(i, rs.settings[i]);
      }

      String lineName = getSelectedLineName();

      lineDevice.setTargetPercent(connection.server.getTargetPercent(lineName, id));
      lineDevice.setLayerOffset(connection.server.getLayerOffset(lineName, id));

      long steadyRate = connection.server.getSteadyRate(id);
      RemoteGetThruput rt = connection.server.remoteGetThruput(id);

      // A negative thruput returns early and leaves XC state, thruput, colour, weight unit,
      // voltage and mode unset on the device.
      if (rt.thruput < 0) return;

      // A locked device shows its live thruput; an unlocked one shows the steady rate instead.
      if (rt.ecStatus.isLocked())
      {
        lineDevice.setXCState(1);
        lineDevice.setThruput(rt.thruput);
      }
      else
      {
        lineDevice.setXCState(0);
        lineDevice.setThruput(steadyRate);
      }
      lineDevice.setColor(rt.ecStatus.isSteady() ? 1 : 2);
      // 10 marks grams and 1 marks the other unit.
      lineDevice.setWeightUnit((byte) (rt.ecStatus.isGrams() ? 10 : 1));

      int voltage = connection.server.getParameter(id, "XCV");

      // Negative voltage readings are clamped to 0.
      lineDevice.setVoltage((voltage < 0 ? 0 : voltage));
      lineDevice.setMode(connection.server.getXCMode(id));
    }
    else
    {
      lineDevice.setThruput(0L);
      lineDevice.setVoltage(0);
      // State 2 is what createDSFields paints gray.
      lineDevice.setXCState(2);
    }
  }

   private void createDSFields(short addresses[])
   {
     lineDevices.clear();
     lineVoltage = 0;
      XCMode mode;
      for (short address : addresses)
      {
        // Address 0 and addresses missing from MachineList are skipped, so the device list can be
        // shorter than the address array.
        if (address == 0)
          continue;

        MachineItem machineItem = MachineList.get().find(address);
        if (machineItem == null)
          continue;

         LineDevice lineDevice = new LineDevice(machineItem.key.getId());
        try
        {
         initMachine(lineDevice, machineItem.data);
         if (lineDevice.getState() == DeviceState.ON_LINE)
         {
          mode = lineDevice.getMode();
           // In a yield mode, read the line voltage (TCV) and the device's PTR and CPL.
          if (mode == XCMode.YIELD_D ||
              mode == XCMode.YIELD_X ||
              mode == XCMode.YIELD_T)
          {
            // Each yield-mode device overwrites this, so the last one in address order wins.
            lineVoltage = connection.server.getParameter(address,
                                                         "TCV");

            int cpl = connection.server.getCPL(address);
            lineDevice.setPTRCPL(connection.server.getPTR(address), cpl);
          }

           if (mode == XCMode.YIELD_D)
           {
             // Set field border colors for the yield mode.
             lineThruputField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
             lineVoltageField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
             lineSpeedField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
             lineYieldField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
           }
           else if (mode == XCMode.YIELD_X)
           {
             // Set field border colors for the yield mode.
             lineThruputField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
             lineVoltageField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
             lineSpeedField.setBorder(BorderFactory.createLineBorder(Color.WHITE));
             lineYieldField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
           }
           else if (mode == XCMode.YIELD_T)
           {
             // Set field border colors for the yield mode.
             lineThruputField.setBorder(BorderFactory.createLineBorder(Color.WHITE));
             lineVoltageField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
             lineSpeedField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
             lineYieldField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
           }

           if ((((mode == XCMode.YIELD_T) || (mode == XCMode.YIELD_X) || (mode == XCMode.YIELD_D)) &&
                        !gaugeControl && !sheetControl && allDevicesLocked()))
           {
              lineTargetYieldField.setBackground(getLayerColor(lineDevice));
           }
           else
           {
              lineTargetYieldField.setBackground(Color.WHITE);
           }

         }
         // A RemoteException anywhere in this block skips the remaining alternate and MGF links.
         // The device is still added in whatever state it reached.
         short liwAlternate = machineItem.data.getLiwAlternate();
         MachineItem liwItem = MachineList.get().find(liwAlternate);
         if (liwItem != null)
         {
          LineDevice liwAlternateItem = new LineDevice(liwAlternate);
          initMachine(liwAlternateItem, liwItem.data);
          lineDevice.setLiwAlternate(liwAlternateItem);
         }
         short a;

         for (short address2 : machineItem.data.getMgfIds())
         {
          a = address2;
          MachineItem mgfItem = MachineList.get().find(a);
          if (mgfItem == null) continue;

          LineDevice mgfDevice = new LineDevice(a);
          initMachine(mgfDevice, mgfItem.data);
          lineDevice.linkMGF(mgfDevice);
         }
        }
        catch (RemoteException e) { /* ignore */ }
        lineDevices.add(lineDevice);
      }

      // The panels and field arrays must exist before the loops below index them.
      createDevicePanels(lineDevices.size());
      dnsBlenders.clear();

      LineDevice device;
      for (int i = 0; i < lineDevices.size(); i++)
      {
        device = lineDevices.get(i);
        if (device.getXCState() == 2)
        {
          devicePanels[i].setBackground(Color.GRAY);
          layerSGFields[i].setBackground(Color.GRAY);
          layerIDFields[i].setBackground(Color.GRAY);
          layerVoltageFields[i].setBackground(Color.GRAY);
          layerThruputFields[i].setBackground(Color.GRAY);
          layerPercentFields[i].setBackground(Color.GRAY);
          layerIcons[i].setBackground(Color.GRAY);
          layerPercentTargetFields[i].setBackground(Color.GRAY);
          layerOffsetFields[i].setBackground(Color.GRAY);
        }
      }

      // This must run before createBlenderTags, because it sets the line thruput that the
      // percentage tags read.
      resetDSFields();
      for (int i = 0; i < lineDevices.size(); i++)
      {
        layerSGLabels[i].setVisible(gaugeControl);
        layerSGFields[i].setVisible(gaugeControl);
        devicePanels[i].validate();
      }

      createBlenderTags();

      updateLineThroughputField();
      updateDSFields();
   }

   private void resetDSFields()
   {
     XCMode lineMode;
     long lineThruput = 0;
     int lineSpeedPTR = 0;
     int lineSpeedCPL = 0;
     int lineSpeed;
     double tys;
     LineDevice masterDevice;

     for (LineDevice device : lineDevices)
       lineThruput += device.getThruput();

     lineMode = getLineMode();
    setLineModeLabel(lineMode);

     // The cases fall through on purpose. YIELD_X and YIELD_T also run the YIELD_D, MULTIPLICITY
     // and EXTRUSION steps, and every listed mode ends with the thruput setup. Any other mode
     // shows nothing.
     switch (lineMode)
     {
     case YIELD_X:
     case YIELD_T:
       //Line voltage is not shown for Yield-X
       lineVoltageField.setVisible(lineMode == XCMode.YIELD_T);
       lineVoltageLabel.setVisible(lineMode == XCMode.YIELD_T);
       lineVoltageUnits.setVisible(lineMode == XCMode.YIELD_T);
     case YIELD_D:
       try
       {
         masterDevice = getMasterDevice();
         if (masterDevice != null)
         {
           masterDevice.addLineSpeedListener(lineSpeedField );
           lineSpeedField.setId(masterDevice.getId());
           lineSpeedCPL = masterDevice.getCPL();
           lineSpeedField.setCPL(lineSpeedCPL);
           lineSpeedPTR = masterDevice.getPTR();
           lineSpeedField.setPTR(lineSpeedPTR);

           // We always see this field in line mode.
           lineSpeedField.setVisible(true);
           lineModeLabel.setVisible(true);
          String lineName = getSelectedLineName();
          VersionInfo version = connection.server.getVersion(masterDevice.getId());
          // If command 61 is missing and not all devices are locked, tls stays 0.
          int tls = 0;
          // command 61: read the target line speed
          if (ChipVersion.isCommandImplemented(61, version.version))
          {
            tls = connection.server.getTargetLineSpeed(lineName);
          }
          else if (allDevicesLocked())
            tls = connection.server.getPTR(getMasterDeviceId()) / 10;

          // tys here is tls per CPL times 60, e.g. 300 / 50 × 60 = 360. A CPL of 0 gives 0.
          if (masterDevice.getCPL() != 0)
            tys = (double) tls / masterDevice.getCPL() * 60;
          else
            tys = 0;

          double tgtYield = connection.server.getTargetYield(lineName);
          lineTargetSpeedField.setText(nf1.format(tys));
          lineTargetYieldField.setText(nf2.format(tgtYield));
         }
       }
       catch (RemoteException e)
       {
         e.printStackTrace();
       }
     case MULTIPLICITY:
       if (lineMode == XCMode.MULTIPLICITY)
       {
         // Multiplicity falls back to the placeholder entry but still runs the remaining setup
         // below.
         showMessageBox(getMsg("Attention"),
                        getMsg("Multiple blenders in down stream mode"),
                        getMsg("Ok"));
         lines.setSelectedIndex(0);
       }

       lineSpeed = 0;
       // Here tys is recomputed as PTR / CPL with no factor of 60, e.g. 1200 / 40 = 30. Both
       // values stay 0 unless a master device was found.
       if (lineSpeedPTR != 0 && lineSpeedCPL != 0)
       {
         lineSpeed = lineSpeedPTR;
         tys = (double) lineSpeed / lineSpeedCPL;
       }
       else
         tys = 0;

       if (lineMode == XCMode.YIELD_X || lineMode == XCMode.YIELD_T)
       {
         lineYieldField.setLineThruput(lineThruput);
         lineYieldField.setLineSpeed(tys);

         // Add listeners to update lineYieldFields, when thruput or speed changes.
         lineThruputField.addYieldListener(lineYieldField);
         lineSpeedField.addYieldListener(lineYieldField);

         lineGaugeLabel.setVisible(false);
         lineGaugeField.setVisible(false);
         lineGaugeUnits.setVisible(false);

         if (lineMode == XCMode.YIELD_X)
           lineTargetSpeedField.setVisible(false);
       }
       else
       {
         // Add a listener to update the line yield display.
         lineThruputField.addYieldListener(lineYieldField);
         lineSpeedField.addYieldListener(lineYieldField);
         lineYieldField.setLineThruput(lineThruput);
         lineYieldField.setLineSpeed(tys);

         lineGaugeField.setVisible(gaugeControl);
         lineGaugeUnits.setVisible(gaugeControl);
         lineGaugeLabel.setVisible(gaugeControl);
       }

       lineControlPanel.setVisible(true);
       showYieldCalculator();
     case EXTRUSION:
       // Add listeners for thruput display.
       for (LineDevice device : lineDevices)
         device.addThruputListener(lineThruputField);
       lineThruputField.setBlenders(lineDevices);
       lineThruputField.setTotalThruput(lineThruput);
       lineThroughputPanel.setVisible(true);
       break;
     }
   }

   private void showYieldCalculator()
  {
    if (gaugeControl)
    {
      CardLayout cl = (CardLayout) yieldCalculatorPanel.getLayout();
      cl.show(yieldCalculatorPanel, "GaugeControl");
    }
    else if (sheetControl)
    {
      CardLayout cl = (CardLayout) yieldCalculatorPanel.getLayout();
      cl.show(yieldCalculatorPanel, "SheetControl");
    }
    // Precedence makes this sheetControl || (gaugeControl && YIELD_D), and it also requires a
    // master id above 0.
    yieldCalculatorPanel.setVisible(getMasterDeviceId() > 0 &&
      (sheetControl || gaugeControl && getLineMode() == XCMode.YIELD_D));
  }

  private void setLineModeLabel(XCMode lineMode)
  {
    String s = "";
    switch (lineMode)
    {
       case YIELD_D:
        s = getMsg("Yield-D Mode");
        break;

       case YIELD_X:
        s = getMsg("Yield-X Mode");
        break;

      case YIELD_T:
        s = getMsg("Yield-T Mode");
      break;

      default:
        // Non-yield modes hide the label and clear its text. resetDSFields shows it again only
        // when a master device exists.
        lineModeLabel.setVisible(false);
        break;
     }
     lineModeLabel.setText(s);
  }

   private void loadLines()
   {
      LineItem lineItem;
      LineList lineList = LineList.get();
      lines.addItem(new ComboItem(getMsg("Select a line")));
      for (int i = 0; i < lineList.getSize(); i++)
      {
        lineItem = lineList.getElementAt(i);
        lines.addItem(new ComboItem(lineItem.key.getName()));
      }
   }

  private String getSelectedLineName()
  {
    // With no selection the index is -1, getItemAt returns null, and "" comes back. Index 0
    // returns the placeholder text.
    ComboItem combo = lines.getItemAt(lines.getSelectedIndex());
    if (combo != null)
      return combo.toString();
    return "";
  }

  private double parseNumber(String s)
  { // Able to parse floating point numbers that uses the English convention.
    if (s == null)
      return 0.0;
    try
    {
      s = s.trim();
      // The English locale reads "1,234.5" as 1234.5. Parsing stops at the first bad character, so
      // "12.5x" gives 12.5. Null or unparseable text gives 0.
      NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
      nf.setMinimumFractionDigits(10);
      nf.setMaximumFractionDigits(10);
      Number n = nf.parse(s);
      return n.doubleValue();
    }
    catch (ParseException ex)
    {
      return 0.0;
    }
  }

  private void adjustTP(double lineThruput)
  {
    double per[] = new double[lineDevices.size()];
    double sgTotal = 0.0;

    for (int m = 0; m < lineDevices.size(); m++)
    {
      LineDevice device = lineDevices.get(m);
      // Disabled devices keep a share of 0 and add nothing to sgTotal.
      if (device.getState() == DeviceState.DISABLED) continue;

      per[m] = parseNumber(layerPercentFields[m].getText()) / 100.0;
      sgTotal += per[m] * device.getSG();
    }

    // The line thruput is split in proportion to percent × SG. For 1000 at 60% with SG 1.0 and 40%
    // with SG 2.0: sgTotal = 1.4, newThruput ≈ 714.3, and the sends are 428 and 571 after
    // truncation. A zero sgTotal makes this infinite or NaN.
    double newThruput = lineThruput / sgTotal;

    for (int m = 0; m < lineDevices.size(); m++)
    {
      LineDevice device = lineDevices.get(m);
      // Only locked devices are sent a thruput, though unlocked ones still count in sgTotal.
      if (device.getXCState() != 1) continue;

      long newTP = (long) (newThruput * per[m] * device.getSG());

      try
      {
        String eventID = getEventId();

        // A rejected send shows an error and stops the remaining devices. A RemoteException is
        // only logged, and the loop goes on.
        if (sendThroughput(device, newTP, eventID) )
          logEvent(eventID, 3,
                   "/icons/thruput.GIF",
                   nf2.format(newTP * multiplier),
                   device.getId());
        else
        {
          showMessageBox(getMsg("Error"), getMsg("Failed to set thruput"), getMsg("OK"));
          return;
        }
      }
      catch (RemoteException re)
      {
        System.err.println("(DNSScreen:adjustTP):");
        re.printStackTrace();
      }
    }
  }

}
