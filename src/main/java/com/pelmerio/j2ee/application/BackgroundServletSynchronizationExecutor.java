/*
 * Configures background replication from "dwo-sync-*" properties read through getPropertyValue.
 * start rebuilds the task list, with one BackgroundInstanceReplicationTask per configured
 * database, each driven by an IntervalScheduler, and hands off to the parent only when sync is
 * enabled. stop halts the parent and then drops the tasks, so a later start rebuilds them. Period
 * and delay settings are parsed by DateTimePeriod.parsePeriod and used as milliseconds, with
 * protected defaults that subclasses can override.
 */
package com.pelmerio.j2ee.application;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.tasks.scheduler.TaskScheduler;
import com.pelmerio.commons.tasks.scheduler.schedulers.IntervalScheduler;
import com.pelmerio.commons.tasks.scheduler.schedulers.Scheduler;
import com.pelmerio.commons.util.DateTimePeriod;
import com.pelmerio.commons.util.Lic;
import com.pelmerio.commons.util.StringArray;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.j2ee.application.replication.J2eeHttpBackgroundReplication;
import com.pelmerio.jsonstore.replication.background.BackgroundInstanceReplicationTask;
import com.pelmerio.jsonstore.replication.background.BackgroundReplicationTask;
import com.pelmerio.platform.PelmerioApplication;

import java.util.List;

import javax.servlet.ServletContext;

public class BackgroundServletSynchronizationExecutor extends J2eeHttpBackgroundReplication { 
    	
    
    @Deprecated
    public BackgroundServletSynchronizationExecutor(ServletContext servletContext) {
    	// The deprecated forms take the application from PelmerioApplication.get().
    	this(PelmerioApplication.get(),null,servletContext);
    }
    
    @Deprecated
    public BackgroundServletSynchronizationExecutor(TaskScheduler taskScheduler, ServletContext servletContext) {
    	this(PelmerioApplication.get(),taskScheduler,servletContext);
    }
    
	public BackgroundServletSynchronizationExecutor(PelmerioApplication application, ServletContext servletContext) {
		this(application, null, servletContext);
	}
	
	/**
	 * Every constructor ends here; the shorter forms pass a null scheduler.
	 */
	public BackgroundServletSynchronizationExecutor(PelmerioApplication application, TaskScheduler taskScheduler, ServletContext servletContext) {
		super(application,taskScheduler,servletContext);
	}

	@Override
	public boolean start() {
		try {
			// Tasks are rebuilt even when sync is disabled; in that case start returns false
			// without starting the parent.
			resetTasks();
			if(!isSyncEnabled()) {
				return false;
			}
			// Initialize an executor, and add the tasks
			return super.start();
		} catch (JsonException ex) {
			// A JsonException from the parent is logged and reported as a failed start.
			Platform.log(ex);
			return false;
		}
	}
	
	@Override
	public void stop() {
		try {
			// The parent is stopped before the tasks are removed.
			super.stop();
			removeAllTasks();
		} catch (JsonException ex) {
			Platform.log(ex);
		}
	}

	/**
	 * True when any task has an execution pending; a null task list gives false.
	 */
	public boolean isReplicationRunning() {
		List<BackgroundReplicationTask> tasks = getTasks();
		if(tasks!=null) {
			for(int i=0; i<tasks.size(); i++) {
				BackgroundReplicationTask t = tasks.get(i);
				if(t.isExecutionPending()) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Removes and re-creates the tasks based on the servlet configuration
	 */
	public void resetTasks() {
		// Clearing first keeps repeated calls from adding duplicate tasks.
		removeAllTasks();
		String[] syncDatabases = getSyncDatabases();
		if(StringArray.isNotEmpty(syncDatabases)) {
			for(int i=0; i<syncDatabases.length; i++) {
				// Create a task that handle the synchronization
				BackgroundInstanceReplicationTask task = createTask(syncDatabases[i]);
				Scheduler scheduler = createScheduler(task);
				// A database whose scheduler is null gets no task; the default createScheduler
				// always returns one.
				if (scheduler != null) {
					task.setScheduler(scheduler);
					addTask(task);
				}
			}
		}
	}

	protected BackgroundInstanceReplicationTask createTask(String database) {
		String mode = getSyncMode();
		// An empty mode turns on both directions, otherwise each is a substring test: "push" gives
		// push only, and "push,pull" gives both.
		boolean push = StringUtil.isEmpty(mode) || mode.contains("push");
		boolean pull = StringUtil.isEmpty(mode) || mode.contains("pull");

		BackgroundInstanceReplicationTask task = new BackgroundInstanceReplicationTask();
		task.setDatabase(database);
		task.setInstances(getSyncInstances());
		task.setPush(push);
		task.setPull(pull);
		task.setRetryDelayMs(getRetryDelayMs());
		task.setCommitThreshold(getCommitThreshold());
		return task;
	}

	protected Scheduler createScheduler(BackgroundInstanceReplicationTask task) {
		// Every task gets the same interval, from getSyncPeriod, and the same initial delay.
		IntervalScheduler scheduler = new IntervalScheduler();
		scheduler.setIntervalMs(getSyncPeriod());
		scheduler.setInitialDelayMs(getInitialDelayMs());
		return scheduler;
	}

	

    
    // =================================================================================
    // Parameters
    // =================================================================================
    @Override
	public boolean isTrace() {
		// Only the exact value "true" enables tracing; anything else, or no value, gives false.
		return StringUtil.equals(getPropertyValue("dwo-sync-trace"), "true");
	}
	@Override
    public boolean isSyncEnabled() {
    	return StringUtil.equals(getPropertyValue("dwo-sync-enabled"), "true");
    }
	@Override
    public String getSyncUrl() {
    	return getPropertyValue("dwo-sync-url");
    }
    @Override
    public String getSyncUser() {
    	return getPropertyValue("dwo-sync-user");
    }
    @Override
    public String getSyncPassword() {
    	return getPropertyValue("dwo-sync-password");
    }


	@Override
	public int getCommitThreshold() {
		// A value that is not a number throws NumberFormatException from parseInt, which is not
		// caught here; the same holds for the two thresholds below.
		String threshold = getPropertyValue("dwo-sync-commit-threshold");
		if(StringUtil.isNotEmpty(threshold)) {
			return Integer.parseInt(threshold);
		}
		return getDefaultCommitThreshold();
	}
	@Override
	public int getMultithreadThreshold() {
		String threshold = getPropertyValue("dwo-sync-multithread-threshold");
		if(StringUtil.isNotEmpty(threshold)) {
			return Integer.parseInt(threshold);
		}
		return getDefaultMultithreadThreshold();
	}

	@Override
	public int getThreadCount() {
		String count = getPropertyValue("dwo-sync-threadcount");
		if(StringUtil.isNotEmpty(count)) {
			return Integer.parseInt(count);
		}
		return getDefaultThreadCount();
	}


	@Override
	public boolean isSyncEmptyDbOnStart() {
		// Only "true" gives true, so an empty or missing value and any other text all give false.
		String empty = getPropertyValue("dwo-sync-emptyjsondbonstart");
		if(StringUtil.isNotEmpty(empty)) {
			return StringUtil.equals(empty,"true");
		}
		return false;
	}

	/**
	 * These defaults are in milliseconds: 5000, 60000 and 10000.
	 */
	protected long getDefaultSyncPeriod() {
		return 5000; // 5 secs
	}
	
	protected long getDefaultRetryDelayMs() {
		return 60000; // 1 min
	}

	protected long getDefaultInitialDelayMs() {
		return 10000; // 10 sec
	}

	protected int getDefaultCommitThreshold() {
    	return 100;
    }
	protected int getDefaultThreadCount() {
    	return 0;
    }
	protected int getDefaultMultithreadThreshold() {
    	return 100;
    }


    public String[] getSyncDatabases() {
    	// Check if there's a global database defined
    	String prop = getPropertyValue("dwo-sync-database");
    	if(StringUtil.isNotEmpty(prop)) {
    		return new String[]{ prop };
    	}
    	
    	// Else, check if we have an explicit list
    	String props = getPropertyValue("dwo-sync-databases");
    	if(StringUtil.isNotEmpty(props)) {
    		return StringUtil.splitString(props, ',');
    	}
    	
    	// Null means no database is configured, and resetTasks then creates no tasks.
    	return null;
    }
    public String[] getSyncInstances() {
    	String instances = getPropertyValue("dwo-sync-instances");
    	if(StringUtil.isNotEmpty(instances)) {
    		// In the community edition, configured instances are logged and ignored, so tasks get
    		// null instances.
    		if(Lic.isCommunityEdition()) {
    			Platform.log("Instances are not available with the community edition");
    			return null;
    		}
    		return StringUtil.splitString(instances, ',');
    	}
    	return null;
    }
    public String getSyncMode() {
    	return getPropertyValue("dwo-sync-mode");
    }
    public long getSyncPeriod() {
    	String period = getPropertyValue("dwo-sync-period");
    	if(StringUtil.isNotEmpty(period)) {
    		// The parsed period becomes the IntervalScheduler interval.
    		return DateTimePeriod.parsePeriod(period);
    	}
    	// Default: every 5sec
    	return getDefaultSyncPeriod(); 
    }
    public long getRetryDelayMs() {
    	String delay = getPropertyValue("dwo-sync-retry-delay");
    	if(StringUtil.isNotEmpty(delay)) {
    		return DateTimePeriod.parsePeriod(delay);
    	}
    	// Default: every minute
    	return getDefaultRetryDelayMs();
    }
    public long getInitialDelayMs() {
    	String delay = getPropertyValue("dwo-sync-initial-delay");
    	if(StringUtil.isNotEmpty(delay)) {
    		return DateTimePeriod.parsePeriod(delay);
    	}
    	// Default: 10 sec
    	return getDefaultInitialDelayMs();
    }
}
