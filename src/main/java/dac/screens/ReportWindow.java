/*
 * Shows a Reporter panel in its own top-level window, with buttons to page back and forward and
 * one to print or save the report. Three mutually exclusive checkboxes choose the print target:
 * printer, formatted file or non-formatted file. The paging buttons disable themselves when
 * clicked, and the reporter re-enables them through enableNextButton and enablePreviousButton as a
 * registered ReporterListener. saveToFile asks for a file, confirms overwrites and passes a writer
 * to reporter.exportReport. closeWindow and the windowClosed handler both unregister from the
 * reporter and call shutDown.
 */
package dac.screens;

import dac.G2Prefs;
import dac.awt.DacFileFilter;
import dac.awt.WindowCloseActionEvent;
import dac.awt.WindowCloseActionListener;
import dac.data.Data;
import dac.data.Key;
import dac.reports.Reporter;
import dac.reports.ReporterListener;
import dac.util.Util;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

public class ReportWindow<K extends Key, D extends Data> extends JFrame implements ActionListener,
	WindowCloseActionListener, ReporterListener {  
	private static final long serialVersionUID = -2808361328835544159L;
	
	/**
	 * Action commands that actionPerformed uses to route button clicks.
	 */
	private static final String ACTION_NEXT = "next";
	private static final String ACTION_PREV = "prev";
	private static final String ACTION_PRINT = "print";

	private JButton previousPageButton;
	private JButton nextPageButton;
	private JCheckBox printCheckbox;
	private JCheckBox nonFormatCheckbox;
	private Reporter<K,D> reporter;

	public ReportWindow(String title, Reporter<K,D> reporter) {
		super(title);
		Util.applyG2Icon(this);
		
		// At 72 units per inch, 612 / 72 = 8.5 and 792 / 72 = 11.
		setSize(612, 792); // default: 8.5 x 11 inches
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		this.reporter = reporter;

		nextPageButton = new JButton(getMsg("Next Page"));
		nextPageButton.setActionCommand(ACTION_NEXT);
		nextPageButton.addActionListener(this);

		previousPageButton = new JButton(getMsg("Previous Page"));
		previousPageButton.setActionCommand(ACTION_PREV);
		previousPageButton.addActionListener(this);

		JButton printButton = new JButton(getMsg("Print"));
		printButton.setActionCommand(ACTION_PRINT);
		printButton.addActionListener(this);

		getContentPane().setLayout(new GridBagLayout());

		// add report panel
		JScrollPane scrollPane = new JScrollPane(reporter, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
			      JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		printCheckbox = new JCheckBox(getMsg("Printer"));
		nonFormatCheckbox = new JCheckBox(getMsg("Non-Formatted File"));
		JCheckBox formatCheckbox = new JCheckBox(getMsg("Formatted File"));

		// set font
		nextPageButton.setFont(G2Prefs.BUTTON_FONT);
		previousPageButton.setFont(G2Prefs.BUTTON_FONT);
		printButton.setFont(G2Prefs.BUTTON_FONT);
		printCheckbox.setFont(G2Prefs.LABEL_FONT);
		nonFormatCheckbox.setFont(G2Prefs.LABEL_FONT);
		formatCheckbox.setFont(G2Prefs.LABEL_FONT);

		// Row 0 holds Previous at the left of column 0 and Next at the right of column 3. Row 1
		// holds the report, which takes all extra height. Row 2 holds the print button and the
		// three checkboxes.
		GridBagConstraints g = new GridBagConstraints();
		g.anchor = GridBagConstraints.NORTHWEST;
		g.gridx = 0;
		g.gridy = 0;
		g.weightx = 1;
		g.fill = GridBagConstraints.NONE;
		g.insets = new Insets(5, 5, 5, 5);
		getContentPane().add(previousPageButton, g);

		g.anchor = GridBagConstraints.NORTHEAST;
		g.gridx = 3;
		getContentPane().add(nextPageButton, g);

		g.insets = new Insets(0, 0, 0, 0);
		g.fill = GridBagConstraints.BOTH;
		g.gridx = 0;
		g.gridy = 1;
		g.weighty = 1;
		// REMAINDER makes the scroll pane span every column of row 1.
		g.gridwidth = GridBagConstraints.REMAINDER;
		getContentPane().add(scrollPane, g);

		g.anchor = GridBagConstraints.EAST;
		g.insets = new Insets(5, 5, 5, 0);
		g.gridx = 0;
		g.gridy = 2;
		g.fill = GridBagConstraints.NONE;
		g.weighty = 0.0;
		// gridwidth goes back to 1, or the print button would take the whole row.
		g.gridwidth = 1;
		getContentPane().add(printButton, g);

		g.gridx = 1;
		g.weightx = 0;
		getContentPane().add(printCheckbox, g);
		g.gridx = 2;
		getContentPane().add(formatCheckbox, g);
		g.gridx = 3;
		g.insets = new Insets(5, 5, 5, 5);
		g.weightx = 1;
		g.anchor = GridBagConstraints.WEST;
		getContentPane().add(nonFormatCheckbox, g);

		// set checkbox background
		printCheckbox.setBackground(getContentPane().getBackground());
		nonFormatCheckbox.setBackground(getContentPane().getBackground());
		formatCheckbox.setBackground(getContentPane().getBackground());

		// set button enable / disable based on reporter's state
		previousPageButton.setEnabled(false);
		nextPageButton.setEnabled(false);

		// The group makes the three checkboxes exclusive, with Printer selected by default.
		ButtonGroup bg = new ButtonGroup();
		bg.add(printCheckbox);
		bg.add(formatCheckbox);
		bg.add(nonFormatCheckbox);
		printCheckbox.setSelected(true);
		
		// State 1 enables only Next. State 4 and any other state leave both disabled until the
		// reporter calls an enable method.
		if(this.reporter.getState() == 1) {
			previousPageButton.setEnabled(false);
			nextPageButton.setEnabled(true);
		} else if(this.reporter.getState() == 4) {
			previousPageButton.setEnabled(false);
			nextPageButton.setEnabled(false);
		}

		// Registration lets the reporter call enableNextButton and enablePreviousButton.
		this.reporter.addReporterListener(this);
		// Closing with the window's X also stops the reporter's worker thread.
		addWindowListener(new WindowAdapter() {
			// With DISPOSE_ON_CLOSE, this runs once the frame is disposed, whether from the title
			// bar X or from closeWindow.
			public void windowClosed(WindowEvent e) {
				ReportWindow.this.reporter.removeReportLister(ReportWindow.this);
				ReportWindow.this.reporter.shutDown();
			}
		});
		setVisible(true);
	}

	/**
	*Disables the next buttons and drops a request to send the next batch of fields to the
	*print panel for display.
	 */
	private void nextPageButton_Clicked() { 
		// Stays disabled until the reporter calls enableNextButton, so clicks cannot stack up
		// requests.
		nextPageButton.setEnabled(false);
		reporter.nextPageButton_Clicked();
	}

	/**
	*Disables the previous buttons and drops a request to send the previous batch of fields
	*to the print panel for display.
	 */
	private void previousPageButton_Clicked() {
		// Re-enabled only through enablePreviousButton.
		previousPageButton.setEnabled(false);
		reporter.previousPageButton_Clicked();
	}

	/**
	*Gets called when the print button is pressed.
	 */
	private void printButton_Clicked() { 
		// A file is formatted only when neither Printer nor Non-Formatted is selected, which
		// leaves Formatted File.
		if (printCheckbox.isSelected()) {
			// send complete report to printer
			reporter.sendToPrinter(true);
		} else if (nonFormatCheckbox.isSelected()) {
			saveToFile(false);
		} else {
			saveToFile(true);
		}
	}

	private void saveToFile(boolean formatted) {
		// print to file
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle(getMsg("Select file to save report"));
		fc.setDialogType(JFileChooser.SAVE_DIALOG);
		// The chooser starts in the client's data directory.
		fc.setCurrentDirectory(new File(G2Client.getDataDir()));
		fc.addChoosableFileFilter(new DacFileFilter("txt"));

		int ret = fc.showSaveDialog(ReportWindow.this);

		if (ret != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File f = fc.getSelectedFile();

		// For an existing file, a result of 2 from the overwrite prompt cancels the save.
		if (f.exists()) {
			if (G2Client.showMessage(getMsg("Warning"), getMsg("Overwrite file") + " " + f, getMsg("Yes"), getMsg("No"))
			    == 2) {
				return;
			}
		}
		// Save
		BufferedWriter out = null;

		// If the file cannot be opened, a message is shown and the method returns before the wait
		// cursor is set.
		try {
			out = new BufferedWriter(new FileWriter(f));
		} catch (IOException e) {
			G2Client.showMessage(getMsg("Attention"), 
					getMsg("Couldn't write to file:") + " " + f, getMsg("OK"));
			return;
		}

		boolean result = false;
		try {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// A false result shows a failure message, but the writer is still closed on the next
			// line.
			result = reporter.exportReport(out, formatted);
			if (result == false) {
				G2Client.showMessage(getMsg("Attention"), 
						getMsg("Failed to generate report") + " " + f, getMsg("OK"));
			}
			out.close();
			
		} catch (IOException ioe) {
			ioe.printStackTrace();
			G2Client.showMessage(getMsg("Attention"), 
					getMsg("Couldn't write to file:") + " " + f, getMsg("OK"));
		} finally {
			// The default cursor is restored on every path after the writer was opened.
			setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Called by the reporter when a next page can be requested.
	 */
	public void enableNextButton() {
		nextPageButton.setEnabled(true);
	}

	public void enablePreviousButton() {
		previousPageButton.setEnabled(true);
	}
	
	/**
	 * Routes each click by action command; any other command is ignored.
	 */
	public void actionPerformed(ActionEvent event) {
		if (ACTION_NEXT.equals(event.getActionCommand())) nextPageButton_Clicked();
		else if (ACTION_PREV.equals(event.getActionCommand())) previousPageButton_Clicked();
		else if (ACTION_PRINT.equals(event.getActionCommand())) printButton_Clicked();
	}

	/**
	 * Unregisters and shuts down the reporter before hiding and disposing the frame.
	 */
	public void closeWindow(WindowCloseActionEvent e) {
		// window closed - shut down report
		reporter.removeReportLister(this);
		reporter.shutDown();
		// get rid of window
		setVisible(false);
		dispose();
	}
	
	/**
	 * Looks up display text in text group 16.
	 */
	private static String getMsg(String key) {
		return G2Client.getText((short) 16, key);
	}	
}
