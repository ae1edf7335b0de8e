/*
 * Swing list model and Iterable of machine records from database 0, ordered by numeric id and
 * shared as one lazily created instance that listens for database actions. Each new connection
 * clears the list and loads it with a single request of up to 255 records. Actions with database
 * code 0 delete, replace or insert single items. writeTag looks a machine up here and either sends
 * a tag value to the live machine or rewrites its stored record.
 */
package com.peldalin.gg.client;

import com.peldalin.gg.common.DeviceState;

import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.G2Record;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import dac.screens.DatabaseListener;
import dac.screens.G2Client;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractListModel;

public class MachineList extends AbstractListModel<MachineItem> implements DatabaseListener,
		Iterable<MachineItem>
{
	private static final long serialVersionUID = 6535657451789956059L;
	
	private final ArrayList<MachineItem> model = new ArrayList<>();
	
	private MachineList()
	{
		G2Client.get().addDatabaseListener(this);
	}
	
	/**
	 * The new item goes after every item whose id is less than or equal to its own. With ids 2, 5,
	 * 9, adding 5 counts 2 and 5 and inserts at index 2.
	 */
	private void add(MachineItem mi) {
		int index = 0;
		for (final MachineItem ri : model) {
			if (ri.key.getId() <= mi.key.getId()) {
				++index;
			}
		}
		synchronized (model) {
			model.add(index, mi);
			fireIntervalAdded(this, index, index);
		}
	}
	
	/**
	 * Linear scan by id; returns null when no machine has that id.
	 */
	public final MachineItem find(short blend_id)
	{
		for (final MachineItem ri : model) {
			if (ri.key.getId() == blend_id) {
				return ri;
			}
		}
		return null;
	}
	
	public final MachineItem find(BlenderKey key)
	{
		return find(key.getId());
	}
	
	private void loadMachines(final ServerConnection cxn)
	{
		BlenderKey bk = new BlenderKey();
		BlenderData bd = new BlenderData();
		try {
			final GenericFilter fp = new GenericFilter(bk, bd,
					"id > " + bk.getId(), 255);
			final QueryResult qres = cxn.multiRequest(
					0, fp);
			// A result of -99 returns before any item is added.
			if (qres.result == -99)
			{
				return;
			}

			// Only this one request is made, so at most 255 records are loaded, those with ids
			// above the id of a fresh key. Any other non-zero result or an empty result adds
			// nothing.
			if (qres.result == 0 && qres.size() > 0)
			{
				for (final G2Record gr : (Iterable<G2Record>) qres)
				{
					bk = (BlenderKey) gr.key;
					bd = (BlenderData) gr.data;
					add(new MachineItem(bk, bd));
				}
			}

		} catch (final RemoteException e) {
			System.err.println("(BlenderEdit:loadBlenderList):");
			e.printStackTrace();
		}
	}

	private void clear() {
		synchronized (model) {
			if (!model.isEmpty()) {
				final int index = model.size()-1;
				model.clear();
				fireIntervalRemoved(this, 0, index);
			}
		}
	}
	
	@Override
	public void setRemoteServer(final ServerConnection cxn)
	{
		clear();
		// An invalid connection leaves the list cleared and empty.
		if (cxn.isValid()) {
			loadMachines(cxn);
		}
	}

	@Override
	public void databaseActionPerformed(final DatabaseAction action)
	{
		if (action.getDatabaseCode() != 0) {
			return;
		}
		final BlenderKey mk = (BlenderKey) action.getKey();
		final BlenderData md = (BlenderData) action.getData();
		final MachineItem mi = new MachineItem(mk, md);
		if (action.getMethod() == DatabaseMethod.DELETE) {
			// Matching uses MachineItem.equals, so only the id decides which entry is removed or
			// replaced.
			final int index = model.indexOf(mi);
			if (index >= 0) {
				synchronized (model) {
					model.remove(index);
					fireIntervalRemoved(this, index, index);
				}
			}
		} else {
			final int index = model.indexOf(mi);
			if (index >= 0) {
				synchronized (model) {
					model.set(index, mi);
					fireContentsChanged(this, index, index);
				}
			} else {
				add(mi);
			}
		}
	}

	@Override
	public int getSize()
	{
		return model.size();
	}

	@Override
	public MachineItem getElementAt(final int index)
	{
		return model.get(index);
	}

	/**
	 * Returns false for an id that is not in the list, without contacting the server.
	 */
	public static boolean writeTag(final short id, final short tag,
			final String v)
	{
		final MachineList ml = get();
		final MachineItem m = ml.find(id);
		if (m == null) {
			return false;
		}
		
		// A null value is sent as an empty string; any other value is sent trimmed.
		final String value2 = (v != null ? v.trim() : "");
		final RemoteServer rs = G2Client.get().getRemoteServer();
		final RemoteClientId rci = G2Client.get().getRemoteId();
		try
		{ 
			// An online machine gets the tag through remoteSetTag, whose result is returned.
			// Otherwise the stored record is rewritten from copies, so the cached item is not
			// modified here, and true comes only from a write whose result is 0.
			if (m.data.getState() == DeviceState.ON_LINE) {
				return rs.remoteSetTag(rci, id, tag, value2, null);
			} else {
				final BlenderKey key = m.key.copy();
				final BlenderData data = m.data.copy();
				data.setTagValue(value2, tag);
				return rs.remoteRequest(rci, 0, DatabaseMethod.WRITE, 
						key, data).result == 0;
			}
		} catch (final RemoteException e)
		{
			System.err.println("(MachineList:writeTag):");
			e.printStackTrace();
		}
		// Reached only after a RemoteException, which is reported as false.
		return false;
	}

	@Override
	public Iterator<MachineItem> iterator()
	{
		// Hands out the iterator of the live backing list, not a copy.
		return model.iterator();
	}

	private static volatile MachineList instance = null;
	
	public static MachineList get()
	{
		// Double-checked locking on the class; the volatile field publishes the finished instance,
		// and construction subscribes it to database events.
		if (instance == null) {
			synchronized (MachineList.class) {
				if (instance == null) {
					instance = new MachineList();
				}
			}
		}
		return instance;
	}
}
