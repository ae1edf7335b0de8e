/*
 * Shows every thread reported by a thread monitor in a five-column table. On a button press, it
 * appends the table as fixed-width text to ThreadLog.txt in the server's data directory. addThread
 * adds one row per new id and checkIn updates that row's state, time and count; these listener
 * methods are synchronized on the window.
 */
package dac.servers.screens;

import dac.servers.G2Server;
import dac.servers.ThreadInfo;
import dac.servers.ThreadMonitor;
import dac.util.Util;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class ThreadMonitorWindow extends JPanel implements ActionListener, ThreadMonitor.Listener {
	private static final long serialVersionUID = 4940318184651374450L;
	private static final String IAMALIVE="RUNNING";
	private static final String IAMDEAD="CEASED";
	private DefaultTableModel tableModel;
	
	public ThreadMonitorWindow(){
		super(new GridBagLayout());		
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		JButton btn=new JButton("Print to File");
		tableModel=new DefaultTableModel(){
			private static final long serialVersionUID = 9198315440792906466L;
			
			public boolean isCellEditable(int row, int col){
				return false;
			}
		};
		JTable table= new JTable(tableModel);
			
		// add column headers
		tableModel.addColumn("Id");
		tableModel.addColumn("Thread");
		tableModel.addColumn("State");
		tableModel.addColumn("Last Check In");
		tableModel.addColumn("Checkin Count");
			
		GridBagConstraints c=new GridBagConstraints();
		c.fill=GridBagConstraints.BOTH;
		c.weighty=1;
		c.weightx=1;
		c.gridy=0;
		add(new JScrollPane(table),c);

		c.fill=GridBagConstraints.NONE;
		c.weighty=0;
		c.insets=new Insets(5,0,0,0);
		c.gridy=1;
		add(btn,c);
		setSize(500,600);
		btn.addActionListener(this);
	}
	
	/**
	 * Adds a row for a thread unless a row with the same id already exists; the row is built
	 * before the check, so a duplicate is simply dropped.
	 */
	@Override
	public synchronized void addThread(ThreadInfo info) {
		Object[] row=new Object[5];
		row[0]=info.id;
		row[1]=info.getName();
		// A state of ALIVE is shown as running and any other value as ceased.
		row[2]=(info.state==ThreadInfo.ALIVE) ? IAMALIVE : IAMDEAD;
		// info.date is used as milliseconds for the Date.
		row[3]=new Date(info.date);
		row[4]=info.checkInCount;
		
		for(int i=0; i<tableModel.getRowCount(); i++){
			if(row[0].equals(tableModel.getValueAt(i,0)))
				return;		// already in table
		}
		// add the thread to the table
		tableModel.addRow(row);
	}

	
	@Override
	public synchronized void checkIn(ThreadInfo info) {
		Object[] row=new Object[5];
		row[0]=info.id;
		row[1]=info.getName();
		row[2]=(info.state==ThreadInfo.ALIVE) ? IAMALIVE : IAMDEAD;
		row[3]=new Date(info.date);
		row[4]=info.checkInCount;
		
		// find the row containing the thread and update it
		for(int i=0; i<tableModel.getRowCount(); i++){
			if(row[0].equals(tableModel.getValueAt(i,0))){
				tableModel.setValueAt(row[2],i,2);
				tableModel.setValueAt(row[3],i,3);
				tableModel.setValueAt(row[4],i,4);
				break;
			}
		}
	}

	
	@Override
	public synchronized void remThread(ThreadInfo info) {
		// does nothing
	}

	/**
	 * Opens the log in append mode, so each press adds a snapshot below the earlier ones. Each
	 * cell goes through Util.pad with widths 5, 15, 8, 30 and 20, one line per table row. An
	 * IOException is only printed to standard error.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// append the table contents to the thread log
		File f=new File(G2Server.getDataDir(), "ThreadLog.txt");

		try{
			FileOutputStream fout = new FileOutputStream(f, true);
			try{
			BufferedOutputStream bout = new BufferedOutputStream(fout);
			PrintWriter w = new PrintWriter(bout, true);
			
			for(int i=0; i<tableModel.getRowCount(); i++){
				w.print(Util.pad(tableModel.getValueAt(i, 0)+"", 5));
				w.print(Util.pad(tableModel.getValueAt(i, 1)+"", 15));
				w.print(Util.pad(tableModel.getValueAt(i, 2)+"", 8));
				w.print(Util.pad(tableModel.getValueAt(i, 3)+"", 30));
				w.print(Util.pad(tableModel.getValueAt(i, 4)+"", 20));
				w.println();
			}
			
			w.flush();
			bout.flush();
			bout.close();
			fout.flush();
			fout.close();
			}finally{
				fout.close();
			}
		}catch(IOException excep){
			System.err.println("(ThreadMonitorWindow:printToFile) "+excep);
		}
	}

}
