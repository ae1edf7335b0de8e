/*
 * Swing panel that exports the cycle-by-cycle records of one blender, over a chosen date and time
 * window, to a comma-separated text file. The constructor lays out absolutely positioned controls
 * and fills the blender list from the data server. Mouse releases go through mouseReleased: the
 * date labels open hidden DatePanel calendars, Browse fills the read-only path field, and Start
 * Report checks the window, the blender and the destination. It then walks that blender's table
 * from the start time, GET_NEXT first and NEXT after, writing one line of labelled, padded fields
 * per record, while the status label shows progress and the outcome.
 */
package dac.servers.screens;

import dac.awt.DacFileFilter;
import dac.awt.DatePanel;
import dac.awt.MessageBox;
import dac.awt.TimeControl;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.CycleByCycle;
import dac.data.DatabaseMethod;
import dac.data.GenericData;
import dac.remote.RemoteClientId;
import dac.remote.SessionId;
import dac.servers.DataServer;
import dac.servers.MlanDac;
import dac.util.Util;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

/**
 * Allow the system to generate export file based on date/time and they same
 * format as Cycle by Cycle window
 * 
 */
public class	CBCDebug
	extends		JPanel
	implements	ItemListener,
				MouseListener
{
	private static final long		serialVersionUID = -1421274569176191102L;
	/** Seperator for CSV file	 			*/
	private static final char		COMMA = ',';	
	/**
	 * Doubled inside a quoted CSV field to escape a literal quote character.
	 */
	private static final char		QUOTE = '"';	
	/**
	 * Milliseconds per minute, used to add a TimeControl value, taken as minutes, to a DatePanel
	 * timestamp.
	 */
	private static final long		ONE_MINUTE = 60000;
	
	private JButton					startButton;
	private JButton					browseButton;
	private JComboBox<String>		blenderChoice;
	private JFrame					parentFrame;
	private JLabel					statusLabel;
	private JLabel					startDateField;
	private JLabel					stopDateField;
	private JTextField				selectedFile;
	private DatePanel				startDatePanel;
	private DatePanel				stopDatePanel;
	private TimeControl				startTimeField;
	private TimeControl				stopTimeField;

	/**
	 * Create debug window and set layout, add listeners 
	 * @param frame	Frame owning the dialogs of this panel
	 */
	public	CBCDebug(JFrame frame)
	{
		// Because there is no layout manager, every child gets explicit setBounds values below,
		// and the panel size is fixed at 800x600.
		super(null);	// if null used it is considered absolute positioning.
		parentFrame = frame;
		startButton = new JButton("Start Report");
		browseButton = new JButton("Browse ...");
		
		JLabel			startDateLabel = new JLabel("Start Date ");
		JLabel			stopDateLabel = new JLabel("Stop Date  ");
		startDateField = new JLabel("", JLabel.CENTER);
		startDateField.setBorder(new EtchedBorder(EtchedBorder.RAISED));
		stopDateField = new JLabel("", JLabel.CENTER);
		stopDateField.setBorder(new EtchedBorder(EtchedBorder.RAISED));
		String[]		names = {"January", "February", "March", "April", "May",
			"June", "July", "August", "September", "October", "November", "December",
			"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"}; 
		startDatePanel = new DatePanel(names);
		stopDatePanel = new DatePanel(names);
		startDateField.setText(startDatePanel.formatDate(2));
		stopDateField.setText(stopDatePanel.formatDate(2));
		startTimeField = new TimeControl();
		stopTimeField = new TimeControl();
		
		JLabel blenderLabel = new JLabel("Blender ID :");
		blenderChoice = new JComboBox<String>();
		// Index 0 is a prompt entry, and startButton_Clicked rejects it as a selection.
		blenderChoice.addItem("Select a blender...");

		JLabel fileLabel = new JLabel("Select Destination Name:");
		statusLabel = new JLabel("Idle");
		
		selectedFile = new JTextField("");
		selectedFile.setEditable(false);
		
		startDateLabel.setBounds(40,80,130,25);
		stopDateLabel.setBounds(40,120,130,25);
		startDateField.setBounds(170,80,85,25);
		stopDateField.setBounds(170,120,85,25);
		startTimeField.setBounds(285,76,220,33);
		stopTimeField.setBounds(285,116,220,33);
		// The calendars start hidden at these bounds, and mouseReleased moves each one under its
		// date label when it is opened.
		startDatePanel.setBounds(0,80,280,230);
		stopDatePanel.setBounds(0,120,280,230);
		blenderLabel.setBounds(40,180,130,25);
		blenderChoice.setBounds(170,180,200,33);
		fileLabel.setBounds(40,317,435,33);
		selectedFile.setBounds(40,350,450,33);
		browseButton.setBounds(500,350,120,33);
		statusLabel.setBounds(40,390,400,33);
		startButton.setBounds(500,450,120,33);

		add(startDatePanel);
		add(stopDatePanel);	
		add(startDateLabel);
		add(startDateField);
		add(startTimeField);
		add(stopDateLabel);
		add(stopDateField);
		add(stopTimeField);
		add(blenderLabel);
		add(blenderChoice);
		add(fileLabel);
		add(selectedFile);
		add(browseButton);
		add(statusLabel);
		add(startButton);
		
		setSize(800, 600);

		// Fills the combo box before the item listener is attached, so adding items does not reset
		// the status or path fields.
		loadBlenderList();
		
		startDatePanel.setVisible(false);
		stopDatePanel.setVisible(false);
		
		// Add listeners
		blenderChoice.addItemListener(this);
		startButton.addMouseListener(this);
		browseButton.addMouseListener(this);
		startDateField.addMouseListener(this);
		stopDateField.addMouseListener(this);
		startDatePanel.addMouseListener(this);
		stopDatePanel.addMouseListener(this);
	}
	
	/**
	 * Allow someone to select a file for output
	 */
	private void	browseButton_Clicked()
	{
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle("Select file to save Cycle by Cycle information");
		fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
		fileChooser.addChoosableFileFilter(new DacFileFilter("csv"));
		if (fileChooser.showSaveDialog(parentFrame) == JFileChooser.APPROVE_OPTION)
		{
			File file = fileChooser.getSelectedFile();
			selectedFile.setText(file.getAbsolutePath());
		}
	}
	
	/**
	 * Load a list of blenders into blender choice add it to panel
	 */
	private void	loadBlenderList()
	{
		// With no data server or server client the method returns early, leaving only the prompt
		// entry, so no export can start.
		DataServer		dataServer = MlanDac.getDataServer();
		RemoteClientId	serverClient = MlanDac.get().getServerClient();
		BlenderKey		key = new BlenderKey();
		BlenderData		data = new BlenderData();
		
		if (dataServer == null || serverClient == null)
			return;
		// The session is opened once for the whole table scan and is closed after the NEXT loop
		// ends.
		SessionId	session = dataServer.openSession(serverClient, 0);
		int	error = dataServer.processRequest(session, 0,
				DatabaseMethod.FIRST, key, data, false);
		// FIRST and then NEXT walk every blender record until a nonzero error code. Only blenders
		// with a nonzero cycle log day are listed, so a blender with day 0 cannot be exported.
		while (error == 0)
		{
			if (data.getCycleLogDay() != 0)
			{
				blenderChoice.addItem("" + key.getId());
			}
			error = dataServer.processRequest(session, 0,
					DatabaseMethod.NEXT, key, data, false);
		}
		dataServer.closeSession(session);
	}
	
	/**
	 * Start a debug of the blender
	 */
	private void	startButton_Clicked()
	{
		long					startTime = startDatePanel.getTimeInMillis();
		long					stopTime = stopDatePanel.getTimeInMillis();

		// The time control value is treated as minutes past the picked date. For example, 90 adds
		// 90 * 60000 = 5,400,000 ms.
		startTime += startTimeField.getTime() * ONE_MINUTE;
		stopTime += stopTimeField.getTime() * ONE_MINUTE;
		
		// Equal start and stop times pass this check but export nothing, because the loop requires
		// key time < stopTime.
		if (startTime > stopTime)
		{
			showMessage("Attention", "Start Date must come before stop date.", "OK");
			return;
		}
		
		if (blenderChoice.getSelectedIndex() == 0)
		{
			showMessage("Attention", "Please select one blender to debug.", "OK");
			return;
		}
		
		// Safe to parse because index 0 was rejected above, and every other entry is an id that
		// loadBlenderList added as "" + id.
		short					blenderId = Short.parseShort(blenderChoice.getItemAt(blenderChoice.getSelectedIndex()).trim());
		String					destFilePath = selectedFile.getText().trim();
		File					destFile;
		
		// Both an empty field and the literal text "null" count as no destination chosen.
		if (destFilePath.equals("") || destFilePath.equals("null"))
		{
			showMessage("Warning", "Choose a destination file.", "OK");
			return;
		}
		else
		destFile = new File(destFilePath);
		
		if (destFile.exists())
		{
			int					answer = showMessage("Warning",
					"Overwrite file " + destFilePath, "OK", "Cancel");
			
			// A return value of 2 leaves the existing file untouched.
			if (answer == 2)
				return;
		}
		
		if (destFile.exists() && !destFile.canWrite())
		{
			showMessage("Attention", "Cannot append to file " + destFilePath, "OK");
			return;
		}
		
		// cycle by cycle tables are numbered per blender
		int						cbcType = 124 + blenderId - 1;
		
		try
		{
			DataServer				dataServer = MlanDac.getDataServer();
			RemoteClientId			serverClient = MlanDac.get().getServerClient();
			SimpleDateFormat		df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS"); 

			CycleByCycle			key = new CycleByCycle();
			GenericData				data = new GenericData();

			// Subtracting one millisecond lets a record stamped exactly at startTime qualify when
			// GET_NEXT seeks past the key.
			key.setTime(startTime - 1);	// position cursor at correct spot
			int						error = dataServer.processRequest(serverClient, cbcType,
					DatabaseMethod.GET_NEXT, key, data, false);
			// The writer is only opened after this check, so when no record follows startTime an
			// existing destination file is not truncated.
			if (error != 0)
			{
				statusLabel.setText("No records in database. Debug cancelled");
				return;
			}
			
			// Opened with append false, so a confirmed existing file is overwritten from the
			// start.
			BufferedWriter			destStream = new BufferedWriter(new FileWriter(destFile, false));
			int						recordCount = 0;
			try
			{

			// The window is half-open, including startTime and excluding stopTime. The loop also
			// ends on the first nonzero error from NEXT.
			while (error == 0 && key.getTime() < stopTime)
			{
				destStream.append(df.format(new Date(key.getTime()))).append(COMMA);
				destStream.append(" Id:").append(Util.pad(String.valueOf(blenderId), 3)).append(COMMA);
				destStream.append(" Cycle:").append(Util.pad(String.valueOf(key.getCycles()), 6)).append(COMMA);
				destStream.append(" Mat Code:");
				// Each record carries 12 material slots, indices 0 to 11, and every group below
				// writes all 12, so column counts stay fixed per line.
				for (int index = 0; index < 12; ++index)
					destStream.append(key.getMatCode(index)).append(COMMA);
				destStream.append(" Mat Type:");
				for (int index = 0; index < 12; ++index)
				{
					// Each label is nine characters wide, and unknown types get nine spaces, so
					// the Mat Type columns stay aligned.
					switch (key.getMatType(index))
					{
						case REGRIND:
							destStream.append("Regrind  ");
							break;
						case NATURAL:
							destStream.append("Natural  ");
							break;
						case COLOR:
							destStream.append("Color    ");
							break;
						case ADDITIVE:
							destStream.append("Additive ");
							break;
						default:
							destStream.append("         ");
							break;
					}
					destStream.append(COMMA);
				}
				destStream.append(" Mat Setting:");
				for (int index = 0; index < 12; ++index)
					destStream.append(Util.pad(String.valueOf(key.getMatSetting(index)), 5)).append(COMMA);
				destStream.append(" Mat Total:");
				for (int index = 0; index < 12; ++index)
					destStream.append(Util.pad(String.valueOf(key.getTotal(index)), 11)).append(COMMA);
				// Tags 1, 3, 2, 4 (stored at index tag - 1) are written in that order, so the work
				// order column comes before the operator column. csvParseString keeps a tag
				// containing a comma as one field.
				destStream.append(" RecipeTag:")
					.append(Util.pad(csvParseString(key.getTagValue(0).trim()), 20)).append(COMMA);
				destStream.append(" WorkOrderTag:")
					.append(Util.pad(csvParseString(key.getTagValue(2).trim()), 20)).append(COMMA);
				destStream.append(" OperatorTag:")
					.append(Util.pad(csvParseString(key.getTagValue(1).trim()), 20)).append(COMMA);
				destStream.append(" LineRecipeTag:")
					.append(Util.pad(csvParseString(key.getTagValue(3).trim()), 20)).append(COMMA);
				destStream.append(" Mat Cycle Time:").append(String.valueOf(key.getCycleTime()));
				destStream.newLine();
				++recordCount;
				// Updated once per record written, so the label shows a running count during the
				// export.
				statusLabel.setText("Export Reocrd : " + recordCount);
				// read next record
				error = dataServer.processRequest(serverClient, cbcType,
						DatabaseMethod.NEXT, key, data, false);
			}
			}
			finally
			{
				destStream.close();	// closing shall flush the output
			}
			// Reached when GET_NEXT found a record, but it was already at or past stopTime.
			if (recordCount == 0)
				statusLabel.setText("No record was found during given time period");
			else
				statusLabel.setText("Export completed successfully.");
		}
		catch (IOException x)
		{
			// Catches failures from opening, writing or closing the file. The finally block above
			// has already closed the writer, and only the status label reports the error.
			statusLabel.setText("Error writing to file");
		}
	}
	
	/**
	 * See if we need to add quotes in a CSV file
	 * @param string	Value to write
	 * @return	The value, quoted when it contains a separator
	 */
	private static String	csvParseString(String string)
	{
		// Strings without a comma are returned unchanged, even if they contain quotes. For
		// example, a,b becomes "a,b" and say "hi", ok becomes "say ""hi"", ok".
		int		length = string.length();
		
		for (int index = 0; index < length; ++index)
		{
			if (string.charAt(index) == COMMA)
			{
				StringBuilder	result = new StringBuilder();
				
				result.append(QUOTE);
				for (int x = 0; x < string.length(); ++x)
				{
					if (string.charAt(x) == QUOTE)
						result.append(QUOTE).append(QUOTE);
					else
						result.append(string.charAt(x));
				}
				result.append(QUOTE);
				
				return result.toString();
			}
		}
		
		return string;
	}
	
	/**
	 * Display a dialog box
	 * @param type	Title of dialog
	 * @param message	Message to display
	 * @param options	Variable lenght list of option strings to display
	 * @return	Value associated with option selected
	 */
	private int	showMessage(String type, Object message, String ...options)
	{
		// Passes the option labels straight through, and the returned value is whatever
		// MessageBox.answer gives for the chosen button.
		MessageBox	mb = new MessageBox(parentFrame, type, message, options);
		
		return mb.answer();
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
	 */
	@Override
	public void	itemStateChanged(ItemEvent event)
	{
		// Any change of blender clears the destination path and resets the status, so each export
		// needs a new destination to be chosen.
		statusLabel.setText("Idle");
		selectedFile.setText("");
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseEntered(MouseEvent event)
	{
		// Not used
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseExited(MouseEvent event)
	{
		// Not used
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	@Override
	public void mousePressed(MouseEvent event)
	{
		// Not used
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseClicked(MouseEvent event)
	{
		// Not used
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseReleased(MouseEvent event)
	{
		// All button, label and calendar clicks are dispatched here by comparing the event source
		// with each field, since mouseClicked is left empty.
		Component		component = event.getComponent();
		
		if (component == browseButton)
			browseButton_Clicked();
		else if (component == startButton)
			startButton_Clicked();
		else if (component == startDateField)
		{
			if (!startDatePanel.isVisible())
			{
				// Places the calendar directly below the clicked label, reusing the label's x and
				// bottom edge.
				startDatePanel.setLocation(component.getX(), component.getY() + component.getHeight());
				startDatePanel.setVisible(true);
			}
		}
		else if (component == stopDateField)
		{
			if (!stopDatePanel.isVisible())
			{
				stopDatePanel.setLocation(component.getX(), component.getY() + component.getHeight());
				stopDatePanel.setVisible(true);
			}
		}
		else if (component == startDatePanel)
		{
			// The label is only refreshed once the calendar is no longer visible, which copies the
			// picked date back into the field.
			if (!startDatePanel.isVisible())
				startDateField.setText(startDatePanel.formatDate(2));
		}
		else if (component == stopDatePanel)
		{
			if (!stopDatePanel.isVisible())
				stopDateField.setText(stopDatePanel.formatDate(2));
		}
	}
}
