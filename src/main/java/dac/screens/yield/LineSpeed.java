/*
 * Tracks a device's PTR and CPL, derives the line speed as their ratio whenever it is told of a
 * change, and passes the new speed to registered yield listeners.
 */
package dac.screens.yield;

import java.util.ArrayList;

public class LineSpeed extends DNSTag implements LineSpeedListener {
	
	private static final long serialVersionUID = -8952155829958961552L;
	private int cpl = 0, ptr=0;
	private ArrayList<YieldListener> yldListeners;
	private short id = 0;
	private double lineSpeed = 0d;
	
	public LineSpeed() {
		yldListeners = new ArrayList<YieldListener>();
	}
	
	@Override
	public Double getDisplayValue() {
		return lineSpeed;
	}
	
	public synchronized void addYieldListener(YieldListener yl) {
		if(!yldListeners.contains(yl)) yldListeners.add(yl);
	}

	public synchronized void removeYieldListener(YieldListener yl) {
		yldListeners.remove(yl);
	}
	
	public void setId(short id) {
		this.id = id;
	}
	
	public short getId() {
		return id;
	}

	/**
	 * These setters only store values; the speed is recomputed only through lineSpeedChanged.
	 */
	public void setCPL(int cpl) {
		this.cpl = cpl;
	}
	
	public int getCPL() {
		return cpl;
	}
	
	public void setPTR(int ptr) {
		this.ptr = ptr;
	}
	public int getPTR() {
		return ptr;
	}
	@Override
	public void lineSpeedChanged(int cpl, int ptr) {
		this.cpl = cpl;
		this.ptr = ptr;
		updateLineSpeed();
	}
	
	private void updateLineSpeed() {
		double ls = 0;
		// A zero CPL yields speed 0 instead of dividing by zero; otherwise PTR 300 over CPL 60
		// gives 5.0.
		if(this.cpl != 0) {
			ls = ( (double)this.ptr / (double)this.cpl);
		}	
		lineSpeed = ls;
		notifyYieldListeners();
	}
	
	private void notifyYieldListeners() {
		ArrayList<YieldListener> listeners;
		// The list is copied under the same monitor that the add and remove methods use, and
		// listeners are notified outside it.
		synchronized(this) {
			listeners = new ArrayList<YieldListener>(yldListeners);
		}
		for(YieldListener yl: listeners)
			yl.lsChanged(lineSpeed);
	}
}
