package dac.screens.yield;

import dac.G2Prefs;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

/**
 * The MessageBoxPanel is a panel that shows a titled message and up to three
 * buttons; registered listeners are told which button was pressed.
 */
public class MessageBoxPanel extends JPanel implements KeyListener, ActionListener {

	private static final long serialVersionUID = -1896264320486246776L;
	/**
	 * The spaces around OK are part of the caption and widen the button.
	 */
	public static final String OK = " OK  ";
	public static final String CANCEL = "Cancel";
	public static final int BUTTON_ONE = 1;
	public static final int BUTTON_TWO = 2;
	public static final int BUTTON_THREE = 3;
	/**
	 * buttonTwo and buttonThree stay null when their caption is null.
	 */
	protected JButton buttonOne = null, buttonTwo = null, buttonThree = null;
	/**
	 * Button number that gets focus when init finishes; anything other than BUTTON_TWO or
	 * BUTTON_THREE means button one.
	 */
	private int defaultValue;
	private JLabel imageLabel;
	private final List<Listener> listeners = new ArrayList<>();
	private Color hdColor;

	// =====================================================
	// =========== C O N S T R U C T O R S =================
	// =====================================================

	/**
	 * Constructs a MessageBoxPanel with "OK" and "Cancel" buttons.
	 * 
	 * @param title   the title to use
	 * @param message the message text to display
	 * @param hdColor the header color
	 */
	public MessageBoxPanel(String title, String message, Color hdColor) {
		// Every constructor ends in the nine-argument one, which calls init; rows and cols default
		// to 60 and 4.
		this(title, message, OK, CANCEL, null, 60, 4, BUTTON_ONE, hdColor);
	}

	/**
	 * Constructs a MessageBoxPanel with "OK" and "Cancel" buttons and the given
	 * default button.
	 * 
	 * @param title         the title to use
	 * @param message       the message text to display
	 * @param defaultButton the button # that is the default
	 * @param hdColor       the header color
	 */
	public MessageBoxPanel(String title, String message, int defaultButton, Color hdColor) {
		this(title, message, OK, CANCEL, null, 60, 4, defaultButton, hdColor);
	}

	/**
	 * Constructs a MessageBoxPanel with "OK" and "Cancel" buttons.
	 * 
	 * @param title   the title to use
	 * @param message the message text to display
	 * @param rows    int
	 * @param cols    int
	 * @param hdColor the header color
	 */
	public MessageBoxPanel(String title, String message, int rows, int cols, Color hdColor) {
		this(title, message, OK, CANCEL, null, rows, cols, BUTTON_ONE, hdColor);
	}

	/**
	 * Constructs a MessageBoxPanel with "OK" and "Cancel" buttons and the given
	 * default button.
	 * 
	 * @param title         the title to use
	 * @param message       the message text to display
	 * @param rows          int
	 * @param cols          int
	 * @param defaultButton the button # that is the default
	 * @param hdColor       the header color
	 */
	public MessageBoxPanel(String title, String message, int rows, int cols, int defaultButton, Color hdColor) {
		this(title, message, OK, CANCEL, null, rows, cols, defaultButton, hdColor);
	}

	/**
	 * Constructs a MessageBoxPanel with a single button.
	 * 
	 * @param title         the title to use
	 * @param message       the message text to display
	 * @param defaultButton the button text
	 * @param hdColor       the header color
	 */
	public MessageBoxPanel(String title, String message, String defaultButton, Color hdColor) {
		this(title, message, defaultButton, null, null, 60, 4, BUTTON_ONE, hdColor);
	}

	/**
	 * Constructs a MessageBoxPanel with a single button.
	 * 
	 * @param title         the title to use
	 * @param message       the message text to display
	 * @param defaultButton the button text
	 * @param rows          int
	 * @param cols          int
	 * @param hdColor       the header color
	 */
	public MessageBoxPanel(String title, String message, String defaultButton, int rows, int cols, Color hdColor) {
		this(title, message, defaultButton, null, null, rows, cols, BUTTON_ONE, hdColor);
	}

	/**
	 * Constructs a MessageBoxPanel with the two given button captions.
	 * 
	 * @param title         the title to use
	 * @param message       the message text to display
	 * @param buttonOneText first button text
	 * @param buttonTwoText second button text
	 * @param hdColor       the header color
	 */
	public MessageBoxPanel(String title, String message, String buttonOneText, String buttonTwoText, Color hdColor) {
		this(title, message, buttonOneText, buttonTwoText, null, 60, 4, BUTTON_ONE, hdColor);
	}

	/**
	 * Constructs a MessageBoxPanel with the two given button captions.
	 * 
	 * @param title         the title to use
	 * @param message       the message text to display
	 * @param buttonOneText first button text
	 * @param buttonTwoText second button text
	 * @param defaultButton the button # that is the default
	 * @param hdColor       the header color
	 */
	public MessageBoxPanel(String title, String message, String buttonOneText, String buttonTwoText, int defaultButton,
			Color hdColor) {
		this(title, message, buttonOneText, buttonTwoText, null, 60, 4, defaultButton, hdColor);
	}

	/**
	 * Constructs a MessageBoxPanel with the two given button captions.
	 * 
	 * @param title         the title to use
	 * @param message       the message text to display
	 * @param buttonOneText first button text
	 * @param buttonTwoText second button text
	 * @param rows          the number of rows
	 * @param cols          the number of columns
	 * @param hdColor       the header color
	 */
	public MessageBoxPanel(String title, String message, String buttonOneText, String buttonTwoText, int rows, int cols,
			Color hdColor) {
		this(title, message, buttonOneText, buttonTwoText, null, rows, cols, BUTTON_ONE, hdColor);
	}

	/**
	 * Constructs a MessageBoxPanel with the two given button captions.
	 * 
	 * @param title         the title to use
	 * @param message       the message text to display
	 * @param buttonOneText first button text
	 * @param buttonTwoText second button text
	 * @param rows          the number of rows
	 * @param cols          the number of columns
	 * @param defaultButton the button # that is the default
	 * @param hdColor       the header color
	 */
	public MessageBoxPanel(String title, String message, String buttonOneText, String buttonTwoText, int rows, int cols,
			int defaultButton, Color hdColor) {
		this(title, message, buttonOneText, buttonTwoText, null, rows, cols, defaultButton, hdColor);
	}

	/**
	 * Constructs a MessageBoxPanel with the three given button captions.
	 * 
	 * @param title          the title to use
	 * @param message        the message text to display
	 * @param buttonOneText  first button text
	 * @param buttonTwoText  second button text
	 * @param buttonThreeText third button text
	 * @param rows           the number of rows
	 * @param cols           the number of columns
	 * @param hdColor        the header color
	 */
	public MessageBoxPanel(String title, String message, String buttonOneText, String buttonTwoText,
			String buttonThreeText, int rows, int cols, Color hdColor) {
		this(title, message, buttonOneText, buttonTwoText, buttonThreeText, rows, cols, BUTTON_ONE, hdColor);
	}

	/**
	 * Constructs a MessageBoxPanel with the three given button captions.
	 * 
	 * @param title          the title to use
	 * @param message        the message text to display
	 * @param buttonOneText  first button text
	 * @param buttonTwoText  second button text
	 * @param buttonThreeText third button text
	 * @param rows           the number of rows
	 * @param cols           the number of columns
	 * @param defaultButton  the button # that is the default
	 * @param hdColor        the header color
	 */
	public MessageBoxPanel(String title, String message, String buttonOneText, String buttonTwoText,
			String buttonThreeText, int rows, int cols, int defaultButton, Color hdColor) {
		init(title, message, buttonOneText, buttonTwoText, buttonThreeText, rows, cols, defaultButton, hdColor);
	}

	/**
	 * Convenience constructor only.
	 * 
	 * @param title   the title to use
	 * @param message the message text to display
	 * @param ismodal ignored; use the other constructors instead.
	 * @param hdColor the header color
	 */
	public MessageBoxPanel(String title, String message, boolean ismodal, Color hdColor) {
		// ismodal is never read; this gives the same box as the (title, message, hdColor)
		// constructor.
		this(title, message, OK, CANCEL, null, 60, 4, BUTTON_ONE, hdColor);
	}

	/**
	 * Convenience constructor only.
	 * 
	 * @param title         the title to use
	 * @param message       the message text to display
	 * @param ismodal       ignored; use the other constructors instead.
	 * @param defaultButton the button # that is the default
	 * @param hdColor       the header color
	 */
	public MessageBoxPanel(String title, String message, boolean ismodal, int defaultButton, Color hdColor) {
		this(title, message, OK, CANCEL, null, 60, 4, defaultButton, hdColor);
	}

	/**
	 * Convenience constructor only. Constructs a MessageBoxPanel with a single
	 * button, like MessageBoxPanel(String, String, String, Color).
	 * 
	 * @param title         the title to use
	 * @param message       the message text to display
	 * @param buttonOneText first button text
	 * @param ismodal       ignored.
	 * @param hdColor       the header color
	 */
	public MessageBoxPanel(String title, String message, String buttonOneText, boolean ismodal, Color hdColor) {
		this(title, message, buttonOneText, null, null, 60, 4, BUTTON_ONE, hdColor);
	}

	/**
	 * Listeners are called in the order they were added; adding the same one twice calls it twice.
	 */
	public void addMessageBoxListener(Listener l) {
		synchronized (listeners) {
			listeners.add(l);
		}
	}

	public void removeMessageBoxListener(Listener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}

	/**
	 * Sets the header panel background color.
	 * 
	 * @param c the header panel background color
	 */
	public void setHeaderColor(Color c) {
		hdColor = c;
		// imageLabel is created in init, so this only works on a constructed panel; the colour
		// shows because the label is made opaque.
		imageLabel.setBackground(hdColor);
		repaint();
	}

	private void init(String title, String message, String buttonOneText, String buttonTwoText, String buttonThreeText,
			int rows, int cols, int defaultValue, Color hdColor) {
		// Tab and Shift-Tab then cycle among this panel's buttons instead of leaving the box.
		setFocusCycleRoot(true);
		this.defaultValue = defaultValue;
		this.hdColor = hdColor;
		// ----------------------create Components
		// --------------------------------------------------
		JTextArea messageTextArea = new JTextArea(message);
		messageTextArea.setEditable(false);
		// Keeps focus off the text so it rests on a button, the only source keyReleased acts on.
		messageTextArea.setFocusable(false);
		messageTextArea.setFont(G2Prefs.MESSAGEBOX_FONT);
		messageTextArea.setMargin(new Insets(10, 10, 10, 10));
		// The icon is optional; without the resource the header shows the title text alone.
		URL resource = getClass().getResource("/icons/title.png");
		if (resource != null) {
			imageLabel = new JLabel(title, new ImageIcon(resource), SwingConstants.LEADING);
		} else {
			imageLabel = new JLabel(title, SwingConstants.LEADING);
		}
		// A JLabel paints no background unless opaque, so without this hdColor would not show.
		imageLabel.setOpaque(true);
		imageLabel.setBackground(hdColor);
		imageLabel.setFont(new Font("SansSerif", Font.BOLD, 14));
		// ------layout components onto this panel ---------------------------------
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createEtchedBorder());
		GridBagConstraints c = new GridBagConstraints();
		// Image
		c.insets = new Insets(5, 5, 5, 5);
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.0;
		c.weighty = 0.0;
		// The header and the message each span the three button columns.
		c.gridwidth = 3;
		this.add(imageLabel, c);
		// Scrolled window
		c.insets = new Insets(0, 5, 5, 5);
		c.anchor = GridBagConstraints.NORTH;
		c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 0.0;
		// All extra vertical space goes to the message area; the button row keeps its preferred
		// height.
		c.weighty = 1.0;
		c.gridwidth = 3;
		JScrollPane scroller = new JScrollPane(messageTextArea);
		add(scroller, c);
		// Buttons
		buttonOne = new JButton(buttonOneText);
		buttonOne.setFont(G2Prefs.BUTTON_FONT);
		buttonOne.addKeyListener(this);
		// actionPerformed maps these commands to BUTTON_ONE..BUTTON_THREE; change both places
		// together.
		buttonOne.setActionCommand("1");
		buttonOne.addActionListener(this);
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		// Only button one's column gets horizontal weight, so it takes the spare width and pushes
		// later columns to the right edge.
		c.weightx = 1.0;
		c.weighty = 0.0;
		// With other buttons, button one sits at the left in column 0; alone, it is centred in
		// column 1.
		if (buttonTwoText != null || buttonThreeText != null) {
			c.gridx = 0;
		} else {
			c.anchor = GridBagConstraints.CENTER;
			c.gridx = 1;
		}
		c.gridy = 2;
		c.gridwidth = 1;
		add(buttonOne, c);
		// Later buttons add no weight, so they keep their preferred width at the right.
		c.weightx = 0.0;
		if (buttonTwoText != null) {
			buttonTwo = new JButton(buttonTwoText);
			buttonTwo.setFont(G2Prefs.BUTTON_FONT);
			buttonTwo.addKeyListener(this);
			buttonTwo.setActionCommand("2");
			buttonTwo.addActionListener(this);
			// Two buttons go in columns 0 and 2, at the two ends; three fill columns 0, 1 and 2.
			if (buttonThreeText != null) {
				c.gridx = 1;
			} else {
				c.gridx = 2;
			}
			add(buttonTwo, c);
		}
		if (buttonThreeText != null) {
			buttonThree = new JButton(buttonThreeText);
			buttonThree.setFont(G2Prefs.BUTTON_FONT);
			buttonThree.addKeyListener(this);
			buttonThree.setActionCommand("3");
			buttonThree.addActionListener(this);
			c.gridx = 2;
			add(buttonThree, c);
		}
		// Starting size of 525 by 245 pixels.
		setSize(525, 245);
		setVisible(true);
		// focus on the default button
		if (this.defaultValue == BUTTON_TWO) {
			buttonTwo.requestFocus();
		} else if (this.defaultValue == BUTTON_THREE) {
			buttonThree.requestFocus();
		} else {
			buttonOne.requestFocus();
		}
	}

	/**
	 * Enter on the focused button clicks it, which runs actionPerformed. It acts on release, so
	 * one key press gives one click.
	 */
	public void keyReleased(KeyEvent e) {
		// cause whatever button has focus to act as if it were clicked
		if (e.getKeyCode() == KeyEvent.VK_ENTER && e.getSource() instanceof JButton) {
			((JButton) e.getSource()).doClick();
		}
	}

	public void keyTyped(KeyEvent e) {
		// We don't care about key typed.
	}

	public void keyPressed(KeyEvent e) {
		// We don't care about key pressed.
	}

	/**
	 * Turns the action command into a button number. Any other command leaves 0 and tells no
	 * listener.
	 */
	public void actionPerformed(ActionEvent ae) {
		String s = ae.getActionCommand();
		int buttonNum = 0;
		if ("1".equals(s)) {
			buttonNum = BUTTON_ONE;
		} else if ("2".equals(s)) {
			buttonNum = BUTTON_TWO;
		} else if ("3".equals(s)) {
			buttonNum = BUTTON_THREE;
		}
		// fire the appropriate button event
		if (buttonNum > 0) {
			// Each listener gets answer and then messageBoxExit before the next listener is
			// called.
			List<Listener> snapshot;
			synchronized (listeners) {
				snapshot = new ArrayList<>(listeners);
			}
			for (Listener l : snapshot) {
				l.answer(buttonNum);
				l.messageBoxExit();
			}
		}
	}

	/**
	 * Receives 1, 2 or 3 in answer, followed by messageBoxExit, once per button press.
	 */
	public interface Listener {

		void answer(int choice);

		void messageBoxExit();

	}

}
