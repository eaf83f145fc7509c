/*
 * A ServletException that keeps the given throwable as its cause and holds a map of extra
 * information created on first request.
 */
package com.pelmerio.j2ee.servlet;

import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.util.IExceptionEx;
import com.pelmerio.commons.util.StringUtil;

import java.util.Map;

import javax.servlet.ServletException;

/**
 * Extended servlet exception.
 * 
 * 
 */
public class ServletExceptionEx extends ServletException implements IExceptionEx {
	private static final long serialVersionUID = 1L;
	
	private Map<String,Object> extraInformation;
	
	public ServletExceptionEx(Throwable nextException) {
		// The cause must be non-null here, as its message is read before anything else.
		super(nextException.getMessage());
		initCause(nextException);
	}
	
	public ServletExceptionEx(Throwable nextException, String msg, Object... parameters) {
		super(StringUtil.format(msg,parameters));
		initCause(nextException);
	}
	
	@Override
	public Map<String, Object> getExtraInformation(boolean create) {
		// With create false and no earlier creation, null is returned.
		if(extraInformation==null && create) {
			extraInformation = new JsonObject.LinkedMap();
		}
		return extraInformation;
	}	
}
