/*
 * Collects service calls and runs them on a shared thread pool, blocking the caller until every
 * queued call has finished. Entries are added with addToQueue, then execute starts up to
 * getMaximumThreads workers. Each worker claims the next unclaimed entry under the queue's lock,
 * runs it through the owning ServiceExecutor, and bumps a completion counter that execute waits
 * on.
 */
package com.pelmerio.j2ee.servlet.server.executor;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceMatcher;

import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * A queue used to delay the execution of services 
 * 
 */
public class ExecutorQueue {   
	
	/**
	 * Worker that keeps claiming entries until none are left, so fewer workers than entries still
	 * drain the whole list; initThread and termThread bracket its lifetime.
	 */
	public class ExecuteService implements Runnable {
		@Override
		public void run() {
			executor.initThread(this);
			try {
				for(;;) {
					ServiceEntry entry = null;
					synchronized( ExecutorQueue.this ) {
						if(nextEntry>=entries.size() ) {
							return;
						}
						entry = entries.get(nextEntry);
						nextEntry++;
					}

					if( entry!=null ) {
						// An exception from one entry is printed and the worker moves on; executed
						// is still incremented, so execute still reaches its exit count.
						try {
							executeEntry(entry);
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
					
					synchronized( ExecutorQueue.this ) {
						executed++;
				        ExecutorQueue.this.notifyAll();
					}
				}
			} finally {
				executor.termThread(this);
			}
		}
		
		protected void executeEntry(ServiceEntry entry) throws JsonException {
			executor.executeService(entry.getMatcher(), entry.getContext());
		}
	}
    
    public static class ServiceEntry {
    	private HttpServiceMatcher matcher;
    	private HttpServiceContext context;
    	
    	public ServiceEntry(HttpServiceMatcher matcher, HttpServiceContext context) {
	        super();
	        this.matcher = matcher;
	        this.context = context;
        }
    	
    	public HttpServiceMatcher getMatcher() {
	        return matcher;
        }
    	
    	public HttpServiceContext getContext() {
	        return context;
        }
    };
    
    private ServiceExecutor executor;
	// The entries
	private ArrayList<ServiceEntry> entries = new ArrayList<ServiceEntry>();
	/**
	 * nextEntry is the index of the next entry to claim and executed counts finished entries; both
	 * are read and changed only under the queue's monitor.
	 */
	private int nextEntry;
	private int executed;
    
    public ExecutorQueue(ServiceExecutor executor) {
    	this.executor = executor;
    }
	public ServiceExecutor getExecutor() {
    	return executor;
    }
	
	public void addToQueue(HttpServiceMatcher matcher, HttpServiceContext context) {
		entries.add(new ServiceEntry(matcher, context));
	}
	
	public void execute() {
		synchronized( this ) {
			ThreadPoolExecutor threads = executor.getThreadPoolExecutor();
			// Example: 3 entries with a maximum of 50 start 3 workers; 120 entries start 50, each
			// worker running several entries.
			int maxThreads = Math.min(entries.size(),getExecutor().getMaximumThreads());
			for( int i=0;i<maxThreads; i++ ) {
				threads.execute(new ExecuteService());
			}
			// And wait for completion
			while( executed<entries.size()) {
				try {
		            wait();
	            } catch (InterruptedException e) {
	            }
			}
		}
	}
}
