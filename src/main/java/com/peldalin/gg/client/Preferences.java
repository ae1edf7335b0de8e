/*
 * Keeps the latest SetupData for each SetupKey id in a concurrent map, fed by database actions
 * with code 7 or 10001. One lazily created instance registers itself as the database listener.
 */
package com.peldalin.gg.client;

import dac.data.DatabaseAction;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.remote.ServerConnection;
import dac.screens.DatabaseListener;
import dac.screens.G2Client;

import java.util.concurrent.ConcurrentHashMap;

/**
 * This class uses {@link DatabaseListener} to cache settings in permanent
 * storage for fast access in real time.
 */
public class Preferences implements DatabaseListener
{
	private final ConcurrentHashMap<Integer, SetupData> cache = new ConcurrentHashMap<>();
	
	private Preferences() {
		G2Client.get().addDatabaseListener(this);
	}
	
	@Override
	public void setRemoteServer(final ServerConnection cxn)
	{
		// Reconnecting empties the cache. It refills only as later actions arrive, because nothing
		// here queries the server.
		if (!cache.isEmpty()) {
			cache.clear();
		}
	}

	@Override
	public void databaseActionPerformed(final DatabaseAction action)
	{
		final int code = action.getDatabaseCode();
		if (code != 7 && code != 10001) {
			return;
		}
		final SetupKey mk = (SetupKey) action.getKey();
		final SetupData md = (SetupData) action.getData();
		// DELETE removes the id; every other method stores the data, replacing any earlier entry.
		switch (action.getMethod()) {
		case DELETE:
			cache.remove(mk.getId());
			break;
		default:
			cache.put(mk.getId(), md);
			break;
		}
	}
	
	private static volatile Preferences instance;
	public static Preferences get() {
		// Double-checked locking: volatile publishes the built instance, and the first call
		// subscribes it to database events.
		if (instance == null) {
			synchronized (Preferences.class) {
				if (instance == null) {
					instance = new Preferences();
				}
			}
		}
		return instance;
	}
}
