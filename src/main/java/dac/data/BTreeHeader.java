/*
 * Holds the bookkeeping for a B-tree file: key and data sizes and versions, node and record
 * counts, the root node's offset, and the first and last offsets of deleted keys and deleted data
 * records, with -1 meaning none. getBytes and setBytes convert it to and from bytes in one fixed
 * order: a 20-byte version text followed by the numeric fields. The full constructor and init
 * start a fresh tree with one node, no records, the root right after the 512-byte header and empty
 * deleted lists.
 */
package dac.data;

import dac.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

//  class BTreeHeader
//
//  Header of the database file
//
// ===========================================================================*/

public class BTreeHeader
{

  /*--------------------------------------------------------------------------
   *  constants
   */

    // maximal number of char used to hold the version of the BTree

  public static final short maxVersionLength = 20;

    // size of the header in bytes

  public static final short length = 512;


  /*--------------------------------------------------------------------------
   *  attributes
   */

    // size of the key in bytes

  private int  keySize;

    // size of the data in bytes

  private int  dataSize;

    // number of nodes in btree

  private long nodeCount;

    // number of records in the files

  private long recordCount;

    // location of root node

  private long rootNodeLocation;

    // location of the 1st and last marked key as deleted (-1 means no deleted
    // record)

  private long firstDelKeyLocation;
  private long lastDelKeyLocation;

    // location of the 1st and last marked data record as deleted (-1 means no
    // deleted data record)

  private long firstDelDataLocation;
  private long lastDelDataLocation;

    // version of application

  private String version;

    // version of the key

  private int keyVersion;

    // version of the data

  private int dataVersion;


  /*--------------------------------------------------------------------------
   *  public fonction
   */


  public BTreeHeader(String  version,
                     int keySize,
                     int dataSize,
                     int keyVersion,
                     int dataVersion)
  {

      // pad version string to fit in field

    this.version         = Util.pad(version,BTreeHeader.maxVersionLength);
    this.keySize         = keySize;
    this.dataSize        = dataSize;
    this.nodeCount       = 1;
    this.recordCount     = 0;
    this.rootNodeLocation     = BTreeHeader.length;
    this.firstDelKeyLocation  = -1;
    this.lastDelKeyLocation   = -1;
    this.firstDelDataLocation = -1;
    this.lastDelDataLocation  = -1;
    this.keyVersion           = keyVersion;
    this.dataVersion          = dataVersion;
  }


  /**
   * Leaves every field at its Java default (zero or null) until setBytes fills it.
   */
  public BTreeHeader()
  {
  }

    // read data from the given byte array

  public void setBytes(byte[] bytes) throws IOException
  {

    ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
    DataInputStream dis = new DataInputStream(bis);

    // The version is decoded from the first 20 bytes with the platform default charset; skip then
    // moves the shared stream past them so the DataInputStream starts at the key size.
    this.version = new String(bytes,0,BTreeHeader.maxVersionLength);
    bis.skip(BTreeHeader.maxVersionLength);
    // Fields must be read in exactly the order getBytes writes them; an array shorter than 92
    // bytes makes a read throw EOFException with earlier fields already replaced.
    this.keySize = dis.readInt();
    this.dataSize = dis.readInt();
    this.nodeCount = dis.readLong();
    this.recordCount = dis.readLong();
    this.rootNodeLocation = dis.readLong();
    this.firstDelKeyLocation = dis.readLong();
    this.lastDelKeyLocation = dis.readLong();
    this.firstDelDataLocation = dis.readLong();
    this.lastDelDataLocation = dis.readLong();
    this.keyVersion = dis.readInt();
    this.dataVersion = dis.readInt();

    return;
  }


    // return data as byte array

  public byte[] getBytes() throws IOException
  {

    // The 512 is only the initial buffer capacity: the returned array holds just the bytes
    // written, 20 + 4 + 4 + 7 * 8 + 4 + 4 = 92.
    ByteArrayOutputStream bos = new ByteArrayOutputStream(BTreeHeader.length);
    DataOutputStream dos = new DataOutputStream(bos);

    // writeBytes keeps only the low eight bits of each char of the padded version.
    dos.writeBytes(Util.pad(this.version,BTreeHeader.maxVersionLength));
    dos.writeInt(this.keySize);
    dos.writeInt(this.dataSize);
    dos.writeLong(this.nodeCount);
    dos.writeLong(this.recordCount);
    dos.writeLong(this.rootNodeLocation);
    dos.writeLong(this.firstDelKeyLocation);
    dos.writeLong(this.lastDelKeyLocation);
    dos.writeLong(this.firstDelDataLocation);
    dos.writeLong(this.lastDelDataLocation);
    dos.writeInt(this.keyVersion);
    dos.writeInt(this.dataVersion);

    return bos.toByteArray();
  }


  /*--------------------------------------------------------------------------
   *
   *  get... functions
   */

  public int    getDataSize()           { return this.dataSize; }
  public long   getFirstDelDataLocation() { return this.firstDelDataLocation; }
  public long   getFirstDelKeyLocation() { return this.firstDelKeyLocation; }
  public int    getKeySize()            { return this.keySize; }
  public long   getLastDelDataLocation()  { return this.lastDelDataLocation; }
  public long   getLastDelKeyLocation()   { return this.lastDelKeyLocation; }
  public long   getNodeCount()          { return this.nodeCount; }
  public long   getRecordCount()        { return this.recordCount; }
  public long   getRootNodeLocation()   { return this.rootNodeLocation; }
  public String getVersion()            { return this.version; }
  public int    getKeyVersion()         { return this.keyVersion; }
  public int    getDataVersion()        { return this.dataVersion; }


  /* -- set... functions ---------------------------------------------------- */

  public void setNodeCount(long value)
  {
    // Negative counts are ignored silently and the old value stays.
    if (value >= 0)
    {
      this.nodeCount = value;
    }
  }
  public void setRecordCount(long value)
  {
    if (value >= 0)
    {
      this.recordCount = value;
    }
  }
  public void setRootNodeLocation(long value)
  {
    // Accepts -1 and any larger value; anything below -1 leaves the location unchanged.
    if (value >= -1)
    {
      this.rootNodeLocation = value;
    }
  }
  public void setFirstDelDataLocation(long value)
  {
    if (value >= -1)
    {
      this.firstDelDataLocation = value;
      // Setting the first entry of an empty list also sets the last: from -1 and -1,
      // setFirstDelDataLocation(600) leaves both at 600. The other three deleted-location setters
      // follow the same pattern.
      if (this.lastDelDataLocation == -1)
      {
        this.lastDelDataLocation =  value;
      }
    }
  }
  public void setLastDelDataLocation(long value)
  {
    if (value >= -1)
    {
      this.lastDelDataLocation = value;
      if (this.firstDelDataLocation == -1)
      {
        this.firstDelDataLocation =  value;
      }
    }
  }
  public void setFirstDelKeyLocation(long value)
  {
    if (value >= -1)
    {
      this.firstDelKeyLocation = value;
      if (this.lastDelKeyLocation == -1)
      {
        this.lastDelKeyLocation =  value;
      }
    }
  }
  public void setLastDelKeyLocation(long value)
  {
    // Mirror of setFirstDelKeyLocation: setting the last entry of an empty key list fills the
    // first one too.
    if (value >= -1)
    {
      this.lastDelKeyLocation = value;
      if (this.firstDelKeyLocation == -1)
      {
        this.firstDelKeyLocation =  value;
      }
    }
  }
  public void setKeyVersion(int version)
  {
    this.keyVersion = version;
  }
  public void setDataVersion(int version)
  {
    this.dataVersion = version;
  }
  public void init()
  {
    // Resets counts and locations as the full constructor does but keeps the version text, the
    // sizes and the key and data versions.
    this.nodeCount            = 1;
    this.recordCount          = 0;
    this.rootNodeLocation     = BTreeHeader.length;
    this.firstDelKeyLocation  = -1;
    this.lastDelKeyLocation   = -1;
    this.firstDelDataLocation = -1;
    this.lastDelDataLocation  = -1;
  }
}
