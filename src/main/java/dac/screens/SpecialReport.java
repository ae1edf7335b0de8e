package dac.screens;

import com.peldalin.gg.client.DatePanelCreator;

import dac.G2Constants;
import dac.G2Prefs;
import dac.awt.DatePanel;
import dac.awt.NumberField;
import dac.awt.TimeControl;
import dac.awt.WindowCloseActionEvent;
import dac.awt.WindowCloseActionListener;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.MaterialUsageData;
import dac.data.MaterialUsageKey;
import dac.data.RecordSet;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.SpecialReportLineRecord;
import dac.remote.CachedReport;
import dac.remote.RemoteClientId;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import dac.reports.ReportMetrics;
import dac.reports.Reporter;
import dac.reports.SpecialReportLoader;
import dac.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ObjectInputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * SpecialReport screen
 * Loads the lines that ran within a number of days before a search date, lets the user pick
 * lines and work orders, and opens a special report for them over a start/stop date range.
 */
@SuppressWarnings("deprecation")
public class SpecialReport extends JInternalFrame implements Screen,ListSelectionListener,ItemListener,MouseListener{
	private static final long serialVersionUID = 3337764384061597529L;
	private RemoteServer remoteServer;
	private RemoteClientId clientId;
	private G2Client mlanClient;
	private int dateFormatIndex = 0, timeFormat = 0, wtUnit;
	private double multiplier;
	private JCheckBox percentCbox, timeCbox;
	private JList<String>lineList,workOrderList;
	private DefaultListModel<String>lineListModel,workOrderListModel;
	private JLabel startDateField, stopDateField,searchDateField;
	private List <WindowCloseActionListener> listeners = new Vector<>();
	private DatePanel startDate,stopDate,searchDate;
	private NumberField searchDayField ;
	private TimeControl startTimeField, stopTimeField;
	private String unitAb;
	private final ArrayList<SpecialReportLineRecord> lines = new ArrayList<>();	//array representing all lines which were loaded in the screen
	private final ArrayList<SpecialReportLineRecord> selectedLines = new ArrayList<>();	//array representing all lines selected, CAN RESELECT
	private static final int FOOT_HEIGHT = 30, MAX_RECORDS = 100;

	/**
	 * Constructor
	 */
	@SuppressWarnings("rawtypes")
	SpecialReport(ServerConnection sc, String title) {
		super(title,true,true,true,true);
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		getContentPane().setLayout(new BorderLayout());
		((JPanel) getGlassPane()).setLayout(null);
		
		remoteServer = sc.server;
		clientId = sc.clientId;
		mlanClient = G2Client.get();

		//DECLARATION OF THE PRIMARY COMPONENTS
		//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		JButton beginButton = new JButton(getMsg("Begin Report"));
		JButton clearButton = new JButton(getMsg("Clear Screen"));
		JButton loadButton = new JButton(getMsg("Load"));

		percentCbox = new JCheckBox(getMsg("Percentage break down"));
		timeCbox = new JCheckBox(getMsg("Show start/stop time"));

		startTimeField = new TimeControl();
		stopTimeField = new TimeControl();
		startTimeField.setPreferredSize(new Dimension(210,33));
		stopTimeField.setPreferredSize(new Dimension(210,33));

		//date formatting
		dateFormatIndex = G2Client.get().getDateFormat();
		timeFormat = G2Client.get().getTimeFormat();
		startTimeField.setTime(startTimeField.getTime(), timeFormat);
		stopTimeField.setTime(stopTimeField.getTime(), timeFormat);
		
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(today.getTimeInMillis()+G2Client.getServerTimeOffSet());
		
		//these lines make the proper datePanels for startDate and stopDate
		//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		searchDate = DatePanelCreator.getInstance(today);
		startDate = DatePanelCreator.getInstance(today);
		stopDate = DatePanelCreator.getInstance(today);

		JLabel startLabel = new JLabel(getMsg("Start Date"));
		JLabel stopLabel = new JLabel(getMsg("Stop Date"));
		startDateField = new JLabel(startDate.formatDate(dateFormatIndex), SwingConstants.CENTER);
		startDateField.setPreferredSize(new Dimension(100,33));

		stopDateField = new JLabel(stopDate.formatDate(dateFormatIndex), SwingConstants.CENTER);
		stopDateField.setPreferredSize(new Dimension(100,33));

		searchDateField = new JLabel(" "+ searchDate.formatDate(dateFormatIndex) +" ",SwingConstants.CENTER);
		searchDateField.setPreferredSize(new Dimension(100,33));
		
		JLabel lineForLabel = new JLabel(getMsg("Line for last"));
		JLabel daysPriorLabel = new JLabel(getMsg("days prior to"));
		JLabel lineLabel = new JLabel(getMsg("Line"));
		JLabel workOrderLabel = new JLabel(getMsg("Work Order"));
		searchDayField = new NumberField (3,0);
		searchDayField.setPreferredSize(new Dimension(50,FOOT_HEIGHT));
		
		//TWO lists representing which line/workorders to add for the SpecialReportLineRecord
		lineListModel = new DefaultListModel<>();
		lineList = new JList<>(lineListModel);
		lineList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		JScrollPane lineJS = new JScrollPane(lineList);
		lineJS.setPreferredSize(new Dimension(580,150));

		workOrderListModel = new DefaultListModel<>();
		workOrderList= new JList<>(workOrderListModel);
		workOrderList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		JScrollPane workOrderJS = new JScrollPane(workOrderList);
		workOrderJS.setPreferredSize(new Dimension(580,150));

		Color[] cl = G2Client.get().getColors(new int[] { 2000078, 2000079 },
				new int[] { SetupData.SPECIALREPORT_BG, SetupData.SPECIALREPORT_FG });

		getContentPane().setBackground(cl[0]);
		getContentPane().setForeground(cl[1]);
		searchDateField.setBackground(G2Prefs.FIELD_BG);
		startDateField.setBackground(G2Prefs.FIELD_BG);
		stopDateField.setBackground(G2Prefs.FIELD_BG);
		startTimeField.setBackground(getContentPane().getBackground());
		stopTimeField.setBackground(getContentPane().getBackground());
		percentCbox.setBackground(getContentPane().getBackground());
		timeCbox.setBackground(getContentPane().getBackground());

		JPanel p = new JPanel(new BorderLayout());
		JScrollPane jsp = new JScrollPane(p);
		p.setBackground(getContentPane().getBackground());
		p.setOpaque(true);
		jsp.setOpaque(false);
		p.setPreferredSize(new Dimension(600,560));
		getContentPane().add(jsp,BorderLayout.CENTER);

		//the settings for the GridBagConstraint for our GridBagLayout
		//will contain an area for ShowStartTime, StartDate, and StopDate on the first row
		//will contain an area for line/workOrder selection
		//will contain an area for our buttons on the last row
		//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.gridwidth  = 1; 
		gbc.gridheight = 1; 

		//FIRST ROW PANEL
		JPanel dateP = new JPanel(new GridBagLayout());
		dateP.setOpaque(false);
		gbc.insets = new Insets(10,10,5,5);
		dateP.add(startLabel,gbc);
		gbc.insets = new Insets(10,0,5,5);
		dateP.add(startDateField,gbc);
		gbc.insets = new Insets(10,0,5,5);
		dateP.add(startTimeField,gbc);
		gbc.insets = new Insets(10,10,5,5);
		gbc.weightx = 1;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		dateP.add(percentCbox,gbc);
		gbc.insets = new Insets(10,10,5,5);
		gbc.weightx = 0;
		gbc.gridwidth = 1;
		dateP.add(stopLabel,gbc);
		gbc.insets = new Insets(10,0,5,5);
		gbc.weightx = 0;
		gbc.weighty = 0;
		dateP.add(stopDateField,gbc);
		gbc.insets = new Insets(10,0,5,5);
		gbc.weightx = 0;
		gbc.weighty = 0;
		dateP.add(stopTimeField,gbc);
		gbc.insets = new Insets(10,10,5,5);
		gbc.weightx = 1;
		gbc.weighty = 0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		dateP.add(timeCbox,gbc);
		
		//SECOND ROW PANEL
		GridBagConstraints gbc2 = new GridBagConstraints();
		gbc2.anchor = GridBagConstraints.WEST;
		gbc2.fill = GridBagConstraints.NONE;
		gbc2.weightx = 1;
		gbc2.weighty = 0;
		gbc2.gridwidth  = 1; 
		gbc2.gridheight = 1; 
		
		JPanel dummyPanel = new JPanel(new GridBagLayout());
		dummyPanel.setBackground(Color.RED);
		dummyPanel.setOpaque(false);
		
		gbc2.insets = new Insets (10,10,5,2);
		gbc2.weightx = 0;
		dummyPanel.add(loadButton, gbc2);
		gbc2.insets = new Insets (10,1,5,5);
		gbc2.weightx = 0;
		dummyPanel.add(lineForLabel, gbc2);
		gbc2.fill = GridBagConstraints.BOTH;
		gbc2.insets = new Insets (10,1,5,5);
		gbc2.weightx = 1;
		dummyPanel.add(searchDayField, gbc2);
		gbc2.fill = GridBagConstraints.NONE;
		gbc2.insets = new Insets (10,1,5,5);
		gbc2.weightx = 0;
		dummyPanel.add(daysPriorLabel, gbc2);
		gbc2.fill = GridBagConstraints.BOTH;
		gbc2.insets = new Insets (10,1,5,100);
		gbc2.weightx = 0;
		gbc2.gridwidth = GridBagConstraints.REMAINDER;
		dummyPanel.add(searchDateField, gbc2);
		gbc2.fill = GridBagConstraints.BOTH;
		gbc2.insets = new Insets (10,10,5,5);
		gbc2.weightx = 0;
		gbc2.gridwidth = GridBagConstraints.REMAINDER;
		dummyPanel.add(lineLabel, gbc2);
		gbc2.insets = new Insets (0,10,5,10);
		gbc2.weightx = 1;
		gbc2.weighty = 1;
		gbc2.gridwidth = GridBagConstraints.REMAINDER;
		dummyPanel.add(lineJS, gbc2);
		gbc2.insets = new Insets (10,10,5,5);
		gbc2.weightx = 0;
		gbc2.weighty = 0;
		gbc2.gridwidth = GridBagConstraints.REMAINDER;
		dummyPanel.add(workOrderLabel, gbc2);
		gbc2.insets = new Insets (0,10,5,10);
		gbc2.weightx = 1;
		gbc2.weighty = 1;
		gbc2.gridwidth = GridBagConstraints.REMAINDER;
		dummyPanel.add(workOrderJS, gbc2);
		
		//THIRD ROW PANEL
		GridBagConstraints gbc3 = new GridBagConstraints();
		gbc3.fill = GridBagConstraints.NONE;
		gbc2.weighty = 0;
		gbc3.gridwidth  = 1; 
		gbc3.gridheight = 1; 
		
		JPanel buttonP = new JPanel(new GridBagLayout());
		buttonP.setBackground(getBackground());
		buttonP.setOpaque(false);
		gbc3.anchor = GridBagConstraints.WEST;
		gbc3.insets = new java.awt.Insets (10, 10, 5, 5);
		gbc3.weightx = 1;
		buttonP.add(clearButton,gbc3);
		gbc3.anchor = GridBagConstraints.EAST;
		gbc3.insets = new java.awt.Insets(10, 0, 5, 10);
		gbc3.weightx =1;
		gbc3.gridwidth = GridBagConstraints.REMAINDER;
		buttonP.add(beginButton, gbc3);

		//add the three panels to the main panel in correct locations
		p.add(dateP, BorderLayout.NORTH);
		p.add(dummyPanel,BorderLayout.CENTER);
		p.add(buttonP,BorderLayout.SOUTH);

		//SET THE FONTS
		//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		beginButton.setFont(G2Prefs.BUTTON_FONT);
		clearButton.setFont(G2Prefs.BUTTON_FONT);
		loadButton.setFont(G2Prefs.BUTTON_FONT);

		lineLabel.setFont(G2Prefs.LABEL_FONT);
		workOrderLabel.setFont(G2Prefs.LABEL_FONT);
		startLabel.setFont(G2Prefs.LABEL_FONT);
		stopLabel.setFont(G2Prefs.LABEL_FONT);

		startDateField.setFont(G2Prefs.LABEL_FONT);
		stopDateField.setFont(G2Prefs.LABEL_FONT);
		searchDateField.setFont(G2Prefs.LABEL_FONT);

		lineForLabel.setFont(G2Prefs.LABEL_FONT);
		daysPriorLabel.setFont(G2Prefs.LABEL_FONT);

		startTimeField.setFont(G2Prefs.FIELD_FONT);
		stopTimeField.setFont(G2Prefs.FIELD_FONT);

		//SET THE FOREGROUND OF ALL THE COMPONENTS
		lineLabel.setForeground(getContentPane().getForeground());
		workOrderLabel.setForeground(getContentPane().getForeground());
		startLabel.setForeground(getContentPane().getForeground());
		stopLabel.setForeground(getContentPane().getForeground());

		startDateField.setForeground(getContentPane().getForeground());
		stopDateField.setForeground(getContentPane().getForeground());
		searchDateField.setForeground(getContentPane().getForeground());

		lineForLabel.setForeground(getContentPane().getForeground());
		daysPriorLabel.setForeground(getContentPane().getForeground());

		startTimeField.setForeground(getContentPane().getForeground());
		stopTimeField.setForeground(getContentPane().getForeground());

		startDateField.setOpaque(true);
		stopDateField.setOpaque(true);
		searchDateField.setOpaque(true);
		
		searchDate.setVisible(false);
		startDate.setVisible(false);
		stopDate.setVisible(false);
		
		
		startTimeField.setVisible(false);
		stopTimeField.setVisible(false);

		wtUnit = G2Client.get().getWeightUnit();
		getMultiplier(wtUnit);
		lineList.addListSelectionListener(this);
		timeCbox.addItemListener(this);
		///'SINGLE.CLICK' LISTENERS/////////////
		beginButton.addActionListener(e -> beginButton_Clicked());
		clearButton.addActionListener(e -> clearButton_Clicked());
		loadButton.addActionListener(e -> loadButton_Clicked());
			
		///MOUSE LISTENERS//////////////////
		startDateField.addMouseListener(this);
		stopDateField.addMouseListener(this);
		searchDateField.addMouseListener(this);

		startDate.addMouseListener(this);
		stopDate.addMouseListener(this);
		searchDate.addMouseListener(this);
		
		G2Client.get().addDatabaseListener(this);
		this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}//end of Constructor

	/***********************************************
	 * When "Load" button is clicked:
	 * 1) method will get the first material usage record after the start of the search range
	 * 		return if that record starts after the searchDate
	 * 2) method will get RecordSets from remoteServer, representing a RecordSet full of SpecialReportLineRecord records
	 * 3) each of the SpecialReportLineRecord get added to a newly defined array (lines)
	 * 4) each of the tag is added to the line list
	 * Note: records are fetched in batches of MAX_RECORDS
	 */
	private void loadButton_Clicked() {
		lineListModel.clear();
		workOrderListModel.clear();
		if (searchDayField.getText().isEmpty()){
			G2Client.showMessage(getMsg("Attention"), getMsg("Please enter a number of days"), getMsg("Okay"));
			return;
		}
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		boolean recordsFound = false;
		long numericDays = Integer.parseInt(searchDayField.getText());
		long prevDays = numericDays * G2Constants.ONE_DAY;
		long startTime = searchDate.getTimeInMillis();
		long historyStart = startTime - prevDays - 1;
		try {
			MaterialUsageKey materialKey = new MaterialUsageKey(historyStart, null);
			MaterialUsageData materialData = new MaterialUsageData();
			// 5 = material usage records
			RemoteRecord minRecord = remoteServer.remoteRequest(clientId, 5, DatabaseMethod.GET_NEXT,
						materialKey, materialData);
			if (minRecord.result == 0) {
				MaterialUsageKey lastKey = (MaterialUsageKey) minRecord.key;
				MaterialUsageData lastData = (MaterialUsageData) minRecord.data;
				if (lastKey.getStartTime() > startTime) {
					G2Client.showMessage(getMsg("Attention"), getMsg("No records found"), getMsg("Okay"));
					return;
				}
				materialData = lastData;
			}
			materialData.setStopTime(startTime);
			lines.clear();
			RecordSet ws= remoteServer.specialReportLine(clientId,5, DatabaseMethod.GET_MULTIPLE_RECORDS,
					historyStart, startTime, MAX_RECORDS);
			while (ws.noRecords > 0) {
				Socket socket = null;
				long now = System.currentTimeMillis();
				long end = now;
				while (now - end < 5000) {
					try {
						socket = new Socket(mlanClient.getRemoteServerName(), ws.port);
						break;
					} catch (Exception e) {
						now = System.currentTimeMillis();
						socket = null;
						Thread.sleep(250);
					}
				}
				if (socket == null) {
					G2Client.showMessage(getMsg("Attention"), getMsg("Failed to generate report"), getMsg("Okay"));
					return;
				}
				try (Socket s = socket; ObjectInputStream ois = new ObjectInputStream(socket.getInputStream())) {
				for (int x = 0; x < ws.noRecords; x++) {
					SpecialReportLineRecord specialReport = (SpecialReportLineRecord) ois.readObject();
					lines.add(specialReport);
					String tag = specialReport.getTag();
					Util.addItem(lineList,tag,20);
					if (!recordsFound) {
						recordsFound = true;
					}
				}
				}
				if (ws.result == 0 && ws.noRecords == MAX_RECORDS) {
					ws = remoteServer.specialReportLine(clientId,5, DatabaseMethod.GET_MULTIPLE_RECORDS,
							historyStart, startTime, MAX_RECORDS);
				}
				else break;
			}
			if (!recordsFound) {
				G2Client.showMessage(getMsg("Attention"), getMsg("No records found"), getMsg("Okay"));
			}
		}catch (Exception e) {
			G2Client.showMessage(getMsg("Attention"), getMsg("Failed to generate report"), getMsg("Okay"));
			e.printStackTrace();
		}finally {
			this.setCursor(Cursor.getDefaultCursor());
		}
	}//end of loadButton_Clicked

	/***********************************************
	 * clearButton_Clicked resets flags and components to their default state
	 */
	private void clearButton_Clicked(){
		percentCbox.setSelected(false);// default settings for the checkboxes
		timeCbox.setSelected(false);
		lineList.clearSelection();//Clear all the Lists
		workOrderList.clearSelection();
		lineListModel.clear();
		workOrderListModel.clear();
		startDateField.requestFocus();
		startDate.setVisible(false);// makes sure all DatePanels aren't visible
		stopDate.setVisible(false);
		searchDate.setVisible(false);
		if (this.getGlassPane().isVisible()){
			JPanel p = (JPanel)this.getGlassPane();
			p.removeAll();
			p.setVisible(false);
		}
		startTimeField.setTime(0);// default settings for the times
		startTimeField.setTime(startTimeField.getTime(),timeFormat);
		stopTimeField.setTime(0);
		stopTimeField.setTime(stopTimeField.getTime(),timeFormat);
		searchDayField.setText("");
		lines.clear();
		selectedLines.clear();
	}//end of clearButton_Clicked

	
	/****************************************************
	 * beginButton_Clicked 
	 * This button method:
	 * 1) takes the start and stop dates, adding the start and stop times if they are shown
	 * 2) checks various fault conditions and exit the method on an error
	 * 3) requests a CachedReport for the selected lines and work orders from the remoteServer
	 * 4) creates a new SpecialReportLoader with the applicable fields
	 * 5) opens a report window showing the report
	 */
	private void beginButton_Clicked(){
		try{
			
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			long startCalTimeInMilSec = startDate.getTimeInMillis();
			long stopCalTimeInMilSec = stopDate.getTimeInMillis();
			int startTime=0,stopTime=0;	// local values; used in SpecialReportLoader object representing startTimeField.getTime() and stopTimeField.getTime() respectively
			
			if(timeCbox.isSelected()){
				startTime = startTimeField.getTime();
				stopTime = stopTimeField.getTime();
			}

			if ((startCalTimeInMilSec + (startTime * 60000)) > (stopCalTimeInMilSec + (stopTime * 60000))){
				G2Client.showMessage(getMsg("Attention"), getMsg("Start date must come before stop date"), getMsg("Okay"));
				return;
			}if(lineList.getSelectedValuesList().size()==0 || workOrderList.getSelectedValuesList().size()==0){
				G2Client.showMessage(getMsg("Attention"), getMsg("Please select at least one line and work order"), getMsg("Okay"));
				return;
			}
			
			// load the workOrders onto the selectedLines Arraylist
			List <String> selectedWO = workOrderList.getSelectedValuesList();
			for (SpecialReportLineRecord s: selectedLines){
				s.clearWorkOrder();
				for (String workOrder: selectedWO)
					s.addWorkOrder(workOrder.trim());
			}

			G2Client client=G2Client.get();
			ReportMetrics metrics = client.getPageMetrics();
			metrics.fontName = client.getFontName(41);//FONT
			metrics.fontSize = client.getFontSize(42);//FONT SIZE

			SpecialReportLineRecord []recordArray = new SpecialReportLineRecord[selectedLines.size()];
			SpecialReportLineRecord[] cashedArray = selectedLines.toArray(recordArray);
			CachedReport cr = remoteServer.wolinewsb(startCalTimeInMilSec,stopCalTimeInMilSec , cashedArray,percentCbox.isSelected(), startTime, stopTime,timeCbox.isSelected());
			if (cr == null) {	// the server could not build the report
				G2Client.showMessage(getMsg("Attention"), getMsg("The report could not be created"), getMsg("Okay"));
				return;
			}
			SpecialReportLoader newLoader =new SpecialReportLoader(timeCbox.isSelected(),metrics,startTime,stopTime,
						timeFormat,multiplier,startCalTimeInMilSec,stopCalTimeInMilSec, percentCbox.isSelected(),unitAb, cr, remoteServer, clientId);
			metrics.headHeight = newLoader.getHeight(); //HEAD HEIGHT
			metrics.footHeight = FOOT_HEIGHT; //FOOT HEIGHT

			ReportWindow<?,?> reportW = new ReportWindow<>(getMsg("Special Report"), new Reporter<>(newLoader,metrics));
			listeners.add(reportW);
			reportW.setBounds(0,0,G2Prefs.SCREENWIDTH,G2Prefs.SCREENHEIGHT);
			reportW.toFront();
			reportW.repaint();
			reportW.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent we) {
					Window w = we.getWindow();
					if (w instanceof WindowCloseActionListener) {
						listeners.remove(w);
					}
				}
			});
		}catch (Exception e) {
			G2Client.showMessage(getMsg("Attention"), getMsg("The report could not be created"), getMsg("Okay"));
			e.printStackTrace();
		}finally{
			this.setCursor(Cursor.getDefaultCursor());
		}
	}//end of beginButton_Clicked

	/*****************************************************
	 * method for the DatabaseListener
	 * code 10001 carries the System Settings (date format, time format, weight unit)
	 */
	public void databaseActionPerformed(DatabaseAction databaseAction) {
		if (databaseAction.getDatabaseCode() == 10001) {
			SetupKey setupKey = (SetupKey) databaseAction.getKey();
			SetupData setupData = (SetupData) databaseAction.getData();

			if (setupKey.getId() == 1) {	// date format
				if (databaseAction.getMethod().isModification()) {
					dateFormatIndex = setupData.getInt();
					startDateField.setText(startDate.formatDate(dateFormatIndex));
					stopDateField.setText(stopDate.formatDate(dateFormatIndex));
					searchDateField.setText(" " + searchDate.formatDate(dateFormatIndex) +" ");
				}
			} else if (setupKey.getId() == 3) {	// time format
				if (setupData.getInt() == 1)	{
					timeFormat = 1;
				}
				else timeFormat = 0;
				startTimeField.setTime(startTimeField.getTime(), timeFormat);
				stopTimeField.setTime(stopTimeField.getTime(), timeFormat);
			} else if (setupKey.getId() == 4) {	// weight unit
				if (databaseAction.getMethod().isUpdate()) {
					wtUnit = setupData.getInt();
					getMultiplier(wtUnit);
				}
			}
		}
	}//end databaseActionPerformed

	/********************
	 * getMultiplier:
	 * sets the multiplier and unitAb given the weight case
	 */
	private void getMultiplier(int wtUnit){
		switch(wtUnit){
				case 1: //Kilograms
					multiplier = 0.0001;
					unitAb=getMsg("Kilograms");
					break;
				case 2: //Ounces
					multiplier = 0.0035273961;
					unitAb=getMsg("Ounces");
					break;
				case 3: //Grams
					multiplier = 0.1;
					unitAb=getMsg("Grams");
					break;
				default: //pounds
					multiplier = 0.00022046226;
					unitAb=getMsg("Pounds");
			}//end switch
	}//end getMultipler

	/**********************
	 * Switches to a new server connection, clearing the screen and closing any open report windows
	 */
	public final void setRemoteServer(ServerConnection sc) {
		clearButton_Clicked();	
		this.clientId = sc.clientId;
		this.remoteServer = sc.server;
		for (WindowCloseActionListener listener : listeners) {
			listener.closeWindow(new WindowCloseActionEvent(this));
		}
		listeners.clear();
	}//end setRemoteServer
	
	/****************************
	 * valueChanged method -> used for the ListSelectionListener
	 * this method will:
	 * 1) clear & get selectedValues of the list
	 * 2) compare the tag with SpecialReportLineRecord tag
	 * 3) If there is no matching tag between the two arrays, nothing is added
	 * 4) If there is a matching tag between the two arrays, the array tag refers to a unique SpecialReportLineRecord.
	 * 5) Everytime you the value changes, this method is re-runned and it will RE-SELECT or UNSELECT the seleciton
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void valueChanged(ListSelectionEvent lselect) {
		workOrderListModel.clear();
		List <String> selectedLI = lineList.getSelectedValuesList();
		selectedLines.clear();
		for (String strLine : selectedLI){
			String tag = strLine.substring(0,20);
			for (SpecialReportLineRecord line : lines){
				if (tag.equals(line.getTag())){
					selectedLines.add(line.getCopyValue());
					for (int y = 0; y < line.getWorkOrderCount();y++){
						String wO = line.getWorkOrder(y);
						Util.addItem(workOrderList, wO, 20);
					}//end of for loop
					break;
				}//end of if statement
			}//end of 'line' for loop
		}//end of 'strLine' for loop
	}//end of valueChanged

	/**********************************
	 * itemStateChanged method:
	 * 1) used for the ItemListener for JCheckBoxes
	 * 2) purpose is to hide and show the start/stop time fields
	 */
	public void itemStateChanged(ItemEvent ie){
		if(ie.getItemSelectable()== timeCbox){
			startTimeField.setVisible(timeCbox.isSelected());
			stopTimeField.setVisible(timeCbox.isSelected());
		}
	}//end of itemStateChanged

	/*******************
	 * methods for the mouseListener
	 */
	public void mouseExited(MouseEvent me){}
	public void mousePressed(MouseEvent me){}
	public void mouseEntered(MouseEvent me){}

	/**********************************************
	 * mouseReleased method - used for the mouseListener.
	 * Purpose is to bring forth a DatePanel
	 * The DatePanels are placed on the glass pane, which has a null layout,
	 * so they show over the other components.
	 */
	public void mouseReleased(MouseEvent me) {
		Component sourceComp = me.getComponent();
		if (sourceComp == startDateField && !startDate.isVisible()) {
			JPanel p = (JPanel) this.getGlassPane();
			Point pt = sourceComp.getLocation();
			pt.translate(0, sourceComp.getHeight());
			pt = SwingUtilities.convertPoint(sourceComp.getParent(), pt, p);
			startDate.setLocation(pt);
			startDate.setVisible(true);
			p.add(startDate);
			p.setVisible(true);
		} else if (sourceComp == stopDateField && !stopDate.isVisible()) {
			JPanel p = (JPanel) this.getGlassPane();
			Point pt = sourceComp.getLocation();
			pt.translate(0, sourceComp.getHeight());
			pt = SwingUtilities.convertPoint(sourceComp.getParent(), pt, p);
			stopDate.setLocation(pt);
			stopDate.setVisible(true);
			p.add(stopDate);
			p.setVisible(true);
		}else if (sourceComp == searchDateField && !searchDate.isVisible()) {
			JPanel p = (JPanel) this.getGlassPane();
			Point pt = sourceComp.getLocation();
			pt.translate(sourceComp.getWidth() - searchDate.getWidth(), sourceComp.getHeight());
			pt = SwingUtilities.convertPoint(sourceComp.getParent(), pt, p);
			searchDate.setLocation(pt);
			searchDate.setVisible(true);
			p.add(searchDate);
			p.setVisible(true);
		}
		
		if (sourceComp == startDate && !startDate.isVisible()) {
			JPanel p = (JPanel) this.getGlassPane();
			p.removeAll();
			p.setVisible(false);
			startDateField.setText(startDate.formatDate(dateFormatIndex));
			startDate.setVisible(false);
		} else if (sourceComp == stopDate && !stopDate.isVisible()) {
			JPanel p = (JPanel) this.getGlassPane();
			p.removeAll();
			p.setVisible(false);
			stopDateField.setText(stopDate.formatDate(dateFormatIndex));
			stopDate.setVisible(false);
		}else if (sourceComp == searchDate && !searchDate.isVisible()) {
			JPanel p = (JPanel) this.getGlassPane();
			p.removeAll();
			p.setVisible(false);
			searchDateField.setText(" "+searchDate.formatDate(dateFormatIndex)+ " ");
			searchDate.setVisible(false);
		}
	}
	public void mouseClicked(MouseEvent me){}

	/**************
	 * getMsg - look up the localized text for this screen
	 */
	private static String getMsg(String message) {
		return G2Client.getText((short) 46,message);
	}
}//end of class
