/*
 * Shared dongle logic that caps how many blender addresses may be admitted at once, using limits
 * that subclasses set in their constructors. getSettings and ping ask the MLANSERVER device from
 * the DeviceManager, and only a successful reply counts the address. blenderWentOffLine releases a
 * counted slot.
 */
package dac.servers;

import dac.data.DongleInfo;
import dac.servers.aims.AIMSServer;

abstract class DongleBase implements Dongle {

    final DeviceManager deviceManager;
    long serial = -1L;
    long certificateDate;
    protected int key;
    int maxBlenders;
    int extCtrl;
    protected int AIMS;
    int dnsCtrl;
    private int blenderCount = 0;
    /**
     * One flag per address 0 to 255, marking the addresses already counted in blenderCount so a
     * repeat success never counts twice.
     */
    private boolean[] blender = new boolean[256];

    DongleBase(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    @Override
    public DongleInfo getDongleInfo() {
        DongleInfo dongleInfo = new DongleInfo();
        dongleInfo.serial = serial;
        dongleInfo.key = key;
        dongleInfo.blenders = maxBlenders;
        dongleInfo.extCtrl = extCtrl > 0;
        // AIMS is reported only when the global switch allows it and the register is nonzero.
        dongleInfo.AIMS = (AIMSServer.allowAIMS && AIMS > 0);
        dongleInfo.dnsCtrl = dnsCtrl > 0;
        return dongleInfo;
    }

    @Override
    public int registerCertificate(String string) {
        // Code 2 rejects every certificate unless a subclass overrides this.
        return 2;
    }

    private synchronized void remDevice(int address) {
        if (blender[address] && blenderCount > 0) {
            blenderCount--;
            blender[address] = false;
        }
    }

    @Override
    public void blenderWentOffLine(int address) {
        remDevice(address);
    }

    private synchronized void addDevice(int address) {
        if (!blender[address] && blenderCount < maxBlenders) {
            blender[address] = true;
            blenderCount++;
        }
    }

    @Override
    public boolean getSettings(int address, G2Socket g2source) {
        // An address already counted is still served when the limit is reached, so known blenders
        // keep working at full capacity.
        if (blenderCount >= maxBlenders && !blender[address]) {
            return false;
        }
        Device mlanServer = deviceManager.getDevice(DeviceManager.MLANSERVER);
        if (mlanServer.getSettings(address, g2source).result) {
            addDevice(address);
            return true;
        }
        return false;
    }

    @Override
    public boolean ping(int address, G2Socket g2source) {
        // Unlike getSettings, ping refuses at the limit even for an address already counted.
        if (blenderCount >= maxBlenders) {
            return false;
        }
        Device mlanServer = deviceManager.getDevice(DeviceManager.MLANSERVER);
        if (mlanServer.ping(address, g2source).result) {
            addDevice(address);
            return true;
        }
        return false;
    }
}
