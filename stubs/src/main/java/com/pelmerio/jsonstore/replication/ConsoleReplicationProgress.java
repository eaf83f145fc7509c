// Stand-in for the JSON store engine (not the real one): in memory, see "Stand-ins (stubs/)" in the README.
package com.pelmerio.jsonstore.replication;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.tasks.TaskProgress;

/**
 * Logs the replication progress.
 */
public class ConsoleReplicationProgress extends TaskProgress {

	public void notify(Object o) {
		Platform.log("Replication: {0}", o);
	}
}
