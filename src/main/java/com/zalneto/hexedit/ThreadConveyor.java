package com.zalneto.hexedit;

import java.util.ArrayList;
import java.util.LinkedList;

/* class ThreadConveyor: starts added threads, at most MAX_THREADS at once on this conveyor
 * and at most APP_MAX_THREADS at once over all conveyors.
 * lock - sync object that protects thrs and thrs_added.
 * APP_LOCK - sync object that protects APP_THREADS_COUNTER.
 */
public class ThreadConveyor extends Thread {
	
	private static final int APP_MAX_THREADS = 72;					// Count of threads for application
	
	private static volatile long APP_THREADS_COUNTER = 0;	// Threads running on all conveyors
	
	private Object lock = new Object();  			// lock for sync
	private static Object APP_LOCK = new Object();	// sync object
	private volatile boolean stoped = false;		// set 'true' when joinAll() finishes
	private final int MAX_THREADS;					// threads_count
	
	private ArrayList<Thread> thrs = new ArrayList<>();	// threads now running on this conveyor
	private LinkedList<Thread> thrs_added = new LinkedList<>();	// threads waiting to be started on this conveyor
	
	public ThreadConveyor(int max) {
		 MAX_THREADS = max;
	}
	public void add(Thread t) {
		synchronized(lock) {
			thrs_added.addLast(t);
		}
	}
	
	public void joinAll() {
		while(true) {
			boolean exit = false;
			synchronized(lock) {
				if(thrs.isEmpty() && thrs_added.isEmpty())
					exit = true;
			}
			if(exit) { break; }
			try { Thread.sleep(10); }	//timeout for wait
			catch(InterruptedException e) {}
		}
		
		stoped = true;	//terminate conveyor.run()
		this.interrupt();
	}
	
	@Override
	public void run() {
		while(!stoped) {
			synchronized(lock) {
				for(int i=0; i<thrs.size(); i++) {	// clear finished threads
					if(!(thrs.get(i).isAlive())) {
						thrs.remove(i);
						synchronized(APP_LOCK) {
							APP_THREADS_COUNTER--;
						}
					}
				}
			}
			synchronized(lock) {
				synchronized(APP_LOCK) {	// the shared count is checked and raised under one lock
					while(APP_THREADS_COUNTER < APP_MAX_THREADS && thrs.size() < MAX_THREADS && !thrs_added.isEmpty()) {
						Thread t = thrs_added.removeFirst();	// get thread from added threads
						t.start();								// start it
						thrs.add(t);							// add it to thrs(wait list)
						APP_THREADS_COUNTER++;
					}
				}
			}
			try { Thread.sleep(10); } //timeout for running threads
			catch(InterruptedException e) {}
		}
	}
}
