/*
 * Keys a line recipe by its name, which setName keeps padded to MAX_NAME, and writes it as a
 * 20-byte field. matches compares names with surrounding whitespace trimmed. isLessThan compares
 * the stored strings directly and returns false for any other key type. fromBytes reads the name
 * without checking version, so every version uses the same 20-byte layout.
 */
package dac.data;

import dac.util.Util;

import java.nio.ByteBuffer;

public class LineRecipeKey extends AbstractKey {
	private static final long serialVersionUID = -920696334785656778L;
	public static final int MAX_NAME = 20;
	public static final int VERSION3 = 3;
	public static final int VERSION2 = 2;
	public static final int VERSION = VERSION3; 
	
	private static final int NB_NAME = MAX_NAME; 
	
	/**
	 * The key length is the 20-byte name alone.
	 */
	public static final int V3_LENGTH = NB_NAME + 0;
	
    private String name;

    public LineRecipeKey(){
        this("");
    }

    public LineRecipeKey(String name){
    	super(VERSION);
    	setName(name);
    }
    
    @Override
    public void copyFrom(Key that){
        name = ((LineRecipeKey)that).name;
        version = ((LineRecipeKey)that).version;
    }

    @Override
    public boolean matches(Key that){
        // The cast has no type check, so a different Key type throws ClassCastException.
        return name.trim().equals(((LineRecipeKey)that).name.trim());
    }

    @Override
    public final LineRecipeKey copy(){
    	LineRecipeKey key = new LineRecipeKey(); 
        key.copyFrom(this);
        return key; 
    }

    @Override
    public int length(){
        return LineRecipeKey.V3_LENGTH;
    }

    @Override
    public ByteBuffer toBytes(ByteBuffer buff){
        // The same 20-byte field is written for every version.
        return buff.put(Util.padBytes(name, LineRecipeKey.MAX_NAME));
    }

    public final String getName(){
        return name;
    }

    @Override
    public boolean isLessThan(Key key){
        boolean ret = false;
        if(key instanceof LineRecipeKey){
            String other = ((LineRecipeKey)key).name;
            ret = name.compareTo(other) < 0;
        }
        return ret; 
    }

    @Override
    public void fromBytes(ByteBuffer buff){
        setName(Key.makeString(buff, LineRecipeKey.MAX_NAME));
    }

    public void setName(String lineRecipeName){
        // The constructor and fromBytes both go through here, so the name is always held in padded
        // form.
        name = Util.pad(lineRecipeName, LineRecipeKey.MAX_NAME); 
    }

    @Override
    public void export(final int format, final StringBuilder bldr){
        Util.exportString(format, bldr, this.getName());
    }
    
    @Override
    public String toString(){
    	// Returns the padded name, not a trimmed one.
    	return name;
    }
}
