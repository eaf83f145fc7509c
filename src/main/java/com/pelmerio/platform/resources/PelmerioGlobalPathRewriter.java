/*
 * Drops the "$" from a leading "/$pelmerio-libs/" segment; params are not read.
 */
package com.pelmerio.platform.resources;

import com.pelmerio.commons.services.path.PathRewriter;

/**
 * Rewrites "/$pelmerio-libs/..." to "/pelmerio-libs/...".
 */
public class PelmerioGlobalPathRewriter implements PathRewriter {

	@Override
	public String rewrite(String path, RequestParams params) {
		if(path.startsWith("/$pelmerio-libs/")) {
			// For example "/$pelmerio-libs/a/b.js" becomes "/pelmerio-libs/a/b.js".
			return "/pelmerio-libs/"+path.substring("/$pelmerio-libs/".length());
		}
		return path;
	}
}
