/*
 * A numeric keypad panel with digit buttons 0 to 9, a dot, CE and OK, placed by hand in a
 * phone-style grid. One shared handler finds which button was clicked by comparing references,
 * then passes the event to the single Listener given to the constructor. setButtonLabel changes
 * only the text of OK and CE; the handler matches buttons by reference, not by label, so new
 * labels do not change the routing.
 */
package dac.awt;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public class NewKeypad extends JPanel 
{
   private static final long serialVersionUID = -4303752080729149828L;

   private static final Color FG_COLOR = Color.BLACK;
   private static final Color BG_COLOR = Color.GRAY;

   private static final Font KEY_FONT = new Font("SansSerif", Font.BOLD, 12); 

   private JButton[] keyButton; 
   private JButton keyDotButton; 
   private JButton keyOKButton; 
   private JButton keyCEButton; 

   /**
    * Receives every click; a null listener here would only show up when a button is clicked.
    */
   private Listener listener;

   public NewKeypad(Listener listener){
      // A null layout means the setBounds calls below fully decide where each button appears.
      super(null);

      this.listener = listener;

      ActionListener keyHandler = new ActionListener(){
         @Override
         public void actionPerformed(ActionEvent ae)
         {
            Object source = ae.getSource();

            // The index is the digit itself, because keyButton[i] is created with the label i.
            for (int i=0; i<10; i++){
               if ( source == keyButton[i] ) {
                  NewKeypad.this.listener.keyDigitButton_Clicked(i);
                  return;
               }
            }

            if      ( source == keyDotButton ) NewKeypad.this.listener.keyDotButton_Clicked();
            else if ( source == keyCEButton  ) NewKeypad.this.listener.keyCEButton_Clicked();
            else if ( source == keyOKButton  ) NewKeypad.this.listener.keyOKButton_Clicked();
         }
      };

      // Create the digit buttons
      keyButton = new JButton[10];
      for (int i=0; i<10; i++){
         keyButton[i] = new JButton( String.valueOf(i) );
         keyButton[i].setFont(KEY_FONT);
         keyButton[i].setForeground(FG_COLOR);
         keyButton[i].addActionListener(keyHandler);
         add(keyButton[i]);
      }

      keyDotButton = new JButton(".");
      keyOKButton = new JButton("OK");
      keyCEButton = new JButton("CE");


      this.setBackground(BG_COLOR);

      // Forms a 3-by-4 grid of 50 x 40 cells starting at x = 28, y = 22, with 7 8 9 on the third
      // row and ". 0 CE" on the fourth. OK sits at y = 190, 8 pixels below the grid's bottom edge
      // at 142 + 40 = 182, and spans all three columns (150 wide).
      keyButton[1].setBounds(  28,  22,  50, 40);
      keyButton[2].setBounds(  78,  22,  50, 40);
      keyButton[3].setBounds( 128,  22,  50, 40);
      keyButton[4].setBounds(  28,  62,  50, 40);      
      keyButton[5].setBounds(  78,  62,  50, 40);
      keyButton[6].setBounds( 128,  62,  50, 40);
      keyButton[7].setBounds(  28, 102,  50, 40);
      keyButton[8].setBounds(  78, 102,  50, 40);
      keyButton[9].setBounds( 128, 102,  50, 40);
      keyDotButton.setBounds(  28, 142,  50, 40);
      keyButton[0].setBounds(  78, 142,  50, 40);
      keyCEButton.setBounds(  128, 142,  50, 40);
      keyOKButton.setBounds(   28, 190, 150, 40);

      // The height is 190 + 40 + 22 = 252, so the bottom margin equals the 22-pixel top margin;
      // the width is fixed at 320.
      this.setSize(320, keyOKButton.getY() + keyOKButton.getHeight() + keyButton[1].getY());

      keyDotButton.setFont(KEY_FONT);
      keyOKButton.setFont(KEY_FONT);      
      keyCEButton.setFont(KEY_FONT);      

      keyCEButton.setForeground(FG_COLOR);      
      keyOKButton.setForeground(FG_COLOR);      
      keyDotButton.setForeground(FG_COLOR);      

      this.add(keyDotButton);
      this.add(keyOKButton);
      this.add(keyCEButton);

      keyDotButton.addActionListener(keyHandler);
      keyOKButton.addActionListener(keyHandler);
      keyCEButton.addActionListener(keyHandler);
   }

   public void setButtonLabel(String OKButtonLabel, String CEButtonLabel){
      this.keyOKButton.setText(OKButtonLabel);
      this.keyCEButton.setText(CEButtonLabel);
   }

   /**
    * Implementations receive digits as ints from 0 to 9, and a separate call for each of dot, CE
    * and OK.
    */
   public static interface Listener {
    public void keyDigitButton_Clicked(int key);
    public void keyDotButton_Clicked();
    public void keyCEButton_Clicked();
    public void keyOKButton_Clicked();
   }
}
