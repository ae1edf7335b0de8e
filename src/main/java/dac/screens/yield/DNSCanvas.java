/*
 * Paints red connector lines on a component that overlays a group of panels and a label. For each
 * panel it draws a horizontal stub from the left edge to a third of the canvas width at the
 * panel's vertical centre, then a diagonal to the label's left-middle point. The label's point is
 * mapped from its parent's coordinates into this canvas, while panel positions are read
 * unconverted, as if already in canvas coordinates.
 */
package dac.screens.yield;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

// Canvas Area for controlling panel
// - draws a line from each blender panel to the label
class DNSCanvas extends JComponent {

	private static final long serialVersionUID = 3915689003942100606L;

	private static final int LINE_THICKNESS = 3;

	private JPanel[] blenderPanels;

	private JLabel label;

	DNSCanvas(JPanel[] blenderPanels, JLabel label) {
		this.blenderPanels = blenderPanels;
		this.label = label;
	}

	@Override
	public void paintComponent(Graphics g0) {
		super.paintComponent(g0);

		int lx = label.getX();
		int ly = label.getY() + label.getHeight() / 2;
		
		// Converts the label's left edge at half its height, so the lines meet the label
		// regardless of which container holds it.
		Point lp = SwingUtilities.convertPoint(label.getParent(), lx, ly, this);

		// Paints on a copy of the graphics so the thicker stroke and red colour do not carry over
		// to other painting; the copy is released in finally.
		Graphics2D g = (Graphics2D) g0.create();
		try {
			g.setStroke(new BasicStroke(LINE_THICKNESS));
			g.setColor(Color.RED);

			int w = getWidth();

			for (int i = 0; i < blenderPanels.length; i++) {
				JPanel p = blenderPanels[i];
				int py = p.getY() + p.getHeight() / 2;
				
				g.drawLine(0, py, w / 3, py);
				g.drawLine(w / 3, py, lp.x, lp.y);
			}
		} finally {
			g.dispose();
		}
	}
}
