package com.pelmerio.commons.util;

import java.sql.SQLException;

/**
 * SQL exception with a cause and a formatted message.
 */
public class SQLExceptionEx extends SQLException {

	private static final long serialVersionUID = 1L;

	public SQLExceptionEx(Throwable next) {
		super(next!=null ? next.getMessage() : null, next);
	}

	public SQLExceptionEx(Throwable next, String msg, Object... params) {
		super(StringUtil.format(msg, params), next);
	}
}
