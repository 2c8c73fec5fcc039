package com.dorvira.fund.download;

import static org.junit.Assert.assertEquals;

import com.dorvira.common.download.DownloadEngine;
import com.dorvira.common.model.GvCategory;
import com.dorvira.common.model.GvExchange;
import com.dorvira.common.model.GvJobLog;
import com.dorvira.common.model.GvQuote;
import com.dorvira.common.model.GvSymbol;
import com.dorvira.common.orm.util.ORMUtil;
import com.dorvira.common.pref.PreferenceUtil;
import com.dorvira.fund.eu.download.EUFundDownloadEngine;
import com.dorvira.stub.SiteStub;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

import org.eclipse.jface.preference.IPreferenceStore;
import org.hibernate.Session;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Runs a download engine against the market web-site stand-in (SiteStub, reached through the
 * `proxy` and `proxy.port` preferences as the apps do) into the in-memory Derby database of the
 * test resource custom.hibernate.cfg.xml, and compares what was stored with the stand-in's data.
 *
 * HTTPClientUtil reads the proxy preferences once per JVM, so every test class of the run starts
 * its stand-in on the port the first one got.
 */
public abstract class DownloadTestSupport {

	/** What the database holds of a fund, or what the stand-in's data file says it should. */
	public record Fund(String name, String manager, Map<LocalDate, Double> closes) {
	}

	protected static SiteStub sites;

	/**
	 * 0 until the first test class starts its stub. After that it holds the port that class got,
	 * so later classes in the same JVM start on it, which is where HTTPClientUtil's proxy already
	 * points.
	 */
	private static int port = 0;

	@BeforeClass
	public static void startSites() throws IOException {
		sites = new SiteStub();
		port = sites.start(port);
		IPreferenceStore store = PreferenceUtil.getDefaultPreferenceStore();
		// The proxy preferences send the engines' requests to the local stub instead of the market
		// sites.
		store.setValue("proxy", "127.0.0.1");
		store.setValue("proxy.port", String.valueOf(port));
	}

	@AfterClass
	public static void stopSites() {
		sites.stop();
	}

	/** An empty database, no failing page, no historical prices (an EU run with errors sets them). */
	@Before
	public void emptyDatabase() {
		// Clears any page that an earlier test made fail, so it does not fail in this one.
		sites.clearFailures();
		// Reset because the preference store outlives a test, and an EU run with errors turns this
		// on.
		PreferenceUtil.getDefaultPreferenceStore().setValue(EUFundDownloadEngine.DOWNLOAD_HISTORICAL_PRICES_PROP_NAME, false);
		try {
			ORMUtil.beginTransaction();
			Session s = ORMUtil.getSession();
			// Rows that refer to symbols go first, then the symbols. Categories and exchanges are
			// deleted only once nothing refers to them.
			for (String entity : new String[] { "GvQuote", "GvSymbolCategory", "GvSymbol", "GvJobLog" }) {
				s.createQuery("delete " + entity).executeUpdate();
			}
			// Child categories go before their parents, because the parent reference would
			// otherwise keep the parents.
			s.createQuery("delete GvCategory where parent is not null").executeUpdate();
			s.createQuery("delete GvCategory").executeUpdate();
			s.createQuery("delete GvExchange").executeUpdate();
			ORMUtil.commitTransaction();
		} finally {
			ORMUtil.closeSession();
		}
	}

	/** What a market app's startup (<CC>FundStartup) stores before any job runs: its exchange, fund and asset-manager categories. */
	protected static void startupDefaults(GvExchange exchange, GvCategory fund, GvCategory assetManager) {
		try {
			ORMUtil.beginTransaction();
			Session s = ORMUtil.getSession();
			// New instances are built from the constants' code and description and saved, and the
			// asset-manager category is saved under the fund one.
			s.save(new GvExchange(exchange.getCode(), exchange.getDescription()));
			GvCategory parent = new GvCategory(fund.getDescription(), null);
			s.save(parent);
			s.save(new GvCategory(assetManager.getDescription(), parent));
			ORMUtil.commitTransaction();
		} finally {
			ORMUtil.closeSession();
		}
	}

	/** Runs the engine as the jobs do: download() (which adds its DatabaseDataAdapter), then the session closed. */
	protected static void download(DownloadEngine engine) throws Exception {
		try {
			engine.download();
		} finally {
			// Closed even when download() throws, so the assertions that follow read the stored
			// rows in a new session.
			ORMUtil.closeSession();
		}
	}

	/** The funds of the stand-in's data, keyed by the symbol column. */
	protected static Map<String, Fund> expected(List<Map<String, String>> funds, String symbolColumn,
			Function<Map<String, String>, Map<LocalDate, Double>> closes) {
		Map<String, Fund> expected = new TreeMap<>();
		for (Map<String, String> f : funds) {
			// A duplicate symbol keeps its last row. The closes are copied into a TreeMap, so a
			// failing comparison lists them by date.
			expected.put(f.get(symbolColumn), new Fund(f.get("name"), f.get("manager"), new TreeMap<>(closes.apply(f))));
		}
		return expected;
	}

	/** The fund's latest row only: its date (adjusted) and the close column. */
	protected static Function<Map<String, String>, Map<LocalDate, Double>> latest(String closeColumn,
			Function<LocalDate, LocalDate> date) {
		return f -> Collections.singletonMap(date.apply(LocalDate.parse(f.get("date"))), Double.valueOf(f.get(closeColumn)));
	}

	protected static Function<Map<String, String>, Map<LocalDate, Double>> latest(String closeColumn) {
		return latest(closeColumn, Function.identity());
	}

	/** EU and IT list pages show the date without its year: the engine puts it in the current one. */
	protected static LocalDate inCurrentYear(LocalDate date) {
		LocalDate now = LocalDate.now();
		// A December date read in January belongs to the year before, and any other date takes the
		// current year. The parsed year is ignored.
		boolean lastYear = date.getMonthValue() == 12 && now.getMonthValue() == 1;
		return date.withYear(lastYear ? now.getYear() - 1 : now.getYear());
	}

	/** A setting of the stand-in (sites/sites.properties), e.g. page.size.be. */
	protected static String siteSetting(String key) throws IOException {
		Properties p = new Properties();
		try (InputStream in = SiteStub.class.getResourceAsStream("/sites/sites.properties")) {
			p.load(in);
		}
		return p.getProperty(key);
	}

	/**
	 * Asserts that the exchange holds exactly the expected funds: name, the manager category
	 * (under the market's asset-manager category, linked by a GvSymbolCategory) and the quotes' closes;
	 * and that the asset-manager category holds each of their managers once.
	 */
	protected static void assertStored(String exchange, String assetManagerCategory, Map<String, Fund> expected) {
		try {
			Session s = ORMUtil.getSession();
			Map<String, String> managers = new HashMap<>();
			for (Object row : s.createQuery("select sc.gvSymbol.symbol, sc.gvCategory.description from GvSymbolCategory sc "
					+ "where sc.gvCategory.parent.description = :parent").setString("parent", assetManagerCategory).list()) {
				Object[] r = (Object[]) row;
				// put returns null only for a symbol's first link, so a fund linked to two
				// managers fails here.
				assertEquals("managers of " + r[0], null, managers.put((String) r[0], (String) r[1]));
			}
			Map<String, Map<LocalDate, Double>> closes = new HashMap<>();
			for (Object row : s.createQuery("select q from GvQuote q, GvSymbol sym where q.id.gvSymbol = sym "
					+ "and sym.gvExchange.code = :exchange").setString("exchange", exchange).list()) {
				GvQuote q = (GvQuote) row;
				closes.computeIfAbsent(q.getId().getGvSymbol().getSymbol(), k -> new TreeMap<>())
						.put(localDate(q.getId().getDate()), q.getCloze());
			}
			Map<String, Fund> stored = new TreeMap<>();
			for (Object row : s.createQuery("from GvSymbol sym where sym.gvExchange.code = :exchange")
					.setString("exchange", exchange).list()) {
				GvSymbol sym = (GvSymbol) row;
				Fund f = new Fund(sym.getDescription(), managers.get(sym.getSymbol()),
						closes.getOrDefault(sym.getSymbol(), new TreeMap<>()));
				// Two stored symbols with one code fail here, so one cannot hide the other.
				assertEquals("funds stored as " + sym.getSymbol(), null, stored.put(sym.getSymbol(), f));
			}
			assertEquals(expected, stored);

			// Made distinct and sorted to match the query, which is ordered by description.
			List<String> expectedManagers = new ArrayList<>(new TreeSet<>(expected.values().stream().map(Fund::manager).toList()));
			List<String> storedManagers = new ArrayList<>();
			for (Object d : s.createQuery("select c.description from GvCategory c where c.parent.description = :parent "
					+ "order by c.description").setString("parent", assetManagerCategory).list()) {
				storedManagers.add((String) d);
			}
			assertEquals("manager categories under " + assetManagerCategory, expectedManagers, storedManagers);
		} finally {
			ORMUtil.closeSession();
		}
	}

	/** The job log the download wrote: one row (the database is emptied before each test). */
	protected static GvJobLog jobLog() {
		try {
			List<?> logs = ORMUtil.getSession().createQuery("from GvJobLog").list();
			assertEquals("job log rows", 1, logs.size());
			return (GvJobLog) logs.get(0);
		} finally {
			ORMUtil.closeSession();
		}
	}

	/** Asserts that the last download ended in success; the details tell why not. */
	protected static void assertSuccess() {
		GvJobLog log = jobLog();
		assertEquals(String.valueOf(log.getCompletionDetails()), GvJobLog.STATUS_SUCCESS, log.getStatus());
	}

	private static LocalDate localDate(Date date) {
		// Copied into a plain Date first, because a java.sql.Date, as a date column may come back,
		// throws on toInstant(). The date is read in the JVM's zone.
		return new Date(date.getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}
}
