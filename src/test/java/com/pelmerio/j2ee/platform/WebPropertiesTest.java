package com.pelmerio.j2ee.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelmerio.test.WebAppServer;

/**
 * The settings of the sample web app: WEB-INF/pelmerio.properties, then the WEB-INF file of each
 * suffix of the environment (here the generic one, ".onprem"), then the system properties; ${name}
 * in context and filter init parameters.
 */
public class WebPropertiesTest {

	@TempDir
	File dir;

	@Test
	public void initParametersAreResolvedFromTheSettingsInOrder() throws Exception {
		System.setProperty("t.c", "sys");
		System.setProperty("t.e", "sys");
		String mobile = "{\"cloud\":\"${dwo.j2ee.environment.cloud}\",\"a\":\"${t.a}\",\"b\":\"${t.b}\",\"c\":\"${t.c}\",\"d\":\"${t.d}\",\"e\":\"${t.e}\"}";
		try(WebAppServer s = WebAppServer.webAppWith(dir,
				"WEB-INF/pelmerio.properties", "t.a=webinf\n",
				"WEB-INF/pelmerio.onprem.properties", "t.a=onprem\nt.b=onprem\nt.c=onprem\nt.gzip=false\n",
				"override-web.xml", "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"3.0\">"
					+"<context-param><param-name>dwo-mobile-properties</param-name><param-value>"+mobile+"</param-value></context-param>"
					+"<filter><filter-name>gzip</filter-name><init-param><param-name>handleResponse</param-name><param-value>${t.gzip}</param-value></init-param></filter></web-app>")) {
			WebAppServer.Response r = s.get("/mobile/validate", "Authorization", "Basic YWxpY2U6YWxpY2Vwd2Q=", "Accept-Encoding", "gzip");
			assertEquals(200, r.status);
			assertEquals("{\"dn\":\"alice\",\"cn\":\"Alice Admin\",\"properties\":{\"cloud\":\"false\",\"a\":\"webinf\",\"b\":\"onprem\",\"c\":\"onprem\",\"d\":\"\",\"e\":\"sys\"}}", r.body());
			assertNull(r.header("Content-Encoding"));
		} finally {
			System.clearProperty("t.c");
			System.clearProperty("t.e");
		}
	}
}
