/*
 * Stand-in for the market web sites, for tests and local runs.
 *
 * One HTTP proxy on 127.0.0.1. The apps reach it through their `proxy` and `proxy.port`
 * preferences, so commons-httpclient sends it absolute-URL request lines
 * ("GET http://www.morningstar.be/fundselect/result.aspx?...&pageno=0 HTTP/1.1").
 * It answers the requests of every download engine of 001_dorvira (EU, IT, HK/TW, OZ/NZ,
 * SG, UK), the historical prices of europerformance.fr and IPUtil's two calls.
 * Every page is built from the data files in /sites/ on the class path: sites.properties
 * (hosts, page sizes, labels) and one <market>.csv per market, one row per fund and date;
 * the page shows the latest row of a fund, the history pages all its rows.
 * The form of each page is the one its engine parses (shared/SITES.md).
 *
 * Start: java -jar GVSiteStub-1.0.0.jar [port]   (0 or none: any free port; the port is printed)
 * Tests: new SiteStub().start(0), failPage("be", 1), failUrl("..."), requests(), stop().
 */
package com.dorvira.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class SiteStub {

    /** The markets of the EU engine (IT is its subclass). */
    static final List<String> EU = List.of("be", "de", "dk", "es", "fi", "fr", "nl", "no", "se", "it");

    record Page(int status, String body, Charset charset, String location) {}

    static final Page ERROR = new Page(500, "<html><head><title>Server error</title></head><body>"
        + "<h1>Server error</h1><p>An error occurred while processing your request.</p></body></html>",
        StandardCharsets.ISO_8859_1, null);

    private final Properties conf = new Properties();
    private final Map<String, List<Map<String, String>>> data = new HashMap<>();
    private final Set<String> failing = ConcurrentHashMap.newKeySet();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final ResourceBundle bundle;   // the engines' bundle GVSchedulerExt, when on the class path
    private volatile String sessionIsin;   // europerformance.fr keeps the ISIN posted to Menu.po in its session
    private HttpServer server;
    private ExecutorService pool;

    public SiteStub() {
        try (InputStream in = resource("sites.properties")) {
            conf.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ResourceBundle b = null;
        try {
            b = ResourceBundle.getBundle("GVSchedulerExt");
        } catch (MissingResourceException e) {
            // not on the class path: the labels of sites.properties are used
        }
        bundle = b;
    }

    public static void main(String[] args) throws IOException {
        int port = new SiteStub().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Market web-site stand-in: HTTP proxy on 127.0.0.1:" + port);
    }

    /** Starts the proxy on 127.0.0.1 (port 0: any free port) and returns the bound port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
        }
    }

    /**
     * Makes a list page answer the error page (status 500, contains "error" and "Error").
     * market: be..se, it, hk, tw, oz, nz, sg, uk; page: as the engine counts
     * (EU/IT pageno from 0, HK/TW pageno from 1, OZ/NZ hdnPageNumber from 0, SG 0,
     * UK 0 = first broadsheet page of any section, k = k-th continuation page).
     */
    public void failPage(String market, int page) {
        failing.add(market + ":" + page);
    }

    /** Makes an EU or IT list page (pageno from 0) answer its pager alone: the marker 'N+1' and no table. */
    public void emptyPage(String market, int page) {
        failing.add("empty:" + market + ":" + page);
    }

    /** Makes every request whose URL (http://host/path?query) contains the fragment answer the error page. */
    public void failUrl(String fragment) {
        failing.add("url:" + fragment);
    }

    public void clearFailures() {
        failing.clear();
    }

    /** The requests received, "METHOD URL" plus " body" for a POST. */
    public List<String> requests() {
        return requests;
    }

    /** Rows of <market>.csv: one map per fund and date, keyed by the header line's column names. */
    public synchronized List<Map<String, String>> rows(String market) {
        return data.computeIfAbsent(market, this::readCsv);
    }

    /** The funds of a market: the latest row of each fund (first column = fund key), in file order. */
    public List<Map<String, String>> funds(String market) {
        Map<String, Map<String, String>> latest = new LinkedHashMap<>();
        for (Map<String, String> row : rows(market)) {
            latest.merge(key(row), row, (a, b) -> b.get("date").compareTo(a.get("date")) > 0 ? b : a);
        }
        return new ArrayList<>(latest.values());
    }

    /** A label the EU and IT engines look for: from GVSchedulerExt when on the class path, else sites.properties. */
    public String label(String key) {
        if (bundle != null && bundle.containsKey(key)) {
            return bundle.getString(key);
        }
        return conf.getProperty(key);
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        Page page;
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost()
                : String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            String url = "http://" + host + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            requests.add(ex.getRequestMethod() + " " + url + (body.isEmpty() ? "" : " " + body));
            Map<String, String> p = params(uri.getRawQuery());
            params(body).forEach(p::putIfAbsent);
            String site = conf.getProperty("host." + host.toLowerCase(Locale.ROOT), "");
            boolean failed = failing.stream().anyMatch(f -> f.startsWith("url:") && url.contains(f.substring(4)));
            page = failed ? ERROR : page(site, path.toLowerCase(Locale.ROOT), p, url,
                ex.getRemoteAddress().getAddress().getHostAddress());
        } catch (RuntimeException e) {
            page = new Page(500, "stand-in failure: " + e, StandardCharsets.UTF_8, null);
        }
        byte[] bytes = page.body().getBytes(page.charset());
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=" + page.charset().name());
        if (page.location() != null) {
            ex.getResponseHeaders().set("Location", page.location());
        }
        ex.sendResponseHeaders(page.status(), bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private Page page(String site, String path, Map<String, String> p, String url, String client) {
        switch (site) {
            case "yahoo":
                return html("<html><head><title>Yahoo!</title></head><body><p>Yahoo! (stand-in)</p></body></html>");
            case "checkip":
                return html("<html><head><title>Current IP Check</title></head><body>Current IP Address: "
                    + client + "</body></html>");
            case "europerformance":
                return europerformance(path, p);
            case "hk":
            case "tw":
                return path.endsWith("fundsresult.asp") ? hkList(site, p)
                    : path.endsWith("fundqt.asp") ? hkDetails(site, p) : notFound(url);
            case "oz":
                return path.endsWith("fundresults.asp") ? ozList(p)
                    : path.endsWith("quicktake.asp") ? ozDetails(p) : notFound(url);
            case "sg":
                return path.endsWith("dailyprices.tpl") ? sgPrices()
                    : path.endsWith("viewamg.tpl") ? sgManager(p.getOrDefault("id", ""))
                    : path.endsWith("dailypriceshistory.tpl") ? sgHistory(p.getOrDefault("id", "")) : notFound(url);
            case "uk":
                return path.endsWith("broadsheet.wsp") ? ukBroadsheet(p)
                    : path.endsWith("dataframe.wsp") ? ukDate(p.getOrDefault("divid", "")) : notFound(url);
            default:
                if (EU.contains(site)) {
                    return path.endsWith("result.aspx") ? euList(site, p)
                        : path.endsWith("overview.asp") ? euDetails(site, p.getOrDefault("cid", "")) : notFound(url);
                }
                return notFound(url);
        }
    }

    // ------------------------------------------------------------------ EU and IT (Morningstar Europe)

    /** List page N (&pageno=N from 0): the average td and 4 more, then one 20-td row per fund; the marker 'N+1'. */
    private Page euList(String cc, Map<String, String> p) {
        int page = Integer.parseInt(p.getOrDefault("pageno", "0"));
        if (failing.contains(cc + ":" + page)) {
            return ERROR;
        }
        String pager = "<div class=\"pager\">Page " + (page + 1) + " <a href=\"javascript:goPage('" + (page + 1)
            + "')\">&gt;&gt;</a></div>\n</body></html>";
        if (failing.contains("empty:" + cc + ":" + page)) {
            return page(cc, "<html><head><title>Fund selector</title></head><body>\n" + pager);
        }
        List<Map<String, String>> funds = slice(funds(cc), page, pageSize(cc));
        if (funds.isEmpty()) {   // past the last page: neither marker nor "error", the engine stops here
            return page(cc, "<html><head><title>Fund selector</title></head><body><p>No more funds.</p></body></html>");
        }
        StringBuilder b = new StringBuilder("<html><head><title>Fund selector</title></head><body>\n<table>\n");
        b.append("<tr><td>Name</td><td>Currency</td><td>Price</td><td>Date</td></tr>\n");
        b.append("<tr><td>").append(label("average." + cc)).append("</td><td>-</td><td>-</td><td>-</td><td>-</td></tr>\n");
        for (Map<String, String> f : funds) {
            String link = "<a href=\"/funds/overview.asp?cid=" + f.get("cid") + "&amp;lang=" + cc + "\">"
                + f.get("name") + "</a>";
            String[] td = new String[20];
            Arrays.fill(td, "-");
            td[0] = cc.equals("it") ? "&nbsp;" + link : link;   // IT: the link is the td's 2nd child
            td[1] = f.get("currency");
            td[2] = f.get("nav");
            td[18] = format(f.get("date"), conf.getProperty("list.date.format." + cc), Locale.getDefault());
            b.append("<tr>");
            for (String t : td) {
                b.append("<td>").append(t).append("</td>");
            }
            b.append("</tr>\n");
        }
        b.append("</table>\n").append(pager);
        return page(cc, b.toString());
    }

    /**
     * Details page of a fund (overview.asp?cid=): Quicktake&#153;, name; NAV; name + date (selective mode);
     * ISIN; the fund company twice (Norway's list mode reads its 2nd occurrence, selective mode the 1st).
     * The engines ask www.morningstar.de for the ISIN of any market's fund, so every EU market is searched.
     */
    private Page euDetails(String cc, String cid) {
        List<String> markets = new ArrayList<>(EU);
        markets.remove(cc);
        markets.add(0, cc);
        for (String m : markets) {
            for (Map<String, String> f : funds(m)) {
                if (f.get("cid").equals(cid)) {
                    String name = f.get("name");
                    String company = "<tr><td>" + label("fund.company." + m) + "</td><td>" + f.get("manager") + "</td></tr>\n";
                    return page(m, "<html><head><title>" + name + "</title></head><body>\n<table>\n"
                        + "<tr><td>Quicktake&#153;</td><td></td><td>" + name + "</td></tr>\n"
                        + "<tr><td>" + label("nav." + m) + "</td><td>" + f.get("nav") + " " + f.get("currency") + "</td></tr>\n"
                        + "<tr><td>" + name + "</td><td>" + format(f.get("date"), label("date.format." + m), Locale.getDefault()) + "</td></tr>\n"
                        + (f.get("isin").isEmpty() ? "" : "<tr><td>ISIN</td><td>" + f.get("isin") + "</td></tr>\n")
                        + company + "</table>\n<table>\n" + company + "</table>\n</body></html>");
                }
            }
        }
        return page(cc, "<html><head><title>Morningstar</title></head><body><p>Unknown fund " + cid + "</p></body></html>");
    }

    /** europerformance.fr: Login.po, Menu.po (redirects when the ISIN has prices), Historique.po of that ISIN. */
    private Page europerformance(String path, Map<String, String> p) {
        if (path.endsWith("menu.po")) {
            String isin = p.getOrDefault("code_interne", "");
            if (history(isin).isEmpty()) {
                return html("<html><body><p>Unknown fund " + isin + "</p></body></html>");
            }
            sessionIsin = isin;
            return new Page(302, "<html><body>Moved</body></html>", StandardCharsets.UTF_8,
                "http://www.europerformance.fr/europerformance3/opcvmMgmt/Synthese.po");
        }
        if (path.endsWith("historique.po")) {
            StringBuilder b = new StringBuilder("<html><body>\n<table>\n<tr><td>Date</td><td>VL</td><td>Var en %</td></tr>\n");
            for (Map<String, String> r : history(String.valueOf(sessionIsin))) {
                b.append("<tr><td>").append(format(r.get("date"), "dd/MM/yyyy", Locale.ROOT)).append("</td><td>")
                    .append(r.get("nav")).append("</td><td>-</td><td>-</td><td>-</td></tr>\n");
            }
            return html(b.append("<tr><td>Page 1/1</td></tr>\n</table>\n</body></html>").toString());
        }
        return html("<html><body><p>Europerformance</p></body></html>");   // Login.po, Synthese.po
    }

    /** All dated rows of an ISIN in the EU markets, the latest first, one per date. */
    private List<Map<String, String>> history(String isin) {
        Map<String, Map<String, String>> byDate = new LinkedHashMap<>();
        for (String m : EU) {
            rows(m).stream().filter(r -> !isin.isEmpty() && isin.equals(r.get("isin"))).forEach(r -> byDate.put(r.get("date"), r));
        }
        return byDate.values().stream().sorted(Comparator.comparing((Map<String, String> r) -> r.get("date")).reversed())
            .collect(Collectors.toList());
    }

    // ------------------------------------------------------------------ HK and TW

    /** POST list page (pageno from 1): rows of 11 tds each followed by a newline, "Next NN" while a page follows. */
    private Page hkList(String m, Map<String, String> p) {
        int page = Integer.parseInt(p.getOrDefault("pageno", "1"));
        if (failing.contains(m + ":" + page)) {
            return ERROR;
        }
        int size = pageSize(m);
        int pages = (funds(m).size() + size - 1) / size;
        StringBuilder b = new StringBuilder("<html><head><title>Fund Selector Results</title></head><body>\n<table>\n");
        b.append("<tr><td>No.</td><td>Fund Name</td><td>Currency</td><td>NAV</td><td>NAV Date</td></tr>\n");
        b.append("<tr><td colspan=\"11\">Selection Average</td></tr>\n");
        int n = (page - 1) * size;
        for (Map<String, String> f : slice(funds(m), page - 1, size)) {
            String[] td = {String.valueOf(++n), "<a href=\"/HKG/FUND/FUNDQT.ASP?country=HKG&symbol=" + f.get("symbol")
                + "\">" + f.get("name") + "</a>", f.get("currency"), f.get("nav"), f.get("date"), "-", "-", "-", "-", "-", "-"};
            b.append("<tr>");
            for (String t : td) {
                b.append("<td>").append(t).append("</td>\n");
            }
            b.append("</tr>\n");
        }
        b.append("<tr><td colspan=\"11\">Benchmark Index</td></tr>\n</table>\n");
        if (page < pages) {
            b.append(String.format("<p>Page %d of %d <a href=\"javascript:goPage(%d)\">Next %02d</a></p>\n", page, pages, page + 1, page + 1));
        }
        return html(b.append("</body></html>").toString());
    }

    /**
     * Details page (FUNDQT.ASP?...symbol=): name 2 tds before "As of"; "NAV (date)", then the NAV
     * (list mode reads the next td, selective mode the one after), "Offer Price" 5 tds after "NAV".
     */
    private Page hkDetails(String m, Map<String, String> p) {
        Map<String, String> f = find(funds(m), p.getOrDefault("symbol", ""));
        if (f == null) {
            return html("<html><body><p>No data</p></body></html>");
        }
        return html("<html><head><title>" + f.get("name") + "</title></head><body>\n<table>\n"
            + "<tr><td>" + f.get("name") + "</td><td>" + f.get("currency") + "</td><td>As of " + f.get("date") + "</td></tr>\n"
            + "<tr><td>NAV (" + f.get("date") + ")</td><td>" + f.get("nav") + "</td><td>" + f.get("nav") + "</td><td>"
            + f.get("currency") + "</td><td>Offer Price</td><td>" + f.get("offer") + "</td></tr>\n"
            + "<tr><td>Correspondence Information</td><td>" + f.get("manager") + "</td></tr>\n</table>\n</body></html>");
    }

    // ------------------------------------------------------------------ OZ and NZ

    /** POST list page (hdnPageNumber from 0, cboCountryId AUS or NZL): 5-td rows after the "Fund Name" row. */
    private Page ozList(Map<String, String> p) {
        String m = "NZL".equalsIgnoreCase(p.get("cbocountryid")) ? "nz" : "oz";
        int page = Integer.parseInt(p.getOrDefault("hdnpagenumber", "0"));
        if (failing.contains(m + ":" + page)) {
            return ERROR;
        }
        int size = pageSize(m);
        int pages = (funds(m).size() + size - 1) / size;
        StringBuilder b = new StringBuilder("<html><head><title>Fund Results</title></head><body>\n<table>\n");
        b.append("<tr><td>Fund Name</td><td>Entry Price $</td><td>Exit Price $</td><td>Date</td><td>Currency</td></tr>\n");
        for (Map<String, String> f : slice(funds(m), page, size)) {
            b.append("<tr><td><a href=\"/MSToolsMain/quicktake.asp?Symbol=").append(f.get("symbol")).append("\">")
                .append(f.get("name")).append("</a></td><td>").append(f.get("entry")).append("</td><td>")
                .append(f.get("exit")).append("</td><td>").append(format(f.get("date"), "dd MMM yy", Locale.getDefault()))
                .append("</td><td>").append(m.equals("nz") ? "NZD" : "AUD").append("</td></tr>\n");
        }
        b.append("</table>\n");
        if (page + 1 < pages) {
            b.append(String.format("<p>Page %d of %d <a href=\"javascript:goPage(%d)\">Next %02d</a></p>\n", page + 1, pages, page + 1, page + 2));
        }
        return html(b.append("</body></html>").toString());
    }

    /** quicktake.asp?Symbol=: "name SYMBOL", Quick Stats date, Manager, Entry Price $, Exit Price $ (last). */
    private Page ozDetails(Map<String, String> p) {
        String symbol = p.getOrDefault("symbol", "");
        Map<String, String> f = find(funds("oz"), symbol);
        f = f != null ? f : find(funds("nz"), symbol);
        if (f == null) {
            return html("<html><body><p>No data</p></body></html>");
        }
        return html("<html><head><title>Quicktake</title></head><body>\n<table>\n"
            + "<tr><td>" + f.get("name") + " " + f.get("symbol") + "</td></tr>\n"
            + "<tr><td>Morningstar Quick Stats</td><td>" + format(f.get("date"), "dd MMM yy", Locale.getDefault()) + "</td></tr>\n"
            + "<tr><td>Manager</td><td>" + f.get("manager") + "</td></tr>\n"
            + "<tr><td>Entry Price $</td><td>" + f.get("entry") + "</td></tr>\n"
            + "<tr><td>Exit Price $</td><td>" + f.get("exit") + "</td></tr>\n</table>\n</body></html>");
    }

    // ------------------------------------------------------------------ SG (Fundsupermart)

    /** dailyPrices.tpl: a select of fund houses (value = code), a select of funds (value = fund.tpl?sedolnumber=), a date. */
    private Page sgPrices() {
        if (failing.contains("sg:0")) {
            return ERROR;
        }
        List<Map<String, String>> funds = funds("sg");
        StringBuilder b = new StringBuilder("<html><head><title>Daily Prices</title></head><body>\n<form>\n<select name=\"amg\">\n")
            .append("<option value=\"\">Choose a fund house</option>\n");
        funds.stream().map(f -> "<option value=\"" + f.get("manager_code") + "\">" + f.get("manager") + "</option>\n")
            .distinct().forEach(b::append);
        b.append("</select>\n<select name=\"fund\">\n<option value=\"\">Choose a fund</option>\n");
        for (Map<String, String> f : funds) {
            b.append("<option value=\"/main/fundinfo/fund.tpl?sedolnumber=").append(f.get("sedol")).append("\">")
                .append(f.get("name")).append("</option>\n");
        }
        String last = funds.stream().map(f -> f.get("date")).max(String::compareTo).orElse("2007-01-01");
        b.append("</select>\n<select name=\"date\">\n<option>").append(format(last, "dd MMM yyyy", Locale.ENGLISH))
            .append("</option>\n</select>\n</form>\n</body></html>");
        return html(b.toString());
    }

    /** viewAmg.tpl?id=: the links to the funds of a fund house. */
    private Page sgManager(String code) {
        StringBuilder b = new StringBuilder("<html><head><title>Fund House</title></head><body>\n<ul>\n");
        for (Map<String, String> f : funds("sg")) {
            if (f.get("manager_code").equals(code)) {
                b.append("<li><a href=\"/main/fundinfo/fund.tpl?sedolnumber=").append(f.get("sedol")).append("\">")
                    .append(f.get("name")).append("</a></li>\n");
            }
        }
        return html(b.append("</ul>\n</body></html>").toString());
    }

    /** dailyPricesHistory.tpl?id=: 5 header tds, then 4 tds per date [fund, bid, offer, dd MMM yyyy]. */
    private Page sgHistory(String sedol) {
        StringBuilder b = new StringBuilder("<html><head><title>Price History</title></head><body>\n<table>\n")
            .append("<tr><td>").append(sedol).append("</td></tr>\n<tr><td>Fund</td><td>Bid</td><td>Offer</td><td>Date</td></tr>\n");
        rows("sg").stream().filter(r -> r.get("sedol").equals(sedol))
            .sorted(Comparator.comparing((Map<String, String> r) -> r.get("date")).reversed())
            .forEach(r -> b.append("<tr><td>").append(sedol).append("</td><td>").append(r.get("bid")).append("</td><td>")
                .append(r.get("offer")).append("</td><td>").append(format(r.get("date"), "dd MMM yyyy", Locale.ENGLISH))
                .append("</td></tr>\n"));
        return html(b.append("</table>\n</body></html>").toString());
    }

    // ------------------------------------------------------------------ UK (Financial Express broadsheet)

    /**
     * broadsheet.wsp?unittype=X: the section's fund managers ({mD:...}, first page only), then up to
     * page.size.uk funds ({fD:...}) and "];". Continuation: &id=<last fid> gives the funds after it;
     * &managercode=<name> (selective mode) only that manager's funds.
     */
    private Page ukBroadsheet(Map<String, String> p) {
        String type = p.getOrDefault("unittype", "U");
        String manager = p.get("managercode");
        List<Map<String, String>> funds = funds("uk").stream()
            .filter(f -> f.get("type").equals(type) && (manager == null || f.get("manager").equals(manager)))
            .collect(Collectors.toList());
        int size = pageSize("uk");
        int from = 0;
        if (p.containsKey("id")) {
            Map<String, String> last = find(funds, p.get("id"));
            from = last == null ? funds.size() : funds.indexOf(last) + 1;
        }
        if (failing.contains("uk:" + (from + size - 1) / size)) {
            return ERROR;
        }
        StringBuilder b = new StringBuilder("<script type=\"text/javascript\">\n");
        if (!p.containsKey("id")) {
            b.append("var managers = [\n");
            funds.stream().map(f -> "{mD:[\"" + f.get("manager_code") + "\",\"" + f.get("manager") + "\"]},\n")
                .distinct().forEach(b::append);
            b.append("];\n");
        }
        b.append("var funds = [\n");
        for (Map<String, String> f : funds.subList(Math.min(from, funds.size()), Math.min(from + size, funds.size()))) {
            b.append("{fD:[\"").append(String.join("\",\"", f.get("fid"), f.get("manager_code"), f.get("name"), f.get("symbol"),
                f.get("nav"), f.get("offer"), f.get("alt"), "GBX", "UK", "0.00")).append("\"]},\n");
        }
        return new Page(200, b.append("];\n</script>\n").toString(), StandardCharsets.ISO_8859_1, null);
    }

    /** dataFrame.wsp?...&divId=<fid>: the price date of a fund. */
    private Page ukDate(String fid) {
        Map<String, String> f = find(funds("uk"), fid);
        String date = f == null ? "" : format(f.get("date"), "dd/MM/yyyy", Locale.ROOT);
        return new Page(200, "<script type=\"text/javascript\">\nvar dataArr = new Array();\ndataArr[\"updateTime\"] = \""
            + date + "\";\n</script>\n", StandardCharsets.ISO_8859_1, null);
    }

    // ------------------------------------------------------------------ helpers

    private Page page(String market, String body) {
        return new Page(200, body, Charset.forName(conf.getProperty("charset." + market, "UTF-8")), null);
    }

    private static Page html(String body) {
        return new Page(200, body, StandardCharsets.UTF_8, null);
    }

    private static Page notFound(String url) {
        return new Page(404, "<html><body><p>Not served by the stand-in: " + url + "</p></body></html>", StandardCharsets.UTF_8, null);
    }

    private int pageSize(String market) {
        return Integer.parseInt(conf.getProperty("page.size." + market, "2"));
    }

    private static List<Map<String, String>> slice(List<Map<String, String>> funds, int page, int size) {
        int from = Math.max(0, page) * size;
        return from >= funds.size() ? List.of() : funds.subList(from, Math.min(from + size, funds.size()));
    }

    private static String key(Map<String, String> row) {
        return row.values().iterator().next();
    }

    /** The fund whose key (first column) equals the value, ignoring case (the HK engine upper-cases symbols). */
    private static Map<String, String> find(List<Map<String, String>> funds, String value) {
        return funds.stream().filter(f -> key(f).equalsIgnoreCase(value)).findFirst().orElse(null);
    }

    /** An ISO date (yyyy-MM-dd) of a data file in a SimpleDateFormat pattern, as the engines parse it. */
    private static String format(String isoDate, String pattern, Locale locale) {
        Date d = Date.from(LocalDate.parse(isoDate).atStartOfDay(ZoneId.systemDefault()).toInstant());
        return new SimpleDateFormat(pattern, locale).format(d);
    }

    /** Query or form fields; names lower-cased, the first of a repeated name kept, values URL-decoded. */
    private static Map<String, String> params(String s) {
        Map<String, String> p = new HashMap<>();
        if (s == null || s.isEmpty()) {
            return p;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // keep it raw
            }
            p.putIfAbsent(name.toLowerCase(Locale.ROOT), value);
        }
        return p;
    }

    private List<Map<String, String>> readCsv(String market) {
        List<Map<String, String>> rows = new ArrayList<>();
        String[] head = null;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(resource(market + ".csv"), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] cells = line.split(",", -1);
                if (head == null) {
                    head = cells;
                    continue;
                }
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < head.length; i++) {
                    row.put(head[i].trim(), i < cells.length ? cells[i].trim() : "");
                }
                rows.add(row);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return rows;
    }

    private InputStream resource(String name) throws FileNotFoundException {
        InputStream in = SiteStub.class.getResourceAsStream("/sites/" + name);
        if (in == null) {
            throw new FileNotFoundException("/sites/" + name + " not on the class path");
        }
        return in;
    }
}
