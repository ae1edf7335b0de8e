/*
 * Keys a scheduled report by a string id stored as a 40-byte field. matches compares ids for
 * equality and isLessThan orders them with String.compareTo. Both return false for a key of
 * another class. toBytes writes the id only when version is 2, and fromBytes reads it when version
 * is 2 or more.
 */
package dac.data;

import dac.util.Util;

import java.nio.ByteBuffer;

public class SchedReportKey extends AbstractKey {

  private static final long serialVersionUID = 3263250531001651865L;
  private static final int  VERSION2=2;
  private static final int VERSION=VERSION2;
  private static final int NB_NAME=40;
  private static final int V2_LENGTH=NB_NAME;
  private String reportId;

  public SchedReportKey() {
    this("");
  }

  public SchedReportKey(String id) {
    this(id,VERSION);

  }

  public SchedReportKey(String id,int version) {
    super(version);
    // Stored as given, without the trim that setReportId applies, so leading or trailing blanks
    // here affect matching and ordering.
    reportId = id;
  }

  /**
   * @return Returns the report id.
   */
  public String getReportId()
  {
    return reportId;
  }

  public void setReportId(String reportId)
  {
    // trim throws NullPointerException on null.
    this.reportId=reportId.trim();

  }

  @Override
  public void copyFrom(Key source) {
    version=source.getVersion();

    reportId = ((SchedReportKey)source).reportId;

  }


  @Override
  public boolean matches(Key other) {
    if(other instanceof SchedReportKey) {
      return reportId.equals(((SchedReportKey)other).getReportId());
    }
    return false;
  }

  @Override
  public SchedReportKey copy() {
    // The copy takes the default version 2 rather than this key's version.
    return new SchedReportKey(reportId);
  }

  @Override
  public boolean isLessThan(Key other) {
    if(other instanceof SchedReportKey) {
      return reportId.compareTo(((SchedReportKey)other).getReportId())<0;
    }
    return false;
  }

  @Override
  public int length() {
    return NB_NAME;
  }

  @Override
  public ByteBuffer toBytes(ByteBuffer miniBuffer) {
    switch(version) {
    case VERSION2:
      miniBuffer.put(Util.padBytes(reportId,NB_NAME));
      break;
    }
    return miniBuffer;
  }

  @Override
  public void fromBytes(ByteBuffer buf) {
    // Throws unless at least 40 bytes remain.
    if((buf.position()+length())>buf.limit()) {

      throw new IllegalArgumentException ("Destination array too short");
    }
    if(version>=VERSION2) {
      setReportId(Key.makeString(buf,NB_NAME));
    }
  }
  @Override
  public String toString() {
    return getReportId();
  }
}
