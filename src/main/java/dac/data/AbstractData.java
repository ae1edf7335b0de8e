package dac.data;

/**
 * Common base of the data classes: holds the record version that toBytes, fromBytes and length
 * switch on.
 */
public abstract class AbstractData implements Data
{
  private static final long serialVersionUID = 1L;

  protected int version;

  protected AbstractData()
  {
  }

  protected AbstractData( int version )
  {
    this.version = version;
  }

  public int getVersion()
  {
    return version;
  }

  public void setVersion( int version )
  {
    this.version = version;
  }
}
