/*
 * Internal frame where a user types a certificate number and registers it with the remote server.
 * Clicking register sends the trimmed text to registerCertificate and maps the result to a status
 * line or a notice dialog, while clear empties the field and the status. The frame listens for
 * client database actions and recolours its background and labels when setup record 2000001 or
 * 2000021 is updated. Until setRemoteServer supplies a server, a registration attempt ends in the
 * failure notice, because the exception is caught and the result stays 1.
 */
package dac.screens;

import dac.G2Prefs;
import dac.data.DatabaseAction;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class CertificateScreen extends JInternalFrame implements Screen,
		MouseListener {

	private static final long serialVersionUID = -6197228896481615410L;
	
	/**
	 * Stays null until setRemoteServer receives a connection with a non-null server.
	 */
	private RemoteServer remoteServer;
	private JButton registerButton;
	private JButton clearScreenButton;
    private JLabel statusLabel;
	private JTextField certificate;
	
	CertificateScreen(String title) {
		super(title, true, true, true, true);
		
		final Container container = getContentPane();
        // With a null layout, every component is placed by the setBounds calls below.
        container.setLayout(null);
        setBackground(new Color(120, 168, 168));
        
		registerButton = new JButton(getMsg("REGISTER CERTIFICATE"));
		clearScreenButton = new JButton(getMsg("CLEAR"));
		certificate = new JTextField();
		final JLabel certificateNoLabel = new JLabel(getMsg("Certificate #"));
		statusLabel = new JLabel();

		setSize(625, 600);

		certificateNoLabel.setFont(G2Prefs.LABEL_FONT);
        statusLabel.setFont(G2Prefs.LABEL_FONT);
        registerButton.setFont(G2Prefs.BUTTON_FONT);
        clearScreenButton.setFont(G2Prefs.BUTTON_FONT);
        
		// Fetches colours for setup ids 2000001 and 2000021, paired with the SetupData constants
		// in the second array. c[0] is the background and c[1] the foreground.
		final Color[] c = G2Client.get().getColors(
				new int[]{2000001, 
						2000021},
				new int[]{SetupData.CERTIFICATE_BG, 
						SetupData.CERTIFICATE_FG});
		getContentPane().setBackground(c[0]);
        getContentPane().setForeground(c[1]);
        certificate.setBackground(G2Prefs.FIELD_BG);
		
        certificateNoLabel.setBounds(10, 100, 160, 33);
        certificate.setBounds(170, 100, 420, 33);
        registerButton.setBounds(170, 153, 210, 33);
        clearScreenButton.setBounds(390, 153, 200, 33);
        statusLabel.setBounds(10, 300, 579, 33);
        
        certificateNoLabel.setForeground(c[1]);
        statusLabel.setForeground(c[1]);
        
		container.add(certificateNoLabel);
		container.add(certificate);
		container.add(registerButton);
		container.add(clearScreenButton);
		container.add(statusLabel);
		
		certificate.addMouseListener(this);
		registerButton.addMouseListener(this);
		clearScreenButton.addMouseListener(this);
		
		// Registers this frame so that databaseActionPerformed below sees setup changes.
		G2Client.get().addDatabaseListener(this);

	}

	private void registerButton_Clicked() {
		String msg = getMsg("Unkown error while registering certificate.");
		if (certificate.getText().trim().equals("")) {
			G2Client.showMessage(getMsg("Notice"), 
					getMsg("Enter certificate number"), 
						getMsg("Okay"));
			return;
		}
		// Starts at 1 so that a thrown exception leads to the "Failed to register" notice.
		int result = 1;
		try {
			result = remoteServer.registerCertificate(certificate.getText()
					.trim());
		} catch (Exception e) {
			System.err.println("(CertificateScreen:registerButton_Clicked)");
			e.printStackTrace();
		}
		// A result of 0 only updates the status line. 1 or 2 means failure, 3 means already
		// registered and 4 means an invalid serial, and any other value keeps the unknown-error
		// text.
		switch (result) {
		case 0:
			statusLabel.setText(getMsg("Certificate registered successfully."));
			return;
		case 1:
		case 2:
			msg = getMsg("Failed to register certificate.");
			break;
		case 3:
			msg = getMsg("This certificate has already been registered");
			break;
		case 4:
			msg = getMsg("Invalid serial number.");
			break;
		}
		G2Client.showMessage(getMsg("Notice"), msg, getMsg("Okay"));
	}

	private void clearScreenButton_Clicked() {
		certificate.setText("");
		statusLabel.setText("");
	}
    
    @Override
	public void databaseActionPerformed(DatabaseAction action) {
		// Only updates to the setup database, 10001, matter here, which makes the casts to setup
		// types below valid.
		if (action.getDatabaseCode() != 10001
				|| !action.getMethod().isUpdate()) {
			return;
		}
		final SetupKey key = (SetupKey) action.getKey();
		final SetupData data = (SetupData) action.getData();
		if (key.getId() == 2000001) {
			// The stored int is used as a packed RGB value.
			getContentPane().setBackground(new Color(data.getInt()));
		} else if (key.getId() == 2000021) {
			final Color fg = new Color(data.getInt());
			getContentPane().setForeground(fg);
			// Only JLabels take the new foreground, so the text field and the buttons keep their
			// colours.
			for (Component comp : getContentPane().getComponents()) {
				if (comp instanceof JLabel) {
					comp.setForeground(fg);
				}
			}
		}
	}

	public void setRemoteServer(ServerConnection serverConnection) {
    	// A connection without a server leaves any earlier server in place.
    	if (serverConnection.server == null) {
    		return;
    	}
    	remoteServer = serverConnection.server;
    }

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	/**
	 * Register reacts to mouseClicked while clear reacts to mouseReleased. Events from the text
	 * field match neither button.
	 */
	public void mouseClicked(MouseEvent e) {
		if (e.getComponent() == registerButton) {
			registerButton_Clicked();
		}
	}

	public void mouseReleased(MouseEvent e) {
		if (e.getComponent() == clearScreenButton) {
			clearScreenButton_Clicked();
		} 
	}
    
	/**
	 * All texts of this screen come from language text group 2.
	 */
	private static String getMsg(final String component) {
		return G2Client.getText((short) 2, component);
	}
}
