/*
 * Identifies a security record by a user id kept as a 20-character string and written or read as
 * 20 bytes. Ids are padded through Util.pad on construction and normalized by setUserId when read
 * back. This means matches and isLessThan compare padded strings exactly.
 */
package dac.data;

import dac.util.Util;

import java.nio.ByteBuffer;

public class SecurityKey extends AbstractKey {
    private static final long serialVersionUID = -155353763279905281L;

    public static final int VERSION       = 3;
    public static final int NUM_OF_FIELDS = 1;
    public static final int MAX_USERID    = 20;

    public static final int V3_LENGTH = MAX_USERID;

    public static final String ADMIN  = "admin";

    private String userId;

    public SecurityKey() {
        this("");
    }

    public SecurityKey(String userId) {
        super(VERSION);
        this.userId = Util.pad(userId, MAX_USERID);
    }

    public void copyFrom(Key id) {
        this.userId = ((SecurityKey) id).userId;
        this.version = ((SecurityKey) id).version;
    }

    public boolean matches(Key id) {
        String userId = ((SecurityKey) id).userId;

        return this.userId.equals(userId);
    }

    public ByteBuffer toBytes(ByteBuffer buf) {
        return buf.put(Util.padBytes(this.userId, MAX_USERID));
    }

    /**
     * Rebuilds through the constructor, so the copy gets VERSION even if this key took another
     * version through copyFrom.
     */
    public final SecurityKey copy() {
        return new SecurityKey(this.userId);
    }

    public String getUserId() {
        return this.userId;
    }

    public boolean isLessThan(Key key) {
        if (key instanceof SecurityKey) {
            SecurityKey id = (SecurityKey) key;
            return this.userId.compareTo(id.userId) < 0;
        }

        return false;
    }

    public int length() {
        return V3_LENGTH;
    }

    public void fromBytes(ByteBuffer buf) {
        // With fewer than 20 bytes left, the key stays unchanged and the buffer position does not
        // move.
        if ((buf.position() + length()) > buf.limit()) return;

        setUserId(Key.makeString(buf, MAX_USERID));
    }

    public void setUserId(String userId) {
        // A 25-character id keeps its first 20 characters, and a 5-character id is padded through
        // Util.pad.
        if (userId.length() == MAX_USERID) {
            this.userId = userId;
        }
        else if (userId.length() < MAX_USERID) {
            this.userId = Util.pad(userId, MAX_USERID);
        }
        else {
            this.userId = userId.substring(0, MAX_USERID);
        }
    }

    public String toString() {
        return this.userId;
    }
}
