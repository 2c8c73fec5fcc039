package com.dorvira.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Starts the BE app of the build's install, set up as its wizard leaves it
 * (setup preference, custom configs, the sample database copied into a data
 * folder), and checks what its startup and its view do, at its first start
 * and at the next, after File > Exit.
 */
public class AppStartIT {

	private static String sample(Path custom, String name) throws Exception {
		return new String(Files.readAllBytes(custom.resolve("sample." + name)), "ISO-8859-1");
	}

	private static void write(Path custom, String name, String text) throws Exception {
		Path file = custom.resolve("custom." + name);
		// Files.write onto a hard link would change the build's copy as well. Deleting the link
		// first gives this install a file of its own.
		Files.deleteIfExists(file); // a link to the build's install
		Files.write(file, text.getBytes("ISO-8859-1"));
	}

	private static String console(Path work) throws Exception {
		return new String(Files.readAllBytes(work.resolve("console.log")), "ISO-8859-1");
	}

	/** The app's log once it holds text (or after two minutes, or once the app ended) */
	private static String waitFor(Process app, Path appLog, String text) throws Exception {
		String logged = "";
		// 240 rounds of 500 ms come to two minutes. The loop ends sooner once the text appears or
		// the app exits.
		for (int i = 0; i < 240 && !logged.contains(text) && app.isAlive(); i++) {
			Thread.sleep(500);
			logged = Files.exists(appLog) ? new String(Files.readAllBytes(appLog), "ISO-8859-1") : "";
		}
		return logged;
	}

	@Test
	public void startupFillsTheDatabaseAndOpensTheView() throws Exception {
		Path work = Files.createTempDirectory("app");
		Path install = work.resolve("be");
		// the build's install, linked, so that the build's copy stays as it is
		assertEquals(0, new ProcessBuilder("cp", "-al", Paths.get("target", "be").toAbsolutePath().toString(),
				install.toString()).inheritIO().start().waitFor());
		Path plugins = install.resolve("plugins");
		Path data = work.resolve("data");
		assertEquals(0, new ProcessBuilder("cp", "-r", plugins.resolve("GVBEFundExt/sample").toString(),
				data.toString()).inheritIO().start().waitFor());
		// The port is free at this moment. The socket is closed so that the app's log
		// configuration can bind it.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		Path orm = plugins.resolve("GVORMExt/custom");
		write(orm, "hibernate.cfg.xml", sample(orm, "hibernate.cfg.xml").replace("%%DATABASE_DIRECTORY%%", data.toString()));
		Path quartz = plugins.resolve("GVSchedulerExt/custom");
		write(quartz, "quartz.properties", sample(quartz, "quartz.properties"));
		Path log = plugins.resolve("GVLogExt/custom");
		write(log, "log4j.properties", sample(log, "log4j.properties").replace("%%PORT%%", String.valueOf(port)));
		Path home = work.resolve("home");
		Files.createDirectories(home.resolve(".gvfund"));
		String job = "com.dorvira.fund.eu.download.BEFundDownloadJob.schedule.";
		Files.write(home.resolve(".gvfund/gvfund.preferences"), ("fund.downloader.be.setup=true\n" + job + "enabled=true\n"
				+ job + "hour=6\n" + job + "minute=45\n").getBytes("ISO-8859-1"));

		String osgi = null;
		String launcher = null;
		for (File jar : plugins.toFile().listFiles()) {
			// The jars are matched by version prefix. If none matches, osgi or launcher stays null
			// and the command carries "null".
			if (jar.getName().startsWith("org.eclipse.osgi-3.")) {
				osgi = jar.getPath();
			} else if (jar.getName().startsWith("org.eclipse.equinox.launcher-1.")) {
				launcher = jar.getPath();
			}
		}
		List<String> command = new ArrayList<String>();
		// The app runs on the same Java installation as the test.
		command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		command.add("-Duser.home=" + home);
		command.add("-Dosgi.framework=file:" + osgi);
		command.add("-jar");
		command.add(launcher);
		for (String arg : new String[] { "-install", install.toString(), "-configuration",
				install.resolve("configuration").toString(), "-data", install.resolve("workspace").toString(), "-consoleLog" }) {
			command.add(arg);
		}
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(work.resolve("console.log").toFile()));
		// This keeps GTK from loading the accessibility bridge in the app's process.
		builder.environment().put("NO_AT_BRIDGE", "1");
		Path appLog = home.resolve(".gvfund/gvfund.log");
		Process app = builder.start();
		String logged;
		try {
			// the view's Download tab schedules the job as the preferences say
			logged = waitFor(app, appLog, "scheduled");
			assertTrue(console(work) + logged, logged.contains("scheduled") && logged.contains("06:45:00"));
			// File > Exit, as a user leaves the app: the workbench saves its state
			Robot robot = new Robot();
			robot.mouseMove(19, 12);
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			robot.delay(1000);
			for (int key : new int[] { KeyEvent.VK_DOWN, KeyEvent.VK_ENTER }) {
				robot.keyPress(key);
				robot.keyRelease(key);
			}
			// If the app has not exited within 60 seconds, waitFor returns false and the assertion
			// fails. The finally block still destroys the process.
			assertTrue(console(work), app.waitFor(60, TimeUnit.SECONDS));
		} finally {
			app.destroy();
			app.waitFor();
		}
		assertTrue(Files.exists(install.resolve("workspace/.metadata/.plugins/org.eclipse.e4.workbench/workbench.xmi")));

		// the next start, on that saved state, runs the startup again
		Files.move(appLog, work.resolve("first.log"));
		app = builder.start();
		try {
			String again = waitFor(app, appLog, "Scheduler GVFundScheduler_$_NON_CLUSTERED started");
			assertTrue(console(work) + again, again.contains("Executing startup procedure")
					&& again.contains("Scheduler GVFundScheduler_$_NON_CLUSTERED started"));
		} finally {
			app.destroy();
			app.waitFor();
		}

		// This query runs only after both app processes have ended, because embedded Derby lets
		// only one JVM boot a database at a time.
		Connection conn = DriverManager.getConnection("jdbc:derby:" + data);
		try {
			ResultSet rs = conn.createStatement().executeQuery("select code from gv_exchange");
			assertTrue(rs.next());
			assertEquals("befund", rs.getString(1));
			rs = conn.createStatement().executeQuery(
					"select c.description from gv_category c join gv_category p on c.parent_id = p.id where p.description = 'BE Fund'");
			assertTrue(rs.next());
			assertEquals("BE Asset Manager", rs.getString(1));
		} finally {
			conn.close();
		}
	}
}
