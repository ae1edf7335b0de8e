/*
 * Shows the live state of one blender picked from a combo box. The left side lists blender ids
 * read from the database, above a queue of recent downloads, and the right side is a Name/Value
 * table built from the blender's shadow copy. Choosing an id in actionPerformed moves the blender
 * listener to that blender and fills the right table with loadTable. After that, update patches
 * single rows from blender responses, and databaseActionPerformed keeps the combo in step with
 * record changes and refreshes the table from shadow updates. The fixed row numbers used by
 * update, resetRightTableSettings and updateTable all depend on the row order loadTable writes.
 */
package dac.servers.screens;

import com.peldalin.gg.common.DeviceState;

import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.ResponseKey;
import dac.data.ShadowBlender;
import dac.remote.RemoteClientId;
import dac.remote.SessionId;
import dac.servers.DataServer;
import dac.servers.DatabaseActionEvent;
import dac.servers.DatabaseActionListener;
import dac.servers.G2Blender;
import dac.servers.MlanDac;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class SBInspector extends JPanel implements G2Blender.Listener,DatabaseActionListener, ActionListener{
	private static final long serialVersionUID = 3902199981720977245L;
	/**
	 * Indexed by the numeric value of the blender's mode, so value 0 shows OFF and value 6 shows
	 * Yield-XM; both the mode and the raw mode are looked up here.
	 */
	private final String[] modeNames = {"OFF", "RATE", "Extrusion", "Yield-X", "Yield-T", "Yield-D", "Yield-XM"};	
	private JComboBox<String> blenderCombo;
	private DefaultTableModel tableModel;  
	private DefaultTableModel queueTableModel; 
	/**
	 * Shadow copy of the selected blender; null while no blender is selected, and loadTable then
	 * writes nothing.
	 */
	private ShadowBlender sb;
	/**
	 * Id of the selected blender, or 0 when none is selected; update and the shadow-update case
	 * ignore events for any other id.
	 */
	private short id;
	/**
	 * Combo index last acted on, so actionPerformed only rebuilds when the selection changes; -1
	 * at start lets the first real selection through.
	 */
	private int previousIndex;
	/**
	 * Minute resolution: queue rows with the same HH:mm text and item count as duplicates, so two
	 * downloads in the same minute show once.
	 */
	private SimpleDateFormat sdf=new SimpleDateFormat("HH:mm");
	
	public SBInspector(){
		super(new GridLayout(1,2));
		id = 0;
		blenderCombo = new JComboBox<String>();
		previousIndex=-1;
		// Read-only two-column model for the right-hand table; rows are only added or set from
		// code.
		tableModel=new DefaultTableModel(){
			private static final long serialVersionUID = -6460894450191317920L;
			private final String[] names={"Name","Value"};
			@Override
			public int getColumnCount(){
				return names.length;
			}
			@Override
			public String getColumnName(int column){
				return names[column];
			}
			
			public boolean isCellEditable(int row,int column){
				return false;
			}
		};
		
		// Read-only model for the download queue; column 2 holds the HH:mm text used by the
		// duplicate checks.
		queueTableModel=new DefaultTableModel(){
			private static final long serialVersionUID = 5309785239924176731L;
			private final String[] names={"Item","Value","Download Time"};
			@Override
			public int getColumnCount(){
				return names.length;
			}
			
			@Override
			public String getColumnName(int column){
				return names[column];
			}
			public boolean isCellEditable(int row,int column){
				return false;
			}
		};
			
			
		JTable table=new JTable(tableModel);
		JTable queueTable=new JTable(queueTableModel);
		JScrollPane queuePane=new JScrollPane(queueTable);
		JScrollPane tablePane=new JScrollPane(table);
		
		queuePane.setPreferredSize(new Dimension(100,300));
		tablePane.setPreferredSize(new Dimension(350,510));
		
		// create combo box panel
		JPanel comboPanel=new JPanel(new GridLayout(1,3));
		comboPanel.add(new JPanel());
		comboPanel.add(blenderCombo);
		comboPanel.add(new JPanel());
		
		JPanel leftPanel=new JPanel(new BorderLayout(5,5));
		leftPanel.add(queuePane,BorderLayout.CENTER);
		leftPanel.add(comboPanel,BorderLayout.NORTH);
		leftPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		
		JPanel rightPanel=new JPanel(new BorderLayout(5,5));
		rightPanel.add(tablePane,BorderLayout.CENTER);
		rightPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		
		
		
		add(leftPanel);
		add(rightPanel);
	
		// The placeholder must be item 0, because actionPerformed treats index 0 as no blender and
		// parses every other item as a short id. The listener is added after loadBlender, so the
		// items added while filling the combo do not reach actionPerformed.
		blenderCombo.addItem("Select a Blender");
		loadBlender();
		blenderCombo.addActionListener(this);
		MlanDac.getDataServer().addDatabaseActionListener(this);
	}

	/**
	 * Walks the blender records with FIRST and then NEXT while processRequest returns 0, adding
	 * the id of each blender whose state is ON_LINE or OFF_LINE. The same key and data objects are
	 * filled by every call, and the session is closed when the walk ends.
	 */
	private void loadBlender() {
		// read database and populate combo box with ids of online/offline blenders
		DataServer ds = MlanDac.getDataServer();
		RemoteClientId client = MlanDac.get().getServerClient();
		BlenderKey key = new BlenderKey();
		BlenderData bd = new BlenderData();
		SessionId session = ds.openSession(client, 0);
		int more = ds.processRequest(session, 0, DatabaseMethod.FIRST, key, bd, false);
		while (more == 0) {
			if((bd.getState()==DeviceState.ON_LINE)||(bd.getState()==DeviceState.OFF_LINE)){
				blenderCombo.addItem(""+key.getId());
			}
			more = ds.processRequest(session, 0, DatabaseMethod.NEXT, key, bd, false);
		}
		ds.closeSession(session);
	}
/**
 * Appends a recipe download to the queue as one row per entry, all with the same time. The whole
 * download is skipped if a Recipe row with the same time and recipe value is already there. Of the
 * 25 entries, Recipe is always kept and the rest only when not "0". For example, recipe 5 with
 * only hopper 1 set to 40 adds the rows Recipe 5 and HopperSetting 1 40. names and values must
 * hold at least 25 entries.
 */
private void addSettingToTable(String[] names,String[] values, String time){
		
		boolean flag=false;
		for(int i=0; i<queueTableModel.getRowCount();i++){
			if(time.equals(queueTableModel.getValueAt(i, 2))){
				if("Recipe".equals(queueTableModel.getValueAt(i, 0))
						&&values[0].equals(queueTableModel.getValueAt(i, 1))){
					flag=true;
					break;
				}
			}
		}

		if(flag==false){
			String[] temp=new String[3];
			temp[2]=time;
			for(int i=0;i<25;i++){
				if(names[i].equals("Recipe")||!values[i].equals("0")){
					temp[0]=names[i];
					temp[1]=values[i];
					queueTableModel.addRow(temp);
				}
				
			}
		}
	}
	/**
	 * Applies blender responses for the selected blender only. Each key's field picks the row to
	 * change: 1 recipe, 3 thruput, 4 PTR, 5 TCV, 6 a named parameter. The item and its HH:mm time
	 * are then queued, unless a row with the same item and time already exists.
	 */
	@Override
	public void update(short id, List<ResponseKey> responseKeys){
		if(this.id!=id){
			return ;
		}
		String[] temp=new String[3];
		
		for(ResponseKey key:responseKeys){
			boolean flag=false;
			switch(key.getField()){
			// recipe
			case 1:
				// Entry 0 is the recipe, entries 1 to 12 the hopper settings and entries 13 to 24
				// the hopper types, the layout addSettingToTable reads.
				String[] names= new String[25];
				String[] values= new String[25];
					names[0]="Recipe";
					values[0]=""+sb.getRecipeNum();
					for(int i=1;i<13;i++){
						names[i]="HopperSetting "+i;
						values[i]=""+sb.getHopperSetting(i-1);
					}
					for(int i=13;i<25;i++){
						names[i]="HopperType " +(i-12);
						values[i]=""+sb.getHopperType(i-13);
					}
				addSettingToTable(names,values,sdf.format(new Date(key.getTimeStamp())));
				// Row 80 is Recipe Number and row 81 its backup, so the old recipe moves to the
				// backup before the new one is written.
				tableModel.setValueAt(tableModel.getValueAt(80, 1), 81, 1);
				tableModel.setValueAt(values[0], 80, 1);
				
				// Returning here means the recipe entries are queued only through
				// addSettingToTable, and any keys after this one in the list are not handled.
				resetRightTableSettings(sb);
				return;
				
			// thruput
			case 3: 
				temp[0]="Thruput";
				temp[1]=""+sb.getThruput();
				// Row 72 is Thruput and row 73 Thruput Backup; the old value moves down before the
				// new one is written.
				tableModel.setValueAt(tableModel.getValueAt(72, 1), 73, 1);
				tableModel.setValueAt(temp[1], 72, 1);
				break;
			// PTR
			case 4:
				temp[0]="PTR";
				temp[1]=""+sb.getPTR();
				// Row 97 is PTR in the loadTable layout.
				tableModel.setValueAt(temp[1], 97, 1);
				break;
			// TCV
			case 5:
				temp[0]="TCV";
				temp[1]=""+sb.getPValue("TCV");
				// Row 100 is TCV in the loadTable layout.
				tableModel.setValueAt(temp[1], 100, 1);
				break;
			// parameter value
			case 6:
				temp[0]=key.getParameter();
				temp[1]=""+sb.getPValue(key.getParameter());
				// Parameters start at row 105 and are found there by name; if the loop runs past
				// the last row, the parameter is new and is appended.
				int i;
				for(i=105;i<tableModel.getRowCount();i++){
					if(tableModel.getValueAt(i, 0).equals(temp[0])){
						tableModel.setValueAt(temp[1], i, 1);
						break;
					}
				}
				if(i>=tableModel.getRowCount()){
					tableModel.addRow(temp);
				}
				break;
			}
			
			// temp[0] holds the item set by the case above; the row is queued only if no row has
			// the same minute and item name.
			temp[2]=sdf.format(new Date(key.getTimeStamp()));
			for(int i=0; i<queueTableModel.getRowCount();i++){
				if(queueTableModel.getValueAt(i, 2).toString().equals(temp[2])){
					if(temp[0].equals(queueTableModel.getValueAt(i, 0))){

						flag=true;
						break;
					}
				}
			}
			if(flag==false){
				
				queueTableModel.addRow(temp);
			}
			
		}
	}


	@Override
	public void dbAction(DatabaseActionEvent e)
	{
		databaseActionPerformed(e.getDatabaseAction());
	}
	
	/**
	 * Code 0 is a blender record change and code 123 a shadow blender update. For a DELETE, the
	 * id's combo entry is removed, the right table is cleared if it showed that blender, and the
	 * placeholder is selected. For other methods, an ON_LINE or OFF_LINE blender is added to the
	 * combo if it is not listed. If it is already listed, is the selected blender and is ON_LINE,
	 * its shadow copy is fetched again and the table rebuilt.
	 */
	private void databaseActionPerformed (DatabaseAction action){
		switch(action.getDatabaseCode()){
		// blender record
		case 0:
			BlenderKey key = (BlenderKey) action.getKey();
			BlenderData data = (BlenderData) action.getData();
			if(action.getMethod()==DatabaseMethod.DELETE){
				for(int i=0;i<blenderCombo.getItemCount();i++){
					if(blenderCombo.getItemAt(i).equals(""+key.getId())){
						blenderCombo.removeItemAt(i);
						if(id==key.getId()){
							tableModel.setRowCount(0);
						}
						// Selecting the placeholder returns the view to no blender; when the index
						// changed, actionPerformed handles index 0 by removing the listener and
						// clearing id and sb.
						blenderCombo.setSelectedIndex(0);
						return;
					
					}
				}
				break;
			}
			else{
				boolean listed=false;
				if((data.getState()==DeviceState.ON_LINE)||(data.getState()==DeviceState.OFF_LINE)){
					for(int i=0;i<blenderCombo.getItemCount();i++){
						if(blenderCombo.getItemAt(i).equals(""+key.getId())){
							listed=true;
							break;
						}
					}
					if(listed==false){
						blenderCombo.addItem(""+key.getId());
						// A newly listed blender is not the selected one, so nothing else is
						// refreshed.
						break;
					}
					if(id!=key.getId()){
						break;
					}
					
					if(data.getState()==DeviceState.ON_LINE){
						if(MlanDac.getSBServer().getBlender(id) != null){
							sb = MlanDac.getSBServer().getBlender(id).getShadowBlender();
							// Rows are cleared first because loadTable only appends.
							tableModel.setRowCount(0);
							loadTable();
						}
					}
				}
			}
			break;
			
		// shadow blender update
		case 123:
			// The event carries its own shadow copy; updateTable writes from it and only adopts it
			// as sb when the table is empty.
			ShadowBlender sb = (ShadowBlender) action.getData();
			if(id==sb.getId()){
				updateTable(sb);
			}
			break;
		}
	}
	/**
	 * Builds the right table by appending rows in a fixed order. Six status rows come first, then
	 * headed blocks of 12 for hopper settings, their backups, hopper types, their backups and
	 * component totals (rows 6 to 70). Single values follow from Steady Rate (71) to Version (83),
	 * then 12 XT settings under a header (84 to 96), PTR (97) through Blender Mode (Raw) (103),
	 * and parameters from row 105 after their header. Other methods address rows by these numbers.
	 */
	private void loadTable(){
		if(sb == null){
			return;
		}
		Object[] row = new Object[2];
		row[0]="System Type";
		row[1]=""+sb.getSysType();
		tableModel.addRow(row);
		
		row=new Object[2];
		row[0]="SoftWare Type";
		row[1]=""+sb.getSoftwareType();
		tableModel.addRow(row);
		
		row=new Object[2];
		row[0]="ECStatus";
		row[1]=""+sb.getECStatus();
		tableModel.addRow(row);
		
		row=new Object[2];
		row[0]="Output Status";
		row[1]=""+sb.getOutputs();
		tableModel.addRow(row);
		
		row=new Object[2];
		row[0]="Alarm Status";
		row[1]=""+sb.getAlarm();
		tableModel.addRow(row);
		
		row=new Object[2];
		row[0]="Sensor Status";
		row[1]=""+sb.getInputs();
		tableModel.addRow(row);
		
		row=new Object[2];
		row[0]="HopperSettings:";
		row[1]="";
		tableModel.addRow(row);
		
		for(int i=0; i<12; i++){
			row=new Object[2];
			row[0]=""+(i+1);
			row[1]=""+sb.getHopperSetting(i);
			tableModel.addRow(row);
		}
		
		row=new Object[2];
		row[0]="HopperSettings Backup:";
		row[1]="";
		tableModel.addRow(row);
		
		for(int i=0; i<12; i++){
			row=new Object[2];
			row[0]=""+(i+1);
			row[1]=""+sb.getHopperSettingBackUp(i);
			tableModel.addRow(row);
		}
		
		row=new Object[2];
		row[0]="HopperTypes:";
		row[1]="";
		tableModel.addRow(row);
		
		for(int i=0; i<12; i++){
			row=new Object[2];
			row[0]=""+(i+1);
			row[1]=""+sb.getHopperType(i);
			tableModel.addRow(row);
		}
		
		row=new Object[2];
		row[0]="HopperTypes Backup:";
		row[1]="";
		tableModel.addRow(row);
		
		for(int i=0; i<12; i++){
			row=new Object[2];
			row[0]=""+(i+1);
			row[1]=""+sb.getHopperTypeBackUp(i);
			tableModel.addRow(row);
		}

		row=new Object[2];
		row[0]="Component Totals:";
		row[1]="";
		tableModel.addRow(row);
		
		for(int i=0; i<12; i++){
			row=new Object[2];
			row[0]=""+(i+1);
			row[1]=""+sb.getTotal(i);
			tableModel.addRow(row);
		}

		row=new Object[2];
		row[0]="Steady Rate";
		row[1]=""+sb.getSteadyRate();
		tableModel.addRow(row);
		
		row=new Object[2];
		row[0]="Thruput";
		row[1]=""+sb.getThruput();
		tableModel.addRow(row);
		
		row=new Object[2];
		row[0]="Thruput Backup";
		row[1]="";
		tableModel.addRow(row);
		
		row=new Object[2];
		row[0]="Voltage";
		row[1]=""+sb.getVoltage();
		tableModel.addRow(row);
		
		row=new Object[2];
		row[0]="Weight Units";
		row[1]=""+sb.getWeightUnits();
		tableModel.addRow(row);
		
		row=new Object[2];
		row[0]="Cycle Time";
		row[1]=""+sb.getCycleTime();
		tableModel.addRow(row);
		
		row=new Object[2];
		row[0]="Cycles";
		row[1]=""+sb.getCycles();
		tableModel.addRow(row);
		
		row=new Object[2];
		row[0]="Operator Number";
		row[1]=""+sb.getOperatorNum();
		tableModel.addRow(row);
		
		row=new Object[2];
		row[0]="Workorder Number";
		row[1]=""+sb.getWorkOrdNum();
		tableModel.addRow(row);
		
		row=new Object[2];
		row[0]="Recipe Number";
		row[1]=""+sb.getRecipeNum();
		tableModel.addRow(row);
		
		row=new Object[2];
		row[0]="Recipe Number Backup";
		row[1]=""+sb.getRecipeNumBackup();
		tableModel.addRow(row);
		
		row=new Object[2];
		row[0]="Request Recipe Number";
		row[1]=""+sb.getRequestedRecipeNumber();
		tableModel.addRow(row);
		
		row=new Object[2];
		row[0]="Version";
		row[1]=""+sb.getVersion();
		tableModel.addRow(row);

		row=new Object[2];
		row[0]="XTSettings:";
		row[1]="";
		tableModel.addRow(row);
		
		// XT settings are read with indices 1 to 12, unlike the hopper getters, which take 0 to
		// 11.
		for(int i=1; i<13; i++){
			row=new Object[2];
			row[0]=""+i;
			row[1]=""+sb.getXtSetting(i);
			tableModel.addRow(row);
		}
		
		row=new Object[2];
		row[0]="PTR";
		row[1]=""+sb.getPTR();
		tableModel.addRow(row);
		
		row=new Object[2];
		row[0]="PTR Backup";
		row[1]=""+sb.getPTRBackup();
		tableModel.addRow(row);
		
		row=new Object[2];
		row[0]="CPL";
		row[1]=""+sb.getCPL();
		tableModel.addRow(row);
		
		row=new Object[2];
		row[0]="TCV";
		row[1]=""+sb.getTCV();
		tableModel.addRow(row);
		
		row=new Object[2];
		row[0]="TCV Bakcup";
		row[1]="";
		tableModel.addRow(row);
		
		row=new Object[2];
		row[0]="Blender Mode";
		row[1]=modeNames[sb.getXCMode().getValue()];
		tableModel.addRow(row);
		
		row=new Object[2];
		row[0]="Blender Mode (Raw)";
		row[1]=modeNames[sb.getXCModeRaw().getValue()];
		tableModel.addRow(row);
		
		row=new Object[2];
		row[0]="Parameters:";
		row[1]="";
		tableModel.addRow(row);
		
		List<String> pnames=sb.getPNames();

		for(String name:pnames){
			row=new Object[2];
			row[0]=name;
			row[1]=sb.getPValue(name);
			tableModel.addRow(row);
		}
		
		
	}
	/**
	 * Moves the shown hopper settings (rows 7 to 18) into their backup rows (20 to 31) and the
	 * hopper types (33 to 44) into theirs (46 to 57), then writes the new values from sb. For i =
	 * 0, row 7's value goes to row 20 before row 7 is overwritten.
	 */
	private void resetRightTableSettings(ShadowBlender sb){
		for(int i=0;i<12;i++){
			tableModel.setValueAt(tableModel.getValueAt(i+7, 1), i+20, 1);
			tableModel.setValueAt(""+sb.getHopperSetting(i), i+7, 1);
		}
		for(int i=0;i<12;i++){
			tableModel.setValueAt(tableModel.getValueAt(i+33, 1), i+46, 1);
			tableModel.setValueAt(""+sb.getHopperType(i), i+33, 1);
		}
	}
	
	/**
	 * If the table is empty, the given copy is adopted and the table built from scratch. Otherwise
	 * each fixed row of the loadTable layout is overwritten in place, with Thruput Backup (73) and
	 * TCV Backup (101) blanked.
	 */
	private void updateTable(ShadowBlender sb){
		if(tableModel.getRowCount()<1){
			this.sb=sb;
			loadTable();		
			return;
		}
		tableModel.setValueAt(""+sb.getSysType(), 0, 1);
		tableModel.setValueAt(""+sb.getSoftwareType(), 1, 1);
		tableModel.setValueAt(""+sb.getECStatus(), 2, 1);
		tableModel.setValueAt(""+sb.getOutputs(), 3, 1);
		tableModel.setValueAt(""+sb.getAlarm(), 4, 1);
		tableModel.setValueAt(""+sb.getInputs(), 5, 1);
		
		for(int i=0; i<12; i++){
			tableModel.setValueAt(""+ sb.getHopperSetting(i), i+7, 1);
		}
		
		for(int i=0; i<12; i++){
			tableModel.setValueAt("" + sb.getHopperSettingBackUp(i), i+20, 1);
		}

		for(int i=0; i<12; i++){
			tableModel.setValueAt("" + sb.getHopperType(i), i+33, 1);
		}

		for(int i=0; i<12; i++){
			tableModel.setValueAt("" + sb.getHopperTypeBackUp(i), i+46, 1);
		}
		
		for(int i=0; i<12; i++){
			tableModel.setValueAt("" +sb.getTotal(i), i+59, 1);
		}
		tableModel.setValueAt(""+sb.getSteadyRate(), 71, 1);
		
		tableModel.setValueAt(""+sb.getThruput(), 72, 1);
		
		tableModel.setValueAt("", 73, 1);
		
		tableModel.setValueAt(""+sb.getVoltage(), 74, 1);
		
		tableModel.setValueAt(""+sb.getWeightUnits(), 75, 1);
		
		tableModel.setValueAt(""+sb.getCycleTime(), 76, 1);
		
		tableModel.setValueAt(""+sb.getCycles(), 77, 1);
		
		tableModel.setValueAt(""+sb.getOperatorNum(), 78, 1);
		
		tableModel.setValueAt(""+ sb.getWorkOrdNum(), 79, 1);
		
		tableModel.setValueAt(""+sb.getRecipeNum(), 80, 1);
		
		tableModel.setValueAt(""+sb.getRecipeNumBackup(), 81, 1);
		
		tableModel.setValueAt(""+sb.getRequestedRecipeNumber(),82, 1);
		
		tableModel.setValueAt(""+sb.getVersion(), 83, 1);
		
		
		for(int i=0; i<12; i++){
			tableModel.setValueAt(""+sb.getXtSetting(i+1), 85+i, 1);
		}
		
		tableModel.setValueAt(""+sb.getPTR(), 97, 1);
		
		tableModel.setValueAt(""+sb.getPTRBackup(), 98, 1);
		
		tableModel.setValueAt(""+sb.getCPL(), 99, 1);
		
		tableModel.setValueAt(""+sb.getTCV(), 100, 1);
		
		tableModel.setValueAt("", 101, 1);
		
		tableModel.setValueAt(modeNames[sb.getXCMode().getValue()], 102, 1);
		
		tableModel.setValueAt(modeNames[sb.getXCModeRaw().getValue()], 103, 1);
		
		// Parameters are matched by position from row 105. A name past the last row is appended as
		// a new row; an existing row has its name replaced and its value set, and an empty name
		// leaves a blank value.
		List<String> pnames=sb.getPNames();
		for(int i=0;i<pnames.size();i++){
			String name=pnames.get(i);
			if(i+105>=tableModel.getRowCount()){
				tableModel.addRow(new Object[]{name, sb.getPValue(name)});
				continue;
			}
			tableModel.setValueAt(name,i+105,0);
			if(name.equals(tableModel.getValueAt(i+105, 0))){
				tableModel.setValueAt(""+sb.getPValue(name), i+105, 1);
			}
			if(name.equals("")){
				tableModel.setValueAt("", i+105, 1);
			}
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e){
		// Nothing happens unless the index differs from previousIndex. Both tables are then
		// cleared and the listener is removed from the old blender. For a real entry, the id is
		// parsed, this panel listens to the new blender and the table is built from its shadow
		// copy; index 0 resets id to 0 and sb to null.
		int currentIndex=blenderCombo.getSelectedIndex();	
		if(previousIndex!=currentIndex){
			tableModel.setRowCount(0);
			queueTableModel.setRowCount(0);
			if(currentIndex>0){
				// remove old listener
				if(MlanDac.getSBServer().getBlender(id) != null){
					MlanDac.getSBServer().getBlender(id).removeBlenderListener(this);
				}
				// get new blender id
				id = Short.parseShort(blenderCombo.getItemAt(blenderCombo.getSelectedIndex()));
				
				// Returning here skips the previousIndex update, so picking the same entry again
				// retries.
				if(MlanDac.getSBServer().getBlender(id) == null)
					return;
				
				// add new blender listener
				MlanDac.getSBServer().getBlender(id).addBlenderListener(this);
				sb=MlanDac.getSBServer().getBlender(id).getShadowBlender();
				loadTable();
			}else{
				if(MlanDac.getSBServer().getBlender(id) != null){
					MlanDac.getSBServer().getBlender(id).removeBlenderListener(this);
				}
				id=0;
				sb=null;
			}
			
			previousIndex=currentIndex;
		}
	}
	
}
