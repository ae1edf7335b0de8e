/*
 * Describes one thread registered with ThreadMonitor: the thread that created the entry, an id, an
 * ALIVE or DEAD state, the time of the last update in milliseconds, and a check-in count.
 */
package dac.servers;

import java.util.Date;

public class ThreadInfo {
    
    public final static int ALIVE = 1;
    public final static int DEAD = 2;
    
    public final int id;

    public int state;
    public final Thread thread;
    public long date;

    public long checkInCount;
    
    public ThreadInfo(int id) {
        this(id, ALIVE);
    }
    
    public ThreadInfo(int id, int state) {
        this.thread = Thread.currentThread();
        this.date = System.currentTimeMillis();
        this.id = id;
        this.state = state;
    }
    
    public String getName() {
        return this.thread.getName();
    }
    
    /**
     * Equality compares ids only, so an entry created on another thread with the same id is equal.
     * A non-ThreadInfo argument throws ClassCastException.
     */
    @Override
    public boolean equals(Object o) {
        return (o != null && ((ThreadInfo)o).id == id);
    }
    
    public String toString() {
        return String.format("%s:%-15s:%-5d:%-2d:%-19d",
            new Date(date).toString(),
            getName(), id, state, checkInCount
        );
    }
    
}
