// Stand-in for the JSON store engine (not the real one): in memory, see "Stand-ins (stubs/)" in the README.
package com.pelmerio.jsonstore.sql.impl.full.context;

import com.pelmerio.jsonstore.sql.impl.full.SqlContext;

/**
 * Base SQL context.
 */
public abstract class SqlContextImpl implements SqlContext {

	// Kept for the real engine, which creates its tables when true; the stand-in emits no DDL
	private boolean emitDDL = true;

	public void setEmitDDL(boolean emitDDL) {
		this.emitDDL = emitDDL;
	}
}
