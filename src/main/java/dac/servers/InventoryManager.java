package dac.servers;

import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.GeneralMaterialData;
import dac.data.GeneralMaterialKey;
import dac.data.MaterialUsageData;
import dac.data.MaterialUsageKey;
import dac.remote.RemoteClientId;

/** Class to process data base actions to keep material use and inventory levels in sync.</br> */
class InventoryManager implements DatabaseActionListener {
    private DataServer dataServer = MlanDac.getDataServer();
    private RemoteClientId clientId = MlanDac.get().getServerClient();
    
    /** Constructor.<br>
     *   Starts the inventory manager.</br> */
    InventoryManager() {
        this("Starting Inventory Manager.");
    }

    /** Constructor.<br>
     *   Starts the inventory manager.</br>
     *  @param message The message to log on startup.</br> */
     InventoryManager(final String message) {
        G2Server.debug.println(message);
        // The field initializers have already run here, so dataServer is set before this object
        // registers itself.
        dataServer.addDatabaseActionListener(this);
    }

    /** {@inheritDoc}<br/>
     *   Called by DataServer to notify the Inventory Manager of database changes.</br> */
    public void dbAction(final DatabaseActionEvent event) {
        databaseActionPerformed(event.getDatabaseAction());
    }


    /** Process a database command from the server.</br>
     * @param action The action object to process.</br> */
    private void databaseActionPerformed(final DatabaseAction action) {
        // ...only material usage writes (database 5) affect the inventory
        if (action.getDatabaseCode() != 5) return;
        if (action.getMethod() != DatabaseMethod.WRITE) return;

        // These casts rely on database 5 always carrying material usage keys and data.
        MaterialUsageKey key = (MaterialUsageKey) action.getKey();
        MaterialUsageData data = (MaterialUsageData) action.getData();
        if (key.getTagType() != 1) return;

        // ...deduct the usage from the general material (database 2) quantity on hand
        GeneralMaterialKey matKey = new GeneralMaterialKey(key.getMatCode().trim());
        GeneralMaterialData matData = new GeneralMaterialData();
        // The update happens only when the GET returns 0. For example, a quantity on hand of 100
        // with a usage of 30 is stored as 70.
        if (dataServer.processRequest(clientId, 2, DatabaseMethod.GET, matKey, matData, false) == 0) {
            matData.setQoh(matData.getQoh() - data.getMatUsage());
            dataServer.processRequest(clientId, 2, DatabaseMethod.UPDATE, matKey, matData, false);
        }
    }

}
