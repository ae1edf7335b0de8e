/*
 * Keeps ThreadInfo entries in a list and notifies listeners when an entry is added, checks in or
 * is marked dead. An entry is registered first; checkIn and remThread must then be called from
 * that same thread, because they find the entry by thread identity, not by id. run periodically
 * compares the last update of entry 1005 with timeOut. Every list access and listener call happens
 * under the monitor's lock.
 */
package dac.servers;

import java.util.ArrayList;

/**
 * Tracks registered threads and their check-ins. Exits the process when the ThruputTracker entry
 * (id 1005, checks in every 60 s) stops checking in within timeOut seconds.
 */
public class ThreadMonitor implements Runnable {

    public static interface Listener {
        public void addThread(ThreadInfo info);
        public void remThread(ThreadInfo info);
        public void checkIn(ThreadInfo info);
    }
    
    private ArrayList<ThreadInfo> threads = new ArrayList<>();
    private ArrayList<Listener> listeners = new ArrayList<>();
    private volatile boolean shutdown;
    private final int timeOut;
    
    ThreadMonitor(int timeOut) {
        this.timeOut = timeOut;
    }
    
    // Finds the entry registered for the given thread
    private ThreadInfo findThreadInfo(Thread t) {
        for (ThreadInfo info : threads) {
            if (info.thread == t) {
                return info;
            }
        }
        
        return null;
    }
    
    /**
     * indexOf uses id equality, so registering an id again replaces the old entry in place instead
     * of adding a second one.
     */
    public synchronized void addThread(ThreadInfo info) {
        int idx = threads.indexOf(info);
        
        if (idx >= 0) {
            threads.set(idx, info);
        } else {
            threads.add(info);
        }
        
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).addThread(info);
        }
    }
    
    synchronized void checkIn() {
        ThreadInfo info = findThreadInfo(Thread.currentThread());
        
        if (info != null) {
            info.state = ThreadInfo.ALIVE;
            info.date = System.currentTimeMillis();
            info.checkInCount +=1;

            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).checkIn(info);
            }
        }
    }
    
    synchronized void remThread() {
        ThreadInfo info = findThreadInfo(Thread.currentThread());
        
        if (info != null) {
            // the entry is only marked dead; it stays in the list
            info.state = ThreadInfo.DEAD;
            info.date = System.currentTimeMillis();

            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).remThread(info);
            }
        }
    }

    /**
     * A new listener is immediately replayed every existing entry, including ones already marked
     * DEAD.
     */
    synchronized void addThreadMonitorListener(Listener l) {
        listeners.add(l);
        
        for (int i = 0; i < threads.size(); i++) {
            l.addThread(threads.get(i));
        }
    }
    
    synchronized void removeThreadMonitorListener(Listener l) {
        listeners.remove(l);
    }
    
    @Override
    public void run() {
        // watch the entry registered by the ThruputTracker
        ThreadInfo info = new ThreadInfo(1005);
        
        while (!shutdown) {
            try {
                if (timeOut > 0) {
                    // timeOut is in seconds. With zero or a negative value the loop sleeps five
                    // minutes at a time and never exits the process, because the check below
                    // requires timeOut > 0.
                    Thread.sleep(timeOut * 1000);
                } else {
                    Thread.sleep(5 * 60 * 1000);
                }
                
            } catch (InterruptedException e) {}
            
            // Until entry 1005 is registered there is nothing to check.
            long date;
            synchronized (this) {
                int idx = threads.indexOf(info);
                if (idx == -1) {
                    continue;
                }
                
                info = threads.get(idx);
                date = info.date;
            }

            // For example, with timeOut 120 and a last check-in 130,000 ms ago, 130,000 > 120,000
            // triggers the exit.
            if (timeOut > 0 && (System.currentTimeMillis() - date) > (timeOut * 1000)) {
                System.out.println("Shutting down G2 Server due to ThruputTracker not checking within timeOut");

                // The monitor loop is stopped and the MlanDac shutdown runs before the process
                // exits with status 1.
                shutDown();
                MlanDac.get().shutDown();
                    
                System.exit(1);
            }
        }
    }
    
    void shutDown() {
        shutdown = true;
    }

}
