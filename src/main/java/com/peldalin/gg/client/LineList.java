/*
 * Swing list model of line records from database 3, kept in key order and shared through one
 * lazily created instance that registers itself as a database listener. A new server connection
 * clears the list and, if the connection is valid, reloads it in pages of 100 records. Later
 * database actions with code 3 delete, replace or insert single items. Each change fires the
 * matching interval event so bound list views update.
 */
package com.peldalin.gg.client;

import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.G2Record;
import dac.data.LineData;
import dac.data.LineKey;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.ServerConnection;
import dac.screens.DatabaseListener;
import dac.screens.G2Client;

import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.swing.AbstractListModel;

public class LineList extends AbstractListModel<LineItem> implements DatabaseListener {
	private static final long serialVersionUID = -1734367420335736652L;
	
	private final ArrayList<LineItem> model = new ArrayList<>();
	
	private LineList()
	{
		G2Client.get().addDatabaseListener(this);
	}
	
	/**
	 * The insertion index is the count of items whose key is less than or equal to the new key, so
	 * an equal key goes after the existing ones; with keys A, B, D, adding C counts A and B and
	 * inserts at index 2.
	 */
	private void add(LineItem li) {
		int index = 0;
		for (final LineItem ri : model) {
			if (ri.key.isLessThanEqual(li.key)) {
				++index;
			}
		}
		synchronized (model) {
			model.add(index, li);
			fireIntervalAdded(this, index, index);
		}
	}
	
	/**
	 * The stored name is trimmed but the argument is not, so callers must pass a trimmed name.
	 * Returns null when nothing matches.
	 */
	public final LineItem find(String key)
	{
		for (final LineItem ri : model) {
			if (ri.key.getName().trim().equals(key)) {
				return ri;
			}
		}
		return null;
	}
	
	public final LineItem find(LineKey key)
	{
		return find(key.getName().trim());		
	}
	
	public final boolean lineExists(String name) {
		return find(name) != null;
	}
	
	private void loadLines(final ServerConnection cxn)
	{
		LineKey lk = new LineKey();
		LineData ld = new LineData();
		try {
			// Page through the lines, continuing after the last key received
			QueryResult qres = cxn.multiRequest(3,
					new GenericFilter(lk, ld, "line > \""+lk.getName()+"\"", 100));
			// Stops on a non-zero result or an empty page. Every request after the first filters
			// on the last key received, so each page starts strictly after the previous page's
			// final name.
			while (qres.result == 0 && qres.size() > 0) {
				for (final G2Record gr : (Iterable<G2Record>) qres) {
					lk = (LineKey) gr.key;
					ld = (LineData) gr.data;
					add(new LineItem(lk, ld));
				}
				qres = cxn.multiRequest(3,
						new GenericFilter(lk, ld, "line > \""+lk.getName()+"\"", 100));
			}
		} catch (final RemoteException e) {
			System.err.println("(LineList:loadLines):");
			e.printStackTrace();
		}
	}

	/**
	 * The event is skipped for an empty list, so no removal with range 0 to -1 is fired.
	 */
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
		// Clearing comes first, so an invalid connection leaves the list empty.
		clear();
		if (cxn.isValid()) {
			loadLines(cxn);
		}
	}

	@Override
	public void databaseActionPerformed(final DatabaseAction action)
	{
		if (action.getDatabaseCode() != 3) {
			return;
		}
		final LineKey lk = (LineKey) action.getKey();
		final LineData ld = (LineData) action.getData();
		final LineItem li = new LineItem(lk, ld);
		if (action.getMethod() == DatabaseMethod.DELETE) {
			// indexOf matches through LineItem.equals, which compares keys only, so the incoming
			// item finds the stored record even when its data differs.
			final int index = model.indexOf(li);
			if (index >= 0) {
				synchronized (model) {
					model.remove(index);
					fireIntervalRemoved(this, index, index);
				}
			}
		} else {
			final int index = model.indexOf(li);
			if (index >= 0) {
				synchronized (model) {
					model.set(index, li);
					fireContentsChanged(this, index, index);
				}
			} else {
				add(li);
			}
		}
	}

	@Override
	public int getSize()
	{
		return model.size();
	}

	@Override
	public LineItem getElementAt(final int index)
	{
		return model.get(index);
	}

	private static volatile LineList instance = null;
	
	/**
	 * Double-checked locking: volatile makes the fully built instance visible to other threads,
	 * and the first call also subscribes it to database events.
	 */
	public static LineList get()
	{
		if (instance == null) {
			synchronized (LineList.class) {
				if (instance == null) {
					instance = new LineList();
				}
			}
		}
		return instance;
	}
}
