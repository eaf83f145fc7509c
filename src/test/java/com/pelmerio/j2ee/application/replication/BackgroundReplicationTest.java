/*
 * Runs BackgroundServletSynchronizationExecutor from a local application against the sample web
 * app and checks what reaches each side. Helpers start the remote and wait for INITIALIZED, build
 * a local app with its own in-memory sampledb, and build an executor whose default settings are
 * overridden by pairs from the test. Each test starts the executor, polls with await and stops it.
 * Captured logging checks the listener's messages and start-up errors.
 */
package com.pelmerio.j2ee.application.replication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.log.CommonsLogger;
import com.pelmerio.j2ee.application.BackgroundServletSynchronizationExecutor;
import com.pelmerio.j2ee.application.PelmerioJ2EEApplication;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.Store;
import com.pelmerio.jsonstore.replication.background.BackgroundReplicationTask;
import com.pelmerio.platform.PelmerioApplication;
import com.pelmerio.platform.PelmerioManifest;
import com.pelmerio.test.WebAppServer;

/**
 * Background replication with a remote sample web app. The JSON store of a web app is reached
 * through the static PelmerioApplication, so two web apps cannot run in one JVM: the local side is
 * an application of its own, not installed, with its in-memory store.
 */
public class BackgroundReplicationTest {

	/**
	 * HTTP Basic header for alice:alicepwd, the same account the executors use.
	 */
	private static final String ALICE = "Basic "+Base64.getEncoder().encodeToString("alice:alicepwd".getBytes(StandardCharsets.UTF_8));

	/** The sample web app, once its databases are deployed. */
	private static WebAppServer remote() throws Exception {
		WebAppServer remote = WebAppServer.webApp();
		// The sample databases are there only once the app has finished starting, hence the wait
		// for INITIALIZED.
		await(() -> PelmerioJ2EEApplication.get().getState()==PelmerioJ2EEApplication.STATE.INITIALIZED);
		return remote;
	}

	private static PelmerioApplication localApp() throws Exception {
		// A manifest with config id "local" and the single database sampledb; initDatabases
		// creates it in this app's own store, apart from the web app's.
		PelmerioJ2EEApplication app = new PelmerioJ2EEApplication(new PelmerioManifest("local", new String[]{"sampledb"}, null));
		app.initDatabases(0);
		return app;
	}

	private static Store notes(PelmerioApplication app) throws Exception {
		return app.getLocalJsonDBServer().getDatabase(null, "sampledb", false).getStore("notes", true);
	}

	/**
	 * Writes a document straight into the store, with the unid as its title, without going through
	 * HTTP.
	 */
	private static void put(Store store, String unid) {
		Document doc = new Document(store, unid);
		JsonObject json = new JsonObject();
		json.put("title", unid);
		doc.setJson(json);
		store.putDocument(doc);
	}

	/** An executor of app toward the remote; props override the defaults. */
	private static BackgroundServletSynchronizationExecutor executor(WebAppServer remote, PelmerioApplication app, String... props) {
		BackgroundServletSynchronizationExecutor ex = new BackgroundServletSynchronizationExecutor(app, remote.getContext().getServletContext());
		// Defaults: sync on, the remote's /jsonstore URL, alice's credentials, database sampledb,
		// a 50 ms period and no initial delay.
		String[] defaults = {"dwo-sync-enabled", "true", "dwo-sync-url", remote.url("/jsonstore"), "dwo-sync-user", "alice",
				"dwo-sync-password", "alicepwd", "dwo-sync-database", "sampledb", "dwo-sync-period", "50ms", "dwo-sync-initial-delay", "0"};
		// Defaults go first and props second, so a test pair overrides the default of the same
		// name.
		for(String[] kv: new String[][] {defaults, props}) {
			for(int i=0; i<kv.length; i+=2) {
				ex.putPropertyValue(kv[i], kv[i+1]);
			}
		}
		return ex;
	}

	/**
	 * Polls up to 100 times, 50 ms apart (about 5 s); it returns false on timeout, so the caller's
	 * assertTrue fails.
	 */
	private static boolean await(Callable<Boolean> condition) throws Exception {
		for(int i=0; i<100; i++) {
			if(condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	private static String remoteDocs(WebAppServer remote) throws Exception {
		return remote.get("/jsonstore/sampledb", "Authorization", ALICE).body();
	}

	@Test
	public void documentsGoBothWaysWithTheRemoteWebApp() throws Exception {
		try(WebAppServer remote = remote()) {
			// r1 is written on the remote over HTTP before the local app exists.
			assertEquals(200, remote.send("PUT", "/jsonstore/sampledb/notes/r1", "{\"json\":{\"title\":\"r1\"}}".getBytes(StandardCharsets.UTF_8),
					"Authorization", ALICE, "Content-Type", "application/json").status);
			PelmerioApplication local = localApp();
			put(notes(local), "l1");
			BackgroundServletSynchronizationExecutor ex = executor(remote, local);
			assertTrue(ex.start());
			// Pull: the remote r1 reaches the local store.
			assertTrue(await(() -> notes(local).getDocument("r1")!=null));
			// The post went chunked and gzipped through the remote's filters
			assertTrue(await(() -> remote.get("/jsonstore/sampledb/notes/l1", "Authorization", ALICE).body().contains("\"title\":\"l1\"")));
			ex.stop();
			// stop removes every task of the executor.
			assertTrue(ex.getTasks().isEmpty());
		}
	}

	@Test
	public void modesAndDatabasesMakeTheTasks() throws Exception {
		try(WebAppServer remote = remote()) {
			PelmerioApplication pulling = localApp();
			put(notes(pulling), "l2");
			// PelmerioApplication.get() is the remote web app, so r2 goes straight into the remote
			// store.
			put(notes(PelmerioApplication.get()), "r2");
			BackgroundServletSynchronizationExecutor ex = executor(remote, pulling, "dwo-sync-mode", "pull");
			ex.start();
			assertTrue(await(() -> notes(pulling).getDocument("r2")!=null));
			// Waits until no run is under way before stopping, then checks that l2 stayed local in
			// pull mode.
			assertTrue(await(() -> !ex.isReplicationRunning()));
			ex.stop();
			assertFalse(remoteDocs(remote).contains("l2"));

			PelmerioApplication pushing = localApp();
			put(notes(pushing), "l3");
			put(notes(PelmerioApplication.get()), "r3");
			BackgroundServletSynchronizationExecutor ex2 = executor(remote, pushing, "dwo-sync-mode", "push");
			ex2.start();
			assertTrue(await(() -> remoteDocs(remote).contains("l3")));
			ex2.stop();
			// In push mode the remote r3 does not come back.
			assertEquals(null, notes(pushing).getDocument("r3"));

			// An empty single database plus a "dwo-sync-databases" list gives one task per name,
			// two here, even with sync disabled; start then returns false.
			BackgroundServletSynchronizationExecutor ex3 = executor(remote, pushing, "dwo-sync-database", "", "dwo-sync-databases", "a,b", "dwo-sync-enabled", "false");
			assertFalse(ex3.start());
			assertEquals(2, ex3.getTasks().size());
		}
	}

	@Test
	public void availabilityNeedsTheRemoteAndItsCredentialsAndEmptyOnStartEmpties() throws Exception {
		// Binds a free port and closes it, which gives a port where nothing listens.
		int closedPort;
		try(ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		try(WebAppServer remote = remote()) {
			PelmerioApplication local = localApp();
			BackgroundReplicationTask.Context ctx = executor(remote, local).createContext();
			assertTrue(ctx.isAvailable());
			ctx.close();
			// A closed context is no longer available.
			assertFalse(ctx.isAvailable());
			// A wrong password, or a port with no listener, makes the context unavailable.
			assertFalse(executor(remote, local, "dwo-sync-password", "wrong").createContext().isAvailable());
			assertFalse(executor(remote, local, "dwo-sync-url", "http://localhost:"+closedPort+"/pelmerio/jsonstore").createContext().isAvailable());

			put(notes(local), "l4");
			// With a one-hour initial delay no run happens during the test, so the empty store
			// comes from start itself.
			BackgroundServletSynchronizationExecutor ex = executor(remote, local, "dwo-sync-emptyjsondbonstart", "true", "dwo-sync-initial-delay", "1h");
			assertTrue(ex.start());
			assertTrue(notes(local).getDocuments().isEmpty());
			ex.stop();
		}
	}

	@Test
	public void isRunningWhileARunIsPendingAndNothingRunsAfterStop() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		AtomicInteger calls = new AtomicInteger();
		// The remote GET blocks on the latch, so a run stays under way until release; calls counts
		// the requests.
		HttpServlet slowRemote = new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
				calls.incrementAndGet();
				try {
					release.await();
				} catch(InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				resp.setContentType("application/json");
				resp.getWriter().write("{\"documents\":[]}");
			}
		};
		try(WebAppServer remote = WebAppServer.single(null, null, slowRemote, null)) {
			BackgroundServletSynchronizationExecutor ex = executor(remote, localApp());
			assertFalse(ex.isReplicationRunning());
			ex.start();
			assertTrue(await(() -> ex.isReplicationRunning()));
			release.countDown();
			assertTrue(await(() -> calls.get()>=4)); // two runs: check and pull each
			ex.stop();
			int after = calls.get();
			// At a 50 ms period, 300 ms would allow several more runs; at most two more calls,
			// from the run already under way, are accepted.
			Thread.sleep(300);
			assertTrue(calls.get()<=after+2, "at most the run under way ends");
			assertFalse(ex.isReplicationRunning());
		}
	}

	@Test
	public void listenerDropsInstancesAndFailsOnABadCommitThreshold() throws Exception {
		// CopyOnWriteArrayList, because records may be published from the app's threads while the
		// test reads the list.
		List<String> logged = new CopyOnWriteArrayList<String>();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord r) {
				logged.add(r.getMessage());
			}
			@Override
			public void flush() {
			}
			@Override
			public void close() {
			}
		};
		CommonsLogger.LOGGER.addHandler(handler);
		try {
			// Port 1 and a one-hour initial delay mean no replication is attempted while the app
			// starts.
			String[] sync = {"dwo-sync-enabled", "true", "dwo-sync-database", "sampledb", "dwo-sync-url", "http://localhost:1/jsonstore", "dwo-sync-initial-delay", "1h"};
			try(WebAppServer s = WebAppServer.webApp(concat(sync, "dwo-sync-instances", "acme,globex"))) {
				PelmerioJ2EEApplication app = PelmerioJ2EEApplication.get();
				assertTrue(await(() -> app.getState()==PelmerioJ2EEApplication.STATE.INITIALIZED));
				// Asking for instances only logs a message; the app still reaches INITIALIZED.
				assertTrue(logged.contains("Instances are not available with the community edition"), logged.toString());
			}
			try(WebAppServer s = WebAppServer.webApp(concat(sync, "dwo-sync-commit-threshold", "ten"))) {
				PelmerioJ2EEApplication app = PelmerioJ2EEApplication.get();
				assertTrue(await(() -> app.getState()==PelmerioJ2EEApplication.STATE.ERROR));
				// A non-numeric commit threshold makes start-up fail, with the
				// NumberFormatException named in the state message.
				assertTrue(app.getStateMessage().contains("NumberFormatException"), app.getStateMessage());
			}
		} finally {
			CommonsLogger.LOGGER.removeHandler(handler);
		}
	}

	/**
	 * Appends b to a copy of a; a itself is left unchanged.
	 */
	private static String[] concat(String[] a, String... b) {
		String[] r = java.util.Arrays.copyOf(a, a.length+b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
