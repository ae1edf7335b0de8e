/*
 * Callback contract for cycle-by-cycle database handling; every method receives the blender's key
 * and data, and one also a database method.
 */
package dac.servers;

import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.DatabaseMethod;

public interface CycleByCycleSourceListener {

	public void purgeArchiveCBCDB(BlenderKey blenderKey, BlenderData blenderData);

	public void openCycleByCycleDB(BlenderKey blenderKey, BlenderData blenderData);

	public void blenderDBActionPerform(BlenderKey blenderKey, BlenderData blenderData, DatabaseMethod databaseMethod);
}
