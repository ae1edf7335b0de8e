package dac.screens.trend;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Line2D;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Renders legends for trends graph.
 */
public class LegendPanel extends JPanel implements MouseListener, MouseMotionListener, DotDataModifyListener {
	private static final long serialVersionUID = -4555421376219864612L;
	// Maximum text width of legend allowed.
	private static final int MAX_LENGTH = 120;
	// Legends components.
	private final Vector<DotData> components = new Vector<>();
	// Used to display (on mouse right click) of current point in trend graph
	// allow changing legend properties.
	private DotModifyGlassPane dotDataModify = null;
	// Reference to trend screen.
	private final TrendScreen trendScreen;
	// Reference to trend panel.
	private final Trend trendPanel;

	/**
	 * Null layout, so nothing is laid out inside. The panel listens to its own mouse events for
	 * tooltips and for the right-click editor.
	 */
	LegendPanel(TrendScreen trendScreen, Trend trendPanel) {
		super(null);

		this.trendScreen = trendScreen;
		this.trendPanel = trendPanel;
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	public void clear() {
		synchronized (components) {
			components.clear();
			repaint();
		}
	}

	/**
	 * Each legend takes a 30 px row, with text in the first 120 px and the colour swatch at 120 to
	 * 144. A y of 0 draws in the panel's own coordinates. Otherwise the panel location is added,
	 * and only y is scaled by zoom: location (10, 50), zoom 2 and y 100 give y 200.
	 */
	public void drawComponents(Graphics g, int x, int y, float zoom) {
		if (getHeight() == 0)
			return;

		synchronized (components) {

			// Only a nonzero y brings in the offset and the white background. A nonzero x alone is
			// used as given.
			if (y != 0) {
				/*
				 * When drawn at an offset
				 * - first fill white background for this legend panel
				 */
				Point p;
				p = getLocation();
				x = x+p.x;
				y = y+(int) (p.y*zoom);
				
				g.setColor(Color.WHITE);
				g.fillRect(x, y, getWidth(), getHeight());
				g.setColor(Color.BLACK);
				g.drawRect(x, y, getWidth(), getHeight());
			}

			g.setFont(new Font("Serif", Font.BOLD, 10));     

			FontMetrics fontMetrics = g.getFontMetrics();
			DotData dot;

			for (int i = 0; i < components.size(); i++) {
				// Draw as string - legend text current value
				dot = components.get(i);
				String str = dot.getPresentValue();
				if (str.length() > 0) {
					/*
					 * If the string is too long, truncate.
					 */
					while (fontMetrics.stringWidth(str) > MAX_LENGTH){
						str = str.substring(0, str.length() - 1);
					}
					/*
					 * Set alarm color to string, if the case.
					 */
					g.setColor(dot.getAlarmEnabled() ? Color.RED : Color.BLACK);
					// The baseline sits at the row middle: row 2 with y 0 gives 75 plus half the
					// ascent.
					g.drawString(str, x + 2, i * 30 + y + 15
							+ fontMetrics.getAscent() / 2);
				}

				g.setColor(dot.getColor());

				if (g instanceof Graphics2D) {
					Graphics2D g2 = (Graphics2D) g;

					// The 8 px stroke gives a thick swatch. It is reset to 1 so the border below
					// stays thin.
					g2.setStroke(new BasicStroke(8));
					g2.draw(new Line2D.Float(x + 125, y + i * 30 + 15, x
							+ 140, y + i * 30 + 15));
					g2.setStroke(new BasicStroke(1));
				} else {
					g.drawLine(x + 125, y + i * 30 + 15, x + 140, y + i * 30 + 15);
				}
				
				// Draw cell border of the legend.
				g.setColor(Color.BLACK);
				g.drawRect(x + 120, y + i * 30 + 10, 24, 9);
			}
		}
	}
    /**
     * Enable alarm flag for the legend matching the given data.
     * @param dotData Data whose legend gets the alarm.
     */
    public void enableAlarm(DotData dotData) {
    	// Legends are matched by present value text, and a null or empty text matches nothing.
    	// Only the first match gets the alarm.
    	String str = dotData.getPresentValue();
    	
    	if (str == null || str.length() == 0)
    		return;
    	
    	synchronized(components){
    		for(DotData od : components){
    			if (str.equals(od.getPresentValue())){
    				od.setAlarmEnabled(true);
    				break;
    			}
    		}
    	}
    }
    
    

	public int getComponentsSize() {
		return components.size();
	}

	/*
	 * Update the selected component (character).
	 * Also updates the trend panel to force repaint the character.
	 *
	 */
	public void modifyButton_Clicked() {
		// Must run only after a right click has created dotDataModify. An index past the end is
		// ignored.
		DotData dotData;
		int index;

		synchronized (components) {
			index = dotDataModify.getIndex();
			if (index >= components.size()){
				return;
			}

			dotData = components.get(index);

			dotData.setDisable(dotDataModify.disableRecord());

			// update color
			dotData.setColor(dotDataModify.getColor());

			// update min, max and mean
			dotData.setMinValue(dotDataModify.getMinValue());
			dotData.setMaxValue(dotDataModify.getMaxValue());
			dotData.setMeanValue(dotDataModify.getMeanValue());
			
			// Status 2 silences the alarm. Otherwise a limit of 0 counts as unset, and a value
			// outside a set limit turns the alarm on. This branch never turns it off.
			if (dotDataModify.getAlarmStatus() == 2) {
				// if "Silence alarm" option chosen, disable alarm for the selected character. 
				dotData.setAlarmEnabled(false);
			} else {
				/* Check if current value of character triggers alarm. */
				if (dotData.getMaxValue() != 0 && dotData.getMaxValue() < dotData.getValue()) {
					dotData.setAlarmEnabled(true);
				} else if (dotData.getMinValue() != 0 && dotData.getMinValue() > dotData.getValue()) {
					dotData.setAlarmEnabled(true);
				}
			}
			
		} // synchronized
		
		// copy of the internal node
		DotData arg = new DotData();
		// The trend panel gets a new DotData filled from the legend entry, not the entry itself.
		arg.copyValueOf(dotData);
		trendPanel.setDotFeatures(arg);
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {	
		super.paintComponent(g);

	    Graphics2D g2d = (Graphics2D) g;
	    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Zero offsets skip the background branch, so the zoom value plays no part here.
		drawComponents(g, 0, 0, 0);
	}

	public void setComponent(DotData dotData) {
		// Entries are keyed by present value text. Null or empty text is ignored.
		String str = dotData.getPresentValue();
		ListIterator<DotData> iter;
		DotData setDot, dot;
		int i, size;

		if (str == null || str.length() == 0)
			return;

		synchronized (components) {
			size = components.size();

			// The loop runs at most size times. i reaches size only when no entry matched.
			for (i = 0, iter = components.listIterator(); i < size;  i++) {
				dot = iter.next();
				if (str.equals(dot.getPresentValue())) {
					// A matching entry takes the new value. Its alarm may be turned on here but
					// never off.
					dot.setValue(dotData.getValue());
					if (dot.getAlarmEnabled() == false)
						if (dotData.getAlarmEnabled() == true)
							dot.setAlarmEnabled(true);
					break;
				}
			}	
			if (i == size){
				// New entries are appended as copies, so later changes to the caller's object do
				// not reach the legend.
				setDot = new DotData();
				setDot.copyValueOf(dotData);
				components.add(setDot);
			}
		}
	}

    private void updateTooltip(int y) {
        // Row index from y at 30 px per row. An out-of-range row leaves the previous tooltip in
        // place.
        int identify = y / 30;
        if (identify >= 0 && identify < components.size()) {
            setToolTipText(components.get(identify).getPresentValue());
        }
    }
	
	public void mouseEntered(MouseEvent e) {
		updateTooltip(e.getY());
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseClicked(MouseEvent e) {
		if (!SwingUtilities.isRightMouseButton(e))
			return;

		// Uses the same 30 px rows as the drawing.
		int identify = (int) (e.getY() / 30);
		// Click below the last legend.
		if (identify >= components.size())
			return;
		int hh = trendScreen.getWidth();
		int vv = trendScreen.getHeight();
		Point p, pp = getLocation();
		int x, y;

		p = e.getPoint();
		// The click point is shifted by the panel's location before the dialog is placed.
		x = p.x + pp.x;
		y = p.y + pp.y;

		// Make sure the modify dialog is fully visible.
		if (x + 200 >= hh)
			x = hh - 200;
		// As with x above, the dialog is pulled back so it stays on screen. With a screen width of
		// 800, x 700 becomes 600, and y goes to the height minus 160.
		if (y + 140 >= vv)
			y = vv - 160;

        // Display the modify dialog.
        dotDataModify = new DotModifyGlassPane(trendScreen, x, y,
                components.get(identify), identify, this);
        dotDataModify.setVisible(true);
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseDragged(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
		// Ignores motion events delivered for other components.
		if (e.getComponent() != this)
			return;
		updateTooltip( e.getY());
	}
}
