package dac.servers;

import com.peldalin.gg.common.XCMode;

import dac.data.ActionKey;
import dac.data.Database;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.ExtrusionLineData;
import dac.data.LineData;
import dac.data.LineHistoryRecord;
import dac.data.LineKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.remote.RemoteClientId;
import dac.remote.SessionId;

import java.util.List;
import java.util.Optional;
import java.util.Vector;

/**
 * The DNS is the control application for DACs on the network.
 *
 * This class contains the business (domain) logic for the DNS. These methods handle all the requests
 * related to the extrusion lines.
 */
public class DNSServer implements DatabaseActionListener
{
    private final DataServer	dataServer;
    private final SBServer	sbServer;

    private final RemoteClientId clientId;

    private final SecurityServer securityServer;

    private List<ExtrusionLine> lines;
    private boolean gaugeControl;
    private boolean trimControl;
    private boolean lineHistory;
    private boolean sheetControl;

    private LineHistoryServer lineHistoryServer;

    /**
     * Starts the DNS server with the specified DAC application object.
     * The DNS server can listen for and respond to requests for the extrusion lines.
     *
     * @param dac the DAC application object
     */
    DNSServer(MlanDac dac)
    {
        dataServer = MlanDac.getDataServer();   // get the data server from dac
        sbServer = MlanDac.getSBServer();

        clientId = dac.getServerClient();

        securityServer = dac.getSecurityServer();

        lines = new Vector<>();

        // The options are read before the lines are loaded and before line history is started,
        // because lineHistoryStart depends on the lineHistory flag.
        initOptions();

        loadLines();            // create and load all of the ExtrusionLines

        if (lineHistory) lineHistoryStart();

        // register with the data server as a listener for database actions
        dataServer.addDatabaseActionListener(this);
    }

    /** Shutdown the DNS database and background activities. */
    void shutdown()
    {
        // Only line history is stopped here. A second call does nothing because lineHistoryStop
        // clears the reference.
        lineHistoryStop();
    }

    //-----------------------------------------------------------------------------------------------
    //-----------------------------------------------------------------------------------------------

    /**
     * Helper method to read a boolean configuration option.
     *
     * @param defaultNumber the number for the setup option
     *
     * @return 1 or 0 for the value of the option or -1 if the option had an error in the database read
     */
    private int readOption(int defaultNumber)
    {
        SetupKey skey = new SetupKey(defaultNumber);
        SetupData sdata = new SetupData();

        // Option records are read with database code 7 and keyed by option number.
        if (dataServer.clientRequest(clientId, 7, DatabaseMethod.GET, skey, sdata, false) != 0) {
            G2Server.err.println("(DNSServer:readOption) Error getting defaults.");
            // -1 marks a failed read. initOptions tests for == 1, so a failed read leaves the
            // option off.
            return -1;
        }

        return sdata.getB() ? 1 : 0;
    }

    /** Reads from the database the options that influence functionality of the DNS. */
    private void initOptions()
    {
        gaugeControl = readOption(46) == 1;
        trimControl = readOption(48) == 1;
        lineHistory = readOption(51) == 1;
        sheetControl = readOption(52) == 1;
    }

    /** Create the line history server if there isn't one. */
    private void lineHistoryStart()
    {
        if (lineHistoryServer == null) {
            lineHistoryServer = new LineHistoryServer(this);
        }
    }

    /** Shutdown the line history server if there is one. */
    private void lineHistoryStop()
    {
        if (lineHistoryServer != null) {
            lineHistoryServer.shutdown();
            lineHistoryServer = null;
        }
    }

    /** Update the line history based on the configuration option. */
    private void lineHistoryUpdate(boolean newLineHistory)
    {
        // The server is started or stopped only when the option actually changes, so repeated
        // updates with the same value leave it running as is.
        if (newLineHistory != lineHistory) {
            lineHistory = newLineHistory;

            if (lineHistory) lineHistoryStart();
            else lineHistoryStop();
        }
    }

    List<ExtrusionLine> getLines() { return lines; }
    RemoteClientId getClientId() { return clientId; }
    boolean getGaugeControl() { return gaugeControl; }
    boolean getTrimControl() { return trimControl; }
    boolean getSheetControl() { return sheetControl; }
    DataServer getDataServer() { return dataServer; }

    //-----------------------------------------------------------------------------------------------
    //-----------------------------------------------------------------------------------------------

    /** Reads and initializes all extrusion lines and the SBs on those lines. */
    private void loadLines()
    {
        LineKey    lkey   = new LineKey();
        LineData   ldata  = new LineData();

        // The same key and data objects are refilled for each record. createLine therefore must
        // take what it needs before the next NEXT request.
        SessionId sessionId = dataServer.openSession(clientId, 3);
        int ret = dataServer.processRequest(sessionId, 3, DatabaseMethod.FIRST, lkey, ldata, false);

        // Any non-zero return, including the end of the table, stops the walk. The session is
        // closed afterwards either way.
        while (ret == 0) {
            createLine(lkey, ldata);

            ret = dataServer.processRequest(sessionId, 3, DatabaseMethod.NEXT, lkey, ldata, false);
        }

        dataServer.closeSession(sessionId);
    }

    /** Creates an Extrusion line with the specified key (name) and data (devices, etc.) from the database. */
    private void createLine(LineKey key, LineData data)
    {
        ExtrusionLine line = new ExtrusionLine(this, sbServer, key.getName());

        // Only ids 1 through 254 are added as devices. Zero, negative and larger ids in the 12
        // slots are skipped.
        for ( int i = 0; i < 12; i++ ) {
            short id = data.getId(i);

            if ((id > 0) && (id <= 254)) {
                line.addDevice(id);
            }
        }

        line.setWidthType(data.getWidthType());
        line.setSpecGravControl(data.getSpecificGravity());
        line.setUpdateRate(data.getUpdateRate());
        line.setRule(0, data.getRule(0));
        line.setRule(1, data.getRule(1));
        line.setRule(2, data.getRule(2));

        lines.add(line);
    }

    //-----------------------------------------------------------------------------------------------
    //-----------------------------------------------------------------------------------------------

    /** This is the event handler that handles communication between the data server and this class. */
    @Override
    public void dbAction(DatabaseActionEvent evt)
    {
        databaseActionPerformed(evt.getDatabaseAction());
    }

    /**
     * Find the extrusion line with the specified name
     *
     * @param name the name of the extrusion line to find
     *
     * @return the ExtrusionLine object with the specified name or null if no line has that name
     */
    private ExtrusionLine findLine(String name)
    {
        // Both names are trimmed before comparing, so "L1 " finds "L1". The first match in list
        // order wins. A null name throws NullPointerException.
        String tname = name.trim();
        for (ExtrusionLine line : lines) {
            String lname = line.getName().trim();
            if (lname.equals(tname)) return line;
        }

        return null;
    }

    /**
     * Makes a snapshot of the state of the specified line and returns that snapshot
     * @param lineName the name of the line to snapshot
     * @return a snapshot of the line or null if the line does not exist
     */
    ExtrusionLine snapshot(String lineName) {
        ExtrusionLine line = findLine(lineName);
        // The snapshot comes from the line itself, so later changes to the live line are not
        // reflected in it.
        if (line != null) return line.snapshot();
        else return null;
    }

    //-----------------------------------------------------------------------------------------------

    /**
     * Returns the target line speed for the line.
     *
     * @param name the name of the extrusion line to get the value from
     *
     * @return the target line speed for the line
     */
    int getTargetLineSpeed(String name)
    {
        ExtrusionLine line = findLine(name);
        if (line != null) return line.getTargetLineSpeed();

        // Unknown lines yield 0, which callers cannot tell apart from a real zero speed.
        return 0;
    }

    // Sets the target percent for a device.
    void setPercent(String name, short id, int percent)
    {
        ExtrusionLine line = findLine(name);
        if (line != null) line.setTargetPercent(id, percent);
    }

    /**
     * Return the target percentage (power) for the specified layer (device) in the line.
     *
     * @param name the name of the line
     * @param id the device id of the layer
     *
     * @return the percentage power value for the layer in the line
     */
    int getTargetPercent(String name, short id)
    {
        ExtrusionLine line = findLine(name);
        if (line != null) return line.getTargetPercent(id);

        return 0;
    }

    /**
     * Sets the layer weight offset for the layer and sends it to the controller.
     *
     * @param name the name of the extrusion line
     * @param id the device id of the layer to set the offset for
     * @param offset the offset (CPS) to set for the layer
     */
    void setLayerOffset(String name, short id, int offset)
    {
        ExtrusionLine line = findLine(name);
        if (line != null) {
            // The offset is stored on the line and then sent through the SB server with an empty
            // tag. Neither happens for an unknown line.
            line.setLayerOffset(id, offset);
            sbServer.sendOffset(clientId, id, offset, "");
        }
    }

    /**
     * Returns the layer weight offset for this layer.
     *
     * @param name the name of the extrusion line
     * @param id the device id of the layer to get the offset for
     *
     * @return the layer weight offset (CPS) for the specified layer
     */
    int getLayerOffset(String name, short id)
    {
        ExtrusionLine line = findLine(name);
        if (line != null) return line.getLayerOffset(id);

        return 0;
    }

    /**
     * Returns the layer SG for this layer.
     *
     * @param name the name of the extrusion line
     * @param id the device id of the layer to get the SG for
     *
     * @return the layer SG for the specified layer
     */
    int getLayerSG(String name, short id)
    {
        ExtrusionLine line = findLine(name);
        if (line != null) return line.getLayerSG(id);

        return 0;
    }

    /**
     * Sets the layer SG for the layer.
     *
     * @param name the name of the extrusion line
     * @param id the device id of the layer to set the SG for
     * @param sg the layer SG value
     */
    void setLayerSG(String name, short id, int sg)
    {
        ExtrusionLine line = findLine(name);
        if (line != null) line.setLayerSG(id, sg);
    }

    /**
     * Set the gauge goal for the line.
     *
     * @param name the name of the extrusion line
     * @param gauge the target gauge value to set for the line
     */
    void setTargetGauge(String name, float gauge)
    {
        ExtrusionLine line = findLine(name);
        if (line != null) line.setTargetGauge(gauge);
    }

    /**
     * Set the gauge width for the line.
     *
     * @param name the name of the extrusion line
     * @param gaugeWidth the current gauge width value for the line
     */
    void setLineGaugeWidth(String name, float gaugeWidth)
    {
        ExtrusionLine line = findLine(name);
        if (line != null) line.setGaugeWidth(gaugeWidth);
    }

    /**
     * Set the sheet width for the line.
     *
     * @param name the name of the extrusion line
     * @param sheetWidth the current sheet width value for the line
     */
    void setLineSheetWidth(String name, float sheetWidth)
    {
        ExtrusionLine line = findLine(name);
        if (line != null) line.setSheetWidth(sheetWidth);
    }

    //-----------------------------------------------------------------------------------------------

    float getLineSheetWeight(String name)
    {
        ExtrusionLine line = findLine(name);
        if (line != null) return line.getSheetWeight();

        return 0;
    }

    void setLineSheetWeight(String name, float weight)
    {
        ExtrusionLine line = findLine(name);
        if (line != null) line.setSheetWeight(weight);
    }

    //-----------------------------------------------------------------------------------------------

    private boolean cantChangeLine(RemoteClientId clientId)
    {
        // A change needs both privilege 11 and the dongle's dnsCtrl flag. Locking and unlocking
        // layers check the privilege only.
        return !securityServer.hasPrivilege(clientId, 11L) || !securityServer.getDongleInfo().dnsCtrl;
    }

    /**
     * Sets the target line speed for the line.
     *
     * @param speed the new line speed value to set for the line
     * @param clientId the client that sent the request to set the target line speed
     * @param lineName the name of the extrusion line to set the speed for
     * @param cacheTag the tag of the response to the change
     *
     * @return if the target line speed was set
     */
    boolean setTargetLineSpeed(RemoteClientId clientId, String lineName, double speed, String cacheTag)
    {
        // The permission is checked before the lookup, so an unprivileged client gets false
        // whether or not the line exists.
        if (cantChangeLine(clientId)) return false;

        ExtrusionLine line = findLine(lineName);
        if (line == null) return false;

        // A new DNSLine wraps this server and the line for each request. No state is kept between
        // calls.
        DNSLine dline = new DNSLine(this, line);

        // The stored speed changes only when DNSLine reports standard processing. Otherwise the
        // line keeps its previous target.
        boolean standardProcessing = dline.setTargetLineSpeed(speed, cacheTag);
        if (standardProcessing) {   // update the speed for the line
            // The speed is converted to a count with the controlling device's CPL and rounded half
            // to even by Math.rint. For example, 12.5 * 40 = 500, and 2.5 rounds to 2. A product
            // beyond the int range becomes Integer.MAX_VALUE or MIN_VALUE when cast.
            line.setTargetLineSpeed((int) Math.rint(speed * sbServer.getCPL(line.getControllingId())));
        }

        return standardProcessing;
    }

    /**
     * Sets the target line thruput for the line.
     *
     * @param thruput the new thruput value to set for the line
     * @param clientId the client that sent the request to set the target thruput
     * @param lineName the name of the extrusion line to set the thruput for
     * @param cacheTag the tag of the response to the change
     *
     * @return if the target thruput was set
     */
    boolean setTargetThruput(RemoteClientId clientId, String lineName, double thruput, String cacheTag)
    {
        if (cantChangeLine(clientId)) return false;

        ExtrusionLine line = findLine(lineName);
        if (line == null) return false;

        DNSLine dline = new DNSLine(this, line);

        boolean standardProcessing = dline.setTargetThruput(thruput, cacheTag);
        if (standardProcessing) {       // update the thruput target for the line
            // The cast truncates toward zero, so a thruput of 123.9 is stored as 123.
            line.setTargetThruput((long)thruput);
        }

        return standardProcessing;
    }

    /**
     * Gets the target yield for the extrusion line.
     *
     * @param lineName the name of the extrusion line for getting its yield value
     *
     * @return the target yield for the specified extrusion line
     */
    double getTargetYield(String lineName)
    {
        ExtrusionLine line = findLine(lineName);
        if (line != null) return line.getTargetYield();

        return 0;
    }

    //-----------------------------------------------------------------------------------------------

    /**
     * Returns the spec gravs for the specified device in the specified line.
     *
     * @param name the name of the line for getting the spec gravs from
     * @param id the device id for getting the spec gravs for
     *
     * @return the spec gravs in an array or null if the line does not exist
     */
    int[] getSpecGravs(String name, short id)
    {
        ExtrusionLine line = findLine(name);
        if (line != null) return line.getSpecGravs(id);

        // null, not an empty array, marks an unknown line.
        return null;
    }

    /**
     * Sets the spec gravs for the specified device in the specified line.
     *
     * @param name the line name to find the device for updating the spec gravs
     * @param id the device id of the SB to set the spec gravs for
     * @param sgValues an array of spec gravs
     */
    void setSpecGravs(String name, short id, int[] sgValues)
    {
        ExtrusionLine line = findLine(name);
        if (line != null) line.setSpecGravs(id, sgValues);
    }

    //-----------------------------------------------------------------------------------------------

    boolean setYield(RemoteClientId clientId, String lineName, short id, long ylValue, String cacheTag)
    {
        // set the yield value for the line
        ExtrusionLine line = findLine(lineName);
        if (line != null) {
            // The yield is stored on the line before it is sent and stays stored even if the send
            // fails. No cantChangeLine check is made here.
            line.setTargetYield(ylValue);
            // The result is the SB server's answer for the single device id, not for the whole
            // line.
            return sbServer.setYield(clientId, id, ylValue, cacheTag);
        }

        return false;
    }

    boolean setTargetYield(RemoteClientId clientId, String lineName, double ylValue, String cacheTag)
    {
        if (cantChangeLine(clientId)) return false;

        ExtrusionLine line = findLine(lineName);
        if (line == null) return false;

        // The target yield is stored before the lock check, so the line holds the new value even
        // when DNSLine later reports false.
        line.setTargetYield(ylValue);

        boolean standardProcessing = true;
        // When the line is locked, rule 2 is saved and cleared (unless the line mode is YIELD_D)
        // only while DNSLine sends the yield, then restored. The restore must follow the send in
        // the same mode test, or the line keeps rule 0. An unlocked line only stores the yield and
        // reports true.
        if (line.isLocked()) {
            // clear rule 2 while the yield is sent, unless the line is in yield mode
            int rule = line.getRule(2);
            if (line.getLineMode() != XCMode.YIELD_D) {
                line.setRule(2, 0);
            }
            DNSLine dline = new DNSLine(this, line);
            standardProcessing = dline.setTargetYield(ylValue, cacheTag);
            if (line.getLineMode() != XCMode.YIELD_D) {
                line.setRule(2, rule);
            }
        }

        return standardProcessing;
    }

    //-----------------------------------------------------------------------------------------------
    //-----------------------------------------------------------------------------------------------

    /** Handles a database action related to an extrusion line or sb. */
    private void databaseActionPerformed(DatabaseAction action)
    {
        int dbCode = action.getDatabaseCode();

        if (dbCode == 7) {
            if (action.getMethod().isUpdate()) {
                SetupKey key = (SetupKey) action.getKey();
                SetupData data = (SetupData) action.getData();

                long id = key.getId();
                // These setup ids must match the ones read in initOptions, or a live change and a
                // restart will disagree. Only update methods on setup records are acted on.
                if (id == 46L) {
                    gaugeControl = data.getB();
                }
                else if (id == 48L) {
                    trimControl = data.getB();
                }
                else if (id == 51L) {
                    // This goes through lineHistoryUpdate so the history server is started or
                    // stopped, not just flagged.
                    lineHistoryUpdate(data.getB());
                }
                else if (id == 52L) {
                    sheetControl = data.getB();
                }
            }
        }
        else if (dbCode == 3) {
            LineKey lKey = (LineKey) action.getKey();
            LineData lData = (LineData) action.getData();
            String lKeyNameTrimmed = lKey.getName().trim();

            switch (action.getMethod()) {
                case ADD:
                    // ADD does not check for an existing line of the same name. findLine and
                    // UPDATE then use the first match in the list.
                    createLine( lKey, lData );
                    break;

                case DELETE:
                    // This removes every line whose trimmed name matches, using the same trimming
                    // rule as findLine.
                    lines.removeIf(line -> line.getName().trim().equals(lKeyNameTrimmed));
                    break;

                case UPDATE:
                case WRITE:
                    Optional<ExtrusionLine> result = lines.stream().filter(line -> line.getName().trim().equals(lKeyNameTrimmed)).findFirst();
                    if (result.isPresent()) {
                        ExtrusionLine line = result.get();
                        if (line.databaseActionPerformed(action) == 0) {
                            // The state is posted only when the line's handler returns 0. The same
                            // code 99999 ACTION is posted for the all-device case below.
                            dataServer.postDatabaseAction(new DatabaseAction(99999, DatabaseMethod.ACTION, new ActionKey(), new ExtrusionLineData(line.getState())));
                        }
                    }
                    else createLine(lKey, lData);
                    break;
            }

            // Every line action, including DELETE, is passed on after the in-memory list has been
            // changed.
            if (lineHistoryServer != null) {
                lineHistoryServer.databaseAction(action.getMethod(), lKey, lData);
            }
        }
        else if (dbCode == 0 || dbCode == Database.SHADOWBLENDER) {    // an action to all devices was performed
            for (ExtrusionLine line : lines) {
                if (line.databaseActionPerformed(action) == 0) {
                    dataServer.postDatabaseAction(new DatabaseAction(99999, DatabaseMethod.ACTION, new ActionKey(), new ExtrusionLineData(line.getState())));
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------------------
    //-----------------------------------------------------------------------------------------------

    /**
     * Locks the specified layer (or primary) in the extrusion line. The layer can not be changed if it is locked.
     *
     * @param lineName the name of the extrusion line for locking the layer in
     * @param layerId the device id of the layer to lock from changes
     *
     * @return false if the client does not have the privilege to lock the layer, otherwise true
     */
    boolean lockLayer(RemoteClientId clientId, String lineName, short layerId, String downloadId)
    {
        // lockLayer returns true even when no line has that name. Only a missing privilege gives
        // false.
        if (!securityServer.hasPrivilege(clientId, 11L)) return false;

        ExtrusionLine line = findLine(lineName);
        if (line != null) line.lockDevice(layerId, downloadId);

        return true;
    }

    /**
     * Unlocks the specified layer (or primary) in the extrusion line.
     *
     * @param lineName the name of the extrusion line for unlocking the layer in
     * @param layerId the device id of the layer to unlock
     *
     * @return false if the client does not have the privilege to unlock the layer, otherwise true
     */
    boolean unlockLayer(RemoteClientId clientId, String lineName, short layerId, String downloadId)
    {
        // As with lockLayer, an unknown line name still returns true.
        if (!securityServer.hasPrivilege(clientId, 11L)) return false;

        ExtrusionLine line = findLine(lineName);
        if (line != null) line.unlockDevice(layerId, downloadId);

        return true;
    }

    //-----------------------------------------------------------------------------------------------

    // let the line handle the setting of the data
    void setTrimValues(String lineName, double trimPercent, int trimPrimaryId)
    {
        ExtrusionLine line = findLine(lineName);
        if (line != null) line.setTrimValues(trimPercent, trimPrimaryId);
    }

    double getTrimPercent(String lineName)
    {
        ExtrusionLine line = findLine(lineName);
        if (line != null) return line.getTrimPercent();

        return 0;
    }

    int getTrimPrimaryId(String lineName)
    {
        ExtrusionLine line = findLine(lineName);
        if (line != null) return line.getTrimPrimaryId();

        // An unknown line yields -1 rather than 0.
        return -1;
    }

    //-----------------------------------------------------------------------------------------------
    //-----------------------------------------------------------------------------------------------

    boolean isLineLocked(String lineName)
    {
        ExtrusionLine line = findLine(lineName);
        return line != null && line.isLocked();
    }

    //-----------------------------------------------------------------------------------------------
    //-----------------------------------------------------------------------------------------------

    /**
     * Gets the gauge width for the extrusion line.
     *
     * @param lineName the name of the extrusion line for getting its gauge width value
     *
     * @return the gauge width for the specified extrusion line
     */
    float getLineGaugeWidth(String lineName)
    {
        ExtrusionLine line = findLine(lineName);
        if (line != null) return line.getGaugeWidth();

        return 0;
    }

    float getLineTargetGauge(String lineName)
    {
        ExtrusionLine line = findLine(lineName);
        if (line != null) return line.getTargetGauge();

        return 0;
    }

    float getLineSheetWidth(String lineName)
    {
        ExtrusionLine line = findLine(lineName);
        if (line != null) return line.getSheetWidth();

        return 0;
    }

    //-----------------------------------------------------------------------------------------------
    //-----------------------------------------------------------------------------------------------

    /**
     * Gets the next or first record from the line history session.
     *
     * @param first if true then return the first record in the session, otherwise return the next record from the last one sent
     *
     * @return the next line history record requested or null if there is no line history server
     */
    LineHistoryRecord getLineHistoryRecord(boolean first)
    {
        // Passing true restarts from the first record in the session. With no history server the
        // result is null.
        if (lineHistoryServer != null) return lineHistoryServer.nextRecord(first);
        else return null;
    }

    /**
     * Queries the line history database for records that match the time period specified.
     *
     * @param begin the time for when to start the query
     * @param end the time for when to end the query
     * @param limit the maximum number of records to retrieve
     *
     * @return a List of LineHistoryRecord records or null if the Line History DB is not enabled
     */
    List<LineHistoryRecord> queryLineHistory(long begin, long end, int limit)
    {
        // null means line history is off, as opposed to a query that simply found no records.
        if (lineHistoryServer != null) return lineHistoryServer.query(begin, end, limit);
        else return null;
    }

    //-----------------------------------------------------------------------------------------------
    //-----------------------------------------------------------------------------------------------

    boolean sendLayerOffsets(RemoteClientId clientId, String lineName, short[] ids, int[] offsets, String[] downloadIds)
    {
        // Mismatched id and offset counts are rejected before the line is looked up.
        if (ids.length != offsets.length) return false;

        ExtrusionLine line = findLine(lineName);

        // An unknown line gives false, as does a false result from the line's own send.
        return line != null && line.sendLayerOffsets(clientId, ids, offsets, downloadIds);
    }
}
