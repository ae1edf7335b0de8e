/*
 * Shows a caller-supplied blender combo box with Save, Cancel and exit buttons in a bordered
 * panel, with a blue strip painted across the top. Save calls blenderSelected on each registered
 * listener; Cancel and exit both call blenderExit. Listeners read the choice back through
 * getBlender. The panel can be dragged inside its parent: mousePressed stores the grab point,
 * mouseDragged moves the panel and keeps it within bounds, and mouseReleased ends the drag by
 * clearing that point.
 */
package dac.screens.trend;

import dac.awt.ListItem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

/**
 * A movable panel to select a blender.
 */
class TrendBlenderPanel extends JPanel implements MouseMotionListener,MouseListener
{

	private static final long serialVersionUID = 1912421165752921166L;
	private JButton exitButton;
	private JComboBox<ListItem> blenderChoice;
	private Point startPoint;
	private Vector<BlenderSelectedListener> listeners;
	
	
	TrendBlenderPanel(JComboBox<ListItem> blenderChoice) 
	{
		this.blenderChoice=blenderChoice;
		listeners= new Vector<BlenderSelectedListener>();
		exitButton = new JButton(new ImageIcon(getClass().getResource("/icons/exit.png")));
		// All three sizes are pinned so that GridBagLayout keeps the exit button at 15 by 15
		// pixels.
		exitButton.setPreferredSize(new Dimension(15, 15));
		exitButton.setMaximumSize(new Dimension(15, 15));
		exitButton.setMinimumSize(new Dimension(15, 15));
		JButton cancelButton=new JButton(getMsg("Cancel"));
		JButton saveButton = new JButton(getMsg("Save"));
    		this.setBorder(new LineBorder(Color.BLACK));
		// The size is set directly because the panel is moved with setLocation, and mouseDragged
		// clamps its position using getWidth and getHeight.
		this.setSize(200,90);
		GridBagLayout gridbag= new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		this.setLayout(gridbag);
		// One constraints object is reused for every add, so each field keeps its last value until
		// it is reassigned. For example, weightx 1.0 and the insets set for the combo also apply
		// to the Save and Cancel buttons.
		gbc.fill=GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.NORTHEAST;
		gbc.gridx=1;
		gbc.gridy=0;
		gbc.weightx=1.0;
		gbc.weighty=0;
		gbc.gridwidth=1;
		this.add(exitButton,gbc);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx=0;
		gbc.gridy=1;
		gbc.weighty=1.0;
		gbc.insets=new Insets(2,4,2,4);
		gbc.gridwidth=GridBagConstraints.REMAINDER;
    		this.add(this.blenderChoice,gbc);
    		gbc.anchor = GridBagConstraints.SOUTHWEST;
    		gbc.fill = GridBagConstraints.NONE;
		gbc.weighty=0;
		gbc.gridx=0;
		gbc.gridy=2;
		gbc.gridwidth=1;
    		this.add(saveButton,gbc);
    		gbc.anchor = GridBagConstraints.SOUTHEAST;
		gbc.gridx=1;
		gbc.gridy=2;
		gbc.gridwidth=1;
    		this.add(cancelButton,gbc);
		cancelButton.addActionListener(ae -> onCancelEvent());
		exitButton.addActionListener(ae -> onCancelEvent());
		saveButton.addActionListener(ae -> onSaveEvent());
		addMouseListener(this);
		addMouseMotionListener(this);
	}
	
	void addBlenderSelectedListener(BlenderSelectedListener blListener) {
	    listeners.add(blListener);
	}
	
	short getBlender() {
	    // Needs an entry to be selected; with none selected, getSelectedIndex is -1 and getItemAt
	    // returns null.
	    return blenderChoice.getItemAt(blenderChoice.getSelectedIndex()).getId();
	}
	
	@Override
	protected void paintComponent(Graphics g) 
	{
		super.paintComponent(g);
		g.setColor(Color.BLUE);
		// This is drawn after super.paintComponent so it covers the background. Starting at 1 and
		// narrowing by 2 leaves the one-pixel LineBorder visible on each side.
		g.fillRect(1, 1, getWidth()-2,  exitButton.getHeight());
	}
	
	/*****************************************************************************************
	 *                             Private Methods
	 *****************************************************************************************/
	
	private void onCancelEvent(){
	    for (BlenderSelectedListener blListener : listeners) {
	        blListener.blenderExit();
	    }
	}
	
	private void onSaveEvent(){
	    for (BlenderSelectedListener blListener : listeners) {
	        blListener.blenderSelected();
	    }
	}
	
	// MouseListener methods
	public void mouseEntered(MouseEvent e)  { }

	public void mouseExited(MouseEvent e)   { }

	public void mousePressed(MouseEvent e)
	{
		startPoint = e.getPoint();
	}

	public void mouseClicked(MouseEvent e)  { }

	public void mouseReleased(MouseEvent e)
	{
		startPoint = null;
	}
	
	// MouseMotionListener methods
	public void mouseMoved(MouseEvent e)    {   }

	public void mouseDragged(MouseEvent e)
	{
		if (startPoint == null)
			return;

		Point p = getLocation();
		Point p1 = e.getPoint();
		int x, y;

		// Moves the panel by the pointer's offset from the grab point. At location (100, 50), with
		// a press at (10, 5) and a drag to (30, 8), the panel goes to (120, 53).
		x = p.x + p1.x - startPoint.x;
		y = p.y + p1.y - startPoint.y;

		if (x < 0)
			x = 0;

		if (y < 40)
			y = 40;

		// The right and bottom clamps run after the left and top ones, so they take precedence
		// when the parent is smaller than the panel.
		if (x + getWidth() >= getParent().getWidth())
			x = getParent().getWidth() - getWidth();

		if (y + getHeight() >= getParent().getHeight())
			y = getParent().getHeight() - getHeight();
		setLocation(x, y);
	}
	private static String getMsg(String key) {
		return TrendScreen.getMsg(key);
	}
}
