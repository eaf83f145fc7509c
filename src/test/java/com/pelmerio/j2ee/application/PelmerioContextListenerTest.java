/*
 * Starts the sample web app in embedded Jetty with given init parameters, then checks the
 * application state, the auto-deploy log line and teardown. Log records of CommonsLogger.LOGGER
 * are captured into an in-memory buffer; the handler is added before each test and removed after
 * it.
 */
package com.pelmerio.j2ee.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.pelmerio.commons.log.CommonsLogger;
import com.pelmerio.commons.util.profiler.Profiler;
import com.pelmerio.jsonstore.LocalJsonDBServer;
import com.pelmerio.test.WebAppServer;

/**
 * Start and stop of the sample web app through its context listener.
 */
public class PelmerioContextListenerTest {

	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private final StreamHandler handler = new StreamHandler(log, new SimpleFormatter());

	/**
	 * StreamHandler buffers its output, so it is flushed before the buffer is read.
	 */
	private String logged() {
		handler.flush();
		return log.toString();
	}

	@BeforeEach
	public void capture() {
		CommonsLogger.LOGGER.addHandler(handler);
	}

	@AfterEach
	public void release() {
		CommonsLogger.LOGGER.removeHandler(handler);
	}

	/**
	 * Polls every 50 ms, at most 100 times (about 5 s), while the app is INITIALIZING, then
	 * returns whatever state it has, so a timeout shows up as a failed state assertion.
	 */
	private static PelmerioJ2EEApplication.STATE awaitState(PelmerioJ2EEApplication app) throws InterruptedException {
		for(int i=0; i<100 && app.getState()==PelmerioJ2EEApplication.STATE.INITIALIZING; i++) {
			Thread.sleep(50);
		}
		return app.getState();
	}

	@Test
	public void startDeploysDatabasesAndStopClosesTheApplication() throws Exception {
		// Started before the web app; the assertion below checks that it is enabled while the app
		// runs with "dwo-profiler" set to true.
		Profiler.startProfiler(null);
		LocalJsonDBServer server;
		try(WebAppServer s = WebAppServer.webApp("dwo-auto-deploy-jsonstore", "force", "dwo-profiler", "true")) {
			PelmerioJ2EEApplication app = PelmerioJ2EEApplication.get();
			assertEquals("sample", app.getManifest().getConfigId());
			assertTrue(Profiler.isEnabled());
			assertEquals(PelmerioJ2EEApplication.STATE.INITIALIZED, awaitState(app));
			// (?s) lets .* cross line breaks, since SimpleFormatter writes each record on two
			// lines.
			assertTrue(logged().matches("(?s).*Auto deployed databases \\[sampledb\\] to in-memory JSON store in \\d+ms.*"), logged());
			server = app.getLocalJsonDBServer();
			assertTrue(server.getDatabase(null, "sampledb", false)!=null);
		}
		// Closing the server ends the application: the static accessor returns null, and the
		// server kept from before no longer has sampledb.
		assertNull(PelmerioJ2EEApplication.get());
		assertNull(server.getDatabase(null, "sampledb", false));
	}

	@Test
	public void failingInitIsRecordedAndOtherDeployValuesSkipDeployment() throws Exception {
		// Malformed JSON in "dwo-mobile-information" puts the app in ERROR, and its services then
		// answer 503.
		try(WebAppServer s = WebAppServer.webApp("dwo-mobile-information", "{\"server\":")) {
			PelmerioJ2EEApplication app = PelmerioJ2EEApplication.get();
			assertEquals(PelmerioJ2EEApplication.STATE.ERROR, app.getState());
			assertTrue(app.getStateMessage().contains("Error while parsing JSON"), app.getStateMessage());
			assertEquals(503, s.get("/mobile/validate").status);
		}
		try(WebAppServer s = WebAppServer.webApp("dwo-auto-deploy-jsonstore", "no")) {
			PelmerioJ2EEApplication app = PelmerioJ2EEApplication.get();
			assertEquals(PelmerioJ2EEApplication.STATE.INITIALIZED, awaitState(app));
			assertNull(app.getLocalJsonDBServer().getDatabase(null, "sampledb", false));
			assertFalse(logged().contains("Auto deployed"), logged());
		}
	}
}
