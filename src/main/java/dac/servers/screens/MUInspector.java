package dac.servers.screens;

import dac.awt.DatePanel;
import dac.awt.TimeControl;
import dac.data.DatabaseMethod;
import dac.data.MaterialUsageData;
import dac.data.MaterialUsageKey;
import dac.remote.RemoteClientId;
import dac.servers.DataServer;
import dac.servers.MlanDac;
import dac.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Material usage data inspector
 * allows user to chose a time period with
 * various id. It will export it to a file
 * 
 */
public class		MUInspector
	extends			JPanel
	implements		ItemListener,
					MouseListener
{
	private static final long serialVersionUID = 3006589378028132109L;
	
	/** Start date from drop down menu to pick data first medium */
	private JLabel			startField;
	/** Stop date from drop down menu to pick data second medium */
	private JLabel			stopField;
	/** File directory (path to the file where data will be exported) */
	private JLabel			fileDir;
	/** start date panel selector */
	private DatePanel		startDatePanel;
	/** stop date panel selector */
	private DatePanel		stopDatePanel;
	/** start time panel for date */
	private TimeControl		startTime;
	/** stop time panel for date */
	private TimeControl		stopTime;
	/** drop down selector for units */
	private JComboBox<String>		unitBox;
	/** Button to export material usage */
	private JButton			saveButton;
	/** Browse button to select file directory */
	private JButton			browseButton;
	/** Selected weight unit */
	private int				wtUnit;

	/**
	 * Layout initialization for material usage data inspector
	 */
	public	MUInspector()
	{
		super(null);	// if null used it is absolute positioning.
		// labels
		JLabel startLabel = new JLabel("Start Date");
		JLabel stopLabel = new JLabel("Stop Date");
		startField = new JLabel("",SwingConstants.CENTER);
		stopField = new JLabel("",SwingConstants.CENTER);
		JLabel unitLabel = new JLabel("Weight Units");
		JLabel fileLabel = new JLabel("Choose file destination");
		// Holds the export path. While it is empty, saveButton_Clicked does nothing.
		fileDir = new JLabel("");

		//Unit box with weight option
		unitBox = new JComboBox<String>();
		// Index 0 is a prompt. itemStateChanged turns the index into the wtUnit code that format
		// reads.
		unitBox.addItem("Select unit");
		unitBox.addItem("grms");
		unitBox.addItem("kgs");
		unitBox.addItem("ozs");
		unitBox.addItem("lbs");

		String []names = {"January", "February", "March", "April", "May", "June", "July", "August",
				"September", "October", "November", "December", "Sun", "Mon", "Tue", "Wed", "Thu",
				"Fri", "Sat"};

		startDatePanel = new DatePanel(names); //set start date using panel
		stopDatePanel = new DatePanel(names); //set stop date using panel

		saveButton = new JButton("Save");
		browseButton = new JButton("Browse...");

		startTime = new TimeControl();
		stopTime = new TimeControl();

		startLabel.setBounds(10,40,130,30);
		startField.setBounds(150,40,150,30);
		startTime.setBounds(320,40,250,50);

		stopLabel.setBounds(10,100,130,30);
		stopField.setBounds(150,100,150, 30);
		stopTime.setBounds(320,100,250,50);

		unitLabel.setBounds(10,260,130,30);
		unitBox.setBounds(150,260,100,30);

		fileLabel.setBounds(10,350,130,30);
		fileDir.setBounds(150,350,200,30);
		browseButton.setBounds(380,350,150,30);

		saveButton.setBounds(380,400,150,30);

		startField.setBackground(Color.WHITE);
		stopField.setBackground(Color.WHITE);
		fileDir.setBackground(Color.WHITE);

		// The date panels are added first so that, in a null layout, an opened calendar paints
		// over the fields beneath it.
		add(startDatePanel);
		add(stopDatePanel);
		add(startLabel);
		add(startField);
		add(startTime);
		add(stopLabel);
		add(stopField);
		add(stopTime);
		add(unitLabel);
		add(unitBox);
		add(fileLabel);
		add(fileDir);
		add(browseButton);
		add(saveButton);

		startField.setOpaque(true);
		stopField.setOpaque(true);
		fileDir.setOpaque(true);
		startField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		stopField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		fileDir.setBorder(BorderFactory.createLineBorder(Color.BLACK));

		// Non-opaque, so the panel does not fill its whole bounds with background when shown.
		startDatePanel.setOpaque(false);
		stopDatePanel.setOpaque(false);
		startDatePanel.setVisible(false);
		stopDatePanel.setVisible(false);

		startField.addMouseListener(this);
		stopField.addMouseListener(this);

		saveButton.addMouseListener(this);
		browseButton.addMouseListener(this);
		startDatePanel.addMouseListener(this);
		stopDatePanel.addMouseListener(this);
		unitBox.addItemListener(this);
	}

	/**
	 * Allow someone to chose a file where data will save.
	 */
	private void browseButton_Clicked()
	{
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle("Select file destination");
		fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
					
		// The chosen path is not checked here. saveButton_Clicked refuses any path that already
		// exists.
		if (fileChooser.showSaveDialog(getParent()) == JFileChooser.APPROVE_OPTION) 
		{
			fileDir.setText(fileChooser.getSelectedFile().toString());
		}
	}
	
	/** Format the materialusage usage data string record for writing out data porperly
	 * The datadetails will be written in the order as they appear in the parameter.
	 * @param startStamp  - start time stamp
	 * @param stopStamp - stop time stamp
	 * @param id - id of the blender
	 * @param matCode - material code
	 * @param tagType - type of tag
	 * @param usage - material usage
	 * @param tagV - taz value
	 * @return string
	 */
	private String format(long startStamp, long stopStamp, short id, 
			String matCode, short tagType, long usage, String tagV)
	{
		// Builds one fixed-width row of 32, 32, 4, 22 and 15 characters, then usage and tag value
		// padded to 20 each, 145 characters in all.
		String result = "";
		double fixedusage = 0;
		//set the date format
		DateFormat 		dfx = new SimpleDateFormat("MMM dd yyyy HH:mm:ss:SS a");

		//print time stamps		
		String formatStart = Util.pad(dfx.format(new Date(startStamp)), 32);
		String formatStop = Util.pad(dfx.format(new Date(stopStamp)), 32);
		//append time stamps
		result += formatStart + formatStop;

		String formatId = Util.pad("" + id, 4);
		result += formatId;

		String formatMatCode = Util.pad(matCode, 22);
		result += formatMatCode;

		//tag type 
		String typeName = "";
		// Tag types 1 to 5 get a name. Any other type leaves the column blank.
		switch(tagType) 
		{
			case 1 : typeName = "Recipe"; break;
			case 2 : typeName = "Operator"; break;
			case 3 : typeName = "WorkOrder"; break;
			case 4 : typeName = "LineRecipe"; break;
			case 5 : typeName = "Line"; break;
		}
		String formatType = Util.pad(typeName, 15);
		result += formatType;

		//weight
		String wt = "";
		// wtUnit codes are 3 grams, 1 kilograms, 2 ounces and 0 pounds. For a usage of 10000, code
		// 1 gives 1.00kgs, code 3 gives 1,000.00grs, code 2 gives 35.27ozs and code 0 gives
		// 2.20lbs.
		switch(wtUnit)
		{
			case 2: fixedusage = usage * 0.0035273961; wt = "ozs"; break;
			case 3: fixedusage = usage * 0.1; wt = "grs"; break;
			case 1: fixedusage = usage * 0.0001; wt = "kgs"; break;
			case 0: fixedusage = usage * 0.00022046226; wt = "lbs"; break;
		}
		
		// Locale.ENGLISH fixes a point for decimals and commas for grouping whatever the host
		// locale is. Exactly two decimals are always shown.
		NumberFormat fm = NumberFormat.getInstance(Locale.ENGLISH);
		fm.setMinimumFractionDigits(2);
		fm.setMaximumFractionDigits(2);
		
		String formatW =  fm.format(fixedusage) + wt;
		formatW = Util.pad(formatW, 20, ' ', false);
		result += formatW;

		//tag value
		String formatTag = tagV.trim();
		formatTag = Util.pad(formatTag, 20, ' ', false);
		result += formatTag;
		
		return result;
	}
	
	/** Methods called when save button is clicked. record the material usage 
	 * from data server and save it to the file
	 * 
	 */
	private void 	saveButton_Clicked()
	{
		// if the path is not defined then dont save
		String path = fileDir.getText();
		// Each of these checks ends the export silently: no path, an existing file, no data server
		// or client, or a stop before the start.
		if (path == null || path.length() == 0)
			return;

		// If file exists under the directory then don't save
		File f = new File(path);
		// An existing file is never overwritten.
		if (f.exists())
			return;
		
		DataServer			dataServer = MlanDac.getDataServer();
		RemoteClientId		serverClient = MlanDac.get().getServerClient();
		if (dataServer == null || serverClient == null)
			return;
		
		try
		{
			// check if stop time is more then start time
			long				startStamp;
			long				stopStamp;
			
			// Times are the picked day plus the time control in minutes. An equal start and stop
			// passes the check but selects no rows.
			startStamp = startDatePanel.getTimeInMillis();
			startStamp += startTime.getTime() * 60000;
			stopStamp = stopDatePanel.getTimeInMillis();
			stopStamp += stopTime.getTime() * 60000;
			
			if (stopStamp < startStamp)
				return;
			
			// create keys and data objects
			MaterialUsageKey		key = new MaterialUsageKey();
			MaterialUsageData		data = new MaterialUsageData();
			
			// Create a stringbuilder which will save the whole db conent as one string.
			StringBuilder sb = new StringBuilder();
			// The header uses the same widths as format, so the column titles sit over the row
			// fields.
			String s = Util.pad("StartTime", 32) + Util.pad("StopTime", 32) + Util.pad("id", 4) + 
			Util.pad("Material Code", 22) + Util.pad("Type", 15) + Util.pad("Usage",20, ' ', false) + 
			Util.pad("TagValue", 20, ' ', false) + "\r\n";

			sb.append(s);
			
			long				recordStart;
			long				recordStop = 0;
			
			// get data, in order to do this do processreqeust and data will be saved in keys and data
			key.setStartTime(startStamp - 1);
			// Seeking from startStamp - 1 lets a record starting exactly at startStamp be returned
			// first.
			int					error = dataServer.processRequest(serverClient,
					5, DatabaseMethod.GET_NEXT, key, data, false);
			
			// When no record is found, recordStart only gets a value; the nonzero error already
			// keeps the loop from running.
			if (error == 0)
			{
				recordStart = key.getStartTime();
				recordStop = data.getStopTime();
			}
			else
				recordStart = startStamp;
			
			// write to the new file
			BufferedWriter		output;
			// The file is created before the loop, so a range with no records still produces a
			// file holding only the header.
			output = new BufferedWriter(new FileWriter(path));
			try
			{
				// Rows are kept while the record start lies in [startStamp, stopStamp). The first
				// record outside that range, or a nonzero code, ends the read.
				while (error == 0 && (recordStart >= startStamp)
						&& (recordStart < stopStamp))
				{
					s = format(recordStart, recordStop, key.getId(), key.getMatCode(), key.getTagType(), 
							data.getMatUsage(), data.getTagValue()) + "\r\n";

					sb.append(s);
					
					error = dataServer.processRequest(serverClient,
							5, DatabaseMethod.GET_NEXT, key, data, false);
					
					// Start and stop are refreshed only on success. A failed request ends the loop, so
					// the old values are never written again.
					if (error == 0)
					{
						recordStart = key.getStartTime();
						recordStop = data.getStopTime();
					}
				}
				// write the data to file
				output.write(sb.toString());
			}
			finally
			{
				output.close();
			}
		}
		catch (IOException ex)
		{
			// export errors are ignored
		}
	}

	/** Unit box will have some options to select from.
	 * 
	 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
	 */
	@Override
	public void	itemStateChanged(ItemEvent event)
	{
		if (event.getItemSelectable() == unitBox)
		{
			int	selectedIndex = unitBox.getSelectedIndex();

			// Maps list index to wtUnit: 1 grms to 3, 2 kgs to 1, 3 ozs to 2, and 0 or 4 lbs to 0.
			// The field starts at 0, so pounds also applies before any selection.
			if (selectedIndex < 1)
				wtUnit = 0;
			else if (selectedIndex == 1)
				wtUnit = 3;
			else
				if (selectedIndex == 2)
				wtUnit = 1;
			else
				if (selectedIndex == 3)
				wtUnit = 2;
			else 
				wtUnit = 0;
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
	 */
	@Override
	public void	mouseEntered(MouseEvent event)
	{
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
	 */
	@Override
	public void	mouseExited(MouseEvent event)
	{
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	@Override
	public void	mousePressed(MouseEvent event)
	{
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	@Override
	public void	mouseClicked(MouseEvent event)
	{
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	@Override
	public void	mouseReleased(MouseEvent event)
	{
		// Clicks are handled on release. A date label opens its calendar just below itself, and
		// only when that calendar is not already open.
		Component sender = event.getComponent();
		if (sender == browseButton)
			browseButton_Clicked();
		else
			if (sender == saveButton)
			saveButton_Clicked();
		else
			if (sender == startField)
		{
			if (!startDatePanel.isVisible())
			{
				startDatePanel.setLocation(sender.getX(), sender.getY()
								+ sender.getHeight());
				startDatePanel.setVisible(true);
			}
		}
		else
			if (sender == stopField)	
		{
			if (!stopDatePanel.isVisible())
			{
				stopDatePanel.setLocation(sender.getX(), sender.getY()
							+ sender.getHeight());
				stopDatePanel.setVisible(true);
			}
		}
		if (sender == startDatePanel)
		{
			// The label takes the picked date only when the release arrives after the panel is
			// hidden.
			if (!startDatePanel.isVisible())
			{
				startField.setText(startDatePanel.formatDate(2));
				startDatePanel.setVisible(false);
			}
		}
		else
			if (sender == stopDatePanel)
		{
			if (!stopDatePanel.isVisible())
			{
				stopField.setText(stopDatePanel.formatDate(2));
				stopDatePanel.setVisible(false);
			}
		}
	}
}
