/*
 * Holds a line recipe: a description and, for each of twelve machines, a recipe name and a blender
 * id. The binary form depends on version: version 2 stores each name followed by a two-byte
 * blender id, version 3 stores names only. length, toBytes and fromBytes branch on the same
 * version. The setters clamp out-of-range indexes and truncate long strings, and fromBytes routes
 * every value through them.
 */
package dac.data;

import dac.util.Util;

import java.nio.ByteBuffer;

public class LineRecipeData extends AbstractData {
	private static final long serialVersionUID = -9029452490476307888L;
    public static final int VERSION = 3;
    public static final int VERSION2 = 2;
	public static final int NUM_OF_MACHINES = 12;
	public static final int NUM_OF_FIELDS = 2 * NUM_OF_MACHINES + 1;

	public static final int MAX_DESC = 80;
	public static final int MAX_RECIPE_NAME = 20;
	public static final int MAX_ID = 2;
	/**
	 * 80 + 20 * 12 = 320 bytes, equal to the version 3 length; version 2 records are 24 bytes
	 * longer.
	 */
	public static final int length = MAX_DESC + MAX_RECIPE_NAME * NUM_OF_MACHINES;
	
	public static final int LEN_ID = 5;

	private String desc = "";
	private String[] recipeName = new String[NUM_OF_MACHINES];
	private short[] blenderId = new short[NUM_OF_MACHINES];
	
	public LineRecipeData() {
		super(VERSION);
		for (int i = 0; i < NUM_OF_MACHINES; i++) {
			recipeName[i] = "";
			blenderId[i] = 0;
		}
	}
	
	/**
	 * Sets the blender id for the recipe name specified by the index
	 * @param blenderId The blender id for this recipe
	 * @param index The index of the recipe name with the associated blender id to set
	 */
	public void setBlenderId(short blenderId, int index) {
	    // Example: index 12 becomes 11 and -3 becomes 0, so an out-of-range index overwrites an
	    // end slot instead of throwing.
	    index = index >= NUM_OF_MACHINES ? NUM_OF_MACHINES - 1 : index;
	    index = index < 0 ? 0 : index;
	    
		// Ids outside 1..255, zero and negatives included, are stored as 0.
		if (blenderId>=1 && blenderId<=255) {
		    this.blenderId[index] = blenderId;
		} else {
			this.blenderId[index] = 0;
		}
	}
	
	/**
	 * Sets the description 
	 * @param description The description to set
	 */
	public void setDesc(String description){
		// Example: a 100-character description keeps its first 80 characters.
		if (description.length()<=MAX_DESC) {
			this.desc = description;
		} else {
			this.desc = description.substring(0, MAX_DESC);
		}
	}

	/**
	 * Sets the recipe name for the index specified
	 * @param recipeName The recipe name to set
	 * @param index The index of the line recipe to set a new name
	 */
	public void setRecipeName(String recipeName, int index)  {
	    // Clamps the index the same way setBlenderId does, to 0..11.
	    index = index >= NUM_OF_MACHINES ? NUM_OF_MACHINES - 1 : index;
	    index = index < 0 ? 0 : index;
	    
		if (recipeName.length()<=MAX_RECIPE_NAME) {
		    this.recipeName[index] = recipeName;
		} else {
			this.recipeName[index] = recipeName.substring(0,MAX_RECIPE_NAME);
		}
	}

	@Override
	public void copyFrom(Data that) {
		this.desc = ((LineRecipeData) that).desc;
		for (int i = 0; i < NUM_OF_MACHINES; i++) {
			this.recipeName[i] = ((LineRecipeData) that).recipeName[i];
			this.blenderId[i] = ((LineRecipeData) that).blenderId[i];
		}
        this.version = ((LineRecipeData) that).version;
	}

    @Override
    public ByteBuffer toBytes(ByteBuffer buff){
        // Only versions 2 and 3 write anything; any other version returns the buffer unchanged.
        switch(version){
        case VERSION2:
            buff.put(Util.padBytes(desc,MAX_DESC));
            for (int i = 0; i < NUM_OF_MACHINES; i++) {
                buff.put(Util.padBytes(recipeName[i],MAX_RECIPE_NAME));
                buff.putShort(blenderId[i]);
            }
            break;
        // Version 3 leaves blender ids out of the binary form, so on a version 3 read they keep
        // their current values.
        case VERSION:
            buff.put(Util.padBytes(desc,MAX_DESC));
            for(int i=0; i<NUM_OF_MACHINES;i++){
                buff.put(Util.padBytes(recipeName[i],MAX_RECIPE_NAME));
            }
            break;
        }
        return buff;
    }

	@Override
	public final LineRecipeData copy() {
		LineRecipeData data = new LineRecipeData();
		data.copyFrom(this);
		return data;
	}

	public final short getBlenderId(int index) {
		return blenderId[index];
	}

	public final String getDesc() {
	    // The returned description is padded to MAX_DESC, while desc itself is stored unpadded.
	    return Util.pad(desc,MAX_DESC); 
	}

	public final String getRecipeName(int index) {
	    // A negative index returns slot 0, and so does index 12 or more. The setters instead clamp
	    // high indexes to slot 11.
	    if( index < 0){
	        return Util.pad(recipeName[0], MAX_RECIPE_NAME);
	    }
	    
	    return Util.pad(recipeName[index >= NUM_OF_MACHINES ? 0 : index], MAX_RECIPE_NAME);
	}

	@Override
	public int length() {
		int ret ;
        // Version 2 gives 80 + (20 + 2) * 12 = 344 bytes; any other version gives 80 + 240 = 320
        // bytes.
        if (this.version == VERSION2) {
            ret = MAX_DESC + (MAX_RECIPE_NAME + MAX_ID) * NUM_OF_MACHINES;
        }
        else {
            ret = MAX_DESC + MAX_RECIPE_NAME * NUM_OF_MACHINES;
        }
        return ret;
	}

	@Override
	public void fromBytes(ByteBuffer buff) {
	    switch(version){
	    case VERSION2:
	        // Values are read through the setters, so names over 20 characters are cut and blender
	        // ids outside 1..255 become 0.
	        setDesc(Data.makeString(buff, MAX_DESC));
	        for(int i=0;i<NUM_OF_MACHINES;i++){
	            this.setRecipeName(Data.makeString(buff, MAX_RECIPE_NAME), i);
                this.setBlenderId(buff.getShort(), i);
	        }
	        break;
	        
	    case VERSION:
	        setDesc(Data.makeString(buff, MAX_DESC));
	        for(int i=0;i<NUM_OF_MACHINES;i++){
	            this.setRecipeName(Data.makeString(buff, MAX_RECIPE_NAME), i);
	        }
	        break;
	    
	    default:
	        break;
	    }
	}

    @Override
    public void export(final int format, final StringBuilder bldr){
        Util.exportString(format, bldr, getDesc());
        // For each machine, export writes the blender id before the recipe name, the reverse of
        // the version 2 binary order.
        for(int i=0;i < LineRecipeData.NUM_OF_MACHINES;i++){
            Util.exportShort(format, bldr, getBlenderId(i));
            Util.exportString(format, bldr, getRecipeName(i));
        }
    }
}
