package dac.servers;

import java.util.ArrayList;

public class DeviceManager {

    public static final int MLANSERVER = 1;
    public static final int RABBIT = 2;
    public static final int DATACOLLECTOR = 3;
    private final ArrayList<Device> devices = new ArrayList<>();

    DeviceManager() {
    }

    void addDevice(Device device) {
        synchronized (devices) {
            devices.add(device);
        }
    }

    /**
     * Returns the first added device whose type equals deviceType, compared against the MLANSERVER,
     * RABBIT and DATACOLLECTOR codes, or null when none matches.
     */
    Device getDevice(int deviceType) {
        synchronized (devices) {
            for (Device device : devices) {
                if (device.getDeviceType() == deviceType) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * Holds the list lock for the whole pass, so no device can be added while devices are shut
     * down in insertion order.
     */
    void shutdown() {
        synchronized (devices) {
            devices.forEach(Device::shutdown);
        }
    }
}
