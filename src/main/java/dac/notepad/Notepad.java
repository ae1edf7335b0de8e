/*
 * Opens a read-only window showing the text of the file named on the command line, decoded with
 * the platform default charset; if reading fails, the window shows the error text instead. Closing
 * the window ends the JVM.
 */
package dac.notepad;

import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Plain text viewer window for one file (the server log, started by
 * G2Server "Display server log" in a child JVM).
 */
public class Notepad extends JFrame {

	private static final long serialVersionUID = 3386105846411021470L;

	public Notepad(File file) {
		super(file.getName());
		JTextArea text = new JTextArea();
		text.setEditable(false);
		text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		try {
			text.setText(new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset()));
		} catch (IOException e) {
			text.setText("Cannot read " + file.getAbsolutePath() + ": " + e.getMessage());
		}
		// A caret at the end scrolls the view to the last lines of the file.
		text.setCaretPosition(text.getDocument().getLength());
		getContentPane().add(new JScrollPane(text));
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setSize(800, 600);
		setLocationRelativeTo(null);
	}

	public static void main(String[] args) {
		// Without a path, the program exits with status 1 before any window is built.
		if (args.length < 1) {
			System.err.println("usage: dac.notepad.Notepad <file>");
			System.exit(1);
		}
		// The frame is built and shown on the event dispatch thread.
		SwingUtilities.invokeLater(() -> new Notepad(new File(args[0])).setVisible(true));
	}
}
