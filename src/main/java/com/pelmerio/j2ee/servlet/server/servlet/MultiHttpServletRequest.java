/*
 * Abstract base type for requests that adds no members to HttpServletRequest.
 */
package com.pelmerio.j2ee.servlet.server.servlet;

import javax.servlet.http.HttpServletRequest;

public abstract class MultiHttpServletRequest implements HttpServletRequest {
}
