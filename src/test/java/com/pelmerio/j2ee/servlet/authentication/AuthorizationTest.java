package com.pelmerio.j2ee.servlet.authentication;

import static com.pelmerio.j2ee.servlet.authentication.BasicAndAutoLoginTest.basic;
import static com.pelmerio.j2ee.servlet.authentication.HandlersTest.sample;
import static com.pelmerio.test.WebAppServer.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.regex.Matcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelmerio.j2ee.servlet.security.SecurityFilter;
import com.pelmerio.test.WebAppServer;

public class AuthorizationTest {

	/** The sample beans with another constraints class and list (url pattern, property, value triples). */
	static String beans(String cls, String... c) throws Exception {
		String list = "";
		for(int i=0; i<c.length; i+=3) {
			list += "<bean class=\"com.pelmerio.config.http.HttpConstraintsStatic$Constraint\"><property name=\"urlPattern\">" + c[i]
					+ "</property><property name=\"" + c[i+1] + "\">" + c[i+2] + "</property></bean>";
		}
		return sample("WEB-INF/pelmerio-beans.xml").replace("HttpConstraintsStatic\"", cls + "\"").replaceFirst("(?s)<list>.*?</list>", Matcher.quoteReplacement("<list>" + list + "</list>"));
	}

	static String statuses(WebAppServer s, String auth, String... paths) throws Exception {
		String b = "";
		for(String p: paths) b += (auth==null ? s.get(p) : s.get(p, "Authorization", basic(auth))).status + " ";
		return b.trim();
	}

	@Test
	public void staticConstraints(@TempDir File dir) throws Exception {
		try(WebAppServer s = webAppWith(dir, "WEB-INF/pelmerio-beans.xml", beans("HttpConstraintsStatic", "/mobile/*", "anonymous", "true",
				"/social/*", "groups", "staff", "/me/*", "userIds", "alice", "/admin/*/alice", "deny", "true", "/admin/*", "roles", "admin",
				"/jsonstore/*", "authenticated", "true"))) {
			String[] paths = {"/mobile/validate", "/social/preferences", "/me/preferences", "/admin/users/bob", "/admin/users/alice", "/jsonstore/sampledb"};
			assertEquals("200 401 401 401 401 401", statuses(s, null, paths));
			assertEquals("200 200 401 401 401 200", statuses(s, "bob:bobpwd", paths));
			assertEquals("200 401 200 200 401 200", statuses(s, "alice:alicepwd", paths));
			assertTrue(s.get("/admin/users/bob", "Authorization", basic("bob:bobpwd")).body().contains("\"code\":401"));
		}
	}

	@Test
	public void traceSecurityFilterAndAuthRequired(@TempDir File dir) throws Exception {
		try(WebAppServer s = webAppWith(new File(dir, "a"), "WEB-INF/pelmerio-beans.xml", beans("HttpConstraintsTrace"))) {
			assertEquals("200 200", statuses(s, null, "/mobile/validate") + " " + statuses(s, "bob:bobpwd", "/admin/users/alice"));
		}
		String security = "<filter><filter-name>security</filter-name><filter-class>" + SecurityFilter.class.getName()
				+ "</filter-class></filter><filter-mapping><filter-name>security</filter-name><url-pattern>/*</url-pattern></filter-mapping></web-app>";
		try(WebAppServer s = webAppWith(new File(dir, "b"), "override-web.xml", filterParams("authentication", "enabled", "false").replace("</web-app>", security))) {
			assertEquals(0, s.get("/me/preferences").bytes.length);
			assertEquals("401 200", statuses(s, null, "/me/preferences", "/mobile/validate"));
		}
		try(WebAppServer s = webAppWith(new File(dir, "c"), "override-web.xml", filterParams("authentication", "httpConstraints", "none"))) {
			assertEquals("401 200", statuses(s, null, "/mobile/validate") + " " + statuses(s, "bob:bobpwd", "/admin/users/alice"));
		}
		try(WebAppServer s = webAppWith(new File(dir, "d"), "override-web.xml", filterParams("authentication", "httpConstraints", "none", "auth-required", "false"))) {
			assertEquals("200", statuses(s, null, "/mobile/validate"));
		}
	}
}
