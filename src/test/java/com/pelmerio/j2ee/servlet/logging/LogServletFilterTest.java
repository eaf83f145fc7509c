package com.pelmerio.j2ee.servlet.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.log.CommonsLogger;
import com.pelmerio.test.WebAppServer;

public class LogServletFilterTest {

	final List<String> written = new ArrayList<String>();

	final HttpServlet servlet = new HttpServlet() {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
			Platform.log("in request {0}", req.getParameter("n"));
		}
	};

	@Test
	public void recordsAreWrittenWhenTheRequestIsForced() throws Exception {
		Handler h = new Handler() {
			@Override
			public void publish(LogRecord r) {
				written.add(r.getMessage());
			}
			@Override
			public void flush() {
			}
			@Override
			public void close() {
			}
		};
		CommonsLogger.LOGGER.addHandler(h);
		try {
			try(WebAppServer s = WebAppServer.single(new LogServletFilter(), WebAppServer.params("forcelog-param", "forcelog"), servlet, null)) {
				for(String q: new String[] {"n=1", "n=2&forcelog", "n=3&forcelog=true", "n=4", "n=5&forcelog=false", "n=6"}) {
					s.get("/?"+q);
				}
				String id = s.getCookies().get("JSESSIONID").split("\\.")[0];
				assertEquals("[Temporary request forcelog, in request 2, Set forcelog for session #"+id+", in request 3, in request 4, Reset forcelog for session #"+id+"]", written.toString());
			}
			written.clear();
			try(WebAppServer s = WebAppServer.single(new LogServletFilter(), WebAppServer.params("forcelog", "true"), servlet, null)) {
				s.get("/?n=7");
				assertTrue(written.contains("in request 7"), written.toString());
			}
		} finally {
			CommonsLogger.LOGGER.removeHandler(h);
		}
	}
}
