/*
 * Holds one material-usage record (a stop time, a usage count and a tag string) and converts it to
 * and from a fixed 36-byte ByteBuffer layout, a text export and a tab-separated string. The
 * setters turn negative numbers into zero and cut the tag to 20 characters. fromBytes routes every
 * decoded value through those setters, so a record read from bytes obeys the same limits as one
 * built in code. toBytes and fromBytes must keep the same field order: stop time, usage, tag.
 */
package dac.data;

import dac.util.Util;

import java.nio.ByteBuffer;
import java.util.Date;

public class MaterialUsageData extends AbstractData {
    
    // ------- konstante --------------------- 
    private static final long serialVersionUID = 1969746767085892071L;
    public static final int VERSION            = 2; 
    public static final int NUM_OF_FIELDS      = 5; 
    private static final int MAX_STOP_TIME     = 8;
    private static final int MAX_MAT_USAGE     = 8;
    public static final int MAX_TAG_VALUE      = 20;
    /**
     * Byte size of the record: 8 + 8 + 20 = 36, reported by length(), so the tag written by
     * toBytes has to take exactly MAX_TAG_VALUE bytes for the layout to line up.
     */
    public static final int length             = MAX_STOP_TIME + MAX_MAT_USAGE + MAX_TAG_VALUE;
    private static final int LEN_MAT_USAGE     = 19;
    
    // ------ polja -------------------------
    private long    stopTime  = 0;
    private long    matUsage  = 0;
    private String  tagValue  = "";

    /*
     * Konstruktor
     */
    public MaterialUsageData() {
        super(VERSION);
    }

    /*
     * Kopira podatke podatkovnega objekta
     */
    public void copyFrom(Data data) {
        // The cast throws ClassCastException if data is another kind of Data; version is copied as
        // well, so a copy carries the source's version rather than VERSION.
        this.stopTime = ((MaterialUsageData)data).stopTime;
        this.matUsage = ((MaterialUsageData)data).matUsage;
        this.tagValue = ((MaterialUsageData)data).tagValue;
        this.version  = ((MaterialUsageData)data).version;
    }

    /* 
     * Vrne podatke podatkovnega objekta v bytebuff
     */
    @Override
    public ByteBuffer toBytes(ByteBuffer buff) {
        // Field order here must match fromBytes, which reads two longs and then MAX_TAG_VALUE
        // bytes of tag.
        buff.putLong(stopTime);
        buff.putLong(matUsage);
        buff.put(Util.padBytes(tagValue, MAX_TAG_VALUE));
        
        return buff;
    }
    
    /*
     * ustvari kopijo objekta
     */
    public final MaterialUsageData copy() {
        MaterialUsageData obj = new MaterialUsageData();
        obj.copyFrom(this);
        return obj;
    }
    
    /*
     * Vrne zapisano vrednost  materialne porabe
     */
    public final long getMatUsage() {
        return matUsage;
    }
    
    /*
     * Vrne vrednost casa zaustavitve linije
     */
    public final long getStopTime() {
        return stopTime;
    }
    
    /*
     * Vrne oznako vzorca, dopolnjeno na MAX_TAG_VALUE znakov
     */
    public final String getTagValue() {
        // The tag is padded only when read here, while toString prints the stored, unpadded tag.
        return Util.pad(tagValue, MAX_TAG_VALUE); 
    }
    
    /*
     * Vrne dolzino baferja
     */
    @Override
    public int length() {
        return MaterialUsageData.length;
    }
    
    /*
     *  Pripravi podatke objekta iz buffera
     */
    @Override
    public void fromBytes(ByteBuffer buff) {
        // Decoded values go through the setters, so a negative long in the buffer is read back as
        // 0.
        setStopTime(buff.getLong());
        setMatUsage(buff.getLong());
        setTagValue(Data.makeString(buff, MAX_TAG_VALUE));
    }
    
    /*
     * Nastavi vrednost materialne porabe
     */
    public void setMatUsage(long _matUsage) {
        // Negative values become 0, e.g. -5 stores 0.
        if ( _matUsage >= 0 )
            matUsage = _matUsage;
        else
            matUsage = 0;
    }
    
    /*
     * Nastavi vrednost zaustavitcnega casa linije
     */
    public void setStopTime(long _stopTime) {
        if ( _stopTime >= 0 )
            stopTime = _stopTime;
        else
            stopTime = 0;
    }
    
    /*
     * Nastavi vrednost oznake vzorca
     */
    public void setTagValue(String _tagValue) {
        // A tag longer than 20 characters keeps its first 20, e.g. a 25-character tag loses its
        // last 5; a null tag throws NullPointerException from length().
        if ( _tagValue.length() <= MAX_TAG_VALUE )
            tagValue = _tagValue;
        else
            tagValue = _tagValue.substring(0, MAX_TAG_VALUE);    
    }

    /*
     * Vrne podatke za izpis 
     */
    public void export(int format, StringBuilder sb) {
        // Export uses the same field order as the byte layout.
        Util.exportLong(format, sb, getStopTime());
        Util.exportLong(format, sb, getMatUsage());
        Util.exportString(format, sb, getTagValue());
    }
    
    /*
     * Vrne v string formatirane podatke objekta  
     */ 
    public String toString() {
        String ret = ""; 
        // Date(long) reads stopTime as milliseconds since the epoch.
        ret += "\t" + new Date(stopTime); 
        ret += "\t" + Util.pad(matUsage+"", LEN_MAT_USAGE); 
        ret += "\t" + tagValue; 
        return ret; 
    }
}
