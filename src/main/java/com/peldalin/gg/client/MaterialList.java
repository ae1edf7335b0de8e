/*
 * Swing list model of material records from database 2, kept in key order and held as one lazily
 * created instance that registers for database actions. A new connection clears the list and, if
 * the connection is valid, reloads it in pages of 100. Later actions with code 2 remove, replace
 * or insert single items, and each change fires the matching list event.
 */
package com.peldalin.gg.client;

import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.G2Record;
import dac.data.GeneralMaterialData;
import dac.data.GeneralMaterialKey;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.ServerConnection;
import dac.screens.DatabaseListener;
import dac.screens.G2Client;

import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.swing.AbstractListModel;

public class MaterialList extends AbstractListModel<MaterialItem> implements DatabaseListener {
	private static final long serialVersionUID = 7033772879997175472L;
	
	private final ArrayList<MaterialItem> model = new ArrayList<>();
	
	private MaterialList()
	{
		G2Client.get().addDatabaseListener(this);
	}
	
	/**
	 * The insertion point is the number of items whose key isLessThanEqual the new key; with codes
	 * M1, M4, adding M2 counts only M1 and inserts at index 1.
	 */
	private void add(MaterialItem mi) {
		int index = 0;
		for (final MaterialItem ri : model) {
			if (ri.key.isLessThanEqual(mi.key)) {
				++index;
			}
		}
		synchronized (model) {
			model.add(index, mi);
			fireIntervalAdded(this, index, index);
		}
	}
	
	/**
	 * Compares the trimmed stored code with the argument as given, so callers must trim it.
	 * Returns null when no code matches.
	 */
	public final MaterialItem find(String key)
	{
		for (final MaterialItem ri : model) {
			if (ri.key.getCode().trim().equals(key)) {
				return ri;
			}
		}
		return null;
	}

	public final MaterialItem find(GeneralMaterialKey key)
	{
		return find(key.getCode().trim());
	}
	
	private void loadMaterials(final ServerConnection cxn)
	{
		GeneralMaterialKey mk = new GeneralMaterialKey();
		GeneralMaterialData md = new GeneralMaterialData();
		try {
			// Page through the materials, continuing after the last key received
			QueryResult qres = cxn.multiRequest(2,
					new GenericFilter(mk, md, "material>\""+mk.getCode()+"\"", 100));
			// Continues while pages come back full and succeed. Each new request filters on the
			// last code received.
			while (qres.result == 0 && qres.size() > 0) {
				for (final G2Record gr : (Iterable<G2Record>) qres) {
					mk = (GeneralMaterialKey) gr.key;
					md = (GeneralMaterialData) gr.data;
					add(new MaterialItem(mk, md));
				}
				// A short page ends paging without one more request. For example, 250 materials
				// arrive as pages of 100, 100 and 50, and the page of 50 stops the loop.
				if (qres.size() < 100) {
					break;
				}
				qres = cxn.multiRequest(2,
						new GenericFilter(mk, md, "material>\""+mk.getCode()+"\"", 100));
			}
		} catch (final RemoteException e) {
			System.err.println("(RecipeEdit:loadMaterialList):");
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
		// Clearing happens first, so an invalid connection leaves the list empty.
		clear();
		if (cxn.isValid()) {
			loadMaterials(cxn);
		}
	}

	@Override
	public void databaseActionPerformed(final DatabaseAction action)
	{
		// Only database code 2 concerns this list.
		if (action.getDatabaseCode() != 2) {
			return;
		}
		final GeneralMaterialKey mk = (GeneralMaterialKey) action
				.getKey();
		final GeneralMaterialData md = (GeneralMaterialData) action
				.getData();
		final MaterialItem mi = new MaterialItem(mk, md);
		if (action.getMethod() == DatabaseMethod.DELETE) {
			// indexOf uses MaterialItem.equals, so the incoming key alone locates the stored item.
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
	public MaterialItem getElementAt(final int index)
	{
		return model.get(index);
	}

	private static volatile MaterialList instance = null;
	
	public static MaterialList get()
	{
		// Volatile double-checked locking: only one instance is built, so only one database
		// listener is registered.
		if (instance == null) {
			synchronized (MaterialList.class) {
				if (instance == null) {
					instance = new MaterialList();
				}
			}
		}
		return instance;
	}
}
