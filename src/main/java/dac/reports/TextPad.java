/*
 * Page component that collects header, body and footer lines and draws them in fixed vertical
 * bands. Reporter calls addHeader, then addLine until it returns false, then addFooter. The same
 * drawPage serves both screen painting and printing. The top margin is half of the component
 * height less contentHeight: headers start there, body lines at that margin plus headMargin, and
 * footers at that margin plus contentHeight - footMargin.
 */
package dac.reports;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;

import javax.swing.JComponent;

public class TextPad extends JComponent {
    private static final long serialVersionUID = -3907610987226248909L;

    /**
     * Takes the record's height once when added so layout sums can reuse it; the x position is not
     * kept.
     */
    private class Line {
        private final int height;
        private final TextPadRecord record;

        private Line(TextPadRecord record, int x) {
            this.record = record;
            height = record.getHeight();
        }

        private void draw(int y, Graphics2D graphics) {
            record.draw(y, graphics);
        }
    }

    private final int contentHeight;
    private int headMargin;
    private ArrayList<Line> headers;
    private ArrayList<Line> lines;
    private ArrayList<Line> footers;
    private int footMargin;

    public TextPad(int width, int height, int headMargin, int footMargin) {
        super();

        contentHeight = height;
        this.headMargin = headMargin;

        headers = new ArrayList<>();
        lines = new ArrayList<>();
        footers = new ArrayList<>();

        this.footMargin = footMargin;
    }

    public synchronized void addFooter(TextPadRecord record, int x) {
        footers.add(new Line(record, x));
    }

    public synchronized void addHeader(TextPadRecord record, int x) {
        headers.add(new Line(record, x));
    }

    /**
     * This method will attempt to add a line of text to the page.
     *
     * @param record The line of text to add.
     * @param x The horizontal location on the page; not used when drawing.
     * @return True if the line was added to the textpad and false if there is not enough room.
     */
    public synchronized boolean addLine(TextPadRecord record, int x) {
        int lineHeight = record.getHeight();
        // Example: contentHeight 720, headMargin 40 and footMargin 30 leave up to 690; with 640
        // used, a 12-pixel line gives 40 + 12 + 640 = 692 and is refused.
        if ((headMargin + lineHeight + getYLocation()) > contentHeight - footMargin)
            return false;
        lines.add(new Line(record, x));
        return true;
    }

    /**
     * Empties all three bands so the pad can be filled with another page.
     */
    public void clear() {
        lines.clear();
        headers.clear();
        footers.clear();
    }

    public void drawPage(Graphics2D graphics) {
        graphics.setColor(getForeground());

        // E.g. a height of 792 with contentHeight 720 gives a top margin of 36.
        int headHeight = (getHeight() - contentHeight)/2;
        for (Line line : headers) {
            line.draw(headHeight, graphics);
            headHeight += line.height;
        }

        int offsetPageVert = (getHeight() - contentHeight)/2 + headMargin;
        for (Line line : lines) {
            line.draw(offsetPageVert, graphics);
            offsetPageVert += line.height;
        }

        int offsetFooterPageVert = (getHeight() - contentHeight)/2 + contentHeight - footMargin;
        for (Line line : footers) {
            line.draw(offsetFooterPageVert, graphics);
            offsetFooterPageVert += line.height;
        }
    }

    /**
     * Total height of the body lines so far, summed afresh on each call.
     */
    private int getYLocation() {
        int location = 0;
        for (Line line : lines)
            location += line.height;
        return location;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);

        Graphics2D g2 = (Graphics2D) graphics;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The whole component is filled with the background first, since drawPage only draws text.
        g2.setColor(getBackground());
        g2.fillRect(0, 0, getWidth(), getHeight());
        drawPage(g2);		
    }
}
