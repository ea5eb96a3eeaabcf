/*
 * Wraps a REST service behind three queries (user existence, password check and the vhost list),
 * each sent as a GET to a base URL plus a fixed endpoint path. Setup comes either from configure,
 * where system properties win over the configuration, or from the three-argument constructor. Both
 * set the base URL, admin credentials and HTTP client, so queries need one of them to have run
 * first. When caching is on, answers go into three Guava caches that share one expiry and size
 * limit, and each query checks its cache before sending. User queries are sent asynchronously and
 * joined, while the vhost fetch runs synchronously inside a retryer.
 */
package telnolor.james.utils;

import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.base.Supplier;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.commons.configuration2.HierarchicalConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.tree.ImmutableNode;
import org.apache.james.domainlist.api.DomainListException;
import org.apache.james.lifecycle.api.Configurable;
import org.apache.james.user.api.UsersRepositoryException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import telnolor.james.utils.entities.VHostList;

/**
 * Client for the Telnolor HTTP API. It checks whether users exist, validates passwords and fetches
 * the vhost list, and can cache each answer. It has no URL, credentials or HTTP client until
 * configure or the three-argument constructor has run.
 */
public class TelnolorRestApiClient implements Configurable {

	private static final String httpApiUserEndpoint = "rest/user/";
	private static final String httpApiVhostEndpoint = "rest/vhost/";
	private static final Logger logger = LoggerFactory.getLogger( TelnolorRestApiClient.class );
	/**
	 * Drawn once when the class loads, so password-cache keys from getSha differ from one process
	 * to the next.
	 */
	private static final byte[] cacheKeySecret = new SecureRandom().generateSeed(32);

	public final static String TELNOLOR_HTTP_API_URL_KEY = "telnolorHttpApiUrl";
	public final static String TELNOLOR_ADMIN_USER_KEY = "telnolorAdminUsername";
	public final static String TELNOLOR_ADMIN_PASSWORD_KEY = "telnolorAdminPassword";
	public final static String TELNOLOR_USE_CACHE_KEY = "telnolorUseCache";
	public final static String TELNOLOR_CACHE_EXPIRATION_IN_MINUTES_KEY = "telnolorExpirationTimeInMinutes";

	/**
	 * The single key under which the whole vhost list is cached, since only one list is kept.
	 */
	final String DOMAINS_KEY = "DOMAINS";

	private AdminCredentials adminCredentials;
	private Cache<String, Boolean> authUserCache = null;
	private HttpClient client;
	private Cache<String, Boolean> containsUserCache = null;
	private Supplier<String> defaultVhostCached;
	/**
	 * Read only when getCache builds a cache, so changing it afterwards does not affect caches
	 * that already exist.
	 */
	private int expirationTimeInMinutes = 1;
	private String telnolorHttpApiBaseUrl;
	/**
	 * Stays false after the three-argument constructor even though that path builds caches, so
	 * there they are never read or written; only configure can set it.
	 */
	private boolean useCache = false;
	private Cache<String, VHostList> vhostCache = null;
	/**
	 * Built in the no-argument constructor, which every constructor runs, so it exists before
	 * configure is called.
	 */
	Retryer<VHostList> retryer;


	/**
	 * Joins name and password with a colon, encodes the result as UTF-8 Base64 and prefixes it
	 * with "Basic "; "a" and "b" give "Basic YTpi".
	 */
	private static String getBasicAuthenticationHeader(String username, String password) {
		String authToken = (username + ":" + password);
		return "Basic " + Base64.getEncoder().encodeToString(authToken.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Serves as the password-cache key, so the cache is keyed by a digest rather than the password
	 * text: an HMAC, under a key drawn at random per process, of the name's length, the name and the
	 * password, so that no two name/password pairs share a key.
	 */
	private static String getSha(String name, String password) {
		return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, cacheKeySecret).hmacHex(name.length() + ":" + name + password);
	}

	private static String sanitizeHttpApiUrl(String url) {
		if (!url.endsWith("/")) {
			url = url + "/";
		}
		return url;
	}

	public TelnolorRestApiClient() {
		// Tries again every 10 seconds when the callable throws IOException (including non-2xx
		// replies), InterruptedException, JAXBException or any runtime exception, or returns null.
		// It stops once three minutes have passed and then throws RetryException.
		retryer = RetryerBuilder.<VHostList>newBuilder()
				.retryIfExceptionOfType(IOException.class)
				.retryIfExceptionOfType(InterruptedException.class)
				.retryIfExceptionOfType(JAXBException.class)
				.retryIfResult(Objects::isNull)
				.retryIfRuntimeException()
				.withWaitStrategy(WaitStrategies.fixedWait(10, TimeUnit.SECONDS))
				.withStopStrategy(StopStrategies.stopAfterDelay(3, TimeUnit.MINUTES))
				.build();
	}

	public TelnolorRestApiClient(@Nonnull String telnolorHttpApiBaseUrl, @Nonnull String adminUsername, @Nonnull String adminPassword) {
		// Runs the no-argument constructor first so the retryer is in place.
		this();
		Objects.requireNonNull(telnolorHttpApiBaseUrl);
		this.telnolorHttpApiBaseUrl = sanitizeHttpApiUrl(telnolorHttpApiBaseUrl);
		Objects.requireNonNull(adminUsername);
		Objects.requireNonNull(adminPassword);
		this.adminCredentials = new AdminCredentials(adminUsername, adminPassword);
		initHttpClient();
		initCache();
	}

	/**
	 * Manual run against a local server on port 8080 that calls each public query once and prints
	 * the results.
	 */
	public static void main(String[] args) throws UsersRepositoryException, DomainListException, JAXBException, InterruptedException {
		TelnolorRestApiClient client = new TelnolorRestApiClient(
				"http://localhost:8080",
				"admin@testhost.example",
				"admin");
		System.out.println(client.userExists("telnolor1@testhost.example"));
		System.out.println(client.isPasswordValid("telnolor1@testhost.example", "telnolor1"));
		VHostList vhostItemList = client.getVhostItemList();
		System.out.println(vhostItemList);
		System.out.println(vhostItemList.getDefaultVhost());
		System.out.println(vhostItemList.getVHostItems());
	}

	@Override
	public void configure(HierarchicalConfiguration<ImmutableNode> configuration) throws ConfigurationException {
		// The configuration value is only the default, and a system property with the same key
		// overrides it.
		this.telnolorHttpApiBaseUrl = System.getProperty(TELNOLOR_HTTP_API_URL_KEY, configuration.getString(TELNOLOR_HTTP_API_URL_KEY));
		if (Objects.isNull(this.telnolorHttpApiBaseUrl)) {
			throw new ConfigurationException(
					"Telnolor HTTP API URL is required, set it in config file or via environment variable via '" + TELNOLOR_HTTP_API_URL_KEY + "'");
		}
		this.telnolorHttpApiBaseUrl = sanitizeHttpApiUrl(this.telnolorHttpApiBaseUrl);
		String adminUsername = System.getProperty(TELNOLOR_ADMIN_USER_KEY, configuration.getString(TELNOLOR_ADMIN_USER_KEY));
		String adminPassword = System.getProperty(TELNOLOR_ADMIN_PASSWORD_KEY, configuration.getString(TELNOLOR_ADMIN_PASSWORD_KEY));
		// Each credential is resolved on its own, so one may come from a system property and the
		// other from the configuration.
		if (Objects.isNull(adminUsername) || Objects.isNull(adminPassword)) {
			throw new ConfigurationException(
					"Admin username and password are required, set it in config file or via environment variable via '" + TELNOLOR_ADMIN_USER_KEY + "' and '" + TELNOLOR_ADMIN_PASSWORD_KEY + "'");
		}
		this.adminCredentials = new AdminCredentials(adminUsername, adminPassword);

		String cacheEnvProperty = System.getProperty(TELNOLOR_USE_CACHE_KEY);
		// A set property overrides the configuration; Boolean.parseBoolean turns anything other
		// than "true", in any case, into false.
		this.useCache = cacheEnvProperty != null ? Boolean.parseBoolean(cacheEnvProperty) : configuration.getBoolean(TELNOLOR_USE_CACHE_KEY);
		if (this.useCache) {
			String expirationEnvProperty = System.getProperty(TELNOLOR_CACHE_EXPIRATION_IN_MINUTES_KEY);
			// Integer.parseInt throws NumberFormatException for a non-numeric property; when the
			// value comes from the configuration, it defaults to 1 minute.
			this.expirationTimeInMinutes = expirationEnvProperty != null ?
					Integer.parseInt(expirationEnvProperty)
					: configuration.getInt(TELNOLOR_CACHE_EXPIRATION_IN_MINUTES_KEY, 1);
			// Runs after the expiry is known, because getCache reads expirationTimeInMinutes at
			// build time.
			initCache();
			logger.info("Using Telnolor repo with cache: {} and expiration of: {} minutes", this.useCache, this.expirationTimeInMinutes);
		}
		initHttpClient();
	}

	/**
	 * join blocks, so the caller waits for the reply. Any 2xx reply yields true and anything else
	 * yields false, and both are cached, so a negative answer is also remembered until it expires.
	 * Transport failures arrive wrapped in CompletionException and are rethrown, with their cause,
	 * as UsersRepositoryException.
	 */
	private boolean doRequestAndStoreInCache(HttpRequest request, String cacheKey, Cache<String, Boolean> cache) throws UsersRepositoryException {
		try {
			return this.client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
					.thenApply(TelnolorRestApiClient::isOkResponse)
					.thenApply(userExists -> putInCache(cache, cacheKey, userExists))
					.join();
		} catch (CompletionException ex) {
			throw new UsersRepositoryException("Authentication failed", ex.getCause());
		}
	}

	private static boolean isOkResponse(HttpResponse<String> stringHttpResponse) {
		// Integer division keeps only the hundreds digit: 204 / 100 = 2 passes, while 401 / 100 =
		// 4 fails.
		return stringHttpResponse.statusCode() / 100 == 2;
	}

	/**
	 * Returns the value unchanged so that it can sit inside the thenApply chain.
	 */
	private Boolean putInCache(Cache<String, Boolean> cache, String cacheKey, Boolean value) {
		if (this.useCache) {
			cache.put(cacheKey, value);
		}
		return value;
	}

	@Nonnull
	private <T> Cache<String, T> getCache(RemovalListener<Object, Object> removalListener) {
		// Entries expire a fixed time after they are written, whatever later reads there are. The
		// cache holds at most 10000 entries, and each removal is passed to the given listener.
		return CacheBuilder.newBuilder()
				.expireAfterWrite(Duration.ofMinutes(this.expirationTimeInMinutes))
				.removalListener(removalListener)
				.maximumSize(10000l)
				.build();
	}

	@Nonnull
	public VHostList getVhostItemList() throws DomainListException {
		VHostList vHostListCache;
		// The assignment inside the condition reads the cache only once, so an entry cannot expire
		// between a check and a second read.
		if (this.useCache && (vHostListCache = this.vhostCache.getIfPresent(DOMAINS_KEY)) != null) {
			logger.trace("Using VHost list from cache");
			return vHostListCache;
		}

		final URI uri = URI.create(this.telnolorHttpApiBaseUrl + httpApiVhostEndpoint);
		logger.info("vhost url: {}; username: {}", uri, adminCredentials.username);
		final HttpRequest request = prepareGetBuilder()
				.uri(uri)
				.header("Authorization", adminCredentials.getBasicAuthenticationHeader())
				.build();
		try {
			// Each try resends the same request. RetryException means the retries ran out, and
			// ExecutionException means an exception that is not retried; both become
			// DomainListException.
			return retryer.call(new VHostRetrieverCallable(request));
		} catch (ExecutionException e) {
			throw new DomainListException("Getting list of VHosts failed", e);
		} catch (RetryException e) {
			throw new DomainListException("Permanent retry failure of fetting list of VHosts failed", e);
		}

	}

	/**
	 * Non-static so that call can reach the outer client, useCache and vhostCache.
	 */
	private class VHostRetrieverCallable implements Callable<VHostList> {
		private final HttpRequest request;

		public VHostRetrieverCallable(HttpRequest request) {
			this.request = request;
		}

		@Override
		public VHostList call() throws Exception {
			logger.trace("Getting list of VHosts");
			HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
			// The streamed body is closed before throwing so the connection is not left holding an
			// unread stream; the IOException makes the retryer try again.
			if (response.statusCode() / 100 != 2) {
				response.body().close();
				throw new IOException("VHosts request failed: " + response);
			}
			logger.trace("Getting list of VHosts: {}", response.toString());
			JAXBContext jaxbContext = JAXBContext.newInstance(VHostList.class);
			// Reads the stream straight into a VHostList as XML; a parse failure throws
			// JAXBException, which is also retried.
			final VHostList vHostList = (VHostList) jaxbContext.createUnmarshaller().unmarshal(response.body());
			// Caching here means only a successful try stores a list.
			if (TelnolorRestApiClient.this.useCache) {
				TelnolorRestApiClient.this.vhostCache.put(DOMAINS_KEY, vHostList);
			}
			return vHostList;
		}
	}

	private void initCache() {
		this.containsUserCache = getCache(
				notification -> logger.info("Removing user item (contains): {}", notification));
		this.authUserCache = getCache(
				notification -> logger.info("Removing user item (auth): {}", notification));
		this.vhostCache = getCache(
				notification -> logger.info("Removing vhost: {}", notification));
	}

	private void initHttpClient() {
		// Uses HTTP/1.1, follows redirects except from HTTPS to HTTP, and gives up connecting
		// after 10 seconds; prepareGetBuilder sets the timeout for each request.
		this.client = HttpClient.newBuilder()
				.version(HttpClient.Version.HTTP_1_1)
				.followRedirects(HttpClient.Redirect.NORMAL)
				.connectTimeout(Duration.ofSeconds(10))
				.build();
	}

	/**
	 * Sends the user's own name and password as Basic credentials to the bare user endpoint, and
	 * any 2xx reply counts as valid. The cache key is the HMAC digest, so a change to either the
	 * name or the password misses the cache.
	 */
	public boolean isPasswordValid(String username, String password) throws UsersRepositoryException {
		final String sha = getSha(username, password);
		Boolean userInCache;
		if (this.useCache && (userInCache = this.authUserCache.getIfPresent(sha)) != null) {
			logger.trace("Authenticating user {} with cache; got result cache: {} for sha: {}", username, userInCache, sha);
			return userInCache;
		}
		URI uri = URI.create(this.telnolorHttpApiBaseUrl + httpApiUserEndpoint);
		HttpRequest request = prepareGetBuilder()
				.uri(uri)
				.header("Authorization", getBasicAuthenticationHeader(username, password))
				.build();
		final boolean authenticated = doRequestAndStoreInCache(request, sha, this.authUserCache);

		logger.trace("Authenticating user {}; request: {}, authenticated: {}", username, request.toString(), authenticated);
		return authenticated;

	}

	private HttpRequest.Builder prepareGetBuilder() {
		// Allows 10 seconds for each response, on top of the connect timeout.
		return HttpRequest.newBuilder()
				.timeout(Duration.ofSeconds(10))
				.GET();
	}

	/**
	 * Requests "rest/user/" plus the name with admin credentials, and 2xx means the user exists.
	 * The name is appended as it is, so URI.create throws IllegalArgumentException for characters
	 * that a URI cannot hold; cache keys are the plain name.
	 */
	public boolean userExists(String username) throws UsersRepositoryException {
		Boolean userInCache;
		if (this.useCache && (userInCache = this.containsUserCache.getIfPresent(username)) != null) {
			logger.trace("Verifying user {} existence; got user from cache: {}", username, userInCache);
			return userInCache;
		}

		URI uri = URI.create(this.telnolorHttpApiBaseUrl + httpApiUserEndpoint + username);
		HttpRequest request = prepareGetBuilder()
				.uri(uri)
				.header("Authorization", this.adminCredentials.getBasicAuthenticationHeader())
				.build();
		// only header names are logged, the Authorization value carries admin credentials
		logger.trace("Verifying user {} existence; request: {}, r.headers: {}", username, request.toString(), request.headers().map().keySet());
		return doRequestAndStoreInCache(request, username, this.containsUserCache);
	}

	/**
	 * Holds the admin login, and both fields are checked for null when it is built.
	 */
	private static class AdminCredentials {
		private final String password;
		private final String username;

		private AdminCredentials(@Nonnull String username, @Nonnull String password) {
			this.username = Objects.requireNonNull(username);
			this.password = Objects.requireNonNull(password);
		}

		private String getBasicAuthenticationHeader() {
			return TelnolorRestApiClient.getBasicAuthenticationHeader(this.username, this.password);
		}
	}

}
