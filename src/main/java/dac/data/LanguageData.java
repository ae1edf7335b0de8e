/*
 * Holds one word of up to 256 characters, with two binary layouts chosen by version. Version 2
 * writes 256 bytes from Util.padBytes; version 3 writes 256 chars at two bytes each, 512 bytes in
 * all. length, toBytes and fromBytes all switch on the same version, so it must be set to the
 * stored format before bytes are read. New objects start at version 3, and copyFrom carries over
 * the source's version.
 */
package dac.data;

import dac.util.Util;

import java.nio.ByteBuffer;

public class LanguageData extends AbstractData
{
  public static final int VERSION  = 0x03;
  public static final int VERSION2 = 0x02;
  public static final int NUM_OF_FIELDS = 1;

  private static final int  MAX_WORD   = 128 * 2;
  // two bytes per character in the current version
  public static final int length =  MAX_WORD * 2;

  private static final long serialVersionUID = 938384306810465153L;

  private String word; 

  public LanguageData()
  {
    super(VERSION);
    word = "";
  }

  public void copyFrom( Data data )
  {
    setWord(((LanguageData)data).getWord());
    version = ((LanguageData)data).version;
  }

  public ByteBuffer toBytes( ByteBuffer bb )
  {
    switch (version)
    {
    case VERSION2:
      bb.put(Util.padBytes(getWord(), MAX_WORD));
      break;
    case VERSION:
      char[] chars = Util.pad(getWord(), MAX_WORD).toCharArray();
      for (char ch : chars)
      {
        bb.putChar(ch);
      }
    default:
      break;
    }
    return bb;
  } // toBytes

  public String getWord( )
  {
    return word;
  }

  public final LanguageData copy()
  {
    LanguageData data = new LanguageData();
    data.copyFrom(this);
    return data;
  }

  public int length()
  {
    int result = 0;
    // Any version other than 2 or 3 gives 0, and toBytes and fromBytes then write and read
    // nothing.
    switch (version)
    {
    case VERSION2:
      result = MAX_WORD;
      break;
    case VERSION:
      result = length;
      break;
    }
    return result;
  }

  public void fromBytes( ByteBuffer bb )
  {
    switch (version)
    {
    case VERSION2:
      setWord(Data.makeString(bb, MAX_WORD));
      break;
    case VERSION:
      // Reads 256 chars, 512 bytes, in the order toBytes wrote them.
      char[] chars = new char[MAX_WORD];
      for (int i = 0; i < MAX_WORD; i++)
      {
        chars[i] = bb.getChar();
      }
      setWord(new String(chars));
    default:
      break;
    }
  }

  public void setWord( String s )
  {
    // A longer word is cut to its first 256 characters. A null word throws NullPointerException.
    if ( s.length() <= MAX_WORD )
    {
      word = s;
    }
    else
    {
      word = s.substring(0, MAX_WORD);
    }
  }  

  public void export( int format, StringBuilder scsv )
  {
    Util.exportString ( format, scsv, getWord());
  }
}
