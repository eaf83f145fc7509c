package com.pelmerio.commons.log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Per-thread stack of contexts keeping the log records emitted during a request.
 */
public class LogContext {

	private static final ThreadLocal<Deque<LogContext>> contexts = new ThreadLocal<Deque<LogContext>>() {
		@Override
		protected Deque<LogContext> initialValue() {
			return new ArrayDeque<LogContext>();
		}
	};

	private final List<LogRecord> records = new ArrayList<LogRecord>();

	public static void pushContext() {
		contexts.get().push(new LogContext());
	}

	/**
	 * Removes the current context, dropping the records it still keeps.
	 */
	public static void popContext() {
		contexts.get().pop();
	}

	/**
	 * The current context, or null.
	 */
	public static LogContext getContext() {
		return contexts.get().peek();
	}

	public void addRecord(LogRecord r) {
		records.add(r);
	}

	/**
	 * Writes the kept records to the logger (null: the default one), and forgets them unless keep.
	 */
	public void logRecords(Logger logger, boolean keep) {
		Logger l = logger!=null ? logger : CommonsLogger.LOGGER;
		for(LogRecord r: records) {
			l.log(r);
		}
		if(!keep) {
			records.clear();
		}
	}
}
