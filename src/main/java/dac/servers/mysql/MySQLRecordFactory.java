/*
 * Turns a numeric record type code into the matching MySQLRecord, handing it the caller's key,
 * data and filter cast to the types that record expects. Codes 124 to 377 all map to
 * cycle-by-cycle records numbered from 1. Any code without a mapping yields null, so callers must
 * check the result.
 */
package dac.servers.mysql;

import dac.data.AIMSData;
import dac.data.AIMSHistoryData;
import dac.data.AIMSHistoryKey;
import dac.data.AIMSKey;
import dac.data.ActivityData;
import dac.data.ActivityKey;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.CycleByCycle;
import dac.data.Data;
import dac.data.FilterData;
import dac.data.FilterKey;
import dac.data.GeneralMaterialData;
import dac.data.GeneralMaterialKey;
import dac.data.InventoryData;
import dac.data.InventoryKey;
import dac.data.Key;
import dac.data.LayerHistoryData;
import dac.data.LayerHistoryKey;
import dac.data.LineData;
import dac.data.LineHistoryData;
import dac.data.LineHistoryKey;
import dac.data.LineKey;
import dac.data.LineRecipeData;
import dac.data.LineRecipeKey;
import dac.data.MaterialUsageData;
import dac.data.MaterialUsageKey;
import dac.data.RetrievalTimeData;
import dac.data.RetrievalTimeKey;
import dac.data.SupplierData;
import dac.data.SupplierKey;
import dac.data.WSBRecipeData;
import dac.data.WSBRecipeKey;
import dac.data.filters.SQLFilter;
import dac.servers.SBData;
import dac.servers.SBKey;

/**
 * Holds no state; each call builds a new record.
 */
public class MySQLRecordFactory {

   
	/**
	 * Passes null key, data and filter, which get through every cast below unchanged.
	 */
	public static MySQLRecord createRecord(int type) {
        return createRecord(type, null, null, null);
    }
    /**
     * Each case casts key and data to that record's classes. A non-null argument of another class
     * throws ClassCastException here rather than later inside the record.
     */
    public static MySQLRecord createRecord(int type, Key key, Data data, SQLFilter filter) {
        switch (type) {
            case 0:
                return new BlenderRecord((BlenderKey)key, (BlenderData) data, filter);
                
            case 3:
                return new LineRecord((LineKey)key, (LineData) data, filter);
                
            case 4:
                return new LineRecipeRecord((LineRecipeKey)key,(LineRecipeData)data, filter);
                
            case 8:
                return new WSBRecipeRecord((WSBRecipeKey)key,(WSBRecipeData)data,filter);
                
            case 2:
                return new GeneralMaterialRecord((GeneralMaterialKey) key, (GeneralMaterialData) data, filter);
                
            case 6:
              return new RetrievalTimeRecord((RetrievalTimeKey) key, (RetrievalTimeData) data, filter);
            
            case 17:
              return new LineHistoryMapper((LineHistoryKey) key, (LineHistoryData) data, filter);
              
            case 5:
                return new MaterialUsageRecord((MaterialUsageKey) key, (MaterialUsageData) data, filter);
              
            case 12:
              return new SupplierRecord((SupplierKey)key,(SupplierData)data, filter);
              
            case 11:
                return new AIMSRecord((AIMSKey)key,(AIMSData)data,filter);
              
            case 13:
                return new AIMSHistoryRecord((AIMSHistoryKey) key,(AIMSHistoryData)data, filter);
                
            case 14:
                return new ActivityRecord((ActivityKey)key,(ActivityData)data, filter);
                
            case 16:
                return new InventoryRecord((InventoryKey)key,(InventoryData)data, filter);
            
            case 18:
              return new LayerHistoryMapper((LayerHistoryKey) key,(LayerHistoryData)data, filter);
            
            case 15:
              return new FilterRecord((FilterKey)key, (FilterData)data, filter);
            
            case 381:
              return new SBRecord((SBKey)key, (SBData)data, filter);
            
            // The table number is type - 123, so 124 gives 1 and 377 gives 254; these records take
            // the key as a CycleByCycle and no data object.
            default:
                // types 124..377 map to cycle-by-cycle tables numbered from 1
                if ( (type >= 124) && (type < 378)) {
                    return new CBCRecord((short)(type - 124 + 1), (CycleByCycle)key, filter);
                }
                else
                    return null;

        }
    }

    /**
     * Private so the class is only used through its static methods.
     */
    private MySQLRecordFactory() {
    }

}
