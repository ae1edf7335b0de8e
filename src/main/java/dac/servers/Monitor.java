package dac.servers;

import com.peldalin.gg.common.DeviceState;
import com.peldalin.gg.common.MaterialType;
import com.peldalin.mlan.Mlan;

import dac.G2Constants;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.ChipVersion;
import dac.data.Database;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.GeneralMaterialData;
import dac.data.GeneralMaterialKey;
import dac.data.InventoryData;
import dac.data.InventoryKey;
import dac.data.MaterialUsageData;
import dac.data.MaterialUsageKey;
import dac.data.ResponseData;
import dac.data.ResponseKey;
import dac.data.RetrievalTimeData;
import dac.data.RetrievalTimeKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.ShadowBlender;
import dac.data.VersionInfo;
import dac.data.WSBRecipeData;
import dac.data.WSBRecipeKey;
import dac.remote.RemoteClientId;
import dac.remote.SessionId;
import dac.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * One of the daemons of G2.
 */
public class Monitor extends Thread implements DatabaseActionListener {
    
    private final DataServer dataServer;
    private final RemoteClientId clientId;
    private final SBServer sbServer;
    
    /**
     * eod is in minutes after midnight. The other three are epoch milliseconds, and 0 in
     * endOfDayTime or nextRetrievalTime forces getNextLogTime to recompute it.
     */
    private long eod, endOfDayTime, nextLogTime, nextRetrievalTime;
    private final ArrayList<RetrievalTimeListener> listeners;
    
    private final ArrayList<DBActionItem> dbActionQueue;
    
    /**
     * Per blender id, TRUE while that blender's work order tag (here) or operator tag (next line)
     * was last set from blender data. A remote set removes the entry.
     */
    private final HashMap<Short,Boolean> workOrderTagFromBlender = new HashMap<>();
    private final HashMap<Short,Boolean> operatorTagFromBlender = new HashMap<>();
    
    /**
     * A tag change waiting for the response carrying downloadId. It is applied by
     * databaseActionPerformed only on result 0.
     */
    private class DBActionItem {
        private final String downloadId;
        private final short id, tagType;
        private final String tagValue;
        
        DBActionItem(String downloadId, short id, short tagType, String tagValue) {
            this.downloadId = downloadId;
            this.id = id;
            this.tagType = tagType;
            this.tagValue = tagValue;
        }
    }
    
    
    /***************************************************************************
     * Constructs an instance, which will then be started in its own thread.
     */
    Monitor(DataServer dataServer, RemoteClientId clientId, SBServer sbServer) {
        super("G2Monitor");
        this.dataServer = dataServer;
        this.clientId = clientId;
        this.sbServer = sbServer;
        this.listeners = new ArrayList<>();
        this.dbActionQueue = new ArrayList<>();
        SetupKey skey = new SetupKey(5);
        SetupData sdata = new SetupData();
        // If the record can't be read, eod stays 0, which run matches at minute 0 (midnight).
        if (dataServer.processRequest(clientId, 7,
                                        DatabaseMethod.GET, skey, sdata, false) != 0)
            G2Server.err.println("(Monitor:Monitor) Error getting END OF DAY record");
        else
            this.eod = sdata.getL();
        dataServer.addDatabaseActionListener(this);
    }
    
    /**
     * Adds a listener for the periodic data retrieval event.
     */
    void addRetrievalTimeListener(RetrievalTimeListener l) {
        synchronized (listeners) { listeners.add(l); }
    }
    
    /**
     * Removes a listener for the periodic data retrieval event.
     */
    void removeRetrievalTimeListener(RetrievalTimeListener l) {
        synchronized (listeners) { listeners.remove(l); }
    }
    
    /***************************************************************************
     * Internal helper method.
     */
    private void adjustLogTagTime(short id, long now) {
        // Used for blenders offline at log time. No totals are read from the blender here, so only
        // recipe tag 1 moves its log time to now, and log tag totals are left unchanged.
        BlenderKey    key = new BlenderKey(id); //key,
        BlenderData data1 = new BlenderData();  //old data,
        BlenderKey    key2 = new BlenderKey(id); //new key,
        BlenderData data2 = new BlenderData();  //new data
        
        //get the blender data to be updated
        if (dataServer.clientRequest(clientId, 0,
        DatabaseMethod.GET, key2, data2, false) != 0) {
            G2Server.err.println("(Monitor:adjustLogTagTime): error with GET BLENDER data");
            return;
        }
        key.copyFrom(key2);
        data1.copyFrom(data2);
        //move the recipe log tag time to now
        data2.setLogTagTime(now, 1);
        // End of day pass. The day tag branch below also runs when a retrieval time coincides with
        // end of day.
        if (nextLogTime == endOfDayTime) {
            String str = (new Date(now)).toString();
            //the form of an end of day tag is like this  "Sat Mar 20 2004"
            data2.setChangeTag(7, str.substring(0, 10) + str.substring(23, 28), now);
            // Totals are restored from the copy taken before setChangeTag, so an offline blender's
            // day and end-of-day totals carry over.
            for (int i = 0; i < 12; ++i) {
                data2.setChangeTagTotal(data1.getChangeTagTotal(7, i),7, i);
                data2.setLogTagTotal(data1.getLogTagTotal(7, i),7, i);
            }
        }
        if (nextLogTime != endOfDayTime || nextRetrievalTime == endOfDayTime) {
            String str = (new Date(now)).toString();
            //the form of a day tag is like this  "17:00"
            data2.setChangeTag(6,str.substring(11, 16), now);
            
            for (int i = 0; i < 12; ++i) {
                data2.setChangeTagTotal(data1.getChangeTagTotal(6, i),6, i);
                data2.setLogTagTotal(data1.getLogTagTotal(6, i),6, i);
            }
        }
        //write the new blender data
        if (dataServer.clientRequest(clientId, 0,
        DatabaseMethod.WRITE, key2, data2, true) != 0)
            G2Server.err.println("(Monitor:adjustLogTagTime): error with WRITE BLENDER data");
    }
    
    
    /***************************************************************************
     * Checks the database record of an online blender for its end of day tag.
     * If that tag is set and has not changed in the past 24 hours, all tags
     * are logged with the current totals.
     * @param now The current system time.
     * @param i The number of the blender to check and act upon.
     */
    final void checkBlenderDailyTags(long now, int i) {
        BlenderKey    bk = new BlenderKey((short) i);
        BlenderData bd = new BlenderData();
        
        //don't handle blenders that aren't online
        if (sbServer.getState(i) != DeviceState.ON_LINE)
            return;
        //get the current blender record
        if (dataServer.clientRequest(clientId, 0,
        DatabaseMethod.GET, bk, bd, false) != 0) {
            G2Server.err.println("(Monitor:checkBlenderDailyTags): error with GET BLENDER data");
            return;
        }
        // 86,400,000 ms is 24 hours. The end of day tag must be non-blank and unchanged for longer
        // than that.
        if (bd.getTagValue(7) != null &&
                !bd.getTagValue(7).trim().equals("") &&
                now - bd.getChangeTagTime(7) > G2Constants.ONE_DAY) {
            //if the end of day tag is set and has not been used yet in a day, set totals
            long[] totals = new long[12];
            if (!sbServer.getTotals((short) i, totals)) {
                G2Server.err.println("(Monitor:setRecipeTag): Failed to " +
                "get current totals for machine " + i + ", abort logging for this machine.");
                return;
            }
            setAllTag((short) i, now, totals);
        }
    }
    
    /**
     * Checks if it's time to log the totals.  If so, the tags of every online
     * blender are logged with its current totals, the log tag times of offline
     * blenders are adjusted, and the next log time is computed.
     **/
    private void checkTime() {
        if (System.currentTimeMillis() >= nextLogTime) {
            String nltime = (new Date(nextLogTime)).toString();
            G2Server.out.println(getMsg("Logging totals for preset log time") + ": " +
                    nltime.substring(4, 16) + nltime.substring(23, 28));
            // Only blender ids 1..255 are polled. States other than ON_LINE and OFF_LINE are
            // skipped.
            for (short i = 1; i < 256; ++i) {
                if (sbServer.getState(i) == DeviceState.ON_LINE) {
                    long[] totals = new long[12];
                    if (!sbServer.getTotals(i, totals)) {
                        G2Server.err.println("(Monitor:setRecipeTag): Failed to " +
                        "get current totals for machine " + i + ", abort logging for this machine.");
                        continue;
                    }
                    setAllTag(i, nextLogTime, totals);
                } else if (sbServer.getState(i) == DeviceState.OFF_LINE)
                    adjustLogTagTime(i, nextLogTime);
            }
            // nextLogTime advances only after every blender has been logged against the old value,
            // because setAllTag and adjustLogTagTime compare nextLogTime with endOfDayTime to
            // decide which of tags 6 and 7 roll over.
            nextLogTime = getNextLogTime();
            G2Server.out.println(getMsg("Next preset log time is at") + " " + (new Date(nextLogTime)));
            //run the AIMS server update
            new Thread(MlanDac.get().getAIMSServer()).start();
        }
    }
    
    /***************************************************************************
     * Internal method for processing action events.
     */
    @Override
    public void dbAction(DatabaseActionEvent e) {
        databaseActionPerformed(e.getDatabaseAction());
    }
    
    private void databaseActionPerformed(DatabaseAction action) {
        // Actions from this monitor's own clientId are ignored, so its own blender and usage
        // writes don't trigger it again.
        if (action != null && !action.getClientId().equals(clientId)) {
            int code = action.getDatabaseCode();
            // Code 6 is the retrieval time table read in getNextLogTime. Any change to it forces a
            // recompute of the log time.
            if (code == 6) {
                switch (action.getMethod()) {
                    case ADD:
                    case DELETE:
                    case UPDATE:
                    case WRITE:
                    // 0 is always <= now, so getNextLogTime rereads the retrieval table. The fall
                    // through into the empty default needs no break.
                    nextRetrievalTime = 0;
                    long time = getNextLogTime();
                    if (time != nextLogTime) {
                        nextLogTime = time;
                        G2Server.out.println(getMsg("Next preset log time has been changed to") + " " +
                                (new Date(nextLogTime)));
                    }
                    default:
                }
                // Wakes run from its sleep, so it sleeps again toward the new nextLogTime.
                interrupt();
            } else if (code == 7) {
                // Setup record 5 of code 7 is the end of day record read in the constructor.
                // Setting endOfDayTime to 0 makes getNextLogTime reload it.
                if (((SetupKey) action.getKey()).getId() == 5) {
                    eod = ((SetupData) action.getData()).getL();
                    endOfDayTime = 0;
                    long time = getNextLogTime();
                    if (time != nextLogTime) {
                        nextLogTime = time;
                        G2Server.out.println(getMsg("Next preset log time has been changed to") + " " +
                                (new Date(nextLogTime)));
                    }
                }
                interrupt();
            } else if (code == Database.SHADOWBLENDER) {
                // Updated fields are handled in order. Field 21 is the last case and needs no
                // break.
                ShadowBlender b = (ShadowBlender) action.getData();
                int count = b.getUpdatedFieldCount();
                for (int i = 0; i < count; ++i) {
                    switch (b.getUpdatedField(i)) {
                        case 17:
                            syncWorkOrderFromBlender(b);
                        break;
                        case 16:
                            syncOperatorFromBlender(b);
                        break;
                        case 21:
                            autoDownloadRecipe(b);
                    }
                }
            } else if (code == Database.RESPONSE) {
                ResponseKey k = (ResponseKey) action.getKey();
                ResponseData d = (ResponseData) action.getData();
                // Every queued item for this downloadId is removed, but its tag is applied only
                // when the result is 0. i advances only when nothing was removed, because remove
                // shifts later items down.
                synchronized (dbActionQueue) {
                    for (int i = 0; i < dbActionQueue.size();) {
                        DBActionItem item = dbActionQueue.get(i);
                        if (k.getId().equals(item.downloadId)) {
                            if (d.getResult() == 0)
                                setTag(item.id, item.tagType, item.tagValue,
                                        System.currentTimeMillis());
                            dbActionQueue.remove(i);
                        } else {
                            ++i;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Auto downloads a recipe to a blender.
     */
    private void autoDownloadRecipe(ShadowBlender b) {
        int recipeNum = b.getRequestedRecipeNumber();
        
        // Numbers below 100 or above 65535 are ignored: nothing is sent and no tag changes.
        if (recipeNum < 100 || recipeNum > 65535)
            return;  //don't attempt to handle invalid recipe numbers
        short id = b.getId();
        VersionInfo vi = sbServer.getVersion(id);
        G2Server.out.println("[Monitor] ID #" + id +
                ": requesting recipe " + recipeNum);
        boolean recipeFound = false;
        SessionId s = dataServer.openSession(clientId,
                8);
        WSBRecipeKey    key = new WSBRecipeKey();
        WSBRecipeData data = new WSBRecipeData();
        int rc = dataServer.processRequest(s, 8,
                DatabaseMethod.FIRST, key, data, false);
        // Linear scan by recipe number. key carries the recipe name used for the tag.
        while (rc == 0) {
            if (recipeNum != data.getNum()) {
                rc = dataServer.processRequest(s, 8,
                        DatabaseMethod.NEXT, key, data, false);
                continue;
            }
            MaterialType types[] = new MaterialType[12];
            short settings[] = new short[12];
            int xtSettings[] = new int[12];
            // Hoppers with a blank material code are sent as OFF with zero settings.
            Arrays.fill(types, MaterialType.OFF);
            for (int i = 0; i < 12; ++i) {
                if (data.getMatCode(i).trim().length() > 0) {
                    types[i] = data.getMatType(i);
                    settings[i] = data.getMatSet(i);
                    xtSettings[i] = data.getXTSet(i);
                }
            }
            boolean success;
            // Blender versions for which command 68 is implemented get the extended recipe with xt
            // settings. Others get the plain one.
            if (!ChipVersion.isCommandImplemented(Mlan.SET_PARAMETER,
                    vi.version))
                success = sbServer.sendRecipe(clientId, id, types, settings,
                        recipeNum, "");
            else                
                success = sbServer.sendRecipeEx(clientId, id, types, settings,
                        xtSettings, recipeNum, "");
            if (success) {
                String message = String.format(
                        "[Monitor] Sending recipe '%s' (#%d) to ID #%d.",
                            key.getName().trim(), data.getNum(), id);
                G2Server.out.println(message);
                setRecipeTag(id, key.getName(), System.currentTimeMillis());
                recipeFound = true;
            }
            // Only the first record with the number is used. If sending it failed, recipeFound
            // stays false, and the previous recipe is sent back below.
            break;
        }
        dataServer.closeSession(s);
        if (!recipeFound) {
            String message = String.format(
                    "[Monitor] Recipe #%d not found!",
                    recipeNum);
            G2Server.out.println(message);
            //Send the previous recipe
            // Don't change the tag! 
            MaterialType types[] = new MaterialType[12];
            short settings[] = new short[12];
            int xtSettings[] = new int[12];
            for (int i = 0; i < 12; ++i) {
                types[i] = b.getHopperType(i);
                settings[i] = b.getHopperSetting(i);
                // xt settings are read at i+1, while type and setting use i.
                xtSettings[i] = b.getXtSetting(i+1);
            }
            // The blender's current recipe number goes with its old settings. setRecipeTag is not
            // called, so the tags keep the current recipe.
            recipeNum = b.getRecipeNum();
            if (!ChipVersion.isCommandImplemented(Mlan.SET_PARAMETER,
                    vi.version))
                sbServer.sendRecipe(clientId, id, types, settings,
                        recipeNum, "");
            else
                sbServer.sendRecipeEx(clientId, id, types, settings,
                        xtSettings, recipeNum, "");
        }
    }
    
    /***************************************************************************
     * This gets the unix time the log data is to be made for next uploading to
     * the DAC database.
     * It's automatically changed any time a shift database type is changed
     * by a remote, or an EOD setup database instance.
     * @return A timestamp in unix milliseconds.
     */
    private long getNextLogTime() {
        /*
         *  get a unix time for 00:00 on current calendar day in milliseconds
         *  by subtracting milliseconds since calendar.gettimeinmillis stamp
         */
        Calendar    calendar = Calendar.getInstance();
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        int min = hours*60 + minutes;
        long now = calendar.getTimeInMillis();
        // Midnight today is now minus the time elapsed since it. At 09:30:15.250 that is
        // ((9*60+30)*60+15)*1000+250 = 34,215,250 ms.
        long midnight = now - ((((((hours*60) + minutes)*60) +
                calendar.get(Calendar.SECOND))*1000) +
                calendar.get(Calendar.MILLISECOND));
        long nextdaymidnight = midnight + G2Constants.ONE_DAY;
        
        //initialize the endOfDayTime
        if (now >= endOfDayTime) {
            SetupKey skey = new SetupKey(5);
            SetupData sdata = new SetupData();
            if (dataServer.processRequest(clientId, 7,
                    DatabaseMethod.GET, skey, sdata, false) != 0) {
                // Without the end of day record, the next midnight serves as end of day.
                endOfDayTime = nextdaymidnight;
            } else {
                //next eod time is midnight plus the end of day offset, a day later if already passed
                long val = sdata.getL();
                long offset = val * 60L * 1000L;
                if (now < midnight + offset) {
                    endOfDayTime = midnight + offset;
                } else {
                    endOfDayTime = nextdaymidnight + offset;
                }
            }
        }
        
        //initialize the nextRetrievalTime
        if (now >= nextRetrievalTime) {
            // HOUR_OF_DAY*60+MINUTE always lies in 0..1439, so this only guards the key range.
            if (min >= 0 && min <= 1439) {
                RetrievalTimeKey    rk = new RetrievalTimeKey((short) min);
                RetrievalTimeData rd = new RetrievalTimeData();
                // GET_NEXT from the current minute of day finds the next retrieval entry. When
                // none follows, the first entry of the table is used, and the check below places
                // it tomorrow.
                int rc = dataServer.processRequest(clientId, 6,
                        DatabaseMethod.GET_NEXT, rk, rd, false);
                if (rc == 1)    //reached end; wrap to start
                    rc = dataServer.processRequest(clientId, 6,
                            DatabaseMethod.FIRST, rk, rd, false);
                // With no retrieval entry at all, the next midnight is used, so a log time always
                // exists.
                if (rc != 0) {
                    nextRetrievalTime = nextdaymidnight;
                } else if (now >= midnight + rk.getTime() * 60 * 1000) {
                    //retrieval time already passed today; use it tomorrow
                    nextRetrievalTime = nextdaymidnight + rk.getTime() * 60 * 1000;
                } else {
                    nextRetrievalTime = midnight + rk.getTime() * 60 * 1000;
                }
            } else {
                nextRetrievalTime = nextdaymidnight;
            }
        }
        //the log time is the minimum of the next retrievalTime and end of day time
        return (nextRetrievalTime <= endOfDayTime) ?
            nextRetrievalTime : endOfDayTime;
    }
    
    /***************************************************************************
     * Sets a tag on request of a remote client.
     */
    synchronized boolean setTag(RemoteClientId clientId, short id, short i, String s,
            String downloadId) {
        //don't do anything with an offline blender
        if (sbServer.getState(id) != DeviceState.ON_LINE)
            return false;
        //don't let the remote use this method unless privileged to do so
        if (!MlanDac.get().getSecurityServer().hasPrivilege(
                clientId, 8L))
            return false;
        //work order and operator tag values are normalized
        boolean logtag = ((i == 3) || (i == 2));
        // The value queued or applied is already normalized for the work order and operator tags.
        if (logtag) s = Util.normalizeLogTagValue(s);
        
        // With a downloadId, the tag waits in dbActionQueue until the code 380 response with that
        // id arrives. true then means accepted, not applied.
        if (downloadId != null) {
            synchronized (dbActionQueue) {
                dbActionQueue.add(new DBActionItem(downloadId,
                        id, i, s));
            }
        } else {
            setTag(id, i, s, System.currentTimeMillis());
        }
        return true;
    }

    /**
     * Logs the inventory values if we need to sample the inventory levels.
     * @param now
     */
    private void logInventory(long now) {
        //don't log inventory if ten days haven't yet elapsed since the last sample
        SessionId s1 = null, s2 = null;
        try {
            // lastSampleTime ends as the key time of the last type 1 record in iteration order. 0
            // means no sample exists yet.
            long lastSampleTime = 0;
            InventoryKey key = new InventoryKey();
            InventoryData data = new InventoryData();
            s2 = dataServer.openSession(clientId, 16);
            int rc = dataServer.processRequest(s2, 16,
                    DatabaseMethod.FIRST, key, data, false);
            while (rc == 0) {
                if (data.getType() == 1)
                    lastSampleTime = key.getTime();
                rc = dataServer.processRequest(s2, 16,
                        DatabaseMethod.NEXT, key, data, false);
            }
            /*
             *  if the inventory was never sampled
             *  or ten days have elapsed since the last sample
             *  then write an inventory record for every general material
             */
            if (lastSampleTime == 0 || (now - lastSampleTime) >= 10*24*60*60*1000) {
                /* take sample */
                GeneralMaterialKey gmk = new GeneralMaterialKey();
                // Reached when no sample exists or at least 864,000,000 ms (10 days) have passed.
                // That int product stays below Integer.MAX_VALUE.
                GeneralMaterialData gmd = new GeneralMaterialData();
                s1 = dataServer.openSession(clientId, 2);
                rc = dataServer.processRequest(s1, 2,
                        DatabaseMethod.FIRST, gmk, gmd, false);
                while (rc == 0) {
                    key.setMatCode(gmk.getCode());
                    // Every material gets the same time now, so one sample is a set of records
                    // sharing one timestamp.
                    key.setTime(now);
                    data.setInventoryLevel(gmd.getQoh());
                    data.setType((short) 1);
                    dataServer.processRequest(clientId, 16,
                            DatabaseMethod.WRITE, key, data, false);
                    rc = dataServer.processRequest(s1, 2,
                            DatabaseMethod.GET_NEXT, gmk, gmd, false);
                }
            }
        } finally {
            // Both sessions are closed even when a request throws.
            dataServer.closeSession(s1);
            dataServer.closeSession(s2);
        }
    }
    
    private volatile boolean stopped;

    /**
     * Stops the thread. A plain interrupt only wakes it early to recheck the log time.
     */
    void shutdown() {
        stopped = true;
        interrupt();
    }

    /***************************************************************************
     * Runs the thread: logs the tags at every preset log time, samples the
     * inventory at end of day and notifies the retrieval time listeners.
     */
    @Override
    public void run() {
        G2Server.debug.println("[" + Thread.currentThread().getName() + "] Thread Start.");
        ThreadMonitor tm = MlanDac.getThreadMonitor();
        tm.addThread(new ThreadInfo(1001));
        Calendar    calendar = Calendar.getInstance();
        // nextLogTime must be set before the loop, because checkTime compares the clock against
        // it.
        nextLogTime = getNextLogTime();
        G2Server.out.println(getMsg("Next preset log time is at") + " " +
                (new Date(nextLogTime)));
        while (!stopped) {
            try {
                tm.checkIn();
                checkTime(); //logs blender tags
                // The 5000 ms margin makes the clock be past nextLogTime on waking, so the next
                // checkTime logs it. The code below still sees the log time just slept toward,
                // because checkTime has not advanced it yet.
                sleep(nextLogTime - System.currentTimeMillis() + 5000);
                //the Retrieval Event flag is true if we need to retrieve (log) inventory data
                RetrievalTimeEvent e = new RetrievalTimeEvent(this, nextLogTime);
                calendar.setTimeInMillis(nextLogTime); //get the time we are expected to log the data
                // This is the minute of day of that log time. When it equals eod (minutes after
                // midnight), the pass is the end of day one: the flag is set and inventory is
                // sampled.
                int min = calendar.get(Calendar.HOUR_OF_DAY)*60 + calendar.get(Calendar.MINUTE);
                if (min == eod) {
                    e.setFlag(true);
                    logInventory(nextLogTime);
                }
                //now notify any listeners (e.g. communication servers) that it's time to log data
                ArrayList<RetrievalTimeListener> ls;
                synchronized (listeners) { ls = new ArrayList<>(listeners); }
                for (RetrievalTimeListener r : ls) {
                    // Listeners hear of every wake that was not interrupted, whether end of day or
                    // not.
                    r.retrieved(e);
                }
            } catch (InterruptedException iex) {
                /* woken early to recheck the log time */
            }
        }
        tm.remThread();
        G2Server.debug.println("[" + Thread.currentThread().getName() + "] Thread Stop.");
    }

    /**
     * Sets a log or other tag.
     */
    private void setTag(short id, short i, String s, long n) {
        //work order and operator tag values are normalized
        if (i == 3) {
            s = Util.normalizeLogTagValue(s);
            // Dropping the from-blender flag keeps a later zero from the blender from clearing a
            // tag that a remote client set.
            workOrderTagFromBlender.remove(id);
        } else if (i == 2) {
            s = Util.normalizeLogTagValue(s);
            operatorTagFromBlender.remove(id);
        }
        
        // Tag 1 is the recipe tag and goes through setRecipeTag. All others go through
        // setOtherTag.
        if (i == 1)
            setRecipeTag(id, s, n);
        else
            setOtherTag(id, i, s, n);
    }

    /**
     * Gets the given log tag's value for the specified blender.
     */
    private String getLogTagValue(short id, short tagId) {
        BlenderKey key = new BlenderKey(id);
        BlenderData data = new BlenderData();
        if(dataServer.clientRequest(clientId, 0, DatabaseMethod.GET,
                key, data, false) != 0)
            return "";
        return Util.normalizeLogTagValue(data.getTagValue(tagId));
    }

    /**
     * Adds a work order log tag on info from blender. If the work order
     * is blank on blender, clears the last work order tag associated with that
     * blender from this database.
     */
    private void syncWorkOrderFromBlender(ShadowBlender b) {
        short id = b.getId();
        int woNum = b.getWorkOrdNum();
        String lastWorkOrder = getLogTagValue(id, (short) 3);
        // A zero work order clears the tag only when the blender itself set it, as recorded in
        // workOrderTagFromBlender.
        if (woNum == 0) {
            if (Boolean.TRUE.equals(workOrderTagFromBlender.get(id))) {
                setOtherTag(id, (short) 3, "", System.currentTimeMillis());
                workOrderTagFromBlender.remove(id);
            }
        } else {  
            String woStr = Integer.toString(woNum);
            // don't start new scan if tag matches what is already in db
            if (woStr.equals(lastWorkOrder)) return; 
                
            setOtherTag(id, (short) 3, woStr, System.currentTimeMillis());
            workOrderTagFromBlender.put(id, Boolean.TRUE);
        }
    }

    private void syncOperatorFromBlender(ShadowBlender b) {
        short id = b.getId();
        int opNum = b.getOperatorNum();
        String lastOperatorPerson = getLogTagValue(id, (short) 2);
        // A zero operator clears the tag only when the blender itself set it, as recorded in
        // operatorTagFromBlender.
        if (opNum == 0) {
            if (Boolean.TRUE.equals(operatorTagFromBlender.get(id))) {
                setOtherTag(id, (short) 2, "",
                        System.currentTimeMillis());
                operatorTagFromBlender.remove(id);
            }
        } else {
            String opStr = Integer.toString(opNum);
            // don't start new scan if tag matches what is already in db
            if (opStr.equals(lastOperatorPerson)) return;
            setOtherTag(id, (short) 2, opStr,
                    System.currentTimeMillis());
            operatorTagFromBlender.put(id, Boolean.TRUE);
        }
    }
    
    
    
    /***************************************************************************
     * Sets time, total and material usage log for all log tags in the
     * blender data, and updates the end of day and day tags.
     */
    private void setAllTag(short id, long now, long[] t) {
        BlenderKey    key = new BlenderKey(id); //key,
        BlenderData data1 = new BlenderData();  //old data,
        BlenderKey    key2 = new BlenderKey(id); //new key,
        BlenderData data2 = new BlenderData();  //new data
        
        //get the blender data to be updated
        if (dataServer.clientRequest(clientId, 0,
                DatabaseMethod.GET, key2, data2, false) != 0) {
            G2Server.err.println("(Monitor:setAllTag): error with GET BLENDER data");
            return;
        }
        key.copyFrom(key2);
        data1.copyFrom(data2); //data1 are the old BlenderData;
        
        //set all the log tag totals and times to the current ones
        for (int i = 1; i <= 5; ++i) {
            // All five tags get the same totals and time, so each starts its next period here.
            data2.setLogTagTotals(t, i);
            data2.setLogTagTime(now, i);
        }
        if (nextLogTime == endOfDayTime) {
            String str = (new Date(now)).toString();
            //the form of an end of day tag is like this  "Sat Mar 20 2004"
            data2.setChangeTag(7, str.substring(0, 10) + str.substring(23, 28), now);
            // The end of day tag restarts: its change totals are zeroed and its baseline is set to
            // the current totals. The day tag below does the same.
            for (int i = 0; i < 12; ++i)
                data2.setChangeTagTotal(0, 7, i);
            data2.setLogTagTotals(t, 7);
        }
        if (nextLogTime != endOfDayTime || nextRetrievalTime == endOfDayTime) {
            String str = (new Date(now)).toString();
            //the form of a day tag is like this  "17:00" TIME ONLY
            data2.setChangeTag(6, str.substring(11, 16), now);
            for (int i = 0; i < 12; ++i)
                data2.setChangeTagTotal(0, 6, i);
            data2.setLogTagTotals(t, 6);
        }
        //update the change tag totals using new log tag totals minus previous log tag totals
        for (int i = 1; i <= 5; ++i) {
            if (!data1.getTagValue(i).trim().equals("")) {
                //this is a check if the current tag is in use
                for (int j = 0; j < 12; ++j) {//j is a hopper index
                    // Only hoppers with a material code add to change totals. Usage rows below are
                    // still written for every hopper whose total differs.
                    if (data1.hasMatCode(j)) {
                        //compute the change tag total for a tag being cleared or reset
                        long t2 = data2.getLogTagTotal(i, j);
                        long t1 = data1.getLogTagTotal(i, j);
                        if (t2 != t1) { //if these are different
                            // With a baseline of 1500, a current total of 1800 adds 300. A current
                            // total of 200 is taken as a cleared counter and adds 200.
                            if (t2 > t1)    //if it is usage since last log
                                data2.setChangeTagTotal(data1.getChangeTagTotal(i, j) +
                                        t2 - t1, i, j);
                            else {  //else it's a logged tag change or totals were cleared
                                data2.setChangeTagTotal(data1.getChangeTagTotal(i, j) +
                                        t2, i, j);
                                G2Server.err.println("(Monitor.setAllTag) " +
                                id + ": Cleared total: t1=" + t1 + ", t2=" + t2);
                            }
                        }
                    }
                }
            }
        }
        //write the new blender data
        if (dataServer.clientRequest(clientId, 0,
                DatabaseMethod.WRITE, key2, data2, true) != 0) {
            G2Server.err.println("(Monitor:setAllTag): error with WRITE BLENDER data");
            return;
        }
        //create, fill in, and write the material data key and info
        MaterialUsageKey    mukey = new MaterialUsageKey();
        MaterialUsageData muData = new MaterialUsageData();
        MaterialUsageKey    mukey2 = new MaterialUsageKey(); //to see if old data exist
        MaterialUsageData muData2 = new MaterialUsageData(); //for updating old data if present
        //write a materialusage entry for each tag
        for (int i = 1; i <= 5; ++i) {
            //get the old log tag value type
            String str = data1.getTagValue(i);
            if (!str.trim().equals("")) {
                //this is a check if the current tag is in use
                mukey.setStartTime(data1.getLogTagTime(i));
                mukey.setId(id);
                mukey.setTagType((short) i);
                muData.setStopTime(data2.getLogTagTime(i));
                muData.setTagValue(str);
                for (int j = 0; j < 12; ++j) {
                    //compute the new MaterialUsageData for each tag
                    long t2 = data2.getLogTagTotal(i, j);
                    long t1 = data1.getLogTagTotal(i, j);
                    if (t2 != t1) {
                        if (t2 > t1)    //if it is usage since last log
                            muData.setMatUsage(t2 - t1);
                        else    //if it's a cleared tag
                            muData.setMatUsage(t2);
                        //an entry is created even if no mat code is present
                        if (data1.hasMatCode(j))
                            mukey.setMatCode(data1.getMatCode(j));
                        else
                            mukey.setMatCode("HOpper " + j);
                        //see if an old row exists
                        mukey2.copyFrom(mukey);
                        // An existing row with the same key gets its usage added, so repeated logs
                        // in one period accumulate instead of overwriting.
                        if (dataServer.processRequest(clientId, 5,
                                DatabaseMethod.GET, mukey2, muData2, false) == 0) {
                            //matusage of the existing old row is added
                            muData.setMatUsage(muData.getMatUsage() + muData2.getMatUsage());
                        }
                        //write the material usage data
                        if (dataServer.processRequest(clientId, 5,
                                DatabaseMethod.WRITE, mukey, muData, true) != 0) {
                            G2Server.err.println("(Monitor:setAllTag): error with WRITE MATERIAL_USAGE data");
                            return;
                        }
                    }
                }
            }
        }
    }
    
    /***************************************************************************
     * Like setAllTag, but the usage is computed from the totals t1, while
     * t2 are stored as the new log tag totals.
     */
    final void logAllTag(short id, long now, long[] t1, long[] t2) {
         // t1 drives the usage and change totals against the old baseline, while t2 is stored as
         // the new baseline, so the next period is measured from t2.
         BlenderKey    key = new BlenderKey(id); //key,
         BlenderData data1 = new BlenderData();  //old data,
         BlenderKey    key2 = new BlenderKey(id); //new key,
         BlenderData data2 = new BlenderData();  //new data
         
         //get the blender data to be updated
         if (dataServer.clientRequest(clientId, 0,
                 DatabaseMethod.GET, key2, data2, false) != 0) {
             G2Server.err.println("(Monitor:logAllTag): error with GET BLENDER data");
             return;
         }
         key.copyFrom(key2);
         data1.copyFrom(data2); //data1 are the old BlenderData;
         
         //set all the log tag totals and times to the given ones
         for (int i = 1; i <= 5; ++i) {
             data2.setLogTagTotals(t2, i);
             data2.setLogTagTime(now, i);
         }
         if (nextLogTime == endOfDayTime) {
             String str = (new Date(now)).toString();
             //the form of an end of day tag is like this  "Sat Mar 20 2004"
             data2.setChangeTag(7, str.substring(0, 10) + str.substring(23, 28), now);
             for (int i = 0; i < 12; ++i)
                 data2.setChangeTagTotal(0, 7, i);
             data2.setLogTagTotals(t2, 7);
         }
         if (nextLogTime != endOfDayTime || nextRetrievalTime == endOfDayTime) {
             String str = (new Date(now)).toString();
             //the form of a day tag is like this  "17:00" TIME ONLY
             data2.setChangeTag(6, str.substring(11, 16), now);
             for (int i = 0; i < 12; ++i)
                 data2.setChangeTagTotal(0, 6, i);
             data2.setLogTagTotals(t2, 6);
         }
         //update the change tag totals using current totals minus previous log tag totals
         for (int i = 1; i <= 5; ++i) {
             if (!data1.getTagValue(i).trim().equals("")) {
                 //this is a check if the current tag is in use
                 for (int j = 0; j < 12; ++j) {//j is a hopper index
                     if (data1.hasMatCode(j)) {
                         //compute the change tag total for a tag being cleared or reset
                         long t3 = t1[j];
                         long t4 = data1.getLogTagTotal(i, j);
                         if (t3 != t4) { //if these are different
                             if (t3 > t4)    //if it is usage since last log
                                 data2.setChangeTagTotal(data1.getChangeTagTotal(i, j) +
                                         t3 - t4, i, j);
                             else {  //else it's a logged tag change or totals were cleared
                                 data2.setChangeTagTotal(data1.getChangeTagTotal(i, j) +
                                         t3, i, j);
                                 G2Server.err.println("(Monitor.logAllTag) " +
                                 id + ": Cleared total: t1=" + t4 + ", t2=" + t3);
                             }
                         }
                     }
                 }
             }
         }
         //write the new blender data
         if (dataServer.clientRequest(clientId, 0,
                 DatabaseMethod.WRITE, key2, data2, true) != 0) {
             G2Server.err.println("(Monitor:logAllTag): error with WRITE BLENDER data");
             return;
         }
         //create, fill in, and write the material data key and info
         MaterialUsageKey    mukey = new MaterialUsageKey();
         MaterialUsageData muData = new MaterialUsageData();
         MaterialUsageKey    mukey2 = new MaterialUsageKey(); //to see if old data exist
         MaterialUsageData muData2 = new MaterialUsageData(); //for updating old data if present
         //write a materialusage entry for each tag
         for (int i = 1; i <= 5; ++i) {
             //get the old log tag value type
             String str = data1.getTagValue(i);
             if (!str.trim().equals("")) {
                 //this is a check if the current tag is in use
                 mukey.setStartTime(data1.getLogTagTime(i));
                 mukey.setId(id);
                 mukey.setTagType((short) i);
                 muData.setStopTime(data2.getLogTagTime(i));
                 muData.setTagValue(str);
                 for (int j = 0; j < 12; ++j) {
                     //compute the new MaterialUsageData for each tag
                     long t3 = t1[j];
                     long t4 = data1.getLogTagTotal(i, j);
                     if (t3 > t4)    //if it is usage since last log
                         muData.setMatUsage(t3 - t4);
                     else if (t3 < t4)   //if it's a cleared tag
                         muData.setMatUsage(t3);
                     else    //it's okay to not make a log record if nothing happened
                         continue;
                     //create a materialusage entry for that tag even if no material is associated
                     //with it
                     if (data1.hasMatCode(j))
                         mukey.setMatCode(data1.getMatCode(j));
                     else
                         mukey.setMatCode("HOpper " + j);
                     //see if an old row exists
                     mukey2.copyFrom(mukey);
                     if (dataServer.processRequest(clientId, 5,
                             DatabaseMethod.GET, mukey2, muData2, false) == 0) {
                         //matusage of the existing old row is added
                         muData.setMatUsage(muData.getMatUsage() + muData2.getMatUsage());
                     }
                     //write the material usage data
                     if (dataServer.processRequest(clientId, 5,
                             DatabaseMethod.WRITE, mukey, muData, true) != 0) {
                         G2Server.err.println("(Monitor:logAllTag): error with WRITE MATERIAL_USAGE data");
                         return;
                     }
                 }
             }
         }
     }
    
    /***************************************************************************
     * Same as setAllTag, except that only one tag, i, is affected.
     * @param id Blender number
     * @param now The time to use for the setting.
     * @param i The tag number to set.
     */
    final void setATag(short id, long now, short i) {
        long[] t = new long[12];
        
        if (!sbServer.getTotals(id, t)) {
            G2Server.err.println("(Monitor:setATag): Failed to " +
                    "get current totals for machine " + id + ", abort logging for this machine.");
            return;
        }
        BlenderKey    bk = new BlenderKey(id);
        BlenderData bd = new BlenderData();
        
        if (dataServer.clientRequest(clientId, 0,
                DatabaseMethod.GET, bk, bd, false) != 0) {
            G2Server.err.println("(Monitor:setATag): error with GET BLENDER data");
            return;
        }
        // From here bd is updated in place and data2 keeps the old record, the reverse of the
        // roles in setAllTag.
        BlenderKey    key2 = new BlenderKey(id);
        BlenderData data2 = new BlenderData();
        key2.copyFrom(bk);
        data2.copyFrom(bd);
        //For every hopper that has a material, set the change tag, log tag total
        for (int j = 0; j < 12; ++j) {
            if (bd.hasMatCode(j)) {
                long t2 = bd.getLogTagTotal(i, j);
                bd.setChangeTagTotal(bd.getChangeTagTotal(i, j) +
                        t[j] - t2, i, j);
                bd.setLogTagTotal(t[j],i, j);
            }
        }
        // Only tag i starts a new period at now. Other tags keep theirs.
        bd.setLogTagTime(now, i);
        //do it
        if (dataServer.clientRequest(clientId, 0,
                DatabaseMethod.WRITE, bk, bd, true) != 0) {
            G2Server.err.println("(Monitor:setATag): error writing BLENDER record to db.");
            return;
        }
        //get the old log tag value type
        String str = data2.getTagValue(i);
        if (str.trim().equals(""))
            return;
        //create, fill in, and write the material usage data
        MaterialUsageKey    muk = new MaterialUsageKey();
        MaterialUsageData mud = new MaterialUsageData();
        muk.setStartTime(data2.getLogTagTime(i));
        muk.setId(id);
        muk.setTagType(i);
        mud.setStopTime(bd.getLogTagTime(i));
        mud.setTagValue(str);
        MaterialUsageKey    mukold = new MaterialUsageKey();
        MaterialUsageData mudold = new MaterialUsageData();
        for (int j = 0; j < 12; ++j) {
            long t2 = bd.getLogTagTotal(i, j);
            long t1 = data2.getLogTagTotal(i, j);
            // A drop of at least half of 4294967295 is taken as the counter wrapping. Old
            // 4,294,967,000 and new 500 give 4294967296 - 4,294,967,000 + 500 = 796. A smaller
            // drop, such as 1,000,000 to 200, counts as a clear and gives 200.
            if (t2 > t1)    //if it is usage since last log
                mud.setMatUsage(t2 - t1);
            else if (t2 < t1)   //if it's a cleared tag
                if ((2 * (t1 - t2)) >= 4294967295L) {
                    //if it rolled over
                    mud.setMatUsage(4294967296L - t1 + t2);
                } else {    //else it has been cleared
                    mud.setMatUsage(t2);
                }
            else    //it's okay to not make a log record if nothing happened
                continue;
            //create a materialusage entry for that tag and hopper
            if (data2.getMatCode(j).trim().equals(""))
                muk.setMatCode("HOpper " + j);
            else
                muk.setMatCode(data2.getMatCode(j));

            mukold.copyFrom(muk);
            if (dataServer.processRequest(clientId, 5,
                    DatabaseMethod.GET, mukold, mudold, false) == 0) {
                //matusage of the existing old row is added
                mud.setMatUsage(mud.getMatUsage() + mudold.getMatUsage());
            }
            //write it
            if (dataServer.processRequest(clientId, 5,
                    DatabaseMethod.WRITE, muk, mud, true) != 0) {
                G2Server.err.println("(Monitor:setATag): error with WRITE MATERIAL_USAGE data");
            }
        }
    }

    /***************************************************************************
     * Changes the value of the tag and generates a material usage entry for
     * the previous value.
     */
    private void setOtherTag(short id, short tagid, String str, long now) {
        long[] t = new long[12];
        
        if (!sbServer.getTotals(id, t)) {
            G2Server.err.println("(Monitor:setOtherTag): Failed to " +
                    "get current totals for machine " + id + ", abort logging for this machine.");
            return;
        }
        BlenderKey    bk = new BlenderKey(id);
        BlenderData bd = new BlenderData();
        if (dataServer.clientRequest(clientId, 0,
                DatabaseMethod.GET, bk, bd, false) != 0) {
            G2Server.err.println("(Monitor:setOtherTag): error with GET BLENDER data");
            return;
        }
        BlenderKey    key2 = new BlenderKey(id);
        BlenderData data2 = new BlenderData();
        key2.copyFrom(bk);
        data2.copyFrom(bd);
        //For every hopper ...
        for (int i = 0; i < 12; ++i) {
            bd.setChangeTagTotal(0, tagid, i);
            // Tags 6 and 7 only get a new value and zeroed change totals. Their log totals and log
            // time, and so their usage baseline, stay as they were.
            if (tagid != 6 && tagid != 7)
                bd.setLogTagTotal(t[i],tagid, i);
        }
        //set the tag
        bd.setChangeTag(tagid, str, now);
        if (tagid != 6 && tagid != 7)
            bd.setLogTagTime(now, tagid);
        //do it
        if (dataServer.clientRequest(clientId, 0,
                DatabaseMethod.WRITE, bk, bd, true) != 0) {
            G2Server.err.println("(Monitor:setOtherTag): error with WRITE BLENDER data");
            return;
        }
        //no log record needed for day or end of day tag or those not previously set
        if (tagid != 6 && tagid != 7) {
            // data2 still holds the value before the change, and the usage row is recorded under
            // it.
            str = data2.getTagValue(tagid);
            if (str.trim().equals(""))
                return;
            //create, fill in, and write the material usage data
            MaterialUsageKey    muk = new MaterialUsageKey();
            MaterialUsageData mud = new MaterialUsageData();
            muk.setStartTime(data2.getLogTagTime(tagid));
            muk.setId(id);
            muk.setTagType(tagid);
            mud.setStopTime(bd.getLogTagTime(tagid));
            mud.setTagValue(str);
            MaterialUsageKey    mukold = new MaterialUsageKey();
            MaterialUsageData mudold = new MaterialUsageData();
            for (int i = 0; i < 12; ++i) {
                long t2 = bd.getLogTagTotal(tagid, i);
                long t1 = data2.getLogTagTotal(tagid, i);
                // Same wrap and clear rule as in setATag.
                if (t2 > t1)    //if it is usage since last log
                    mud.setMatUsage(t2 - t1);
                else if (t2 < t1)   //if it's a cleared tag
                    if ((2 * (t1 - t2)) >= 4294967295L) {
                        //if it rolled over
                        mud.setMatUsage(4294967296L - t1 + t2);
                    } else {    //else it has been cleared
                        mud.setMatUsage(t2);
                    }
                else    //it's okay to not make a log record if nothing happened
                    continue;
                //create a materialusage entry for that tag and hopper
                if (data2.hasMatCode(i))
                    muk.setMatCode(data2.getMatCode(i));
                else
                    muk.setMatCode("HopPer " + i);
                mukold.copyFrom(muk);
                if (dataServer.processRequest(clientId, 5,
                        DatabaseMethod.GET, mukold, mudold, false) == 0) {
                    //matusage of the existing old row is added
                    mud.setMatUsage(mud.getMatUsage() + mudold.getMatUsage());
                }
                //write it
                if (dataServer.processRequest(clientId, 5,
                        DatabaseMethod.WRITE, muk, mud, true) != 0) {
                    G2Server.err.println("(Monitor:setOtherTag): error with WRITE MATERIAL_USAGE data");
                    return;
                }
            }
        }
    }

    /***************************************************************************
     * Performs all the database action necessary for when a recipe is
     * sent to a chip blender: setting the recipe tag and the other log tags
     * when materials changed, logging the activity and creating material
     * usage records for the previous recipe.
     */
    private void setRecipeTag(short id, String s, long now) {
        // Trimmed because autoDownloadRecipe passes the key name untrimmed.
        s = s.trim();
        long[] t = new long[12];
        if (!sbServer.getTotals(id, t)) {
            G2Server.err.println("(Monitor:setRecipeTag): Failed to get totals for machine " + id
                    + ".  Aborting download of recipe: " + s);
            return;
        }
        BlenderKey    bk = new BlenderKey(id);
        BlenderData bd = new BlenderData();
        if (dataServer.clientRequest(
                clientId, 0, DatabaseMethod.GET, bk, bd, false
        ) != 0) {
            G2Server.err.println("(Monitor:setRecipeTag): error with GET BLENDER data");
            return;
        }
        WSBRecipeKey    k = new WSBRecipeKey(s);
        WSBRecipeData d = new WSBRecipeData();
        int rc = dataServer.processRequest(clientId, 8,
                DatabaseMethod.GET, k, d, false);
        //foundmatmatch will be true once a changed material was found and the other tags were set
        boolean foundmatmatch;
        //changed indicates which hoppers changed material
        boolean[] changed = new boolean[12];
        foundmatmatch = false;
        // Without a recipe record, placeholder codes numbered from one and padded to 20 are used.
        // They match what is stored below, so a repeated lookup failure counts as no change.
        for (int i = 0; i < 12; ++i) {
            //for each hopper see if the recipe is the same as it was before
            String _s = ((rc == 0) ? d.getMatCode(i) :
                Util.pad("HoppeR " + (i + 1), 20));
            if (!_s.equals(bd.getMatCode(i))) {
                changed[i] = true;
                /*
                 for all tag values set other tag changes (besides recipe)
                 because a new ingredient has been used
                 */
                for (short j = 1; j <= 5; ++j) {
                    String str = bd.getTagValue(j);
                    if (!"".equals(str.trim()) && j != 1) {
                        if (!foundmatmatch) {   //set them only for the first changed hopper
                            // Setting a tag to its own value closes its usage period at now, so
                            // usage before the material change is booked separately from usage
                            // after it.
                            setOtherTag(id, j, str, now);
                        }
                    }
                }
                foundmatmatch = true;
            } else
                changed[i] = false; // if a particular tag hasn't changed
        }
        //do this again since some values might have changed
        BlenderKey    bk2 = new BlenderKey(id);
        BlenderData bd2 = new BlenderData();
        // setOtherTag wrote the record, so bd is stale. Writing bd back would undo those tag
        // changes.
        if (dataServer.clientRequest(
                clientId, 0, DatabaseMethod.GET, bk2, bd2, false
        ) != 0) {
            G2Server.err.println("(Monitor:setRecipeTag): error with GET BLENDER data");
            return;
        }
        for (short i = 0; i < 12; ++i) {
            // The recipe tag restarts: change totals are zeroed and the baseline is set to the
            // current totals for every hopper.
            bd2.setChangeTagTotal(0, 1, i);
            bd2.setLogTagTotal(t[i],1, i);
            bd2.setMatCode(((rc == 0) ? d.getMatCode(i) :
                    Util.pad("HoppeR " + (i + 1), 20)), i);
        }
        bd2.setChangeTag(1, s, now);
        //s2 is used to see if a recipe is already in the blender
        String s2 = bd.getTagValue(1).trim();
        for (int i = 0; i < 12; ++i) {
            // The recipe period restarts only if a material or the recipe name changed. Resending
            // the same recipe keeps the old start time.
            if (changed[i] || !s.equals(s2)) {
                //create and log a new tag only if one of the hoppers is diff
                bd2.setLogTagTime(now, 1);
                break;
            }
        }
        //write the new blender data
        if (dataServer.clientRequest(clientId, 0,
                DatabaseMethod.WRITE, bk2, bd2, true) != 0) {
            G2Server.err.println("(Monitor:setRecipeTag): error with WRITE BLENDER data");
            return;
        }
        
        //log the recipe
        MlanDac.getActivityLogger().log(clientId,
                4000, id, d.getNum());
        //make a material usage
        //now create, fill in and write a materialusage
        MaterialUsageKey    mukey = new MaterialUsageKey();
        MaterialUsageData muData = new MaterialUsageData();
        MaterialUsageKey    mukey2 = new MaterialUsageKey(); //to see if old ones exist
        MaterialUsageData muData2 = new MaterialUsageData(); //for updating old if present
        for (int i = 0; i < 12; ++i) {
            //get the old log tag value type
            String str = bd.getTagValue(1);
            // A blank previous recipe tag ends the method at the first hopper, so no usage is
            // recorded for a period without a recipe.
            if (!"".equals(str.trim())) {
                long t2 = bd.getLogTagTotal(1, i);
                long t3 = bd2.getLogTagTotal(1, i);
                if (t3 == t2) continue;// don't log anything if totals are same
                
                // Same wrap and clear rule as in setATag.
                if (t3 > t2)    //if it is usage since last log
                    muData.setMatUsage(t3 - t2);
                else if ((2 * (t2 - t3)) >= 4294967295L) {
                    //if it rolled over
                    muData.setMatUsage(4294967296L - t2 + t3);
                } else {    //else it has been cleared
                    muData.setMatUsage(t3);
                }
                //create new material usage key
                mukey.setStartTime(bd.getLogTagTime(1));
                mukey.setTagType((short) 1);
                mukey.setId(id);
                if (bd.hasMatCode(i))
                    mukey.setMatCode(bd.getMatCode(i));
                else
                    mukey.setMatCode("HoPper " + i);
                // The period runs from the old recipe log time to now, under the old recipe name
                // and the old material codes.
                muData.setStopTime(now);
                muData.setTagValue(str);
                //see if an old row exists
                mukey2.copyFrom(mukey);
                if (dataServer.processRequest(clientId, 5,
                        DatabaseMethod.GET, mukey2, muData2, false) == 0) {
                    //matusage of the existing old row is added
                    muData.setMatUsage(muData.getMatUsage() + muData2.getMatUsage());
                }
                //write the material usage data key and data
                if (dataServer.processRequest(clientId, 5,
                        DatabaseMethod.WRITE, mukey, muData, true) != 0) {
                    G2Server.err.println("(Monitor:setRecipeTag): error with WRITE MATERIAL_USAGE data");
                    return;
                }
            } else {
                return; //empty tag value means no recipe
            }
        }
    }
    
    //get message
    private static String getMsg(String msg) {
        return G2Server.getText((short) 22, msg);
    }
}
