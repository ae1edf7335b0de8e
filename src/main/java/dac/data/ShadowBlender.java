/*
 * Keeps an in-memory mirror of one blender controller's readings and pending commands: twelve
 * hopper settings, types and totals, a list of named integer parameters, rates, yield, recipe,
 * operator and status values. Methods named set... take values reported by the controller and, on
 * a real change, queue a field code in updatedFields for consumers to read and later clear.
 * Methods named send... or request... stage an outgoing change by saving a backup where one exists
 * and raising an entry in changeFlags; for several fields a raised flag makes incoming reports for
 * that field be ignored until a restore... or clear... method lowers it. shiftThruputArray builds
 * a sliding history of summed totals from which getCalculatedThruput derives a rate. Most mutators
 * synchronize on the instance, and binary storage through toBytes and fromBytes is not supported.
 */
package dac.data;

import com.peldalin.gg.common.DeviceType;
import com.peldalin.gg.common.MaterialType;
import com.peldalin.gg.common.XCMode;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ShadowBlender extends AbstractData {

    private static final long serialVersionUID = 5234060547651255634L;

    /**
     * Passed to the superclass constructor; copyFrom later overwrites version with the source's
     * value.
     */
    private static final int VERSION = 3;

    /**
     * Unit codes tested in compareRate: POUNDS and OUNCES share one scale factor, GRAMS and KILOS
     * share 0.001, and any other code, such as 3, leaves rates unscaled.
     */
    private static final short POUNDS = 0;
    private static final short OUNCES = 1;
    private static final short GRAMS = 2;
    private static final short KILOS = 4;

    /**
     * compareSteadyRate and compareThroughput hold the sign (-1, 0 or 1) returned by compareRate
     * in the last setSteadyRate or setThruput call; clearUpdatedFields sets all three back to 0.
     */
    private int compareSteadyRate;
    private int compareThroughput;
    private int compareVoltage;

    private static final int PNAME_LEN = 3;
    private static final int PVALUE_LEN = 4;
    private static final int LEN_ID = 2;
    private static final int LEN_EC_STATUS = 1;
    private static final int LEN_HOPPER_SETTS = 2*12;
    private static final int LEN_HOPPER_TYPES = 12;
    private static final int LEN_SOFTW_TYPE = 1;
    private static final int LEN_STATUS = 3*4;
    private static final int LEN_STEADY_RATE = 8;
    private static final int LEN_SYS_TYPE0 = 1;
    private static final int LEN_THRUPUT = 8;
    private static final int LEN_TOTAL = 12*8;
    private static final int LEN_VOLTAGE = 4; //DATA Byte length
    private static final int LEN_WEIGHT_UNITS = 2;
    private static final int LEN_CYCLES = 4;
    private static final int LEN_CYCLE_TIME = 8;

    private static final int LEN_RECIPE_NUM = 4;
    private static final int LEN_OPERATOR_NUM = 4;
    private static final int LEN_WORKORDER_NUM = 4;

    public static final int length = 1945;

    /**
     * Field codes: each is both an index into changeFlags, which has CHANGE_FLAG_SIZE entries, and
     * a value that can be queued in updatedFields.
     */
    public static final int EC_STATUS = 0;
    public static final int HOPPER_SETTINGS = 1;
    public static final int HOPPER_TYPES = 2;
    public static final int ID = 3;
    public static final int PARAMETER_VAL = 4;
    public static final int SOFTWARE_TYPE = 5;
    public static final int STATUS = 6;
    public static final int STEADY_RATE = 7;
    public static final int SYS_TYPE0 = 8;
    public static final int THRUPUT = 9;
    private static final int TOTAL = 10;
    public static final int XCV_F = 11;
    public static final int WEIGHT_UNITS = 12;

    public static final int XT_SETTINGS = 13;
    public static final int PARAMETER = 14;
    public static final int SENDRECIPE = 15;
    public static final int OPERATORNUM = 16;
    public static final int WORKORDNUM = 17;
    private static final int EXTR_MODE_F = 18;
    private static final int DS_CTRL_F = 19;
    private static final int TCV_F = 20;
    public static final int REQUESTRECIPE = 21;
    public static final int YIELD = 22;
    private static final int LTP_F = 23;
    private static final int XOF_F = 24;

    private static final int CHANGE_FLAG_SIZE = 25;

    /**
     * This code lies past the end of changeFlags, so it is only queued as an updated field;
     * passing it to getChangeFlag or clearFlag would throw ArrayIndexOutOfBoundsException.
     */
    public static final int YIELD_EXTENDED = 26;

    private short id;
    private byte sysType0;
    private byte softType;
    private DeviceType devType;
    private byte ecStatus;
    private int outputs;
    private int alarmCode;
    private int inputs;
    private short[] hopperSettings;
    private MaterialType[] hopperTypes;
    private long[] totals;
    /**
     * pName, pValue, pValueBackUp and pNameFlag are parallel lists indexed alike: addPName appends
     * to all four and clearParameters empties all four, so a name's position also locates its
     * value, backup and pending flag.
     */
    private ArrayList<String> pName;
    private ArrayList<Integer> pValue;
    private long steadyRate;
    private long thruput;
    private int voltage;
    private short weightUnits;

    /**
     * True while a value set by sendPValue awaits confirmation; setPValue and sendPValue refuse
     * that name until restorePValue or resetPNameFlag lowers it.
     */
    private transient ArrayList<Boolean> pNameFlag;
    private transient int paramValue;

    /**
     * Pending-command flags indexed by field code, raised by the send... methods and
     * setHopperSetting and lowered by the restore... and clear... methods.
     */
    private final transient boolean[] changeFlags;
    /**
     * Codes of fields reported as changed since the last clearUpdatedFields; hopper entries carry
     * the changed-hopper bits above bit 16.
     */
    private final transient ArrayList<Integer> updatedFields;

    /**
     * Values saved before a staged change so that restoreThruput, restorePValue,
     * restoreHopperSettings, restoreHopperTypes and restoreRecipeNum can copy them back.
     */
    private transient long thruputBackUp;
    private transient ArrayList<Integer> pValueBackUp;
    private transient short[] hopperSettingsBackUp;
    private transient MaterialType[] hopperTypesBackUp;
    private transient int recipeNumBackUp = 0;

    /**
     * Hold the values given to sendPTR and sendYield; restorePTR and restoreYield only lower the
     * flags and do not read these.
     */
    private transient int backupPTR;
    private transient double yieldBackup;

    // TAKEOFF SPEED CONTROL PARAMETERS
    private int targetPTR;
    /**
     * ptrAccTime is the divisor and ptrAccError the dividend in getAvgPTR.
     */
    private int ptrAccTime; // value for PTR average computation
    private long ptrAccError; // value for PTR average computation
    private double yieldTarget;
    private int batchWeight;

    private int currPortion;
    private int accumTotal;
    private int batchCount;

    private long cycleTime = 0;
    private int cycles = 0;
    private boolean ignoreDiffFlag = false;

    private int operatorNum = 0;
    private int recipeNum = 0;
    private int requestedRecipeNumber = 0;
    private int workOrdNum = 0;

    // COMMANDS
    private int actualPTR;
    private int cpl;
    private XCMode xcMode;
    private int tcv;
    private long yield;
    /**
     * Slot 0 holds the newest sum of all hopper totals and each shiftThruputArray call moves older
     * sums one slot higher, dropping the value in slot 59.
     */
    private long[] thruputsForPastHour = new long[60];
    /**
     * Index of the highest filled slot: -1 before the first shift, then 0, 1 and so on up to 59.
     */
    private int thruputSlotMarker = -1;
    /**
     * Raised by setTotals; until then shiftThruputArray returns without touching the history.
     */
    private boolean totalsInitialized;
    private long targetThruput;
    private double yieldExtended;
    private int lastAlarm = 0;

    /**
     * Arrays start at zero or MaterialType.OFF and the parameter lists start empty; xcMode and
     * devType stay null until set, so getXCMode returns null before setXCMode is called.
     */
    public ShadowBlender(short id) {
        super(VERSION);
        this.id = id;
        updatedFields = new ArrayList<>();

        changeFlags = new boolean[CHANGE_FLAG_SIZE];
        Arrays.fill(changeFlags, false);

        hopperSettings = new short[12];
        hopperSettingsBackUp = new short[12];
        Arrays.fill(hopperSettings, (short) 0);
        Arrays.fill(hopperSettingsBackUp, (short) 0);

        hopperTypes = new MaterialType[12];
        hopperTypesBackUp = new MaterialType[12];
        Arrays.fill(hopperTypes, MaterialType.OFF);
        Arrays.fill(hopperTypesBackUp, MaterialType.OFF);

        totals = new long[12];
        Arrays.fill(totals, 0);

        pNameFlag = new ArrayList<>();
        pName = new ArrayList<>();
        pValue = new ArrayList<>();
        pValueBackUp = new ArrayList<>();
    }

    /**
     * Negative codes are dropped; packed hopper codes stay positive because their highest possible
     * bit is 27.
     */
    public void addUpdatedField(int field) {
        if (field < 0) {
            return;
        }
        updatedFields.add(field);
    }

    /**
     * Builds a mask where bit i means hopper i differs from the argument; with software type 4
     * hopper 1 is never compared. Example: stored {5, 0, ...}, incoming {6, 0, ...} gives 1. The
     * argument needs at least 12 elements.
     */
    public short checkHopperSettings(short[] hopperSettings) {
        int flags = 0;
        for (int i = 0; i < this.hopperSettings.length; i++) {
            if (softType != 4 || i != 1) {
                if (this.hopperSettings[i] != hopperSettings[i]) {
                    flags |= 1 << i;
                }
            }
        }
        return (short) flags;
    }

    /**
     * Checks hopper types.
     *
     * @param hopperTypes incoming array whose elements will be checked for difference from stored array.
     *
     * @return 0 if no difference otherwise bits are set where incoming is different.
     */
    public short checkHopperTypes(MaterialType[] hopperTypes) {
        // Enum constants are compared by identity; the argument needs at least 12 elements.
        int flags = 0;
        for (int i = 0; i < this.hopperTypes.length; i++) {
            if (this.hopperTypes[i] != hopperTypes[i]) {
                flags |= 1 << i;
            }
        }
        return (short) flags;
    }

    public short checkXtSettings(int[] xtSettings) {
        // getXtSettings has already turned missing or negative parameters into 0, so a -1 in
        // xtSettings always counts as a difference.
        int[] flowValues = getXtSettings();
        int flags = 0;
        for (int i = 0; i < flowValues.length; i++) {
            if (xtSettings[i] != flowValues[i]) {
                flags |= 1 << i;
            }
        }
        return (short) flags;
    }

    public synchronized void clearIgnoreDiffFlag() {
        this.ignoreDiffFlag = false;

        // Both pending recipe flags are cleared along with the ignore flag.
        if (changeFlags[REQUESTRECIPE]) {
            changeFlags[REQUESTRECIPE] = false;
        }

        if (changeFlags[SENDRECIPE]) {
            changeFlags[SENDRECIPE] = false;
        }
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for ids outside 0 to 24.
     */
    public synchronized void clearFlag(int id) {
        changeFlags[id] = false;
    }

    public synchronized void clearUpdatedFields() {
        // The compare results are zeroed here as well, so consumers must read getCompareSteadyRate
        // and getCompareThroughput before clearing.
        updatedFields.clear();
        compareThroughput = 0;
        compareVoltage = 0;
        compareSteadyRate = 0;
    }

    /**
     * Compares this shadow item's recipe number against argument.
     *
     * @param requestRecipeNumber number to test against
     *
     * @return {@code true} if equal, otherwise {@code false}
     */
    public boolean compareRequestRecipeNumber(int requestRecipeNumber) {
        return requestRecipeNumber == recipeNum;
    }

    @Override
    public void copyFrom(Data other) {
        // Throws ClassCastException if other is not a ShadowBlender.
        ShadowBlender blender = (ShadowBlender) other;
        this.version = blender.version;
        this.ecStatus = blender.ecStatus;
        this.id = blender.id;
        this.paramValue = blender.paramValue;
        this.softType = blender.softType;
        this.devType = blender.devType;
        this.steadyRate = blender.steadyRate;
        this.sysType0 = blender.sysType0;
        this.thruput = blender.thruput;
        this.voltage = blender.voltage;
        this.weightUnits = blender.weightUnits;
        this.cycles = blender.cycles;
        this.cycleTime = blender.cycleTime;
        // Arrays are copied element by element into this instance's own arrays, which have the
        // same fixed lengths, so the two objects do not share them afterwards.
        System.arraycopy(blender.changeFlags, 0, this.changeFlags, 0, blender.changeFlags.length);
        System.arraycopy(blender.hopperSettings, 0, this.hopperSettings, 0, blender.hopperSettings.length);
        System.arraycopy(blender.hopperTypes, 0, this.hopperTypes, 0, blender.hopperTypes.length);
        System.arraycopy(blender.totals, 0, this.totals, 0, blender.totals.length);
        // Each parameter list is cleared and refilled in full so that indexes stay aligned across
        // all four.
        this.pName.clear();
        this.pName.addAll(blender.pName);
        this.pValue.clear();
        this.pValue.addAll(blender.pValue);
        this.pValueBackUp.clear();
        this.pValueBackUp.addAll(blender.pValueBackUp);
        this.pNameFlag.clear();
        this.pNameFlag.addAll(blender.pNameFlag);
        this.outputs = blender.outputs;
        this.alarmCode = blender.alarmCode;
        this.inputs = blender.inputs;
        this.compareSteadyRate = blender.compareSteadyRate;
        this.compareThroughput = blender.compareThroughput;
        this.compareVoltage = blender.compareVoltage;
        // Copied entries are appended after any codes already queued on this instance.
        this.updatedFields.addAll(blender.updatedFields);
        this.recipeNum = blender.recipeNum;
        this.operatorNum = blender.operatorNum;
        this.workOrdNum = blender.workOrdNum;
        this.requestedRecipeNumber = blender.requestedRecipeNumber;
        this.ignoreDiffFlag = blender.ignoreDiffFlag;
        this.cpl = blender.cpl;
        this.tcv = blender.tcv;
        this.totalsInitialized = blender.totalsInitialized;
        this.batchWeight = blender.batchWeight;
        this.currPortion = blender.currPortion;
        this.accumTotal = blender.accumTotal;
        this.batchCount = blender.batchCount;
        this.actualPTR = blender.actualPTR;
        this.targetPTR = blender.targetPTR;
        this.ptrAccTime = blender.ptrAccTime;
        this.ptrAccError = blender.ptrAccError;
        this.xcMode = blender.xcMode;
        this.yield = blender.yield;
        this.yieldTarget = blender.yieldTarget;
        this.yieldExtended = blender.yieldExtended;
        System.arraycopy(blender.thruputsForPastHour, 0, this.thruputsForPastHour, 0, this.thruputsForPastHour.length);
        this.thruputSlotMarker = blender.thruputSlotMarker;
        this.targetThruput = blender.targetThruput;
        this.lastAlarm = blender.lastAlarm;
    }

    public int getCurrentPortion() {
        return currPortion;
    }

    public int getAccumulatedTotal() {
        return accumTotal;
    }

    public int getBatchCount() {
        return batchCount;
    }

    public int getBatchWeight() {
        return this.batchWeight;
    }

    @Override
    public ByteBuffer toBytes(ByteBuffer buf) {
        throw new UnsupportedOperationException("Saving to storage not supported!");
    }

    @Override
    public final ShadowBlender copy() {
        // The backup arrays, thruputBackUp and recipeNumBackUp are not set by copyFrom, so the
        // copy keeps their constructor defaults.
        ShadowBlender shadow = new ShadowBlender(id);
        shadow.copyFrom(this);
        return shadow;
    }

    public int getCompareSteadyRate() {
        return compareSteadyRate;
    }

    public int getCompareVoltage() {
        return compareVoltage;
    }

    public int getCompareThroughput() {
        return compareThroughput;
    }

    public int getCycles() {
        return Integer.valueOf(cycles);
    }

    public long getCycleTime() {
        return cycleTime;
    }

    public ECStatus getECStatus() {
        // A new ECStatus is built from the raw byte on each call.
        return new ECStatus(ecStatus);
    }

    public boolean getChangeFlag(int id) {
        synchronized (this) {
            return changeFlags[id];
        }
    }

    /**
     * Returns the live array, so a caller's writes change this object without queuing an updated
     * field.
     */
    public short[] getHopperSettings() {
        return hopperSettings;
    }

    public short getHopperSetting(int index) {
        return hopperSettings[index];
    }

    public short getHopperSettingBackUp(int i) {
        return this.hopperSettingsBackUp[i];
    }

    public MaterialType getHopperType(int index) {
        return hopperTypes[index];
    }

    public MaterialType getHopperTypeBackUp(int i) {
        return hopperTypesBackUp[i];
    }

    public MaterialType[] getHopperTypes() {
        return hopperTypes;
    }

    public short getId() {
        return id;
    }

    public boolean getIgnoreDiffFlag() {
        return ignoreDiffFlag;
    }

    public List<String> getPNames() {
        // Read-only view backed by the list, so later addPName and clearParameters calls show
        // through it.
        return Collections.unmodifiableList(pName);
    }

    public boolean getPNameFlag(String pName) {
        // Returns false both for unknown names and for names with no pending send.
        int i = this.pName.indexOf(pName);
        if (i == -1) {
            return false;
        }

        return pNameFlag.get(i);

    }

    public boolean hasParameter(String s) {
        return pName.contains(s);
    }

    public int getPTR() {
        return actualPTR;
    }

    public int getPTRBackup() {
        return backupPTR;
    }

    public int getTargetPTR() {
        return targetPTR;
    }

    private int getPTRAccTime() {
        return ptrAccTime;
    }

    private long getPTRAccError() {
        return ptrAccError;
    }

    public void setPTRAccTime(int ptrAccTime) {
        this.ptrAccTime = ptrAccTime;
    }

    public void setPTRAccError(long ptrAccError) {
        this.ptrAccError = ptrAccError;
    }

    /**
     * With no accumulated data it falls back to actualPTR; with error but zero time it returns the
     * error itself; otherwise error divided by time, truncated. Example: error 250, time 4 gives
     * 62.
     */
    public int getAvgPTR() {
        return getPTRAccTime() == 0 && getPTRAccError() == 0 ? getPTR()
              : getPTRAccTime() == 0 ? (int) (getPTRAccError() / (double) 1)
                    : (int) ((double) getPTRAccError() / (double) getPTRAccTime());
    }

    public double getYieldBackup() {
        return this.yieldBackup;
    }

    public int getCPL() {
        return cpl;
    }

    /**
     * Needs at least two filled slots. Each step where the newer slot exceeds the older adds the
     * rise; equal or falling steps only count as unchanged. Example: marker 3, slots {130, 120,
     * 120, 100}: rises 10 and 20 give 30, two unchanged steps are excluded from the divisor 3 - 1
     * = 2, giving 15, times 60 = 900.
     */
    public long getCalculatedThruput() {
        if (thruputSlotMarker < 1) {
            return 0;
        }

        long runningTotal = 0;
        int unchangedCounter = 0;
        for (int i = 1; i <= thruputSlotMarker; i++) {
            if (thruputsForPastHour[i] >= thruputsForPastHour[i - 1]) {
                unchangedCounter++;
            } else {
                runningTotal += thruputsForPastHour[i - 1] - thruputsForPastHour[i];
            }
        }

        if (thruputSlotMarker - unchangedCounter <= 0) {
            return 0;
        }

        // Integer division happens before scaling, so remainders are lost: 35 / 2 = 17, times 60 =
        // 1020.
        runningTotal /= thruputSlotMarker - unchangedCounter;
        runningTotal *= 60;

        return runningTotal;
    }

    public ThruputValues getCalculatedThruputValues() {
        // The marker is clamped to 0 before the first shift; the live history array is passed in.
        int marker = thruputSlotMarker < 0 ? 0 : thruputSlotMarker;
        return new ThruputValues(0, marker, thruputsForPastHour);
    }

    public int getTCV() {
        return tcv;
    }

    public XCMode getXCMode() {
        // YIELD_XM is folded into YIELD_X so callers that test for YIELD_X also match it;
        // getXCModeRaw keeps the distinction.
        XCMode mode = getXCModeRaw();
        return mode == XCMode.YIELD_XM ? XCMode.YIELD_X : mode;
    }

    public XCMode getXCModeRaw() {
        return xcMode;
    }

    public int getPValue(String pName) {
        // Returns -1 for unknown names, which getXtSettings and getXtSetting turn into 0.
        int i = this.pName.indexOf(pName);
        if (i >= 0) {
            return pValue.get(i);
        }

        return -1;
    }

    public int getParamValue() {
        return paramValue;
    }

    public byte getSoftwareType() {
        return softType;
    }

    public int getOperatorNum() {
        return operatorNum;
    }

    public int getRecipeNum() {
        return recipeNum;
    }

    public int getRecipeNumBackup() {
        return this.recipeNumBackUp;
    }

    public int getRequestedRecipeNumber() {
        return requestedRecipeNumber;
    }

    public int getWorkOrdNum() {
        return workOrdNum;
    }

    public int getOutputs() {
        return outputs;
    }

    private void setOutputs(int outputs) {
        this.outputs = outputs;
    }

    public int getAlarm() {
        return alarmCode;
    }

    private void setAlarm(int alarm) {
        this.alarmCode = alarm;
    }

    public int getLastAlarm() {
        return lastAlarm;
    }

    public int getInputs() {
        return inputs;
    }

    private void setInputs(int inputs) {
        this.inputs = inputs;
    }

    public long getSteadyRate() {
        return steadyRate;
    }

    public byte getSysType() {
        return sysType0;
    }

    public long getThruput() {
        return thruput;
    }

    public long getTargetThruput() {
        return this.targetThruput;
    }

    public long[] getTotals() {
        return totals;
    }

    public long getTotal(int hopper) {
        return totals[hopper];
    }

    public int getUpdatedField(int i) {
        if (i >= 0 && i < updatedFields.size()) {
            return updatedFields.get(i);
        }

        return -1;
    }

    public int getUpdatedFieldCount() {
        return updatedFields.size();
    }

    public int getVoltage() {
        // Reads the XCV parameter rather than the voltage field, so it returns -1 when no XCV name
        // was added.
        return getPValue("XCV");
    }

    public short getWeightUnits() {
        return weightUnits;
    }

    public long getYield() {
        return yield;
    }

    public double getYieldExtended() {
        return yieldExtended;
    }

    /**
     * With software type 4 only slots 2 and 3 are read, from CXT and AXT, and the rest stay 0.
     * Otherwise slot i reads the parameter named by i + 1 in upper-case hex plus XT: slot 9 reads
     * AXT and slot 11 reads CXT, and MGF devices force slot 11 to 10. Negative values, including
     * -1 for missing names, become 0.
     */
    public int[] getXtSettings() {
        int[] xtPValues = new int[12];
        if (getSoftwareType() == 4) {
            xtPValues[2] = getPValue("CXT");
            xtPValues[3] = getPValue("AXT");
        } else {
            for (int i = 0; i < xtPValues.length; i++) {
                xtPValues[i] = getPValue(Integer.toHexString(i + 1).toUpperCase() + "XT");
            }

            if (devType == DeviceType.MGF) {
                xtPValues[11] = 10;
            }
        }

        for (int i = 0; i < xtPValues.length; i++) {
            if (xtPValues[i] < 0) {
                xtPValues[i] = 0;
            }
        }
        return xtPValues;
    }

    /**
     * The index is one-based: with software type 4, 3 reads CXT, 4 reads AXT and any other index
     * gives 1; otherwise index 10 reads AXT and index 12 reads CXT. Negative results become 0.
     */
    public int getXtSetting(int index) {
        int value;

        if (getSoftwareType() == 4) {
            if (index == 3) {
                value = getPValue("CXT");
            } else if (index == 4) {
                value = getPValue("AXT");
            } else {
                value = 1;
            }
        } else {
            value = getPValue(Integer.toHexString(index).toUpperCase() + "XT");
        }
        return value >= 0 ? value : 0;
    }

    @Override
    public int length() {
        return length;
    }

    public synchronized void restoreHopperTypes() {
        System.arraycopy(hopperTypesBackUp, 0, hopperTypes, 0, hopperTypes.length);

        changeFlags[HOPPER_TYPES] = false;
    }

    public synchronized void restoreHopperSettings() {
        // Returns to the snapshot taken by the first setHopperSetting call with setBackup while no
        // change was pending.
        System.arraycopy(hopperSettingsBackUp, 0, hopperSettings, 0, hopperSettings.length);

        changeFlags[HOPPER_SETTINGS] = false;
    }

    /**
     * Acts only while the name has a pending send: the pre-send value from pValueBackUp is put
     * back and the flag lowered. The PARAMETER entry in changeFlags is left alone;
     * restoreParameterFlag lowers it.
     */
    public synchronized void restorePValue(String pName) {
        int i = this.pName.indexOf(pName);
        if (i == -1) {
            return;
        }

        if (!pNameFlag.get(i)) {
            return;
        }
        pNameFlag.set(i, false);
        pValue.set(i, pValueBackUp.get(i));
    }

    /**
     * Returns to the number held before the first unconfirmed sendRecipeNumber; a raised
     * REQUESTRECIPE flag is left set.
     */
    public synchronized void restoreRecipeNum() {
        recipeNum = recipeNumBackUp;
        changeFlags[SENDRECIPE] = false;
        ignoreDiffFlag = false;
    }

    /**
     * Accepts the sent value: the pending flag is lowered but the backup is not restored.
     */
    public synchronized void resetPNameFlag(String pNameItem) {
        int i = pName.indexOf(pNameItem);
        if (i == -1) {
            return;
        }
        if (Boolean.TRUE.equals(pNameFlag.get(i))) {
            pNameFlag.set(i, false);
        }

    }

    public synchronized void restoreParameterFlag() {
        changeFlags[PARAMETER] = false;
    }

    public synchronized void restoreThruput() {
        // thruputBackUp is 0 if sendThruput has never stored a value.
        thruput = thruputBackUp;
        changeFlags[THRUPUT] = false;
    }

    /**
     * Only the flag is lowered; sendPTR wrote backupPTR, not actualPTR.
     */
    public synchronized void restorePTR() {
        changeFlags[DS_CTRL_F] = false;
    }

    public synchronized void restoreTCV() {
        changeFlags[TCV_F] = false;
    }

    public synchronized void restoreYield() {
        changeFlags[YIELD] = false;
    }

    public synchronized void setAccumulatedTotal(int accumulatedTotal) {
        this.accumTotal = accumulatedTotal;
    }

    public synchronized void setBatchCount(int newBatchCount) {
        this.batchCount = newBatchCount;
    }

    public synchronized void setBatchWeight(int batchWeight) {
        this.batchWeight = batchWeight;
    }

    @Override
    public void fromBytes(ByteBuffer buf) {
        throw new UnsupportedOperationException("Loading from storage not supported!");
    }

    public void setCurrentPortion(int portion) {
        currPortion = portion;
    }

    /**
     * Returns whether the value changed; no updated field is queued, as in setCycleTime,
     * setTargetThruput and setTotal.
     */
    public synchronized boolean setCycles(int cycles) {
        if (this.cycles == cycles) {
            return false;
        }
        this.cycles = cycles;
        return true;
    }

    public synchronized boolean setCycleTime(long cycleTime) {
        if (this.cycleTime == cycleTime) {
            return false;
        }
        this.cycleTime = cycleTime;
        return true;
    }

    /**
     * cpl is always taken. actualPTR is taken only in the YIELD_D, YIELD_X or YIELD_T modes
     * (YIELD_XM counts as YIELD_X here) and only while no PTR send is pending. One DS_CTRL_F entry
     * is queued if either changed.
     */
    public synchronized void setTakeoffSpeed(int actualPTR, int cpl) {
        boolean sigChange = false;
        if (this.cpl != cpl) {
            this.cpl = cpl;
            sigChange = true;
        }

        final XCMode xcMode = getXCMode();
        if ((xcMode == XCMode.YIELD_D || xcMode == XCMode.YIELD_X || xcMode == XCMode.YIELD_T)
              && (!changeFlags[DS_CTRL_F] && this.actualPTR != actualPTR)) {
            this.actualPTR = actualPTR;
            sigChange = true;
        }

        if (sigChange) {
            addUpdatedField(DS_CTRL_F);
        }
    }

    /**
     * Raising DS_CTRL_F makes setTakeoffSpeed stop taking actualPTR reports until restorePTR or
     * clearFlag lowers it. Always returns true.
     */
    public boolean sendPTR(int value) {
        backupPTR = value;
        changeFlags[DS_CTRL_F] = true;
        return true;
    }

    public void setTargetPTR(int value) {
        targetPTR = value;
    }

    /**
     * setYield still accepts reports while YIELD is raised. Always returns true.
     */
    public synchronized boolean sendYield(long curYield) {
        yieldBackup = curYield;
        changeFlags[YIELD] = true;
        return true;
    }

    public void setYieldTarget(double yieldTarget) {
        this.yieldTarget = yieldTarget;
    }

    /**
     * Unlike the other send methods, tcv is written directly with no backup, so restoreTCV only
     * lowers the flag.
     */
    public synchronized boolean sendTCV(int value) {
        this.tcv = value;
        changeFlags[TCV_F] = true;
        return true;
    }

    public synchronized void setXCMode(XCMode xcMode) {
        if (this.xcMode != xcMode) {
            this.xcMode = xcMode;
            addUpdatedField(EXTR_MODE_F);
        }
    }

    /**
     * put... stores without queuing; the matching set... stores and queues the field only on a
     * real change.
     */
    public synchronized void putOperatorNum(int operatorNum) {
        this.operatorNum = operatorNum;
    }

    public synchronized void setOperatorNum(int operatorNum) {
        if (operatorNum != this.operatorNum) {
            putOperatorNum(operatorNum);
            addUpdatedField(OPERATORNUM);
        }
    }

    /**
     * Sets recipeNum without touching flags or the backup.
     */
    public void initRecipeNum(int recipeNum) {
        this.recipeNum = recipeNum;
    }

    /**
     * The backup is taken only when no send is pending, so it keeps the number from before the
     * first send. Example: recipe 5, send 7 then 9 before confirmation: backup stays 5, recipeNum
     * is 9, and restoreRecipeNum returns to 5. Flags are raised even when the number is unchanged.
     */
    public synchronized void sendRecipeNumber(int recipeNum) {
        if (this.recipeNum != recipeNum) {
            if (!changeFlags[SENDRECIPE]) {
                this.recipeNumBackUp = this.recipeNum;
            }
            this.recipeNum = recipeNum;
        }
        changeFlags[SENDRECIPE] = true;
        ignoreDiffFlag = true;
    }

    /**
     * Refuses while a request or send is pending or when the number is already current; recipeNum
     * itself is not changed, and compareRequestRecipeNumber reports when it matches.
     */
    public synchronized boolean requestRecipeNumber(int recipeNum) {
        if (changeFlags[REQUESTRECIPE] || recipeNum == this.recipeNum || changeFlags[SENDRECIPE]) {
            return false;
        }
        requestedRecipeNumber = recipeNum;
        changeFlags[REQUESTRECIPE] = true;
        ignoreDiffFlag = true;
        return true;
    }

    public synchronized void putWorkOrdNum(int workOrdNum) {
        this.workOrdNum = workOrdNum;
    }

    public synchronized void setWorkOrdNum(int workOrdNum) {
        if (workOrdNum != this.workOrdNum) {
            putWorkOrdNum(workOrdNum);
            addUpdatedField(WORKORDNUM);
        }
    }

    public synchronized void setECStatus(byte status) {
        // Reports are ignored while the EC_STATUS flag is raised.
        if (!changeFlags[EC_STATUS] && ecStatus != status) {
            ecStatus = status;
            addUpdatedField(EC_STATUS);
        }
    }

    /**
     * Example: hoppers 0 and 3 change, giving mask 9; shifted left by 16 and combined with
     * HOPPER_SETTINGS this queues 589825. The argument needs at least 12 elements.
     */
    public synchronized void setHopperSettings(short[] settings) {
        int flags = 0;
        for (int i = 0; i < 12; i++) {
            if (hopperSettings[i] != settings[i]) {
                flags |= 1 << i;
                hopperSettings[i] = settings[i];
            }
        }

        if (flags > 0) {
            flags <<= 16;
            flags |= HOPPER_SETTINGS; // field id in the low bits, changed hoppers in the high bits
            addUpdatedField(flags);
        }
    }

    /**
     * Returns false when the value is unchanged. With setBackup, the first change while nothing is
     * pending snapshots the whole array and raises HOPPER_SETTINGS; later changes keep that
     * snapshot.
     */
    public synchronized boolean setHopperSetting(int i, short setting, boolean setBackup) {
        if (hopperSettings[i] == setting) {
            return false;
        }

        if (setBackup && !changeFlags[HOPPER_SETTINGS]) {
            changeFlags[HOPPER_SETTINGS] = true;
            System.arraycopy(hopperSettings, 0, hopperSettingsBackUp, 0, hopperSettings.length);
        }

        hopperSettings[i] = setting;

        return true;
    }

    /**
     * Same packing as setHopperSettings, with HOPPER_TYPES in the low bits.
     */
    public synchronized void setHopperTypes(MaterialType[] types) {
        int flags = 0;
        for (int i = 0; i < 12; i++) {
            if (hopperTypes[i] != types[i]) {
                flags |= 1 << i;
                hopperTypes[i] = types[i];
            }
        }
        // The types the device reports are what restoreHopperTypes returns to.
        System.arraycopy(hopperTypes, 0, hopperTypesBackUp, 0, hopperTypes.length);

        if (flags > 0) {
            flags <<= 16;
            flags |= HOPPER_TYPES; // field id in the low bits, changed hoppers in the high bits
            addUpdatedField(flags);
        }
    }

    /**
     * All four lists are emptied together so their indexes stay aligned.
     */
    public synchronized void clearParameters() {
        pName.clear();
        pValue.clear();
        pValueBackUp.clear();
        pNameFlag.clear();
    }

    public synchronized void addPName(String pName) {
        // Null and duplicate names are ignored; a new name starts with value 0, backup 0 and no
        // pending send.
        if (pName == null) {
            return;
        }

        if (this.pName.contains(pName)) {
            return;
        }

        this.pName.add(pName);
        this.pValue.add(0);
        this.pValueBackUp.add(0);
        this.pNameFlag.add(false);
    }

    /**
     * Only XCV, TCV, LTP and XOF have codes to queue; other names are ignored, and no value is
     * read or changed.
     */
    public synchronized void updatePValue(String pName) {
        switch (pName) {
            case "XCV":
                addUpdatedField(XCV_F);
                break;
            case "TCV":
                addUpdatedField(TCV_F);
                break;
            case "LTP":
                addUpdatedField(LTP_F);
                break;
            case "XOF":
                addUpdatedField(XOF_F);
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only when a known name with no pending send gets a different value; nothing is
     * queued here, updatePValue does that.
     */
    public synchronized boolean setPValue(String pName, int value) {
        int i = this.pName.indexOf(pName);
        if (i == -1) {
            return false;
        }

        if (pNameFlag.get(i)) {
            return false;
        }

        final int oldPValue = getPValue(pName);
        if (oldPValue == value) {
            return false;
        }
        pValue.set(i, value);

        return true;
    }
    /**
     * Saves the current value as backup, marks the name pending and raises PARAMETER; refused for
     * unknown names or while a send for that name is pending.
     */
    public synchronized boolean sendPValue(String pName, int value) {
        final int i = this.pName.indexOf(pName);
        if (i == -1) {
            return false;
        }

        if (pNameFlag.get(i)) {
            return false;
        }

        pValueBackUp.set(i, pValue.get(i));
        pNameFlag.set(i, true);
        pValue.set(i, value);
        changeFlags[PARAMETER] = true;

        return true;
    }

    /**
     * Only the low byte is kept: 260 differs from the stored 4 but is stored as 4.
     * checkHopperSettings, getXtSettings and getXtSetting branch on type 4.
     */
    public synchronized void setSoftwareType(int value) {
        if (softType == value) {
            return;
        }

        softType = (byte) value;
    }

    public synchronized void setDeviceType(DeviceType value) {
        if (devType == value) {
            return;
        }

        devType = value;
    }

    public DeviceType getDeviceType() {
        return devType;
    }

    public synchronized void setStatus(int[] values, String versionID) {
        // lastAlarm is captured before values is read, so getLastAlarm returns the previous code;
        // values needs at least three elements.
        this.lastAlarm = getAlarm();
        setOutputs(values[0]);
        setAlarm(values[1]);
        setInputs(values[2]);

        if ((getDeviceType() == DeviceType.MGF) && (VersionInfo.getDateYYYYMMDD(versionID) < 20160505)) {
            // MGF firmware dated before 2016-05-05 reports alarm codes 1..47 shifted down by 21
            int alarmSign = (getAlarm() & 0x80);
            int alarmValue = getAlarm() & 0x7f;
            if ((alarmValue > 0) && (alarmValue < 48)) {
                alarmValue += 21;
                setAlarm(alarmSign + alarmValue);
            }
        }

        // Only an alarm change queues STATUS; changes to outputs or inputs alone do not.
        if (getLastAlarm() != getAlarm()) {
            addUpdatedField(STATUS);
        }
    }

    /**
     * Both rates are scaled and rounded before comparison, so small raw differences can compare
     * equal. Example in pounds: 1000 gives 2 and 1200 gives 3, returning 1.
     */
    private int compareRate(long oldRate, long newRate) {
        double divideBy = 1;
        switch (getWeightUnits()) {
            case POUNDS:
            case OUNCES:
                divideBy = 0.00220462262;
                break;
            case GRAMS:
            case KILOS:
                divideBy = 0.001;
                break;
            default:
                break;
        }

        oldRate = Math.round(oldRate * divideBy);
        newRate = Math.round(newRate * divideBy);
        return Long.compare(newRate, oldRate);
    }

    public synchronized void setSteadyRate(long newSteadyRate) {
        // In grams, 1000 and 1400 both round to 1, so the new rate is not stored.
        compareSteadyRate = compareRate(this.steadyRate, newSteadyRate);
        if (compareSteadyRate == 0) {
            return;
        }

        this.steadyRate = newSteadyRate;
    }

    public synchronized void setSysType(int sysType) {
        if (sysType == this.sysType0) {
            return;
        }

        this.sysType0 = (byte) sysType;
    }

    public synchronized boolean setThruput(long newThruput) {
        // compareThroughput is updated even when the value is then ignored because a send is
        // pending. Always returns true.
        compareThroughput = compareRate(this.thruput, newThruput);
        if (changeFlags[THRUPUT] || compareThroughput == 0) {
            return true;
        }
        this.thruput = newThruput;
        addUpdatedField(THRUPUT);
        return true;
    }

    public synchronized void sendThruput(long newThruput) {
        // Refused while a send is pending or the value is unchanged, so the backup keeps the value
        // from before the first send.
        if (!changeFlags[THRUPUT] && thruput != newThruput) {
            thruputBackUp = thruput;
            thruput = newThruput;
            changeFlags[THRUPUT] = true;
        }
    }

    public synchronized boolean setTargetThruput(long newTargetThruput) {
        if (targetThruput == newTargetThruput) {
            return false;
        }

        this.targetThruput = newTargetThruput;
        return true;
    }

    public synchronized void setTotals(long[] newTotals) {
        boolean sigChange = false;
        // Only the shorter length is compared, so a short array leaves the remaining hoppers as
        // they were.
        int size = Math.min(totals.length, newTotals.length);
        for (int i = 0; i < size; i++) {
            if (this.totals[i] != newTotals[i]) {
                sigChange = true;
                this.totals[i] = newTotals[i];
            }
        }

        if (sigChange) {
            addUpdatedField(TOTAL);
        }

        // Marked even when nothing changed, which lets shiftThruputArray begin.
        totalsInitialized();
    }

    public synchronized boolean setTotal(int pos, long val) {
        // Neither queues TOTAL nor marks totals initialized.
        if (totals[pos] == val) {
            return false;
        }

        totals[pos] = val;
        return true;
    }

    public synchronized void setWeightUnits(short weightUnits) {
        // Reports are ignored while the WEIGHT_UNITS flag is raised.
        if (!changeFlags[WEIGHT_UNITS] && this.weightUnits != weightUnits) {
            this.weightUnits = weightUnits;
            addUpdatedField(WEIGHT_UNITS);
        }
    }

    public synchronized boolean setYield(long yield) {
        if (yield != this.yield) {
            this.yield = yield;
            addUpdatedField(YIELD);
            return true;
        }

        return false;
    }

    public synchronized boolean setYieldExtended(double yield) {
        // Queues on every call, even when the value is unchanged. Always returns true.
        yieldExtended = yield;
        addUpdatedField(YIELD_EXTENDED);
        return true;
    }

    /**
     * Example: after the first call the marker is 0 and slot 0 holds the total sum; after the
     * second the marker is 1 and slot 1 holds the earlier sum, enough for getCalculatedThruput.
     */
    public void shiftThruputArray() {
        if (!totalsInitialized) {
            return;
        }

        // Increase counter when not have fully filled array
        if (thruputSlotMarker < 59) {
            thruputSlotMarker++;
        }

        // Shift every value one slot towards the older end
        System.arraycopy(thruputsForPastHour, 0, thruputsForPastHour, 1, 59);
        // Slot 0 holds the current sum of all hopper totals
        thruputsForPastHour[0] = 0L;
        for (int i = 0; i < 12; i++) {
            thruputsForPastHour[0] += totals[i];
        }
    }

    private void totalsInitialized() {
        totalsInitialized = true;
    }
}
