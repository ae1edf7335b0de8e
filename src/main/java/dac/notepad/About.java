package dac.notepad;

import javax.swing.JPanel;

/**
 * Provide information about the application.
 *
 *
 * @see JPanel
 */
public class About extends JPanel {

	/**
	 * JPanel is Serializable, so this subclass pins its own UID.
	 */
	private static final long serialVersionUID = -5644297259790197762L;


}
