package com.pelmerio.commons.util;

import java.util.Map;

/**
 * Exception that carries extra information.
 */
public interface IExceptionEx {

	/**
	 * Returns the extra information, created when create is true and none exists yet.
	 */
	public Map<String,Object> getExtraInformation(boolean create);
}
