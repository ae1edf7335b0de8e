package dac.data;

public class AIMSHistoryData extends AIMSData {

    public AIMSHistoryData() {
        super();
    }

    public AIMSHistoryData(AIMSData data) {
        super.copyFrom(data);
    }

    /**
     * This takes AIMSData, so it overloads rather than overrides copyFrom(Data).
     */
    public void copyFrom(AIMSData data) {
        super.copyFrom(data);
    }

    /**
     * Keeps the history type, which history filters cast to.
     */
    @Override
    public AIMSHistoryData copy() {
        return new AIMSHistoryData(this);
    }
}
