/*
 * Wraps an optional ResponseData and reports its result as a status code.
 */
package dac.awt;

import dac.data.ResponseData;

/**
 * The StatusCell class holds a ResponseData object and reports its status.
 */
public class StatusCell {

    public ResponseData data = null;

    /**
     * associate a ResponseData object with this StatusCell
     *
     */
    public void setData(ResponseData data) {
        this.data = data;
    }// setData

    /**
     * @return the result of the associated data, or -1 if there is none
     */
    public int getState() {
        // Returns -1 while no data is set; otherwise the data's own result passes through
        // unchanged.
        int result = -1;
        if (data != null) {
            result = data.getResult();
        }

        return (result);
    }// getState
}// StatusCell
