/*
 * Abstract subclass of ServiceExecutor that declares no members of its own.
 */
package com.pelmerio.j2ee.servlet.server.servlet;

import com.pelmerio.j2ee.servlet.server.executor.ServiceExecutor;

public abstract class MultiServiceExecutor extends ServiceExecutor {
}
