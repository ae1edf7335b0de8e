/*
 * Puts this panel inside a transparent glass panel with no layout manager, installs it as the root
 * pane's glass pane and shows it at once; any click reaching the glass panel hides it. Subclasses
 * add their content after this constructor returns.
 */
package dac.screens.trend;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JRootPane;

public class DacGlassPane extends JPanel {

	private static final long serialVersionUID = -5507492545196605751L;
	protected JPanel glass ;

	public DacGlassPane(JRootPane rootPane, Component callingcontainer) {
		super();
		glass = new JPanel(null);
		glass.setOpaque(false);
		glass.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				glass.setVisible(false);
			}
		});

		callingcontainer.validate(); // enable components calculate their size
									// and position

		glass.add(this);
		rootPane.setGlassPane(glass);
		glass.setVisible(true);
	}

}
