/*
 * Keeps the line's total thruput as the sum of one stored value per device and notifies listeners
 * when it is set. setBlenders records each device's thruput and the sum without notifying anyone;
 * thruputChanged then replaces the stored value for a device id, re-adds all values and passes the
 * total to setTotalThruput, which notifies both listener lists.
 */
package dac.screens.yield;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class TotalThruput extends DNSTag implements ThruputListener {
	private static final long serialVersionUID = 3323572248444251931L;
	private long lineThruput;
	private List<LineDevice> bl= new Vector<LineDevice>();
	private List<Long> tp=new Vector<Long>();
	private List<TotalThruputListener> listeners = new Vector<TotalThruputListener>();
	private List<YieldListener> yldListeners=new Vector<YieldListener>();


	public Long getDisplayValue(){
		return lineThruput;
	}
	public void setBlenders(List<LineDevice> b) {
		bl = b;
		tp.clear();
		long total = 0;
		// tp is kept parallel to bl, index for index; thruputChanged relies on this.
		for (LineDevice ld : bl) {
			long l = ld.getThruput();
			tp.add(l);
			total += l;
		}
		this.lineThruput = total;
	}

	public void setTotalThruput(long lt){
		lineThruput=lt;
		// Listeners are iterated over a copy, so one may add or remove listeners during its
		// callback.
		for(TotalThruputListener l:new ArrayList<TotalThruputListener>(listeners)){
			for(int i=0; i<tp.size();i++){
			l.totalThruputChanged(lineThruput);
			}
		}
		for(YieldListener y: new ArrayList<YieldListener>(yldListeners)){
			y.tpChanged(lineThruput);
		}
	}

	public synchronized void addYieldListener(final YieldListener l){
		if(!yldListeners.contains(l)){
		yldListeners.add(l);
		}
	}

	public synchronized void removeYieldListener(final YieldListener l){
		yldListeners.remove(l);
	}

	public synchronized void addTotalThruputListener(final TotalThruputListener l){
		if(!listeners.contains(l)){
		listeners.add(l);
		}
	}
	public synchronized void removeTotalThruputListener(final TotalThruputListener l){
		listeners.remove(l);
	}

	public void thruputChanged(int id, final long value){
		long tot=0;
		for (int i=0;i<tp.size();i++) {
			if(bl.get(i).getId()==id){
				tp.set(i,value);
			}
			tot+=tp.get(i);
		}
		setTotalThruput(tot);

	}

}
