/*
 * Abstract base type for responses that adds no members to HttpServletResponse.
 */
package com.pelmerio.j2ee.servlet.server.servlet;

import javax.servlet.http.HttpServletResponse;

public abstract class MultiHttpServletResponse implements HttpServletResponse {
}
