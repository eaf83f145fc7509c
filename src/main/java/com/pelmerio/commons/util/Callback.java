package com.pelmerio.commons.util;

/**
 * Receives the result of an asynchronous execution.
 */
public interface Callback<T> {

	public void success(T result);

	public void failure(Throwable t);
}
