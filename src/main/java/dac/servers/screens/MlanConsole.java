/*
 * Shows transmitted, received and error messages as colored lines in a read-only text pane, and
 * can copy them to a debug file. The public logOutput, logInput and logError methods add a
 * timestamp or format bytes as hex, then pass the text to log. log writes to the file under the
 * object's lock and hands the pane update to the event dispatch thread. A combo box picks one id
 * for isLogEnabled to filter by. The Log button turns the file on and off, and closing the window
 * closes any open file.
 */
package dac.servers.screens;

import dac.servers.G2Server;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;

public class MlanConsole {
  /**
   * Non-null only while file logging is on; the button handlers, the window listener and log all
   * read or change it under the MlanConsole lock.
   */
  private PrintWriter logFile = null;
  /**
   * SimpleDateFormat is not thread-safe, so getTimestamp locks on it.
   */
  private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
  /** Auto scroll checkbox */
  private JCheckBox autoscroll;
  /** Used to display log messages */
  private JTextPane logArea;
  
  public MlanConsole() {
    
    JFrame frame = new JFrame("MLAN Console"); 

    // Index 0 is the prompt, and indexes 1 to 254 hold ids 1 to 254, so each index equals its id.
    final JComboBox blenders = new JComboBox ();
    blenders.addItem("Select a blender");
    // use all MlanIDs
    for (int i=1; i < 255; i++)
      blenders.addItem(i);

    logArea = new JTextPane();
    logArea.setEditable(false);
    logArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    final JButton logButton = new JButton("Log");
    logButton.setActionCommand("log");
    autoscroll = new JCheckBox("Auto Scroll", true);
    
    JPanel northPanel = new JPanel();
    northPanel.add(new JPanel());
    northPanel.add(blenders);
    northPanel.add(new JPanel());
    northPanel.add(logButton);
    northPanel.add(new JPanel());
    northPanel.add(autoscroll);
    
    JPanel content = new JPanel(new BorderLayout());
    content.add(northPanel, BorderLayout.NORTH);
    content.add(new JScrollPane(logArea), BorderLayout.CENTER);
    
    frame.setContentPane(content);
    
    blenders.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        int index =  blenders.getSelectedIndex();
        if (index == 0)
          mlanId = 0;
        // Picking 7 sets mlanId to 7, and the prompt sets 0. Index -1 (nothing selected) leaves
        // mlanId unchanged. Any change of choice clears the pane.
        if (index >  0)
          mlanId = (Integer) blenders.getItemAt(index);
        logArea.setText(null);
      }
    });
    
    logButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if ("log".equals(e.getActionCommand())) {
          try {
            File f = new File(G2Server.getLogDir(),"MlanServerDebug.txt");
            // Autoflush makes each println reach the file at once; opening the file replaces any
            // earlier contents.
            PrintWriter pw = new PrintWriter(new FileWriter(f),true);
            synchronized (MlanConsole.this) {
              logFile = pw;
            }
          }
          catch (IOException e1) {
            // On failure the button keeps its Log state and no file is held.
            return;
          }
          logButton.setText("Stop Logging");
          logButton.setActionCommand("nolog");
        }
        else if ("nolog".equals(e.getActionCommand())) {
          synchronized (MlanConsole.this) {
            logFile.close();
            logFile = null;
          }
          logButton.setText("Log");
          logButton.setActionCommand("log");
        }
      }
    });
    
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frame.addWindowListener(new WindowAdapter() {
      // Called after DISPOSE_ON_CLOSE disposes the frame, so an open file is closed even if
      // logging was never stopped.
      public void windowClosed(WindowEvent e) {
        synchronized (MlanConsole.this) {
          if (null != logFile) {
            logFile.close();
            logFile = null;
          }
        }
      }
    });
    frame.setSize(700, 550);
    frame.setVisible(true);
  }
  
  /**
   * 0 means no filter; the field starts at 0, so every id passes until one is chosen.
   */
  private int mlanId;
  
  /**
   * Only answers the query; the log methods themselves do not filter.
   */
  public boolean isLogEnabled(int id)  { 
    if (mlanId == 0)
      return true;
    else
      return id == mlanId;
  }
  
  private final Color TX_COLOR = new Color(0,128,0); // dark green

  /**
   * For {0x0A, -1} the loop appends "0A FF " and the trailing blank is cut, giving "[0A FF]"; an
   * empty array skips the cut and gives "[]".
   */
  private String bytesToString (byte[] bytes) {
    StringBuilder buf = new StringBuilder(2+3*bytes.length);
    buf.append('[');
    for (byte b : bytes)
      buf.append(String.format("%02X ", b & 0xff));
    if (buf.length() > 1)
      buf.setLength(buf.length()-1); // remove trailing blank
    buf.append(']');
    return buf.toString();
  }
  
  private String getTimestamp() {
    synchronized (sdf) {
      return '[' + sdf.format(new Date()) + "]:";
    }
  }
  
  private void log(final Color color, final String prefix, final String msg) {
    synchronized (this) {
      if (null != logFile) {
        logFile.print(prefix);
        logFile.println(msg);
      }
    }
    // Swing documents must be changed on the dispatch thread; the file write above has already run
    // on the caller's thread.
    if (EventQueue.isDispatchThread())
      updateLogArea(color, prefix, msg);
    else
      EventQueue.invokeLater(new Runnable() {
        public void run() {
          updateLogArea(color, prefix, msg);
        }
      });
  }

  // update the logArea
  private void updateLogArea(Color color, String prefix, String msg) {
    Document doc = logArea.getDocument();
    try {
      // The pane's input attributes are reused: black for the prefix, then the given color for the
      // message.
      MutableAttributeSet bindings = logArea.getInputAttributes();
      StyleConstants.setForeground(bindings, Color.BLACK);
      doc.insertString(doc.getLength(), prefix, bindings);
      
      // change color for the message
      StyleConstants.setForeground(bindings, color);
      doc.insertString(doc.getLength(), msg+'\n', bindings);
    }
    catch (BadLocationException ble) {}

    // to limit the amount of text
    if (doc.getLength() > 1000000) {
      try {
        while (doc.getLength() > 900000) { // 100k at a time
          Element elem = doc.getDefaultRootElement().getElement(0);
          doc.remove(elem.getStartOffset(), elem.getEndOffset());
        }
      }
      catch (BadLocationException ble) {}
    }
    // Moving the caret to the end keeps the newest line in view.
    if (autoscroll.isSelected())
      logArea.setCaretPosition(doc.getLength());
  }
  
  private void logOutput (String prefix, String msg) {
    log(TX_COLOR, prefix, msg);
  }
  
  public void logOutput (String msg) {
    logOutput(getTimestamp(), msg);
  }
  
  /**
   * Byte variants pass an empty prefix, so these lines carry no timestamp.
   */
  public void logOutput (byte[] bytes) {
    logOutput("", "[TX] - "+bytesToString(bytes));
  }

  private void logInput (String prefix, String msg) {
    log(Color.BLUE, prefix, msg);
  }
  
  public void logInput (String msg) {
    logInput(getTimestamp(), msg);
  }
  
  public void logInput (byte[] bytes) {
    logInput("", "[RX] - "+bytesToString(bytes));
  }

  private void logError (String prefix, String msg) {
    log(Color.RED, prefix, msg);
  }
  
  public void logError (String msg) {
    logError(getTimestamp(), msg);
  }
}
