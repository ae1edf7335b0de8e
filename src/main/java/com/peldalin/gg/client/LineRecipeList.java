/*
 * Swing list model of line recipe records from database 4, sorted by key and exposed through a
 * single lazily built instance that listens for database actions. On each new connection it
 * empties itself, then, if the connection is valid, pages through the server 100 records at a
 * time. Actions with database code 4 then keep it current by removing, replacing or inserting one
 * item each. Every change fires the matching list event for attached views.
 */
package com.peldalin.gg.client;

import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.G2Record;
import dac.data.LineRecipeData;
import dac.data.LineRecipeKey;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.ServerConnection;
import dac.screens.DatabaseListener;
import dac.screens.G2Client;

import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.swing.AbstractListModel;

public class LineRecipeList extends AbstractListModel<LineRecipeItem> implements DatabaseListener {
	private static final long serialVersionUID = -7329154929706147243L;
	
	private final ArrayList<LineRecipeItem> model = new ArrayList<>();
	
	private LineRecipeList()
	{
		G2Client.get().addDatabaseListener(this);
	}
	
	/**
	 * Counts the items whose key isLessThanEqual the new key and inserts at that count. With keys
	 * R1, R3, R3, adding R3 counts all three and appends at index 3, after its equals.
	 */
	private void add(LineRecipeItem li) {
		int index = 0;
		for (final LineRecipeItem ri : model) {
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
	 * An exact match against the trimmed stored name. An untrimmed argument finds nothing, and
	 * null is returned when no name matches.
	 */
	public final LineRecipeItem find(String key)
	{
		for (final LineRecipeItem ri : model) {
			if (ri.key.getName().trim().equals(key)) {
				return ri;
			}
		}
		return null;
	}
	
	public final LineRecipeItem find(LineRecipeKey key)
	{
		return find(key.getName().trim());		
	}

	private void loadLineRecipes(final ServerConnection cxn)
	{
		try {
			LineRecipeKey lk = new LineRecipeKey();
			LineRecipeData ld = new LineRecipeData();
			// Page through the line recipes, continuing after the last key received
			QueryResult qres = cxn.multiRequest(4,
					new GenericFilter(lk, ld, "line_recipe > \""+lk.getName()+"\"", 100));
			// Loops until the server returns a non-zero result or no rows. Each follow-up filter
			// names the last key of the previous page, so no record is fetched twice.
			while (qres.result == 0 && qres.size() > 0) {
				for (final G2Record gr : (Iterable<G2Record>) qres) {
					lk = (LineRecipeKey) gr.key;
					ld = (LineRecipeData) gr.data;
					add(new LineRecipeItem(lk, ld));
				}
				qres = cxn.multiRequest(4,
						new GenericFilter(lk, ld, "line_recipe > \""+lk.getName()+"\"", 100));
			}
		} catch (final RemoteException e) {
			System.err.println("(LineRecipeList:loadLineRecipes)");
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
		// Runs on every connection change; the list stays empty when the new connection is not
		// valid.
		clear();
		if (cxn.isValid()) {
			loadLineRecipes(cxn);
		}
	}

	@Override
	public void databaseActionPerformed(final DatabaseAction action)
	{
		// Actions for any other database code are ignored.
		if (action.getDatabaseCode() != 4) {
			return;
		}
		final LineRecipeKey lk = (LineRecipeKey) action.getKey();
		final LineRecipeData ld = (LineRecipeData) action.getData();
		final LineRecipeItem li = new LineRecipeItem(lk, ld);
		if (action.getMethod() == DatabaseMethod.DELETE) {
			// The lookup goes through LineRecipeItem.equals, which compares keys only.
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
					// Replacing in place keeps the item's sorted position, since an update leaves
					// its key matching.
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
	public LineRecipeItem getElementAt(final int index)
	{
		return model.get(index);
	}

	private static volatile LineRecipeList instance = null;
	
	public static LineRecipeList get()
	{
		// The second null check inside the lock stops two threads from each building an instance
		// and registering two listeners.
		if (instance == null) {
			synchronized (LineRecipeList.class) {
				if (instance == null) {
					instance = new LineRecipeList();
				}
			}
		}
		return instance;
	}
}
