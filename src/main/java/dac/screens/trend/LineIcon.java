package dac.screens.trend;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;

import javax.swing.Icon;

/**
 * Icon that draws one thick horizontal line in a given colour, used as a colour sample.
 */
public class LineIcon implements Icon {
    public static final int EDGE = 10;  // Number of pixels surrounding the icon
    private int width;      // Size of icon
    private int height;
    private Color foreground;

    /**
     * This creates LineIcon object. using given parameters.
     * @param width Width.
     * @param height Height.
     * @param fg Fore ground color.
     */
    public LineIcon(int width, int height, Color fg) {
        this.height = height;
        this.width = width;
        this.foreground = fg;
    }

    /**
     * Set the fore ground color, which is used to draw the lines.
     * @param fg The fore ground color to set.
     */
    public void setForegroundColor(Color fg) {
        this.foreground = fg;
    }

    /**
     * @see javax.swing.Icon#getIconHeight()
     */
    public int getIconHeight() {
        // Reports the height minus 3 * EDGE, which is 30 px less than given.
        return (height - 3 * EDGE);
    }

    /**
     * @see javax.swing.Icon#getIconWidth()
     */
    public int getIconWidth() {
        // Reports the width minus EDGE, so 80 gives 70.
        return (width - EDGE);
    }

    /*
     * Paints an Icon - line using Graphics2D.
     */
    public void paintIcon(Component cmp, Graphics graphics,
                          int x, int y) {
        Graphics2D g2d;

        // Works on a copy so the colour and 6 px stroke do not leak to the caller. The copy is
        // disposed afterwards.
        g2d = (Graphics2D) graphics.create();
        g2d.setColor(foreground);
        g2d.setStroke(new BasicStroke(6));
        // The line spans the reported icon width at half the reported height, offset by x and y.
        g2d.draw(new Line2D.Float(x, y + getIconHeight() / 2, x + getIconWidth(),
                              y + getIconHeight() / 2));
        g2d.dispose();
    }
}
