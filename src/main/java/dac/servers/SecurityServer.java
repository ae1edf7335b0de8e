package dac.servers;

import dac.G2Prefs;
import dac.data.Data;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.DongleInfo;
import dac.data.Key;
import dac.data.SecurityData;
import dac.data.SecurityInfo;
import dac.data.SecurityKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.remote.RemoteClientId;

import java.util.Arrays;

public class SecurityServer implements DatabaseActionListener {
    static final long FULL_PRIVILEGE = 0x01ffffffffffffffL;
    // FIXME remove and add dynamic privileges check
    private boolean securityEnabled = false;
    private final DataServer dataServer;
    private final RemoteClientId serverClient;
    private final Dongle dongle;
    private SecurityInfo[] usersInfo = new SecurityInfo[16];
    /**
     * 
     * @param aDataServer
     *            The data server.
     * @param aDongle
     *            The hardware dongle.
     */
    SecurityServer(DataServer aDataServer, Dongle aDongle) {
        dongle = aDongle;
        dataServer = aDataServer;
        dataServer.addDatabaseActionListener(this);
        serverClient = openConnectionLevel5();
    }

    /**
     * 
     * @param aId
     *            The id
     */
    void closeConnection(RemoteClientId aId) {
        usersInfo[aId.id] = null;
        dataServer.closeConnection(aId);
    }

    /**
     * 
     * @param aDba
     *            The database action.
     */
    @Override
    public void dbAction(DatabaseActionEvent aDba) {
        databaseActionPerformed(aDba.getDatabaseAction());
    }

    /**
     * 
     * @param aDatabaseAction
     *            The database action.
     */
    private void databaseActionPerformed(DatabaseAction aDatabaseAction) {
        // only setup database (7): security flag (7) and language (2)
        if (aDatabaseAction.getDatabaseCode() != 7)
            return;
        if (aDatabaseAction.getMethod().isUpdate()) {
            SetupKey key = (SetupKey) aDatabaseAction.getKey();
            SetupData data = (SetupData) aDatabaseAction.getData();
            if (key.getId() == 7)
                securityEnabled = data.getB();
            else if (key.getId() == 2)
                G2Prefs.language = data.getShort();
        }
    }

    /**
     * 
     * @return The value of security enabled.
     */
    boolean isSecurityEnabled() {
        return securityEnabled;
    }

    /**
     * 
     * @return The copy of security for given user.
     */
    SecurityInfo getSecurityInfo(RemoteClientId aId) {
        // FIXME remove object cloning
        if (usersInfo[aId.id] == null)
            return null;
        return new SecurityInfo(usersInfo[aId.id]);
    }

    /**
     * 
     * @return The security information for given user.
     */
    private SecurityInfo findSecurityInfo(RemoteClientId aId) {
        return usersInfo[aId.id];
    }

    /**
     * 
     * @return The user name for given user.
     */
    String getUserName(RemoteClientId aId) {
        if (usersInfo[aId.id] == null)
            return null;
        return usersInfo[aId.id].username;
    }

    /**
     * 
     * @param aId
     *            The id.
     * @param aPrivilege
     *            The parameter for privilege.
     * @return True if the user has the privilege otherwise false.
     */
    public boolean hasPrivilege(RemoteClientId aId, long aPrivilege) {
        return findSecurityInfo(aId).hasPrivilege(aPrivilege);
    }

    /**
     * 
     * @return The dongle information.
     */
    public DongleInfo getDongleInfo() {
        return dongle.getDongleInfo();
    }

    /**
     * 
     * @return True or false.
     */
    boolean checkDongle() {
        return dongle.checkDongle();
    }

    /**
     * 
     * @param aCertificate
     *            The certificate for registration
     * @return The result code of the registration.
     */
    synchronized final int registerCertificate(String aCertificate) {
        // TODO add error texts
        int retcode;
        retcode = dongle.registerCertificate(aCertificate);
        switch (retcode) {
        case 1:
            G2Server.err.println("Error updating security key!");
            break;
        case 2:
            G2Server.err.println("Invalid certificate!");
            break;
        case 3:
            G2Server.err.println("Old certificate! Ignored.");
            break;
        case 4:
            G2Server.err.println("Incorrect certificate serial number.");
            break;
        }
        return retcode;
    }

    /**
     * 
     * @return The server client id.
     */
    RemoteClientId init() {
        SetupKey key = new SetupKey(7);
        SetupData data = new SetupData();
        data.setB(false);
        SecurityKey k2 = new SecurityKey();
        SecurityData d2 = new SecurityData();
        if (dataServer.processRequest(serverClient, 10,
                DatabaseMethod.GET_RECORD_COUNT, k2, d2, false) == 0) {
            dataServer.processRequest(serverClient, 7, DatabaseMethod.WRITE, key,
                    data, true);
        } else {
            if (dataServer.processRequest(serverClient, 7, DatabaseMethod.GET,
                    key, data, false) == 0) {
                securityEnabled = data.getB();
            } else {
                data.setB(securityEnabled);
                dataServer.processRequest(serverClient, 7, DatabaseMethod.WRITE,
                        key, data, true);
            }
        }
        return serverClient;
    }

    /**
     * 
     * @return The server client id.
     */
    RemoteClientId getServerClient() {
        return serverClient;
    }

    /**
     * 
     * @param aId
     *            The user id.
     * @param aK
     *            The key.
     * @param aD
     *            The data.
     */
    private void addUser(RemoteClientId aId, SecurityKey aK, SecurityData aD) {
        while (aId.id >= usersInfo.length) {
            usersInfo = Arrays.copyOf(usersInfo, usersInfo.length * 2);
        }
        usersInfo[aId.id] = new SecurityInfo(aK, aD);
    }

    /**
     * 
     * @return The id of the new connection with full privileges.
     */
    private RemoteClientId openConnectionLevel5() {
        RemoteClientId ret = dataServer.openConnection(false);
        SecurityKey k = new SecurityKey();
        SecurityData d = new SecurityData();
        d.setSecurity((short) 4);
        d.setPermission(false);
        d.setPrivilege(FULL_PRIVILEGE); // FIXME specific require acce
        addUser(ret, k, d);
        return ret;
    }

    /**
     * 
     * @param aUserName
     *            The name of user.
     * @param aPassword
     *            The password string.
     * @return The open connection data.
     */
    RemoteClientId openConnection(String aUserName, String aPassword, boolean aPersistent) {
        RemoteClientId ret = new RemoteClientId(0, 0);
        SecurityKey k = new SecurityKey(aUserName);
        SecurityData d = new SecurityData();
        int retcode;
        if (securityEnabled) {
            retcode = dataServer.processRequest(serverClient, 10,
                    DatabaseMethod.GET, k, d, false);
            if (retcode != 0)
                return ret;
            SecurityData d2 = new SecurityData();
            d2.setPassword(aPassword);
            if (!d.passwdEquals(d2))
                return ret;
        } else {
            d.setSecurity((short) 4);
            d.setPrivilege(FULL_PRIVILEGE); // FIXME specific require acce
            d.setPermission(false);
        }
        ret = dataServer.openConnection(aPersistent);
        addUser(ret, k, d);
        return ret;
    }

    /**
     * 
     * @param aId
     *            The user id.
     * @param aUserName
     *            The user name.
     * @param aPassword
     *            The administrator password.
     * @return true if operation was successful otherwise false.
     */
    boolean toggleSecurity(RemoteClientId aId, String aUserName, String aPassword) {
        // disabling E/E Manager security can do only user with admin privilege
        // enabling E/E Manager for case security enabled and none nor admin
        // privilege
        // disabling E/E Manager for case security enabled and admin privilege
        // password must equals
        // enabling E/E Manager for case security disabled and user is admin
        // only if paswword is equals to stored admin
        SecurityInfo info = findSecurityInfo(aId);
        if (info == null)
            return false;
        SecurityKey k = new SecurityKey("admin");
        SecurityData d = new SecurityData();
        int retCode = dataServer.processRequest(serverClient, 10,
                DatabaseMethod.GET, k, d, false);
        if (retCode != 0) {
            retCode = dataServer.processRequest(serverClient, 10,
                    DatabaseMethod.GET_RECORD_COUNT, k, d, false);
            if (retCode != 0)
                return false;
            k.setUserId("admin");
            SecurityData sd = new SecurityData();
            sd.setPassword(aPassword);
            sd.setSecurity((short) 4);
            sd.setPermission(true);
            sd.setPrivilege(FULL_PRIVILEGE);
            retCode = dataServer.processRequest(serverClient, 10,
                    DatabaseMethod.WRITE, k, sd, false);
            if (retCode != 0)
                return false;
            SetupKey sk = new SetupKey();
            SetupData sdd = new SetupData();
            sk.setId(7);
            sdd.setB(true);
            retCode = dataServer.processRequest(serverClient, 7,
                    DatabaseMethod.WRITE, sk, sdd, true);
            if (retCode != 0)
                return false;
            return true;
        }
        if (!aUserName.trim().equals("admin"))
            return false;
        if (!info.isAdmin() && securityEnabled)
            return false;
        SecurityData dd = new SecurityData();
        dd.setPassword(aPassword);
        if (!dd.passwdEquals(d))
            return false;
        dd.setPrivilege(FULL_PRIVILEGE);
        SetupKey sk = new SetupKey();
        SetupData sdd = new SetupData();
        sk.setId(7);
        retCode = dataServer.processRequest(serverClient, 7, DatabaseMethod.GET,
                sk, sdd, false);
        if (retCode != 0)
            return false;
        sdd.setB(!sdd.getB());
        retCode = dataServer.processRequest(serverClient, 7, DatabaseMethod.WRITE,
                sk, sdd, true);
        if (retCode != 0)
            return false;
        return true;
    }

    /**
     * 
     * @param aClientId
     *            The id
     * @param aDatabaseCode
     *            The code for database.
     * @param aDatabaseMethod
     *            The code for database.
     * @param aKey
     *            The key.
     * @param aData
     *            The data.
     * @param isFullSet
     *            the flag.
     * @return The metoda return data/dataserver data for remote clients.
     */
    int processRequest(RemoteClientId aClientId, int aDatabaseCode, DatabaseMethod aDatabaseMethod,
            Key aKey, Data aData, boolean isFullSet) {
        // aDatabaseCode is SETUP and aKey is SetupK for Setups.SECURITY and
        // aDatabaseMethod === DatabaseM.UPDATE -> case invalid, must be toggled
        // through
        // toggleSecurity. this function requires username info, but if security
        // is not active at the moment of changing by dbaction listener to true
        // this info can not be presented, so service can be forbidden by the
        // way
        // by dataServer.changeData.
        if (!securityEnabled)
            return dataServer.processRequest(aClientId, aDatabaseCode, aDatabaseMethod, aKey, aData,
                    isFullSet);
        SecurityInfo info = findSecurityInfo(aClientId);
        if (info == null)
            return -7;
        switch (aDatabaseCode) {
        case 7:
            if (((SetupKey) aKey).getId() == 7 && aDatabaseMethod != DatabaseMethod.GET)
                return -7;
            return dataServer.processRequest(aClientId, aDatabaseCode, aDatabaseMethod, aKey, aData,
                    isFullSet);
        case 10:
            if (info.isAdmin()) {
                if ((aDatabaseMethod == DatabaseMethod.DELETE)
                        && (((SecurityKey) aKey).getUserId().trim().equals("admin") || !info
                                .isAdmin()))
                    return -7;
                return dataServer.processRequest(aClientId, aDatabaseCode, aDatabaseMethod, aKey,
                        aData, isFullSet);
            }
            if ((aDatabaseMethod == DatabaseMethod.GET || aDatabaseMethod == DatabaseMethod.GET_RECORD_COUNT)
                    && ((SecurityKey) aKey).getUserId().trim().equals(info.username))
                return dataServer.processRequest(aClientId, aDatabaseCode, aDatabaseMethod, aKey,
                        aData, isFullSet);
            return -7;
        }
        return -7;
    }

    /**
     * 
     * @param aId
     *            The user id.
     * @param aOldP
     *            The old password.
     * @param aNewP
     *            The new password.
     * @return True if operation was sucessful otherwise false.
     */
    boolean updateUserPassword(RemoteClientId aId, String aOldP, String aNewP) {
        SecurityKey k = new SecurityKey();
        SecurityData d = new SecurityData();
        SecurityData od = new SecurityData();
        k.setUserId(getUserName(aId));
        od.setPassword(aOldP);
        if (dataServer.processRequest(serverClient, 10, DatabaseMethod.GET, k,
                d, false) != 0)
            return false;
        if (!d.passwdEquals(od))
            return false;
        d.setPassword(aNewP);
        return dataServer.processRequest(serverClient, 10,
                DatabaseMethod.UPDATE, k, d, true) == 0;
    }

    /**
     * Update the privileges of connected user.
     * 
     * @param aId
     *            The user id.
     * @param aNP
     *            the mask of privileges.
     * @return True if operation was sucessful otherwise false.
     */
    boolean updateUserPrivileges(RemoteClientId aId, long aNP) {
        SecurityKey k = new SecurityKey();
        SecurityData d = new SecurityData();
        int retcode;
        k.setUserId(getUserName(aId));
        if (dataServer.processRequest(serverClient, 10, DatabaseMethod.GET, k,
                d, false) != 0)
            return false;
        SecurityData od = new SecurityData();
        od.copyFrom(d);
        od.setPrivilege(aNP);
        retcode = dataServer.processRequest(serverClient, 10,
                DatabaseMethod.UPDATE, k, od, true);
        if (retcode == 0) {
            usersInfo[aId.id] = new SecurityInfo(k, od);
            return true;
        }
        return false;
    }
}
