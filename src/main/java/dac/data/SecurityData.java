/*
 * Holds one user's security record (a 20-byte SHA digest of the password, a security level, a
 * permission flag and a 64-bit privilege mask) and moves it to and from a ByteBuffer. The
 * inherited version field decides the binary layout, since toBytes, fromBytes and length all
 * branch on it. A record must therefore carry the version of the bytes it handles. copyFrom and
 * copy move every field, version included.
 */
package dac.data;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityData extends AbstractData {
    private static final long serialVersionUID = 3078530696564763173L;

    public static final int VERSION = 3;
    public static final int VERSION2 = 2;

    public static final short LEVEL1 = 0;
    public static final short LEVEL2 = 1;
    public static final short LEVEL3 = 2;
    public static final short LEVEL4 = 3;
    public static final short LEVEL5 = 4;

    /**
     * Privilege ids are bit positions in the privilege mask tested by hasPrivilege; for example,
     * SECURITY_ADMIN checks bit 56.
     */
    public static final long ADD_TO_DATABASE   = 0L;
    public static final long DELETE_RECORDS    = 1L;
    public static final long PURGE_ARCHIVE     = 2L;
    public static final long DOWNLOAD_RECIPE   = 8L;
    public static final long PARAMETER         = 9L;
    public static final long KEYPAD            = 10L;
    public static final long CONTROL_SCREEN    = 11L;
    public static final long CERTIFICATE       = 12L;
    public static final long VIEW_SCREEN       = 16L;
    public static final long REPORTING         = 17L;
    public static final long AIMS              = 24L;
    public static final long SETUP             = 32L;
    public static final long SERVER            = 33L;
    public static final long SECURITY_ADMIN    = 56L;

    public static final int LEN_PASSWORD   = 20;
    public static final int NUM_OF_FIELDS  = 4;

    /**
     * Always 20 bytes, the SHA-1 digest length. setPassword and copyFrom overwrite its contents,
     * so the array itself is never replaced.
     */
    private final byte[] password = new byte[LEN_PASSWORD];
    private short security = LEVEL5;
    private boolean permission = false;
    private long privilege = 0;

    /**
     * Byte widths summed by length: 20*1 + 2 + 1 = 23 bytes, plus 8 for the privilege mask from
     * version 3 on, giving 31.
     */
    private static final int MAX_PASSWORD   = 1;
    private static final int MAX_SECURITY   = 2;
    private static final int MAX_PERMISSION = 1;
    private static final int MAX_PRIVILEGE  = 8;

    public SecurityData() {
        super(VERSION);
    }

    public void copyFrom(Data data) {
        SecurityData security = (SecurityData) data;
        System.arraycopy(security.password, 0, this.password, 0, this.password.length);
        this.security = security.security;
        this.permission = security.permission;
        this.privilege = security.privilege;
        this.version = security.version;
    }

    public ByteBuffer toBytes(ByteBuffer buf) {
        // Field order must match fromBytes: password, security, permission byte (1 or 0), then
        // privilege only for version 3 or later.
        if (this.version >= VERSION2) {
            buf.put(this.password, 0, LEN_PASSWORD);
            buf.putShort(this.security);
            buf.put((byte) (this.permission ? 1 : 0));
        }

        if (this.version >= VERSION) {
            buf.putLong(this.privilege);
        }

        return buf;
    }

    /**
     * Compares the stored digests byte by byte and visits all 20 even after a mismatch. Equal
     * digests are taken as equal passwords.
     */
    public boolean passwdEquals(SecurityData data) {
        boolean rc = true;

        for (int i = 0; i < password.length; i++) {
            if (password[i] != data.password[i]) {
                rc = false;
            }
        }

        return rc;
    }

    public short getSecurity() {
        return this.security;
    }

    public boolean getPermission() {
        return this.permission;
    }

    public long getPrivilege() {
        return this.privilege;
    }

    public boolean hasPrivilege(long privID) {
        // The unsigned shift brings bit privID down to position 0; with privilege = 1L << 56,
        // privID 56 yields 1 and true. Java uses only the low 6 bits of a long shift count, so ids
        // above 63 wrap.
        long result = (this.privilege >>> privID) & 1;

        return (result == 1);
    }

    public SecurityData copy() {
        SecurityData security = new SecurityData();
        security.copyFrom(this);

        return security;
    }

    public int length() {
        int rc = 0;
        rc += LEN_PASSWORD * MAX_PASSWORD;
        rc += MAX_SECURITY;
        rc += MAX_PERMISSION;

        if (this.version >= VERSION) {
            rc += MAX_PRIVILEGE;
        }

        return rc;
    }

    public void fromBytes(ByteBuffer buf) {
        // Reads in toBytes order and picks fields by this.version, so the version must be set
        // before the call. A version-2 record leaves privilege untouched.
        if (this.version >= VERSION2) {
            buf.get(this.password, 0, LEN_PASSWORD);
            this.security = buf.getShort();
            this.permission = buf.get() != 0;
        }

        if (this.version >= VERSION) {
            this.privilege = buf.getLong();
        }
    }

    public void setPassword(String password) {
        try {
            // "SHA" resolves to SHA-1, whose 20-byte digest fills the password array exactly.
            // getBytes uses the platform default charset.
            MessageDigest digest = MessageDigest.getInstance("SHA");
            digest.update(password.getBytes());

            byte[] buf = digest.digest();
            System.arraycopy(buf, 0, this.password, 0, this.password.length);
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public void setSecurity(short security) {
        this.security = security;
    }

    public void setPermission(boolean permission) {
        this.permission = permission;
    }

    public void setPrivilege(long privilege) {
        this.privilege = privilege;
    }
}
