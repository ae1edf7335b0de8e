/*
 * Keys a line by its name, serialized as a 20-byte field. The constructor and fromBytes both go
 * through setName, which keeps the name padded to MAX_NAME. matches compares trimmed names, so
 * padding and surrounding whitespace are ignored. isLessThan compares the stored padded strings as
 * they are.
 */
package dac.data;

import dac.util.Util;

import java.nio.ByteBuffer;

public class LineKey extends AbstractKey {
	private static final long serialVersionUID = -7785380050938820211L;
	public static final int VERSION6 = 6;
	public static final int VERSION5 = 5;
	public static final int VERSION4 = 4;
	public static final int VERSION3 = 3;
	public static final int VERSION2 = 2;
	public static final int VERSION = VERSION6;
	public static final int MAX_NAME = 20;

	/**
	 * A version 6 key is just the 20-byte name.
	 */
	public static final int V6_LENGTH = MAX_NAME; 

    private String name;
    
    public LineKey(){
    	this("");
    }

    public LineKey(String name){
    	super(VERSION);
        setName(name);
    }

    @Override
    public void copyFrom(Key that){
        this.name = ((LineKey)that).name;
        this.version = ((LineKey)that).version;
    }

    @Override
    public boolean matches(Key key){
        // The cast has no type check, so a non-LineKey argument throws ClassCastException.
        return this.name.trim().equals(((LineKey)key).name.trim());
    }

    @Override
    public int length(){
        return LineKey.V6_LENGTH;
    }

    @Override
    public ByteBuffer toBytes(ByteBuffer buff){
        // The name is written for every version, while fromBytes reads it only for version 2 or
        // higher.
        return buff.put(Util.padBytes(name, LineKey.MAX_NAME));
    }

    public final LineKey copy(){
    	LineKey key = new LineKey(); 
        key.copyFrom(this);
        return key; 
    }

    public final String getName(){
        return name; 
    }

    @Override
    public boolean isLessThan(Key key){
    	boolean result = false;
        if( key instanceof LineKey){
	        String other = ((LineKey)key).name;
	        // String.compareTo orders by UTF-16 code unit, so uppercase sorts before lowercase,
	        // for example "B" before "a".
	        result = this.name.compareTo(other) < 0;
        }
        return result;
    }

    @Override
    public void fromBytes(ByteBuffer buff){
        if(this.version >= LineKey.VERSION2){
            setName(Key.makeString(buff, LineKey.MAX_NAME));
        }
    }

    public void setName(String lineName){
        // The name is stored padded, so getName and toString return the fixed-width form.
        name = Util.pad(lineName, LineKey.MAX_NAME); 
    }

    @Override
    public void export(final int format, final StringBuilder bldr){
        Util.exportString(format, bldr, this.getName());
    }
    
    @Override
    public String toString(){
    	return name;
    }
}
