/*
 * Lists serial port names through jSerialComm. The first scan is cached for the rest of the
 * process, so ports added later are not seen. getCommPortCount reports 0 on OS X without scanning.
 */
package dac.servers;

import com.fazecast.jSerialComm.SerialPort;

import dac.util.Util;

import java.util.ArrayList;
import java.util.List;

final class Platform {
    private static ArrayList<String> portList;

    private Platform() {
    }

    static List<String> getAvailableCommPorts() {
        if (portList == null) {
            ArrayList<String> ports = new ArrayList<String>();
            SerialPort[] serialPorts = SerialPort.getCommPorts();

            for (SerialPort port : serialPorts) {
                ports.add(port.getSystemPortName());
            }

            portList = ports;
        }

        return portList;
    }

    static int getCommPortCount() {
        if (Util.isOSX()) {
            return 0;
        } else {
            // Fills the cache on first use so that size can be read.
            if (portList == null) {
                getAvailableCommPorts();
            }
            return portList.size();
        }
    }
}
