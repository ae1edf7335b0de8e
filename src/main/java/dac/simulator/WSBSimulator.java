/*
 * Runs a desktop simulator of one blender device that answers MLAN requests on a TCP port and can
 * also serve Modbus TCP, all against one shared CrankinJuice model. main parses the arguments,
 * loads or creates the per-device configuration, builds the window and then posts createUI to the
 * Swing event thread. createUI shows the frame, starts the Modbus server if it is enabled, and
 * starts two threads: serverTask, which accepts one MLAN request per connection, and the model's
 * simTask. Model events come back through listeners that update the labels, hopper fields and
 * dispense colours on the event thread. Closing the window stops the cycle and the Modbus server,
 * saves the configuration and exits.
 */
package dac.simulator;

import com.peldalin.gg.common.MaterialType;
import com.peldalin.mlan.Mlan;

import dac.awt.MessageBox;
import dac.simulator.events.BlenderEvent;
import dac.simulator.events.ToggleEvent;
import dac.simulator.events.ToggleListener;
import dac.simulator.events.UniversalEvent;
import dac.simulator.mlan.Command;
import dac.simulator.modbus.ModbusTcpServer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicTextFieldUI;

public class WSBSimulator
{
  /**
   * The MLAN port falls back to this plus the device id, so device 7 listens on 4107 when no port
   * is configured.
   */
  private static final int DEFAULT_SERVER_PORT = 4100;
  private static final int NORMAL_MODE = 0;
  /**
   * Selected by the -stealth argument and passed to Command.create for every MLAN request.
   */
  public static final int STEALTH_MODE = 1;

  /**
   * The START button is shown in red while the model is stopped, and STOP in green while it runs.
   */
  private static final Color START_BUTTON_COLOR = new Color(200, 40, 40);
  private static final Color STOP_BUTTON_COLOR = new Color(40, 160, 60);
  private static final Color CONFIGURE_BUTTON_COLOR = new Color(40, 100, 200);
  /**
   * A hopper's field turns this yellow on its first event in a running cycle and
   * DISPENSE_DONE_COLOR green on its second.
   */
  private static final Color DISPENSE_ACTIVE_COLOR = new Color(255, 255, 180);
  private static final Color DISPENSE_DONE_COLOR = new Color(180, 230, 180);
  private static final int BUTTON_HEIGHT = 40;
  private static final int BUTTON_WIDTH = 130;
  /**
   * Resolved once, when the class loads; configFileForId places every per-id file here.
   */
  private static final File CONFIG_DIR = resolveConfigDir();

  private JFrame frame = new JFrame();
  private ServerSocketChannel server;
  /**
   * -1 means no MLAN port is known yet; openPort then substitutes DEFAULT_SERVER_PORT plus the id.
   */
  private int port = -1;
  /**
   * Starts at -2, which never equals port, so serverTask's first pass always opens a server
   * socket; getPreviousPort reports this sentinel as -1.
   */
  private int previousPort = -2;
  private int mode;
  private CrankinJuice wsb;
  private ConfigScreen configScreen;
  private String configFile;
  private ModbusTcpServer modbusServer;
  private ModbusTcpServer.LogListener modbusConsoleListener;

  private final JButton startStopButton;
  private final JButton configureButton;
  private final JLabel idLabel = new JLabel();
  private final JLabel ipLabel = new JLabel();
  private final JLabel seriesLabel = new JLabel();
  private final JLabel modbusStatusLabel = new JLabel();
  private final JLabel modbusPortLabel = new JLabel();
  private final JLabel mlanPortLabel = new JLabel();
  private final JLabel messageTitleLabel = new JLabel("Message");
  private final JLabel messageTextLabel = new JLabel();
  private final JPanel messageBox = new JPanel(new BorderLayout());
  private final JLabel modeLabel = new JLabel("Mode: WAITING", JLabel.CENTER);
  private final JLabel cycleLabel = new JLabel("Cycle: 0", JLabel.CENTER);
  /**
   * These four arrays are indexed by hopper 0 to 11. buildHopperColumn fills the field and label
   * arrays, and the two boolean arrays track each hopper's dispense colour within the current
   * cycle.
   */
  private final JTextField[] hopperSettingFields = new JTextField[12];
  private final JLabel[] hopperTypeLabels = new JLabel[12];
  private final boolean[] hopperDispensing = new boolean[12];
  private final boolean[] hopperDispensed = new boolean[12];
  /**
   * 0 or 1: it counts Modbus bind conflicts, so a second consecutive conflict disables Modbus; it
   * is reset to 0 whenever a start succeeds or Modbus is turned off.
   */
  private int modbusPortInUseStage;
  private final java.util.ArrayList<ToggleListener> toggleListeners;

  /**
   * Builds the whole frame layout and registers the model listeners; createUI must still be called
   * to show it and start the threads. The start button's first colours are taken from the model's
   * current stopped state.
   */
  private WSBSimulator(CrankinJuice crankinJuice, int mode) {
    this.mode = mode;
    wsb = crankinJuice;
    toggleListeners = new java.util.ArrayList<>();

    Dimension buttonSize = new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT);
    Font buttonFont = new Font(Font.SANS_SERIF, Font.BOLD, 14);
    startStopButton = new JButton("START");
    startStopButton.setFont(buttonFont);
    startStopButton.setFocusPainted(false);
    startStopButton.setPreferredSize(buttonSize);
    startStopButton.setMinimumSize(buttonSize);
    startStopButton.setMaximumSize(buttonSize);
    // Every click toggles the model between stopped and running.
    startStopButton.addActionListener(e -> continueStopCycle());
    updateStartStopButton();

    configureButton = new JButton("CONFIGURE");
    configureButton.setFont(buttonFont);
    configureButton.setFocusPainted(false);
    configureButton.setPreferredSize(buttonSize);
    configureButton.setMinimumSize(buttonSize);
    configureButton.setMaximumSize(buttonSize);
    configureButton.setBackground(CONFIGURE_BUTTON_COLOR);
    configureButton.setForeground(Color.WHITE);
    configureButton.setOpaque(true);
    configureButton.setBorderPainted(false);
    // Modeless, so the main window stays usable while the configuration screen is open.
    configureButton.addActionListener(e -> showConfigScreen(Dialog.ModalityType.MODELESS));

    Font labelFont = new Font(Font.SANS_SERIF, Font.PLAIN, 13);
    idLabel.setFont(labelFont);
    ipLabel.setFont(labelFont);
    seriesLabel.setFont(labelFont);
    modbusStatusLabel.setFont(labelFont);
    modbusPortLabel.setFont(labelFont);
    mlanPortLabel.setFont(labelFont);

    messageTitleLabel.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
    messageTextLabel.setFont(labelFont);
    messageTextLabel.setVerticalAlignment(SwingConstants.TOP);
    messageTextLabel.setBorder(new EmptyBorder(4, 6, 4, 6));
    messageBox.setBackground(Color.WHITE);
    messageBox.setOpaque(true);
    messageBox.setBorder(BorderFactory.createLineBorder(Color.BLACK));
    // The fixed 48 pixel height leaves room for the two-line conflict message without resizing the
    // panel.
    messageBox.setPreferredSize(new Dimension(10, 48));
    messageBox.setMinimumSize(new Dimension(10, 48));
    messageBox.add(messageTextLabel, BorderLayout.CENTER);
    JPanel messagePanel = new JPanel(new BorderLayout(0, 1));
    messagePanel.setOpaque(false);
    messagePanel.add(messageTitleLabel, BorderLayout.NORTH);
    messagePanel.add(messageBox, BorderLayout.CENTER);
    messagePanel.setMinimumSize(new Dimension(10, 62));

    Font statusFont = new Font(Font.SANS_SERIF, Font.BOLD, 14);
    modeLabel.setFont(statusFont);
    cycleLabel.setFont(statusFont);

    JPanel identityPanel = new JPanel(new GridBagLayout());
    identityPanel.setOpaque(false);
    GridBagConstraints identityGbc = new GridBagConstraints();
    identityGbc.gridx = 0;
    identityGbc.gridy = 0;
    identityGbc.weightx = 1.0;
    identityGbc.fill = GridBagConstraints.HORIZONTAL;
    identityGbc.anchor = GridBagConstraints.NORTHWEST;
    identityGbc.insets = new Insets(2, 0, 2, 0);
    identityPanel.add(idLabel, identityGbc);
    identityGbc.gridy++;
    identityPanel.add(ipLabel, identityGbc);
    identityGbc.gridy++;
    identityPanel.add(seriesLabel, identityGbc);
    identityGbc.gridy++;
    identityPanel.add(modbusStatusLabel, identityGbc);
    identityGbc.gridy++;
    identityPanel.add(modbusPortLabel, identityGbc);
    identityGbc.gridy++;
    identityPanel.add(mlanPortLabel, identityGbc);
    identityGbc.gridy++;
    // Only the message panel gets vertical weight, so it absorbs any extra height below the six
    // status labels.
    identityGbc.weighty = 1.0;
    identityGbc.fill = GridBagConstraints.BOTH;
    identityGbc.insets = new Insets(2, 0, 4, 8);
    identityPanel.add(messagePanel, identityGbc);

    JPanel right = buildComponentSettingsPanel();

    JPanel main = new JPanel(new GridBagLayout());
    main.setOpaque(false);
    GridBagConstraints mainGbc = new GridBagConstraints();
    mainGbc.gridx = 0;
    mainGbc.gridy = 0;
    // The identity column gets 55 percent of the extra width and the hopper settings column 45
    // percent.
    mainGbc.weightx = 0.55;
    mainGbc.weighty = 1.0;
    mainGbc.fill = GridBagConstraints.BOTH;
    mainGbc.anchor = GridBagConstraints.NORTHWEST;
    mainGbc.insets = new Insets(0, 0, 0, 12);
    main.add(identityPanel, mainGbc);
    mainGbc.gridx = 1;
    mainGbc.weightx = 0.45;
    mainGbc.insets = new Insets(0, 0, 0, 0);
    main.add(right, mainGbc);

    // A 2 by 2 grid: the mode and cycle labels form the top row and the two buttons sit under
    // them.
    JPanel bottom = new JPanel(new GridLayout(2, 2, 12, 6));
    bottom.setOpaque(false);
    bottom.setPreferredSize(new Dimension(272, 68));
    bottom.add(modeLabel);
    bottom.add(cycleLabel);
    bottom.add(startStopButton);
    bottom.add(configureButton);

    JPanel content = new JPanel(new BorderLayout(0, 12));
    content.setBackground(Color.WHITE);
    content.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));
    content.add(main, BorderLayout.CENTER);
    content.add(bottom, BorderLayout.SOUTH);
    frame.setContentPane(content);

    // Both handlers hand their UI work to the event thread with invokeLater, so the model may fire
    // them from any thread.
    wsb.addUniversalEventListener(this::universalValueUpdated);
    wsb.addBlenderEventListener(this::blenderEventChanged);
    // Runs on the thread that called continueStopCycle; for button clicks this is the event
    // thread.
    addToggleListener(evt -> {
      updateStartStopButton();
      updateModeLabel();
      if (wsb.getStopped()) {
        resetDispenseColors();
      }
    });
  }

  /**
   * Puts the title at the top, then a stretching spacer that pushes the subtitle and the two
   * hopper columns to the bottom. The first column holds hoppers 1 to 6 and the second holds 7 to
   * 12.
   */
  private JPanel buildComponentSettingsPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    panel.setOpaque(false);

    JLabel settingsTitle = new JLabel("ACME Simulated Blender");
    settingsTitle.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
    settingsTitle.setForeground(Color.RED);
    settingsTitle.setHorizontalAlignment(SwingConstants.RIGHT);

    JLabel subTitle = new JLabel("Component Settings");
    subTitle.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 13));

    final int leftHoppers = 6;
    final int rightHoppers = 6;

    JPanel columns = new JPanel(new GridLayout(1, 2, 16, 0));
    columns.setOpaque(false);
    columns.add(buildHopperColumn(0, leftHoppers));
    columns.add(buildHopperColumn(leftHoppers, rightHoppers));

    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1.0;
    gbc.weighty = 0.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.NORTHEAST;
    gbc.insets = new Insets(0, 0, 0, 0);
    panel.add(settingsTitle, gbc);

    gbc.gridy = 1;
    gbc.weighty = 1.0;
    gbc.fill = GridBagConstraints.BOTH;
    JPanel topSpace = new JPanel();
    topSpace.setOpaque(false);
    panel.add(topSpace, gbc);

    gbc.gridy = 2;
    gbc.weighty = 0.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.SOUTHWEST;
    gbc.insets = new Insets(0, 0, 1, 0);
    panel.add(subTitle, gbc);

    gbc.gridy = 3;
    gbc.insets = new Insets(0, 0, 4, 0);
    panel.add(columns, gbc);
    return panel;
  }

  /**
   * Builds one row per hopper, holding a 1-based number, a read-only value field and a one-letter
   * type label, and stores the field and label at index firstIndex plus the row. For example,
   * firstIndex 6 and count 6 fill indexes 6 to 11, shown as 7 to 12.
   */
  private JPanel buildHopperColumn(int firstIndex, int count) {
    JPanel column = new JPanel(new GridBagLayout());
    column.setOpaque(false);
    Font valueFont = new Font(Font.SANS_SERIF, Font.PLAIN, 13);
    Font typeFont = new Font(Font.SANS_SERIF, Font.BOLD, 13);
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.WEST;

    for (int i = 0; i < count; i++) {
      int hopperIndex = firstIndex + i;
      gbc.gridy = i;

      gbc.gridx = 0;
      gbc.weightx = 0;
      gbc.fill = GridBagConstraints.NONE;
      gbc.insets = new Insets(2, 0, 2, 4);
      JLabel numberLabel = new JLabel(String.valueOf(hopperIndex + 1));
      numberLabel.setFont(valueFont);
      numberLabel.setPreferredSize(new Dimension(18, 22));
      column.add(numberLabel, gbc);

      gbc.gridx = 1;
      gbc.weightx = 1;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      JTextField field = new JTextField(5);
      field.setEditable(false);
      field.setFocusable(false);
      field.setFont(valueFont);
      field.setForeground(Color.BLACK);
      field.setBackground(Color.WHITE);
      field.setOpaque(true);
      // Uses the basic text field UI delegate instead of the installed look and feel's, so the
      // plain background colours set by setHopperFieldBackground are what gets painted.
      field.setUI(new BasicTextFieldUI());
      field.setHorizontalAlignment(SwingConstants.RIGHT);
      field.setBorder(BorderFactory.createCompoundBorder(
          BorderFactory.createLineBorder(Color.LIGHT_GRAY), new EmptyBorder(1, 4, 1, 4)));
      hopperSettingFields[hopperIndex] = field;
      column.add(field, gbc);

      gbc.gridx = 2;
      gbc.weightx = 0;
      gbc.fill = GridBagConstraints.NONE;
      gbc.insets = new Insets(2, 6, 2, 0);
      // A single space rather than empty text keeps the label's height even before a type is
      // known.
      JLabel typeLabel = new JLabel(" ");
      typeLabel.setFont(typeFont);
      typeLabel.setPreferredSize(new Dimension(14, 22));
      hopperTypeLabels[hopperIndex] = typeLabel;
      column.add(typeLabel, gbc);
    }
    return column;
  }

  /**
   * Adds are guarded by the list's own monitor.
   */
  void addToggleListener(ToggleListener l) {
    synchronized (toggleListeners) {
      toggleListeners.add(l);
    }
  }

  /**
   * Calls listeners in the order they were registered, on the caller's thread.
   */
  private void fireToggleEvent(ToggleEvent e) {
    for (java.util.Iterator<ToggleListener> itr = toggleListeners.iterator(); itr.hasNext();) {
      itr.next().toggle(e);
    }
  }

  /**
   * Synchronized so that the check of the stopped state and the start or stop that follows are not
   * interleaved with another toggle. The event carries true when the cycle was just continued and
   * false when it was stopped.
   */
  public synchronized void continueStopCycle() {
    ToggleEvent evt;
    if (wsb.getStopped()) {
      wsb.continueCycle();
      evt = new ToggleEvent(this, true);
    } else {
      wsb.stopCycle();
      evt = new ToggleEvent(this, false);
    }
    fireToggleEvent(evt);
  }

  boolean getStopped() {
    return wsb.getStopped();
  }

  private int getId() {
    return wsb.getDevId();
  }

  /**
   * Maps the -2 startup sentinel to -1 for display, so a title built before the first bind shows
   * port -1.
   */
  private int getPreviousPort() {
    return (previousPort == -2) ? -1 : previousPort;
  }

  /**
   * Runs on the event thread, posted there by main. The window-closing handler stops the cycle,
   * stops Modbus, saves to the file given here and exits. Modbus is applied only after the frame
   * is visible, so any attention box has a shown parent. The MLAN and simulation threads start
   * last.
   */
  private void createUI(final String configFile) {
    this.configFile = configFile;
    port = wsb.getPort();
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent we) {
        wsb.stopCycle();
        if (modbusServer != null) {
          modbusServer.stop();
        }
        SIMConfig.save(configFile, wsb);
        System.exit(0);
      }
    });
    // setDeviceId writes a title with the previous port, which the next line immediately replaces
    // with the current port.
    setDeviceId(wsb.getDevId());
    frame.setTitle("WSB " + getId() + ":" + port);
    refreshStatusLabels();
    frame.setSize(560, 380);
    frame.setMinimumSize(new Dimension(520, 340));
    frame.setVisible(true);
    applyModbusConfig();

    new Thread(this::serverTask, "SimServer-" + port).start();
    new Thread(wsb::simTask, "SimThread-" + wsb.getDevId()).start();
  }

  /**
   * Type 1 clears the dispense colours and updates the cycle count; types 9, 12 and 21 refresh
   * every status label; PARAMETER refreshes only the hopper settings; any other type is ignored.
   */
  private void universalValueUpdated(UniversalEvent evt) {
    switch (evt.getType()) {
    case 1:
      SwingUtilities.invokeLater(() -> {
        resetDispenseColors();
        updateCycleLabel();
      });
      break;
    case 9:
    case 12:
    case 21:
      SwingUtilities.invokeLater(this::refreshStatusLabels);
      break;
    case UniversalEvent.PARAMETER:
      SwingUtilities.invokeLater(this::refreshComponentSettings);
      break;
    }
  }

  /**
   * State 5 resets the button, mode label and all colours. Any other state refreshes the text of
   * the hopper given by the event's index and, while running on a hopper that is not OFF, steps
   * its colour: the first event goes yellow, the second green, and later ones return early until
   * the colours are reset. For example, three events for hopper 3 give yellow, then green, then no
   * colour change, although its text is still refreshed before that early return.
   */
  private void blenderEventChanged(BlenderEvent evt) {
    if (evt.getState() == 5) {
      SwingUtilities.invokeLater(() -> {
        updateStartStopButton();
        updateModeLabel();
        resetDispenseColors();
      });
    } else {
      int i = evt.getIndex();
      // Indexes outside 0 to 11 are dropped, which keeps the array accesses below in range.
      if (i >= 0 && i < 12) {
        SwingUtilities.invokeLater(() -> {
          MaterialType type = wsb.getHopperType(i);
          hopperSettingFields[i].setText(formatHopperSetting(i, type));
          hopperSettingFields[i].setForeground(Color.BLACK);
          hopperTypeLabels[i].setText(hopperTypeLetter(type));
          if (!wsb.getStopped() && type != MaterialType.OFF) {
            if (hopperDispensed[i]) {
              return;
            }
            if (hopperDispensing[i]) {
              setHopperFieldBackground(i, DISPENSE_DONE_COLOR);
              hopperDispensing[i] = false;
              hopperDispensed[i] = true;
            } else {
              setHopperFieldBackground(i, DISPENSE_ACTIVE_COLOR);
              hopperDispensing[i] = true;
            }
            updateModeLabel();
            // A start over MLAN or Modbus fires no toggle event, so the button follows here.
            updateStartStopButton();
          }
        });
      } else {
        return;
      }
    }
  }

  /**
   * Rereads every displayed value from the model. It also refreshes the hopper rows, button, mode
   * and cycle count, so one call brings the whole window up to date.
   */
  private void refreshStatusLabels() {
    idLabel.setText("ID: " + wsb.getDevId());
    ipLabel.setText("IP: " + getLocalIpAddress());
    seriesLabel.setText("Series: " + wsb.getModel());
    modbusStatusLabel.setText("Modbus: " + (wsb.isModbusEnabled() ? "ENABLED" : "DISABLED"));
    modbusPortLabel.setText("Modbus TCP Port: " + wsb.getModbusPort());
    // Before the first bind, port can still be -1, so the model's configured port is shown
    // instead.
    int mlanPort = port > 0 ? port : wsb.getPort();
    mlanPortLabel.setText("MLAN Port: " + mlanPort);
    refreshComponentSettings();
    updateStartStopButton();
    updateModeLabel();
    updateCycleLabel();
  }

  private void refreshComponentSettings() {
    for (int i = 0; i < 12; i++) {
      MaterialType type = wsb.getHopperType(i);
      hopperSettingFields[i].setText(formatHopperSetting(i, type));
      hopperSettingFields[i].setForeground(Color.BLACK);
      hopperTypeLabels[i].setText(hopperTypeLetter(type));
    }
    updateModeLabel();
  }

  /**
   * A stopped model always shows WAITING. A running model with no active hopper that has a
   * positive setting shows NO SETTINGS.
   */
  private void updateModeLabel() {
    String mode;
    if (wsb.getStopped()) {
      mode = "WAITING";
    } else if (!hasSettingsEntered()) {
      mode = "NO SETTINGS";
    } else {
      mode = "RUNNING";
    }
    modeLabel.setText("Mode: " + mode);
  }

  private void updateCycleLabel() {
    cycleLabel.setText("Cycle: " + wsb.getCycles());
  }

  private void resetDispenseColors() {
    for (int i = 0; i < 12; i++) {
      hopperDispensing[i] = false;
      hopperDispensed[i] = false;
      setHopperFieldBackground(i, Color.WHITE);
    }
  }

  private void setHopperFieldBackground(int index, Color color) {
    JTextField field = hopperSettingFields[index];
    field.setBackground(color);
    field.setOpaque(true);
    field.repaint();
  }

  /**
   * True once at least one hopper is both not OFF and set above 0; a setting on an OFF hopper does
   * not count.
   */
  private boolean hasSettingsEntered() {
    for (int i = 0; i < 12; i++) {
      if (wsb.getHopperType(i) != MaterialType.OFF && wsb.getSetting(i) > 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * OFF always shows 0 whatever the stored setting, and NATURAL shows the raw integer. Every other
   * type is divided by its XT parameter times 10 and formatted with 1 to 4 decimals, using
   * Locale.US for the decimal point and no grouping. For example, setting 125 with XT 5 gives
   * divisor 50 and shows 2.5. An XT of 0 or less is treated as 1, so 125 then shows 12.5.
   */
  private String formatHopperSetting(int hopperIndex, MaterialType type) {
    int setting = wsb.getSetting(hopperIndex);
    if (type == MaterialType.OFF) {
      return "0";
    }
    if (type == MaterialType.NATURAL) {
      return Integer.toString(setting);
    }
    int xt = getXtForHopper(hopperIndex);
    if (xt <= 0) {
      xt = 1;
    }
    int divisor = xt * 10;
    NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
    format.setGroupingUsed(false);
    format.setMinimumFractionDigits(1);
    format.setMaximumFractionDigits(4);
    return format.format(setting / (double) divisor);
  }

  /**
   * For software type 12, each hopper has its own parameter named from the character at its index
   * plus XT: index 0 reads 1XT and index 10 reads BXT. Callers pass only 0 to 11, which the
   * 12-character string covers. Other software types use CXT for index 2 and AXT for index 3, and
   * a fixed 1 for every other hopper.
   */
  private int getXtForHopper(int hopperIndex) {
    if (wsb.getSoftwareType() == 12) {
      char suffix = "123456789ABC".charAt(hopperIndex);
      return wsb.getParameter(suffix + "XT");
    }
    if (hopperIndex == 2) {
      return wsb.getParameter("CXT");
    }
    if (hopperIndex == 3) {
      return wsb.getParameter("AXT");
    }
    return 1;
  }

  /**
   * OFF and any type not listed show a blank, matching the label's initial text.
   */
  private static String hopperTypeLetter(MaterialType type) {
    switch (type) {
    case REGRIND:
      return "R";
    case NATURAL:
      return "N";
    case ADDITIVE:
      return "A";
    case COLOR:
      return "C";
    case OFF:
    default:
      return " ";
    }
  }

  /**
   * The label names the action a click will take: START while stopped and STOP while running.
   */
  private void updateStartStopButton() {
    if (wsb.getStopped()) {
      startStopButton.setText("START");
      startStopButton.setBackground(START_BUTTON_COLOR);
      startStopButton.setForeground(Color.WHITE);
      startStopButton.setOpaque(true);
      startStopButton.setBorderPainted(false);
    } else {
      startStopButton.setText("STOP");
      startStopButton.setBackground(STOP_BUTTON_COLOR);
      startStopButton.setForeground(Color.WHITE);
      startStopButton.setOpaque(true);
      startStopButton.setBorderPainted(false);
    }
  }

  /**
   * Returns the first address without a colon, which means the first IPv4 address, on an interface
   * that is up, not loopback and not virtual, in enumeration order. If none is found it falls back
   * to the local host address, and any exception gives "unknown".
   */
  private static String getLocalIpAddress() {
    try {
      for (java.net.NetworkInterface networkInterface : java.util.Collections
          .list(java.net.NetworkInterface.getNetworkInterfaces())) {
        if (!networkInterface.isUp() || networkInterface.isLoopback()
            || networkInterface.isVirtual()) {
          continue;
        }
        for (java.net.InetAddress address : java.util.Collections
            .list(networkInterface.getInetAddresses())) {
          if (address.isLoopbackAddress()) {
            continue;
          }
          String hostAddress = address.getHostAddress();
          if (hostAddress.indexOf(':') < 0) {
            return hostAddress;
          }
        }
      }
      return java.net.InetAddress.getLocalHost().getHostAddress();
    } catch (Exception e) {
      return "unknown";
    }
  }

  /**
   * A failure to install the look and feel is ignored and the default is kept. The -stealth flag
   * may appear anywhere, and it is removed before the first remaining argument is taken as a
   * configuration path.
   */
  public static void main(String[] args) {
    try {
      UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
      UIManager.put("ScrollBar.width", 20);
    } catch (Exception e) {
    }
    java.util.ArrayList<String> argList = new java.util.ArrayList<>(java.util.Arrays.asList(args));
    int mode = NORMAL_MODE;
    int stealthIndex = argList.indexOf("-stealth");
    if (stealthIndex >= 0) {
      mode = STEALTH_MODE;
      argList.remove(stealthIndex);
    }
    CrankinJuice crankinJuice = new CrankinJuice();
    String configFile = "";
    System.out.println("WSB config directory: " + CONFIG_DIR.getAbsolutePath());
    // The named file is loaded even after the invalid-name warning. A device id still at 0
    // afterwards sends the user to the id prompt below.
    if (argList.size() > 0) {
      File f = new File(argList.get(0));
      if (!f.exists()) {
        MessageBox msgBox = new MessageBox(null, "Attention", "Invalid filename.", "OK");
        msgBox.setVisible(true);
        msgBox.dispose();
      }
      configFile = argList.get(0);
      SIMConfig.load(configFile, crankinJuice);
      if (crankinJuice.getDevId() == 0) {
        MessageBox msgBox = new MessageBox(null, "Attention", "File is missing. Please select blender id.", "OK");
        msgBox.setVisible(true);
        msgBox.dispose();
      }
    }
    // An id of 0 or less from the prompt exits. For a valid id the per-id file is loaded and the
    // chosen id overrides the loaded one; without that file a new device gets default settings,
    // with MLAN on 4100 plus the id and Modbus off on port 502.
    if (crankinJuice.getDevId() == 0) {
      int id = WSBSelect.requestID("Choose Device ID");
      if (id <= 0) {
        System.exit(0);
      }
      configFile = configFileForId(id);
      if (SIMConfig.load(configFile, crankinJuice)) {
        crankinJuice.setId(id);
        if (crankinJuice.getPort() <= 0) {
          crankinJuice.setPort(DEFAULT_SERVER_PORT + id);
        }
        System.out.println("Loaded " + configFile + " MLAN=" + crankinJuice.getPort()
          + " Modbus enabled=" + crankinJuice.isModbusEnabled()
          + " Modbus port=" + crankinJuice.getModbusPort());
      } else {
        crankinJuice.setId(id);
        crankinJuice.setPort(DEFAULT_SERVER_PORT + id);
        crankinJuice.setModel("200");
        crankinJuice.setSoftwareType(12);
        crankinJuice.setModbusEnabled(false);
        crankinJuice.setModbusPort(502);
        System.out.println("No config at " + configFile + " \u2014 starting new device ID " + id
          + " MLAN=" + crankinJuice.getPort());
      }
    } else if (configFile.length() == 0) {
      configFile = configFileForId(crankinJuice.getDevId());
    }

    // Covers configuration files that supply an id but no port.
    if (crankinJuice.getPort() <= 0) {
      crankinJuice.setPort(DEFAULT_SERVER_PORT + crankinJuice.getDevId());
    }

    WSBSimulator sim = new WSBSimulator(crankinJuice, mode);
    final String finalConfigFile = configFile;
    SwingUtilities.invokeLater(() -> sim.createUI(finalConfigFile));
  }

  /**
   * The screen is created once, placed against the frame's right edge; later calls resync its
   * Modbus controls from the model. It is hidden before its modality changes, so the new modality
   * applies when it is shown again. Any failure is printed and reported in an attention box.
   */
  private void showConfigScreen(Dialog.ModalityType modality) {
    try {
      if (configScreen == null) {
        configScreen = new ConfigScreen(frame, wsb, this);
        Point p = frame.getLocationOnScreen();
        p.translate(frame.getWidth(), 0);
        configScreen.setLocation(p);
      } else {
        configScreen.syncModbusControlsFromWsb();
      }
      if (configScreen.getModalityType() != modality) {
        if (configScreen.isVisible()) {
          configScreen.setVisible(false);
        }
        configScreen.setModalityType(modality);
      }
      configScreen.setVisible(true);
    } catch (Exception e) {
      e.printStackTrace();
      showAttention("Unable to open Configure: " + e.getMessage());
    }
  }

  /**
   * Runs on the MLAN thread. After each failed bind, it opens the configuration screen
   * application-modal and waits on invokeAndWait until that finishes, then retries with whatever
   * port setPort has stored by then.
   */
  private void changePort() {
    while (!openPort()) {
      try {
        SwingUtilities.invokeAndWait(() -> showConfigScreen(Dialog.ModalityType.APPLICATION_MODAL));
      } catch (Exception e) {
        e.printStackTrace();
        break;
      }
    }
  }

  /**
   * Each connection carries one request. Two bytes are read first, the device id and the command
   * code, and a mismatched id or unknown code closes the connection. The buffer limit is then
   * raised to the command's full length and the rest is read, with a 2 second timeout on both
   * reads. A short request is dropped. An accepted request is overwritten in place by the reply,
   * and a checksum byte is appended before the reply is sent.
   */
  private void serverTask() {
    byte buf[] = new byte[512];
    boolean done = false;
    ByteBuffer bb = ByteBuffer.wrap(buf);
    while (!done) {
      // True on the first pass, because of the -2 sentinel, and after setPort has changed the
      // port.
      if (previousPort != port) {
        changePort();
        previousPort = port;
        frame.setTitle("WSB " + getId() + ":" + port);
        SwingUtilities.invokeLater(this::refreshStatusLabels);
      }
      SocketChannel client = null;
      try {
        client = server.accept();
        Command cmd;
        bb.clear();
        bb.limit(2);
        try {
          client.socket().setSoTimeout(2000);
          Channels.newChannel(client.socket().getInputStream()).read(bb);
        } catch (SocketTimeoutException e) {
          client.close();
          continue;
        }
        // The id byte is masked with 0xFF so ids from 128 to 255 compare as positive values.
        if (wsb.getDevId() != (bb.get(0) & 0xFF)) {
          client.close();
          continue;
        }
        try {
          cmd = Command.create(bb.get(1), mode);
        } catch (IllegalArgumentException e) {
          client.close();
          continue;
        }
        // Position is already 2, so this read fills only the remaining request bytes.
        bb.limit(cmd.getCmdLen());
        try {
          Channels.newChannel(client.socket().getInputStream()).read(bb);
        } catch (SocketTimeoutException e) {
        }
        if (bb.hasRemaining()) {
          client.close();
          continue;
        }
        bb.flip();
        if (cmd.setRequestBytes(bb)) {
          bb.clear();
          cmd.processRequest(bb, wsb);
          // Mlan.calcCheckSum over the reply bytes written so far becomes the reply's last byte.
          bb.put(Mlan.calcCheckSum(buf, 0, bb.position()));
          bb.flip();
          client.write(bb);
        }
        client.close();
      } catch (SocketException e) {
        // A SocketException raised before any client was accepted ends the loop. With a client,
        // only that connection is closed and the server keeps accepting.
        if (client != null) {
          try {
            client.close();
          } catch (IOException ce) {
          }
        } else {
          System.out.println("Stopping MLAN Server for ID: " + wsb.getDevId());
          done = true;
        }
      } catch (Exception e) {
        e.printStackTrace();
        if (client != null) {
          try {
            client.close();
          } catch (IOException ce) {
          }
        }
      }
    }
  }

  /**
   * Closing the channel makes the blocked accept in serverTask fail. That exception is printed,
   * and the next pass sees port differ from previousPort and rebinds on the new port. An unchanged
   * port does nothing.
   */
  void setPort(int port) {
    if (this.port != port) {
      if (server != null) {
        try {
          server.close();
        } catch (IOException e) {
          System.err.println("WSBSimulator:SetPort:)");
          e.printStackTrace();
        }
        server = null;
      }
      this.port = port;
      wsb.setPort(port);
      SwingUtilities.invokeLater(this::refreshStatusLabels);
    }
  }

  /**
   * Stops the server when Modbus is disabled, rejects ports outside 1 to 65535, and leaves a
   * server already running on the requested port alone. Otherwise it creates or stops the server,
   * reattaches the console listener and starts it. A bind failure goes to the two-stage conflict
   * handling; any other failure is reported and the configuration screen is resynced.
   */
  synchronized void applyModbusConfig() {
    boolean enabled = wsb.isModbusEnabled();
    int tcpPort = wsb.getModbusPort();
    System.out.println("applyModbusConfig: enabled=" + enabled + " port=" + tcpPort);
    if (!enabled) {
      if (modbusServer != null) {
        modbusServer.stop();
      }
      modbusPortInUseStage = 0;
      refreshStatusLabels();
      return;
    }
    if (tcpPort < 1 || tcpPort > 65535) {
      showAttention("Invalid Modbus TCP port: " + tcpPort);
      refreshStatusLabels();
      return;
    }
    if (modbusServer != null && modbusServer.isRunning()
        && modbusServer.getListenPort() == tcpPort) {
      modbusPortInUseStage = 0;
      clearModbusConflictMessage();
      refreshStatusLabels();
      return;
    }
    if (modbusServer == null) {
      modbusServer = new ModbusTcpServer(wsb, this);
    } else {
      modbusServer.stop();
    }
    // Rewired on every start, so a console attached before the server existed still receives its
    // log.
    wireModbusConsoleListener();
    try {
      modbusServer.start(tcpPort);
      modbusPortInUseStage = 0;
      clearModbusConflictMessage();
    } catch (Exception e) {
      String message = ModbusTcpServer.describeBindError(tcpPort, e);
      modbusServer.log(message);
      if (e instanceof BindException) {
        handleModbusPortInUse(message);
      } else {
        showAttention(message);
        if (configScreen != null) {
          configScreen.syncModbusControlsFromWsb();
        }
      }
    }
    refreshStatusLabels();
  }

  // The first port conflict opens the config screen; a repeated one disables Modbus.
  private void handleModbusPortInUse(String message) {
    // Runs on the event thread and waits there when called from another thread. Stage 0 moves to 1
    // and opens the configuration screen. If the next start is also refused, stage 1 disables
    // Modbus, stops the server, saves the file and shows the conflict message, then returns to 0.
    Runnable task = () -> {
      showAttention(message);
      if (modbusPortInUseStage == 0) {
        modbusPortInUseStage = 1;
        showConfigScreen(Dialog.ModalityType.MODELESS);
      } else {
        modbusPortInUseStage = 0;
        wsb.setModbusEnabled(false);
        if (modbusServer != null) {
          modbusServer.stop();
        }
        if (configScreen != null) {
          configScreen.syncModbusControlsFromWsb();
        }
        saveConfig();
        showModbusConflictMessage();
      }
    };
    if (SwingUtilities.isEventDispatchThread()) {
      task.run();
    } else {
      try {
        SwingUtilities.invokeAndWait(task);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * The HTML break puts the message on two lines inside the fixed-height message box.
   */
  private void showModbusConflictMessage() {
    messageTextLabel.setText("<html>Modbus port in use.<br>Modbus disabled.</html>");
  }

  private void clearModbusConflictMessage() {
    messageTextLabel.setText("");
  }

  /**
   * Skipped while no configuration path is set.
   */
  void saveConfig() {
    if (configFile != null && configFile.length() > 0) {
      SIMConfig.save(configFile, wsb);
    }
  }

  /**
   * Kept in a field so that it can also be attached to a server created later by
   * applyModbusConfig.
   */
  void attachModbusConsole(ModbusTcpServer.LogListener listener) {
    modbusConsoleListener = listener;
    wireModbusConsoleListener();
  }

  void clearModbusConsole() {
    if (modbusServer != null) {
      modbusServer.clearLog();
    }
  }

  /**
   * Removing before adding keeps the listener registered only once, however often this runs.
   */
  private void wireModbusConsoleListener() {
    if (modbusServer != null && modbusConsoleListener != null) {
      modbusServer.removeLogListener(modbusConsoleListener);
      modbusServer.addLogListener(modbusConsoleListener);
    }
  }

  void setDeviceId(int id) {
    frame.setTitle("WSB " + id + ":" + getPreviousPort());
    wsb.setId(id);
    refreshStatusLabels();
  }

  /**
   * On the event thread the box is shown directly; from any other thread the caller waits on
   * invokeAndWait until the task has finished.
   */
  private void showAttention(String message) {
    Runnable task = () -> {
      MessageBox msgBox = new MessageBox(frame, "Attention", message, "OK");
      msgBox.setVisible(true);
      msgBox.dispose();
    };
    if (SwingUtilities.isEventDispatchThread()) {
      task.run();
    } else {
      try {
        SwingUtilities.invokeAndWait(task);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * A port of -1 is replaced by DEFAULT_SERVER_PORT plus the id, with a warning. On success the
   * bound port is stored both here and in the model. On failure the message depends on the
   * exception type, any half-opened channel is closed, and the configuration screen is hidden so
   * changePort can reopen it. Both boxes are shown outside the synchronized blocks, so the monitor
   * is not held while waiting on the event thread.
   */
  private boolean openPort() {
    int localPort = 0;
    boolean warnPort = false;
    synchronized (this) {
      warnPort = (port == -1);
      if (warnPort) {
        port = DEFAULT_SERVER_PORT + getId();
      }
      localPort = port;
    }
    if (warnPort) {
      showAttention("Port number is undefined. Use default port number or enter new one.");
    }
    String msg = null;
    synchronized (this) {
      try {
        System.out.println("Starting MLAN Server listening on port: " + localPort);
        server = ServerSocketChannel.open();
        // A port outside 0 to 65535 makes InetSocketAddress throw IllegalArgumentException, which
        // gives the out-of-range message below.
        server.socket().bind(new InetSocketAddress(localPort));
        port = localPort;
        wsb.setPort(localPort);
        return true;
      } catch (IllegalArgumentException e) {
        msg = "Error -- port out of range: " + localPort;
      } catch (BindException e) {
        msg = "Error -- port already in use: " + localPort;
      } catch (SocketException e) {
        msg = "Error -- can't open port: " + localPort;
      } catch (Exception e) {
        e.printStackTrace();
        msg = "Error -- can't open port: " + localPort;
      }
      if (server != null) {
        try {
          server.close();
        } catch (IOException e) {
        }
        server = null;
      }
    }
    showAttention(msg);
    try {
      SwingUtilities.invokeAndWait(() -> {
        if (configScreen != null && configScreen.isVisible()) {
          configScreen.setVisible(false);
        }
      });
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * Tries the GG_HOME system property first, when it names an existing directory, then a fixed
   * shared directory, and finally the current working directory.
   */
  private static File resolveConfigDir() {
    String ggHome = System.getProperty("GG_HOME");
    if (ggHome != null && ggHome.trim().length() > 0) {
      File projectDir = new File(ggHome.trim());
      if (projectDir.isDirectory()) {
        return projectDir.getAbsoluteFile();
      }
    }
    File sharedDir = new File("c:\\g2");
    if (sharedDir.isDirectory()) {
      return sharedDir.getAbsoluteFile();
    }
    return new File(".").getAbsoluteFile();
  }

  /**
   * For example, id 7 gives an absolute path to 7.wsb inside CONFIG_DIR.
   */
  private static String configFileForId(int id) {
    return new File(CONFIG_DIR, id + ".wsb").getAbsolutePath();
  }
}
