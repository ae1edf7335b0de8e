/*
 * Holds one description string for a retrieval time and stores it as a fixed 80-byte record. Every
 * value goes through setDesc and so through Util.pad with width NB_DESC, including the empty one
 * from the constructor. toBytes writes Util.padBytes of the same width, which is the size length()
 * reports.
 */
package dac.data;

import dac.util.Util;

import java.nio.ByteBuffer;

public class RetrievalTimeData extends AbstractData {
  private static final long serialVersionUID = -6886656022326713626L;
  public static final int VERSION2 = 2;
  public static final int VERSION = VERSION2;
  public static final int MAX_DESC = 80;
  private static final int NB_DESC = MAX_DESC;
  public static final int V2_LENGTH = NB_DESC;
  private String desc;

  public RetrievalTimeData() {
    super(VERSION);
    setDesc("");
  }

  @Override
  public void copyFrom(Data source) {
    setDesc(((RetrievalTimeData)source).getDesc());
    // Version is taken from the source, so the copy reports the same version as the original.
    version = ((RetrievalTimeData)source).version;
  }

  @Override
  public ByteBuffer toBytes(ByteBuffer buf) {
    buf.put(Util.padBytes(getDesc(),NB_DESC));
    return buf;
  }

  @Override
  public final RetrievalTimeData copy() {
    RetrievalTimeData duplicate = new RetrievalTimeData();
    duplicate.copyFrom(this);
    return duplicate;
  }

  /**
   * @return Returns the description.
   */
  public final String getDesc() {
    return this.desc;
  }

  @Override
  public int length() {
    return V2_LENGTH;
  }

  @Override
  public void fromBytes(ByteBuffer buf) {

    // Loaded text goes through setDesc, so it gets the same padding as text set directly.
    setDesc(Data.makeString(buf,NB_DESC));

  }

  public void setDesc(String desc) {
    this.desc = Util.pad(desc,NB_DESC);

  }

  @Override
  public void export(int format, StringBuilder buff) {
    Util.exportString(format,buff,getDesc());

  }



}
