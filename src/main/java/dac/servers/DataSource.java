/*
 * Defines the contract a database back end fulfils: identify itself, open and report connection
 * state per data-source id, run a single keyed request that returns an int status, run a filtered
 * multi-record query that returns a QueryResult, upgrade its schema, and shut down.
 */
package dac.servers;

import dac.data.Data;
import dac.data.DatabaseMethod;
import dac.data.Key;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;

/**
 * <p>
 * Title: DataSource
 * </p>
 * <p>
 * Description: DB Source Interface.
 * </p>
 */
public interface DataSource {

    /**
     * Data-source ids run without gaps from 0 to 22, so MAX_DS (23) is one past the highest id and
     * equals the number of ids.
     */
    int DS_BLENDER = 0;
    int DS_GATEWAY = 1;
    int DS_GENERAL_MATERIAL = 2;
    int DS_LINE = 3;
    int DS_LINE_RECIPE = 4;
    int DS_MATERIAL_USAGE = 5;
    int DS_RETRIEVAL_TIME = 6;
    int DS_SETUP = 7;
    int DS_WSB_RECIPE = 8;
    int DS_LANGUAGE = 9;
    int DS_SECURITY = 10;
    int DS_AIMS = 11;
    int DS_SUPPLIER = 12;
    int DS_AIMSHISTORY = 13;
    int DS_ACTIVITY = 14;
    int DS_FILTER = 15;
    int DS_INVENTORY = 16;
    int DS_LINE_HISTORY = 17;
    int DS_LAYER_HISTORY = 18;
    int DS_REPORT = 19;
    int DS_CBC = 20;
    int DS_SCHED_REPORT = 21;
    int DS_SHADOWBLENDER = 22;

    int MAX_DS = 23;

    String getDescription();

    boolean open(int ds);

    int processRequestExecute(RemoteClientId id, int index, DatabaseMethod method, Key key, Data data);

    <K extends Key, D extends Data> QueryResult<K, D> processMultiRequest(RemoteClientId id, int index,
                                                                          DatabaseMethod method, GenericFilter<K, D> filter);

    void upgradeDatabase(int ds);

    boolean databaseConnected(int ds);

    String getDBName(int ds);

    void shutdown();
}
