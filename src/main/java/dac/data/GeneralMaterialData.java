/*
 * Holds one material record (description, type, stock on hand, up to three suppliers with
 * per-supplier timing values, order quantities and prices, lateness counts and specific gravity)
 * and converts it to and from a fixed-width binary record, a text export and a deep copy. The
 * inherited version field selects the binary layout. Version 2 writes description, one supplier
 * code, type, cost and quantity on hand. Versions 3 and 4 drop cost and the single supplier code
 * and add the three-supplier arrays and order data, and version 4 also appends specific gravity.
 * toBytes, fromBytes and length each switch on that same version, so a layout change must be made
 * in all three together.
 */
package dac.data;

import com.peldalin.gg.common.MaterialType;

import dac.util.Util;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class GeneralMaterialData extends AbstractData {
	
   private static final long serialVersionUID = 5190262969491515612L;

   /**
    * The constructor passes this to the superclass, so a new record uses the version 4 layout
    * until copyFrom or other code changes the inherited version.
    */
   public static final int VERSION = 4;
   
   public static final int VERSION4 = 4;
   public static final int VERSION3 = 3;
   public static final int VERSION2 = 2;
   
   /**
    * Size of the supplier, leadTime, shipTime and emergencyShipTime arrays. Valid indexes for the
    * indexed getters and setters are 0 to 2; any other index throws
    * ArrayIndexOutOfBoundsException.
    */
   public static final int NUM_OF_SUPPLIERS = 3;
   
   /**
    * The MAX_ constants are byte widths of fields in the binary record: 8 for each long, 4 for
    * each int, 1 for the type byte and for the auto-order flag, and fixed widths for the
    * description and supplier codes.
    */
   public static final int MAX_DESC          =  80;
   public static final int MAX_SUPPLIER_CODE =  40;
   public static final int MAX_TYPE          =   1;
   private static final int MAX_COST          =   8;
   public static final int MAX_QOH           =   8;
   private static final int MAX_MIN_STOCK_LEVEL   =   4;
   private static final int MAX_LEAD_TIME    =   4;
   private static final int MAX_SHIP_TIME    =   4;
   private static final int MAX_AVE_USAGE_RATE        =   8;
   private static final int MAX_ADVANCE_NOTICE_TIME   =   4;
   private static final int MAX_EMERGENCY_SHIP_TIME   =   4;
   private static final int MAX_NORMAL_ORDER_QTY      =   8;
   private static final int MAX_NORMAL_ORDER_QTY_PRICE        =   8;
   private static final int MAX_BEST_PRICE_QTY        =   8;
   private static final int MAX_BEST_PRICE_QTY_PRICE  =   8;
   private static final int MAX_MIN_SUPPLIER_ACC_QTY  =   8;
   private static final int MAX_MIN_SUPPLIER_ACC_QTY_PRICE  =  8;
   private static final int MAX_AUTO_ORDER     =   1;
   private static final int MAX_ACK_LATE     =   4;
   private static final int MAX_SHIP_LATE    =   4;
   private static final int MAX_RECIEVED_LATE       =   4;
   private static final int MAX_SPECIFIC_GRAVITY   =	4;

   /**
    * Sums to 326 bytes, the same total that length() computes for version 4: 80 + 1 + 8 + 4 + 3*40
    * + 3*(4+4+4) + 7*8 + 1 + 5*4.
    */
   private static final int length = MAX_DESC +
                                     MAX_TYPE + MAX_QOH + MAX_MIN_STOCK_LEVEL + 
                                     (MAX_SUPPLIER_CODE * NUM_OF_SUPPLIERS) +
                                     (MAX_LEAD_TIME * NUM_OF_SUPPLIERS) +
                                     (MAX_SHIP_TIME * NUM_OF_SUPPLIERS) +
                                     (MAX_EMERGENCY_SHIP_TIME * NUM_OF_SUPPLIERS) +
                                     MAX_AVE_USAGE_RATE + MAX_NORMAL_ORDER_QTY + MAX_NORMAL_ORDER_QTY_PRICE +
                                     MAX_BEST_PRICE_QTY + MAX_BEST_PRICE_QTY_PRICE + MAX_MIN_SUPPLIER_ACC_QTY +
                                     MAX_MIN_SUPPLIER_ACC_QTY_PRICE + MAX_AUTO_ORDER + MAX_ACK_LATE + 
                                     MAX_SHIP_LATE + MAX_RECIEVED_LATE + MAX_ADVANCE_NOTICE_TIME + MAX_SPECIFIC_GRAVITY;

   public static final int LEN_COST          =  18;
   public static final int LEN_QOH           =  18;
   public static final int LEN_TYPE          =   2;
   public static final int LEN_MIN_STOCK_LEVEL   =   19;
   public static final int LEN_LEAD_TIME    =   9;
   public static final int LEN_SHIP_TIME    =   9;
   public static final int LEN_AVE_USAGE_RATE       =   19;
   public static final int LEN_ADVANCE_NOTICE_TIME  =   9;
   public static final int LEN_EMERGENCY_SHIP_TIME  =   9;
   public static final int LEN_NORMAL_ORDER_QTY     =   19;
   public static final int LEN_NORMAL_ORDER_QTY_PRICE  =   19;
   public static final int LEN_BEST_PRICE_QTY     = 19;
   public static final int LEN_BEST_PRICE_QTY_PRICE  = 19;
   public static final int LEN_MIN_SUPPLIER_ACC_QTY = 19;
   public static final int LEN_MIN_SUPPLIER_ACC_QTY_PRICE = 19;
   public static final int LEN_ACK_LATE = 9;
   public static final int LEN_SHIP_LATE = 9;
   public static final int LEN_RECIEVED_LATE = 9;
   public static final int LEN_SPECIFIC_GRAVITY = 9;
   public static final int LEN_SG_WHOLE = 7;
   public static final int LEN_SG_FRACTION = 3;

   public static final double DIVISOR = 1000.0;
   
   ////// INSTANCE VARIABLES /////////

   private String desc;
   /**
    * Single supplier code; only the version 2 layout stores it, so under versions 3 and 4
    * fromBytes leaves it as it was.
    */
   private String supplierCode;
   private MaterialType type;
   /**
    * Only the version 2 layout stores cost; under versions 3 and 4 it survives only through
    * copyFrom and export.
    */
   private long cost;
   /**
    * Quantity on hand; setQoh keeps it at zero or above.
    */
   private long qoh;
   private int minStockLevel;
   /**
    * Each element is held padded to MAX_SUPPLIER_CODE characters by setSupplier(String,int).
    */
   private String[] supplier;
   private int[] leadTime;
   private int[] shipTime;
   private int[] emergencyShipTime;
   private int advanceNotice;
   private long aveUsageRate;
   private long normalOrderQty;
   private long normalOrderQtyPrice;
   private long bestPriceQty;
   private long bestPriceQtyPrice;
   private long minSupplierAcceptedQty;
   private long minSupplierAcceptedQtyPrice;
   private boolean autoOrder;
   private int ackLate;
   private int shipLate;
   private int recievedLate;
   private int specificGravity;

   ///////////////////////////////

   public GeneralMaterialData() {
      // Starts on the version 4 layout with padded empty text fields, type REGRIND, autoOrder
      // false and every number zero.
      super(VERSION);
      setDesc("");
      setSupplier("");
      type = MaterialType.REGRIND;
      cost = 0L;
      qoh = 0L;
      minStockLevel = 0;
      // The arrays must be allocated before the loop below, because setSupplier(String,int) writes
      // into supplier[i] and would throw NullPointerException on an unallocated array.
      supplier = new String[NUM_OF_SUPPLIERS];
      leadTime = new int[NUM_OF_SUPPLIERS];
      shipTime = new int[NUM_OF_SUPPLIERS];
      emergencyShipTime = new int[NUM_OF_SUPPLIERS];
      for(int i = 0; i<NUM_OF_SUPPLIERS; i++) {
    	  setSupplier("",i);
    	  leadTime[i] = 0;
    	  shipTime[i] = 0;
    	  emergencyShipTime[i] = 0;
      }
      advanceNotice = 0;
      aveUsageRate = 0L;
      normalOrderQty = 0L;
      normalOrderQtyPrice = 0L;
      bestPriceQty = 0L;
      bestPriceQtyPrice = 0L;
      minSupplierAcceptedQty = 0L;
      minSupplierAcceptedQtyPrice = 0L;
      autoOrder= false;
      ackLate = 0;
      shipLate = 0;
      recievedLate = 0;
      specificGravity = 0;
   }

   /**
    * Copies every field from d, which must be a GeneralMaterialData or the casts throw
    * ClassCastException. Array elements are copied one by one into this object's own arrays, so
    * the two objects share no array. The version is copied too, so the copy writes and reads the
    * same layout as its source.
    */
   @Override
   public void copyFrom(Data d) {
      setDesc(((GeneralMaterialData)d).getDesc());
      setSupplier(((GeneralMaterialData)d).getSupplier());
      setType(((GeneralMaterialData)d).getType());
      setCost(((GeneralMaterialData)d).getCost());
      setQoh(((GeneralMaterialData)d).getQoh());
      setMinStockLevel(((GeneralMaterialData)d).minStockLevel);
      
      for(int i=0; i<NUM_OF_SUPPLIERS;i++) {
    	  setSupplier(((GeneralMaterialData)d).getSupplier(i),i);
    	  leadTime[i]=((GeneralMaterialData)d).leadTime[i];
    	  shipTime[i]=((GeneralMaterialData)d).shipTime[i];
    	  emergencyShipTime[i]=((GeneralMaterialData)d).emergencyShipTime[i];
      }
      aveUsageRate = ((GeneralMaterialData)d).aveUsageRate;
      normalOrderQty = ((GeneralMaterialData)d).normalOrderQty;
      normalOrderQtyPrice = ((GeneralMaterialData)d).normalOrderQtyPrice;
      bestPriceQty = ((GeneralMaterialData)d).bestPriceQty;
      bestPriceQtyPrice = ((GeneralMaterialData)d).bestPriceQtyPrice;
      minSupplierAcceptedQty = ((GeneralMaterialData)d).minSupplierAcceptedQty;
      minSupplierAcceptedQtyPrice = ((GeneralMaterialData)d).minSupplierAcceptedQtyPrice;
      autoOrder = ((GeneralMaterialData)d).autoOrder;
      ackLate = ((GeneralMaterialData)d).ackLate;
      shipLate = ((GeneralMaterialData)d).shipLate;
      recievedLate = ((GeneralMaterialData)d).recievedLate;
      advanceNotice = ((GeneralMaterialData)d).advanceNotice;
      specificGravity = ((GeneralMaterialData)d).specificGravity;
      version = ((GeneralMaterialData)d).version;
   }

   // Record layout depends on the version
   @Override
   public ByteBuffer toBytes(ByteBuffer bb) {
	   // Writes the fields at bb's position in the order fromBytes reads them for the same
	   // version. For an unknown version nothing is written and bb is returned unchanged. bb needs
	   // at least length() bytes remaining, or the put calls throw BufferOverflowException.
	   switch (version) {
	   case VERSION2:
		   bb.put(Util.padBytes(getDesc(),MAX_DESC));
		   bb.put(Util.padBytes(getSupplier(),MAX_SUPPLIER_CODE));
		   bb.put((byte)getType().getValue());
		   bb.putLong(getCost());
		   bb.putLong(getQoh());
		   break;
	   case VERSION3:
		   bb.put(Util.padBytes(getDesc(),MAX_DESC));
		   bb.put((byte)getType().getValue());
		   bb.putLong(qoh);
		   bb.putInt(minStockLevel);
		   // Arrays.copyOf cuts each code's bytes to MAX_SUPPLIER_CODE or fills them out with zero
		   // bytes, so every supplier slot is exactly 40 bytes wide. getBytes uses the platform
		   // default charset.
		   for(int i=0; i<NUM_OF_SUPPLIERS;i++) 
			   bb.put(Arrays.copyOf(getSupplier(i).getBytes(), MAX_SUPPLIER_CODE));
		   for(int i=0; i<NUM_OF_SUPPLIERS;i++) 
			   bb.putInt(leadTime[i]);
		   for(int i=0; i<NUM_OF_SUPPLIERS;i++) 
			   bb.putInt(shipTime[i]);	  
		   for(int i=0; i<NUM_OF_SUPPLIERS;i++) 
			   bb.putInt(emergencyShipTime[i]);	   
		   bb.putLong(aveUsageRate);
		   bb.putLong(normalOrderQty);
		   bb.putLong(normalOrderQtyPrice);
		   bb.putLong(bestPriceQty);
		   bb.putLong(bestPriceQtyPrice);
		   bb.putLong(minSupplierAcceptedQty);
		   bb.putLong(minSupplierAcceptedQtyPrice);
		   // The flag takes one byte, 1 for true and 0 for false; fromBytes treats any non-zero
		   // byte as true.
		   bb.put((byte)(autoOrder? 1:0));
		   bb.putInt(ackLate);
		   bb.putInt(shipLate);
		   bb.putInt(recievedLate);
		   bb.putInt(advanceNotice);
		   break;
	   // Version 4 is the version 3 layout followed by the 4-byte specificGravity.
	   case VERSION4:
		   bb.put(Util.padBytes(getDesc(),MAX_DESC));
		   bb.put((byte)getType().getValue());
		   bb.putLong(qoh);
		   bb.putInt(minStockLevel);
		   for(int i=0; i<NUM_OF_SUPPLIERS;i++) 
			   bb.put(Arrays.copyOf(getSupplier(i).getBytes(), MAX_SUPPLIER_CODE));
		   for(int i=0; i<NUM_OF_SUPPLIERS;i++) 
			   bb.putInt(leadTime[i]);
		   for(int i=0; i<NUM_OF_SUPPLIERS;i++) 
			   bb.putInt(shipTime[i]);	  
		   for(int i=0; i<NUM_OF_SUPPLIERS;i++) 
			   bb.putInt(emergencyShipTime[i]);	   
		   bb.putLong(aveUsageRate);
		   bb.putLong(normalOrderQty);
		   bb.putLong(normalOrderQtyPrice);
		   bb.putLong(bestPriceQty);
		   bb.putLong(bestPriceQtyPrice);
		   bb.putLong(minSupplierAcceptedQty);
		   bb.putLong(minSupplierAcceptedQtyPrice);
		   bb.put((byte)(autoOrder? 1:0));
		   bb.putInt(ackLate);
		   bb.putInt(shipLate);
		   bb.putInt(recievedLate);
		   bb.putInt(advanceNotice);
		   bb.putInt(specificGravity);
		   break;
	   default:
		   break;
	   }
      return bb;
   }

   @Override
   public final GeneralMaterialData copy() {
      GeneralMaterialData gmData = new GeneralMaterialData();
      gmData.copyFrom(this);
      return gmData;
   }

   public final long getCost() { 
      return cost; 
   }

   public final String getDesc() { 
      return Util.pad(desc,MAX_DESC);
   }

   public final long getQoh() {
      return qoh; 
   }

   public final String getSupplier() { 
	   return Util.pad(supplierCode,MAX_SUPPLIER_CODE);
   }

   public final MaterialType getType() {
      return type; 
   }

   public final int getMinStockLevel() {
	      return minStockLevel; 
   }

   /**
    * i must be 0 to 2. The stored value is already padded, so the call to pad here only matters if
    * the array element was set some other way.
    */
   public final String getSupplier(int i) { 
	   return Util.pad(supplier[i],MAX_SUPPLIER_CODE);
   }

   public final int getLeadTime(int i) {
      return leadTime[i]; 
   }
   
   public final int getShipTime(int i) {
	      return shipTime[i]; 
   }

   public final int getEmergencyShipTime(int i) {
	      return emergencyShipTime[i]; 
   }

   public final int getAdvanceNotice() {
	      return advanceNotice; 
   }

   public final long getAveUsageRate() {
	      return aveUsageRate; 
   }

   public final long getNormalOrderQty() {
      return normalOrderQty; 
   }
   
   public final long getNormalOrderQtyPrice() {
      return normalOrderQtyPrice; 
   }
   
   public final long getBestPriceQty() {
      return bestPriceQty; 
   }
   
   public final long getBestPriceQtyPrice() {
      return bestPriceQtyPrice; 
   }
   
   public final long getMinSupplierAcceptedQty() {
      return minSupplierAcceptedQty; 
   }
   
   public final long getMinSupplierAcceptedQtyPrice() {
      return minSupplierAcceptedQtyPrice; 
   }
   
   public final boolean getAutoOrder() {
      return autoOrder; 
   }
   
   public final int getAckLate() {
      return ackLate; 
   }
   
   public final int getShipLate() {
      return shipLate; 
   }
   
   public final int getRecievedLate() {
      return recievedLate; 
   }

   public final int getSpecificGravity() {
	      return specificGravity; 
  }
   
   @Override
   public int length() {
	   int size = 0;
	   switch (version) {
	   case VERSION2:
		   size = MAX_DESC + MAX_SUPPLIER_CODE + MAX_TYPE + MAX_COST + MAX_QOH;
		   break;
	   case VERSION3:
		   size = MAX_DESC +
			   MAX_TYPE + MAX_QOH + MAX_MIN_STOCK_LEVEL + 
			   (MAX_SUPPLIER_CODE * NUM_OF_SUPPLIERS) +
			   (MAX_LEAD_TIME * NUM_OF_SUPPLIERS) +
			   (MAX_SHIP_TIME * NUM_OF_SUPPLIERS) +
			   (MAX_EMERGENCY_SHIP_TIME * NUM_OF_SUPPLIERS) +
			   MAX_AVE_USAGE_RATE + MAX_NORMAL_ORDER_QTY + MAX_NORMAL_ORDER_QTY_PRICE +
			   MAX_BEST_PRICE_QTY + MAX_BEST_PRICE_QTY_PRICE + MAX_MIN_SUPPLIER_ACC_QTY +
			   MAX_MIN_SUPPLIER_ACC_QTY_PRICE + MAX_AUTO_ORDER + MAX_ACK_LATE + 
			   MAX_SHIP_LATE + MAX_RECIEVED_LATE + MAX_ADVANCE_NOTICE_TIME;
		   break;
	   case VERSION4:
		   size = MAX_DESC +
			  MAX_TYPE + MAX_QOH + MAX_MIN_STOCK_LEVEL + 
			  (MAX_SUPPLIER_CODE * NUM_OF_SUPPLIERS) +
			  (MAX_LEAD_TIME * NUM_OF_SUPPLIERS) +
			  (MAX_SHIP_TIME * NUM_OF_SUPPLIERS) +
			  (MAX_EMERGENCY_SHIP_TIME * NUM_OF_SUPPLIERS) +
			  MAX_AVE_USAGE_RATE + MAX_NORMAL_ORDER_QTY + MAX_NORMAL_ORDER_QTY_PRICE +
			  MAX_BEST_PRICE_QTY + MAX_BEST_PRICE_QTY_PRICE + MAX_MIN_SUPPLIER_ACC_QTY +
			  MAX_MIN_SUPPLIER_ACC_QTY_PRICE + MAX_AUTO_ORDER + MAX_ACK_LATE + 
			  MAX_SHIP_LATE + MAX_RECIEVED_LATE + MAX_ADVANCE_NOTICE_TIME + MAX_SPECIFIC_GRAVITY;
      break;
	   default:
		   break;
	   }
      return size;
   }

   /**
    * Reads fields from bb's position using the layout picked by this object's current version, not
    * by anything in the buffer, so the version must match the stored record before this call.
    * Fields missing from that layout keep their present values; for example, under version 3 the
    * cost and the single supplier code stay unchanged. The ByteBuffer get calls throw
    * BufferUnderflowException when too few bytes remain.
    */
   @Override
   public void fromBytes(ByteBuffer bb) {
	   switch (version) {
	   case VERSION2:
		   setDesc(Data.makeString(bb,MAX_DESC));
		   setSupplier(Data.makeString(bb,MAX_SUPPLIER_CODE));
		   setType(MaterialType.valueOf(bb.get()));
		   setCost(bb.getLong());
		   setQoh(bb.getLong());
		   break;
	   case VERSION3:
		   setDesc(Data.makeString(bb,MAX_DESC));
		   setType(MaterialType.valueOf(bb.get()));
		   // A negative stored quantity comes back as 0 because setQoh clamps it.
		   setQoh(bb.getLong());
		   setMinStockLevel(bb.getInt());
		   for(int i=0;i<NUM_OF_SUPPLIERS;i++) setSupplier(Data.makeString(bb,MAX_SUPPLIER_CODE),i);
		   for(int i=0;i<NUM_OF_SUPPLIERS;i++) setLeadTime(bb.getInt(),i);
		   for(int i=0;i<NUM_OF_SUPPLIERS;i++) setShipTime(bb.getInt(),i);
		   for(int i=0;i<NUM_OF_SUPPLIERS;i++) setEmergencyShipTime(bb.getInt(),i);
		   setAveUsageRate(bb.getLong());
		   setNormalOrderQty(bb.getLong());
		   setNormalOrderQtyPrice(bb.getLong());
		   setBestPriceQty(bb.getLong());
		   setBestPriceQtyPrice(bb.getLong());
		   setMinSupplierAcceptedQty(bb.getLong());
		   setMinSupplierAcceptedQtyPrice(bb.getLong());
		   // Any non-zero byte reads as true, not just the 1 that toBytes writes.
		   setAutoOrder(bb.get() != 0);
		   setAckLate(bb.getInt());
		   setShipLate(bb.getInt());
		   setRecievedLate(bb.getInt());
		   setAdvanceNotice(bb.getInt());
		   break;
	   case VERSION4:
		   setDesc(Data.makeString(bb,MAX_DESC));
		   setType(MaterialType.valueOf(bb.get()));
		   setQoh(bb.getLong());
		   setMinStockLevel(bb.getInt());
		   for(int i=0;i<NUM_OF_SUPPLIERS;i++) setSupplier(Data.makeString(bb,MAX_SUPPLIER_CODE),i);
		   for(int i=0;i<NUM_OF_SUPPLIERS;i++) setLeadTime(bb.getInt(),i);
		   for(int i=0;i<NUM_OF_SUPPLIERS;i++) setShipTime(bb.getInt(),i);
		   for(int i=0;i<NUM_OF_SUPPLIERS;i++) setEmergencyShipTime(bb.getInt(),i);
		   setAveUsageRate(bb.getLong());
		   setNormalOrderQty(bb.getLong());
		   setNormalOrderQtyPrice(bb.getLong());
		   setBestPriceQty(bb.getLong());
		   setBestPriceQtyPrice(bb.getLong());
		   setMinSupplierAcceptedQty(bb.getLong());
		   setMinSupplierAcceptedQtyPrice(bb.getLong());
		   setAutoOrder(bb.get() != 0);
		   setAckLate(bb.getInt());
		   setShipLate(bb.getInt());
		   setRecievedLate(bb.getInt());
		   setAdvanceNotice(bb.getInt());
		   setSpecificGravity(bb.getInt());
		   break;
	   default:
		   break;
	   }
   }

   ///////////////////////////////////////////////
   // Setters
   ///////////////////////////////////////////////
   public void setCost(long l) {
	   cost = l;
   }

   /**
    * Clamps negative values to zero: setQoh(-5) leaves qoh at 0, while setQoh(0) and setQoh(12)
    * store the value as given.
    */
   public void setQoh(long l) {
	   if (l >= 0) qoh = l;
	   else qoh = 0;
   }

   /**
    * A string already MAX_DESC characters long is kept as is; any other length goes through
    * Util.pad. A null argument throws NullPointerException at s.length().
    */
   public void setDesc(String s) {
      if (s.length() == MAX_DESC) desc = s;
      else desc = Util.pad(s,MAX_DESC);
   }
   
   public void setSpecificGravity(int sg) {
	   specificGravity = sg;
   }
   
   /**
    * Same rule as setDesc, with MAX_SUPPLIER_CODE as the width. Only the version 2 binary layout
    * writes this value.
    */
   public void setSupplier(String s) {
      if (s.length() == MAX_SUPPLIER_CODE) supplierCode = s;
      else supplierCode = Util.pad(s,MAX_SUPPLIER_CODE);
   }

   public void setType(MaterialType t) {
      type = t;
   }

   public void setMinStockLevel(int i) {
      minStockLevel = i;
   }

   /**
    * index i must be 0 to 2; the string is kept if exactly MAX_SUPPLIER_CODE long, otherwise
    * padded.
    */
   public void setSupplier(String s, int i) {
      if (s.length() == MAX_SUPPLIER_CODE) supplier[i] = s;
      else supplier[i] = Util.pad(s,MAX_SUPPLIER_CODE);
   }

   public void setLeadTime(int i, int index) {
      leadTime[index] = i;
   }

   public void setShipTime(int i, int index) {
      shipTime[index] = i;
   }

   public void setEmergencyShipTime(int i, int index) {
      emergencyShipTime[index] = i;
   }
   
   public void setAdvanceNotice(int i) {
      advanceNotice = i;
   }

   public void setAveUsageRate(long l) {
	      aveUsageRate = l;
   }

   public void setNormalOrderQty(long l) {
      normalOrderQty = l;
   }

   public void setNormalOrderQtyPrice(long l) {
      normalOrderQtyPrice = l;
   }
   
   public void setBestPriceQty(long l) {
      bestPriceQty = l;
   }
   
   public void setBestPriceQtyPrice(long l) {
      bestPriceQtyPrice = l;
   }
   
   public void setMinSupplierAcceptedQty(long l) {
      minSupplierAcceptedQty = l;
   }
   
   public void setMinSupplierAcceptedQtyPrice(long l) {
      minSupplierAcceptedQtyPrice = l;
   }
   
   public void setAutoOrder(boolean b) {
      autoOrder = b;
   }
   
   public void setAckLate(int i){
	   ackLate = i;
   }
   
   public void setShipLate(int i){
	  shipLate = i;
   }
   
   public void setRecievedLate(int i){
	   recievedLate = i;
   }

   /**
    * Writes every field as text whatever the version, including cost and the single supplier code
    * that versions 3 and 4 leave out of the binary record. The order differs from toBytes: cost
    * comes before type, and each supplier's code is followed by its three times before the next
    * supplier.
    */
   @Override
   public void export(int format, StringBuilder buf) {
      Util.exportString(format, buf, getDesc());
      Util.exportString(format, buf, getSupplier());
      Util.exportLong(format, buf, getCost());
      Util.exportByte(format, buf, getType().getValue());
      Util.exportLong(format, buf, getQoh());
      Util.exportInt(format, buf, getMinStockLevel());
      for(int i=0; i<NUM_OF_SUPPLIERS;i++) {
          Util.exportString(format, buf, getSupplier(i));
          Util.exportInt(format, buf, getLeadTime(i));
          Util.exportInt(format, buf, getShipTime(i));
          Util.exportInt(format, buf, getEmergencyShipTime(i));
      }
      Util.exportLong(format, buf, getAveUsageRate());
      Util.exportLong(format, buf, getNormalOrderQty());
      Util.exportLong(format, buf, getNormalOrderQtyPrice());
      Util.exportLong(format, buf, getBestPriceQty());
      Util.exportLong(format, buf, getBestPriceQtyPrice());
      Util.exportLong(format, buf, getMinSupplierAcceptedQty());
      Util.exportLong(format, buf, getMinSupplierAcceptedQtyPrice());
      Util.exportBoolean(format, buf, getAutoOrder());
      Util.exportInt(format, buf, getAckLate());
      Util.exportInt(format, buf, getShipLate());
      Util.exportInt(format, buf, getRecievedLate());
      Util.exportInt(format, buf, getAdvanceNotice());
      Util.exportInt(format, buf, getSpecificGravity());
   }
}
