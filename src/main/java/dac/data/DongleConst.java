/*
 * Integer status codes from 0 to 4, where only SUCCESS is zero.
 */
package dac.data;

public class DongleConst {

    public static final int SUCCESS        = 0;
    public static final int FAIL           = 1;
    public static final int INVALID_DATA   = 2;
    public static final int OLD_CERT       = 3;
    public static final int INVALID_SERIAL = 4;

}
