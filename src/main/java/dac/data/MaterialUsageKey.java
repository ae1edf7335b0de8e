/*
 * Identifies a material-usage record by start time, material code, tracer id and tag type, and
 * serializes it to a fixed 32-byte ByteBuffer layout in that order. Setters normalize each field:
 * a negative start time becomes 0, an id outside 0..255 becomes 0, and the code goes through
 * Util.pad. The constructor and fromBytes both go through these setters. matches tests the four
 * fields for equality, while isLessThan orders keys by start time, then code, then id, then tag
 * type.
 */
package dac.data;

import dac.util.Util;

import java.nio.ByteBuffer;

public class MaterialUsageKey extends AbstractKey {
    
    // ----- konstante ----------------------------------------------------------------------
    private static final long   serialVersionUID = -7477462213569623149L;
    private static final int    MAX_MAT_CODE     = 20;
    public  static final int    VERSION2         = 2;
    public  static final int    VERSION          = VERSION2; 
    private static final int    NB_START_TIME    = Long.BYTES;
    private static final int    NB_MAT_CODE      = 20;
    private static final int    NB_ID            = Short.BYTES;
    private static final int    NB_TAG_TYPE      = Short.BYTES;
    /**
     * 8 + 20 + 2 + 2 = 32 bytes, following the field order of toBytes and fromBytes.
     */
    public  static final int    V2_LENGTH        = NB_START_TIME + NB_MAT_CODE + NB_ID + NB_TAG_TYPE;
    
    // ----- polja --------------------------------------------------------------------------
    private long   startTime;
    private String matCode;
    private short  id = 0; // id material tracerja 
    private short  tagType = 0;
    
    /*
     * Konstruktor 
     */
    public MaterialUsageKey() {
        // The default key has start time 0 and an empty code, which setMatCode still passes
        // through Util.pad.
        this(0, "");
    }
    public MaterialUsageKey(long _startTime, String _matCode) {
        super(VERSION);
        setStartTime(_startTime);
        // A null code is replaced by an empty string before it reaches setMatCode.
        setMatCode(_matCode != null ? _matCode: "");
    }

    /*
     * Kopira vrednosti parametra v objekt, ki je instanca klicanega razreda
     */
    @Override
    public void copyFrom(Key key) {
        startTime = ((MaterialUsageKey)key).startTime;
        matCode = ((MaterialUsageKey)key).matCode;
        id = ((MaterialUsageKey)key).id;
        tagType = ((MaterialUsageKey)key).tagType;
        version = ((MaterialUsageKey)key).version;
    }

    /*
     * ali se kljuca ujemata 
     */
    @Override
    public boolean matches(Key key) {
        MaterialUsageKey mkey = (MaterialUsageKey)key;
        // Compares exactly the fields that isLessThan orders by, so two matching keys are never
        // less than each other; the code comparison uses the stored, padded strings.
        return (startTime == mkey.startTime) && (id == mkey.id) && (tagType == mkey.getTagType()) && (matCode.equals(mkey.matCode));
    }

    /*
     * ustvari byte polje polje objekta 
     */
    @Override
    public ByteBuffer toBytes(ByteBuffer buff) {
        buff.putLong(startTime);
        // The material code takes MAX_MAT_CODE bytes here, counted as NB_MAT_CODE (also 20) in
        // V2_LENGTH.
        buff.put(Util.padBytes(matCode, MAX_MAT_CODE));
        buff.putShort(id).putShort(tagType);
        return buff;
    }
    
    /*
     * ustvari kopijo objekta 
     */
    public final MaterialUsageKey copy() {
        MaterialUsageKey obj = new MaterialUsageKey();
        obj.copyFrom(this);
        return obj;
    }
    
    /*
     * Vrne cas zacetka materialne porabe kot long number 
     */
    public final long getStartTime() {
        return startTime;
    }
    
    /*
     * Vrne materialno kodo
     */
    public final String getMatCode() {
        return matCode;
    }
 
    /*
     * Vrne id tracerja
     */
    public final short getId() {
        return id;
    }
    
    /*
     * Vrne tip tracerja
     */
    public final short getTagType() {
        return tagType;
    }
    
    /*
     * ali je ta kljuc manjsi od podanega (startTime, matCode, id, tagType)
     */
    @Override
    public boolean isLessThan(Key key) {
        // A key of another type is never less, so mixed types compare false in both directions.
        // Example: with equal start times and codes and ids 3 and 5, the result is true at the id
        // step without looking at tagType.
        if ( !(key instanceof MaterialUsageKey) ) 
            return false;
        else if ( startTime < ((MaterialUsageKey)key).getStartTime() )
            return true;
        else if ( startTime > ((MaterialUsageKey)key).getStartTime() ) 
            return false;
        
        else if ( matCode.compareTo(((MaterialUsageKey)key).matCode) < 0 )
            return true;
        else if ( matCode.compareTo(((MaterialUsageKey)key).matCode) > 0 )
            return false;
        
        else if ( id < ((MaterialUsageKey)key).id )
            return true;
        else if ( id > ((MaterialUsageKey)key).id )
            return false;
        
        // Reached only when start time, code and id are all equal; equal tag types give false.
        return tagType < ((MaterialUsageKey)key).tagType? true : false;  
    }

    /*
     * Vrne dolzino kljuca
     */
    @Override
    public int length() {
        return V2_LENGTH;
    }

    /*
     * pripravi objekt iz baferja
     */
    @Override
    public void fromBytes(ByteBuffer buff) {
        
        // premalo podatkov za celoten kljuc
        if ( ((buff.position() + length()) > buff.limit()) )
            return;
        
        // Reached only when at least 32 bytes remain past position; otherwise the method has
        // already returned with the fields and buffer position unchanged, e.g. position 10 with
        // limit 40 needs 42 and is skipped.
        setStartTime(buff.getLong());
        setMatCode(Key.makeString(buff, MAX_MAT_CODE));
        setId(buff.getShort());
        setTagType(buff.getShort());
    }
    
    /*
     * nastavi id tracerja 
     */
    public void setId(short _id) {
        // Ids outside 0..255 become 0, e.g. 300 or -1 store 0, and this includes ids decoded by
        // fromBytes.
        if ( _id >= 0 && _id <= 255 )
            id = _id;
        else
            id = 0;
    }
    
    /*
     * Nastavi vrednost materialne kode 
     */
    public void setMatCode(String _matCode) {
        // The code is stored as returned by Util.pad with width MAX_MAT_CODE, so getMatCode,
        // matches and isLessThan see that form rather than the caller's raw string.
        matCode = Util.pad(_matCode, MAX_MAT_CODE);
    }
        
    /*
     * Nastavi vrednost casa zacetka materialne porabe 
     */
    public void setStartTime(long _startTime) {
        if ( _startTime < 0 )
            startTime = 0;
        else
            startTime = _startTime;
    }
   
    /*
     * nastavi tip tracerja  
     */
    public void setTagType(short _tagType) {
        // Unlike the other setters, this one accepts any short value.
        tagType = _tagType;
    }
    
    /*
     * Vrne podatke za izpis 
     */
    public void export(int format, StringBuilder sb) {
        // Export order is id, code, tag type, start time, which differs from the byte layout
        // order.
        Util.exportShort(format, sb, getId());
        Util.exportString(format, sb, getMatCode());
        Util.exportShort(format, sb, getTagType());
        Util.exportLong(format, sb, getStartTime());
    }
}
