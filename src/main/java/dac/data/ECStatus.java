/*
 * Wraps one status byte and reads single flag bits from it; each getter masks the byte with one
 * constant and tests whether that bit is set.
 */
package dac.data;

import java.io.Serializable;

/**
 * Extrusion Control (XC) status information
 * @see XCMode
 */
public class ECStatus implements Serializable {
   
   private static final int XC_STEADY  = 0x02;
   private static final int XC_LOCKED  = 0x04;
   private static final int XC_GRAMS   = 0x08;
   private static final int XC_HIRES   = 0x80;
   
    private final byte ecStatus;

    private static final long serialVersionUID = -8089775030579485544L;

    public ECStatus(byte status) {
		this.ecStatus = status;
    }
    
     public boolean isSteady() {
        return ((ecStatus & XC_STEADY) == XC_STEADY);
     }
    
     public boolean isLocked() {
        return ((ecStatus & XC_LOCKED) == XC_LOCKED);
     }
        
     public boolean isGrams() {
         return ((ecStatus & XC_GRAMS) == XC_GRAMS);
     }
        
     /**
      * 0x80 is the byte's sign bit, and the mask still works after promotion to int: (byte)0x80
      * becomes -128, and -128 & 0x80 is 0x80.
      */
     public boolean isHighResolution() {
        return ((ecStatus & XC_HIRES) == XC_HIRES);
     }
}
