package dac.screens;

import dac.awt.AlarmPanel;
import dac.data.AIMSData;
import dac.data.AIMSKey;
import dac.data.DatabaseMethod;
import dac.data.G2Record;
import dac.data.GeneralMaterialData;
import dac.data.GeneralMaterialKey;
import dac.data.SecurityData;
import dac.data.SecurityKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;

import java.awt.Color;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

/**
 * Frame for logging general materials that are in an AIMS alarm state.
 */
class AIMSAlarm
{
    /**
     * The AlarmPanel which contains a simple log of General Materials
     * that have entered an AIMS Alarm State and those currently in an
     * alarm state.
     * @see dac.awt.AlarmPanel
     */
    private AlarmPanel AIMSAlarmLog;

    /**
     * The internal frame in which the AIMS Alarm log is contained.
     * @see javax.swing.JInternalFrame
     */
    private JInternalFrame AIMSFrame;

    /**
     * Whether the current user may see and manage AIMS alarms.
     */
    private boolean aimsPrivilege;

    /**
     * Fixed to Locale.ENGLISH so quantities always use "," for grouping and "." for decimals,
     * whatever the default locale. QohCell is its only user.
     */
    private final NumberFormat nf2 =
            NumberFormat.getInstance(Locale.ENGLISH);

    /**
     * Icon for when no material is in alarm state
     */
    private final ImageIcon aimsIcon =
            new ImageIcon(getClass().getResource("/icons/aims.GIF"));

    /**
     * Icon for when a material is in alarm state
     */
    private final ImageIcon aimsAlarmIcon =
            new ImageIcon(getClass().getResource("/icons/aimsA.GIF"));

    /**
     * The conversion factor for the displayed quantity units.
     */
    private double multiplier;

    /**
     * Text for current units.
     */
    private String unitAb;

    /**
     * Initialises the AlarmPanel and the static info needed for its UI.
     *
     * @see dac.awt.AlarmPanel
     */
    AIMSAlarm()
    {
        // Minimum and maximum are both 4, so every quantity shows exactly four decimals. For
        // example, 12345.0 renders as "12,345.0000".
        nf2.setMinimumFractionDigits(4);
        nf2.setMaximumFractionDigits(4);

        String[] columnNames = {getMsg("Material"), getMsg("QOH"),
                getMsg("Days Late")};

        // One width per column name. Column 0 holds an AIMSCell, column 1 a QohCell and column 2
        // the Integer days late; setUnits and the searches depend on this layout.
        AIMSAlarmLog = new AlarmPanel(columnNames, new int[]{140, 180, 180});
        AIMSAlarmLog.setBackgroundColors(new Color(9881286)); // #96C6C6
        AIMSAlarmLog.setAlignmentAtRight(1);
        AIMSAlarmLog.setAlignmentAtCenter(2);
        AIMSAlarmLog.setBounds(0, 0, 600, 450);
    }

    /**
     * Removes all existing log entries.
     */
    void reset()
    {
        // Only the rows are cleared; the status button keeps whatever colour and icon it had.
        AIMSAlarmLog.setRowCount(0);
    }

    /**
     * Toggles the JInternalFrame hosting the AIMS Alarm Log, creating a
     * frame if one is not already present.
     *
     * @param desktop the desktop pane that hosts the log frame
     */
    void toggle(JDesktopPane desktop)
    {
        // The frame is built once and reused. close() sets it to null, so the next toggle builds a
        // new one and restores its saved bounds.
        if (AIMSFrame == null)
        {
            AIMSFrame = new JInternalFrame(getMsg("AIMS Alarm"),
                    true, true, true, true);
            G2Client.get().restoreScreenBounds(AIMSFrame, 37);
            AIMSFrame.setContentPane(AIMSAlarmLog);
        }
        // There are three outcomes. A hidden frame is added and shown, an iconified one is
        // restored and activated, and a visible one is closed and hidden without reaching toFront.
        if (!AIMSFrame.isVisible()) desktop.add(AIMSFrame);
        else
        {
            if (AIMSFrame.isIcon())
            {
                desktop.getDesktopManager().deiconifyFrame(AIMSFrame);
                desktop.getDesktopManager().activateFrame(AIMSFrame);
            }
            else
            {
                desktop.getDesktopManager().closeFrame(AIMSFrame);
                AIMSFrame.setVisible(false);
                return;
            }
        }

        AIMSFrame.show(); //safety
        AIMSFrame.toFront();
    }

    /**
     * Closes the current AIMS Alarm Frame if one is present.
     */
    void close()
    {
        if (AIMSFrame != null)
        {
            // Slot 37 must match the one passed to restoreScreenBounds in toggle, or the saved
            // bounds are never read back.
            G2Client.get().saveScreenBounds(AIMSFrame, 37);
            JDesktopPane desktop = AIMSFrame.getDesktopPane();
            if (desktop != null) desktop.getDesktopManager().closeFrame
                    (AIMSFrame);
            AIMSFrame = null;
        }
    }

    /**
     * Returns the number of rows currently in AIMS Alarm Log.
     *
     * @return the number of rows currently in AIMS Alarm Log
     */
    int getRowCount()
    {
        return AIMSAlarmLog.getRowCount();
    }

    /**
     * Sets the current Material units.
     *
     * @param conversion the conversion factor for the displayed units
     * @param text       text for current units
     */
    void setUnits(double conversion, String text)
    {
        // Until this is first called, multiplier is 0.0 and unitAb is null, so quantities would
        // show as "0.0000 null".
        multiplier = conversion;
        unitAb = text;

        // QohCell reads multiplier and unitAb when rendered, so existing rows only need
        // repainting, not rebuilding. The cast holds because every row added here has a QohCell in
        // column 1.
        for (int i = 0; i < AIMSAlarmLog.getRowCount(); i++)
        {
            QohCell qohCell = (QohCell) AIMSAlarmLog.getValueAt(i, 1);
            AIMSAlarmLog.updateCell(qohCell, i, 1);
        }
    }

    /**
     * Handles a General Material's entering or leaving an AIMS Alarm
     * State if the associated events are received.
     *
     * @param eventKey the Key containing the General Material's code
     * @param eventData the Data containing the General Material's
     *                  current supplier
     * @param id the client id used for server requests
     * @param remoteServer the server used to read the General Material
     * @param genMatButton the JButton signifying if a General Material
     *                     is in an alarm state
     */
    void aimsEvent(AIMSKey eventKey, AIMSData eventData,
                   RemoteClientId id, RemoteServer remoteServer,
                   JButton genMatButton)
    {
        // State 0 recomputes the alarm from the material record and adds or removes the row. State
        // 1 only removes a matching row, and any other state is ignored.
        if (eventKey.getState() == 0)
        {
            GeneralMaterialKey gmKey =
                    new GeneralMaterialKey(eventKey.getMatCode());
            GeneralMaterialData gmData = new GeneralMaterialData();

            try
            {
                // If this read does not return 0, the event is ignored and no row is added or
                // removed.
                RemoteRecord check =
                        remoteServer.remoteRequest(id,
                                2, DatabaseMethod.GET,
                                gmKey, gmData);

                if (check.result != 0) return;
                int supNum = 0;
                if (check.result == 0)
                {
                    gmData = (GeneralMaterialData) check.data;
                    // Picks the first of the three supplier slots whose trimmed name equals the
                    // event's supplier. Blank slots are skipped, so a blank event supplier cannot
                    // match an empty slot.
                    for (; supNum < 3; supNum++)
                    {
                        if (!gmData.getSupplier(supNum).trim().equals("")
                                && eventData.getSupplier().trim().equals
                                (gmData.getSupplier(supNum).trim())) break;
                    }
                    if (supNum == 3) supNum =
                            0; // Supplier not found, using default
                }

                // A usage rate of zero or less is replaced by infinity, so the quotient becomes 0
                // instead of dividing by zero. Days late is then just minus the stock, lead and
                // ship times.
                double gmuAveUsageRate =
                        Double.POSITIVE_INFINITY;
                if (gmData.getAveUsageRate() > 0L) gmuAveUsageRate =
                        gmData.getAveUsageRate();

                // The (int) cast truncates the days of stock. QOH 505 at rate 10 gives 50; minus
                // minimum stock 20, lead 15 and ship 5 that is 10, so no alarm. QOH 300 gives 30 -
                // 40 = -10, an alarm.
                int daysLate = (int) (gmData.getQoh() / gmuAveUsageRate)
                        - gmData.getMinStockLevel()
                        - gmData.getLeadTime(supNum)
                        - gmData.getShipTime(supNum);

                // Zero counts as an alarm, so the Days Late column only ever shows zero or
                // negative numbers.
                if (daysLate <= 0) // state is alarm;
                {
                    // Red is applied only to an enabled button; the icon below changes either way.
                    if (genMatButton.isEnabled())
                    {
                        genMatButton.setBackground(Color.RED);
                    }

                    Object[] newAIMSRow = new Object[]
                            {
                                    new AIMSCell(eventKey.getMatCode().trim(),
                                            eventKey.getSeqNo()),
                                    new QohCell(gmData.getQoh()),
                                    daysLate
                            };

                    // An existing row for the same code and sequence is replaced, so a repeated
                    // alarm never lists it twice.
                    int oldIdx = AIMSAlarmLog.search
                            (new AIMSCell[]{(AIMSCell) newAIMSRow[0]},
                                    new int[]{0});
                    if (oldIdx >= 0) AIMSAlarmLog.removeRow(oldIdx);
                    AIMSAlarmLog.addRow(newAIMSRow);
                    genMatButton.setIcon(aimsAlarmIcon);
                }
                else //state is normal
                {
                    // search compares column 0 through AIMSCell.equals, which matches on trimmed
                    // code and sequence number.
                    int idx = AIMSAlarmLog.search
                            (new
                                    AIMSCell[]{new
                                    AIMSCell(eventKey.getMatCode().trim(),
                                    eventKey.getSeqNo())},
                                    new int[]{0});
                    AIMSAlarmLog.removeRow(idx);

                    // The button returns to white and the normal icon only once the last row is
                    // gone.
                    if (AIMSAlarmLog.getRowCount() < 1)
                    {
                        genMatButton.setBackground(Color.WHITE);
                        genMatButton.setIcon(aimsIcon);
                    }
                }
            }
            catch (Exception e)
            {
                System.err.println("(StatusBar:databaseActionPerformed)");
                e.printStackTrace();
            }
        }
        else if (eventKey.getState() == 1)
        {
            int idx = AIMSAlarmLog.search
                    (new
                            AIMSCell[]{new
                            AIMSCell(eventKey.getMatCode().trim(),
                            eventKey.getSeqNo())},
                            new int[]{0});

            // A negative index means no row matched, and nothing changes.
            if (idx >= 0)
            {
                AIMSAlarmLog.removeRow(idx);

                if (AIMSAlarmLog.getRowCount() < 1)
                {
                    genMatButton.setBackground(Color.WHITE);
                    genMatButton.setIcon(aimsIcon);
                }
            }
        }
    } // end of aimsEvent()

    /**
     * Reads the AIMS privilege and setup, enables the buttons
     * accordingly and retrieves all current AIMS Events from the server.
     *
     * @param remoteServer the server the requests are sent to
     * @param id the client id used for server requests
     * @param buttonMini the JButton signifying current AIMS Alarms
     * @param buttonFull a second AIMS JButton, enabled together with
     *                   buttonMini
     */
    void getAIMS(RemoteServer remoteServer, RemoteClientId id,
                 JButton buttonMini, JButton buttonFull)
    {
        SetupKey skey = new SetupKey();
        SetupData sdata = new SetupData();
        SecurityKey secKey = new SecurityKey(G2Client.get().getUserId());
        SecurityData secData = new SecurityData();

        // Access starts denied. The security record can grant it and setup record 7 can grant it
        // to everyone, but neither step revokes it.
        this.aimsPrivilege = false;

        try
        {
            RemoteRecord check;

            check = remoteServer.remoteRequest(id, 10,
                    DatabaseMethod.GET, secKey, secData);
            if (check.result == 0)
            {
                if (((SecurityData) check.data).hasPrivilege(24L))
                    aimsPrivilege = true;
            }

            skey.setId(7);
            check = remoteServer.remoteRequest(id, 7,
                    DatabaseMethod.GET, skey, sdata);
            if (check.result == 0)
            {
                // A false flag in setup record 7 grants access regardless of the user's
                // privileges.
                if (!((SetupData) check.data).getB()) this.aimsPrivilege =
                        true;
            }

            // sdata is reused for the second setup read. If this read fails, the buttons keep
            // their current enabled state.
            skey.setId(15);
            check = remoteServer.remoteRequest(id, 7,
                    DatabaseMethod.GET, skey, sdata);
            if (check.result == 0)
            {
                if (((SetupData) check.data).getB()) //aims enabled
                {
                    buttonMini.setEnabled(aimsPrivilege);
                    buttonFull.setEnabled(aimsPrivilege);
                }
                else
                {
                    buttonMini.setEnabled(false);
                    buttonFull.setEnabled(false);
                }
            }

            AIMSData aimsData;
            AIMSKey aimsKey = new AIMSKey();

            aimsData = new AIMSData();
            // The filter asks for records after the current key in (state, material, sequence)
            // order, 100 at a time. Resuming this way only works if each batch arrives in that
            // ascending order.
            QueryResult result =
                    remoteServer.multiRequest(id, 11,
                            new
                                    GenericFilter(aimsKey, aimsData,
                                    "(state = " + aimsKey.getState()
                                            + " AND material = \"" +
                                            aimsKey.getMatCode() + "\" AND " +
                                            "sequence > " +
                                            aimsKey.getSeqNo() + ") OR " +
                                            "(state = " + aimsKey.getState()
                                            + " AND material > \"" +
                                            aimsKey.getMatCode() + "\") OR " +
                                            "(state > " + aimsKey.getState() + ")", 100));

            // read in batches of at most 100 records
            while (result.result == 0 && result.size() > 0)
            {
                // Reused for every record in the batch; after a successful read they are replaced
                // by the objects the server returned.
                GeneralMaterialKey gmkey = new GeneralMaterialKey();
                GeneralMaterialData gmdata = new
                        GeneralMaterialData();

                // aimsKey and aimsData are overwritten before the material read, so a batch's last
                // record becomes the next query's starting key even if its read fails. If it has
                // state 0, material M1 and sequence 5, the next batch starts at (0, M1, sequence >
                // 5).
                for (G2Record aimsRecord : (Iterable<G2Record>) result)
                {
                    aimsKey = (AIMSKey) aimsRecord.key;
                    aimsData = (AIMSData) aimsRecord.data;

                    gmkey.setCode(aimsKey.getMatCode());
                    check =
                            remoteServer.remoteRequest(id,
                                    2,
                                    DatabaseMethod.GET,
                                    gmkey, gmdata);
                    // A record whose material cannot be read is skipped: no row is added or
                    // removed for it.
                    if (check.result == 0)
                    {
                        gmkey = (GeneralMaterialKey) check.key;
                        gmdata = (GeneralMaterialData) check.data;


                        int supNum = 0;

                        for (; supNum < 3; supNum++)
                        {
                            if (!(gmdata.getSupplier(supNum).trim().isEmpty())
                                    && aimsData.getSupplier().trim().equals
                                    (gmdata.getSupplier(supNum).trim())) break;
                        }

                        if (supNum == 3) supNum =
                                0; // Supplier not found, using default

                        double gmuAveUsageRate =
                                Double.POSITIVE_INFINITY;
                        if (gmdata.getAveUsageRate() > 0L)
                            gmuAveUsageRate = gmdata.getAveUsageRate();

                        int daysLate = (int) (gmdata.getQoh()
                                / gmuAveUsageRate)
                                - gmdata.getMinStockLevel()
                                - gmdata.getLeadTime(supNum)
                                - gmdata.getShipTime(supNum);

                        if (daysLate <= 0) // state is alarm;
                        {
                            if (buttonMini.isEnabled())
                            {
                                buttonMini.setBackground(Color.RED);
                            }

                            Object[] newAIMSRow = new Object[]
                                    {
                                            new
                                                    AIMSCell(aimsKey.getMatCode().trim(),
                                                    aimsKey.getSeqNo()),
                                            new QohCell(gmdata.getQoh()),
                                            daysLate
                                    };

                            // Rows are appended without checking for an existing one, so loading
                            // twice without reset() lists them twice.
                            AIMSAlarmLog.addRow(newAIMSRow);
                            buttonMini.setIcon(aimsAlarmIcon);
                        }
                        else //state is normal
                        {
                            int idx = AIMSAlarmLog.search
                                    (new
                                            AIMSCell[]{new
                                            AIMSCell
                                            (aimsKey.getMatCode().trim(),
                                                    aimsKey.getSeqNo())},
                                            new int[]{0});

                            if (idx >= 0)
                            {
                                AIMSAlarmLog.removeRow(idx);
                            }
                            // Checked even when no row was removed, so a normal-state record
                            // resets the button whenever the log is empty.
                            if (AIMSAlarmLog.getRowCount() < 1)
                            {
                                buttonMini.setBackground(Color.WHITE);
                                buttonMini.setIcon(aimsIcon);
                            }
                        }
                    }
                }

                // query again to read the next batch:
                result =
                        remoteServer.multiRequest(id, 11,
                                new
                                        GenericFilter(aimsKey, aimsData,
                                        " (state = " + aimsKey.getState()
                                                + " AND material = \"" +
                                                aimsKey.getMatCode() + "\" AND" +
                                                " sequence > " +
                                                aimsKey.getSeqNo() + ") OR " +
                                                "(state = " +
                                                aimsKey.getState() + " AND material > \"" +
                                                aimsKey.getMatCode
                                                        () + "\") OR " +
                                                "(state > " +
                                                aimsKey.getState() + ")", 100));
            }
        }
        catch (IOException e)
        {
            // An IOException ends loading; rows and button states already set remain.
            e.printStackTrace();
        }
    } // end of getAIMS()


    /**
     * Returns if the current User's permissions allow them to
     * see/manage AIMS Alarms.
     *
     * @return if the current User's permissions allow them to
     *         see/manage AIMS Alarms
     */
    boolean getAIMSPrivilege()
    {
        return aimsPrivilege;
    }

    /**
     * Display texts come from text group 36 through G2Client.getText, the same group BlenderAlarm
     * uses.
     */
    private static String getMsg(String key)
    {
        return (G2Client.getText((short) 36, key));
    }

    /**
     * Row key for column 0. It renders as the code alone, while searches match on both code and
     * sequence number.
     */
    private final class AIMSCell
    {
        private String matCode;
        private int seqNo;

        AIMSCell(String matCode, int seqNo)
        {
            this.matCode = matCode;
            this.seqNo = seqNo;
        }

        public boolean equals(Object o)
        {
            // Both codes are trimmed, so codes differing only in padding count as the same
            // material.
            return (o instanceof AIMSCell
                    && this.matCode.trim().equals(((AIMSCell) o).matCode.trim())
                    && this.seqNo == ((AIMSCell) o).seqNo);
        }

        public String toString()
        {
            return matCode;
        }
    }

    /**
     * Holds the raw quantity and converts only in toString, so a later setUnits changes how
     * existing rows display. QOH 2500 with multiplier 0.001 and unit text "kg" shows "2.5000 kg".
     */
    private final class QohCell
    {
        private final long qoh;

        QohCell(long qoh)
        {
            this.qoh = qoh;
        }

        public String toString()
        {
            return (nf2.format(qoh * multiplier) + " " + unitAb);
        }
    }
}
