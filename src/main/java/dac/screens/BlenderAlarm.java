package dac.screens;

import com.peldalin.gg.common.DeviceState;

import dac.awt.AlarmStatusCell;
import dac.awt.BlenderAlarmPanel;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.ShadowBlender;
import dac.remote.ServerConnection;

import java.awt.Color;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

/**
 * This class handles the initialisation of the alarmNames data
 * structure, creation, toggling, and closing of blenderFrame, the
 * internal frame containing the BlenderAlarm Log, and event handling
 * and notification.
 */
public class BlenderAlarm implements DatabaseListener
{
    /**
     * The internal frame hosting the Blender Alarm Log.
     */
    private JInternalFrame blenderFrame;

    /**
     * A table that contains the Blender Alarm Log.
     */
    private final BlenderAlarmPanel bAlarmLog;

    /**
     * The list of blender alarms and their names indexed by their
     * numbers.
     */
    private final HashMap <Integer, String> alarmNames;

    /**
     * The list of blenders and their states indexed by blender id.
     */
    private final HashMap <Short, Integer> alarmStates;

    /**
     * Four audio files that blender alerts can invoke.
     */
    private final Clip[] clips = new Clip[4];

    /**
     * Icon for when any Blender is in an ALARM state.
     */
    private final Icon iconAlarm;

    /**
     * Icon for when no blender is in an ALARM state.
     */
    private final Icon iconNoAlarm;

    /**
     * Initialises the BlenderAlarmPanel, the list of blender alarms
     * and their names, the list of blenders and their states, and the
     * icons which signal whether any Blender is currently in an alarm
     * state or not.
     *
     * @see dac.awt.BlenderAlarmPanel
     */
    BlenderAlarm()
    {
        alarmNames = initAlarmNames();
        // Maps blender id to the last state logged by addAlarmRow: 0 alarm, 1 silenced, 2
        // condition cleared, 3 off line. stopAlarmSound treats any 0 as a blender still in alarm.
        alarmStates = new HashMap<>();

        String dataDir;
        try
        {
            dataDir = G2Client.getDataDir();
            // alarm1.wav to alarm4.wav fill clips[0] to clips[3]. An IllegalArgumentException
            // leaves all clips null instead of failing construction.
            try (AudioInputStream audioInputStream =
                    AudioSystem.getAudioInputStream(
                            new URL("file:" + dataDir + "/audio/alarm1.wav")))
            {
                clips[0] = AudioSystem.getClip();
                clips[0].open(audioInputStream);
            }

            try (AudioInputStream audioInputStream =
                AudioSystem.getAudioInputStream(
                    new URL("file:" + dataDir + "/audio/alarm2.wav")))
            {
                clips[1] = AudioSystem.getClip();
                clips[1].open(audioInputStream);
            }

            try (AudioInputStream audioInputStream =
                AudioSystem.getAudioInputStream(
                    new URL("file:" + dataDir + "/audio/alarm3.wav")))
            {
                clips[2] = AudioSystem.getClip();
                clips[2].open(audioInputStream);
            }

            try (AudioInputStream audioInputStream =
                AudioSystem.getAudioInputStream(
                    new URL("file:" + dataDir + "/audio/alarm4.wav")))
            {
                clips[3] = AudioSystem.getClip();
                clips[3].open(audioInputStream);
            }
        }
        catch (UnsupportedAudioFileException | IOException
            | LineUnavailableException e)
        {
            // Unreadable or unsupported files and an unavailable line abort construction through
            // an unchecked exception.
            closeClips();
            throw new RuntimeException(e);
        }
        catch (IllegalArgumentException ignored)
        {
            // no suitable audio line; alarms stay silent
            closeClips();
        }

        // requireNonNull makes a missing icon resource fail here rather than when the button icon
        // is set later.
        iconAlarm =
            new ImageIcon(Objects.requireNonNull(
                getClass().getResource("/icons/machine-alarm-on-76x76.png")));

        iconNoAlarm =
            new ImageIcon(Objects.requireNonNull(
                getClass().getResource("/icons/machine-alarm-off-76x76."
                    + "png")));

        String[] columnNames =
        {getMsg("Date"), getMsg("Id"), getMsg("State"),
            getMsg("Message"), getMsg("Status")};

        // Five widths for the five columns. The column headed State holds the alarm code, and the
        // last holds an AlarmStatusCell.
        bAlarmLog =
            new BlenderAlarmPanel(columnNames, new int[]
            {160, 60, 40, 240, 100});

        bAlarmLog.setBackgroundColors(new Color(192, 213, 238));
        bAlarmLog.setAlignmentAtCenter(1);
        bAlarmLog.setAlignmentAtCenter(2);
        bAlarmLog.setBounds(0, 0, 600, 450);

        // From here on databaseActionPerformed receives updates, even before any frame is shown.
        G2Client.get().addDatabaseListener(this);
    }

    /**
     * Closes every clip that was created and leaves all clips null.
     */
    private void closeClips()
    {
        for (int i = 0; i < clips.length; i++)
        {
            if (clips[i] != null) clips[i].close();
            clips[i] = null;
        }
    }

    /**
     * Initialises the list of blender alarms and their names indexed by
     * their numbers.
     *
     * @return the list of blender alarms and their names indexed by
     *         their numbers
     */
    private HashMap <Integer, String> initAlarmNames()
    {
        HashMap <Integer, String> list = new HashMap<>(32);

        // Code 0 maps to an empty name; it is the code logged when a blender goes off line.
        list.put(0, "");

        // alarms 1 to 12 are out-of-material alarms of the hoppers
        for (int i = 1; i <= 12; i++)
        {
            // The hopper number follows the translated text, so alarm 5 reads as that text plus
            // "5".
            String bailMsg = getMsg("The following hopper is out of " +
                    "material: ") + i;

            list.put(i, bailMsg);
        }

        list.put(13, getMsg("Batch alarm"));
        list.put(14, getMsg("Bail out alarm"));
        list.put(15, getMsg("Dump alarm"));
        list.put(16, getMsg("No pulse"));
        list.put(17, getMsg("XUL Limit"));
        list.put(18, getMsg("Max XCV voltage"));
        list.put(19, getMsg("Max TCV voltage"));
        list.put(20, getMsg("Over Weight"));
        list.put(21, getMsg("Wait for recipe"));
        list.put(22, getMsg("Weight Drop"));
        list.put(23, getMsg("MCT Parameter"));
        list.put(24, getMsg("Alternate Color"));
        list.put(25, getMsg("Mixer off"));
        list.put(26, getMsg("G2F Parameter"));
        list.put(27, getMsg("No Rate"));
        list.put(28, getMsg("No Fill"));
        list.put(29, getMsg("SCR = 5"));
        list.put(30, getMsg("USB Recipe"));

        // Codes 31 to 47 and 59 to 63 have no entry and show as "<unknown>" in the log.
        list.put(48, getMsg("No Metering"));
        list.put(49,
            getMsg("Loading too Slowly"));
        list.put(50, getMsg("Prime Timed Out"));
        list.put(51, getMsg("Low Weight"));
        list.put(52, getMsg("Overloaded"));
        list.put(53, getMsg("Exceeds Capacity"));
        list.put(54,
            getMsg("Hopper not in Place"));
        list.put(55, getMsg("Max. Adjust Rate"));
        list.put(56, getMsg("Min. Adjust Rate"));
        list.put(57,
            getMsg("LIW Comm. Timeout"));
        list.put(58,
            getMsg("Loadcell Failure"));

        list.put(64, getMsg("Flexbus Alarm 64"));
        list.put(65, getMsg("Flexbus Alarm 65"));
        list.put(66, getMsg("Flexbus Alarm 66"));
        list.put(67, getMsg("Flexbus Alarm 67"));
        return list;
    }

    /**
     * Toggles the JInternalFrame hosting the Blender Alarm Log, creating
     * a frame if one is not already present.
     *
     * @param desktop the desktop pane that hosts the log frame
     */
    void toggle(JDesktopPane desktop)
    {
        if (blenderFrame == null)
        {
            blenderFrame = new JInternalFrame(getMsg("Blender Alarm"),
                true, true, true, true);

            G2Client.get().restoreScreenBounds(blenderFrame, 36);
            blenderFrame.setContentPane(bAlarmLog);
        }
        if (!blenderFrame.isVisible()) desktop.add(blenderFrame);
        else
        {
            if (blenderFrame.isIcon())
            {
                desktop.getDesktopManager()
                    .deiconifyFrame(blenderFrame);

                desktop.getDesktopManager()
                    .activateFrame(blenderFrame);
            }
            else
            {
                desktop.getDesktopManager().closeFrame(blenderFrame);
                blenderFrame.setVisible(false);
                return;
            }
        }

        blenderFrame.show(); //safety
        blenderFrame.toFront();
    }

    /**
     * Closes the current Blender Alarm Frame if one is present.
     */
    void close()
    {
        if (blenderFrame != null)
        {
            G2Client.get().saveScreenBounds(blenderFrame, 36);
            JDesktopPane desktop = blenderFrame.getDesktopPane();

            if (desktop != null)
            {
                desktop.getDesktopManager().closeFrame(blenderFrame);
            }
            blenderFrame = null;
        }
    }

    /**
     * Removes all existing log entries.
     */
    void reset()
    {
        bAlarmLog.setRowCount(0);
    }

    /**
     * Adds an entry to the list of blenders and their states indexed by
     * their ids and also to the Blender Alarm Log.
     *
     * @param id id of the blender to add to the log
     * @param alarm code of the alarm caused by the blender
     * @param state state of the blender in the log
     * @param message description corresponding to the chosen alarm
     */
    private void addAlarmRow(short id, int alarm, int state, String
    message)
    {
        // The state is stored before the row is added; stopAlarmSound and blenderEvent read it
        // later.
        alarmStates.put(id, state);
        Object[] alarmRow =
        {
            new Date(),
            (int) id,
            alarm,
            alarmNames.get(alarm),
            new AlarmStatusCell(id, alarm)
        };

        if (alarmRow[3] == null) alarmRow[3] = "<unknown>";
        ((AlarmStatusCell) alarmRow[4]).setState(state, message);
        bAlarmLog.addRow(alarmRow);

        // The log is capped at 3000 rows by dropping the oldest row for each one added.
        if (bAlarmLog.getRowCount() > 3000)
            bAlarmLog.removeRow(0);
    }

    /**
     * Handles a Blender alarm.
     *
     * @param b The ShadowBlender whose alarm changed
     */
    private void shadowAlarmEvent(ShadowBlender b)
    {
        short id = b.getId();
        int alarm = b.getAlarm();

        // bit 0x80 marks a silenced alarm
        if ((alarm & 0x80) == 0x80)
        {
            // The low seven bits give the code. For example, 0x8D logs alarm 13 with state 1.
            addAlarmRow(id, alarm & 0x7f, 1, getMsg("silenced"));
            stopAlarmSound();
        }
        else if (alarm == 0)
        {
            // A zero alarm means the condition cleared. The code logged is the previous alarm's,
            // with the silenced bit removed.
            addAlarmRow(id, b.getLastAlarm() & 0x7f,  2,
                    getMsg("alarm") + " " + getMsg("condition fixed"));

            stopAlarmSound();
        }
        else
        {
            // Bit 0x80 is clear here, so the raw value is already the alarm code.
            addAlarmRow(id, alarm, 0, getMsg("alarm"));
            G2Client.get().getStatusBar().getBlenderButton().setIcon(iconAlarm);
            playAlarmSound(alarm);
        }
    }

    /**
     * Plays an alarm sound depending on the type of alarm reported.
     */
    public void playAlarmSound(int alarm)
    {
        // A true flag in setup record 53 turns the sound off; a failed read leaves it on.
        SetupKey sk = new SetupKey(53);
        SetupData sd = new SetupData();
        boolean enabled = true;

        if (G2Client.get()
                .localRequest(10001,
                        DatabaseMethod.GET, sk, sd) == 0)
        {
            enabled = !sd.getB();        //always enable audio alarm if setup
        }                                //DB is unavailable

        // All four clips must exist; if any failed to load, no sound plays at all.
        if (enabled && clips[0] != null && clips[1] != null &&
                clips[2] != null && clips[3] != null)
        {
            // Hopper alarms 1 to 12 use clips[3], 13 uses clips[1], 14 uses clips[2] and every
            // other code uses clips[0]. The others are stopped, so only one clip loops at a time
            // until stopAlarmSound.
            if (alarm >= 1 && alarm <= 12)
            {
                clips[0].stop();
                clips[1].stop();
                clips[2].stop();
                clips[3].loop(Clip.LOOP_CONTINUOUSLY);
            }
            else if (alarm == 13)
            {
                clips[0].stop();
                clips[1].loop(Clip.LOOP_CONTINUOUSLY);
                clips[2].stop();
                clips[3].stop();
            }
            else if (alarm == 14)
            {
                clips[0].stop();
                clips[1].stop();
                clips[2].loop(Clip.LOOP_CONTINUOUSLY);
                clips[3].stop();
            }
            else
            {
                clips[0].loop(Clip.LOOP_CONTINUOUSLY);
                clips[1].stop();
                clips[2].stop();
                clips[3].stop();
            }
        }
    }

    /** Conditionally stops the current audio alarm.
     *  It stops only if no blender is still in the alarm state.
     */
    public void stopAlarmSound()
    {
        // One blender still in state 0 keeps the sound and alarm icon. If blender 1 is silenced
        // (1) and blender 2 is in alarm (0), nothing stops.
        if(!alarmStates.containsValue(0))
        {
            G2Client.get().getStatusBar()
                    .getBlenderButton().setIcon(iconNoAlarm);
            for (Clip clip : clips) {
                if (clip != null) {
                    clip.stop();
                }
            }
        }
    }

    /**
     * Using the Blender id, changes the state of the corresponding
     * blender.
     *
     * @param id The id of the blender that is entering a device state
     *           different from alarm (e.g., OFF-LINE)
     * @param ds The new device state
     *
     * @see DeviceState
     */
    private void blenderEvent(short id, DeviceState ds)
    {
        // Only OFF_LINE is acted on; other device states are ignored.
        if (ds == DeviceState.OFF_LINE)
        {
            Integer oldState = alarmStates.get(id);
            // Blenders with no logged state are not reported off line. After removal below,
            // further OFF_LINE updates are ignored until addAlarmRow records the blender again.
            if ((oldState != null) && (!oldState.equals(3)))
            {
                addAlarmRow(id, 0, 3,
                        getMsg("off line"));

                // remove so we don't do it again
                alarmStates.remove(id);
                stopAlarmSound();
            }
        }
    }

    /**
     * Not used; this listener needs no server connection.
     *
     * @param server the server connection used for client-server
     *               communication
     */
    public void setRemoteServer(ServerConnection server)
    {
    }

    /**
     * Reacts to changed shadow blender alarms and to blender state
     * updates.
     *
     * @param d the DatabaseAction of which to be notified
     */
    public void databaseActionPerformed(DatabaseAction d)
    {
        int code = d.getDatabaseCode();

        // Code 123 carries shadow blender alarm changes. Code 0 carries blender records, of which
        // only updates are handled.
        if (code == 123)
        {
            ShadowBlender b = (ShadowBlender) d.getData();
            // Handled only when the alarm differs from the previous one, so repeated reports of
            // the same value log nothing.
            if (b.getAlarm() != b.getLastAlarm()) shadowAlarmEvent(b);
        }
        else if (code == 0)
        {
            if (d.getMethod().isUpdate())
            {
                BlenderKey key = (BlenderKey) d.getKey();
                BlenderData data = (BlenderData) d.getData();

                blenderEvent(key.getId(), data.getState());
            }
        }
    }

    private static String getMsg(String key)
    {
        return (G2Client.getText((short) 36, key));
    }
}
