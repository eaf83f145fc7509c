package com.pelmerio.j2ee.application;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.log.CommonsLogger;
import com.pelmerio.commons.tasks.Task;
import com.pelmerio.commons.tasks.TaskException;
import com.pelmerio.commons.tasks.TaskExecutor;
import com.pelmerio.commons.tasks.TaskExecutorContext;
import com.pelmerio.commons.tasks.TaskExecutorService;
import com.pelmerio.commons.tasks.TaskProgress;
import com.pelmerio.commons.util.AbstractException;
import com.pelmerio.commons.util.CallbackImpl;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.profiler.HighResolutionTimerJava;
import com.pelmerio.commons.util.profiler.Profiler;
import com.pelmerio.j2ee.servlet.server.AbstractContextListener;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

/**
 * Special context listener for Pelmerio applications.
 * 
 */
public abstract class AbstractPelmerioContextListener
	extends AbstractContextListener
{
	private PelmerioJ2EEApplication pelmerioApplication;

	public PelmerioJ2EEApplication getApplication() {
		return pelmerioApplication;
	}
	
	/**
	 * This is used in error messages, so it must not throw itself: any failure reading the
	 * manifest falls back to the class name. Example: "myapp (com.example.MyListener)".
	 */
	public String getApplicationLogId() {
		try {
			if(pelmerioApplication!=null) {
				String id = pelmerioApplication.getManifest().getConfigId();
				if(StringUtil.isNotEmpty(id)) {
					return StringUtil.format("{0} ({1})",id,getClass().getName());
				}
			}
		} catch(Throwable t) {
			// Just ignore
		}
		return getClass().getName();
	}
	
	@Override
	public void contextInitialized(ServletContextEvent sce) {
		final ServletContext servletContext = sce.getServletContext();
		// Sync initialization
		try {
			// A failure here stops startup. The state is set to ERROR when an application exists,
			// the exception is rethrown to the container, and the asynchronous part is never
			// scheduled.
			initSync(servletContext);
		} catch(Throwable ex) {
			if(pelmerioApplication!=null) {
				pelmerioApplication.setState(PelmerioJ2EEApplication.STATE.ERROR,StringUtil.format("{0}",AbstractException.exceptionAsJson(ex, true, false)));
			}
			throw new RuntimeException(StringUtil.format("Error while initializing Pelmerio Web Application {0}",getApplicationLogId()),ex);
		}

		// Initialize in a separate thread
		Task<Void> task = new Task<Void>() {
			@Override
			public String toString() {
				return "Async web app initialization";
			}
			@Override
			public Void execute(TaskExecutorContext context) throws TaskException {
				try {
					// With no application, nothing runs and the state is left unchanged.
					if(pelmerioApplication!=null) {
						AbstractPelmerioContextListener.this.initAsync(servletContext,TaskProgress.CONSOLE_PROGRESS);										
						pelmerioApplication.setState(PelmerioJ2EEApplication.STATE.INITIALIZED,null);
					}
				} catch(Throwable ex) {
					if(pelmerioApplication!=null) {
						pelmerioApplication.setState(PelmerioJ2EEApplication.STATE.ERROR,StringUtil.format("{0}",AbstractException.exceptionAsJson(ex, true, false)));
					}
					throw new TaskException(ex,"Error while initializing Pelmerio Web Application, {0}",getApplicationLogId());
				}
				return null;
			}
		};
		
		TaskExecutorService ts = Platform.getService(TaskExecutorService.class);
		TaskExecutor<Void> executor = ts.createExecutor(true);
		executor.exec(task,null,new CallbackImpl<Void>() {
			@Override
			public void failure(Throwable t) {
				Platform.log(t, "Error while initializing application asynchronously, {0}",getApplicationLogId());
			}
		});
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		ServletContext servletContext = sce.getServletContext();
		try {
			destroyApplication(servletContext,TaskProgress.CONSOLE_PROGRESS);
		} catch(Throwable ex) {
			throw new RuntimeException(StringUtil.format("Error while destroying Pelmerio Web Application"), ex);
		}
	}

	/**
	 * First initialization session, before going asynchronous
	 * @param servletContext
	 */
	public void initSync(ServletContext servletContext) throws Exception {
		try {
			// The finally block falls back to PelmerioJ2EEApplication.get() even when creation
			// throws, so contextInitialized can still record the ERROR state on it.
			this.pelmerioApplication = createPelmerioApplication(servletContext);
		} finally {
			if(pelmerioApplication==null) {
				this.pelmerioApplication = PelmerioJ2EEApplication.get();
			}
		}
		
		// Start the profiler when requested by the init parameter
		if(StringUtil.equals(getInitParameter(servletContext, "dwo-profiler"),"true")) {
			// Any value other than exactly "true" leaves the profiler off.
			Profiler.setAvailable(true);
			Profiler.startProfiler(new HighResolutionTimerJava());
		}
	}

	/**
	 * Asynchronous initialization session
	 * @throws JsonException 
	 */
	protected void initAsync(ServletContext servletContext, TaskProgress progress) throws JsonException {
		// Initialize the databases, if needed
		initDatabases(servletContext,progress);
	}

	/**
	 * Clearing the field makes a second call a no-op.
	 */
	public void destroyApplication(ServletContext servletContext, TaskProgress progress) throws Exception {
		if(pelmerioApplication!=null) {
			pelmerioApplication.close();
			pelmerioApplication = null;
		}
	}
	
	/**
	 * Create the {@link PelmerioJ2EEApplication} instance
	 */
	protected abstract PelmerioJ2EEApplication createPelmerioApplication(ServletContext servletContext) throws JsonException;

	/**
	 * Ensure the databases are deployed when needed
	 */
	protected void initDatabases(ServletContext servletContext, TaskProgress progress) throws JsonException {
		// Check that we have a server
		if(pelmerioApplication.getLocalJsonDBServer()!=null) {
			// Grab the flag for automatic deployment of the databases
			String deployDb = getInitParameter(servletContext, "dwo-auto-deploy-jsonstore");
			// pelmerioApplication must be non-null here; initAsync is only called when it is.
			// "true", "update" and "force" select deploy modes 0, 1 and 2, and any other value, or
			// no parameter, skips deployment.
			if(StringUtil.equals(deployDb,"true") || StringUtil.equals(deployDb,"force") || StringUtil.equals(deployDb,"update")) {
				int deployMode = 0;
				if(StringUtil.equals(deployDb,"force")) {
					deployMode = 2;
				} else if(StringUtil.equals(deployDb,"update")) {
					deployMode = 1;
				}
				long start = System.currentTimeMillis();
				try {
					pelmerioApplication.initDatabases(deployMode);
				} finally {
					long end = System.currentTimeMillis();
					// The field is read into a local and rechecked because destroyApplication can
					// clear it while this runs on the background thread. The time is logged even
					// when deployment fails.
					PelmerioJ2EEApplication app = pelmerioApplication;
					if(app!=null) {
						CommonsLogger.log("Auto deployed databases [{0}] to {1} in {2}ms", StringUtil.join(app.getManifest().getDatabases(), ","), app.getLocalJsonDBServer(), end-start);
					}
				}
			}
		}
	}
}
