package com.welvelin.dpns.client.android;

import android.content.Context;
import android.text.TextUtils;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class for a DPNS API call that caches the results into the header cache.
 *
 * This base class also provides headers with ETag value that can be used to cancel
 * cached calls resulting in the server returning HTTP 304, meaning the previous calls can be
 * considered to be current.
 *
 * @param <T> The type that is being cached.
 */
abstract class DPNSCachingApiCall<T> extends DPNSApiCall<T> {

	/**
	 * Since it's the ETag that we are interested in the caching call uses
	 * this to build the map for the response headers.
	 */
	static private final String KEY_HEADER_ETAG = "ETag";

	/**
	 * The header holding the max-age of the cached response.
	 */
	static private final String KEY_HEADER_CACHE_CONTROL = "Cache-Control";

	/**
	 * Constructs a new instance with given application context and preferences.
	 *
	 * @param context The non-UI context.
	 * @param preferences The global shared preferences.
	 * @throws DPNSConfigurationException If the given preferences doesn't contain DPNS configuration.
	 */
	DPNSCachingApiCall(Context context, DPNSGlobalPreferences preferences)
			throws DPNSConfigurationException {
		super(context, preferences);
	}

	/**
	 * Provides additional headers possibly containing the ETag header,
	 * returned by the server in the last successful call.
	 *
	 * @param url The url to get the headers for. Must not be {@code null} or empty.
	 * @return A map of headers with proper header name keys or {@code null}.
	 */
	@Override
	protected Map<String, String> provideAdditionalHeaders(final String url) {
		final DPNSHTTPHeaderCache dpnsHTTPHeaderCache = getPreferences().getDPNSHTTPHeaderCache(url);

		final T cachedResultItem = getCachedResultItem();

		// Without a cached item a 304 reply would leave nothing to return, so no If-None-Match is
		// sent and the server must answer with a full body.
		if (cachedResultItem == null) {
			return null;
		}

		if (dpnsHTTPHeaderCache == null) {
			return null;
		}

		// The ETag from the last stored response for this url is sent back; the server answers 304
		// while it still matches.
		final String eTag = getHeader(dpnsHTTPHeaderCache.getHeaderFields(), KEY_HEADER_ETAG);

		if (!TextUtils.isEmpty(eTag)) {
			return Collections.singletonMap("If-None-Match", eTag);
		}

		return null;
	}

	/**
	 * Parses the given headerFields and stores the extracted values into the cache.
	 *
	 * @param url The url that the given headers map to, must not be {@code null} or empty.
	 * @param headerFields The headers that the server returned.
	 */
	@Override
	protected void parseHeaders(final String url, final Map<String, List<String>> headerFields) {
		if (TextUtils.isEmpty(url) || headerFields == null || headerFields.isEmpty()) {
			return;
		}

		// The headers are copied into a new map and stamped with the current time, which
		// getCachedResult later uses as the start of the cache age.
		final DPNSHTTPHeaderCache dpnsHTTPHeaderCache = new DPNSHTTPHeaderCache(url, new LinkedHashMap<>(headerFields), new Date());
		getPreferences().setDPNSHTTPHeaderCache(dpnsHTTPHeaderCache);
	}

	/**
	 * Tries to extract the max-age value from the given cache control header.
	 *
	 * @param cacheControl The cache control header value.
	 * @return The string value of the max-age or {@code null} if not found.
	 */
	private String findCacheAge(final String cacheControl) {
		// For "public, max-age=300" this returns "300". Group 1 always exists, so only find()
		// decides the result.
		final Pattern pattern = Pattern.compile("max-age=(\\d+)");
		final Matcher matcher = pattern.matcher(cacheControl);

		if (matcher.find() && matcher.groupCount() > 0) {
			return matcher.group(1);
		}

		return null;
	}

	/**
	 * Checks whether a cached item can be returned instead of doing the http call.
	 *
	 * @param url The url used to get the cache age.
	 * @return A cached item of the type associated with this call, or {@code null} if the call should be done.
	 */
	@Override
	protected T getCachedResult(final String url) {
		final DPNSHTTPHeaderCache dpnsHTTPHeaderCache = getPreferences().getDPNSHTTPHeaderCache(url);

		if (dpnsHTTPHeaderCache == null) {
			return null;
		}

		final String cacheControl = getHeader(dpnsHTTPHeaderCache.getHeaderFields(), KEY_HEADER_CACHE_CONTROL);

		if (TextUtils.isEmpty(cacheControl)) {
			return null;
		}

		// -1 stays when max-age is missing; like max-age=0 it means the cache is never used. A
		// digit run beyond int range makes parseInt throw NumberFormatException.
		int maxCacheAge = -1;
		final String maxCacheAgeValue = findCacheAge(cacheControl);

		if (!TextUtils.isEmpty(maxCacheAgeValue)) {
			maxCacheAge = Integer.parseInt(maxCacheAgeValue);
		}

		final Date now = new Date();
		final Date lastRequestTime = dpnsHTTPHeaderCache.getLastRequestTime();
		final long diff = now.getTime() - lastRequestTime.getTime();

		// Example: max-age=300 and a response stored 200 s ago gives 200000 ms <= 300000 ms, so
		// the stored item is returned without a request. A negative difference, after the clock is
		// set back, also counts as fresh.
		if (maxCacheAge > 0 && diff <= TimeUnit.SECONDS.toMillis(maxCacheAge)) {
			return getCachedResultItem();
		}

		return null;
	}

	/**
	 * Gets a cached item associated with this call or {@code null}.
	 *
	 * @return An item or {@code null}.
	 */
	protected abstract T getCachedResultItem();
}
