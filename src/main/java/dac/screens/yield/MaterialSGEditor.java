/*
 * Shows a device's named materials in a read-only table with each one's specific gravity and
 * volume, plus a final take-off row for the whole mix. Clicking a material's SG cell opens a
 * keypad on the modal glass pane. The value confirmed there is stored in thousandths on a private
 * copy of the device, and the table is redrawn from that copy. The save and exit buttons close any
 * keypad and hand off to the Listener, which can fetch the edited copy through getLineDevice.
 */
package dac.screens.yield;

import dac.G2Prefs;
import dac.screens.G2Client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * Allows editing of the machine material specific gravity values.
 */
public class MaterialSGEditor extends JPanel implements ActionListener, InternalFrameListener {
	
	public interface Listener {
		public void applyChanges();
		public void cancelEditor();
	}
	
	
	private static final long serialVersionUID = 2846195801060737355L;
	
	private static final String SW_CANCEL = "sw_cancel";
	private static final String SW_APPLY = "sw_ok";
	
	private LineDevice device;
	private Listener listener;
	private final NumberFormat nf3;
	private final JButton saveButton;
	private final JButton exitButton;
	private SWTable swTable;
	private final ModalGlassPane modalPane; 
	
	MaterialSGEditor(ModalGlassPane modalPane) {
		super(new GridBagLayout());
		this.modalPane =modalPane ;
		// The English locale fixes the decimal point, and three fixed fraction digits match the
		// thousandths in which SGs are stored.
		nf3 = NumberFormat.getInstance(Locale.ENGLISH);
		nf3.setMinimumFractionDigits(3);
		nf3.setMaximumFractionDigits(3);
		
		setBackground(Color.BLUE);
		setBorder(BorderFactory.createLineBorder(Color.BLACK));
		saveButton = new JButton(getMsg("Save"));
		saveButton.setActionCommand(SW_APPLY);
		
		exitButton = new JButton(new ImageIcon(getClass().getResource("/icons/exit.gif")));		
		exitButton.setPreferredSize(new Dimension(16,16));
		exitButton.setMaximumSize(new Dimension(16,16));
		exitButton.setMinimumSize(new Dimension(16,16));
		exitButton.setActionCommand(SW_CANCEL);
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHEAST;
		gbc.gridy = 0;
		gbc.gridx = 1;
		gbc.weightx = 0;
		gbc.fill =GridBagConstraints.NONE;
		add(exitButton, gbc);
		
		gbc.weightx = 1;		
		gbc.insets = new Insets(0, 0, 0, 1);
		gbc.gridx =  0;
		gbc.gridy = 2;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		add(saveButton, gbc);
		
		String[] hdrs = new String[] { getMsg("Material"),getMsg("Specific Gravity"), "<html>"+ getMsg("volume") + "(" +getMsg("g/cm")+"<sup>3</sup>)</html>"};
		DefaultTableModel model = new DefaultTableModel(hdrs, 0) {
			
			private static final long serialVersionUID = -8945547253579642053L;

			@Override
			public boolean isCellEditable(int row, int column) {
				// Cells are never edited in place; SG changes arrive only through the keypad.
				return false;
			}
		};
		swTable = new SWTable(model);
		JScrollPane sp = new JScrollPane(swTable);
		swTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		swTable.setFont(G2Prefs.TABLE_FONT);
		swTable.setCellSelectionEnabled(true);
		// The default header renderer is a JLabel in standard Swing, so the cast below can fix the
		// header height at 25 pixels.
		JTableHeader jth = swTable.getTableHeader();		
		
		jth.setResizingAllowed(false);
		jth.setReorderingAllowed(false);		
		((JLabel) jth.getDefaultRenderer()).setPreferredSize(new Dimension(0, 25));
				
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weighty = 1;		
		add(sp, gbc);
		
	}
	
	public LineDevice getLineDevice() {
		return device;
	}
	
	public void setLineDevice(LineDevice ld) {
		// Edits go to a copy, so the passed device keeps its values until a listener applies them.
		// The first fill reads the passed device, and later fills read the copy.
		device = ld.getCopyOf();
		swTable.fillTable(ld);
	}
	
	public void setListener(Listener l) {
		Listener oldListener = listener;
		listener = l;
		// Button handlers are wired only when the first non-null listener arrives, so replacing
		// the listener adds no duplicate registrations, and the buttons do nothing before any
		// listener is set.
		if( oldListener == null && l != null) {
			saveButton.addActionListener(this);
			exitButton.addActionListener(this);
		}
	}
	
	public JTable getMaterialTable() {
		return swTable;
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		// Both paths close the keypad first so that it does not stay on the glass pane.
		if( SW_CANCEL.equals(ae.getActionCommand())) {
			swTable.disposeKeypad();
			listener.cancelEditor();
		}
		
		else if( SW_APPLY.equals(ae.getActionCommand())) {
			swTable.disposeKeypad();
			listener.applyChanges();
		}
	}

	@Override
	public void internalFrameOpened(InternalFrameEvent e) {
		
	}

	@Override
	public void internalFrameClosing(InternalFrameEvent e) {
		
	}

	@Override
	public void internalFrameClosed(InternalFrameEvent e) {
		
	}

	@Override
	public void internalFrameIconified(InternalFrameEvent e) {
		
	}

	@Override
	public void internalFrameDeiconified(InternalFrameEvent e) {
		
	}

	@Override
	public void internalFrameActivated(InternalFrameEvent e) {
		
	}

	@Override
	public void internalFrameDeactivated(InternalFrameEvent e) {
		// Deactivating the frame closes any open keypad.
		swTable.disposeKeypad();
	}
	
	private class SWTable extends JTable implements MouseListener, KeypadDisplayPanel.Listener {

		private static final long serialVersionUID = 6334001175428437211L;
		private KeypadDisplayPanel keypad;
		/**
		 * Maps each visible row to its material index, because blank-named materials get no row.
		 */
		private int[] rowToMat = new int[0];
		/**
		 * Holds the material index being edited, not a table row; it is reset to 0 whenever the
		 * keypad closes.
		 */
		private int selectedRow;		
		
		SWTable(TableModel model) {
			super(model);			
			addMouseListener(this);
		}
		
		
	
		void fillTable( LineDevice ld) {
			double[] comps = ld.getComponentPercents();		
			DefaultTableModel model = (DefaultTableModel) getModel();
					
			// Clears every row, including the previous take-off row, before rebuilding.
			model.setRowCount(0);		
			int wt = ld.getBatchWeight();
			double tot = 0;
			rowToMat = new int[comps.length];
			int r = 0;
			for(int i=0; i<comps.length; ++i) {
				String name = ld.getMatName(i).trim();
				if(name.length() == 0)
					continue;
				double sg = 1;
				if( ld.getMatSG(i) != 0)
					sg = ld.getMatSG(i)/1000d;
				// Volume is mass over SG, divided by 10. With weight 1000 and two materials at 0.5
				// with SGs 1.000 and 2.000, the volumes are 50.000 and 25.000, for a total of
				// 75.000.
				double volPct = ((comps[i] * wt)/sg)/10d;
				tot += volPct;
				
				rowToMat[r++] = i;
				model.addRow(new Object[] { name, nf3.format(sg), nf3.format(volPct)} );
			}
			// The take-off row shows total weight over total volume, which is the mix SG; in the
			// example, 1000/(75*10) = 1.333. It is always the last row, which mouseClicked
			// excludes from editing.
			model.addRow(new Object[] { getMsg("Take off"), nf3.format(wt/(tot * 10d)), nf3.format(tot)} );
		}
		
		void disposeKeypad() {
			if( keypad != null) {
				keypad.setVisible(false);
				keypad.removeListener(this);
				modalPane.remove(keypad);
				keypad = null;
			}
			selectedRow = 0;
		}
		
		/**
		 * The keypad OK button was clicked, update the specific gravity table 
		 * item with number the operator entered.
		 */
		@Override
		public void keyOKButton_Clicked(IXCField field, double value) {
			// The keypad value is stored in thousandths, truncated by the cast, so 1.25 becomes
			// 1250. The refill reads the copy so that the new SG and the recomputed volumes show.
			device.setMatSG(selectedRow, (int)(value * 1000));
			disposeKeypad();
			fillTable(device);
		}

		@Override
		public void keyExitButton_Clicked() {			
			disposeKeypad();
		}

		

		@Override
		public void mouseExited(MouseEvent arg0) {
		}

		@Override
		public void mousePressed(MouseEvent arg0) {
		}

		@Override
		public void mouseEntered(MouseEvent arg0) {
		}

		/**
		 * The user is trying to edit the specific gravity of a material in the table.
		 * Popup a keypad editor to enter the specific gravity value.
		 */
		@Override
		public void mouseClicked(MouseEvent e) {
			if(  e.getButton() == MouseEvent.BUTTON1) {
				int col = columnAtPoint(e.getPoint());
				int row = rowAtPoint(e.getPoint());
				
				// Only the SG column of a material row opens the keypad; the last row holds the
				// take-off totals.
				if( (row >= 0 && row < getRowCount()-1) && col == 1) {
					selectedRow = rowToMat[row];
					keypad = new KeypadDisplayPanel(null, getValueAt(row, 0).toString(), 9, 3);
					keypad.setFormat(0, 100000000);
					// The keypad sits just right of the table. If it would run past the parent's
					// bottom edge, it is raised to end 40 pixels above that edge.
					int x = MaterialSGEditor.this.getX() + getWidth();
					int y = MaterialSGEditor.this.getY();
					if( y + keypad.getHeight() > MaterialSGEditor.this.getParent().getHeight()) {							
						y = MaterialSGEditor.this.getParent().getHeight()-keypad.getHeight() - 40;
					}
					keypad.setLocation( x + 10, y);
					keypad.addListener(this);
					keypad.validate();
					modalPane.add(keypad);
					modalPane.setVisible(true);
				}
			}
			
		}

		

		@Override
		public void mouseReleased(MouseEvent arg0) {
		}
	}


	/**
	 * Resolves the display text for a key through G2Client.getText.
	 */
	private static String getMsg(String key) {
		return G2Client.getText((short) 44, key);
	}
}
