/*
 * Builds a grid with one row per database: a connection-type label, an LED button and the database
 * name. Rows 11 to 13 are created but never added. setTypes fills the type labels, and setButtons
 * resets every LED to one colour.
 */
package dac.servers;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * DBStatusPanel shows an LED and the connection type for each database.
 * 
 * 
 */
class DBStatusPanel extends JPanel {
	/**
	 * Indices 0 to 21 line up with the database indices that DBStatus checks, and DBStatus also
	 * leaves out 11 to 13.
	 */
	private static final int MAX_DS = 22;
	final LEDButton dbButtons[] = new LEDButton[MAX_DS];
	private final JLabel[] types = new JLabel[MAX_DS];

	private static final long serialVersionUID = 4559072700310482605L;

	/**
	 * The constructor.
	 */
	DBStatusPanel() {
		super(new GridBagLayout());
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		final JLabel panelLabel = new JLabel("Database Status");
		final JLabel transaction[] = new JLabel[MAX_DS];
		transaction[0] = new JLabel("Blender");
		transaction[1] = new JLabel("Gateway");
		transaction[2] = new JLabel("Material");
		transaction[3] = new JLabel("Line");
		transaction[4] = new JLabel("Line Recipe");
		transaction[5] = new JLabel("Material Usage");
		transaction[6] = new JLabel("Retrieval Time");
		transaction[7] = new JLabel("Setup");
		transaction[8] = new JLabel("Recipe");
		transaction[9] = new JLabel("Language");
		transaction[10] = new JLabel("Security");
		transaction[11] = new JLabel("AIMS");
		transaction[12] = new JLabel("Supplier");
		transaction[13] = new JLabel("AIMS History");
		transaction[14] = new JLabel("Activity");
		transaction[15] = new JLabel("Filter");
		transaction[16] = new JLabel("Inventory");
		transaction[17] = new JLabel("Line History");
		transaction[18] = new JLabel("Layer History");
		transaction[19] = new JLabel("Report");
		transaction[20] = new JLabel("Cycle by Cycle");
		transaction[21] = new JLabel("Scheduled Reports");
		final Font font = new Font("SansSerif", Font.PLAIN, 10);

		for (int dsId = 0; dsId < MAX_DS; dsId++) {
			types[dsId] = new JLabel("", JLabel.RIGHT);
			types[dsId].setFont(font);

			dbButtons[dsId] = new LEDButton();
			// Each LED asks for 60 by 60 pixels; the type labels use a right-aligned 10-point
			// font.
			dbButtons[dsId].setPreferredSize(new Dimension(60, 60));
		}

		// Add components to the panel
		final GridBagConstraints panelGbc = new GridBagConstraints();
		panelGbc.anchor = GridBagConstraints.CENTER;
		panelGbc.weightx = 1.0;
		panelGbc.weighty = 1.0;
		// The title spans all three columns in row 0.
		panelGbc.gridwidth = 3;
		add(panelLabel, panelGbc);

		panelGbc.fill = GridBagConstraints.BOTH;
		panelGbc.gridwidth = 1;
		for (int id = 0; id < transaction.length; id++) {
			if ((id == 11) || (id == 12) || (id == 13)) {
				continue; // AIMS, Supplier and AIMS History are not shown here.
			}
			// Skipped ids leave empty grid rows, which GridBagLayout gives no height.
			panelGbc.gridy = 1 + id; // 1 because the 0 is the panelLabel
			panelGbc.gridx = 0;
			panelGbc.weightx = 0.0;
			add(types[id], panelGbc);

			panelGbc.gridx = 1;
			panelGbc.weightx = 1.0;
			add(dbButtons[id], panelGbc);

			panelGbc.gridx = 2;
			panelGbc.weightx = 0.0;
			add(transaction[id], panelGbc);
		}
	}

	void setTypes(String[] newTypes) {
		// newTypes needs at least 22 entries or this throws ArrayIndexOutOfBoundsException; the
		// hidden labels are set too.
		for (int i = 0; i < types.length; i++) {
			types[i].setText(newTypes[i]);
		}
	}

	void setButtons(Color color) {
		// Deselects every LED, hidden ones included, and gives them all the same colour before a
		// single repaint.
		for (int i = 0; i < dbButtons.length; i++) {
			dbButtons[i].setSelected(false);
			dbButtons[i].setForeground(color);
		}
		repaint();
	}

}
