package com.welvelin.dpns.client.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.Buffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base class for all the APIs of the Device and Push Notification Service.
 */
abstract class DPNSApiCall<ResultType> extends DPNSBackgroundTask<ResultType> {

  /**
   * Encoding used for reading and writing.
   */
  private static final Charset charset = Charset.forName("UTF-8");

  /**
   * Buffer size for I/O with the server.
   */
  private static final int bufferSize = 8192;

  /**
   * Secret password.
   */
  private final String secret;

  /**
   * Constructs a new DPNS API call background task.
   *
   * @param context Application context.
   * @param preferences Preferences of DPNS engine.
   * @throws com.welvelin.dpns.client.android.DPNSConfigurationException If the class has not been properly
   * initialized.
   */
  DPNSApiCall(Context context, DPNSGlobalPreferences preferences)
      throws DPNSConfigurationException {
    super(context, preferences);
    // The secret is read once, when the call is constructed. A later change in preferences does
    // not reach an instance that already exists. It is sent only when shouldUseAuthentication()
    // returns true.
    secret = preferences.getDPNSSecret();
  }

  /**
   * Implements the entire operation of sending an HTTP request to the DPNS API, receiving its
   * response and parsing the response.
   */
  @Override
  public final ResultType call() throws DPNSCommunicationException {
    if (DPNSLog.LOG_ENABLED) {
      Log.d("DPNS", String.format("Performing the %s API call", getName()));
    }

    // An HTTP connection and the request URI.
    HttpURLConnection connection;
    Uri uri;

    // Set up the URI parameters.
    try {
      // Checked and runtime failures are wrapped alike, such as the IllegalStateException from
      // getRegistrationId. Callers therefore only handle DPNSCommunicationException.
      uri = getUrl();
    } catch (DPNSException e) {
      throw new DPNSCommunicationException("Failed to initialize URL for HTTP connection", e);
    } catch (RuntimeException e) {
      throw new DPNSCommunicationException("Failed to initialize URL for HTTP connection", e);
    }

    // Return a cached result for the URL if one is available.
    String url = uri.toString();
    // A non-null cached result ends the call here. The dirty data flag is left untouched, no
    // network check runs and no connection is opened.
    ResultType cachedResult = getCachedResult(url);
    if (cachedResult != null) {
      return cachedResult;
    }

    // Captures the flag before this call sets it, so a successful call can restore the previous
    // state. On any failure the flag stays set, because the reset only runs on the success path.
    boolean previousDirtyData;

    // Update the dirty data flag which indicates that the DPNS
    // API call is about to modify system data.
    previousDirtyData = getPreferences().hasDirtyData();
    setDirtyDataFlag();
    // The flag is set before the network check, so a call rejected for lack of connectivity still
    // leaves the data marked dirty.
    checkNetworkConnection();

    // Set up an HTTP connection.
    try {
      connection = setupConnection(uri);
    } catch (IOException e) {
      throw new DPNSCommunicationException(
          "Failed to initialize HTTP connection for DPNS API call", e);
    } catch (RuntimeException e) {
      throw new DPNSCommunicationException(
          "Failed to initialize HTTP connection for DPNS API call", e);
    }

    // Order matters here. The body must be written before the response code is read, because
    // reading the code sends the request and no output can be written after that.
    try {
      sendRequestBody(connection);
      validateResponseCode(connection);
      parseHeaders(uri.toString(), connection.getHeaderFields());
      final String responseBody = getResponseBody(connection);
      final ResultType result = processResultForSuccess(responseBody);

      // DPNS API call was successful, reset the dirty data flag value.
      resetDirtyDataFlag(previousDirtyData);

      return result;
    } catch (Exception e) {
      // Every failure is wrapped again, including the DPNSCommunicationException from
      // validateResponseCode. Its response code is carried over so callers can still inspect it.
      // The code is null when the failure happened before one was known.
      Integer httpResponseCode = null;

      // If we've already got the code, store it.
      if (e instanceof DPNSCommunicationException) {
        httpResponseCode = ((DPNSCommunicationException) e).getResponseCode();
      }

      throw new DPNSCommunicationException("Error while performing DPNS API call.",
          httpResponseCode, e);
    } finally {
      // Runs on success and on failure. The connection was assigned above, so it is never null
      // here.
      connection.disconnect();
    }
  }

  /**
   * Returns the value of the requested HTTP response header field. If no value is found for the
   * given field name, the lower-case field name is tried as well.
   *
   * @param headers Map of available response headers.
   * @param fieldName HTTP response header field.
   * @return Value of the requested header field, null if no such field in the headers.
   */
  protected String getHeader(final Map<String, List<String>> headers, final String fieldName) {
    final String value = getHeaderValue(headers, fieldName);
    // An empty value counts as missing, so "ETag" with an empty value falls back to "etag". If
    // both lookups fail the result is null.
    return !TextUtils.isEmpty(value) ? value : getHeaderValue(headers, fieldName.toLowerCase());
  }

  private String getHeaderValue(final Map<String, List<String>> headers, final String fieldName) {
    final List<String> headerValues = headers.get(fieldName);
    // When a header occurs several times only the first value is returned. An empty list is
    // treated like an absent header.
    return headerValues != null && !headerValues.isEmpty() ? headerValues.get(0) : null;
  }

  /**
   * Create Uri with the successive calls to the methods which collect the data for setting up the
   * HTTP connection for the requested DPNS API call.
   *
   * @return A {@link Uri} of the API request URL.
   * @throws com.welvelin.dpns.client.android.DPNSException If the URL cannot be generated.
   */
  Uri getUrl() throws DPNSException {
    Uri baseUri = getBaseUri();

    Uri.Builder builder = baseUri.buildUpon();
    // Subclasses append path segments and query parameters here. The base implementation adds the
    // registration ID as the last path segment.
    buildUri(builder);

    return builder.build();
  }

  Uri getBaseUri() {
    DPNSApiHelper helper = DPNSApiHelper.getInstance(getPreferences());
    String baseUrl = helper.getBaseUrl();
    return Uri.parse(baseUrl);
  }

  /**
   * Extend this method to build the URI for the HTTP request.
   *
   * @param builder A uri builder.
   */
  void buildUri(Uri.Builder builder) throws DPNSException {
    builder.appendPath(getRegistrationId());
  }

  /**
   * Gets the DPNS push notification registration ID. Throws an {@link IllegalStateException} if
   * the registration ID is not available.
   *
   * @return DPNS push notification registration ID.
   */
  private String getRegistrationId() {
    String registrationId = getPreferences().getRegistrationId();
    // Null and empty IDs are rejected alike. call() turns the IllegalStateException into a
    // DPNSCommunicationException.
    if (registrationId == null || registrationId.length() == 0) {
      throw new IllegalStateException("The registration ID is not available.");
    }
    return registrationId;
  }

  /**
   * Gets the registration id specific device secret to be used in API calls.
   *
   * @return Secret of the device used in API calls.
   */
  String getDeviceSecret() {
    final String secret = getPreferences().getDeviceSecret();
    if (TextUtils.isEmpty(secret)) {
      if (DPNSLog.LOG_ENABLED) {
        Log.w("DPNS", "Device secret is not available.");
      }
      // Null is the only signal for a missing secret, and an empty stored value is reported the
      // same way.
      return null;
    }
    return secret;
  }

  /**
   * Checks if the network connection is active. Note that this doesn't guarantee that java.net API
   * calls will go through.
   */
  private void checkNetworkConnection() throws DPNSCommunicationException {

    final Context context = getContext();

    // Without ACCESS_NETWORK_STATE the check is skipped and the request goes ahead anyway.
    if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) ==
        PackageManager.PERMISSION_GRANTED) {
      ConnectivityManager connectivityManager = (ConnectivityManager) context
          .getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

      if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
        throw new DPNSCommunicationException(
            "No active network connection, not performing the API call");
      }
    } else if (DPNSLog.LOG_ENABLED) {
      Log.d("DPNS", String.format(
          "Cannot check network connection, the %s permission is not granted",
          Manifest.permission.ACCESS_NETWORK_STATE));
    }
  }

  /**
   * Method to set up the HttpURLConnection.
   */
  private HttpURLConnection setupConnection(final Uri uri)
      throws IOException {

    if (DPNSLog.LOG_ENABLED) {
      Log.d("DPNS", String
          .format("Setting up HTTP connection for the DPNS API request at %s", uri));
    }

    // Instantiate URL.
    URL url;
    try {
      url = new URL(uri.toString());
    } catch (MalformedURLException e) {
      if (DPNSLog.LOG_ENABLED) {
        Log.e("DPNS", "Failed to build DPNS API URL", e);
      }
      throw e;
    }

    // Open connection.
    HttpURLConnection urlConnection;
    try {
      urlConnection = (HttpURLConnection) url.openConnection();
    } catch (IOException e) {
      if (DPNSLog.LOG_ENABLED) {
        Log.e("DPNS", "Failed to open connection for the DPNS API request", e);
      }
      throw e;
    }

    // Set request method - GET by default.
    try {
      urlConnection.setRequestMethod(getRequestMethod());
    } catch (ProtocolException e) {
      if (DPNSLog.LOG_ENABLED) {
        Log.e("DPNS", "Failed to set DPNS API request method", e);
      }
      throw e;
    } catch (RuntimeException e) {
      if (DPNSLog.LOG_ENABLED) {
        Log.e("DPNS", "Failed to set DPNS API request method", e);
      }
      throw e;
    }

    // Set authentication header.
    if (shouldUseAuthentication()) {
      // Basic authentication with the fixed user name "secret". For example, "secret:abc" is 10
      // bytes and encodes to 16 Base64 characters. The whitespace removal keeps the header on a
      // single line.
      String basicAuth = Base64.encodeToString(("secret:" + secret).getBytes(), Base64.NO_WRAP)
          .replaceAll("\\s", "");
      urlConnection.setRequestProperty("Authorization", "Basic " + basicAuth);
    }

    // Set other headers.
    urlConnection.setRequestProperty("Content-Type", "application/json");
    urlConnection.setRequestProperty("Accept", "application/json");
    urlConnection.setRequestProperty("User-Agent", generateUserAgent());
    // Add additional headers if any
    Map<String, String> headers = provideAdditionalHeaders(uri.toString());
    if (headers != null && !headers.isEmpty()) {
      for (Map.Entry<String, String> entry : headers.entrySet()) {
        urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
      }
    }
    // Set connection instance options.
    urlConnection.setInstanceFollowRedirects(true);
    // With caching off, every call reaches the server instead of being answered from a stored
    // response.
    urlConnection.setUseCaches(false);
    urlConnection.setDoInput(true);

    return urlConnection;
  }

  /**
   * Generates HTTP "User-Agent" header.
   */
  private String generateUserAgent() {
    // http.agent = name string; name may be null
    final String httpAgent = System.getProperty("http.agent");

    // SDK name and version.
    final StringBuilder userAgent = new StringBuilder("DPNS");
    // The version literal is never empty, so the name always carries it, as in "DPNS/3.1.0".
    if (!TextUtils.isEmpty("3.1.0")) {
      userAgent.append("/").append("3.1.0");
    }

    final String packageName = getContext().getPackageName();
    final PackageManager packageManager = getContext().getPackageManager();
    final PackageInfo packageInfo = DPNSCommonUtility.getPackageInfo(getContext());
    if (packageInfo != null) {
      final String title = String.valueOf(packageInfo.applicationInfo.loadLabel(packageManager));
      String encodedTitle = title;
      try {
        // URL-encoding keeps spaces and non-ASCII characters out of the header, so "My App"
        // becomes "My+App". If encoding fails, the raw title is used.
        encodedTitle = URLEncoder.encode(title, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        if (DPNSLog.LOG_ENABLED) {
          Log.w("DPNS", String.format("Failed to get application's title for package %s",
              packageName), e);
        }
      }

      // Produces for example "DPNS/3.1.0 My+App/1.2 (com.example.app/42)". A null versionName is
      // appended as the text "null".
      userAgent.append(" ").append(encodedTitle).append("/").append(packageInfo.versionName)
          .append(" (").append(packageInfo.packageName).append("/")
          .append(DPNSCommonUtility.getAppVersionCode(packageInfo)).append(")");
    }

    // The manufacturer is inserted only when the system agent ends with ")". For example, "X/2.1
    // (Linux; U)" becomes "X/2.1 (Linux; U; Maker)". Any other agent is appended unchanged, and a
    // null agent is left out.
    if (httpAgent != null && !TextUtils.isEmpty(android.os.Build.MANUFACTURER)) {
      // Inject manufacturer name to http.agent (if possible).
      String updatedHttpAgent = httpAgent.replaceFirst("\\)$",
          "; " + Build.MANUFACTURER + ")");

      userAgent.append(" ").append(updatedHttpAgent);
    }
    return userAgent.toString();
  }

  /**
   * Writes request body to API connection.
   *
   * @param urlConnection The connection to the API.
   * @throws Exception If the data could not be written to the connection.
   */
  private void sendRequestBody(final HttpURLConnection urlConnection) throws Exception {

    // Generate request post body.
    String requestBody;
    try {
      requestBody = getPostBody();
    } catch (Exception e) {
      if (DPNSLog.LOG_ENABLED) {
        Log.e("DPNS", "Failed to build DPNS API request body", e);
      }
      throw e;
    }

    // Write POST data to the connection.
    try {
      // A null or empty body sends nothing and leaves output disabled, so GET requests stay
      // without a body.
      if (requestBody != null && requestBody.length() > 0) {
        if (DPNSLog.LOG_ENABLED) {
          Log.d("DPNS", String.format("Setting the HTTP request body: %s", requestBody));
        }
        // Enable writing the request body.
        urlConnection.setDoOutput(true);
        // getOutputStream depends on the setDoOutput call above. The flush pushes the buffered
        // text into the connection before the response code is read.
        final OutputStream outputStream = urlConnection.getOutputStream();
        final Writer writer = new BufferedWriter(new OutputStreamWriter(outputStream, charset),
            bufferSize);
        writer.write(requestBody);
        writer.flush();
      }
    } catch (IOException e) {
      if (DPNSLog.LOG_ENABLED) {
        Log.e("DPNS", "Failed to send POST data", e);
      }
      throw e;
    }
  }

  /**
   * Reads API results from input stream.
   *
   * @param urlConnection The connection to the API.
   * @return Body of the response from the API.
   * @throws IOException If the stream cannot be read.
   */
  private String getResponseBody(final HttpURLConnection urlConnection) throws IOException {

    // For codes of 400 and above, getInputStream throws, so the error stream is read instead. This
    // only matters for subclasses whose isResponseCodeAcceptable accepts such codes.
    try {
      // Read the whole result from the input stream.
      InputStream inputStream = urlConnection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? urlConnection
          .getInputStream() : urlConnection.getErrorStream();

      final Reader reader = new BufferedReader(new InputStreamReader(inputStream, charset),
          bufferSize);
      CharBuffer charBuffer = CharBuffer.allocate(bufferSize);
      StringBuilder responseBody = new StringBuilder();
      // Each read fills at most 8192 chars. flip limits the buffer to the chars just read before
      // appending, and clear resets it for the next read. For example, a 20000-char body can
      // arrive as 8192, 8192 and 3616.
      while (reader.read(charBuffer) != -1) {
        ((Buffer) charBuffer).flip();
        responseBody.append(charBuffer);
        ((Buffer) charBuffer).clear();
      }

      final String body = responseBody.toString();
      if (DPNSLog.LOG_ENABLED && body.length() > 0) {
        Log.d("DPNS", String.format("Received response body: %s", body));
      }

      return body;
    } catch (IOException e) {
      if (DPNSLog.LOG_ENABLED) {
        Log.e("DPNS", "Failed to read API response", e);
      }
      throw e;
    }
  }

  /**
   * Method to validate response code.
   */
  private void validateResponseCode(final HttpURLConnection urlConnection)
      throws DPNSCommunicationException, IOException {

    // Get the HTTP response code.
    final int responseCode = urlConnection.getResponseCode();
    if (DPNSLog.LOG_ENABLED) {
      Log.d("DPNS",
          String.format(Locale.ROOT, "The HTTP response code is: %d", responseCode));
    }

    // HTTP response codes other than the ones accepted signal an error.
    if (!isResponseCodeAcceptable(responseCode)) {
      String message = String
          .format(Locale.ROOT, "Invalid HTTP response code: %d", responseCode);
      // The code travels with the exception so call() can keep it when it wraps the exception
      // again.
      throw new DPNSCommunicationException(message, responseCode);
    }
  }

  /**
   * Checks if the code from HTTP response is acceptable. The default implementation only accepts
   * HTTP 2xx. Child classes should override this method to provide their own response code
   * checking.
   *
   * @param responseCode HTTP response code.
   * @return True if response code is accepted.
   */
  boolean isResponseCodeAcceptable(int responseCode) {
    // Accepts 200 through 299 only, so 304 or any redirect that was not followed counts as an
    // error.
    return responseCode >= HttpURLConnection.HTTP_OK
        && responseCode < HttpURLConnection.HTTP_MULT_CHOICE;
  }

  /**
   * Method to set up the DirtyDataFlag.
   */
  private void setDirtyDataFlag() {

    DPNSGlobalPreferences preferences = getPreferences();
    if (shouldSetDirtyDataFlag()) {
      if (DPNSLog.LOG_ENABLED) {
        Log.d("DPNS", "Setting the dirty data flag");
      }
      preferences.setDirtyData(true);
    }
  }

  /**
   * Method to reset the DirtyDataFlag.
   *
   * @param value DirtyDataFlag value.
   */
  private void resetDirtyDataFlag(final boolean value) {

    DPNSGlobalPreferences preferences = getPreferences();
    // Unless the subclass clears the flag outright, the value captured before the call is written
    // back. This leaves the flag as the call found it.
    if (shouldClearDirtyDataFlagOnSuccess()) {
      if (DPNSLog.LOG_ENABLED) {
        Log.d("DPNS", "Clearing the dirty data flag");
      }
      preferences.setDirtyData(false);
    } else {
      if (DPNSLog.LOG_ENABLED && shouldSetDirtyDataFlag()) {
        Log.d("DPNS", String.format("Resetting the dirty data flag: %b", value));
      }
      preferences.setDirtyData(value);
    }
  }

  /**
   * Processes the result obtained from the HTTP response.
   *
   * @param responseBody Body of response from the HTTP request.
   * @return Result from the API.
   * @throws Exception If result cannot be retrieved.
   */
  private ResultType processResultForSuccess(String responseBody) throws Exception {
    // Return the result of API call
    try {
      return getResultForSuccess(responseBody);
    } catch (Exception e) {
      if (DPNSLog.LOG_ENABLED) {
        Log.e("DPNS", "Failed to produce result for successful API call", e);
      }
      throw e;
    }
  }

  /**
   * Method to fetch required information from the HTTP response header.
   *
   * @param requestURL Request URL.
   * @param headers Response headers.
   */
  protected void parseHeaders(final String requestURL, final Map<String, List<String>> headers) {
    // Do nothing by default.
  }

  /**
   * Provides the HTTP request method. The method used by default is GET. Overriding method should
   * return uppercase values.
   *
   * @return HTTP request method.
   */
  String getRequestMethod() {
    // Must be a method HttpURLConnection accepts, otherwise setupConnection fails with a
    // ProtocolException.
    return "GET";
  }

  /**
   * Returns method specific post body that is sent to the API. If the return value is {@code null}
   * or an empty String, no request body will be sent with the API call.
   *
   * @return String value which will be posted to the API, or null.
   */
  String getPostBody() throws Exception {
    return null;
  }

  /**
   * Creates a result object out of JSON returned by the Push Notification Service.
   *
   * @param jsonBody Body from the API string expected to be able to be parsed as JSON object.
   * @return a result object of type {@link ResultType}.
   * @throws Exception If result cannot be retrieved.
   */
  ResultType getResultForSuccess(String jsonBody) throws Exception {
    // Returns null by default, and call() hands that null back to its caller as a successful
    // result.
    return null;
  }

  /**
   * Checks if this API call should set the dirty data flag before it is executed.
   *
   * @return True if a flag should be set, false otherwise.
   */
  boolean shouldSetDirtyDataFlag() {
    return true;
  }

  /**
   * Checks if this API call should clear the dirty data flag after it has succeeded.
   *
   * @return True if a flag should be cleared, false otherwise.
   */
  boolean shouldClearDirtyDataFlagOnSuccess() {
    return false;
  }

  /**
   * Checks if the HTTP connection should use DPNS credentials for authentication.
   *
   * @return {@code true} if the HTTP connection should use DPNS credentials; {@code false}
   * otherwise.
   */
  boolean shouldUseAuthentication() {
    return false;
  }

  /**
   * Provides additional headers for initializing the http connection. Should return {@code null}
   * if there are no headers to be set.
   *
   * @return Additional headers for the http connection.
   */
  protected Map<String, String> provideAdditionalHeaders(String url) {
    return null;
  }

  /**
   * Returns a cached result for the given url. If a cached result is returned, no HTTP call is
   * made for the url.
   *
   * @return ResultType or NULL
   */
  protected ResultType getCachedResult(String url) {
    // A non-null value skips the whole HTTP exchange, including the dirty data handling.
    return null;
  }
}
