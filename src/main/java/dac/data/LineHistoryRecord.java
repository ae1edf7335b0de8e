/*
 * Groups one line history key and its data with the layer keys and layer data that belong to it.
 * The fields are final references, but both lists start empty and callers add to them.
 */
package dac.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LineHistoryRecord implements Serializable {
	private static final long serialVersionUID = 878531612916692740L;
	public final LineHistoryKey lineKey;
	public final LineHistoryData lineData;
	public final List<LayerHistoryKey> layerKeys = new ArrayList<LayerHistoryKey>();
	public final List<LayerHistoryData> layerData = new ArrayList<LayerHistoryData>();
	
	public LineHistoryRecord(LineHistoryKey lineKey, LineHistoryData lineData) {
		this.lineKey = lineKey;
		this.lineData = lineData;
	}
	
	/**
	 * Goes through the package-private LineHistoryKey constructor, so count starts at 0, and pairs
	 * it with a default LineHistoryData.
	 */
	public LineHistoryRecord(long number, long date) {
		lineKey = new LineHistoryKey(number, date);
		lineData = new LineHistoryData();
	}
}
