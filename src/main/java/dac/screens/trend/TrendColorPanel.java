/*
 * Lets the user pick background, label and grid colors from TrendScreen.colors in three combo
 * boxes, each drawn by its own renderer as a colored line. Save calls colorSelected on every
 * registered listener, while Cancel and exit both call exitClicked. Listeners then read the
 * choices through the three getters. A blue strip is painted across the top, as high as the exit
 * button. The panel can be dragged within its parent: mousePressed records the grab point,
 * mouseDragged moves the panel, and mouseReleased clears the grab point so further drags are
 * ignored.
 */
package dac.screens.trend;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
* A panel to select the default options colors 
* of a plot.
*
*/
class TrendColorPanel extends JPanel implements MouseListener, MouseMotionListener {
	private static final long serialVersionUID = 977147619279388665L;
	private JButton exitButton;
    private JComboBox<Color> backgroundSelection, labelSelection, gridSelection;
    private Point startPoint;
    private Vector<ColorSelectedListener> listeners;
    
    /**
     * Each argument preselects its combo. A Color that equals no entry in TrendScreen.colors
     * leaves that combo on its default choice.
     */
    TrendColorPanel(Color background,Color labels,Color grid) {
        super(new GridBagLayout());
        listeners= new Vector<ColorSelectedListener>();
        setSize(200, 140);
    	exitButton=new JButton(new ImageIcon(getClass().getResource("/icons/exit.png")));
    	JButton cancelButton=new JButton(getMsg("Cancel"));
    	JButton saveButton = new JButton(getMsg("Save"));
    	backgroundSelection= new JComboBox<Color>(TrendScreen.colors);
    	// Each combo gets its own renderer, because a renderer keeps one label and one icon that
    	// it reconfigures for every cell.
    	ComboBoxRenderer bkRenderer = new ComboBoxRenderer();
		backgroundSelection.setRenderer(bkRenderer);
    	labelSelection= new JComboBox<Color>(TrendScreen.colors);
    	ComboBoxRenderer lblRenderer = new ComboBoxRenderer();
		labelSelection.setRenderer(lblRenderer);
		gridSelection= new JComboBox<Color>(TrendScreen.colors);
    	ComboBoxRenderer grRenderer = new ComboBoxRenderer();
    	gridSelection.setRenderer(grRenderer);
    	JLabel backgroundLabel= new JLabel(getMsg("Background"));
    	JLabel gridLabel = new JLabel(getMsg("Grid"));
    	JLabel labelsLabel= new JLabel(getMsg("Labels"));
    	backgroundLabel.setFont(new Font("SansSerif", Font.BOLD, 10));
    	gridLabel.setFont(new Font("SansSerif", Font.BOLD, 10));
    	labelsLabel.setFont(new Font("SansSerif", Font.BOLD, 10));
		exitButton.setMaximumSize(new Dimension(15, 15));
		exitButton.setMinimumSize(new Dimension(15, 15));
		exitButton.setPreferredSize(new Dimension(15, 15));
		backgroundSelection.setSelectedItem(background);
		gridSelection.setSelectedItem(grid);
		labelSelection.setSelectedItem(labels);
		// One constraints object is reused, so each field keeps its value across adds until it is
		// reassigned. Rows 1 to 3 each pair a west-anchored label in column 0 with a horizontally
		// filled combo in column 1, and weighty 1.0 on those rows shares the extra height among
		// them.
		GridBagConstraints cc= new GridBagConstraints();
		cc.fill=GridBagConstraints.NONE;
		cc.anchor = GridBagConstraints.NORTHEAST;
		cc.gridx=1;
		cc.gridy=0;
		cc.weighty=0;
		cc.weightx=1.0;
		cc.gridwidth=1;
		add(exitButton,cc);
		cc.anchor = GridBagConstraints.WEST;
		cc.fill=GridBagConstraints.NONE;
		cc.insets=new Insets(2,4,2,4);
		cc.gridx=0;
		cc.gridy=1;
		cc.weighty=1.0;
		add(backgroundLabel,cc);
		cc.anchor = GridBagConstraints.EAST;
		cc.fill = GridBagConstraints.HORIZONTAL;
		cc.gridx=1;
		add(backgroundSelection,cc);
		cc.anchor = GridBagConstraints.WEST;
		cc.fill = GridBagConstraints.NONE;
		cc.gridx=0;
		cc.gridy=2;
		add(labelsLabel,cc);
		cc.anchor = GridBagConstraints.EAST;
		cc.fill = GridBagConstraints.HORIZONTAL;
		cc.gridx=1;
		add(labelSelection,cc);
		cc.anchor = GridBagConstraints.WEST;
		cc.fill =GridBagConstraints.NONE;
		cc.gridx=0;
		cc.gridy=3;
		add(gridLabel,cc);
		cc.anchor = GridBagConstraints.EAST;
		cc.fill = GridBagConstraints.HORIZONTAL;
		cc.gridx=1;
		add(gridSelection,cc);
		cc.anchor = GridBagConstraints.WEST;
		cc.fill = GridBagConstraints.NONE;
		cc.gridx=0;
		cc.gridy=4;
		// weighty goes back to 0 so that the button row takes no extra height.
		cc.weighty=0;
    	add(saveButton,cc);
    	cc.anchor = GridBagConstraints.EAST;
    	cc.fill=GridBagConstraints.NONE;
		cc.gridx=1;
		add(cancelButton,cc);
		setBorder(BorderFactory.createLineBorder(Color.BLACK));
		cancelButton.addActionListener(ae -> onCancelEvent());
		exitButton.addActionListener(ae -> onCancelEvent());
		saveButton.addActionListener(ae -> onSaveEvent());
		addMouseListener(this);
		addMouseMotionListener(this);
    }
    
    @Override
	protected void paintComponent(Graphics g) 
    {
		super.paintComponent(g);
		g.setColor(Color.BLUE);
		g.fillRect(1, 1, getWidth()-2,  exitButton.getHeight());
	}
    
    void addColorSelectedListener(ColorSelectedListener cListener) {
    	listeners.add(cListener);
    }
    
    Color getBackgroundColor() {
    	// Returns null when nothing is selected, because getSelectedIndex gives -1 and getItemAt
    	// yields null for it. The same holds for the two getters below.
    	return backgroundSelection.getItemAt(backgroundSelection.getSelectedIndex());
    }

    Color getLabelsColor() {
    	return labelSelection.getItemAt(labelSelection.getSelectedIndex());
    }

    Color getGridColor() {
    	return gridSelection.getItemAt(gridSelection.getSelectedIndex());
    }
    
    private void onCancelEvent(){
    	for (ColorSelectedListener cListener : listeners){
    		cListener.exitClicked();
    	}
    }
      
    private void onSaveEvent(){
       
	    	for (ColorSelectedListener cListener : listeners){
	    		cListener.colorSelected();
	    	}	
    	
    }
    
	/**
	 * The combo box paints cells one at a time, so a single label and icon can be reused. Each
	 * call recolors the shared icon before the label is returned and painted.
	 */
	private class ComboBoxRenderer implements ListCellRenderer<Color> 
	{
		private final JLabel comp;
		private final LineIcon icon;
		
		ComboBoxRenderer()
		{
			comp = new JLabel();
			icon = new LineIcon(80, 20, Color.BLUE);
			// Opaque is needed for the backgrounds set below to show, since a JLabel is
			// transparent by default.
			comp.setOpaque(true);
			comp.setHorizontalAlignment(JLabel.CENTER);
			comp.setVerticalAlignment(JLabel.CENTER);
			comp.setPreferredSize(new Dimension(90, 25));
		}
		
		public Component getListCellRendererComponent(JList<? extends Color> list, Color color, int index,
				                boolean isSelected, boolean cellHasFocus) {

			// Selected cells get a black border and the list's selection colors. Other cells clear
			// the border, or it would remain from an earlier selected cell.
			if (isSelected) {
				comp.setBorder(BorderFactory.createLineBorder(Color.BLACK));
				comp.setBackground(list.getSelectionBackground());
				comp.setForeground(list.getSelectionForeground());			
			} else {
				comp.setBorder(null);
				comp.setBackground(list.getBackground());
				comp.setForeground(list.getForeground());
			}
			
			icon.setForegroundColor(color);
			comp.setIcon(icon);

			return comp;
		}
	}
    
	// MouseListener methods
	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
		startPoint = e.getPoint();
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
		startPoint = null;
	}
	
	// MouseMotionListener methods
	public void mouseMoved(MouseEvent e) {

	}

	public void mouseDragged(MouseEvent e) {
		if (startPoint == null)
			return;
		Point p = getLocation();
		Point p1 = e.getPoint();
		int x, y;

		// A press at (10, 5) and a drag to (30, 8) shift the panel 20 right and 3 down. The result
		// is then kept at x of at least 0 and y of at least 40, and inside the parent's right and
		// bottom edges, with those edge clamps applied last.
		x = p.x + p1.x - startPoint.x;
		y = p.y + p1.y - startPoint.y;

		if (x < 0)
			x = 0;

		if (y < 40)
			y = 40;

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
