package com.pelmerio.j2ee.servlet.resources;

public class PelmerioLibsRewritingFilter extends AbstractRewritingFilter {
	/**
	 * Replaces "$pelmerio-libs" in responses with "/pelmerio-libs/" unless the "url" init parameter
	 * overrides it.
	 */
	public PelmerioLibsRewritingFilter() {
		super("$pelmerio-libs", "/pelmerio-libs/");
	}
}
