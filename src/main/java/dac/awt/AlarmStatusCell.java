package dac.awt;

/**
 * Class that represents a Special string cell. This will be used only with Cell Renderers and will be placed at the
 * Alarm String Cell
 */
public class AlarmStatusCell {

	// State handling constants
	public final static int ALARM_ON = 0; /* isalarming && !silenced */
	public final static int SILENCED = 1; /* isalarming && silenced */
	public final static int ALARM_OFF = 2; /* !isalarming || !alarmON */
	public final static int OFF_LINE = 3; /* Device is off-line */

	private final short id; // AlarmPoint's id
	private final int alarm; // AlarmPoint's Alarm Rank
	/**
	 * New cells start as ALARM_ON with an empty message.
	 */
	private int state = ALARM_ON; // State of the AlarmStatusCell
	private String message = "";

	/**
	 * Constructor. Creates an AlarmStatusCell which is linked to an Alarm Point
	 */
	public AlarmStatusCell(short id, int alarm) {
		this.id = id;
		this.alarm = alarm;
	}

	// Methods
	/**
	 * Getter for State
	 */
	public int getState() {
		return state;
	}

	/**
	 * Getter for Id
	 */
	public short getId() {
		return id;
	}

	/**
	 * Getter for Alarm
	 */
	public int getAlarm() {
		return alarm;
	}

	/**
	 * Setter for State
	 */
	public void setState(int state, String message) {
		this.state = state;
		this.message = message;
	}

	/**
	 * Overridden Equals method
	 */
	public boolean equals(Object obj) {
		// Equality uses id, state and alarm only; the message is ignored, so search can match
		// cells whose text differs.
		if (obj instanceof AlarmStatusCell) {
			AlarmStatusCell mlac = (AlarmStatusCell) obj;
			if (id == mlac.id && state == mlac.state && alarm == mlac.alarm)
				return true;
		}
		return false;
	}

	/**
	 * Return Alarm Message
	 */
	public String toString() {
		// The message is what the renderers display as the cell text.
		return message;
	}
}
