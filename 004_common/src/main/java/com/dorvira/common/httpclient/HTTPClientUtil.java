/*
 * Fetches HTTP resources through one shared commons-httpclient client whose proxy and proxy
 * credentials come from the preference store. The static initializer runs init, which builds the
 * multi-threaded connection manager, the client, reusable GET and POST method objects and the
 * shared parameters. Every public fetch goes through the protected retrieveResource, which sets
 * the real URI, executes the request, retries on IOException with a growing pause, and returns
 * either bytes or a stream. All state is static, and currentMethod holds the method last used so
 * that abort can cancel it. Byte responses can also be parsed into htmlparser node lists.
 */
package com.dorvira.common.httpclient;

import com.dorvira.common.download.GVDownloadConstant;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.pref.PreferenceUtil;
import com.dorvira.common.resource.ResourceBundleUtil;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ResourceBundle;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.eclipse.jface.preference.IPreferenceStore;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.util.NodeList;

public class HTTPClientUtil {

	public static String USER_AGENT_NONE = "";

	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(GVDownloadConstant.ID);

	private static String PROXY_PROP_NAME = "proxy";

	private static String PROXY_PORT_PROP_NAME = "proxy.port";

	private static String PROXY_USER_PROP_NAME = "proxy.user";

	private static String PROXY_PASSWORD_PROP_NAME = "proxy.password";

	/**
	 * Default for maxRetry, which is used both as the retry count for the library retry handler
	 * and as the attempt limit in retrieveResource.
	 */
	private static int DEFAULT_MAX_RETRY = 3;

	/**
	 * Default socket read timeout in milliseconds (30 s).
	 */
	private static int DEFAULT_MAX_TIMEOUT = 30000;

	/**
	 * Values for resType: RESPONSE_TYPE_STREAM gives an InputStream, and any other value gives a
	 * byte array.
	 */
	public static int RESPONSE_TYPE_BYTES = 1;

	public static int RESPONSE_TYPE_STREAM = 5;

	private static int maxRetry = 0;

	private static int maxTimeout = 0;

	private static HttpClient _client = null;

	private static GetMethod _get = null;

	private static GetMethod _getWithoutRetry = null;

	private static PostMethod _post = null;

	/**
	 * Method last passed to retrieveResource. It is not cleared after a request, so abort acts on
	 * whichever method ran last.
	 */
	private static HttpMethodBase currentMethod = null;

	private static HttpConnectionManager _connManager = null;

	private static HttpClientParams _clientParams = null;

	private static HttpClientParams _methodParams = null;

	private static DefaultHttpMethodRetryHandler _handler = null;

	static {
		init();
	}

	static void init() {
		init(DEFAULT_MAX_RETRY, DEFAULT_MAX_TIMEOUT);

	}

	/**
	 * Each call overwrites maxRetry and maxTimeout. The client, connection manager, proxy,
	 * credentials and retry handler are built only on the first call, so the handler keeps the
	 * retry count it was created with.
	 */
	static void init(int maxTry, int timeout) {
		maxRetry = maxTry;
		maxTimeout = timeout;

		if (_connManager == null) {
			_connManager = new MultiThreadedHttpConnectionManager();
		}
		if (_client == null) {
			_client = new HttpClient(_connManager);

			HostConfiguration config = _client.getHostConfiguration();
			HttpState state = _client.getState();

			// get proxy configuration from preference store
			IPreferenceStore store = PreferenceUtil.getDefaultPreferenceStore();
			String proxy = null;
			String port = null;
			String user = null;
			String password = null;

			if (store != null) {
				proxy = store.getString(PROXY_PROP_NAME);
				port = store.getString(PROXY_PORT_PROP_NAME);
				user = store.getString(PROXY_USER_PROP_NAME);
				password = store.getString(PROXY_PASSWORD_PROP_NAME);
				// A non-empty password is logged as asterisks, while a null or empty one is
				// printed as it is.
				PluginLogManager.getLogger(HTTPClientUtil.class).info(
						"..proxy config = " + proxy + "," + port + "," + user
								+ "," + (password == null || password.length() == 0 ? password : "****"));
				// The proxy host needs at least two characters. The port stays -1 when it is empty
				// or fails to parse, and a parse failure is logged.
				if (proxy != null && proxy.length() > 1) {
					int portNumber = -1;
					if (port != null && port.length() > 0) {
						try {
							portNumber = Integer.parseInt(port);
						} catch (Throwable t) {
							PluginLogManager.getLogger(HTTPClientUtil.class).error(
									t.getMessage(), t);
						}
					}
					config.setProxy(proxy, portNumber);
					_client.setHostConfiguration(config);
				}

				// The credentials are registered for AuthScope.ANY, so they are offered to any
				// host or realm that asks.
				if (user != null && user.length() > 1) {
					// set login info
					UsernamePasswordCredentials credential = new UsernamePasswordCredentials(
							user, password);

					state.setCredentials(AuthScope.ANY, credential);
					_client.setState(state);
				}
			}
		}

		// dummy URL to suppress Exception; the real URI is set per request
		if (_get == null)
			_get = new GetMethod("http://www.yahoo.com");
		if (_getWithoutRetry == null)
			_get = new GetMethod("http://www.yahoo.com");
		if (_post == null)
			_post = new PostMethod("http://www.yahoo.com");
		if (_clientParams == null)
			_clientParams = new HttpClientParams();
		if (_methodParams == null)
			_methodParams = new HttpClientParams();
		if (_handler == null)
			_handler = new DefaultHttpMethodRetryHandler(maxRetry, true);

		// GET and POST share this one params object, so the retry handler and any later change
		// apply to both.
		_methodParams.setParameter(HttpMethodParams.RETRY_HANDLER, _handler);

		_clientParams.setSoTimeout(maxTimeout);

		_get.setParams(_methodParams);
		_post.setParams(_methodParams);
		_client.setParams(_clientParams);
		setUserAgent(USER_AGENT_NONE);
	}

	/**
	 * @param agent
	 */
	public static void setUserAgent(String agent) {
		_clientParams.setParameter(HttpMethodParams.USER_AGENT, agent);
		_client.setParams(_clientParams);
	}

	/**
	 * Called after an abort or a final failure so that the next request starts on fresh method
	 * objects. Only _get and _post get the shared params.
	 */
	static void reinit() {
		_get = new GetMethod("http://www.yahoo.com");
		_getWithoutRetry = new GetMethod("http://www.yahoo.com");
		_post = new PostMethod("http://www.yahoo.com");
		_get.setParams(_methodParams);
		_post.setParams(_methodParams);
	}

	public static Object retrieveResource(String url, int resType)
			throws Throwable {
		return retrieveResource(_get, url, null, resType);

	}

	/**
	 * The GET object used here, created on demand, never receives _methodParams, so the library
	 * retry handler is not attached to it. The retry loop in retrieveResource still applies.
	 */
	public static Object retrieveResourceWithoutRetry(String url, int resType)
			throws Throwable {
		if (_getWithoutRetry == null) {
			_getWithoutRetry = new GetMethod("http://www.yahoo.com");
		}
		return retrieveResource(_getWithoutRetry, url, null, resType);
	}

	private static PostMethod createPostMethod(HttpClientParams _methodParams2) {
		PostMethod pm = new PostMethod("http://www.yahoo.com");
		pm.setParams(_methodParams2);
		return pm;
	}

	/**
	 * A new PostMethod is built on every call and replaces _post.
	 */
	public static Object retrieveResourceByPost(String url,
			NameValuePair[] array, int resType) throws Throwable {
		_post = createPostMethod(_methodParams);
		return retrieveResource(_post, url, array, resType);

	}

	/**
	 * Does nothing before the first request. Otherwise the running retrieveResource sees isAborted
	 * in its catch block, calls reinit and rethrows.
	 */
	public static void abort() {
		if (currentMethod != null) {
			PluginLogManager.getLogger(HTTPClientUtil.class).info("abort....");
			currentMethod.abort();
			currentMethod.releaseConnection();
		}
	}

	/**
	 * A null method or url raises InvalidParameterException with the bundle's error.nullParameter
	 * text.
	 */
	protected static Object retrieveResource(HttpMethodBase method, String url,
			NameValuePair[] array, int resType) throws Throwable {

		if (method != null && url != null) {
			currentMethod = method;
			int loop = 0;
			Object res = null;
			PluginLogManager.getLogger(HTTPClientUtil.class).debug(
					".. retrieve from  " + url);

			while (true) {
				loop++;
				try {
					method.setURI(new URI(url, true));
					if ((method instanceof PostMethod) && (array != null)) {
						((PostMethod) method).setRequestBody(array);

					}
					_client.executeMethod(method);
					if (resType == RESPONSE_TYPE_STREAM) {
						res = method.getResponseBodyAsStream();
						break;
					} else {
						res = method.getResponseBody();
						break;
					}

				} catch (IllegalStateException t) {
					if (method.isAborted()) {
						reinit();
					}
					throw t;
				} catch (IOException e) {
					boolean isAborted = method.isAborted();
					// With maxRetry 3, failures on attempts 1 to 3 pause for 1, 2 and 3 s. A
					// failure on attempt 4 makes loop = 4 > 3, so it throws. An aborted method
					// throws at once.
					if (loop > maxRetry || isAborted) {
						reinit();
						throw e;
					}
					PluginLogManager.getLogger(HTTPClientUtil.class).debug(
							"Retry " + url + ", loop=" + loop, e);
					try {
						Thread.sleep(loop * 1000); // need wait for recovering
					} catch (Throwable t) {
						;
					}
				} finally {
					// The connection is kept only when a stream was returned, so the caller can
					// still read it. In every other case, failures included, it goes back to the
					// pool.
					if (method != null && !(resType == RESPONSE_TYPE_STREAM && res != null))
						method.releaseConnection();
				}

			}

			// The body is decoded with the platform default charset only for this debug log.
			if (resType == RESPONSE_TYPE_BYTES && res != null) {
				PluginLogManager.getLogger(HTTPClientUtil.class).debug(
						".. content of " + url + "\n" + new String((byte[]) res));
			}
			return res;

		} else {
			String missingParamsMsg = ResourceBundleUtil.getResourceString(
					resourceBundle, "error.nullParameter");
			throw new InvalidParameterException(missingParamsMsg);
		}
	}

	/**
	 * Fetches the page with retries, decodes it with the default charset and returns the nodes
	 * that match filter.
	 */
	public static NodeList retrieveResource(final String url, NodeFilter filter)
			throws Throwable {
		Parser parser = null;
		NodeList list = null;
		String page = null;
		try {

			page = new String((byte[]) retrieveResource(url,
					RESPONSE_TYPE_BYTES));
			parser = new Parser(new Lexer(page));
			list = parser.extractAllNodesThatMatch(filter);

		} finally {

			if (parser != null)
				parser = null;

		}
		return list;

	}
}
