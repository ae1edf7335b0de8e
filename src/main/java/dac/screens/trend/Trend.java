/*
 * Plots a window of columns as coloured lines and dots on a value grid. Each column is a TrendData
 * holding several DotData series, and the panel adds a hover readout, a draggable legend and an
 * optional selection rectangle. Callers fill the columns through loadTrend, scrollLeft,
 * scrollRight or insertTrendData, which store copies and rebuild the legend; paintComponent then
 * runs drawTrend, which draws the records, the border, the ticks and labels, and the rectangle.
 * drawScaledTrend repeats the same drawing into any Graphics, inside margins the caller gives. The
 * column x positions come from one gap-splitting loop repeated in each drawing pass and in
 * mouseMoved. After construction, every method that reassigns the column array holds the panel's
 * own lock, which drawRecords and drawScaledRecords also hold while reading it.
 */
package dac.screens.trend;

import dac.G2Prefs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Line2D;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

public class Trend extends JPanel implements MouseMotionListener {

    /**
     * Number of labelled interior y grid lines, from 90% down to 10% of the range; it also divides
     * the height when the dot radius is sized.
     */
    private static final int YTICKS = 9;

    private static final long serialVersionUID = 7614757049672503356L;

    /**
     * Fill colour of the panel's own drawing pass; setBackgroundColor also removes it from the
     * shared palette.
     */
    private Color backgroundColor;

    private Color labelColor;

    private Color gridColor;

    /**
     * When false, neither the horizontal nor the vertical dashed grid lines are drawn; labels and
     * ticks still are.
     */
    private boolean showGrid;

    /**
     * When true, a dot is also drawn on every point joined to the previous column; unjoined points
     * always get a dot.
     */
    private boolean showDots;

    /**
     * Constructor height, read by the radius calculations; drawScaledTicks overwrites it with its
     * own plot height.
     */
    private int height;

    /**
     * Constructor width, read only by the radius calculations.
     */
    private int width;

    /**
     * Number of columns on screen; resetRange, resetIndexRange and setXYUnit size the column array
     * to it, and every x position array is sized from it.
     */
    private int xrange;

    /**
     * Dot size passed through drawDots and the half-width of the horizontal hit window in
     * mouseMoved.
     */
    private int radius;

    /**
     * One entry per column, null where a column has no data; stored entries are built by
     * cloneTrendData.
     */
    private TrendData dots[];

    /**
     * Value at the top edge of the plot; lowRange is the value at the bottom edge.
     */
    private float yrange;

    private float lowRange;

    /**
     * Hover readout, placed by mouseMoved and hidden when the cursor is over no point.
     */
    private JLabel displayLabel;

    /**
     * Formatter for the hover value; mouseMoved changes its fraction digits on each hit.
     */
    private NumberFormat nf;

    /**
     * Corners of the selection rectangle in panel coordinates; it is drawn only when both are set.
     */
    private Point startPoint;

    private Point stopPoint;

    /**
     * Draggable overlay listing the DotData entries of the loaded columns, rebuilt by
     * reloadLegendPanel.
     */
    private LegendPanel legendPanel;

    private TrendScreen trendScreen;

    /**
     * Palette shared by every Trend, filled from TrendScreen.colors minus the current background
     * colour; mouseMoved looks up a dot colour's position in it.
     */
    public static Color colors[] = new Color[TrendScreen.colors.length];

    /**
     * Uses a null layout so the hover label and legend keep the bounds set on them, starts with a
     * 0 to 100 value range and 100 columns but no data, and fills the shared palette.
     */
    public Trend(final int width, final int height, final TrendScreen trendScreen) {
        super(null);
        this.trendScreen = trendScreen;
        this.width = width;
        this.height = height;

        setSize(width, height);
        addMouseMotionListener(this);

        dots = null;

        yrange = 100f;
        xrange = 100;
        lowRange = 0f;
        radius = 1;

        backgroundColor = Color.WHITE;
        gridColor = Color.LIGHT_GRAY;
        labelColor = Color.BLACK;
        showGrid = true;

        // Hidden until mouseMoved finds a point under the cursor.
        displayLabel = new JLabel("", SwingConstants.CENTER);
        displayLabel.setOpaque(true);
        displayLabel.setFont(new Font("SansSerif", Font.BOLD, 10));
        displayLabel.setBackground(G2Prefs.CHOICE_BG);
        displayLabel.setForeground(Color.WHITE);
        displayLabel.setVisible(false);
        add(displayLabel);

        // The English locale fixes the hover value's decimal separator to a dot whatever the
        // default locale is.
        nf = NumberFormat.getInstance(Locale.ENGLISH);
        stopPoint = startPoint = null;

        legendPanel = new LegendPanel(trendScreen, this);
        legendPanel.setOpaque(true);
        legendPanel.setBackground(Color.LIGHT_GRAY);
        legendPanel.setBorder(new LineBorder(Color.BLACK));
        legendPanel.setLocation(50, 50);
        legendPanel.setToolTipText(" Test ");
        
        // Moves the legend by the mouse offset from the press point. The press point is in legend
        // coordinates and the legend moves with the mouse, so each drag event's offset is the
        // movement since the previous one; a legend at (50, 50) pressed at (10, 10) and dragged to
        // (30, 15) moves to (70, 55).
        MouseAdapter dragListener = new MouseAdapter() {
            private boolean isDragging = false;
            private Point panelStartPoint;
           
            @Override
            public void mousePressed(MouseEvent e) {
                if(SwingUtilities.isLeftMouseButton(e)) {
                    isDragging= true;
                    panelStartPoint = e.getPoint();
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if(SwingUtilities.isLeftMouseButton(e)) {
                    isDragging= false;                    
                }
            }
            
            @Override
            public void mouseDragged(MouseEvent e) {                
                if(isDragging) {
                    int x,y;
                    Point l = legendPanel.getLocation();
                    Point p = e.getPoint();
                    x = l.x+p.x-panelStartPoint.x; 
                    y = l.y+p.y-panelStartPoint.y;
                    // Keeps the legend inside this panel: negative positions go to 0, and a legend
                    // reaching the right or bottom edge is pushed back so it ends exactly on that
                    // edge.
                    if(x<0) x=0; if(y<0) y=0;
                    if(x + legendPanel.getWidth() >= getWidth()) { x = getWidth()- legendPanel.getWidth();}
                    if(y + legendPanel.getHeight() >= getHeight()) { y = getHeight()- legendPanel.getHeight();}                         
                    legendPanel.setLocation(x, y);
                }
            }
        };
        // Registered for both kinds of event because isDragging is set on press and release and
        // read on drag.
        legendPanel.addMouseMotionListener(dragListener);
        legendPanel.addMouseListener(dragListener);
        
        add(legendPanel);
        // Built after backgroundColor is set, since that colour is left out of the palette.
        setColors(backgroundColor);
    }

    /**
     * Copies TrendScreen.colors into the shared palette in order, skipping each entry equal to
     * backColor, so every later colour moves down one slot per skipped match; slots after the last
     * copied colour are not written here.
     */
    private void setColors(Color backColor) {
        int count = 0;
        for(Color color: TrendScreen.colors)  {
            if(!color.equals(backColor)) {          
                colors[count++] = color;
            }
        }
    }    
    
    /**
     * This methods draws a horizontal dash line. The width of the dash is
     * 'width'. fromX, toX and y are the starting x, ending x and the y
     * coordindates.
     */
    private void drawHorzDashLine(Graphics g, final int fromX, final int toX, final int y,
            final int width) {
        // With width 2 from x 0 to 20, end_dot is 10 and i takes 0, 2, …, 10, so 2-pixel dashes
        // start at 0, 4, …, 20; a span shorter than width still draws one dash at fromX.
        int end_dot = Math.round((toX - fromX) / width);
        for (int i = 0; i <= end_dot; i += width) {
            int x = fromX + width * i;
            g.drawLine(x, y, x + width, y);
        }
    }

    /**
     * This methods draws a vertical dash line. The width of the dash is
     * 'width'. fromY, toY and x are the starting y, ending y and the x
     * coordindates.
     */
    private void drawVertDashLine(Graphics g, final int fromY, final int toY, final int x,
            final int width) {
        // Steps the same way as drawHorzDashLine, so from y 0 to 20 with width 2 the 2-pixel
        // dashes start at 0, 4, …, 20.
        int end_dot = Math.round((toY - fromY) / width);
        for (int i = 0; i <= end_dot; i += width) {
            int y = fromY + width * i;
            g.drawLine(x, y, x, y + width);
        }
    }

    /** This methods draws a dot sized by 'radius' in the current color */
    private void drawDots(Graphics g, final int x1, final int y1) {
        // Caps the size at 8 pixels; below 4 the dot is a 5-pixel vertical tick instead of a
        // circle, so radius values 0 to 3 all look the same.
        int r = radius > 8 ? 8 : radius;

        if (r < 4) {
            g.drawLine(x1, y1 - 2, x1, y1 + 2);
        } else {
            // Offsets by half the diameter so the circle is centred on the point.
            g.fillOval(x1 - r / 2, y1 - r / 2, r, r);
        }
    }

    /** This methods draws a trend */
    private void drawRecords(Graphics g, final int onScreenPosX, final int onScreenPosY,
            final int _height) {
        // Draws every shown series of every column. Each point is placed by its value between
        // lowRange and yrange and joined to the same series' point in the previous column when
        // that column held it; series with a mean, min or max value also get dashed lines between
        // the columns where they appear. onScreenPosX and onScreenPosY shift the drawing, and a
        // non-zero _height replaces the panel height.
        int lineCount = 0;
        int indexes[] = null, tmpIndexes[] = null;
        TrendData tmpTrendData = null;
        Point points[] = null;
        int width = getWidth();
        int height = getHeight();

        if (_height != 0) {
            height = _height;
        }

        // Bottom edge of the plot in the target Graphics; the dashed lines are measured up from
        // here.
        int realHeight = height + onScreenPosY;
        int remaining = 0;
        int n;

        synchronized (this) {
            // Splits width over xrange - 1 gaps, each gap taking the remaining width divided by
            // the gaps still left, which spreads the rounding along the row. For width 10 and 4
            // columns x becomes 0, 3, 6, 10: x[0] stays 0 and the last column lands on the right
            // edge. A single column skips the loop and sits at x 0, and a width of 0 leaves every
            // x at 0.
            int gapsLeft = xrange - 1;

            int x[] = new int[xrange];
            remaining = width;

            if (gapsLeft != 0) {
                while (remaining > 0) {
                    remaining = remaining - remaining / gapsLeft;
                    lineCount++;
                    x[lineCount] = width - remaining;
                    gapsLeft--;
                }
            }

            // The panel's own pass, at offset 0, fills with the background colour; a pass with a
            // horizontal offset fills white.
            g.setColor(onScreenPosX == 0 ? getBackgroundColor() : Color.WHITE);
            g.fillRect(onScreenPosX, onScreenPosY, width, height);

            Graphics2D g2D = null;
            float dash1 = 1.0f;
            BasicStroke basicStrock = null, graphStrock = null;
            boolean draw2D = false;
            // Strokes are set only when the target is a Graphics2D; series lines use twice the
            // basic width, and the basic stroke is put back after each line.
            if (g instanceof Graphics2D) {
                draw2D = true;
                g2D = (Graphics2D) g;
                basicStrock = new BasicStroke(dash1);
                graphStrock = new BasicStroke(dash1 * 2);
            }

            if (dots != null) {
                for (int d = 0; d < xrange; d++) {
                    if (dots[d] != null) {
                        if (dots[d].getLength() != 0) {
                            TrendData trendData = dots[d];

                            DotData dotData;
                            double point;
                            float xaxis_fullrange = (yrange - lowRange);
                            int length = trendData.getLength();

                            // indexes[n] holds the column where series n was last drawn; it is
                            // sized once, from the first non-empty column, and starts at 0.
                            if (indexes == null) {
                                indexes = new int[length];
                            }

                            // tmpTrendData and tmpIndexes track, per series, the last column where
                            // it had a mean, min or max value, so the dashed lines can join those
                            // columns. Tracking restarts, with every slot at -1 for no earlier
                            // column, when the series count changes or when the first series'
                            // present value differs from the one last recorded.
                            if (tmpTrendData == null || tmpTrendData.getLength() != length) {
                                tmpIndexes = new int[length];
                                Arrays.fill(tmpIndexes, -1);
                                tmpTrendData = new TrendData();
                                for (n = 0; n < length; n++) {
                                    tmpTrendData.addDotData(new DotData());
                                    tmpTrendData.changeData(n, trendData.getData(n));
                                }
                            } else {
                                if (tmpTrendData.getLength() > 0 && !tmpTrendData.getData(0).getPresentValue().equals(
                                        trendData.getData(0).getPresentValue())) {
                                    tmpIndexes = new int[length];
                                    Arrays.fill(tmpIndexes, -1);
                                    for (n = 0; n < length; n++) {
                                        tmpTrendData.changeData(n, trendData.getData(n));
                                    }
                                }
                            }

                            for (n = 0; n < length; n++) {

                                dotData = trendData.getData(n);
                                if (!dotData.showData()) {
                                    continue;
                                }

                                // A series whose mean, min and max are all 0 gets no dashed lines;
                                // the first column with one of them set only records its index,
                                // and later columns draw from the recorded column to this one.
                                if (dotData.getMeanValue() != 0 || dotData.getMinValue() != 0
                                        || dotData.getMaxValue() != 0) { // escape unwanted dash lines
                                    // detect movement in data
                                    if (tmpIndexes[n] == -1) {
                                        tmpIndexes[n] = d;
                                    } else {
                                        // adjustDotColor shifts the series colour so its dashed
                                        // lines differ from the series line.
                                        g.setColor(adjustDotColor(dotData.getColor()));
                                        int oldX = onScreenPosX + x[tmpIndexes[n]];
                                        int newX = onScreenPosX + x[d];
                                        tmpIndexes[n] = d;

                                        if (dotData.getMeanValue() != 0) // draw the mean value
                                        {
                                            // Each set value sits at its scaled height above
                                            // realHeight; for lowRange 0, yrange 100 and height
                                            // 200, a mean of 25 lies 50 pixels above the bottom.
                                            float diff = (dotData.getMeanValue() - lowRange);
                                            point = diff * height / xaxis_fullrange;
                                            int realY = realHeight - (int) point;
                                            drawHorzDashLine(g, oldX, newX, realY, 2);
                                        }

                                        if (dotData.getMinValue() != 0) // draw the min value
                                        {
                                            float diff = (dotData.getMinValue() - lowRange);
                                            point = diff * height / xaxis_fullrange;
                                            int realY = realHeight - (int) point;
                                            drawHorzDashLine(g, oldX, newX, realY, 2);
                                        }

                                        if (dotData.getMaxValue() != 0) // draw the max value
                                        {
                                            float diff = (dotData.getMaxValue() - lowRange);
                                            point = diff * height / xaxis_fullrange;
                                            int realY = realHeight - (int) point;
                                            drawHorzDashLine(g, oldX, newX, realY, 2);
                                        }
                                    }
                                }

                                // get the point coordinated of this dot
                                double scale = (dotData.getValue() - lowRange) * height
                                        / xaxis_fullrange;
                                // A value just below lowRange would truncate to 0 and sit on the
                                // bottom edge; forcing -1 puts it one pixel below instead.
                                if (scale > -1 && scale < 0) {
                                    scale = -1;
                                }

                                // For lowRange 0, yrange 100 and height 200, a value of 25 gives
                                // scale 50 and realY 150 plus the vertical offset.
                                int realY = height - (int) scale + onScreenPosY;

                                int realX = onScreenPosX + x[d];

                                g.setColor(dotData.getColor());
                                // With one column there is nothing to join, so every point is a
                                // plain dot.
                                if (xrange == 1) // special case when user selects only one dot per screen shot
                                {
                                    drawDots(g, realX, realY);
                                } else {
                                    // points[n] is the last drawn position of series n, sized from
                                    // the first column that reaches this branch.
                                    if (points == null) // check if atleast one point is previously drawn
                                    {
                                        points = new Point[trendData.getLength()];
                                    }
                                    // The first point of a series in this pass is drawn only as a
                                    // dot.
                                    if (points[n] == null) // check if atleast one point is previously drawn
                                    {
                                        points[n] = new Point(realX, realY);
                                        drawDots(g, realX, realY); // draw sepearate dots
                                    }
                                    // now draw the line between two consecutive
                                    // dots if data is in sequence. Donot draw
                                    // the lines incase of inserting / deleting
                                    // a record.
                                    else if (d - indexes[n] == 1) {
                                        if (draw2D) {
                                            g2D.setStroke(graphStrock);
                                            g2D.draw(new Line2D.Float(points[n].x, points[n].y, realX, realY));
                                            g2D.setStroke(basicStrock);

                                        } else {
                                            g.drawLine(points[n].x, points[n].y, realX, realY);
                                        }

                                        // Moving the stored point here makes the next column's
                                        // line start from this point.
                                        points[n].move(realX, realY);

                                        if (showDots) {
                                            drawDots(g, realX, realY); // draw sepearate dots
                                        }
                                    } else {
                                        // When the series was absent from the previous column the
                                        // line breaks: the point only moves, and a dot marks the
                                        // restart.
                                        points[n].move(realX, realY);
                                        drawDots(g, realX, realY); // draw sepearate dots
                                    }
                                }

                                // Recorded after drawing so the next column can tell whether this
                                // series was present here.
                                indexes[n] = d;
                            }
                        }
                    }
                }
            }
        }
    }

    /** This methods draws tick marks at equal intervals on axes */
    private void drawScaledTicks(Graphics g, final int onScreenPosX, final int onScreenPosY, int height, int width) {
        // Draws the value labels, horizontal grid, column labels and ticks into a plot area of
        // height by width whose top-left is (onScreenPosX, onScreenPosY), then the legend when
        // both offsets are non-zero. It follows drawTicks step for step, but shifts every
        // coordinate and uses black and gray in place of the label and grid colours whenever
        // onScreenPosX is not 0.
        Dimension d = new Dimension(height, width);
        int gapsLeft, remaining = 0, labelWidth = 0, nextLabelX = 10, i = YTICKS;
        int labelGap = 0;
        // The plot height is stored in the height field, which the radius calculations in
        // resetRange, resetIndexRange and setXYUnit also read.
        if (height == 0) {
            this.height = d.height;
        } else {
            this.height = height;
        }

        // Bottom of the plot area in target coordinates; the lowRange and column labels sit 5
        // pixels above it.
        int axisY = this.height + onScreenPosY;			// Axis Y+Height
        NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);// draw the y tick marks
        nf.setMaximumFractionDigits(4);
        g.setFont(new Font("Serif", Font.PLAIN, 10));
        FontMetrics fm = g.getFontMetrics();

        g.setColor(onScreenPosX != 0 ? Color.BLACK : labelColor);

        // The top and bottom labels show yrange and lowRange with up to four fraction digits.
        String label = nf.format(yrange);
        g.drawString(label, onScreenPosX + 2, onScreenPosY + fm.getHeight());	// Max Value
        label = nf.format(lowRange);
        g.drawString(label, onScreenPosX + 2, axisY - 5);	// Min Value

        remaining = this.height; // Axis Height
        gapsLeft = 10;

        // draw and mark the y axis every one tenth of width and must be the
        // visible width
        while (remaining > 0.0) { // Axis Height
            // Cuts the axis into ten bands the same way the columns are spaced. For example,
            // height 200 gives markY = 20, 40, …, 180 labelled at 90% down to 10% of the range.
            // The tenth step (gapsLeft == 1) reaches the bottom edge, which already carries the lowRange
            // label, so it gets no label.
            remaining = remaining - remaining / gapsLeft;
            int markY = (this.height) - (remaining);

            if (gapsLeft != 1) {

                // Labels run from lowRange plus 9 tenths of the range down to 1 tenth as i counts
                // down from YTICKS; for a range of 0 to 50 they read 45, 40, …, 5.
                float value = (yrange - lowRange) / 10f;
                value = lowRange + (value * i);
                label = nf.format(value);
                i--;

                if (showGrid) {
                    g.setColor(onScreenPosX != 0 ? Color.GRAY : gridColor);
                    // The dashes start just right of the label so the grid does not cross the
                    // text.
                    this.drawHorzDashLine(g, onScreenPosX + fm.stringWidth(label) + 2,
                            onScreenPosX + width, markY + onScreenPosY, 2);
                }

                // draw the tickmarks for the values on yaxis
                g.setColor(onScreenPosX != 0 ? Color.BLACK : labelColor);
                g.drawString(label, onScreenPosX + 2, markY + +onScreenPosY + fm.getHeight() / 2);
            }

            gapsLeft--;
        }

        g.setColor(onScreenPosX != 0 ? Color.BLACK : labelColor);

        int maxWidth = 0;
        // The first column label may start only right of the lowRange label, measured on the
        // float's plain string form.
        nextLabelX = fm.stringWidth(lowRange + "") + 2;

        // With more than two columns, labels are spaced using the widest column label; otherwise
        // only the first and last labels are considered.
        if (xrange > 2 && dots != null) {
            for (TrendData label1 : dots) {
                if (label1 != null) {
                    int rowLabelWidth = fm.stringWidth(label1.getLabel());
                    if (maxWidth < rowLabelWidth) {
                        maxWidth = rowLabelWidth;
                    }
                }
            }

            // Walks the column positions with the same splitting as drawRecords, starting at
            // column 1 because column 0 sits on the left edge under the lowRange label.
            remaining = width; // Axis Width
            gapsLeft = xrange - 1;
            int lastTickX = 0;
            labelGap = 0;
            int count = 0, lastLabelGapsLeft = gapsLeft;

            while (remaining > 0.0) {
                remaining = remaining - remaining / gapsLeft;
                int markX = (width) - (remaining);
                if (dots[++count] != null) {
                    label = dots[count].getLabel();
                    labelWidth = fm.stringWidth(label);

                    // The last column's label is right-aligned by the widest label width when the
                    // previous label left room, and the walk stops there.
                    if (gapsLeft == 1) {
                        if (nextLabelX + maxWidth < width && label.length() != 0) {
                            g.setColor(onScreenPosX != 0 ? Color.BLACK : labelColor);
                            g.drawString(label, width - maxWidth + onScreenPosX, axisY - 5);
                        }
                        break;
                    } else if (nextLabelX < markX - maxWidth / 2 && nextLabelX + maxWidth <= width
                            && label.length() != 0 && labelGap <= lastLabelGapsLeft - gapsLeft) {
                        // draw dashed line
                        if (showGrid) {
                            g.setColor(onScreenPosX != 0 ? Color.GRAY : gridColor);
                            this.drawVertDashLine(g, onScreenPosY, axisY - 5
                                    - fm.getHeight(), markX + onScreenPosX, 2);
                        }
                        g.setColor(onScreenPosX != 0 ? Color.BLACK : labelColor);
                        g.drawString(label, onScreenPosX + markX - labelWidth / 2, axisY - 5);
                        g.drawLine(markX + onScreenPosX, axisY, markX + onScreenPosX, axisY - 4);
                        // A label is drawn only when its centred box starts right of nextLabelX,
                        // fits before the right edge, is not empty, and at least as many columns
                        // have passed since the last label as between the last two labels, so
                        // label spacing never shrinks along the axis.
                        nextLabelX = markX + maxWidth / 2 + 5;
                        labelGap = lastLabelGapsLeft - gapsLeft;
                        lastLabelGapsLeft = gapsLeft;
                    }
                }
                g.setColor(onScreenPosX != 0 ? Color.BLACK : labelColor);
                // Short ticks mark every column that is at least 3 pixels from the previous tick,
                // so closely spaced columns do not merge into a solid bar.
                if (markX - lastTickX > 2) {
                    g.drawLine(markX + onScreenPosX, axisY, markX + onScreenPosX, axisY - 4);
                    lastTickX = markX;
                }
                gapsLeft--;
            }
        } 
        // do not draw tick marks if user selects only on dot per screen shot
        else {
            // Without data there are no column labels to draw.
            if (dots == null) {
                return;
            }
            if (dots[0] != null) {
                label = dots[0].getLabel();
                if (label.length() != 0) {

                    g.setColor(onScreenPosX != 0 ? Color.BLACK : labelColor);
                    g.drawString(label, onScreenPosX + fm.stringWidth(lowRange + ""), axisY - 5);
                }
            }
            if (dots[xrange - 1] != null) {
                label = dots[xrange - 1].getLabel();
                // With one column the first and last labels are the same column, so it is drawn
                // only once.
                if ((0) != xrange - 1 && label.length() != 0) {
                    g.setColor(onScreenPosX != 0 ? Color.BLACK : labelColor);
                    g.drawString(label, onScreenPosX + width - fm.stringWidth(label), axisY - 5);
                }
            }

        }

        // The legend is drawn into the target only for a pass with both offsets non-zero, scaled
        // by the plot height over the panel height; a 400-pixel plot for a 200-pixel panel gives a
        // factor of 2, and a height of 0 gives 1.
        if (onScreenPosX != 0 && onScreenPosY != 0) {
            if (legendPanel.isVisible()) {
                float paths = ((height != 0) ? ((float) height / this.getHeight()) : 1f);
                legendPanel.drawComponents(g, onScreenPosX, onScreenPosY, paths);
            }
        }
    }

    /**
     * Paints in panel coordinates: records over the full height, a one-pixel border, the ticks and
     * labels, then the selection rectangle clamped to the panel.
     */
    private void drawTrend(Graphics2D g) { // repaint()
        int real_height = getHeight();
        int real_width = getWidth();

        drawRecords(g, 0, 0, real_height);
        g.setColor(labelColor);
        g.drawLine(0, real_height - 1, real_width, real_height - 1); // Horizontal Low
        g.drawLine(real_width - 1, real_height, real_width - 1, 0); // Vertical Right
        g.drawLine(0, real_height, 0, 0); // Vertical left
        g.drawLine(0, 0, real_width, 0); // Horizontal top

        g.setColor(labelColor);
        this.drawTicks(g, real_height);
        synchronized (this) {
            if (startPoint != null && stopPoint != null) {
                int minX = (startPoint.x < stopPoint.x) ? startPoint.x : stopPoint.x;
                int minY = (startPoint.y < stopPoint.y) ? startPoint.y : stopPoint.y;
                int maxX = (startPoint.x > stopPoint.x) ? startPoint.x : stopPoint.x;
                int maxY = (startPoint.y > stopPoint.y) ? startPoint.y : stopPoint.y;

                // Clamps the rectangle to the panel; for a 300 by 200 panel, corners (-10, 50) and
                // (350, 120) become (0, 50) and (299, 120).
                if (minX < 0) {
                    minX = 0;
                }
                if (maxX < 0) {
                    maxX = 0;
                } else if (maxX > this.getWidth()) {
                    maxX = this.getWidth() - 1;
                }
                if (minY < 0) {
                    minY = 0;
                }
                if (maxY < 0) {
                    maxY = 0;
                } else if (maxY > this.getHeight()) {
                    maxY = this.getHeight() - 1;
                }

                g.drawRect(minX, minY, maxX - minX, maxY - minY);
            }
        }
    }

    /**
     * Same drawing as drawRecords but inside margins: the plot area starts at (left, top), is
     * _width less both side margins wide, and _height less 72 and the top and bottom margins tall,
     * and it is always filled white.
     */
    private void drawScaledRecords(Graphics g, int left, int top, int btm, int _height, int _width) { // repaint()
        int gapsLeft = 0;
        int count = 0;
        int x[] = null;
        int indexes[] = null, tmpIndexes[] = null;
        TrendData tmpTrendData = null;
        Point point[] = null;
        // The 72 pixels kept below the plot match the bottom edge drawScaledTrend uses for its
        // border.
        int height = _height - 72;
        int width = _width;
        height = height - top - btm;
        width = width - (2 * left);

        synchronized (this) {
            // Column positions across the reduced width, split as in drawRecords.
            gapsLeft = xrange - 1;
            x = new int[xrange];
            int remaining = width;
            if (gapsLeft != 0) {
                while (remaining > 0) {
                    remaining = remaining - remaining / gapsLeft;
                    count++;
                    x[count] = width - remaining;
                    gapsLeft--;
                }
            }

            g.setColor(Color.WHITE);
            g.fillRect(left, top, width, height);

            Graphics2D g2D = null;
            float dash1 = 1.0f;
            BasicStroke basicStrock = null, graphStrock = null;
            boolean scaledImage = false;
            if (g instanceof Graphics2D) {
                scaledImage = true;
                g2D = (Graphics2D) g;
                basicStrock = new BasicStroke(dash1);
                graphStrock = new BasicStroke(dash1 * 2);
            }

            if (dots != null) {
                for (int i = 0; i < xrange; i++) {
                    if (dots[i] != null) {
                        if (dots[i].getLength() != 0) {
                            TrendData trendData = dots[i];
                            int realY, realX;
                            DotData dotData;
                            double scale, realY1;
                            float xaxis_fullrange = (yrange - lowRange);
                            int length = trendData.getLength();
                            if (indexes == null) { // initialized once
                                indexes = new int[length];
                            }

                            // Same per-series tracking as drawRecords for the dashed mean, min and
                            // max lines.
                            if (tmpTrendData == null || tmpTrendData.getLength() != length) { // another object
                                tmpIndexes = new int[length];
                                Arrays.fill(tmpIndexes, -1);
                                tmpTrendData = new TrendData();
                                for (int j = 0; j < length; j++) {
                                    tmpTrendData.addDotData(new DotData());
                                    tmpTrendData.changeData(j, trendData.getData(j));
                                }
                            } else {
                                if (tmpTrendData.getLength() > 0 && !tmpTrendData.getData(0).getPresentValue().equals(
                                        trendData.getData(0).getPresentValue())) {
                                    tmpIndexes = new int[length];
                                    Arrays.fill(tmpIndexes, -1);
                                    for (int j = 0; j < length; j++) {
                                        tmpTrendData.changeData(j, trendData.getData(j));
                                    }
                                }
                            }

                            for (int j = 0; j < length; j++) {
                                dotData = trendData.getData(j);
                                if (!dotData.showData()) {
                                    continue;
                                }
                                // dash lines only when a mean, min or max value is set
                                if (dotData.getMeanValue() != 0 || dotData.getMinValue() != 0 || dotData.getMaxValue() != 0) {
                                    if (tmpIndexes[j] == -1) {
                                        tmpIndexes[j] = i;
                                    } else {
                                        g.setColor(adjustDotColor(dotData.getColor()));
                                        int previousX = left + x[tmpIndexes[j]];
                                        int xCoordinate = left + x[i];
                                        tmpIndexes[j] = i;

                                        if (dotData.getMeanValue() != 0) {
                                            // (_height - 72) - btm is the plot's bottom edge,
                                            // equal to top + height, so these lines line up with
                                            // the points placed below.
                                            realY1 = (_height - 72) - btm - (int) ((dotData.getMeanValue()
                                                    - lowRange) * height / xaxis_fullrange);
                                            this.drawHorzDashLine(g, previousX, xCoordinate, (int) realY1, 2);
                                        }

                                        if (dotData.getMinValue() != 0) {
                                            realY1 = (_height - 72) - btm - (int) ((dotData.getMinValue()
                                                    - lowRange) * height / xaxis_fullrange);
                                            this.drawHorzDashLine(g, previousX, xCoordinate, (int) realY1, 2);
                                        }

                                        if (dotData.getMaxValue() != 0) {
                                            realY1 = (_height - 72) - btm - (int) ((dotData.getMaxValue() - lowRange) * height / xaxis_fullrange);
                                            this.drawHorzDashLine(g, previousX, xCoordinate, (int) realY1, 2);
                                        }
                                    }
                                }
                                // get the point coordinated of this dot
                                scale = ((dotData.getValue() - lowRange)) * height / xaxis_fullrange;
                                if (scale > -1 && scale < 0) {
                                    scale = -1;
                                }
                                // Same placement as drawRecords, measured within the reduced
                                // height and shifted down by top.
                                realY = height - (int) scale + top;
                                realX = left + x[i];
                                g.setColor(dotData.getColor());
                                if (xrange == 1) // if there is only one dot
                                {
                                    this.drawDots(g, realX, realY);
                                } else {
                                    if (point == null) {
                                        point = new Point[trendData.getLength()];
                                    }
                                    if (point[j] == null) {
                                        point[j] = new Point(realX, realY);
                                        this.drawDots(g, realX, realY);
                                    } // draw sepearate dots
                                    else if (i - indexes[j] == 1) {
                                        if (scaledImage) {
                                            g2D.setStroke(graphStrock);
                                            g2D.draw(new Line2D.Float(point[j].x, point[j].y, realX, realY));
                                            g2D.setStroke(basicStrock);
                                        } else {
                                            g.drawLine(point[j].x, point[j].y, realX, realY);
                                        }
                                        point[j].move(realX, realY);
                                        if (showDots) {
                                            this.drawDots(g, realX, realY);
                                        }
                                    } else {
                                        // A series missing from the previous column restarts with
                                        // a lone dot, as in drawRecords.
                                        point[j].move(realX, realY);
                                        this.drawDots(g, realX, realY);
                                    }
                                }
                                indexes[j] = i;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a nearby shade of the dot colour for its dashed lines: black becomes dark gray, each
     * other channel above 127 drops by 20 and the rest rise by 20, capped at 255, and the result
     * is opaque. Red (255, 0, 0) becomes (235, 20, 20).
     */
    private Color adjustDotColor(Color dotColor) {
        if (Color.BLACK.equals(dotColor)) {
            return new Color(80, 80, 80);
        }
        int red = dotColor.getRed();
        int green = dotColor.getGreen();
        int blue = dotColor.getBlue();

        red = (red > 127) ? ((red - 20 > 0) ? red - 20 : 0) : StrictMath.min(red + 20, 255);
        green = (green > 127) ? ((green - 20 > 0) ? green - 20 : 0) : StrictMath.min(green + 20, 255);
        blue = (blue > 127) ? ((blue - 20 > 0) ? blue - 20 : 0) : StrictMath.min(blue + 20, 255);
        return new Color(red, green, blue);
    }

    /**
     * Panel-coordinate version of drawScaledTicks: value labels and grid lines in ten bands, then
     * column labels and ticks along the bottom, all in the panel's label and grid colours. A
     * non-zero height1 replaces the panel height.
     */
    private void drawTicks(Graphics2D g2, int height1) {
        int height = this.getHeight();
        int width = this.getWidth();
        int gapsLeft, remaining = 0, labelWidth = 0, nextLabelX = 10, i = YTICKS;
        int labelGap = 0;
        if (height1 != 0) {
            height = height1;
        }
        NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);// draw the y tick marks
        nf.setMaximumFractionDigits(4);
        g2.setFont(new Font("Serif", Font.PLAIN, 10));
        FontMetrics fm = g2.getFontMetrics();

        g2.setColor(labelColor);

        String label = nf.format(yrange);
        g2.drawString(label, 2, fm.getHeight());	// Max (Y) Value
        label = nf.format(lowRange);
        g2.drawString(label, 2, height - 5);	// Min (Y) Value

        // Each step cuts off the remaining height over the bands still left; for a 90-pixel panel
        // the marks fall at 9, 18, …, 81, and the tenth step reaches 90, the bottom edge, which
        // already carries the lowRange label.
        remaining = height; // Axis Height
        gapsLeft = 10;

        // draw and mark the y axis every one tenth of width and must be the
        // visible width
        while (remaining > 0.0) { // Axis Height

            remaining = remaining - remaining / gapsLeft;
            int markY = (height) - (remaining);

            if (gapsLeft != 1) {
                float value = (yrange - lowRange) / 10f;
                value = lowRange + (value * i);
                label = nf.format(value);
                i--;

                if (showGrid) {
                    g2.setColor(gridColor);
                    // The dashes start past the label's width so the grid does not run through the
                    // text.
                    this.drawHorzDashLine(g2, fm.stringWidth(label) + 2, width, markY, 2);
                    g2.setColor(labelColor);
                }

                // draw the tickmarks for the values on yaxis
                g2.drawString(label, 2, markY + fm.getHeight() / 2);
            }

            gapsLeft--;
        }

        g2.setColor(labelColor);

        int maxWidth = 0;
        // Column labels may start only after the lowRange label in the bottom-left corner.
        nextLabelX = fm.stringWidth(lowRange + "") + 2;

        if (xrange > 2 && dots != null) {
            for (TrendData label1 : dots) {
                if (label1 != null) {
                    int rowLabelWidth = fm.stringWidth(label1.getLabel());
                    if (maxWidth < rowLabelWidth) {
                        maxWidth = rowLabelWidth;
                    }
                }
            }

            remaining = width; // Axis Width
            // Column positions are rebuilt with the same splitting as drawRecords, so each label
            // and tick lands on its column's points.
            gapsLeft = xrange - 1;
            int lastTickX = 0;
            labelGap = 0;
            int count = 0, lastLabelGapsLeft = gapsLeft;
            // major tickmarks on x axis
            while (remaining > 0) {
                remaining = remaining - remaining / gapsLeft;

                int markX = (width) - (remaining);

                // The pre-increment skips column 0, which sits on the left edge under the lowRange
                // label and gets no label here.
                if (dots[++count] != null) {
                    label = dots[count].getLabel();

                    labelWidth = fm.stringWidth(label);

                    // The last column's label is right-aligned by the widest label width, only if
                    // it clears the previous label, and it ends the walk.
                    if (gapsLeft == 1) {
                        if (nextLabelX + maxWidth < width && label.length() > 0) {
                            g2.drawString(label, width - maxWidth, height - 5);
                        }
                        break;
                    } else if (nextLabelX < markX - maxWidth / 2 && nextLabelX + maxWidth <= width
                            && label.length() > 0 && labelGap <= lastLabelGapsLeft - gapsLeft) {
                        // draw dashed line
                        if (showGrid) {
                            g2.setColor(gridColor);
                            this.drawVertDashLine(g2, 0, height - 5 - fm.getHeight(), markX, 2);
                            g2.setColor(labelColor);
                        }

                        g2.drawString(label, markX - labelWidth / 2, height - 5);

                        g2.drawLine(markX, height, markX, height - 4);

                        // nextLabelX records where the next label may start; labelGap and
                        // lastLabelGapsLeft record the column gap just used and the column of this
                        // label, for the spacing rule above.
                        nextLabelX = markX + maxWidth / 2 + 5;

                        labelGap = lastLabelGapsLeft - gapsLeft;
                        lastLabelGapsLeft = gapsLeft;
                    }

                }

                // Every column gets a 4-pixel tick unless it falls within 2 pixels of the last
                // tick drawn.
                if (markX - lastTickX > 2) {
                    g2.drawLine(markX, height, markX, height - 4);
                    lastTickX = markX;
                }
                gapsLeft--;
            }
        } // do not draw tick marks if user selects only on dot per screen shot
        else {
            // With two columns or fewer, or no data, only the outer column labels are considered.
            if (dots == null) {
                return;
            }
            if (dots[0] != null) {
                label = dots[0].getLabel();
                if (label.length() > 0) {
                    g2.drawString(label, fm.stringWidth(lowRange + ""), height - 5);
                }
            }
            if (dots[xrange - 1] != null) {
                label = dots[xrange - 1].getLabel();
                // Skipped for a single column, whose label was already drawn on the left.
                if ((0) != xrange - 1 && label.length() > 0) {
                    g2.drawString(label, width - fm.stringWidth(label), height - 5);
                }
            }
        }
    }

    /**
     * Draws the whole chart into g inside the given margins: records, a black border round the
     * plot area, ticks and labels, then the selection rectangle. The bottom border lies at _height
     * - 72 - buttom, the same bottom edge drawScaledRecords uses.
     */
    final void drawScaledTrend(Graphics g, int left, int top, int buttom, int _height, int _width) {
        this.drawScaledRecords(g, left, top, buttom, _height, _width);

        g.setColor(Color.BLACK); // the colour of the axes
        g.drawLine(left, top, _width - left, top);		// Top H
        g.drawLine(left, top, left, _height - 72 - buttom); 		// First V
        g.drawLine(left, _height - 72 - buttom, _width - left, _height - 72 - buttom);// Bottom H
        g.drawLine(_width - left, top, _width - left, _height - 72 - buttom); // Last V

        // Passes the plot area's own height and width so the ticks match the records drawn above.
        this.drawScaledTicks(g, left, top, (_height - 72 - top - buttom), (_width - (2 * left)));// draws the ticks on the axes


        Dimension d;
        synchronized (this) {
            // The rectangle is clamped to a box of _width - left by the plot height, but drawn
            // without the margin offsets.
            d = new Dimension(_width - left, _height - top - 72 - buttom);
            if (startPoint != null && stopPoint != null) {
                int minX = (startPoint.x < stopPoint.x) ? startPoint.x : stopPoint.x;
                int minY = (startPoint.y < stopPoint.y) ? startPoint.y : stopPoint.y;
                int maxX = (startPoint.x > stopPoint.x) ? startPoint.x : stopPoint.x;
                int maxY = (startPoint.y > stopPoint.y) ? startPoint.y : stopPoint.y;

                if (minX < 0) {
                    minX = 0;
                }
                if (maxX < 0) {
                    maxX = 0;
                } else if (maxX > d.width) {
                    maxX = d.width - 1;
                }
                if (minY < 0) {
                    minY = 0;
                }
                if (maxY < 0) {
                    maxY = 0;
                } else if (maxY > d.height) {
                    maxY = d.height - 1;
                }

                g.drawRect(minX, minY, maxX - minX, maxY - minY);
            }
        }
    }

    Color getBackgroundColor() {
        return backgroundColor;
    }

    Color getGridColor() {
        return gridColor;
    }

    Color getLabelColor() {
        return labelColor;
    }

    /**
     * Returns the stored column itself, or null for an empty column; column must be within the
     * array.
     */
    TrendData getRow(int column) {
        return dots[column];
    }

    boolean getShowGrid() {
        return showGrid;
    }

    void hideLabel() {
        if (displayLabel.isVisible()) {
            displayLabel.setVisible(false);
        }
    }

    /**
     * Replaces the first column whose label equals rowData's label with a copy and rebuilds the
     * legend; returns false and changes nothing when no label matches. The column array must
     * already exist.
     */
    boolean insertTrendData(TrendData rowData) {
        boolean found = false;

        synchronized (this) {
            for (int i = 0; i < dots.length; i++) {
                if (dots[i] != null) {
                    if (dots[i].getLabel().equals(rowData.getLabel())) {
                        found = true;
                        dots[i] = this.cloneTrendData(rowData);
                        this.reloadLegendPanel();
                        break;
                    }
                }
            }
        }
        return found;
    }

    boolean isComponentsPanelVisible() {
        return legendPanel.isVisible();
    }

    /**
     * Makes the legend visible, then passes the dot to the legend's own enableAlarm.
     */
    void enableAlarm(DotData dotData) {
        synchronized (this) {
            legendPanel.setVisible(true);
            legendPanel.enableAlarm(dotData);
        }
    }

    /**
     * Replaces all columns with copies of newdots and rebuilds the legend. The array takes the
     * length of newdots, but xrange is not changed, and reloadLegendPanel and the drawing passes
     * read the first xrange entries.
     */
    public void loadTrend(TrendData[] newdots) {
        synchronized (this) {
            this.dots = new TrendData[newdots.length];

            for (int i = 0; i < newdots.length; i++) {
                dots[i] = this.cloneTrendData(newdots[i]);
            }
            this.reloadLegendPanel();
        }
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Graphics2D g2d = (Graphics2D) graphics;

        // Antialiasing is set on this paint's Graphics only, before drawTrend, so the lines and
        // dots are smoothed.
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        drawTrend(g2d);
    }

    /**
     * Drops all columns and empties the legend; the drawing passes and mouseMoved skip their data
     * steps until new columns arrive.
     */
    void resetDots() {
        synchronized (this) {
            dots = null;
            displayLabel.setVisible(false);
            legendPanel.clear();
        }
    }

    /**
     * Keeps newRange columns of the current array starting at startIndex, so that array must hold
     * at least startIndex + newRange entries, then resizes the dot radius for the new column
     * count.
     */
    void resetIndexRange(int startIndex, int newRange) {
        synchronized (this) {
            TrendData[] temp = dots;
            xrange = newRange;
            dots = new TrendData[xrange];

            for (int i = 0; i < xrange; i++) {
                dots[i] = temp[startIndex++];
            }

            // The radius is the smaller of half a column gap and half a ninth of the height, each
            // less one; a result of 0 becomes 1 and anything above 6 becomes 6. For a 600 by 300
            // panel and 50 columns, 5 and 15 give 5.
            int columnRadius = width / xrange / 2 - 1;
            int rowRadius = height / YTICKS / 2 - 1;
            radius = (columnRadius < rowRadius) ? columnRadius : rowRadius;

            if (radius == 0) {
                radius = 1;
            } else if (radius > 6) {
                radius = 6;
            }
        }
    }

    /**
     * Rebuilds the legend from every DotData of the first xrange columns, in column then series
     * order, and sizes it 150 pixels wide with 30 pixels of height per legend component. Each
     * caller holds the panel lock.
     */
    private void reloadLegendPanel() {
        if (dots == null) {
            return;
        }
        
        legendPanel.clear();

        for (int i = 0; i < xrange; i++) {

            if (dots[i] == null) {
                continue;
            }

            TrendData trendData = dots[i];
            DotData dotData;

            int length = trendData.getLength();
            for (int j = 0; j < length; j++) {

                dotData = trendData.getData(j);
                legendPanel.setComponent(dotData);
            }
        }
        legendPanel.setSize(150, legendPanel.getComponentsSize()*30);
        legendPanel.repaint();
    }

    /**
     * Does nothing when the column count is unchanged; otherwise drops all data for an empty array
     * of newRange columns and resizes the radius by the rule in resetIndexRange.
     */
    void resetRange(int newRange) {
        if (newRange == xrange) {
            return;
        }
        synchronized (this) {
            dots = new TrendData[newRange];
            
            for (int i = 0; i < dots.length; i++) {
                dots[i] = null;
            }
            xrange = newRange;

            int columnRadius = width / xrange / 2 - 1;
            int rowRadius = height / YTICKS / 2 - 1;
            radius = (columnRadius < rowRadius) ? columnRadius : rowRadius;

            if (radius == 0) {
                radius = 1;
            } else if (radius > 6) {
                radius = 6;
            }
        }

    }

    void resetShowDots(boolean b) {
        synchronized (this) {
            showDots = b;
        }
    }

    /**
     * Repaints at once, which the other setters here leave to their caller.
     */
    void resetShowGrid(boolean b) {
        synchronized (this) {
            showGrid = b;
        }
        this.repaint();
    }

    /**
     * Shifts every column one index higher, dropping the last, and stores a copy of rowData at
     * index 0. The loop runs from the top index down so each column is copied before its slot is
     * overwritten. The column array must already exist.
     */
    void scrollLeft(TrendData rowData) {
        synchronized (this) {
            int localrange = xrange - 1;

            for (int i = localrange; i > 0; i--) {
                dots[i] = this.cloneTrendData(dots[i - 1]);
            }

            dots[0] = this.cloneTrendData(rowData);
            this.reloadLegendPanel();
        }
    }

    /**
     * Shifts every column one index lower, dropping index 0, and stores a copy of rowData in the
     * last slot. The loop runs upward, so each column is read before its slot is overwritten. With
     * no array yet, an empty one of xrange columns is made first and the new row is its only data.
     */
    void scrollRight(TrendData rowData) {
        synchronized (this) {
            int localrange = xrange - 1;
            if (dots == null) {
                dots = new TrendData[xrange];
            } else {
                for (int i = 0; i < localrange; i++) {
                    dots[i] = this.cloneTrendData(dots[i + 1]);
                }
            }

            dots[localrange] = this.cloneTrendData(rowData);
            this.reloadLegendPanel();
        }
    }

    /**
     * Builds a new TrendData with the same label and one new DotData per entry, each then passed
     * to changeData with the source entry; a null column stays null so empty columns remain empty.
     */
    private TrendData cloneTrendData(TrendData obj) {
        if (obj == null) {
            return null;
        }
        TrendData temp = new TrendData(obj.getLabel());
        int length = obj.getLength();
        for (int i = 0; i < length; i++) {
            temp.addDotData(new DotData());
            temp.changeData(i, obj.getData(i));
        }
        return temp;
    }

    /**
     * Also rebuilds the shared palette without the new colour; the panel is not repainted here.
     */
    void setBackgroundColor(Color color) {
        synchronized (this) {
            backgroundColor = color;
        }
        this.setColors(color);
    }

    void setComponentsPanelVisible(boolean b) {
        synchronized (this) {
            legendPanel.setVisible(b);
        }
    }
    
    /**
     * In every column, copies the min, max, mean, colour and disabled flag of dotData onto the
     * first entry with the same present value, then passes dotData on to the TrendScreen. With no
     * columns it returns before reaching the TrendScreen.
     */
    void setDotFeatures(DotData dotData) {
        if (dots == null) {
            return;
        }

        synchronized (this) {
            DotData data;
            for (TrendData trendData : dots) {
                if (trendData == null) {
                    continue;
                }

                int length = trendData.getLength();
                for (int i = 0; i < length; i++) {
                    data = trendData.getData(i);
                    if (data.getPresentValue().equals(dotData.getPresentValue())) {
                        data.setMinValue(dotData.getMinValue());
                        data.setMaxValue(dotData.getMaxValue());
                        data.setMeanValue(dotData.getMeanValue());
                        data.setColor(dotData.getColor());
                        data.setDisable(dotData.disableDot());
                        break;
                    }
                }
            }
        }
        trendScreen.setDotFeatures(dotData);
    }

    void setGridColor(Color color) {
        synchronized (this) {
            gridColor = color;
        }
    }

    void setLabelColor(Color color) {
        synchronized (this) {
            labelColor = color;
        }
    }
    
    /**
     * The selection corners are only stored; the rectangle appears at the next paint once both are
     * set.
     */
    void setStartPoint(Point p) {
        synchronized (this) {
            this.startPoint = p;
        }
    }

    void setStopPoint(Point p) {
        synchronized (this) {
            this.stopPoint = p;
        }
    }
    
    /**
     * Sets the value range, column count and dot visibility, then empties every column and clears
     * the selection. Here the radius is only floored at 0, without the 1 to 6 limits of
     * resetRange, and x must be positive because the width is divided by it.
     */
    void setXYUnit(float yy, float lowRange, int x, boolean dotsvisible) { // change the yaxis unit
        synchronized (this) {
            this.yrange = yy;
            this.lowRange = lowRange;
            this.xrange = x;
            showDots = dotsvisible;

            int columnRadius = width / xrange / 2 - 1;
            int rowRadius = height / YTICKS / 2 - 1;
            this.radius = (columnRadius < rowRadius) ? columnRadius : rowRadius;
            if (radius < 0) {
                radius = 0;
            }

            dots = new TrendData[xrange];
            for (int i = 0; i < xrange; i++) {
                dots[i] = null;
            }

            startPoint = stopPoint = null;
        }
    }

    /**
     * Changes only the value range and keeps the columns; it takes no lock and does not repaint.
     */
    void setYRange(float yrange, float lowRange) {
        this.yrange = yrange;
        this.lowRange = lowRange;
     }
    
    /**
     * Dragging over the chart itself does nothing; the legend's own listener handles the legend's
     * drag.
     */
    @Override
    public void mouseDragged(MouseEvent e) {
    }

    /**
     * Shows a readout for the first series point under the cursor. The cursor must lie within
     * radius pixels of a column's x position and within 2 pixels of a point's y. The label then
     * shows the column label and the value, and it is hidden when no point matches.
     */
    @Override
    public void mouseMoved(MouseEvent e) {
        boolean found = false;
        if (dots == null) {
            return;
        }

        TrendData rowData = null;
        Graphics g;

        int width = getWidth();

        int mouseX = e.getX();
        int mouseY = e.getY();

        // Column positions are rebuilt as in drawRecords; with one column x stays {0}.
        int[] x = new int[xrange];

        if (xrange > 1) {
            int gapsLeft = xrange - 1;
            int remaining = width;
            int lineCount = 0;
            while (remaining > 0.0) {
                remaining = remaining - remaining / gapsLeft;
                lineCount++;
                x[lineCount] = width - remaining;
                gapsLeft--;
            }
        }

        // A temporary Graphics supplies the readout font's metrics and is released straight after.
        g = getGraphics();
        g.setFont(new Font("SansSerif", Font.BOLD, 10));
        FontMetrics fm = g.getFontMetrics();
        g.dispose();
        int _height = getHeight();

        for (int i = 0; i < xrange; i++) {

            if (mouseX >= (x[i] - radius) && mouseX <= (x[i] + radius)) {
                if (dots[i] != null) {

                    rowData = dots[i];

                    int length = rowData.getLength();

                    for (int j = 0; j < length; j++) {

                        DotData dotData = rowData.getData(j);
                        if (!dotData.showData()) {
                            continue;
                        }
                        
                        // Same placement as drawRecords over the full panel height; for lowRange
                        // 0, yrange 100 and a 200-pixel panel, a value of 25 lies at y 150.
                        int value = _height - (int) ((dotData.getValue() - lowRange) * _height / (yrange - lowRange));
                        // Points outside the panel cannot be hovered, and with lowRange 0 a point
                        // exactly on the bottom edge, such as a value of 0, is skipped too.
                        if (value < 0 || value > _height || (value == _height && lowRange == 0)) {
                            continue;
                        }

                        if (mouseY >= (value - 2) && mouseY <= (value + 2)) {
                            found = true;
                            float scale = dotData.getValue();
                            // Values below 0.01, including every negative value, get four fraction
                            // digits and others three; 0.005 shows as 0.005 and 12.34567 as
                            // 12.346.
                            if ((scale * 100) < 1) {
                                nf.setMaximumFractionDigits(4);
                            } else {
                                nf.setMaximumFractionDigits(3);
                            }

                            String label2 = " (" + dots[i].getLabel() + ",  " + nf.format(scale) + ") ";
                            // Text is replaced only when it differs, so repeated moves over the
                            // same point leave the label untouched.
                            if (!displayLabel.getText().equals(label2)) {
                                displayLabel.setText(label2);
                            }

                            // The label is positioned only when it appears, so it stays where it
                            // first showed while the cursor keeps hitting points. It goes left of
                            // the cursor when it would cross the right edge, and 30 pixels above
                            // instead of 10 below when within 30 pixels of the bottom.
                            if (!displayLabel.isVisible()) {
                                int labelWidth = fm.stringWidth(label2);

                                if (mouseX + labelWidth > width) {
                                    mouseX = mouseX - labelWidth;
                                } else {
                                    mouseX += 10;
                                }

                                if (mouseY + 30 > _height) {
                                    mouseY -= 30;
                                } else {
                                    mouseY += 10;
                                }

                                displayLabel.setBounds(mouseX, mouseY, labelWidth, 25);
                                displayLabel.repaint();
                                displayLabel.setVisible(true);
                            }

                            displayLabel.setBackground(dotData.getColor());
                            int n = 0;
                            
                            // pick the text colour from the dot colour's position in the palette
                            for(n=0;n<colors.length && !colors[n].equals(dotData.getColor());n++);

                            // n is the palette index of the dot colour, or the palette length when
                            // the colour is absent; indexes from 9 up get white text and lower
                            // ones black.
                            if(n > 8)
                            {                            
                                displayLabel.setForeground(Color.WHITE);
                            }
                            else 
                            {
                                displayLabel.setForeground(Color.BLACK);
                            }                                
                            // Only the first matching series in the column is shown.
                            break;
                        }
                    }

                }

                // only the first column under the mouse is checked
                break;
            }
        }

        // The label is hidden only after every candidate point failed to match.
        if (!found && displayLabel.isVisible()) {
            this.hideLabel();
        }
    }

}
