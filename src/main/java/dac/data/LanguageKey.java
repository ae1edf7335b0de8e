/*
 * Keys text entries by a language, a group and an item, each a short, and stores them as 6 bytes
 * in that order. Equality, ordering and export use the same three fields in the same order. The
 * setters turn negative values into 0, and both copyFrom and fromBytes go through them. However,
 * the field initializers start group and item at -1, and the short constructor assigns language
 * directly. So negative values appear only in a key that no setter has touched yet.
 */
package dac.data;

import dac.util.Util;

import java.nio.ByteBuffer;

public class LanguageKey extends AbstractKey
{
  public static final int VERSION3 = 0x03;
  public static final int VERSION2 = 0x02;
  public static final int VERSION  = VERSION3;

  private static final long serialVersionUID = 1296337643933195166L;

  private static final int NB_LANGUAGE = 2;
  private static final int NB_GROUP    = 2;
  private static final int NB_ITEM     = 2;

  /**
   * V2_LENGTH and V3_LENGTH are both 2 + 2 + 2 = 6. length returns V3_LENGTH, so both versions
   * read and write the same layout.
   */
  private static final int V2_LENGTH =
      NB_LANGUAGE +
      NB_GROUP    +
      NB_ITEM; 

  private static final int V3_LENGTH =
      NB_LANGUAGE +
      NB_GROUP    +
      NB_ITEM; 

  private short            language;
  /**
   * These -1 starting values last until a setter runs. toBytes writes them as 0xFFFF, and a copy
   * made through copyFrom stores 0. Example: new LanguageKey() holds (0, -1, -1), copy() gives (0,
   * 0, 0), and matches between the two is false.
   */
  private short               group = -1;
  private short                item = -1;

  /**
   * Language codes run from 0 to 15. ENGLISH (0) is what the no-argument constructor passes on.
   */
  public final static short ENGLISH        =  0;
  public final static short DANISH         =  1;
  public final static short DUTCH          =  2;
  public final static short FINNISH        =  3;
  public final static short FRENCH         =  4;
  public final static short GERMAN         =  5;
  public final static short ITALIAN        =  6;
  public final static short PORTUGUESE     =  7;
  public final static short SPANISH        =  8;
  public final static short POLISH         =  9;
  public final static short SWEDISH        = 10;
  public final static short TURKISH        = 11;
  public final static short CZECH          = 12;
  public final static short CUSTOM1        = 13;
  public final static short CUSTOM2        = 14;
  public final static short CUSTOM3        = 15; 

  /**
   * Short constants with values from 0 to 56. No two of them share a value.
   */
  public final static short LG_ADVANCED_PURGE_ARCHIVE =  0;
  public final static short LG_BLENDER_EDIT           =  1;
  public final static short LG_CERTIFICATE            =  2;
  public final static short LG_DOWNLOAD_LINE          =  4;
  public final static short LG_DOWNLOAD_WSB           =  5;
  public final static short LG_EXPORT_DATA            =  6;
  public final static short LG_MLAN_DAC               =  7;
  public final static short LG_IMPORT_DATA            =  8;
  public final static short LG_LINE_EDIT              =  9;
  public final static short LG_LINE_RECIPE            = 10;
  public final static short LG_MATERIAL_EDIT          = 11;
  public final static short LG_MLAN_CLIENT            = 12;
  public final static short LG_PURGE_ARCHIVE          = 13;
  public final static short LG_RECIPE                 = 14;
  public final static short LG_REPORT                 = 15;
  public final static short LG_REPORT_VIEWER          = 16;
  public final static short LG_RETRIEVAL_TIME_EDIT    = 17;
  public final static short LG_SECURITY_EDIT          = 18;
  public final static short LG_SETUP                  = 19;
  public final static short LG_VIEW_BLENDER           = 20;
  public final static short LG_VIEW_LINE              = 21;

  public final static short LG_MONITOR                = 22;
  public final static short LG_G2INTERFACE            = 23;
  public final static short LG_SUPPLIER               = 24;
  public final static short LG_DATE_PANEL             = 25;
  public final static short LG_RECEIVE                = 26;
  public final static short LG_AIMS                   = 27;
  public final static short LG_VIEW_PLANT             = 28;
  public final static short LG_AIMS_SERVER            = 29;
  
  public final static short LG_ACK_FORM_SERVLET       = 30;
  public final static short LG_SUPPLIER_ACK_SERVLET   = 31;
  public final static short LG_SHIPMENT_FORM_SERVLET  = 32;
  public final static short LG_SHIPMENT_SERVLET       = 33;
  public final static short LG_GATEWAY                = 34; 
  
  public final static short LG_LANGUAGE               = 35;
  public final static short LG_STATUS_BAR             = 36;
  public final static short LG_KEYPAD                 = 37;
  public final static short LG_TREND_SCREEN           = 38;
  public final static short LG_FILTER_SCREEN          = 39;
  
  public final static short LG_AIMS_HISTORY           = 40;

  public final static short LG_TP_REPORT              = 42;
  public final static short LG_INVENTORY              = 43;
  public final static short LG_DNS_SCREEN             = 44; 
  public final static short LG_DNS_BLENDER            = 45;
  public final static short LG_SPECIAL_REPORT         = 46;
  
  public final static short LG_CBC_REPORT             = 56;
  
  /**
   * Int constants whose names mostly match the LG_ names, but unlike those, values repeat. For
   * example, 35 belongs to MC_ADVANCED_PURGE_ARCHIVE, MC_DNS_CONTROL and MC_SPECIAL_REPORT, and 22
   * to MC_LINE_RECIPE, MC_RECEIVE and MC_ACK_FORM_SERVLET. A value alone therefore does not tell
   * which name it came from.
   */
  public final static int MC_ADVANCED_PURGE_ARCHIVE = 35;
  /**
   * 35 + 62 = 97.
   */
  public final static int MC_BLENDER_EDIT           = 35+62;
  public final static int MC_CERTIFICATE            = 11;
  public final static int MC_CONTROL_LINE           = 26;
  public final static int MC_DOWNLOAD_LINE          = 25;
  public final static int MC_DOWNLOAD_WSB           = 46;
  public final static int MC_EXPORT_DATA            = 47;
  public final static int MC_MLAN_DAC               =  8;
  public final static int MC_IMPORT_DATA            = 63;
  public final static int MC_LINE_EDIT              = 37;
  public final static int MC_LINE_RECIPE            = 22;
  public final static int MC_MATERIAL_EDIT          = 77;
  public final static int MC_MLAN_CLIENT            = 119;
  public final static int MC_PURGE_ARCHIVE          = 18;
  public final static int MC_RECIPE                 = 64;
  public final static int MC_REPORT                 = 62;
  public final static int MC_RETRIEVAL_TIME_EDIT    = 17;
  public final static int MC_SECURITY_EDIT          = 39;
  public final static int MC_SETUP                  = 163;
  public final static int MC_VIEW_BLENDER           = 38;
  public final static int MC_VIEW_LINE              = 41;
  public final static int MC_MONITOR                = 18;
  public final static int MC_G2INTERFACE            = 111;
  public final static int MC_SUPPLIER               = 24;
  public final static int MC_DATE_PANEL             = 19;
  public final static int MC_RECEIVE                = 22;
  public final static int MC_AIMS                   = 65;
  public final static int MC_VIEW_PLANT             = 17;
  public final static int MC_AIMS_SERVER            = 15; 
  public final static int MC_ACK_FORM_SERVLET       = 22; 
  public final static int MC_SUPPLIER_ACK_SERVLET   = 5; 
  public final static int MC_SHIPMENT_FORM_SERVLET  = 26; 
  public final static int MC_SHIPMENT_SERVLET       = 5; 
  public final static int MC_GATEWAY                = 31; 
  public final static int MC_LANGUAGE               = 78;
  public final static int MC_STATUS_BAR             = 129;
  public final static int MC_KEYPAD                 = 23;
  public final static int MC_TREND_SCREEN           = 83;
  public final static int MC_FILTER_SCREEN          = 36;
  public final static int MC_AIMS_HISTORY           = 45;
  public final static int MC_DNS_CONTROL            = 35; 
  public final static int MC_REPORT_WINDOW          = 13;
  public final static int MC_TP_REPORT              = 31;
  public final static int MC_INVENTORY              = 25;
  public final static int MC_DNS_SCREEN             = 67;
  public final static int MC_DNS_BLENDER            = 49;
  public final static int MC_SPECIAL_REPORT         = 35; 

  public LanguageKey()
  {
    // Gives (ENGLISH, -1, -1), with group and item still at their initial values.
    this(ENGLISH);
  }

  public LanguageKey( short value )
  {
    super(VERSION);
    // This bypasses setLanguage, so a negative value is stored as given. For example, new
    // LanguageKey((short) -2) keeps -2 until setLanguage, copyFrom or fromBytes replaces it.
    language = value;
  }

  public short getLanguage( )
  {
    return language;
  }

  public short getGroup( )
  {
    return group;
  }

  public short getItem( )
  {
    return item;
  }

  public void copyFrom(Key key)
  {
    // Goes through the setters, so any negative value in the source becomes 0 in the copy.
    setLanguage(((LanguageKey)key).getLanguage());
    setGroup(((LanguageKey)key).getGroup());
    setItem(((LanguageKey)key).getItem());
    version = ((LanguageKey)key).version;
  }

  public boolean matches(Key key)
  {
    // All three fields must be equal; version plays no part.
    return 
        language == ((LanguageKey)key).getLanguage() && 
        group    == ((LanguageKey)key).getGroup() &&
        item     == ((LanguageKey)key).getItem();
  }

  public ByteBuffer toBytes(ByteBuffer bb)
  {
    // Three putShort calls, 6 bytes, in the order fromBytes reads them.
    return bb.putShort(language).putShort(group).putShort(item);
  }

  public final LanguageKey copy()
  {
    // The copy starts from the ENGLISH default; copyFrom then overwrites all three fields and the
    // version.
    LanguageKey key = new LanguageKey();
    key.copyFrom(this);
    return key;
  }

  public boolean isLessThan(Key key)
  {
    // A key of any other type is never treated as greater, so this returns false instead of
    // failing on the cast.
    if (!(key instanceof LanguageKey))
    {
      return false;
    }
    // Language decides first, then group, then item. Example: (0, 5, 1) is less than (0, 5, 2),
    // but (1, 0, 0) is not less than (0, 9, 9).
    if (language < ((LanguageKey)key).getLanguage())
    {
      return true;
    }
    else if (language > ((LanguageKey)key).getLanguage())
    {
      return false;
    }
    
    if (group < ((LanguageKey)key).getGroup())
    {
      return true;
    }
    else if (group > ((LanguageKey)key).getGroup())
    {
      return false;
    }
    
    return item < ((LanguageKey)key).getItem();
  }

  public int length()
  {
    // The size is always 6, whatever the version.
    return V3_LENGTH;
  }

  public void fromBytes(ByteBuffer bb)
  {
    // With fewer than 6 bytes left, the fields stay unchanged and the position does not move.
    if (bb.position() + length() > bb.limit())
    {
      return;
    }
    // Values go through the setters. A stored 0xFFFF comes back from getShort as -1 and is kept as
    // 0.
    setLanguage(bb.getShort());
    setGroup(bb.getShort());
    setItem(bb.getShort());
  }

  public void setLanguage( short value )
  {
    // Negative values become 0 (so -1 gives 0); zero and above are kept as they are.
    if ( value < 0 )
    {
      language = 0;
    }
    else
    {
      language = value;
    }
  }

  public void setGroup( short value )
  {
    // Same rule as for language: below 0 gives 0.
    if ( value < 0 )
    {
      group = 0;
    }
    else
    {
      group = value;
    }
  }

  public void setItem( short value )
  {
    // Same rule again: below 0 gives 0.
    if ( value < 0 )
    {
      item = 0;
    }
    else
    {
      item = value;
    }
  }

  public void export( int format, StringBuilder scsv )
  {
    // Columns follow the binary order: language, group, item.
    Util.exportShort(format, scsv, getLanguage());
    Util.exportShort(format, scsv, getGroup());
    Util.exportShort(format, scsv, getItem());
  }
  
  public String toString()
  {
    // For example, "0 5 1" for language 0, group 5 and item 1.
    return language+" "+group+" "+item;
  }
}
