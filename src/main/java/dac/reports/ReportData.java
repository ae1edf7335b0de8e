/*
 * Holds one non-negative material usage amount, written and read as a single 8-byte long, with
 * version 2 set on construction.
 */
package dac.reports;

import dac.data.AbstractData;
import dac.data.Data;

import java.nio.ByteBuffer;

public class ReportData extends AbstractData {
           /**
             * The UID number used to serialize the data object.
             */
           private static final long serialVersionUID = 7240508311644971023L;
           public static final int VERSION = 2;
           private static final int MAX_USAGE = 8;
           /**
            * Serialized size in bytes, matching the single putLong in toBytes.
            */
           private static final int length = 8;
           private long materialUsage = 0;
           
           public ReportData() {
        	   super(VERSION);
           }
           
           /**
            * source must be a ReportData; any other Data type fails with a ClassCastException.
            */
           public void copyFrom(final Data source) {
        	   version = ((ReportData)source).version;
        	   materialUsage = ((ReportData)source).materialUsage;
           }
           
           public ByteBuffer toBytes(ByteBuffer buf) {
        	   buf.putLong(materialUsage);
        	   return buf;
           }
           
           public final ReportData copy() {
        	   final ReportData tmp = new ReportData();
        	   tmp.copyFrom(this);
        	   return tmp;
           }
           
           /**
             * @return the material used
             */
           public final long getMaterialUsage() {
        	   return materialUsage;
           }

           public int length() {
        	   return length;  
           }
           
           public void fromBytes(ByteBuffer buf) {
        	   // Goes through the setter, so a negative value read from the buffer is stored as 0.
        	   setMaterialUsage(buf.getLong());
           }

           /**
          * @param materialUsage The material usage to set; negative values are stored as 0.
             */
            public void setMaterialUsage(final long materialUsage) {
                   // Zero and negative values both end up as 0; -5 is stored as 0, while 7 stays
                   // 7.
                   if (materialUsage > 0)
                           this.materialUsage = materialUsage;
                   else
                           this.materialUsage = 0;
            }

}
