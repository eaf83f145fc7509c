/*
 * Gives instance finders an empty init, so subclasses that use no filter configuration need not
 * override it.
 */
package com.pelmerio.j2ee.application.instance;

import com.pelmerio.j2ee.application.PelmerioJ2EEInstanceFinder;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

/**
 * Default implementation for a simple {@link PelmerioJ2EEInstanceFinder}.
 */
public abstract class AbstractInstanceFinder implements PelmerioJ2EEInstanceFinder {

	protected AbstractInstanceFinder() {
		super();
	}

	/**
	 * Ignores the filter configuration and never throws.
	 */
	@Override
	public void init(FilterConfig config) throws ServletException {
	}

}
