/*
 * Shows a small Swing window that starts and stops a StandAloneComServer on a background thread.
 * Start reads the COM name, port and baud rate, joins them into one "com:port:baud" string, builds
 * the server and runs it on its own thread, then locks the inputs; failures show a message from
 * wordArray in the status label. Stop and closing the window both go through shutdown, which asks
 * the server to stop, waits for its thread to end, then unlocks the inputs.
 */
package dac;

import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import dac.servers.StandAloneComServer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * A client application for server control.
 */
public class SatelliteComServer implements ActionListener {
	/**
	 * Start and stop are always in opposite enabled states, toggled by actionPerformed on success
	 * and by shutdown.
	 */
	private JButton start, stop;
	private JTextField com, port;
	private JComboBox<String> baudRate;
	/**
	 * Set together on a successful start and cleared together in shutdown; while no thread is
	 * alive, shutdown does nothing.
	 */
	private StandAloneComServer comserver;
	private Thread comServerThread;
	private JLabel status;
	private String[] wordArray;

	/**
	 * Satellite Communication Server
	 */
	private SatelliteComServer(String[] wordArray) {
		JFrame client;
		JLabel comName, portName, baudRateName;
		// wordArray needs at least 11 non-null entries: indices 0-4 are read here, 5-6 in shutdown
		// and 7-10 in actionPerformed.
		client = new JFrame(wordArray[0].trim());
		// Each entry is trimmed into a private copy, so a null entry throws NullPointerException
		// here.
		this.wordArray = new String[wordArray.length];
		for (int i = 0; i < wordArray.length; i++)
			this.wordArray[i] = wordArray[i].trim();
		start = new JButton(this.wordArray[1]);
		stop = new JButton(this.wordArray[2]);
		stop.setEnabled(false);
		com = new JTextField();
		port = new JTextField();
		comName = new JLabel(this.wordArray[3], SwingConstants.RIGHT);
		portName = new JLabel(this.wordArray[4], SwingConstants.RIGHT);
		status = new JLabel();
		baudRateName = new JLabel("Baud Rate", SwingConstants.RIGHT);
		baudRate = new JComboBox<String>();
		// Items must be integer strings, since actionPerformed passes the selection to
		// Integer.parseInt.
		baudRate.addItem("1200");
		baudRate.addItem("2400");
		start.setBounds(20, 15, 150, 33);
		stop.setBounds(180, 15, 150, 33);
		comName.setBounds(20, 60, 150, 33);
		com.setBounds(180, 60, 150, 33);
		portName.setBounds(20, 100, 150, 33);
		port.setBounds(180, 100, 150, 33);
		baudRateName.setBounds(20, 140, 150, 33);
		baudRate.setBounds(180, 140, 150, 33);
		status.setBounds(20, 180, 300, 33);
		// With a null layout, the setBounds positions above place each component.
		JPanel jp = new JPanel(null);
		jp.add(start);
		jp.add(stop);
		jp.add(comName);
		jp.add(com);
		jp.add(portName);
		jp.add(port);
		jp.add(baudRateName);
		jp.add(baudRate);
		jp.add(status);
		client.setContentPane(jp);
		start.setActionCommand("start");
		start.addActionListener(this);
		stop.setActionCommand("stop");
		stop.addActionListener(this);
		client.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				shutdown();
				System.exit(0);
			}
		});
		// Closing is routed only through the listener, so the server thread is stopped before
		// System.exit runs.
		client.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		client.setSize(360, 250);
		client.setVisible(true);
	}

	/**
	 * Main method
	 */
	public static void main(String[] argv) {
		// Default English labels; each index must match where it is read.
		String[] wordArray = new String[11];
		wordArray[0] = "Satellite ComServer";
		wordArray[1] = "Start";
		wordArray[2] = "Stop";
		wordArray[3] = "COM Port";
		wordArray[4] = "Port";
		wordArray[5] = "Shutting Down";
		wordArray[6] = "Stopped";
		wordArray[7] = "Error: No Such Port";
		wordArray[8] = "Error: Port In Use";
		wordArray[9] = "Error: COM operation error";
		wordArray[10] = "Error: I/O problem";
		if (argv.length > 0) {
			for (int i = 0; i < argv.length; i++) {
				if (argv[i].trim().equalsIgnoreCase("-le")) {
					if (i + 1 < argv.length
							&& (argv[i + 1].trim().equalsIgnoreCase("English")
									|| argv[i + 1].trim().equalsIgnoreCase("Danish")
									|| argv[i + 1].trim().equalsIgnoreCase("Dutch")
									|| argv[i + 1].trim().equalsIgnoreCase("Finnish")
									|| argv[i + 1].trim().equalsIgnoreCase("French")
									|| argv[i + 1].trim().equalsIgnoreCase("German")
									|| argv[i + 1].trim().equalsIgnoreCase("Italian")
									|| argv[i + 1].trim().equalsIgnoreCase("Portuguese")
									|| argv[i + 1].trim().equalsIgnoreCase("Spanish")
									|| argv[i + 1].trim().equalsIgnoreCase("Polish")
									|| argv[i + 1].trim().equalsIgnoreCase("Swedish")
									|| argv[i + 1].trim().equalsIgnoreCase("Turkish")
									|| argv[i + 1].trim().equalsIgnoreCase("Czech"))) {
						break;
					}
				}
			}
		}
		new SatelliteComServer(wordArray);
	}

	/**
	 * Shutdowns the Comms server
	 */
	private void shutdown() {
		if (comServerThread != null && comServerThread.isAlive()) {
			status.setText(wordArray[5] + "...");
			comserver.shutdown();
			try {
				// Blocks until the server thread ends; if interrupted, the fields below are
				// cleared anyway.
				comServerThread.join();
			} catch (InterruptedException ie) {
				// Do Nothing
			}
			// Clearing both lets a later start build a fresh server and makes a repeated shutdown
			// a no-op.
			comServerThread = null;
			comserver = null;
			start.setEnabled(true);
			stop.setEnabled(false);
			com.setEnabled(true);
			port.setEnabled(true);
			baudRate.setEnabled(true);
			status.setText(wordArray[6]);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void actionPerformed(ActionEvent evt) {
		if ("start".equals(evt.getActionCommand())) {
			// If either field is blank after trimming, nothing happens and no message is shown.
			if (!com.getText().trim().equals("") && !port.getText().trim().equals("")) {
				try {
					status.setText("");
					// For example, "COM3", "5000" and "1200" give "COM3:5000:1200". If the
					// constructor throws, no thread starts and the controls stay enabled.
					comserver = new StandAloneComServer(com.getText().trim() + ":" + port.getText().trim() + ":"
							+ Integer.parseInt((String) baudRate.getSelectedItem()));
					comServerThread = new Thread(comserver);
					comServerThread.start();
					start.setEnabled(false);
					stop.setEnabled(true);
					com.setEnabled(false);
					port.setEnabled(false);
					baudRate.setEnabled(false);
					status.setText(com.getText().trim() + ":" + port.getText().trim());
				} catch (SerialPortInvalidPortException np) {
					status.setText(wordArray[7]);
				} catch (StandAloneComServer.PortOpenException po) {
					// The exception's inUse flag chooses between the in-use and general COM error
					// messages.
					status.setText(po.inUse ? wordArray[8] : wordArray[9]);
				} catch (IOException io) {
					status.setText(wordArray[10]);
				} catch (Exception e) {
					// Other failures only print a stack trace, leaving the status label empty from
					// the earlier reset.
					e.printStackTrace();
				}
			}
		} else if ("stop".equals(evt.getActionCommand())) {
			shutdown();
		}
	}
}
