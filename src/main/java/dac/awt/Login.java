/*
 * A modal login dialog with every component placed by hand. Clicking Login, or pressing Enter,
 * copies the password and the trimmed username into fields and hides the dialog. Because the
 * dialog is modal, the caller's setVisible(true) returns only then, and the caller reads the
 * values with getUsername and getPassword. If the window is closed instead, those getters still
 * return the previous values. The two keyboard buttons try to start the Windows on-screen
 * keyboard.
 */
package dac.awt;

import dac.G2Prefs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * This class provides a JDialog to accept usernames and passwords.
 * 
 */

public class Login
       extends JDialog
       implements ActionListener
{
   private static final long serialVersionUID = -3256486930163513747L;
 
   private JButton   loginButton;
   private JLabel    passwordLabel;
   private JLabel    usernameLabel;
   private SizedPasswordField  passwordField;
   private SizedTextField     usernameField;
   
   /**
    * Both values stay empty until a login happens, unless setUsername has pre-filled the username.
    */
   private String password = "";
   private String username = "";
   
   private static final String LOGIN = "login";
   private static final String OSK = "osk";
            
   /**
    * Constructor - initialize the interface
    */
   
   public Login(JFrame frame)
   {
      // Passing true makes the dialog modal, so setVisible(true) blocks the caller until userlogin
      // hides the dialog.
      super(frame, true);
      this.setTitle("Login");
      // With a null layout, each component shows only at the bounds set below; a component added
      // without bounds has zero size and is not seen.
      this.getContentPane().setLayout(null);
      
      this.loginButton = new JButton("Login");
      this.loginButton.setActionCommand(LOGIN);
      this.loginButton.addActionListener(this);
      
      // Makes Enter in either field act as a click on Login.
      this.getRootPane().setDefaultButton(this.loginButton);
      
      ImageIcon kbImage = new ImageIcon(this.getClass().getResource("/icons/keyboard.png"));
      JButton passwordOskButton = new JButton(kbImage);
      // Both keyboard buttons share the OSK command, so actionPerformed treats them the same
      // whichever field they sit beside.
      passwordOskButton.setActionCommand(OSK);      
      JButton usernameOskButton = new JButton(kbImage);
      usernameOskButton.setActionCommand(OSK);      
      
      // An alignment of 0 is SwingConstants.CENTER.
      this.usernameLabel = new JLabel("User Name",0);
      this.passwordLabel = new JLabel("Password",0);
      this.passwordField = new SizedPasswordField(20);
      this.usernameField = new SizedTextField(20);

      // The content reaches x = 390 + 33 = 423 and y = 141 + 33 = 174, which this fixed size holds
      // with room left for the window frame.
      this.setSize(453, 234);
      
      this.passwordField.setEchoChar('*');
      
      this.loginButton.setFont(G2Prefs.BUTTON_FONT);
      this.passwordLabel.setFont(G2Prefs.LABEL_FONT);
      this.usernameLabel.setFont(G2Prefs.LABEL_FONT);
      this.passwordField.setFont(G2Prefs.FIELD_FONT);
      this.usernameField.setFont(G2Prefs.FIELD_FONT);
      
      this.usernameLabel.setBounds(   10,34,230,33);
      this.usernameField.setBounds(240,34,150,33);

      this.passwordLabel.setBounds(    20, 83, 200, 33);
      this.passwordField.setBounds(   240, 83, 150, 33);

      this.loginButton.setBounds(110,141,200,33);
      
      usernameOskButton.setBounds(390,34,33,33);
      passwordOskButton.setBounds(390,83,33,33);

      this.getContentPane().add(this.usernameField);
      this.getContentPane().add(this.passwordField);
      this.getContentPane().add(this.loginButton);
      this.getContentPane().add(this.passwordLabel);
      this.getContentPane().add(this.usernameLabel);
      this.getContentPane().add( passwordOskButton );
      this.getContentPane().add( usernameOskButton );
      
      this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      
      passwordOskButton.addActionListener( this );
      usernameOskButton.addActionListener( this );
   }
   
   public String getPassword()
   {
      return this.password;
   }
   
   public String getUsername()
   {
      return this.username;
   }
   
   /**
    * Sets both the stored value and the field, so getUsername returns this name even if the user
    * closes the dialog without logging in.
    */
   public void setUsername(String username){
      this.username = username;
      this.usernameField.setText(username);
   }
   
   public void setUsernameDisabled(){
      this.usernameField.setEnabled(false);
   }
   
   private void userlogin()
   {
      // getPassword returns a char array, which is copied into a String here. Unlike the username,
      // the password is not trimmed.
      this.password = new String(this.passwordField.getPassword());
      this.username = this.usernameField.getText().trim();
      
      // Hiding rather than disposing releases the blocked caller and leaves the dialog ready to be
      // shown again.
      this.setVisible(false);
   }
   
   public void setPasswordLabel(String label)
   {
      this.passwordLabel.setText(label);
   }
   
   public void setUserIdLabel(String label)
   {
      this.usernameLabel.setText(label);
   }
   
   public void setButtonLabel(String label)
   {
      this.loginButton.setText(label);
   }
   
   @Override
   public void actionPerformed(ActionEvent ae)
   {
     if ( OSK.equals( ae.getActionCommand() ) ){
        // Checks the os.name system property; systems other than Windows get only a message.
        if (System.getProperty("os.name").contains("Windows")){
           try {
            // Starts the program through cmd /C. If it fails to start, the stack trace is printed
            // and the dialog stays open.
            Runtime.getRuntime().exec("cmd.exe /C osk.exe");
           } catch (IOException e) {
            e.printStackTrace();
           }
        } else {
           JOptionPane.showMessageDialog(null,
                                         "There is no supported on screen keyboard for your Operating System");
        }
        
      }else if ( LOGIN.equals( ae.getActionCommand() ) ){
         userlogin(); 
      }

   }
}
