package com.zalnoren.util.ref;

import com.zalnoren.util.time.Time;

import java.util.Hashtable;
import java.util.Map;

/**
 * A class for collecting simple micro-benchmarks.
 * Each {@link MicroBench} can collect more than one measurement at a time. These are called "events".
 * 
 * <p>The usage pattern of this class is to get the performance measurements report 
 * ({@link #toString() MicroBench.toString()}) when reaching some specific mark into the 
 * function performance.
 */
class MicroBench {

    /**
     * The outer bench holds only events. Each entry is a per-event bench that uses event, count,
     * total and start.
     */
    private Map<String, MicroBench> events;
    private String event;
    private int count;
    private long total;
    /**
     * 0 means no measurement of this event is running.
     */
    private long start;

    /**
     * Calling this constructor and assigning the result to static field 
     * is a good way to make micro-benchmarks during the application or bundle development.
     *
     */
    public MicroBench() {}

    /**
     * Prints the results of all completed measurements in a multi-row format.
     *
     */
    public final String toString() {
        // Empty until some event has been begun.
        if(events == null) {
            return "";
        }
        
        StringBuffer sb = new StringBuffer();
        synchronized(events) {
            for (MicroBench e : events.values()) {
                // Each entry is preceded by '\n', so a non-empty report starts with a newline.
                e.print(sb.append('\n'));
            }
        }
        return sb.toString();        
    }

    /**
     * Begins new measurement.
     * Assigns the new measurement with the given event.
     * @param event
     */
    public final long begin(String event) {
        // Events cannot nest or overlap: a second begin before end throws IllegalStateException.
        return getBench(event).start();
    }
    
    /**
     * Ends the measurement.
     * @return the duration between the {@link #begin(String)} and {@link #end()} methods
     * @throws IllegalStateException - no measurement has started at all
     * or the {@link #end(String)} was already invoked.
     */
    public final long end(String event) {
        return getBench(event).end();
    }
    
    /**
     * Clears the measurements.
     */
    public final void reset() {
        if (events != null) {
            synchronized (events) {
                for (MicroBench e : events.values()) {
                    e.rst();
                }
            }
        }
    }

    /** 
     * Prints the measurements using System.out
     */
    public void print() {
        if (events == null) {
            return;
        }
        
        synchronized(events) {
            for (MicroBench x : events.values()) {
                // Each entry goes through the overridable print(String, int, long, double).
                print(x.event, x.count, x.total, x.avg());
            }                
        }
    }

    /**
     * Prints the measurements. Can be overridden in sub-classes.
     */
    protected void print(String event, int count, long totalTime, double averageTime) {
        String msg = event + ": count = " + count + ", total = " + totalTime 
            + " (ms), average = " + averageTime + " (ms)";
        System.out.println(msg);
    }

    
    private synchronized MicroBench getBench(String event) {
        if(events == null) {
            events = new Hashtable<String, MicroBench>(5);
        }
        MicroBench e = events.get(event);
        if (e == null) {
            events.put(event, e = new MicroBench(event));
        }
        return e;
    }

    ////////////////////////////////////////////////////////
    //
    // measurement implementation
    //
    //////////////////////////////////////////////////////// 
    
    private MicroBench(String event){
        this.event = event;
        rst();
    }

    private long start() {
        if(start != 0) {
            throw new IllegalStateException();
        }
        return start = Time.getTick();
    }

    private long end() {
        if(start == 0) {
            throw new IllegalStateException();
        }

        long endTime = Time.getTick();
        long duration = endTime - start;
        // Cleared so the same event can begin again.
        start = 0;

        ++count;
        total += duration;
        
        return duration;
    }

    private void rst() {
        count = 0;
        // Also cancels a running measurement, so an end() after reset throws.
        total = start = 0;
    }

    private double avg() {
        double time = 0;
        if(count > 0) {
                // as ms...
            time =  (((double) total) * 1000.0 / ((double) count)) / 1000.0;
        }
        return time;
    }
    
    private StringBuffer print(StringBuffer sb) {
        sb.append(event).append(": count = ").append(count).append(", total = ")
            .append(total).append(" (ms), average = ").append(avg()).append(" (ms)");
        return sb;
    }    
}
