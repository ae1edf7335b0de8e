/*
 * Identifies a response by an id string together with a field code and a parameter string, and
 * records the wall-clock millisecond time at which the key was built. Only the id takes part in
 * matching and in toString. Every ordering test returns false, the version is fixed at 0 and
 * setVersion ignores its argument. Both byte conversions throw UnsupportedOperationException, so
 * this key is never written to or read from a buffer.
 */
package dac.data;

import java.nio.ByteBuffer;

public class ResponseKey implements Key {

  /**
   * Field codes for the field argument; the constructor taking only a parameter string uses
   * PARAMETER, while the others accept any int without a check.
   */
  public static final int SETTINGS = 1;
  public static final int TYPES = 2;
  public static final int THRUPUT = 3;
  public static final int PTR = 4;
  public static final int TCV = 5;
  public static final int PARAMETER = 6;
  public static final int SETTINGCOMBINATION = 7;
  public static final int YIELD = 8;
  public static final int OFFSET = 9;
  public static final int THRUPUT_EXTENDED = 10;

  private static final long serialVersionUID = 2355325059190515660L;
  
  private String id;
  private final int field;
  private final String parameter;
  private final long timeStamp;


  public ResponseKey(String id, int field) {
    this(id, field,"");

  }
  public ResponseKey(String id, String parameter) {
    this(id, PARAMETER,parameter);

  }
  public ResponseKey(String id, int field, String parameter) {
    this.timeStamp = System.currentTimeMillis();
    this.id = id;
    this.field = field;
    this.parameter = parameter;
  }

  /**
   * @return Returns the parameter.
   */
  public String getParameter() {
    return parameter;
  }

  /**
   * @return Returns the timeStamp.
   */
  public long getTimeStamp() {
    return timeStamp;
  }

  /**
   * @return Returns the field.
   */
  public int getField() {
    return field;
  }

  /**
   * @return Returns the id.
   */
  public String getId() {
    return id;
  }

  @Override
  public void copyFrom(Key source) {
    // Only id is replaced; field, parameter and timeStamp are final and keep this key's own
    // values.
    id = ((ResponseKey)source).id;
  }

  @Override
  public int getVersion() {
    return 0;
  }

  @Override
  public boolean isGreaterThan(Key other) {
    return false;
  }

  @Override
  public boolean isGreaterThanEqual(Key other) {
    return false;
  }

  @Override
  public boolean isLessThan(Key other) {
    return false;
  }

  @Override
  public boolean isLessThanEqual(Key other) {
    return false;
  }

  @Override
  public boolean matches(Key other) {
    return id.equals(((ResponseKey)other).id);
  }

  @Override
  public int length() {
    return 0;
  }

  @Override
  public ByteBuffer toBytes(ByteBuffer miniBuffer) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String toString() {
    return id;
  }

  @Override
  public ResponseKey copy() {
    // The copy keeps id and field, but it gets an empty parameter and a new timeStamp taken at the
    // time of the call.
    return new ResponseKey(id, field);
  }
  @Override
  public void setVersion(int version) {

  }
  @Override
  public void fromBytes(ByteBuffer buffer) {
    throw new UnsupportedOperationException();

  }


}
