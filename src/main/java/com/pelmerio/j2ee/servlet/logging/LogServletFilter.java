package com.pelmerio.j2ee.servlet.logging;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.log.LogContext;
import com.pelmerio.commons.log.LogService;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.j2ee.servlet.server.AbstractFilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class LogServletFilter extends AbstractFilter {
	
	private static final String ATTR_FORCELOG = "_dwo_forcelog";
	
	private LogService svc;
	private boolean enabled;
	private boolean forceLog;		// Whether all the requests must be handled in forceLog mode
	private String forceLogParam;	// Request parameter used to temporary update forceLog setting
	

	public LogServletFilter() {
		super();
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	
	@Override
	public void init(FilterConfig config) throws ServletException {
		svc = Platform.getService(LogService.class);
		
		// Check if the log premortem must be activated
		String v = getInitParameter(config, "enabled");
		if(StringUtil.isNotEmpty(v)) {
			this.enabled = Boolean.parseBoolean(v);
		} else {
			this.enabled = true;
		}
		if(this.enabled) {
			svc.setPremortemEnabled(true);
		}
		// Check if forceLog must be activated for all the requests
		String fl = getInitParameter(config, "forcelog");
		if(StringUtil.isNotEmpty(fl)) {
			this.forceLog = Boolean.parseBoolean(fl);
		}
		if(this.forceLog) {
			svc.setForceLog(true);
		}
		// And get the force log overriding parameter
		this.forceLogParam = getInitParameter(config,"forcelog-param");
		
	}


	@Override
	public void destroy() {
	}
	
	
	
	@Override
	public void doFilter(ServletRequest _request, ServletResponse _response, FilterChain chain)  throws IOException, ServletException {
		
		// Check if we should log in this context
		if(enabled && svc.isPremortemEnabled()) {
			boolean forceLog = svc.isForceLog();
			// Overriding forceLog with session attribute or parameter if not empty
			if(StringUtil.isNotEmpty(forceLogParam) && _request.getParameterMap().containsKey(forceLogParam)) {
				String p = _request.getParameter(forceLogParam);
				if(StringUtil.equals(p,"true")) {
					HttpSession session = ((HttpServletRequest)_request).getSession(true);
					session.setAttribute(ATTR_FORCELOG, true);
					forceLog = true;
					Platform.log("Set forcelog for session #{0}",session.getId());
				} else
				if(StringUtil.equals(p,"false")) {
					HttpSession session = ((HttpServletRequest)_request).getSession(true);
					session.removeAttribute(ATTR_FORCELOG);
					Platform.log("Reset forcelog for session #{0}",session.getId());
				} else
				if(StringUtil.isEmpty(p)) {
					forceLog = true;
					Platform.log("Temporary request forcelog");
				}
			} else {
				// Check for a session value
				HttpSession session = ((HttpServletRequest)_request).getSession(false);
				if(session!=null && session.getAttribute(ATTR_FORCELOG)!=null) {
					forceLog = true;
				}
			}
			
			LogContext.pushContext(); 
			try {
				chain.doFilter(_request, _response);
			} finally {
				if(forceLog) {
					// And always log anything that may be left
					try {
						LogContext ctx = LogContext.getContext();
						if(ctx!=null) {
							ctx.logRecords(null,false);
						}
					} catch(Throwable e) {
						Platform.log(e);
					}
				}
				LogContext.popContext(); 
			}
			
		} else {
			chain.doFilter(_request, _response);
		}
	}

}
