/*
 * Points MonitorEnv at one temporary home for the whole class and checks the files that check()
 * creates under bin. It also checks the defaults and lower bounds of the typed settings, that
 * setters write server.properties, and that saving leaves no descriptor open on that file. The
 * content-type table round trip and the virtual-appliance welcome flag are covered too. All tests
 * share the home and MonitorEnv's static properties, so a test removes the keys it reads before
 * checking their defaults.
 */
package jet.server.monitor.jrmon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import jet.server.util.MIMETypeTable;

/** The monitor's settings file, its typed settings, the content-type table and the welcome flag. */
public class MonitorEnvSettingsTest {
	private static File home;

	@BeforeClass
	public static void setUp() throws IOException {
		home = Files.createTempDirectory("monhome").toFile();
		new File(home, "bin").mkdirs();
		// MONITOR_HOME is set before check() so that check() creates its files in the temporary
		// home.
		System.setProperty(MonitorEnv.MONITOR_HOME, home.getPath());
		MonitorEnv.check();
	}

	/**
	 * Reads server.properties from disk to see what the setters actually wrote, rather than the
	 * in-memory copy.
	 */
	private static Properties saved() throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(home, "bin/server.properties"))) {
			p.load(in);
		}
		return p;
	}

	@Test
	public void settingsAreCreatedAndSavedWithMinimumsAndDefaults() throws IOException {
		assertTrue(new File(home, "bin/server.properties").exists());
		MonitorEnv.getProperties().remove(MonitorEnv.MONITOR_REFRESH_INTERVAL);
		// With the key removed the default is 10000; a request for 500 is raised to the minimum of
		// 1000, both on disk and in memory.
		assertEquals(10000, MonitorEnv.getDefaultRefreshInterval());
		MonitorEnv.setDefaultRefreshInterval(500);
		assertEquals("1000", saved().getProperty(MonitorEnv.MONITOR_REFRESH_INTERVAL));
		assertEquals(1000, MonitorEnv.getDefaultRefreshInterval());

		MonitorEnv.getProperties().remove(MonitorEnv.MONITOR_MAX_REPORT_SAVE_NUMBER);
		MonitorEnv.getProperties().remove(MonitorEnv.MONITOR_MAX_REPORT_SAVE_TIME);
		assertEquals(2000, MonitorEnv.getMaxNumberSaveReport());
		assertEquals(5, MonitorEnv.getMaxTimeSaveReport());
		// A negative count is stored as 0, while a save time of 30 is kept as given.
		MonitorEnv.setMaxNumberSaveReport(-3);
		MonitorEnv.setMaxTimeSaveReport(30);
		assertEquals("0", saved().getProperty(MonitorEnv.MONITOR_MAX_REPORT_SAVE_NUMBER));
		assertEquals(30, MonitorEnv.getMaxTimeSaveReport());

		MonitorEnv.getProperties().remove("last.user.login.time");
		MonitorEnv.getProperties().remove("last.user.logout.time");
		// Without their keys, the login time defaults to shown and the logout time to hidden;
		// reading the logout default also writes "false" to the file.
		assertTrue(MonitorEnv.isDisplayUserLastLoginTime());
		assertFalse(MonitorEnv.isDisplayUserLastLogoutTime());
		assertEquals("false", saved().getProperty("last.user.logout.time"));
		MonitorEnv.setDisplayUserLastLogoutTime(true);
		assertTrue(MonitorEnv.isDisplayUserLastLogoutTime());
		assertEquals("true", saved().getProperty("last.user.logout.time"));
	}

	@Test
	public void savingAndReadingTheSettingsCloseTheFile() throws IOException {
		MonitorEnv.savePropToFile();
		assertTrue(MonitorEnv.getServerProperties().size() > 0);
		String name = new File(home, "bin/server.properties").getCanonicalPath();
		int open = 0;
		// Counts the entries of /proc/self/fd that link to the settings file, so this check relies
		// on a procfs system such as Linux.
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds)
				if (Files.isSymbolicLink(fd) && name.equals(Files.readSymbolicLink(fd).toString()))
					open++;
		}
		assertEquals(0, open);
	}

	@Test
	public void contentTypeTableIsWrittenAndRead() throws IOException {
		assertTrue(new File(home, "bin/content-type.properties").exists());
		// Lookups are expected to ignore case: ".PDF" finds the PDF type, and "IMAGE/JPEG" below
		// finds both JPEG extensions in the order asserted.
		assertEquals("application/pdf", MonitorEnv.getMimeTypeTable().getMIMEType(".PDF"));
		MIMETypeTable t = MIMETypeTable.getDefaultMIMETypeTable();
		t.put("rpt", "application/x-report");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		t.save(out);
		MIMETypeTable back = new MIMETypeTable(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("application/x-report", back.getMIMEType("rpt"));
		assertArrayEquals(new String[] { "jpeg", "jpg" }, back.getExtensions("IMAGE/JPEG"));
	}

	@Test
	public void virtualApplianceWelcomeFlag() {
		// The flag is off until set, and setting it creates virtualAppliance.properties under bin.
		assertFalse(MonitorEnv.getShowVirtualApplianceWelcomePage());
		MonitorEnv.setShowVirtualApplianceWelcomePage(true);
		assertTrue(new File(home, "bin/virtualAppliance.properties").exists());
		assertTrue(MonitorEnv.getShowVirtualApplianceWelcomePage());
		MonitorEnv.setShowVirtualApplianceWelcomePage(false);
		assertFalse(MonitorEnv.getShowVirtualApplianceWelcomePage());
	}
}
