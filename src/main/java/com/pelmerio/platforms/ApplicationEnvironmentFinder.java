/*
 * Picks the runtime environment once per finder instance by probing the cloud platforms first,
 * then the on-premise servers, and falls back to a generic environment when nothing matches. The
 * result is computed while the object is being constructed and is kept for later lookups.
 */
package com.pelmerio.platforms;

import com.pelmerio.platforms.cloud.azure.AzureEnvironment;
import com.pelmerio.platforms.cloud.bluemix.BluemixEnvironment;
import com.pelmerio.platforms.cloud.heroku.HerokuEnvironment;
import com.pelmerio.platforms.cloud.oracle.OracleEnvironment;
import com.pelmerio.platforms.onprem.GenericEnvironment;
import com.pelmerio.platforms.onprem.tomcat.TomcatEnvironment;
import com.pelmerio.platforms.onprem.was.WasEnvironment;
import com.pelmerio.platforms.onprem.wasliberty.WasLibertyEnvironment;

public class ApplicationEnvironmentFinder {

	
	/**
	 * This initializer runs before the constructor body, so an override of
	 * findApplicationEnvironment in a subclass executes before that subclass's own fields are set.
	 */
	private ApplicationEnvironment environment = findApplicationEnvironment();

	public ApplicationEnvironmentFinder() {
	}
	
	public ApplicationEnvironment getApplicationEnvironment() {
		return environment;
	}

	/**
	 * The first match wins, so if several probes report true the earlier one is returned; for
	 * example, Bluemix is chosen over Tomcat.
	 */
	protected ApplicationEnvironment findApplicationEnvironment() {
		// Check if it is a cloud, we look for the cloudest first
		if(BluemixEnvironment.isBluemix()) {
			return BluemixEnvironment.get();
		}
		if(AzureEnvironment.isAzure()) {
			return AzureEnvironment.get();
		}
		if(OracleEnvironment.isOracle()) {
			return OracleEnvironment.get();
		}
		if(HerokuEnvironment.isHeroku()) {
			return HerokuEnvironment.get();
		}
		
		// Then the on-premise application servers
		if(TomcatEnvironment.isTomcat()) {
			return TomcatEnvironment.get();
		}
		if(WasLibertyEnvironment.isWasLiberty()) {
			return WasLibertyEnvironment.get();
		}
		if(WasEnvironment.isWas()) {
			return WasEnvironment.get();
		}
		return new GenericEnvironment();
	}
	
	

}
