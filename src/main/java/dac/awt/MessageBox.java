package dac.awt;

import dac.G2Prefs;
import dac.util.Util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * This class creates a text-based message box with buttons whose labels are
 * specified by the caller.
 * 
 */

public class MessageBox extends JDialog implements ActionListener {

   private static final long serialVersionUID = -7378916913986160326L;

   public static final int BUTTON_ONE   = 1;
   public static final int BUTTON_TWO   = 2;
   public static final int BUTTON_THREE = 3;
   
   /**
    * This holds the 1-based number of the button clicked. answer() resets it to -1, so a box
    * closed without a click reports -1.
    */
   private int buttonClicked = 0;
   
   /**
    * Create a modal message box to display alert messages for the user
    * @param frame is the owner frame for this modal dialog
    * @param title is the dialog box title
    * @param message is the text to display
    * @param buttonLabels to enable - first button is the default button
    */
   
   public MessageBox(JFrame frame, String title, Object message,String... buttonLabels)
   {
    // This form uses the minimum text size of 60 columns by 4 rows, makes the first button the
    // default, and is modal.
    this(frame, title, message, buttonLabels, 0, 0, BUTTON_ONE, true);
   }
   
   /**
    * Create a modal message box to display alert messages for the user
    * @param frame is the owner frame for this modal dialog
    * @param title is the dialog box title
    * @param message is the text to display
    * @param buttonLabels is a String[] containing labels of buttons to enable -
    * first button is the default button
    * @param columns is the number of text columns to use
    * @param rows is the number of text rows to use
    */

   public MessageBox(JFrame frame, String title, Object message,
                     String[] buttonLabels,
                     int columns, int rows)
   {
      this(frame, title, message, buttonLabels, columns, rows, BUTTON_ONE, true);
   }
   
   /**
    * Create a modal message box to display alert messages for the user
    * @param frame is the owner frame for this modal dialog
    * @param title is the dialog box title
    * @param message is the text to display
    * @param buttonLabels is a String[] containing labels of buttons to enable
    * @param defaultButton is set to the ordinal of the default button
    */

   public MessageBox(JFrame frame, String title, Object message,
                     String[] buttonLabels,
                     int defaultButton)
   {
      this(frame, title, message, buttonLabels, 0, 0, defaultButton, true);
   }
    
   /**
    * Create a modal message box to display alert messages for the user
    * @param frame is the owner frame for this modal dialog
    * @param title is the dialog box title
    * @param message is the text to display
    * @param buttonLabels is a String[] containing labels of buttons to enable
    * @param columns is the number of text columns to use
    * @param rows is the number of text rows to use
    * @param defaultButton is set to the ordinal of the default button
    */

   public MessageBox(JFrame frame, String title, Object message,
                     String[] buttonLabels,
                     int columns, int rows,
                     int defaultButton)
   {
      this(frame, title, message, buttonLabels, columns, rows, defaultButton, true);
   }
    
   /**
    * Create a message box to display alert messages for the user
    * @param frame is the owner frame for this dialog
    * @param title is the dialog box title
    * @param message is the text to display
    * @param buttonLabels is a String[] containing labels of buttons to enable
    * @param modal is true if this dialog box is to be modal
    */

   public MessageBox(JFrame frame, String title, Object message,
                     String[] buttonLabels,
                     boolean modal)
   {
      this(frame, title, message, buttonLabels, 0, 0, BUTTON_ONE, modal);
   }
    
   /**
    * Create a modal or non-modal message box to display alert messages for the
    * user
    * @param frame is the owner frame for this dialog
    * @param title is the dialog box title
    * @param message is the text to display
    * @param buttonLabels is a String[] containing labels of buttons to enable
    * @param columns are the number of text area columns to use
    * @param rows is the number of text area rows to use
    * @param defaultButton is set to the ordinal of the default button
    * @param modal is true if this dialog box is to be modal
    */

   public MessageBox(JFrame frame, String title, Object message,
                     String[] buttonLabels,
                     int columns, int rows,
                     int defaultButton,
                     boolean modal)
   {
      super(frame, title, modal);
      this.initBox(message, buttonLabels, columns, rows, defaultButton);
   }
   
   /**
    * Return the number of the button pressed by the user to close the dialog
    * box.  Buttons are numbered from left to right with the leftmost button
    * being numbered one; -1 is returned if no button was pressed.  For a modal
    * box this method blocks the caller until the user has responded.
    * @return the button number clicked by the user
    */
   
   public int answer()
   {
      int buttonNumber = -1;

      // The value is reset before showing, so closing the window without a click gives -1.
      this.buttonClicked = -1;
      
      // For a modal box this blocks until a button hides the dialog. A non-modal box returns at
      // once, so answer() gives -1 and disposes the box straight away.
      this.setVisible(true);
      
      // Blocks until a button is clicked when the box is modal.
      
      buttonNumber = this.buttonClicked;
      
      // Each box answers once, and it is disposed after the result is read.
      this.dispose();
      return buttonNumber; 
   }
   
   private void initBox(Object message,
                        String[] buttonLabels,
                        int columns, int rows,
                        int defaultButton) {
       Util.applyG2Icon(this);
       // Columns below 60 and rows below 4 are raised to those minimums, so passing 0 means the
       // minimum size.
       if (columns<60) columns=60;
       if (rows<4)     rows=4;
       
      // The message is shown through toString, so any object works, but it must not be null.
      JTextArea textArea = new JTextArea(message.toString(), rows, columns);
      
      textArea.setEditable(false);
      textArea.setFont(G2Prefs.MESSAGEBOX_FONT);
      textArea.setMargin(new Insets(10,10,10,10));
      textArea.setTabSize(4);
      
      JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 10), true);

      for (int i = 0; i < buttonLabels.length; i++)
      {
         JButton button = new JButton(buttonLabels[i]);
         
         button.setFont(G2Prefs.BUTTON_FONT);
         // The action command carries the 1-based button number, counted from the left, which
         // actionPerformed parses back.
         button.setActionCommand(String.valueOf(i+1));
         
         button.addActionListener(this);
         
         panel.add(button);
         
         // A defaultButton outside 1 to the number of labels leaves the box with no default
         // button.
         if ((i+1) == defaultButton)
         {
            this.getRootPane().setDefaultButton(button);
         }
      }
      
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      
      // The box is centred on its owner only when the owner is showing. Otherwise it is centred on
      // the screen for a 650x350 box; on a 1920x1080 screen that puts the top-left corner at
      // 635,365.
      if ( ( this.getOwner() != null ) && ( this.getOwner().isShowing() ) ){
         this.setLocationRelativeTo( this.getOwner() );
      }else{
         // @TODO: this windows size is hard-coded.
         this.setLocation((screenSize.width - 650)/2, (screenSize.height - 350)/2);
      }
      
      this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      
      this.getContentPane().setLayout(new BorderLayout());
      // The buttons sit along the bottom, and the scrolling text fills the rest.
      this.getContentPane().add("South",panel);
      this.getContentPane().add("Center",new JScrollPane(textArea));
      
      this.pack();
      
      // The minimum size is pinned to the packed size, so the dialog cannot be shrunk below its
      // text area and buttons.
      this.setMinimumSize(this.getPreferredSize());
   }
   
   @Override
   public void actionPerformed(ActionEvent ae)
   {
      try
      {
         // Only the numeric commands set in initBox are expected here. A command that does not
         // parse is ignored and keeps the previous value.
         this.buttonClicked = Integer.parseInt(ae.getActionCommand());
      }
      catch (NumberFormatException ignore)
      {
      }
      
      // Hiding the dialog ends the modal wait in answer().
      this.setVisible(false);
   }
}
