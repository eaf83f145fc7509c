package com.pelmerio.commons.services.path;

/**
 * Rewrites request paths.
 */
public interface PathRewriter {

	/**
	 * Values the rewriter hands to the request.
	 */
	public interface RequestParams {
		public void put(String key, Object value);
	}

	/**
	 * The rewritten path, or the path itself when it is unchanged.
	 */
	public String rewrite(String path, RequestParams params);
}
