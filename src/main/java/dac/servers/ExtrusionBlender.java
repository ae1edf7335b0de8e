/*
 * Holds the extrusion control state of one blender: twelve material specific gravities, target
 * percent, layer offset, XC mode, and steady and lock status. MGF devices can be attached by id,
 * and while any are attached the reported layer offset is the sum of their offsets.
 * databaseActionPerformed refreshes the state from shadow blender records and logs lock
 * transitions. Pending lock and unlock requests are held separately from the confirmed lock state
 * until a record confirms the change.
 */
package dac.servers;

import com.peldalin.gg.common.DeviceType;
import com.peldalin.gg.common.XCMode;

import dac.data.Database;
import dac.data.DatabaseAction;
import dac.data.ExtrusionDeviceState;
import dac.data.ShadowBlender;
import dac.remote.RemoteClientId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ExtrusionBlender {

    /**
     * THRUPUT and VOLTAGE are not read in this class; STEADY and NONSTEADY are the values stored
     * in steady.
     */
    public static final int THRUPUT = 1;
    public static final int VOLTAGE = 2;
    public static final int STEADY = 1;
    public static final int NONSTEADY = 2;
    private short id;
    private int[] specGravs;
    private int targetPercent;
    private int layerOffset;
    private XCMode xcMode;
    private int steady;
    private boolean locked;
    private int controlMode;
    private int machineSG;
    private final DeviceType devType;
    private boolean needsOffsetAdjust = true;
    private transient boolean lockPending;
    private transient boolean unlockPending;
    private transient String downloadId;
    private final transient ArrayList<ExtrusionBlender> mgfList;

    private ExtrusionBlender(short newId, DeviceType dt) {
        this.id = newId;
        this.devType = dt;
        this.mgfList = new ArrayList<ExtrusionBlender>();
        this.specGravs = new int[12];
    }

    ExtrusionBlender(short newId, DeviceType dt, int[] gravs) {
        this(newId, dt);
        this.setSpecGravs(gravs);
    }

    /**
     * Copies the persistent state only: the copy starts with no attached MGFs, no pending lock or
     * unlock, and no download id.
     */
    ExtrusionBlender(ExtrusionBlender optExb) {
        this.id = optExb.id;
        this.mgfList = new ArrayList<ExtrusionBlender>();
        this.specGravs = Arrays.copyOf(optExb.specGravs, optExb.specGravs.length);
        this.xcMode = optExb.xcMode;
        this.steady = optExb.steady;
        this.locked = optExb.locked;
        this.controlMode = optExb.controlMode;
        this.targetPercent = optExb.targetPercent;
        this.layerOffset = optExb.layerOffset;
        this.machineSG = optExb.machineSG;
        this.devType = optExb.devType;
        this.needsOffsetAdjust = optExb.needsOffsetAdjust;
    }

    public synchronized ExtrusionDeviceState getState() {
        return ExtrusionDeviceState.getBuilder().withId(this.id).withMaterailSG(this.specGravs)
                .withTargetPercent(this.targetPercent).withLayerOffset(this.layerOffset).withXcMode(this.xcMode)
                .withSteady(this.steady).withLocked(this.locked).withControlMode(this.controlMode)
                .withMachineSG(this.machineSG).withDeviceType(this.devType).withNeedsOffsetAdjust(this.needsOffsetAdjust).build();
    }

    public short getId() {
        return this.id;
    }

    public DeviceType getDeviceType() {
        return this.devType;
    }

    int getMachineSG() {
        return this.machineSG;
    }

    void setMachineSG(int value) {
        this.machineSG = value;
    }

    public XCMode getXCMode() {
        return this.xcMode;
    }

    public boolean isSteady() {
        return this.steady == 1;
    }

    int getControlMode() {
        return this.controlMode;
    }

    /**
     * A requested unlock already counts as unlocked here, before a record confirms it.
     */
    public boolean isLocked() {
        return this.locked && !this.unlockPending;
    }

    boolean isLockPending() {
        return this.lockPending;
    }

    /**
     * Remembers the download id with the request so it can be read back through getDownloadId
     * until resetLockRequest clears both.
     */
    void queueLockRequest(String newDownloadId) {
        this.downloadId = newDownloadId;
        this.lockPending = true;
    }

    void resetLockRequest() {
        this.downloadId = null;
        this.lockPending = false;
    }

    String getDownloadId() {
        return this.downloadId;
    }

    void queueUnlockRequest() {
        this.unlockPending = true;
    }

    private void resetUnlockRequest() {
        this.unlockPending = false;
    }

    void setTargetPercent(int percent) {
        this.targetPercent = percent;
    }

    public int getTargetPercent() {
        return this.targetPercent;
    }

    void setLayerOffset(int newOffset) {
        this.layerOffset = newOffset;
    }

    final ExtrusionBlender findMGF(short id) {
        synchronized (this.mgfList) {
            for (ExtrusionBlender exb : this.mgfList) {
                if (exb.getId() != id) continue;
                return exb;
            }
        }
        return null;
    }

    void setLayerOffset(short targetId, int offset) {
        ExtrusionBlender mgf = this.findMGF(targetId);
        if (mgf != null) {
            mgf.setLayerOffset(offset);
        }
    }

    /**
     * With MGFs attached, this blender's own offset is ignored: offsets 5 and 7 report 12.
     * Attached MGFs have empty lists, so each returns its own offset.
     */
    public int getLayerOffset() {
        synchronized (this.mgfList) {
            if (this.mgfList.isEmpty()) {
                return this.layerOffset;
            }
            int totalOffset = 0;
            for (ExtrusionBlender exb : this.mgfList) {
                totalOffset += exb.getLayerOffset();
            }
            return totalOffset;
        }
    }

    boolean hasMGF(short targetId) {
        return this.findMGF(targetId) != null;
    }

    /**
     * Returns false without change when the id is already attached. The nested findMGF lock is on
     * the same list and is reentrant.
     */
    boolean attachMGF(short targetId) {
        synchronized (this.mgfList) {
            if (this.findMGF(targetId) == null) {
                ExtrusionBlender exb = new ExtrusionBlender(targetId, DeviceType.MGF);
                this.mgfList.add(exb);
                return true;
            }
            return false;
        }
    }

    void detachMGF(short targetId) {
        synchronized (this.mgfList) {
            Iterator<ExtrusionBlender> it = this.mgfList.iterator();
            while (it.hasNext()) {
                ExtrusionBlender exb = it.next();
                if (exb.getId() != targetId) continue;
                it.remove();
                break;
            }
        }
    }

    /**
     * Returns the internal list itself, so changes made through it affect this blender.
     */
    List<ExtrusionBlender> getAttachements() {
        return this.mgfList;
    }

    /**
     * Positions run from 0 to 11.
     */
    int getMaterialSG(int position) {
        return this.specGravs[position];
    }

    void setMaterialSG(int position, int value) {
        this.specGravs[position] = value;
    }

    /**
     * Arrays shorter than 12 are ignored and the current values kept; only the first 12 entries of
     * longer arrays are copied.
     */
    void setSpecGravs(int[] gravs) {
        if (gravs.length < 12) {
            return;
        }
        System.arraycopy(gravs, 0, this.specGravs, 0, 12);
    }

    /**
     * Only shadow blender records are applied. An XOF parameter clears the offset-adjust flag and
     * sets the offset only while no MGFs are attached. Steady and lock status are stored as 1 or
     * 2. Always returns 0.
     */
    int databaseActionPerformed(DatabaseAction dba) {
        if (dba.getDatabaseCode() == Database.SHADOWBLENDER) {
            ShadowBlender sblndr = (ShadowBlender)dba.getData();
            if (sblndr.hasParameter("XOF")) {
                this.needsOffsetAdjust = false;
                if (this.mgfList.isEmpty()) {
                    this.setLayerOffset(sblndr.getPValue("XOF"));
                }
            }
            this.xcMode = sblndr.getXCMode();
            this.steady = sblndr.getECStatus().isSteady() ? 1 : 2;
            this.controlMode = sblndr.getECStatus().isLocked() ? 1 : 2;
            boolean wasLocked = this.controlMode == 1;
            // Only a change in lock state is logged; unlocking also clears a pending unlock
            // request.
            if (wasLocked != this.locked) {
                this.locked = wasLocked;
                ActivityLogger al = MlanDac.getActivityLogger();
                RemoteClientId clientId = MlanDac.getLineManager().getClientId();
                String groupId = Short.toString((short) 1);
                if (this.locked) {
                    al.log(clientId, (short)0, (short)1, this.id, (short)50, (short)3, 10007L, groupId);
                } else {
                    this.resetUnlockRequest();
                    al.log(clientId, (short)0, (short)1, this.id, (short)50, (short)3, 0L, groupId);
                }
            }
        }
        return 0;
    }

    boolean needsOffsetAdjustment() {
        return this.needsOffsetAdjust;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ExtrusionBlender && this.id == ((ExtrusionBlender)o).id;
    }
}
