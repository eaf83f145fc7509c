/*
 * Publishes the mobile REST entry point: it appends an OpenAPI description of the validate API to
 * the inherited descriptions and binds the path part "validate" to a MobileValidateService.
 */
package com.pelmerio.j2ee.services.mobile;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.HttpServiceDescription;
import com.pelmerio.commons.services.impl.PelmerioHttpServiceDescription;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.commons.services.rest.RestServiceFactory;

import java.util.List;

/**
 * Factory for the "mobile" service
 */
public class MobileRestServiceFactory extends RestServiceFactory {

	public MobileRestServiceFactory(String pathInfo) {
		super(pathInfo);
	}

	/**
	 * Add the mobile service description
	 */
	@Override
	public void getServicesDescriptions(List<HttpServiceDescription> list) {
    	// The inherited descriptions are added first, so the mobile entry is appended after them
    	// rather than replacing them.
    	super.getServicesDescriptions(list);
        list.add( new PelmerioHttpServiceDescription(this, "mobile-validate", "Mobile", "Mobile validate connection APIs", "Mobile", "/openapi/Mobile_Validate.json"));
	}

	@Override
	protected void createServicesBinders(List<RestServiceBinder> binders) {
		// Add a mobile validate entry point
		binders.add(new RestServiceBinder(new String[] { "validate" }) {
			@Override
			public HttpService createService(HttpServiceContext context, String[] parts) {
				// A new service is created for each request, so no state is shared between calls.
				return new MobileValidateService();
			}
		});
	}
}
