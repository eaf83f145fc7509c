/*
 * Each createPathRewriter call builds a new PelmerioGlobalPathRewriter. GlobalPathRewriterFilter
 * decides when to call it and how the rewriter is used.
 */
package com.pelmerio.j2ee.servlet.resources;

import com.pelmerio.commons.services.path.PathRewriter;
import com.pelmerio.platform.resources.PelmerioGlobalPathRewriter;

/**
 * Plugs the Pelmerio global path rewriter into GlobalPathRewriterFilter.
 */
public class PelmerioGlobalPathRewriterFilter extends GlobalPathRewriterFilter {
    @Override
    protected PathRewriter createPathRewriter() {
        return new PelmerioGlobalPathRewriter();
    }
}
