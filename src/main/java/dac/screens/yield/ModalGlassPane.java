/*
 * A transparent, layout-free panel that, while modal, beeps on every mouse release that reaches it
 * and consumes the event. As a component or internal-frame listener, it resizes itself to the
 * source's size on resize, activation and open. On deactivation it removes all its children and
 * hides itself.
 */
package dac.screens.yield;

import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

public class ModalGlassPane extends JPanel implements ComponentListener, InternalFrameListener {

	private static final long serialVersionUID = -7560997165316046642L;
	protected boolean modal;
	private MouseAdapter adapter;

	public ModalGlassPane() {
		// With a null layout, any child added here keeps only the bounds it is given.
		super(null);
		setOpaque(false);
		adapter = new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent event) {
				// beep and swallow clicks that reach the glass pane
				Toolkit.getDefaultToolkit().beep();
				event.consume();
			}
		};
		setModal(true);
	}

	public void setModal(boolean modal) {
		this.modal = modal;
		if (modal) {
			// Removing before adding keeps repeated setModal(true) calls from registering the
			// adapter twice, which would beep twice per release.
			removeMouseListener(adapter);
			addMouseListener(adapter);
		} else {
			removeMouseListener(adapter);
		}
	}

	@Override
	public void componentHidden(ComponentEvent source) {
	}

	@Override
	public void componentMoved(ComponentEvent source) {
	}

	@Override
	public void componentResized(ComponentEvent source) {
		// Keeps the pane covering the resized component.
		setSize(source.getComponent().getSize());
	}

	@Override
	public void componentShown(ComponentEvent source) {
	}

	@Override
	public void internalFrameActivated(InternalFrameEvent source) {
		setSize(source.getInternalFrame().getSize());
	}

	@Override
	public void internalFrameDeactivated(InternalFrameEvent source) {
		// Each deactivation discards whatever was placed on the pane, so it must be repopulated
		// before reuse.
		removeAll();
		setVisible(false);
	}

	@Override
	public void internalFrameClosed(InternalFrameEvent source) {
	}

	@Override
	public void internalFrameClosing(InternalFrameEvent source) {
	}

	@Override
	public void internalFrameDeiconified(InternalFrameEvent source) {
	}

	@Override
	public void internalFrameIconified(InternalFrameEvent source) {
	}

	@Override
	public void internalFrameOpened(InternalFrameEvent source) {
		setSize(source.getInternalFrame().getSize());
	}

}
