/*
 * Serializable snapshot of a user's name, level, permission flag and privilege mask, built from a
 * SecurityKey and SecurityData pair or copied from another snapshot.
 */
package dac.data;

import java.io.Serializable;

public class SecurityInfo implements Serializable {
    private static final long serialVersionUID = -354761439826928119L;

    public final String username;
    public short securityLevel;
    public boolean permit;
    public long privilege;

    public SecurityInfo(SecurityKey id, SecurityData data) {
        // Trimmed so the padded 20-character key id compares directly with SecurityKey.ADMIN in
        // isAdmin.
        this.username = id.getUserId().trim();
        this.securityLevel = data.getSecurity();
        this.permit = data.getPermission();
        this.privilege = data.getPrivilege();
    }

    public SecurityInfo(SecurityInfo id) {
        this.username = id.username;
        this.securityLevel = id.securityLevel;
        this.permit = id.permit;
        this.privilege = id.privilege;
    }

    public boolean hasPrivilege(long privID) {
        long result = (this.privilege >>> privID) & 1;

        return (result == 1);
    }

    public boolean isAdmin() {
        return SecurityKey.ADMIN.equals(this.username);
    }
}
