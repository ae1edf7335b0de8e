/*
 * A colour picker built from three 0–255 channel sliders that are combined into one RGB int. Each
 * slider change recolours the sample from getRGB, and setRGB moves the sliders, so it updates the
 * sample by the same path. Each button press is re-sent to every registered listener, which tells
 * Accept from Cancel by the command.
 */
package dac.awt;

import dac.G2Prefs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Colour picker panel for a glass pane: a title, red, green and blue sliders with a sample of the
 * colour, and Accept / Cancel buttons. The buttons fire action events with the commands "accept"
 * and "cancel" to the listeners; the colour is read with getRGB.
 */
public class ColorSelection extends JPanel implements ActionListener, ChangeListener {

    private static final long serialVersionUID = 7021389410563282375L;

    /**
     * Listeners are only ever added, and one added twice is called twice.
     */
    private final List<ActionListener> listeners = new Vector<ActionListener>();
    private final JLabel title = new JLabel("", SwingConstants.CENTER);
    private final JPanel sample = new JPanel();
    /**
     * A JSlider built with only a range starts at its midpoint, 127, so the picker opens on a mid
     * grey until setRGB is called.
     */
    private final JSlider red = new JSlider(0, 255);
    private final JSlider green = new JSlider(0, 255);
    private final JSlider blue = new JSlider(0, 255);

    public ColorSelection() {
        super(new BorderLayout(5, 5));
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        title.setFont(G2Prefs.LABEL_FONT);
        add(title, BorderLayout.NORTH);

        JPanel labels = new JPanel(new GridLayout(3, 1, 5, 5));
        JPanel sliders = new JPanel(new GridLayout(3, 1, 5, 5));
        addSlider(labels, sliders, "R", red);
        addSlider(labels, sliders, "G", green);
        addSlider(labels, sliders, "B", blue);
        add(labels, BorderLayout.WEST);
        add(sliders, BorderLayout.CENTER);

        sample.setPreferredSize(new Dimension(60, 60));
        // Painted once here because no slider has fired a change yet.
        sample.setBackground(new Color(getRGB()));
        sample.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        add(sample, BorderLayout.EAST);

        JPanel buttons = new JPanel();
        buttons.add(createButton("Accept", "accept"));
        buttons.add(createButton("Cancel", "cancel"));
        add(buttons, BorderLayout.SOUTH);

        // Screens add the picker to a glass pane with a null layout, so it sizes itself.
        setSize(getPreferredSize());
    }

    private void addSlider(JPanel labels, JPanel sliders, String name, JSlider slider) {
        JLabel label = new JLabel(name, SwingConstants.RIGHT);
        label.setFont(G2Prefs.LABEL_FONT);
        slider.addChangeListener(this);
        labels.add(label);
        sliders.add(slider);
    }

    private JButton createButton(String text, String command) {
        JButton button = new JButton(text);
        button.setFont(G2Prefs.BUTTON_FONT);
        button.setActionCommand(command);
        button.addActionListener(this);
        return button;
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    /**
     * Only the low 24 bits count, since new Color(int) ignores alpha; e.g. 0xFF8000 sets 255, 128
     * and 0. Each setValue that changes a value fires stateChanged, so the sample follows.
     */
    public void setRGB(int rgb) {
        Color color = new Color(rgb);
        red.setValue(color.getRed());
        green.setValue(color.getGreen());
        blue.setValue(color.getBlue());
    }

    public int getRGB() {
        // An opaque Color reports alpha 255, so 255, 128, 0 returns 0xFFFF8000, a negative int.
        return new Color(red.getValue(), green.getValue(), blue.getValue()).getRGB();
    }

    public void addActionListener(ActionListener l) {
        listeners.add(l);
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        sample.setBackground(new Color(getRGB()));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A new event with this panel as its source, so listeners see the picker and not the inner
        // button; only the command is carried over.
        ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, e.getActionCommand());
        for (ActionListener l : listeners) {
            l.actionPerformed(event);
        }
    }
}
