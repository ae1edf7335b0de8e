package dac.data;

/**
 * Common base of the key classes: holds the record version that toBytes, fromBytes and length
 * switch on.
 */
public abstract class AbstractKey implements Key
{
  private static final long serialVersionUID = 1L;

  protected int version;

  protected AbstractKey()
  {
  }

  protected AbstractKey( int version )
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
