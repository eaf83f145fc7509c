package com.pelmerio.commons.log;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.util.StringUtil;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Log through java.util.logging.
 * <p>
 * While a LogContext is pushed and the premortem log is enabled, the records are kept in the
 * context, and an error writes them all.
 * </p>
 */
public class CommonsLogger {

	public static final Logger LOGGER = Logger.getLogger("com.pelmerio");

	public static void log(String msg, Object... params) {
		log(Level.INFO, null, msg, params);
	}

	public static void log(Level level, Throwable t, String msg, Object... params) {
		LogRecord r = new LogRecord(level, msg!=null ? StringUtil.format(msg, params) : String.valueOf(t));
		r.setThrown(t);
		r.setLoggerName(LOGGER.getName());
		r.setSourceClassName(null); // Not inferred later from another place
		LogContext ctx = LogContext.getContext();
		if(ctx!=null && Platform.getService(LogService.class).isPremortemEnabled()) {
			ctx.addRecord(r);
			if(level==Level.SEVERE) {
				ctx.logRecords(null, false);
			}
		} else {
			LOGGER.log(r);
		}
	}
}
