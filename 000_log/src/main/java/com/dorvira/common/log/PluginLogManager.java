package com.dorvira.common.log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.net.SocketNode;
import org.apache.log4j.spi.RootLogger;

/**
 * Logging of the plug-ins on log4j 1.2. The client configuration
 * (custom/custom.log4j.properties, made by the log setup wizard from the sample
 * with the port filled in) sends the events to the log server of this class,
 * started with the first logger,
 * which writes them into the application log file. Without a client
 * configuration, as in the command-line tools, the events go to that file
 * directly.
 */
public class PluginLogManager {

	public static String CONFIG_DIR_CLIENT_CUSTOM = "custom";

	public static String CONFIG_FILENAME_CLIENT_SAMPLE = "sample.log4j.properties";

	public static String CONFIG_FILENAME_CLIENT_CUSTOM = "custom.log4j.properties";

	public static String LOG_PATTERN = "%d %-5p [%t] %c - %m%n";

	private static boolean configured = false;

	private static int port = -1;

	private static ServerSocket server = null;

	public static synchronized Logger getLogger(Class clazz) {
		if (!configured) {
			configured = true;
			URL custom = PluginLogManager.class.getClassLoader().getResource(CONFIG_FILENAME_CLIENT_CUSTOM);
			if (custom != null) {
				Properties props = new Properties();
				try {
					InputStream in = custom.openStream();
					props.load(in);
					in.close();
					port = Integer.parseInt(props.getProperty("log4j.appender.server.Port").trim());
				} catch (Exception e) {
					port = -1;
				}
				// the server first: the client connects as it is configured
				startServer();
				PropertyConfigurator.configure(props);
			} else {
				BasicConfigurator.configure(newFileAppender());
				LogManager.getRootLogger().setLevel(Level.INFO);
			}
		}
		return Logger.getLogger(clazz);
	}

	/**
	 * @return the path of the application log file.
	 */
	public static String getLogFilename() {
		File dir = new File(System.getProperty("user.home"), ".gvfund");
		dir.mkdirs();
		return new File(dir, "gvfund.log").getPath();
	}

	private static RollingFileAppender newFileAppender() {
		try {
			RollingFileAppender appender = new RollingFileAppender(new PatternLayout(LOG_PATTERN), getLogFilename());
			appender.setMaxFileSize("1MB");
			return appender;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Starts the log server on the port of the client configuration, if there
	 * is one and the server is not running yet.
	 */
	public static synchronized void startServer() {
		getLogger(PluginLogManager.class);
		if (port <= 0 || server != null) {
			return;
		}
		try {
			server = new ServerSocket(port);
		} catch (IOException e) {
			getLogger(PluginLogManager.class).warn(e.getMessage(), e);
			return;
		}
		final Hierarchy hierarchy = new Hierarchy(new RootLogger(Level.DEBUG));
		hierarchy.getRootLogger().addAppender(newFileAppender());
		final ServerSocket listener = server;
		Thread thread = new Thread("log server") {
			public void run() {
				while (!listener.isClosed()) {
					try {
						Socket socket = listener.accept();
						Thread node = new Thread(new SocketNode(socket, hierarchy), "log client");
						node.setDaemon(true);
						node.start();
					} catch (IOException e) {
						// closed by shutdownServer
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	public static synchronized void shutdownServer() {
		LogManager.shutdown();
		configured = false;
		if (server != null) {
			try {
				server.close();
			} catch (IOException e) {
			}
			server = null;
		}
	}
}
