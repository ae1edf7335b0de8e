package dac.reports;

import java.awt.Graphics2D;

/**
 * One line of a report, able to draw itself and report its height.
 */
public interface TextPadRecord
{
    /**
     * Used to draw the typical record string.
     *
     * @param y The vertical offset from the origin.
     * @param g The Graphics2D object to draw on.
     */
    void draw(int y, Graphics2D g);

    /**
     * Will get formatted string for the purpose of formatting.
     *
     * @return 	The formatted string.
     * @default empty string.
     */
    default String getFormattedRecord()
    {
        return "";
    }

    /**
     * Will get a non formatted string for the purpose of file systems.
     *
     * @return 	The unformatted string.
     * @default empty string.
     */
    default String getNonFormattedRecord()
    {
        return "";
    }

    /**
     * Gets the height of the reports record string.
     *
     * @return the height of the string in pixels.
     */
    int getHeight();
}
