package dac.data;

import java.io.Serializable;

/**
 * Overly simplistic Record Set implementation.
 */
public class RecordSet implements Serializable {

    /**
     * Fixed so serialized instances stay compatible across builds.
     */
    private static final long serialVersionUID = 734133546450404705L;

    public int result;
    public int noRecords;    // size of returned structure
    public int port;

}
