package com.pelmerio.platforms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.util.Lic;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.j2ee.platform.DefaultLicenceService;
import com.pelmerio.j2ee.platform.DefaultWebBeanExtension;
import com.pelmerio.j2ee.platform.DefaultWebPropertiesExtension;
import com.pelmerio.jsonstore.LocalJsonDBServer;
import com.pelmerio.jsonstore.sql.impl.full.SqlContext;
import com.pelmerio.platform.PelmerioApplication;

/**
 * Detection reads environment variables and system properties once per JVM, so each case runs
 * {@link Probe} in a JVM of its own, started with the variables and properties of the case.
 */
public class ApplicationEnvironmentFinderTest {

	@TempDir
	File dir;

	/** Prints what the environment of this JVM gives, as "@key=value" lines. */
	public static class Probe {
		public static void main(String[] args) throws Exception {
			ApplicationEnvironment env = new ApplicationEnvironmentFinder().getApplicationEnvironment();
			DefaultWebPropertiesExtension props = new DefaultWebPropertiesExtension();
			env.initWebPropertiesExtension(props);
			DefaultWebBeanExtension beans = new DefaultWebBeanExtension();
			env.initWebBeanExtension(beans);
			Object bean = beans.getBean("t", "n");
			System.out.println("@env="+Platform.getProperty("dwo.j2ee.environment.class")+" "+Platform.getProperty("dwo.j2ee.environment.cloud")+" "+String.join(",", env.getConfigFilesSuffixes()));
			System.out.println("@files="+props.getProperty("x")+","+props.getProperty("y")+","+props.getProperty("z")+" "+(bean!=null ? bean.getClass().getSimpleName() : null));
			System.out.println("@key="+env.loadLicenseKey(new DefaultLicenceService())+" "+Lic.isCommunityEdition());
			try {
				LocalJsonDBServer server = new PelmerioApplication(null).getLocalJsonDBServer();
				System.out.println("@store="+server+" "+server.isAvailable());
				SqlContext ctx = env.createEnvironmentSqlContext();
				if(ctx!=null) {
					try(Connection c = ctx.getConnection()) {
						System.out.println("@url="+c.getMetaData().getURL());
					}
				}
			} catch(Exception ex) {
				System.out.println("@error="+ex.getCause());
			}
		}
	}

	private static Map<String,String> probe(List<String> env, List<String> props) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path")));
		for(String p: props) {
			cmd.add("-D"+p);
		}
		cmd.add(Probe.class.getName());
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		pb.environment().keySet().removeAll(Arrays.asList("VCAP_SERVICES", "AZURE_TOMCAT8_HOME", "ORACLE_DOMAIN_CONFIG_DIR", "DATABASE_URL"));
		for(int i=0; i<env.size(); i+=2) {
			pb.environment().put(env.get(i), env.get(i+1));
		}
		Process p = pb.start();
		String out;
		try(InputStream is = p.getInputStream()) {
			out = StreamUtil.readString(is, "UTF-8");
		}
		assertEquals(0, p.waitFor(), out);
		Map<String,String> r = new HashMap<String,String>();
		for(String line: out.split("\n")) {
			if(line.startsWith("@")) {
				r.put(line.substring(1, line.indexOf('=')), line.substring(line.indexOf('=')+1).trim());
			}
		}
		r.put("out", out);
		return r;
	}

	private void write(String path, String text) throws Exception {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void environmentsAreDetectedInOrderAndReadTheirFilesInOrder() throws Exception {
		write("base/conf/pelmerio.properties", "x=base\nz=base\n");
		write("base/conf/pelmerio-beans.xml", "<beans><bean type=\"t\" name=\"n\" class=\"java.util.ArrayList\"/></beans>");
		write("base/conf/pelmerio-license.txt", " KEY-BASE\n");
		write("home/pelmerio.properties", "x=home\ny=home\n");
		write("home/pelmerio-beans.xml", "<beans><bean type=\"t\" name=\"n\" class=\"java.util.HashMap\"/></beans>");
		write("home/pelmerio-license.txt", "KEY-HOME");
		String base = new File(dir, "base").getPath(), home = new File(dir, "home").getPath();
		List<String> clouds = Arrays.asList("VCAP_SERVICES", "{}", "AZURE_TOMCAT8_HOME", "/azure", "ORACLE_DOMAIN_CONFIG_DIR", "/oracle", "DATABASE_URL", "postgres://u:p@localhost:5432/db");
		List<String> onprem = Arrays.asList("catalina.base="+base, "wlp.install.dir="+home, "was.install.root="+home, "catalina.home="+home);
		String[] expected = {"bluemix.BluemixEnvironment true .bluemix,.cloud", "azure.AzureEnvironment true .azure,.cloud",
				"oracle.OracleEnvironment true .oracle,.cloud", "heroku.HerokuEnvironment true .heroku,.cloud",
				"tomcat.TomcatEnvironment false .tomcat,.onprem", "wasliberty.WasLibertyEnvironment false .wasliberty,.onprem",
				"was.WasEnvironment false .was,.onprem", "onprem.GenericEnvironment false .onprem"};
		for(int i=0; i<expected.length; i++) {
			List<String> env = new ArrayList<String>(clouds.subList(Math.min(i*2, 8), 8));
			env.addAll(Arrays.asList("HOME", home));
			Map<String,String> r = probe(env, onprem.subList(Math.max(i-4, 0), 4));
			assertTrue(r.get("env").endsWith(expected[i]), r.get("out"));
			// The licence is read, but the stand-in accepts no key
			assertTrue(r.get("key").endsWith(" true"), r.get("out"));
			if(i==1) {
				// Azure: HOME first, then the Tomcat files; the HOME licence file is read directly
				assertEquals("home,home,base HashMap", r.get("files"));
				assertEquals("KEY-HOME true", r.get("key"));
			} else if(i==3) {
				// Heroku: the store gets the DATABASE_URL context, which does not answer for user u
				assertEquals("in-memory JSON store (org.postgresql.Driver) false", r.get("store"));
			} else if(i==4) {
				// Tomcat: catalina.base/conf before catalina.home, for each kind of file
				assertEquals("base,home,base ArrayList", r.get("files"));
				assertEquals("KEY-BASE true", r.get("key"));
				assertEquals("in-memory JSON store true", r.get("store"));
			}
		}
	}

	@Test
	public void databaseUrlWithoutPasswordFails() throws Exception {
		Map<String,String> r = probe(Arrays.asList("DATABASE_URL", "postgres://pelmerio@localhost:5432/pelmerio"), Arrays.<String>asList());
		assertTrue(r.get("error").startsWith("com.pelmerio.commons.util.SQLExceptionEx: "), r.get("out"));
	}

	@Test
	@EnabledIfEnvironmentVariable(named="PELMERIO_TEST_PG", matches="1")
	public void databaseUrlGivesAPostgreSqlContextThatConnects() throws Exception {
		Map<String,String> r = probe(Arrays.asList("DATABASE_URL", "postgres://pelmerio:pelmerio@localhost:5432/pelmerio"), Arrays.<String>asList());
		assertEquals("in-memory JSON store (org.postgresql.Driver) true", r.get("store"), r.get("out"));
		assertEquals("jdbc:postgresql://localhost:5432/pelmerio", r.get("url"));
	}
}
