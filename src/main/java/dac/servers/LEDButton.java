/*
 * Paints a filled circle in the foreground color, centered along the label's longer side and sized
 * from its shorter side. When selected, it also draws a ring in the background color just outside
 * the circle.
 */
package dac.servers;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JLabel;

/** 
 *   A label that paints itself as a round LED, optionally outlined when selected.<br>
 */
public class LEDButton extends JLabel {
    private boolean selected = false;
    private static final long serialVersionUID = 2241405266525061088L;

    /** Constructor.<br> 
     *   Create an LED button.</br> */
    public LEDButton() {
        super();

        this.setHorizontalAlignment(CENTER);
        this.setBackground(Color.BLACK);
        this.setForeground(Color.RED);
    }

    public void paintComponent(final Graphics g) {
        super.paintComponent(g);

        int width = this.getWidth();
        int height = this.getHeight();

        g.setColor(this.getForeground());
        // With width 100 and height 40, sq is 40 and xm is 30, so the circle fills a 33-pixel
        // square at (36, 6), and the ring spans 34 pixels starting at (35, 5).
        if (height <= width) {
            int sq = height;
            int xm = (width - sq) / 2;
            g.fillArc(xm+6, 6, sq-7, sq-7, 0, 360);
            if (selected) {
                g.setColor(this.getBackground());
                g.drawArc(xm+5, 5, sq-6, sq-6, 0, 360);				
            }
        } else {
            int sq = width;
            int ym = (height - sq) / 2;
            g.fillArc(6, ym+6, sq-7, sq-7, 0, 360);				
            if (selected) {
                g.setColor(this.getBackground());
                g.drawArc(5, ym+5, sq-6, sq-6, 0, 360);				
            }
        }
    }
    
    /**
     * Only stores the flag; the ring appears or disappears on the next paint.
     */
    public void setSelected(final boolean select) {
        this.selected = select;
    }
}
