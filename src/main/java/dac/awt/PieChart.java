/*
 * Draws a pie chart with a clickable legend inside a Swing panel held by an internal frame, and
 * can print the same drawing. setData must run first, because it sizes every per-slice array that
 * painting and hit testing use. Each paint works out the pie size and draws the arcs from the
 * current slices, recording their angles. It then draws the legend and records where its squares
 * are. mousePressed reads those recorded values to decide whether a click hit a slice, which hides
 * it, or a legend square, which toggles it. Hidden slices are stored as zero in slices, while
 * masterSlices keeps the values used to restore them.
 */
package dac.awt;

import dac.G2Prefs;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.DesktopManager;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The PieChart class implements a panel that displays a pie chart with
 * the respective percentages and amounts from the slices.
 */
public class PieChart extends JPanel implements MouseListener, ActionListener {

	private static final long serialVersionUID = -1039936578475687301L;

	/**
	 * Define the colors to be used when drawing the pie slice and legend.
	 * 
	 * Colors are reused cyclically when there are more slices than colors.
	 */
	private static final Color[] colors = {
			Color.RED, Color.GRAY, Color.GREEN.darker(), Color.LIGHT_GRAY,
			Color.BLUE, Color.DARK_GRAY, Color.MAGENTA, Color.ORANGE, Color.PINK,
			Color.CYAN, Color.YELLOW, Color.BLACK, Color.WHITE };

	/**
	 * Master supply of slice fractions, before any have been omitted.
	 */
	private double[] masterSlices;

	/**
	 * The fraction of the pie represented by each data piece. This can be set
	 * to zero for any pieces that should not be displayed.
	 */
	private double[] slices;

	/**
	 * Close button.
	 */
	private JButton closeButton;

	/**
	 * Print button.
	 */
	private JButton printButton;

	/**
	 * All of the slice titles.
	 */
	private String[] globalTitle;

	/**
	 * All of the slice numbers dispensed.
	 */
	private String[] globalNumber;

	/**
	 * number of valid data fields
	 */
	private int dataFields;

	/** start angle for each slice */
	private int[] begAngles;

	/** end angle for each slice */
	private int[] endAngles;

	/**
	 * Left coordinate of the square that gets clicked in the label.
	 */
	private int startSquareX;

	/**
	 * Top coordinate of the square that gets clicked in the label.
	 */
	private int[] startSquareY;

	/**
	 * Width of the square that gets clicked in the label.
	 */
	private int squareWidth;

	/**
	 * Height of the square that gets clicked in the label.
	 */
	private int squareHeight;

	/** width of a pie */
	private int pieW;
	/** height of a pie */
	private int pieH;

	/** The internal GUI window in which this pie chart is displayed. */
	private JInternalFrame jFrame;

	/**
	 * Action command strings that actionPerformed compares against to tell the two buttons apart.
	 */
	private static final String ACTION_CLOSE = "close";

	private static final String ACTION_PRINT = "print";

	/**
	 * Create a PieChart panel.
	 */
	public PieChart(JInternalFrame jFrame) {
		// create a container and add the various components
		super(null);

		// Kept so the Close button can ask the frame's desktop manager to close the frame.
		this.jFrame = jFrame;

		// make and add components
		closeButton = new JButton("Close");
		closeButton.setFont(G2Prefs.BUTTON_FONT);
		closeButton.setActionCommand(ACTION_CLOSE);
		closeButton.addActionListener(this);

		printButton = new JButton("Print");
		printButton.setFont(G2Prefs.BUTTON_FONT);
		printButton.setActionCommand(ACTION_PRINT);
		printButton.addActionListener(this);

		// With the null layout these buttons get no size or position until paintComponent sets
		// their bounds.
		add(closeButton);
		add(printButton);
		// Mouse presses on the panel itself drive both slice hiding and legend toggling.
		addMouseListener(this);
	}

	/**
	 * Check if a slice is clicked. If the clicked angle falls within a slice,
	 * that slice is omitted from the display.
	 */
	private void checkSliceClicked(int i_x, int i_y) {
		// angle of the point relative to the pie center, in degrees
		double angle = Math.atan2((i_y - pieH / 2.0), (i_x - pieW / 2.0))
				* 180 / Math.PI;
		// Get the angle into the 0 to 360 range, counter clockwise.
		if (angle < 0) {
			// Screen y grows downward, so atan2 is negative above the center; negating gives 0 to
			// 180 counterclockwise from the 3 o'clock direction, the same convention fillArc uses.
			// For example, a point straight above the center gives atan2 of -90, so the angle is
			// 90.
			angle = -angle;
		} else {
			// Points below the center give 0 to 180 from atan2, which map to 360 down to 180; a
			// point straight below (90) becomes 270.
			angle = 360 - angle;
		}

		// check each slice to see if it is in
		for (int i = 0; i < begAngles.length; i++) {
			// Both bounds are strict, so a click exactly on a slice edge hits nothing, and a
			// hidden slice with equal begin and end angles can never be hit. The angles come from
			// the latest paint.
			if (angle > begAngles[i] && angle < endAngles[i]) {
				// omit this piece of the pie
				slices[i] = 0;

				// update the display
				repaint();
				break;
			}
		}

	}

	/**
	 * This method checks the parameters to see if any of the boxes in the image
	 * have been selected.
	 */
	private void whichBoxClicked(int i_y) {
		// Only the row is tested here; mousePressed has already checked that x lies within the
		// column of legend squares. Row tops come from the last drawKey run.
		for (int i = 0; i < dataFields; i++) {
			if (i_y > startSquareY[i] && i_y < startSquareY[i] + squareHeight) {
				// a hit has been found
				if (slices[i] == 0) {
					// Toggling back restores the value kept in masterSlices, so a hidden slice
					// reappears with its original share.
					slices[i] = masterSlices[i];
				} else {
					slices[i] = 0;
				}
				repaint();
				break;
			}
		}
	}

	/**
	 * Draw the pie chart and its key on the device provided.
	 */
	private void drawPieChart(Graphics pc, boolean printing) {

		// the pie chart itself is drawn in the upper left corner.
		int areaW = getWidth();
		int areaH = getHeight();
		int offsetX = 0;
		int offsetY = 0;

		// Printing ignores the panel size and uses fixed page dimensions with a margin of about
		// one fiftieth of the page. This gives offsetX 16 and offsetY 12.
		if (printing) {
			areaH = 792;
			areaW = 595;
			// offset into the page when printing
			offsetX = (int) (areaH / 50.0 + 1);
			offsetY = (int) (areaW / 50.0 + 1);
		}

		double sum = 0;
		int last = -1;
		int startAngle = 0;
		int sweepAngle;
		int i;

		// this is the amount of space taken out from the chart where a
		// corresponding label can be placed.
		if (areaW - areaH > 50) {
			// For a wide area the pie is sized from the height. The quotient here is an integer,
			// so this branch applies only when the width is at least twice the height. For
			// example, 600 by 400 gives 1, so the pie is 300 - 200/4 = 250 on each side.
			if (areaW / areaH > 1.8) {
				pieH = areaH / 2;
				pieW = areaH / 2;
			} else {
				pieH = (areaW / 2) - (areaW - areaH) / 4;
				pieW = (areaW / 2) - (areaW - areaH) / 4;
			}
		} else if (areaH - areaW > 50) {
			// take away half of the height max.
			pieH = areaW / 2;
			pieW = areaW / 2;
		} else {
			// When width and height differ by 50 or less, the pie is an ellipse using half of each
			// dimension.
			pieH = areaH / 2;
			pieW = areaW / 2;
		}

		// get total af all of the selected data
		for (i = 0; i < slices.length; i++) {
			// Only nonzero slices add to the total. last ends up as the index of the final visible
			// slice, which takes the rounding remainder below.
			if (slices[i] != 0) {
				sum += slices[i];
				last = i;
			}
		}
		double[] percentages = new double[dataFields];
		// check all of the data
		for (i = 0; i < slices.length; i++) {
			pc.setColor(colors[i % colors.length]);
			// Integer truncation leaves each sweep slightly short, so the last visible slice takes
			// whatever remains to close the circle. For example, seven equal slices each get 51
			// degrees from 360/7, and the last gets 360 - 306 = 54. Hidden slices get a zero
			// sweep.
			if (i == last) {
				// make the last slice collect the deficit, and ensure 360
				// degrees only
				sweepAngle = 360 - startAngle;
			} else {
				// turn the slice into an angle fitting into the remaining space
				sweepAngle = (int) (360 * slices[i] / sum);
			}

			// Percentages come from the rounded sweep angle rather than the raw data, so the
			// visible slices add up to 100. In the example above, the 54-degree slice shows 15.00%
			// and the others show 14.17%.
			percentages[i] = sweepAngle / 360.0 * 100.0;

			pc.fillArc(offsetX, offsetY, pieW, pieH, startAngle, sweepAngle);
			// record the angles used
			begAngles[i] = startAngle;
			endAngles[i] = startAngle + sweepAngle;
			startAngle += sweepAngle;
		}

		// start at the top and work our way down
		int incrementY = areaH / dataFields;
		// Number of item imposed.
		double s = 0.9; // font size adjustment
		// The scale factor s shrinks the legend row height and the requested font size; outside 3
		// to 12 fields it stays 0.9. The row height divides the area height by dataFields, so the
		// count must be positive.
		if (dataFields == 12) {
			s = 0.9 + .0;
		}
		if (dataFields == 11) {
			s = 0.9 + .0;
		}
		if (dataFields == 10) {
			s = 0.9 + .0;
		}
		if (dataFields == 9) {
			s = 0.85 + .0;
		}
		if (dataFields == 8) {
			s = 0.9 + .0;
		}
		if (dataFields == 7) {
			s = 0.85 + .0;
		}
		if (dataFields == 6) {
			s = 0.8 + .0;
		}
		if (dataFields == 5) {
			s = 0.75 + .0;
		}
		if (dataFields == 4) {
			s = 0.75 + .0;
		}
		if (dataFields == 3) {
			s = 0.7 + .0;
		}

		// The widened width feeds both setFont and the legend position computed in drawKey.
		if (printing) {
			// in order for the full label to be shown on the printout,
			// widen the window size imposed on setfont.
			areaW = areaW + 40;
		}

		// The font is set before drawKey so that its FontMetrics measure the label text in the
		// chosen font.
		pc.setFont(setFont(areaH, areaW, incrementY * s));

		drawKey(pc, offsetX, offsetY, areaW, areaH, incrementY, s, percentages);

	}

	/**
	 * Lays the legend out as stacked rows from the top, one per data field. Each row holds a
	 * colored square with the percentage centered on it in white, and the title and number text to
	 * its right. The square geometry is saved in fields for mousePressed and whichBoxClicked.
	 */
	private void drawKey(Graphics pc, int offsetX, int offsetY, int areaW,
			int areaH, int incrementY, double s, double[] percentages) {
		// temporary polygon storage
		int[] horizArray = new int[6];
		int[] vertArray = new int[6];

		// define facts about the squares drawn out on the right of the chart.
		int squareW = (int) (areaW / 8.0F);
		// The row height equals the square height, so rows touch. For example, a 400-high area
		// with 5 fields gives incrementY 80, and with s of 0.75 the squares are 60 high, with tops
		// at 0, 60, 120 and so on.
		int squareH = (int) (incrementY * s);
		int lineHeight = squareH;
		// The square column starts just past the middle of the width, to the right of the pie.
		int leftEdge = (int) (areaW / 1.9F);

		// store information needed to detect hits on the squares.
		this.startSquareX = leftEdge;
		this.squareWidth = squareW;
		this.squareHeight = squareH;

		FontMetrics fm = pc.getFontMetrics();
		for (int i = 0; i < dataFields; i++) {

			int baseline = i * lineHeight;
			// draw the square which contains slice color info
			pc.setColor(colors[i % colors.length]);
			pc.fillRect(leftEdge, baseline, squareW, squareH);

			// left edge of the text inside
			int xcrd = leftEdge + squareW + fm.charWidth('M');
			// display the title and text information
			pc.drawString(globalTitle[i], xcrd, baseline + 2 * fm.getHeight());
			// The title sits two text lines below the row top, and the number sits one text line
			// above the row bottom.
			pc.drawString(globalNumber[i], xcrd, baseline + squareH
					- fm.getHeight());

			// percentage text and position
			String percentStr = String.format("%5.2f%%", percentages[i]);
			// The percentage is centered both ways in the square using the font metrics, and it is
			// drawn after the fill so it shows on top.
			int strX = leftEdge + (squareW - fm.stringWidth(percentStr)) / 2;
			int strY = baseline + (squareH - fm.getHeight()) / 2
					+ fm.getAscent();

			// show percentages
			pc.setColor(Color.WHITE);
			pc.drawString(percentStr, strX, strY);

			// the slice is not displayed, so draw a black cross with
			// slightly clipped corners over the box.
			if (slices[i] == 0) {
				// Two six-point polygons form the arms of an X from corner to corner, each with
				// its ends trimmed by 4 pixels so the cross stays inside the square.
				pc.setColor(Color.black);

				horizArray[0] = leftEdge + 4;
				horizArray[1] = leftEdge;
				horizArray[2] = leftEdge;
				horizArray[3] = leftEdge + squareW - 4;
				horizArray[4] = leftEdge + squareW;
				horizArray[5] = leftEdge + squareW;

				vertArray[0] = baseline;
				vertArray[1] = baseline;
				vertArray[2] = baseline + 4;
				vertArray[3] = baseline + squareH;
				vertArray[4] = baseline + squareH;
				vertArray[5] = baseline + squareH - 4;
				pc.fillPolygon(horizArray, vertArray, 6);

				horizArray[0] = leftEdge;
				horizArray[1] = leftEdge;
				horizArray[2] = leftEdge + 4;
				horizArray[3] = leftEdge + squareW;
				horizArray[4] = leftEdge + squareW;
				horizArray[5] = leftEdge + squareW - 4;

				vertArray[0] = baseline + squareH - 4;
				vertArray[1] = baseline + squareH;
				vertArray[2] = baseline + squareH;
				vertArray[3] = baseline + 4;
				vertArray[4] = baseline;
				vertArray[5] = baseline;
				pc.fillPolygon(horizArray, vertArray, 6);
			}
			// Saved so that whichBoxClicked tests clicks against the rows exactly as they were
			// last painted.
			startSquareY[i] = baseline;
		}

	}// drawKey

	/**
	 * Set button labels to proper language strings.
	 * 
	 * @param printStr
	 *            the "Print" button label
	 * @param closeStr
	 *            the close button label
	 */
	public void setLabel(String printStr, String closeStr) {
		printButton.setText(printStr);
		closeButton.setText(closeStr);
	}

	/**
	 * This is the overridden method which actually does the drawing onto the
	 * component.
	 */
	@Override
	public void paintComponent(Graphics pc) {
		// set the position inside of the main panel
		int width = getWidth();
		int height = getHeight();

		// The buttons are placed on every paint because the panel has no layout manager. Both sit
		// at three quarters of the height, Print near the left edge and Close further right, each
		// with a fixed 90 by 23 size.
		closeButton.setBounds(3 * width / 11, 3 * height / 4, 90, 23);

		printButton.setBounds(width / 44, 3 * height / 4, 90, 23);

		// The superclass call paints the background before the chart is drawn over it.
		super.paintComponent(pc);
		drawPieChart(pc, false);
	}

	/**
	 * This is the method which is called whenever the Print button is pressed.
	 */
	private void printButtonClicked() {
		Toolkit tk = Toolkit.getDefaultToolkit();

		Properties pr = new Properties();
		pr.put("awt.print.orientation", "portrait");

		// The window ancestor must be a Frame or the cast throws. getPrintJob returns null when
		// the user cancels the print dialog.
		Frame frame = (Frame) SwingUtilities.getWindowAncestor(this);
		PrintJob pj = tk.getPrintJob(frame, "pie", pr);

		// printing was cancelled
		if (pj == null) {
			return;
		}

		Graphics printGraphics = pj.getGraphics();

		// Drawing to the page replaces the geometry that clicks are tested against, so the
		// on-screen values are kept and put back once the page is drawn.
		int screenPieW = pieW;
		int screenPieH = pieH;
		int screenSquareX = startSquareX;
		int screenSquareW = squareWidth;
		int screenSquareH = squareHeight;
		int[] screenSquareY = startSquareY.clone();

		// The same drawing routine renders to the printer graphics; passing true switches it to
		// page dimensions and margins.
		drawPieChart(printGraphics, true);
		printGraphics.dispose();

		pieW = screenPieW;
		pieH = screenPieH;
		startSquareX = screenSquareX;
		squareWidth = screenSquareW;
		squareHeight = screenSquareH;
		startSquareY = screenSquareY;

		// Disposing the page graphics above sends the page; end finishes the print job.
		pj.end();
	}

	/**
	 * @param data
	 *            the data
	 * @param title
	 *            the slice titles
	 * @param number
	 *            the slice numbers
	 * @param dataFields
	 *            number of data items to include
	 */
	public void setData(double data[], String[] title, String[] number,
			int dataFields) {

		// Arrays.copyOf truncates to dataFields, or pads with zeros and nulls when the inputs are
		// shorter. slices starts as a copy of the master values, so every slice is visible. The
		// angle and row arrays are created here, which is why setData must run before the first
		// paint or click.
		masterSlices = Arrays.copyOf(data, dataFields);
		slices = Arrays.copyOf(masterSlices, dataFields);

		globalTitle = Arrays.copyOf(title, dataFields);
		globalNumber = Arrays.copyOf(number, dataFields);

		begAngles = new int[dataFields];
		endAngles = new int[dataFields];
		startSquareY = new int[dataFields];
		this.dataFields = dataFields; // number of valid fields
	}

	/**
	 * Set the proper font for the labels on the pie chart.
	 */
	private Font setFont(int height, int width, double fontPt) {

		// The base size is half the requested point size, capped at 37, then lowered by 2 and
		// floored at 0.
		int pointsize = (int) (fontPt / 2);
		// but there is an absolute limit.
		if (pointsize > 37) {
			pointsize = 37;
		}// end if

		pointsize = pointsize - 2;
		if (pointsize < 1) {
			pointsize = 0;
		}

		// For 1 to 12 fields, the base size is replaced by steps chosen from the area, and later
		// checks override earlier ones. A 600 by 400 area passes the 500 by 350 test and gets 12.
		// The printed page at 792 by 635 also gets 12, because its width is not above 700. Any
		// height under 200 forces 6, and areas matching no test keep the base size.
		if (dataFields == 12 || dataFields == 11 || dataFields == 10
				|| dataFields == 9 || dataFields == 8 || dataFields == 7
				|| dataFields == 6 || dataFields == 5 || dataFields == 4
				|| dataFields == 3 || dataFields == 2 || dataFields == 1) {
			// set a reasonable small size for the labels.
			if (height > 200 && width > 150) {
				pointsize = 6;
			}// end if
			if (height > 281 && width > 178) {
				pointsize = 7;
			}// end if
			if (height > 325 && width > 235) {
				pointsize = 8;
			}// end if
			if (height > 350 && width > 260) {
				pointsize = 9;
			}// end if
			if (height > 500 && width > 350) {
				pointsize = 12;
			}// end if
			if (height > 700 && width > 700) {
				pointsize = 18;
			}
			if (height < 200) {
				pointsize = 6;
			}
		} // end if
		// One point is added to every result, so the smallest font is 1 point and the examples
		// above come out as 13.
		return (new Font("SansSerif", Font.PLAIN, pointsize + 1));
	}// setFont

	/**
	 * This method is required for implementation of the MouseListener
	 * interface.
	 */
	public void mouseEntered(MouseEvent e) {
	}// mouseEntered

	/**
	 * This method is required for implementation of the MouseListener
	 * interface.
	 */
	public void mouseExited(MouseEvent e) {
	}// mouseExited

	/**
	 * This is the method which is called whenever the mouse is pressed over the
	 * panel.
	 */
	public void mousePressed(MouseEvent e) {
		// x and y coordinates in the canvas window
		int x = 0;
		int y = 0;

		x = e.getX();
		y = e.getY();

		// Test to see if the selected point is within the ellipse of the pie.
		double ctrx = (pieW / 2);
		double ctry = (pieH / 2);
		// Along the line from the center through the click, the ellipse edge lies at x = ab /
		// sqrt(b² + a²m²), where a and b are the semi-axes and m is the slope. The click is inside
		// when it lies closer to the center than that edge point. For a 200 by 100 pie, a click at
		// (150, 50) has slope 0, an edge distance of 100 and a distance of 50, so it counts as a
		// slice click.
		double slope = (y - ctry) / (x - ctrx);

		// solve for the point on the ellipse to the right of center.
		double x1 = Math.sqrt((ctry * ctry * ctrx * ctrx)
				/ (ctry * ctry + ctrx * ctrx * slope * slope));
		double y1 = slope * x1;
		// use the actual radius on the angle to represent the border of the
		// ellipse.
		double radius = (x == ctrx) ? ctry : Math.sqrt(x1 * x1 + y1 * y1);

		if (Math.sqrt((y - ctry) * (y - ctry) + (x - ctrx) * (x - ctrx)) < radius) {
			checkSliceClicked(x, y);
			// if we are on the square to the right, check it.
		} else if (x >= startSquareX && x < startSquareX + squareWidth) {
			// Outside the pie, a click counts for the legend only if it falls within the square
			// column; whichBoxClicked then picks the row.
			whichBoxClicked(y);
		}
	}// mousePressed

	/**
	 * This method is required for implementation of the MouseListener
	 * interface.
	 */
	public void mouseClicked(MouseEvent e) {
	}

	/**
	 * This method is required for implementation of the MouseListener
	 * interface.
	 */
	public void mouseReleased(MouseEvent e) {
	}

	/**
	 * This method is required for implementation of the ActionListener
	 * interface.
	 */
	public void actionPerformed(ActionEvent ae) {
		String cmd = ae.getActionCommand();
		if (ACTION_CLOSE.equals(cmd)) {
			// Closing goes through the desktop manager of the frame's desktop pane, so the frame
			// must sit inside one.
			DesktopManager dm = jFrame.getDesktopPane().getDesktopManager();
			dm.closeFrame(jFrame);
		} else if (ACTION_PRINT.equals(cmd)) {
			// The wait cursor covers the print dialog and the drawing, because printButtonClicked
			// returns only after the job ends; the default cursor is restored afterward.
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			printButtonClicked();
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

}// PieChart
