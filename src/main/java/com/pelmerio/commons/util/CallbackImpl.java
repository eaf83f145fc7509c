package com.pelmerio.commons.util;

import com.pelmerio.commons.Platform;

/**
 * Callback ignoring the results and logging the failures.
 */
public class CallbackImpl<T> implements Callback<T> {

	@Override
	public void success(T result) {
	}

	@Override
	public void failure(Throwable t) {
		Platform.log(t);
	}
}
