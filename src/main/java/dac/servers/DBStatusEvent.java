package dac.servers;

import java.awt.Color;
import java.util.EventObject;

/**
 * DBStatusEvent class is for storing database changed LED color and message.
 *
 */
public class DBStatusEvent extends EventObject {
	private static final long serialVersionUID = 7068455887642346850L;
	private int id;
	private Color color;
	/**
	 * Defaults are an empty message, no shutdown and a null color until setColor matches.
	 */
	private String message = "";
	private boolean shutdown = false;

	/**
	 * The Constructor.
	 *
	 * @param source
	 *            : the object that raised the event
	 */
	public DBStatusEvent(Object source) {
		super(source);
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * The color is stored only if id equals this event's id, so call setId first; otherwise the
	 * call is ignored.
	 */
	public void setColor(int id, Color col) {
		if (this.id == id) {
			color = col;
		}
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setShutdown(boolean shutdown) {
		this.shutdown = shutdown;
	}

	public int getId() {
		return id;
	}

	public Color getColor() {
		return color;
	}

	public String getMessage() {
		return message;
	}

	public boolean getShutdown() {
		return shutdown;
	}

}
