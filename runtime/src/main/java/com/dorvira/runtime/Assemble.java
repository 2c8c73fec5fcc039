package com.dorvira.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;

/**
 * Builds the runtime of the apps, one Eclipse install per market:
 *
 * <pre>
 * java com.dorvira.runtime.Assemble ROOT OUT BUNDLES MARKETS
 *   ROOT    the repository (the module folders)
 *   OUT     runtime/target; OUT/eclipse holds the Eclipse bundles (jars),
 *           OUT/libs the third-party jars as lib/&lt;artifactId&gt;.jar names them
 *   BUNDLES the shared project modules, comma-separated (000_log,...)
 *   MARKETS cc:module[:application bundle], comma-separated (be:009_be,...,hk:015_hk:GVDefaultFundExt)
 * </pre>
 *
 * Each project bundle becomes a folder OUT/bundles/&lt;BSN&gt;: the module's
 * target/classes, its META-INF/MANIFEST.MF (with the packages of the jars on
 * its Bundle-ClassPath added to Export-Package), plugin.xml, plugin*.properties,
 * icons/, custom/ and lib/*.jar. The sample database OUT/sample-db/sample is
 * made with Derby from the sql.createTable.N statements of GVCommonUISQL.properties.
 * Each install OUT/&lt;cc&gt; gets plugins/ (the Eclipse jars, the shared project
 * bundles and the market's own bundle, with the sample database in its
 * sample/) and configuration/config.ini. A rebuild keeps the install's
 * workspace/, data/ and the files the setup wizard wrote into custom/.
 */
public final class Assemble {

	/** Bundles started early, with their start level (config.ini syntax) */
	private static final Map<String, String> START = Map.of(
			"org.eclipse.equinox.common", "@2:start",
			"org.apache.felix.scr", "@2:start",
			"org.eclipse.equinox.event", "@2:start",
			"org.eclipse.core.runtime", "@start");

	/** Jars in plugins/ that are not installed as bundles (the framework, the launcher) */
	private static final Set<String> NOT_INSTALLED = Set.of("org.eclipse.osgi", "org.eclipse.equinox.launcher");

	/** Files and folders of a module root that go into its bundle folder */
	private static final List<String> MODULE_FILES = List.of("plugin.xml", "icons", "custom");

	private static final String SAMPLE = "sample";

	private final Path root;
	private final Path out;
	private final Set<String> jdkPackages = new HashSet<>();
	/** lib/*.jar name -> the bundles that embed it */
	private final Map<String, Set<String>> embedded = new TreeMap<>();

	private Assemble(Path root, Path out) {
		this.root = root;
		this.out = out;
		for (Module m : ModuleLayer.boot().modules()) {
			jdkPackages.addAll(m.getPackages());
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("usage: Assemble ROOT OUT BUNDLES MARKETS");
			System.exit(2);
		}
		Assemble a = new Assemble(Paths.get(args[0]).toRealPath(), Paths.get(args[1]).toAbsolutePath().normalize());
		a.run(split(args[2]), split(args[3]));
	}

	private static List<String> split(String s) {
		return Arrays.stream(s.split("[,\\s]+")).map(String::trim).filter(t -> !t.isEmpty())
				.collect(Collectors.toList());
	}

	private void run(List<String> sharedModules, List<String> markets) throws Exception {
		Path bundles = out.resolve("bundles");
		Files.createDirectories(bundles);

		List<String> shared = new ArrayList<>();
		for (String module : sharedModules) {
			shared.add(makeBundle(module, bundles));
		}
		Map<String, String> own = new LinkedHashMap<>(); // market spec -> its bundle
		for (String spec : markets) {
			own.put(spec, makeBundle(spec.split(":")[1], bundles));
		}
		checkEmbedded();

		Path sql = bundles.resolve("GVCommonUIExt").resolve("GVCommonUISQL.properties");
		Path sample = out.resolve("sample-db").resolve(SAMPLE);
		makeSampleDatabase(sql, sample);

		List<Path> jars = new ArrayList<>();
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(out.resolve("eclipse"), "*.jar")) {
			ds.forEach(jars::add);
		}
		jars.sort(null);

		for (String spec : markets) {
			String[] p = spec.split(":");
			String bsn = own.get(spec);
			List<String> projectBundles = new ArrayList<>(shared);
			projectBundles.add(bsn);
			makeInstall(p[0], bsn, p.length > 2 ? p[2] : bsn, projectBundles, bundles, jars, sample);
		}
	}

	// ---------------------------------------------------------------- bundles

	/** Makes OUT/bundles/BSN from a module folder; returns the BSN */
	private String makeBundle(String module, Path bundles) throws IOException {
		Path dir = root.resolve(module);
		Path mfFile = dir.resolve("META-INF/MANIFEST.MF");
		if (!Files.isRegularFile(mfFile)) {
			throw new IOException(mfFile + " missing");
		}
		Manifest mf;
		try (InputStream in = Files.newInputStream(mfFile)) {
			mf = new Manifest(in);
		}
		Attributes main = mf.getMainAttributes();
		String bsn = header(main, "Bundle-SymbolicName", mfFile).split(";")[0].trim();

		Path classes = dir.resolve("target/classes");
		if (!Files.isDirectory(classes)) {
			throw new IOException(classes + " missing: build " + module + " first");
		}
		Path b = bundles.resolve(bsn);
		delete(b);
		copyTree(classes, b);
		for (String name : MODULE_FILES) {
			if (Files.exists(dir.resolve(name))) {
				copyTree(dir.resolve(name), b.resolve(name));
			}
		}
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "plugin*.properties")) {
			for (Path f : ds) {
				copyTree(f, b.resolve(f.getFileName().toString()));
			}
		}

		// embedded jars: copied in, and their packages exported
		Set<String> exported = new TreeSet<>();
		String exports = main.getValue("Export-Package");
		for (String clause : splitClauses(exports)) {
			exported.add(clause.split(";")[0].trim());
		}
		Set<String> added = new TreeSet<>();
		for (String entry : splitClauses(header(main, "Bundle-ClassPath", mfFile))) {
			String path = entry.split(";")[0].trim();
			if (path.equals(".")) {
				continue;
			}
			if (path.endsWith(".jar")) {
				Path lib = out.resolve("libs").resolve(Paths.get(path).getFileName());
				if (!Files.isRegularFile(lib)) {
					throw new IOException(mfFile + ": " + path + " is not a dependency of the runtime (" + lib + " missing)");
				}
				link(lib, b.resolve(path));
				embedded.computeIfAbsent(lib.getFileName().toString(), k -> new TreeSet<>()).add(bsn);
				for (String pkg : packages(lib)) {
					if (!exported.contains(pkg) && !jdkPackages.contains(pkg)) {
						added.add(pkg);
					}
				}
			}
			else {
				Files.createDirectories(b.resolve(path));
			}
		}
		if (!added.isEmpty()) {
			main.putValue("Export-Package", (exports == null || exports.isBlank() ? "" : exports.trim() + ",")
					+ String.join(",", added));
		}

		// own packages that are not exported: only the bundle itself sees them
		Set<String> own = packagesOf(classes);
		own.removeAll(exported);
		if (!own.isEmpty()) {
			System.out.println("[assemble] note: " + bsn + " does not export " + own);
		}

		Files.createDirectories(b.resolve("META-INF"));
		try (OutputStream o = Files.newOutputStream(b.resolve("META-INF/MANIFEST.MF"))) {
			mf.write(o);
		}
		return bsn;
	}

	/** Each third-party jar of the runtime's dependencies is embedded by one project bundle */
	private void checkEmbedded() throws IOException {
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(out.resolve("libs"), "*.jar")) {
			for (Path jar : ds) {
				Set<String> by = embedded.get(jar.getFileName().toString());
				if (by == null) {
					System.out.println("[assemble] warning: " + jar.getFileName()
							+ " is a dependency that no bundle embeds (add lib/" + jar.getFileName()
							+ " to the Bundle-ClassPath of the bundle that uses it)");
				}
				else if (by.size() > 1) {
					System.out.println("[assemble] warning: " + jar.getFileName() + " is embedded twice: " + by);
				}
			}
		}
	}

	private static String header(Attributes main, String name, Path file) throws IOException {
		String v = main.getValue(name);
		if (v == null || v.isBlank()) {
			throw new IOException(file + ": no " + name);
		}
		return v;
	}

	/** Splits a manifest header at the commas outside quotes */
	private static List<String> splitClauses(String value) {
		List<String> r = new ArrayList<>();
		if (value == null) {
			return r;
		}
		StringBuilder cur = new StringBuilder();
		boolean quoted = false;
		for (char c : value.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
			}
			if (c == ',' && !quoted) {
				r.add(cur.toString().trim());
				cur.setLength(0);
			}
			else {
				cur.append(c);
			}
		}
		if (cur.toString().trim().length() > 0) {
			r.add(cur.toString().trim());
		}
		return r;
	}

	/** The packages that hold classes in a jar */
	private static Set<String> packages(Path jar) throws IOException {
		Set<String> r = new TreeSet<>();
		try (JarFile jf = new JarFile(jar.toFile())) {
			for (Enumeration<? extends ZipEntry> e = jf.entries(); e.hasMoreElements();) {
				String n = e.nextElement().getName();
				int slash = n.lastIndexOf('/');
				if (n.endsWith(".class") && slash > 0 && !n.startsWith("META-INF/")) {
					r.add(n.substring(0, slash).replace('/', '.'));
				}
			}
		}
		return r;
	}

	/** The packages that hold classes in a class folder */
	private static Set<String> packagesOf(Path classes) throws IOException {
		try (var s = Files.walk(classes)) {
			return s.filter(f -> f.toString().endsWith(".class") && !f.getParent().equals(classes))
					.map(f -> classes.relativize(f.getParent()).toString().replace(f.getFileSystem().getSeparator(), "."))
					.collect(Collectors.toCollection(TreeSet::new));
		}
	}

	// ---------------------------------------------------------------- sample database

	/** A new Derby database in folder sample, with the tables of sql.createTable.1..N */
	private void makeSampleDatabase(Path sqlFile, Path sample) throws IOException, SQLException {
		Properties sql = new Properties();
		try (Reader r = Files.newBufferedReader(sqlFile, StandardCharsets.ISO_8859_1)) {
			sql.load(r);
		}
		List<String> statements = new ArrayList<>();
		for (int i = 1; sql.getProperty("sql.createTable." + i) != null; i++) {
			statements.add(sql.getProperty("sql.createTable." + i));
		}
		if (statements.isEmpty()) {
			throw new IOException(sqlFile + ": no sql.createTable.1");
		}
		delete(sample);
		Files.createDirectories(sample.getParent());
		System.setProperty("derby.stream.error.file", out.resolve("derby.log").toString());
		String url = "jdbc:derby:" + sample;
		try (Connection c = DriverManager.getConnection(url + ";create=true")) {
			c.setAutoCommit(false);
			try (Statement s = c.createStatement()) {
				for (String st : statements) {
					s.execute(st);
				}
			}
			c.commit();
		}
		try {
			DriverManager.getConnection(url + ";shutdown=true").close();
		}
		catch (SQLException e) {
			if (!"08006".equals(e.getSQLState())) { // the normal end of a database shutdown
				throw e;
			}
		}
		System.out.println("[assemble] sample database: " + statements.size() + " tables in " + sample);
	}

	// ---------------------------------------------------------------- installs

	private void makeInstall(String cc, String own, String app, List<String> projectBundles, Path bundles,
			List<Path> jars, Path sample) throws IOException {
		Path inst = out.resolve(cc);
		Path plugins = inst.resolve("plugins");
		Files.createDirectories(plugins);

		// what was there: the jars go, the project bundles keep the files of custom/
		Set<String> keep = new HashSet<>(projectBundles);
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(plugins)) {
			for (Path p : ds) {
				String name = p.getFileName().toString();
				if (Files.isDirectory(p) && keep.contains(name)) {
					try (DirectoryStream<Path> inner = Files.newDirectoryStream(p)) {
						for (Path q : inner) {
							if (!q.getFileName().toString().equals("custom")) {
								delete(q);
							}
						}
					}
				}
				else {
					delete(p);
				}
			}
		}

		Map<String, String> entries = new LinkedHashMap<>();
		for (Path jar : jars) {
			String name = jar.getFileName().toString();
			link(jar, plugins.resolve(name));
			String bsn = symbolicName(jar);
			if (bsn == null) {
				System.out.println("[assemble] note: " + name + " is not a bundle, not installed");
			}
			else if (!NOT_INSTALLED.contains(bsn)) {
				entries.put(name, START.getOrDefault(bsn, ""));
			}
		}
		for (String bsn : projectBundles) {
			copyTree(bundles.resolve(bsn), plugins.resolve(bsn));
			entries.put(bsn, "");
		}
		copyTree(sample, plugins.resolve(own).resolve(SAMPLE));

		Path conf = inst.resolve("configuration");
		delete(conf); // the framework's cache of the previous build's manifests
		Files.createDirectories(conf);
		try (Writer w = Files.newBufferedWriter(conf.resolve("config.ini"), StandardCharsets.ISO_8859_1)) {
			w.write("# Written by the build (runtime, Assemble): the " + cc + " app.\n");
			w.write("osgi.bundles=" + entries.entrySet().stream()
					.map(e -> "reference:file:" + e.getKey() + e.getValue())
					.collect(Collectors.joining(",\\\n  ")) + "\n");
			w.write("osgi.bundles.defaultStartLevel=4\n");
			// the project bundles require bundles and import no package: the
			// JDK's javax.*, org.w3c.*, org.xml.* come from the parent loader
			w.write("osgi.compatibility.bootdelegation=true\n");
			w.write("eclipse.application=" + app + ".application\n");
			w.write("eclipse.product=" + app + ".product\n");
			// the workbench builds the perspective afresh, so that its startup runs at every start
			w.write("clearPersistedState=true\n");
		}
		System.out.println("[assemble] " + inst + ": " + entries.size() + " bundles, application "
				+ app + ".application");
	}

	private static String symbolicName(Path jar) throws IOException {
		try (JarFile jf = new JarFile(jar.toFile())) {
			Manifest mf = jf.getManifest();
			String v = mf == null ? null : mf.getMainAttributes().getValue("Bundle-SymbolicName");
			return v == null ? null : v.split(";")[0].trim();
		}
	}

	// ---------------------------------------------------------------- files

	/** A hard link to a jar (they are only read), or a copy where links can't be made */
	private static void link(Path from, Path to) throws IOException {
		Files.createDirectories(to.getParent());
		Files.deleteIfExists(to);
		try {
			Files.createLink(to, from);
		}
		catch (IOException | UnsupportedOperationException e) {
			Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private static void copyTree(Path from, Path to) throws IOException {
		Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
			public FileVisitResult preVisitDirectory(Path d, BasicFileAttributes a) throws IOException {
				Files.createDirectories(to.resolve(from.relativize(d).toString()));
				return FileVisitResult.CONTINUE;
			}

			public FileVisitResult visitFile(Path f, BasicFileAttributes a) throws IOException {
				Files.copy(f, to.resolve(from.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.COPY_ATTRIBUTES);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	private static void delete(Path p) throws IOException {
		if (!Files.exists(p, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
			return;
		}
		Files.walkFileTree(p, new SimpleFileVisitor<Path>() {
			public FileVisitResult visitFile(Path f, BasicFileAttributes a) throws IOException {
				Files.delete(f);
				return FileVisitResult.CONTINUE;
			}

			public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException {
				Files.delete(d);
				return FileVisitResult.CONTINUE;
			}
		});
	}
}
