/*
 * Reads the security key's serial, key byte, certificate date and option registers through the
 * MLAN server device, enforces day-based expiry of options, applies certificates to key memory,
 * and polls the key's presence. The constructor calls readDongle once; checkDongle repeats it
 * every sixth call and compares the serial on each call. The fields set here feed the blender
 * limits and getDongleInfo in DongleBase. Every register access looks up the MLANSERVER device
 * from the shared DeviceManager, and a read value of -2 is handled as a failed read.
 */
package dac.servers;

import dac.servers.aims.AIMSServer;
import dac.util.CertificateDecoder;

import java.util.Calendar;
import java.util.Date;

class DongleFull extends DongleBase {

    // Dongle constants
    private static final int ADDRESS = 0xFF;
    private static final byte MEMORY = 77; // M
    private static final byte SECURE = 83; // S
    private static final byte SERIAL_REG = 0;
    /**
     * The serial occupies secure registers 0 to 3, most significant byte first.
     */
    private static final int SERIAL_LEN = 4;
    protected static final int SECURE_LEN = 4;
    private static final int KEY_LEN = 1;
    private static final int DATE_LEN = 8;
    private static final int OPTION_LEN = 1;
    private static final int BLENDERS_LEN = 1;
    private static final int EXTR_CTRL_LEN = 1;
    private static final int AIMS_LEN = 1;
    protected static final int MEMORY_LEN = 13;
    protected static final int AIMS_OP = 1;
    protected static final int EXTCTRL_OPT = 2;
    protected static final int BLENDERS = 3;
    /**
     * Memory layout derived below: key at 0, date at 1 to 8, blenders at 9, external control at
     * 10, AIMS at 11, DNS control at 12.
     */
    private static final byte KEY_REG = 0;
    private static final byte DATE_REG = KEY_REG + KEY_LEN;
    private static final byte BLENDERS_REG = DATE_REG + DATE_LEN;
    private static final byte EXTR_CNTRL_REG = BLENDERS_REG + BLENDERS_LEN;
    private static final byte AIMS_REG = EXTR_CNTRL_REG + EXTR_CTRL_LEN;
    private static final byte DNS_CNTRL_REG = AIMS_REG + AIMS_LEN;
    /**
     * dongleAbsent counts consecutive failed serial checks; dongleReadCount counts checkDongle
     * calls since the last full read.
     */
    private short dongleAbsent, dongleReadCount;

    /**
     * readDongle returns true on failure, so values are logged only after a complete read; on
     * failure the fields keep whatever was read before the failing register.
     */
    DongleFull() {
        super(MlanDac.getDeviceManager());
        G2Server.debug.println("[Dongle] Reading security key...");
        if (readDongle()) {
            G2Server.debug.println("[Dongle] Error: Unable to read security key!");
        } else {
            G2Server.debug.println("[Dongle] serial   = " + serial);
            G2Server.debug.println("[Dongle] date     = " + new Date(certificateDate));
            G2Server.debug.println("[Dongle] blenders = " + maxBlenders);
            G2Server.debug.println("[Dongle] extCtrl  = " + extCtrl);
            G2Server.debug.println("[Dongle] AIMS     = " + AIMS);
            G2Server.debug.println("[Dongle] DNSCtrl  = " + dnsCtrl);
        }
        dongleAbsent = 0;
    }

    /**
     * Return codes: 0 applied, 1 a key write failed, 2 the certificate did not decode, 3 its
     * timestamp is not newer than the stored date, 4 it belongs to another serial. The checks
     * behind 2, 4 and 3 all pass before any register is written.
     */
    @Override
    public int registerCertificate(String string) {
        CertificateDecoder certificateDecoder = new CertificateDecoder(string);
        if (certificateDecoder.result != 0) {
            return 2;
        }
        if (certificateDecoder.serial != serial) {
            return 4;
        }
        long value = certificateDecoder.getTimestamp();
        if (value <= certificateDate) {
            return 3;
        }
        // Writes the 8-byte timestamp big-endian: i = 0 shifts by 56 bits and i = 7 by 0. A
        // failure midway leaves the date partly written and certificateDate unchanged.
        for (int i = 0; i < DATE_LEN; ++i) {
            if (!writeRegister((byte) (DATE_REG + i), (byte) (value >>> 8 * (DATE_LEN - 1 - i)))) {
                return 1;
            }
        }
        int newValue = certificateDecoder.value;
        // With sim 2 on the blender register the value adds to the current limit: 3 blenders and a
        // value of 2 write 5. The sum may not exceed 256.
        if (certificateDecoder.register == BLENDERS_REG && certificateDecoder.sim == 2 && newValue + maxBlenders <= 256) {
            newValue += maxBlenders;
        }
        if (!writeRegister((byte) certificateDecoder.register, (byte) newValue)) {
            return 1;
        }
        // Mirrors the written value into the matching field so the new limit applies without
        // rereading the key.
        switch (certificateDecoder.register) {
            case BLENDERS_REG: {
                maxBlenders = newValue;
                break;
            }
            case EXTR_CNTRL_REG: {
                extCtrl = newValue;
                break;
            }
            case DNS_CNTRL_REG: {
                dnsCtrl = newValue;
                break;
            }
        }
        G2Server.debug.println("Security key register " + certificateDecoder.register + " updated to " + newValue);
        // Stored last, so any later certificate must carry a newer timestamp than this one.
        certificateDate = value;
        return 0;
    }

    /**
     * Returns true only after three consecutive failed serial checks followed by a further 10
     * minutes (600000 ms) of failed rereads, and this call blocks for that whole time. Every sixth
     * call also rereads all registers, refreshing limits and expiring options.
     */
    @Override
    public boolean checkDongle() {
        ++dongleReadCount;
        if (dongleReadCount >= 6) {
            readDongle();
            dongleReadCount = 0;
        }
        if (readSerial()) {
            ++dongleAbsent;
            if (dongleAbsent >= 3) {
                long l = System.currentTimeMillis();
                while (System.currentTimeMillis() - l < 600000L) {
                    if (readSerial()) continue;
                    dongleAbsent = 0;
                    return false;
                }
                return true;
            }
        } else {
            // A matching serial resets the count, so only consecutive failures lead to the long
            // wait.
            dongleAbsent = 0;
        }
        return false;
    }

    /**
     * Returns true when the serial can't be confirmed: none was ever read (-1), a secure read
     * returned -2, or the four bytes differ from the stored serial.
     */
    private boolean readSerial() {
        if (serial == -1L) {
            return true;
        }
        long newSerial = 0L;
        for (byte i = 0; i < SERIAL_LEN; ++i) {
            int value = readSecureRegister(i);
            if (value == -2) {
                return true;
            }
            // Accumulates big-endian: bytes 0x12, 0x34, 0x56, 0x78 give 0x12345678.
            newSerial = newSerial * 256L + (long) value;
        }
        return newSerial != serial;
    }

    private int readRegister(byte register) {
        Device mlanServer = deviceManager.getDevice(DeviceManager.MLANSERVER);
        return mlanServer.getDongleMemory(ADDRESS, MEMORY, register);
    }

    private int readSecureRegister(byte register) {
        Device mlanServer = deviceManager.getDevice(DeviceManager.MLANSERVER);
        return mlanServer.getDongleMemory(ADDRESS, SECURE, register);
    }

    private boolean writeRegister(byte register, byte value) {
        Device mlanServer = deviceManager.getDevice(DeviceManager.MLANSERVER);
        return mlanServer.setDongleMemory(ADDRESS, MEMORY, register, value);
    }

    /**
     * Returns true at the first failed read, leaving earlier fields updated and later ones
     * unchanged; returns false once every register is read.
     */
    private boolean readDongle() {
        long newSerial = 0L;
        for (byte i = 0; i < SERIAL_LEN; ++i) {
            int value = readSecureRegister(i);
            if (value == -2) {
                return true;
            }
            newSerial = newSerial * 256L + (long) value;
        }
        serial = newSerial;
        int keyReg = readRegister(KEY_REG);
        if (keyReg == -2) {
            key = 0;
            return true;
        }
        key = keyReg;
        long date = 0L;
        for (byte i = DATE_REG; i < DATE_REG + DATE_LEN; ++i) {
            int value = readRegister(i);
            if (value == -2) {
                return true;
            }
            date = date * 256L + (long) value;
        }
        certificateDate = date;
        int dongleReg = readRegister(BLENDERS_REG);
        if (dongleReg == -2) {
            return true;
        }
        maxBlenders = dongleReg;
        // Option registers hold a lifetime in days counted from the certificate date, and 0xFF
        // means no expiry. With a value of 30, the option is cleared in the field and on the key
        // once now passes the date plus 30 days. The current time is captured once, so all three
        // options are judged against the same instant.
        Calendar calendar = Calendar.getInstance();
        long l = System.currentTimeMillis();
        int extCtrl = readRegister(EXTR_CNTRL_REG);
        if (extCtrl == -2) {
            return true;
        }
        if (extCtrl < 0xFF) {
            calendar.setTimeInMillis(certificateDate);
            calendar.add(Calendar.DATE, extCtrl);
            if (calendar.getTimeInMillis() < l) {
                extCtrl = 0;
                writeRegister(EXTR_CNTRL_REG, (byte) 0);
            }
        }
        this.extCtrl = extCtrl;
        int aims = 0;
        // When AIMS is globally disallowed the register is not read and AIMS stays 0.
        if (AIMSServer.allowAIMS) {
            aims = readRegister(AIMS_REG);
            if (aims == -2) {
                return true;
            }
            if (aims < 0xFF) {
                calendar.setTimeInMillis(certificateDate);
                calendar.add(Calendar.DATE, aims);
                if (calendar.getTimeInMillis() < l) {
                    aims = 0;
                    writeRegister(AIMS_REG, (byte) 0);
                }
            }
        }
        this.AIMS = aims;
        int dnsCtrl = readRegister(DNS_CNTRL_REG);
        if (dnsCtrl == -2) {
            return true;
        }
        if (dnsCtrl < 0xFF) {
            calendar.setTimeInMillis(certificateDate);
            calendar.add(Calendar.DATE, dnsCtrl);
            if (calendar.getTimeInMillis() < l) {
                dnsCtrl = 0;
                writeRegister(DNS_CNTRL_REG, (byte) 0);
            }
        }
        this.dnsCtrl = dnsCtrl;
        return false;
    }
}
