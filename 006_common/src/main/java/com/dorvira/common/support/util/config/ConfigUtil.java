package com.dorvira.common.support.util.config;

import com.dorvira.common.log.PluginLogManager;

import java.io.File;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Configuration of the running platform: install area, plug-in folders,
 * platform log and the configuration details printed in error reports and
 * in the About dialog.
 * <p>
 * Outside OSGi (command-line tools) the platform methods return null.
 */
public class ConfigUtil
{
    /** The system property of the install area (a file: URL) */
    private static final String INSTALL_AREA_PROP_NAME = "osgi.install.area";
    
    private static final String FILE_PROTOCOL = "file:";
    
    private static final SimpleDateFormat formatter = 
        new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z");

    /**
     * Convert a path given as a file: URL (e.g. the osgi.install.area
     * property followed by a folder name) to a file system path:
     * the protocol is removed, escaped characters (%20...) are decoded and
     * the separators are those of the platform.
     * If the path starts with "null" (the property was not set) the install
     * area of the running platform is used instead, or the current folder.
     * A path which is not a file: URL is returned as a file path.
     * 
     * @param path the URL, e.g. "file:/opt/gvfund/data"
     * @return the file path, e.g. "/opt/gvfund/data"; null if path is null
     */
    public static String preparePath(String path)
    {
        if (path == null)
            return null;

        String result = path;

        // the install area property was not set
        if (result.startsWith("null"))
        {
            String installArea = getInstallArea();
            if (installArea == null)
            {
                installArea = new StringBuffer(System.getProperty("user.dir"))
                    .append(File.separator).toString();
            }
            result = new StringBuffer(installArea).append(result.substring(4))
                .toString();
        }

        if (result.regionMatches(true, 0, FILE_PROTOCOL, 0, FILE_PROTOCOL.length()))
        {
            result = result.substring(FILE_PROTOCOL.length());
            // file:///path or file://host/path
            while (result.startsWith("//"))
            {
                result = result.substring(1);
            }
            // decode the %XX escapes (UTF-8); a '+' stays as it is
            result = URLDecoder.decode(result.replace("+", "%2B"), StandardCharsets.UTF_8);
            // file:/C:/path on Windows
            if (File.separatorChar == '\\' && result.length() > 2
                && result.charAt(0) == '/' && result.charAt(2) == ':')
            {
                result = result.substring(1);
            }
        }

        return new File(result).getPath();
    }

    /**
     * Return the folder of the given plug-in (bundles are installed as
     * folders) as an absolute path that ends with the file separator.
     * 
     * @param id the plug-in id (Bundle-SymbolicName)
     * @return the folder; null if there is no such plug-in, or the platform
     *         is not running
     */
    public static String getPluginPath(String id)
    {
        if (id == null)
            return null;

        try
        {
            if (!Platform.isRunning())
                return null;

            Bundle bundle = Platform.getBundle(id);
            if (bundle == null)
                return null;

            File file = FileLocator.getBundleFileLocation(bundle).orElse(null);
            if (file == null || !file.isDirectory())
            {
                // a jar'ed plug-in: its content extracted by the platform
                URL entry = bundle.getEntry("/");
                if (entry == null)
                    return null;
                URL url = FileLocator.toFileURL(entry);
                file = new File(preparePath(url.toExternalForm()));
            }

            String path = file.getAbsolutePath();
            if (!path.endsWith(File.separator))
            {
                path = new StringBuffer(path).append(File.separator).toString();
            }
            return path;
        }
        catch (Throwable t)
        {
            PluginLogManager.getLogger(ConfigUtil.class).error(
                new StringBuffer("..unable to find the folder of plugin ")
                    .append(id).toString(), t);
        }
        return null;
    }

    /**
     * @return the full path of the platform log file (.log of the workspace
     *         metadata); null if the platform is not running
     */
    public static String getPlatformLogFilePath()
    {
        try
        {
            if (Platform.isRunning())
            {
                IPath path = Platform.getLogFileLocation();
                if (path != null)
                    return path.toOSString();
            }
        }
        catch (Throwable t)
        {
            PluginLogManager.getLogger(ConfigUtil.class).error(
                "..unable to find the platform log file", t);
        }
        return null;
    }

    /**
     * Print the configuration of the platform: date, product, Java and
     * operating system, memory, the locations of the platform, its log,
     * the plug-ins with their version and state, and the system properties.
     * 
     * @param out where to print
     */
    public static void printPlatformConfiguration(PrintWriter out)
    {
        if (out == null)
            return;

        out.println("*** Date: " + formatter.format(new Date()));
        out.println("");

        // platform
        out.println("*** Platform:");
        boolean running = false;
        try
        {
            running = Platform.isRunning();
        }
        catch (Throwable t)
        {
            running = false;
        }
        if (running)
        {
            try
            {
                IProduct product = Platform.getProduct();
                if (product != null)
                {
                    out.println("Product: " + product.getName() + " ("
                        + product.getId() + ")");
                    out.println("Application: " + product.getApplication());
                    if (product.getDefiningBundle() != null)
                    {
                        out.println("Product plug-in: "
                            + product.getDefiningBundle().getSymbolicName()
                            + " " + product.getDefiningBundle().getVersion());
                    }
                }
                out.println("OS: " + Platform.getOS() + ", WS: "
                    + Platform.getWS() + ", Arch: " + Platform.getOSArch()
                    + ", NL: " + Platform.getNL());
                out.println("Install location: "
                    + toString(Platform.getInstallLocation()));
                out.println("Configuration location: "
                    + toString(Platform.getConfigurationLocation()));
                out.println("Instance location: "
                    + toString(Platform.getInstanceLocation()));
                out.println("Platform log: " + getPlatformLogFilePath());
                String[] args = Platform.getCommandLineArgs();
                if (args != null)
                {
                    StringBuffer buffer = new StringBuffer();
                    for (int i = 0; i < args.length; i++)
                    {
                        buffer.append(args[i]).append(' ');
                    }
                    out.println("Command line: " + buffer.toString().trim());
                }
            }
            catch (Throwable t)
            {
                out.println("Unable to read the platform: " + t);
            }
        }
        else
        {
            out.println("The platform is not running");
        }
        out.println("");

        // java and os
        out.println("*** Java and operating system:");
        out.println("Java: " + System.getProperty("java.version") + " ("
            + System.getProperty("java.vendor") + ") "
            + System.getProperty("java.home"));
        out.println("VM: " + System.getProperty("java.vm.name") + " "
            + System.getProperty("java.vm.version"));
        out.println("OS: " + System.getProperty("os.name") + " "
            + System.getProperty("os.version") + " "
            + System.getProperty("os.arch"));
        out.println("User dir: " + System.getProperty("user.dir"));
        Runtime runtime = Runtime.getRuntime();
        out.println("Memory (KB): free " + (runtime.freeMemory() / 1024)
            + ", total " + (runtime.totalMemory() / 1024) + ", max "
            + (runtime.maxMemory() / 1024));
        out.println("Processors: " + runtime.availableProcessors());
        out.println("");

        // plug-ins
        if (running)
        {
            out.println("*** Plug-ins:");
            try
            {
                Bundle[] bundles = getBundles();
                if (bundles != null)
                {
                    List lines = new ArrayList();
                    for (int i = 0; i < bundles.length; i++)
                    {
                        lines.add(new StringBuffer(String.valueOf(bundles[i]
                            .getSymbolicName())).append(" (").append(
                            bundles[i].getVersion()).append(") ").append(
                            getStateName(bundles[i].getState())).toString());
                    }
                    Collections.sort(lines);
                    Iterator it = lines.iterator();
                    while (it.hasNext())
                    {
                        out.println(it.next());
                    }
                }
            }
            catch (Throwable t)
            {
                out.println("Unable to list the plug-ins: " + t);
            }
            out.println("");
        }

        // system properties
        out.println("*** System properties:");
        try
        {
            Properties props = System.getProperties();
            List names = new ArrayList();
            Iterator it = props.keySet().iterator();
            while (it.hasNext())
            {
                names.add(String.valueOf(it.next()));
            }
            Collections.sort(names);
            it = names.iterator();
            while (it.hasNext())
            {
                String name = (String) it.next();
                out.println(name + "=" + escape(props.getProperty(name)));
            }
        }
        catch (Throwable t)
        {
            out.println("Unable to read the system properties: " + t);
        }
        out.flush();
    }

    /**
     * @return the install area URL of the platform, or null
     */
    private static String getInstallArea()
    {
        String installArea = System.getProperty(INSTALL_AREA_PROP_NAME);
        if (installArea != null)
            return installArea;
        try
        {
            if (Platform.isRunning())
            {
                Location location = Platform.getInstallLocation();
                if (location != null && location.getURL() != null)
                    return location.getURL().toExternalForm();
            }
        }
        catch (Throwable t)
        {
            // not running in OSGi
        }
        return null;
    }

    /**
     * @return the installed bundles, read through a bundle context
     */
    private static Bundle[] getBundles()
    {
        BundleContext context = null;
        Bundle self = FrameworkUtil.getBundle(ConfigUtil.class);
        if (self != null)
            context = self.getBundleContext();
        if (context == null)
        {
            // the system bundle always has a context
            Bundle system = Platform.getBundle("org.eclipse.osgi");
            if (system != null)
                context = system.getBundleContext();
        }
        if (context == null)
            return null;
        return context.getBundles();
    }

    private static String getStateName(int state)
    {
        switch (state)
        {
            case Bundle.UNINSTALLED:
                return "UNINSTALLED";
            case Bundle.INSTALLED:
                return "INSTALLED";
            case Bundle.RESOLVED:
                return "RESOLVED";
            case Bundle.STARTING:
                return "STARTING";
            case Bundle.STOPPING:
                return "STOPPING";
            case Bundle.ACTIVE:
                return "ACTIVE";
            default:
                return String.valueOf(state);
        }
    }

    private static String toString(Location location)
    {
        if (location == null || location.getURL() == null)
            return "none";
        return location.getURL().toExternalForm();
    }

    /**
     * Show line ends and other control characters of a property value
     */
    private static String escape(String value)
    {
        if (value == null)
            return "";
        StringBuffer buffer = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (c == '\n')
                buffer.append("\\n");
            else if (c == '\r')
                buffer.append("\\r");
            else if (c == '\t')
                buffer.append("\\t");
            else if (c < ' ')
                buffer.append("\\u").append(
                    Integer.toHexString(0x10000 | c).substring(1));
            else
                buffer.append(c);
        }
        return buffer.toString();
    }
}
