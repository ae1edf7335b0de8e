/*
 * Holds an immutable snapshot of one extrusion device, built in steps. A caller gets a fresh
 * Builder from getBuilder(), chains with* calls that each set one field and return the same
 * builder, and then calls build(). The material array is copied both into the builder and into the
 * built state, so neither the caller's array nor later builder changes reach an existing state.
 */
package dac.data;

import com.peldalin.gg.common.DeviceType;
import com.peldalin.gg.common.XCMode;

import java.io.Serializable;
import java.util.Arrays;

public class ExtrusionDeviceState implements Serializable {
	
    private final short id;
    private final int[] materialSG;
    private final int targetPercent;
    private final int layerOffset;
    private final XCMode xcMode;
    private final int steady;
    private final boolean locked;
    private final int controlMode;
    private final int machineSG;
    private final DeviceType devType;
    private final boolean needsOffsetAdjust;
    
	private ExtrusionDeviceState(Builder builder) {
		this.id = builder.id;
		// Copies the builder's array so that reusing the builder after build() leaves this state
		// unchanged.
		this.materialSG = Arrays.copyOf(builder.materialSG, builder.materialSG.length);
		this.targetPercent = builder.targetPercent;
		this.layerOffset = builder.layerOffset;
		this.xcMode = builder.xcMode;
		this.steady = builder.steady;
		this.locked = builder.locked;
		this.controlMode = builder.controlMode;
		this.machineSG = builder.machineSG;
		this.devType = builder.devType;
		this.needsOffsetAdjust = builder.needsOffsetAdjust;
	}

    public short getId() {
        return id;
    }

    /**
     * The array always has 12 entries, so i must be 0 to 11 or an ArrayIndexOutOfBoundsException
     * is thrown.
     */
    public int getMaterialSG(int i) {
        return materialSG[i];
    }
    
    public XCMode getXCMode() {
        return xcMode;
    }

	public int getTargetPercent() {
        return targetPercent;
	}

	public int getMachineSG() {
		return machineSG;
	}
	
	public int getLayerOffset() {
		return layerOffset;
	}
	
	public static final class Builder {
	    private short id;
	    /**
	     * Holds twelve zeros until withMaterailSG is called.
	     */
	    private int[] materialSG = new int[12];
	    private int targetPercent;
	    private int layerOffset;
	    private XCMode xcMode;
	    private int steady;
	    private boolean locked;
	    private int controlMode;
	    private int machineSG;
	    private DeviceType devType;
	    private boolean needsOffsetAdjust;
	    
		/**
		 * Private, so builders come only from getBuilder().
		 */
		private Builder() {
			
		}
		
		public Builder withId(short id) {
			this.id = id;
			return this;
		}
		
		/**
		 * Copies exactly 12 values. A shorter array throws IndexOutOfBoundsException, and entries
		 * past index 11 are ignored. The caller's array is not kept.
		 */
		public Builder withMaterailSG(int[] materialSG) {
			System.arraycopy(materialSG, 0, this.materialSG, 0, this.materialSG.length);
			return this;
		}
		
         public Builder withTargetPercent(int targetPercent) {
        	 	 this.targetPercent = targetPercent;
        	 	 return this;
         }

         public Builder withLayerOffset(int layerOffset) {
        	 	 this.layerOffset = layerOffset;
        	 	 return this;
         }

         public Builder withXcMode(XCMode xcMode) {
        	 	 this.xcMode = xcMode;
        	 	 return this;
         }

         public Builder withSteady(int steady) {
        	 	 this.steady = steady;
        	 	 return this;
         }

         public Builder withLocked(boolean locked) {
        	 	 this.locked = locked;
        	 	 return this;
         }

         public Builder withControlMode(int controlMode) {
        	 	 this.controlMode = controlMode;
        	 	 return this;
         }

         public Builder withMachineSG(int machineSG) {
        	 	 this.machineSG = machineSG;
        	 	 return this;
         }

         public Builder withDeviceType(DeviceType devType) {
        	 	 this.devType = devType;
        	 	 return this;
         }

         public Builder withNeedsOffsetAdjust(boolean needsOffsetAdjust) {
        	 	 this.needsOffsetAdjust = needsOffsetAdjust;
        	 	 return this;
         }

         /**
          * Each call makes a new state from the current values. Fields never set stay 0, false or
          * null.
          */
         public ExtrusionDeviceState build() {
        	 	 return new ExtrusionDeviceState(this);
         }
	}

	public static Builder getBuilder() {
		return new Builder();
	}

}
