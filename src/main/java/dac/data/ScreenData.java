/*
 * Holds a window's width, height and screen position, which start at 625 by 600 at 0,0, and stores
 * them as four ints in a 16-byte record. toBytes and fromBytes use the same order: width, height,
 * x, y. No setter checks its value, so negative or zero sizes are kept.
 */
package dac.data;

import java.nio.ByteBuffer;

public class ScreenData extends AbstractData {

  private static final long serialVersionUID = -4675239223456243158L;
  private static final int VERSION = 2;
  private static final int MAX_LENGTH = 4;
  private static final int MAX_LOCATION = 4;
  /**
   * 2*4 + 2*4 = 16, the four 4-byte ints that toBytes writes.
   */
  private static final int length = (2* ScreenData.MAX_LENGTH) + (2* ScreenData.MAX_LOCATION);

  private int width;
  private int height;
  private int xLoc;
  private int yLoc;

  public ScreenData() {
    super(VERSION);
    width = 625;
    height = 600;
    xLoc = 0;
    yLoc = 0;
  }

  @Override
  public void copyFrom(Data source) {
    this.width = ((ScreenData)source).width;
    this.height = ((ScreenData)source).height;
    this.xLoc = ((ScreenData)source).xLoc;
    this.yLoc = ((ScreenData)source).yLoc;
    // The version is copied too, though the byte layout does not depend on it.
    version = ((ScreenData)source).version;
  }

  @Override
  public ByteBuffer toBytes(ByteBuffer miniBuffer) {
    miniBuffer.putInt(width);
    miniBuffer.putInt(height);
    miniBuffer.putInt(xLoc);
    miniBuffer.putInt(yLoc);
    return miniBuffer;
  }

  @Override
  public final ScreenData copy() {
    ScreenData newObject = new ScreenData();
    newObject.copyFrom(this);
    return newObject;
  }

  /**
   * @return Returns the height.
   */
  public final int getHeight() {
    return height;
  }

  /** 
   * @return Returns the width.
   */
  public final int getWidth() {
    return width;
  }

  /** 
   * @return Returns the xLoc.
   */
  public final int getXLoc() {
    return xLoc;
  }

  /**
   * @return Returns the yLoc.
   */
  public final int getYLoc() {
    return yLoc;
  }

	@Override
	public int length() {
		return ScreenData.length;
	}

	@Override
	public void fromBytes(ByteBuffer buf){
		// There is no remaining-bytes check here, unlike in ScreenKey. With fewer than 16 bytes
		// left, a getInt throws BufferUnderflowException, and any fields already read stay
		// changed.
		setWidth(buf.getInt());
		setHeight(buf.getInt());
		setXLoc(buf.getInt());
		setYLoc(buf.getInt());
	}

	/** 
	 * @param height The height to set.
	 */
	public void setHeight(int height) {
		this.height = height;
	}

	/** 
	 * @param width The width to set.
	 */
	public void setWidth(int width) {
		this.width = width;
	}
	
	/** 
	 * @param loc The xLoc to set.
	 */
	public void setXLoc(int loc) {
		xLoc = loc;
	}

	/** 
	 * @param loc The yLoc to set.
	 */
	public void setYLoc(int loc) {
		yLoc = loc;
	}

  @Override
  public String toString() {
    // Gives the size only, for example "625 600" for the defaults; the position is left out.
    return width +" " + height;
  }
}
