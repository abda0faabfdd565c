// Stand-in for the push server that the client library's API calls talk to (registrations, pings,
// remote configuration, tags, delivery statistics, inbox, location) and that sends pushes through
// FCM: the real service cannot be had here. The JDK's HTTP server on a free port of 127.0.0.1,
// started in-process by the example host and the tests. It keeps what it is sent and answers from
// it; the configuration document, the inbox items and their files are set by the run. Every request
// is reported to the log with its answer.
package com.welvelin.dpns.server;

import android.content.Context;
import android.util.Base64;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.ECDHEncrypter;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.gen.ECKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushServer implements Closeable {
  private final String appSecret;
  private final String senderId;
  private final Consumer<String> log;
  private final HttpServer server;
  private final ECKey signingKey;
  private final SecureRandom random = new SecureRandom();
  /** Registrations by token: token, push_enabled, in_app_enabled, tags, public_key, auth_secret, device_secret. */
  private final Map<String, JSONObject> registrations = new LinkedHashMap<>();
  private final List<JSONObject> statistics = new ArrayList<>();
  private final Map<String, JSONObject> locations = new HashMap<>();
  private final Map<String, byte[]> files = new HashMap<>();
  private JSONObject configuration;
  private int maxAge;
  private JSONArray inbox = new JSONArray();
  private final Map<String, List<Long>> deliveredOnce = new HashMap<>();

  public PushServer(String appSecret, String senderId, Consumer<String> log) throws IOException {
    this.appSecret = appSecret;
    this.senderId = senderId;
    this.log = log;
    try {
      signingKey = new ECKeyGenerator(Curve.P_256).generate();
      setConfiguration(new JSONObject("{\"location\":{\"enabled\":true},\"deliveryStatistics\":{\"enabled\":false},"
          + "\"inApp\":{\"enabled\":true},\"encryption\":{\"enabled\":false}}"), 0);
    } catch (JOSEException | JSONException e) {
      throw new IOException(e);
    }
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
    server.createContext("/", this::serve);
    server.start();
  }

  /** The root URL: registrations/, ping/, configurations/, statistics/, inbox/, location/ and files/ are under it. */
  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  /** The configuration document and the max-age the server gives it; an enabled encryption gets the server's key. */
  public synchronized void setConfiguration(JSONObject document, int maxAgeSeconds) throws JSONException {
    JSONObject encryption = document.optJSONObject("encryption");
    if (encryption != null && encryption.optBoolean("enabled") && !encryption.has("publicKey")) {
      encryption.put("publicKey", signingKey.toPublicJWK().toJSONString());
    }
    configuration = document;
    maxAge = maxAgeSeconds;
  }

  public synchronized void setInbox(JSONArray items) {
    inbox = items;
  }

  /** A file that the server serves at files/NAME (an inbox item's zip). */
  public synchronized void putFile(String name, byte[] content) {
    files.put(name, content);
  }

  /** The registrations as the server holds them, without their secrets and keys. */
  public synchronized JSONArray registrations() throws JSONException {
    JSONArray result = new JSONArray();
    for (JSONObject registration : registrations.values()) {
      result.put(publicView(registration));
    }
    return result;
  }

  public synchronized List<JSONObject> statistics() {
    return new ArrayList<>(statistics);
  }

  public synchronized JSONObject location(String deviceSecret) {
    return locations.get(deviceSecret);
  }

  /**
   * Sends a message to every registration with push enabled, through FCM: title, text, subtitle,
   * imageUrl (a URL, or the path of one of the server's files), requestId, extra (an object of strings), revoke (a request id or "all"), priority
   * ("high" or "normal"), ttl, and data (FCM data keys sent as they are). With encryption on and the
   * registration's keys known, all but the request id goes into the encrypted payload.
   */
  public void push(Context context, JSONObject message) throws JSONException {
    List<JSONObject> targets = new ArrayList<>();
    boolean encrypt;
    synchronized (this) {
      for (JSONObject registration : registrations.values()) {
        if (registration.optBoolean("push_enabled")) {
          targets.add(registration);
        }
      }
      JSONObject encryption = configuration.optJSONObject("encryption");
      encrypt = encryption != null && encryption.optBoolean("enabled");
    }
    if (targets.isEmpty()) {
      log.accept("server push: no registration with push enabled");
    }
    for (JSONObject registration : targets) {
      Map<String, String> plain = new LinkedHashMap<>();
      putIfSet(plain, "PNS-Message-Title", message.optString("title", null));
      putIfSet(plain, "PNS-Message-Subtitle", message.optString("subtitle", null));
      putIfSet(plain, "PNS-Message-Text", message.optString("text", null));
      String imageUrl = message.optString("imageUrl", null);
      // an image path of the server's own files becomes its URL
      putIfSet(plain, "PNS-Image-URL", imageUrl == null || imageUrl.contains("://") ? imageUrl : url() + imageUrl);
      putIfSet(plain, "PNS-Revoke", message.has("revoke") ? message.get("revoke").toString() : null);
      JSONObject extra = message.optJSONObject("extra");
      for (Iterator<String> keys = extra != null ? extra.keys() : new ArrayList<String>().iterator(); keys.hasNext(); ) {
        String key = keys.next();
        plain.put(key, extra.get(key).toString());
      }
      Map<String, String> data = new LinkedHashMap<>();
      putIfSet(data, "PNS-Request-Id", message.has("requestId") ? message.get("requestId").toString() : null);
      if (encrypt && registration.has("public_key") && registration.has("auth_secret")) {
        data.put("PNS-Encrypted-Payload", encrypt(registration, plain));
      } else {
        for (Map.Entry<String, String> entry : plain.entrySet()) {
          data.put(entry.getKey(), urlEncode(entry.getValue()));
        }
      }
      JSONObject raw = message.optJSONObject("data");
      for (Iterator<String> keys = raw != null ? raw.keys() : new ArrayList<String>().iterator(); keys.hasNext(); ) {
        String key = keys.next();
        data.put(key, raw.get(key).toString());
      }
      String token = registration.getString("token");
      log.accept("server push " + token + " " + brief(new JSONObject(data)));
      // A message without "priority", or with any value other than "normal", goes out at high
      // priority, whereas FCM sends a data message at normal priority when no priority is given.
      RemoteMessage remoteMessage = new RemoteMessage(senderId, data,
          "normal".equals(message.optString("priority")) ? RemoteMessage.PRIORITY_NORMAL : RemoteMessage.PRIORITY_HIGH,
          System.currentTimeMillis(), message.optInt("ttl", 2419200));
      // Delivery runs the app's onMessageReceived at once on this calling thread, and push goes on
      // to the next registration only after that returns; FCM instead delivers asynchronously and
      // calls onMessageReceived on a background thread of the service.
      if (!FirebaseMessagingService.deliver(context, token, remoteMessage)) {
        log.accept("server push " + token + ": NotRegistered");
      }
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private String encrypt(JSONObject registration, Map<String, String> data) throws JSONException {
    try {
      JWTClaimsSet claims = new JWTClaimsSet.Builder()
          .claim("auth", registration.getString("auth_secret"))
          .claim("data", new HashMap<String, Object>(data))
          .build();
      SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.ES256), claims);
      jwt.sign(new ECDSASigner(signingKey));
      JWEObject jwe = new JWEObject(new JWEHeader.Builder(JWEAlgorithm.ECDH_ES, EncryptionMethod.A256GCM)
          .contentType("JWT").build(), new Payload(jwt));
      jwe.encrypt(new ECDHEncrypter(ECKey.parse(registration.getString("public_key"))));
      return jwe.serialize();
    } catch (JOSEException | ParseException e) {
      throw new JSONException("Cannot encrypt for this registration: " + e.getMessage());
    }
  }

  private void serve(HttpExchange exchange) {
    try {
      String method = exchange.getRequestMethod();
      String target = exchange.getRequestURI().toString();
      Map<String, String> headers = new HashMap<>();
      for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
        headers.put(header.getKey().toLowerCase(Locale.ROOT), header.getValue().get(0));
      }
      byte[] body = exchange.getRequestBody().readAllBytes();
      Response response;
      try {
        response = handle(method, target, headers, new String(body, StandardCharsets.UTF_8));
      } catch (JSONException | RuntimeException e) {
        response = new Response(400, e.getMessage());
      }
      String fields = body.length > 0 ? " " + brief(body) : "";
      log.accept("server " + method + " " + target + fields + " -> " + response.status + response.note);
      // The client matches header names by exact or lower-case spelling (the JVM's HttpURLConnection, unlike
      // Android's, tells cases apart): set() would respell "ETag" as "Etag", JDK 17's putAll keeps the names.
      Map<String, List<String>> names = new HashMap<>();
      response.headers.forEach((name, value) -> names.put(name, List.of(value)));
      exchange.getResponseHeaders().putAll(names);
      exchange.sendResponseHeaders(response.status, response.body.length > 0 ? response.body.length : -1);
      OutputStream out = exchange.getResponseBody();
      out.write(response.body);
      out.flush();
    } catch (IOException | RuntimeException e) {
      log.accept("server failed " + e);
    } finally {
      exchange.close();
    }
  }

  private synchronized Response handle(String method, String target, Map<String, String> headers, String body)
      throws JSONException {
    String[] path = target.replaceFirst("^/", "").split("/");
    for (int i = 0; i < path.length; i++) {
      path[i] = urlDecode(path[i]);
    }
    String auth = headers.get("authorization");
    boolean authenticated = ("Basic " + Base64.encodeToString(("secret:" + appSecret).getBytes(StandardCharsets.UTF_8),
        Base64.NO_WRAP)).equals(auth);
    switch (path[0] + " " + method) {
      case "registrations POST":
      case "registrations PUT": {
        if (auth != null && !authenticated) {
          return new Response(401, "");
        }
        JSONObject sent = new JSONObject(body);
        JSONObject registration = registrations.get(path[1]);
        int status = registration == null ? 201 : 200;
        if (registration == null) {
          registration = new JSONObject();
          registrations.put(path[1], registration);
        }
        registration.put("token", path[1]).put("push_enabled", sent.optBoolean("push_enabled"))
            .put("in_app_enabled", sent.optBoolean("in_app_enabled", true))
            .put("tags", sent.optJSONArray("tags") != null ? sent.getJSONArray("tags") : new JSONArray());
        registration.putOpt("public_key", sent.optString("public_key", null));
        registration.putOpt("auth_secret", sent.optString("auth_secret", null));
        Response response = new Response(status, "");
        if (authenticated) {
          byte[] secret = new byte[16];
          random.nextBytes(secret);
          String deviceSecret = Base64.encodeToString(secret, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
          registration.put("device_secret", deviceSecret);
          response.headers.put("X-PNS-Device-Secret", deviceSecret);
          response.note = " device secret " + deviceSecret;
        }
        return response;
      }
      case "registrations GET": {
        JSONObject registration = registrations.get(path[1]);
        return registration == null ? new Response(404, "") : new Response(200, publicView(registration).toString());
      }
      case "ping GET":
        return new Response(byDeviceSecret(path[1]) != null ? 200 : 404, "");
      case "configurations GET": {
        if (!authenticated || !appSecret.equals(path[1])) {
          return new Response(401, "");
        }
        String document = configuration.toString();
        String eTag = "\"" + Integer.toHexString(document.hashCode()) + "\"";
        Response response = eTag.equals(headers.get("if-none-match")) ? new Response(304, "") : new Response(200, document);
        if (response.status == 200) {
          response.note = " " + document.replaceAll("\"publicKey\":\"(\\\\.|[^\"\\\\])*\"", "\"publicKey\":\"...\"");
        }
        response.headers.put("ETag", eTag);
        response.headers.put("Cache-Control", "max-age=" + maxAge);
        return response;
      }
      case "statistics POST": {
        if (byDeviceSecret(path[1]) == null) {
          return new Response(404, "");
        }
        JSONArray sent = new JSONObject(body).getJSONArray("statistics");
        for (int i = 0; i < sent.length(); i++) {
          statistics.add(sent.getJSONObject(i));
        }
        return new Response(200, "");
      }
      case "inbox GET":
        return byDeviceSecret(path[1]) == null ? new Response(404, "") : new Response(200, inboxFor(path[1]).toString());
      case "files GET": {
        byte[] file = files.get(path[1]);
        return file == null ? new Response(404, "") : new Response(200, file);
      }
      case "location POST":
        if (byDeviceSecret(path[1]) == null) {
          return new Response(404, "");
        }
        locations.put(path[1], new JSONObject(body));
        return new Response(200, "");
      case "location GET":
        if (byDeviceSecret(path[1]) == null || path.length < 3 || !"clear".equals(path[2])) {
          return new Response(404, "");
        }
        locations.remove(path[1]);
        return new Response(200, "");
      default:
        return new Response(404, "");
    }
  }

  /** The inbox of a device: retained items every time, the others once. */
  private JSONArray inboxFor(String deviceSecret) throws JSONException {
    List<Long> delivered = deliveredOnce.computeIfAbsent(deviceSecret, key -> new ArrayList<>());
    JSONArray result = new JSONArray();
    for (int i = 0; i < inbox.length(); i++) {
      JSONObject item = inbox.getJSONObject(i);
      if (item.optBoolean("retain") || !delivered.contains(item.getLong("id"))) {
        result.put(item);
      }
      delivered.add(item.getLong("id"));
    }
    return result;
  }

  private JSONObject byDeviceSecret(String deviceSecret) {
    for (JSONObject registration : registrations.values()) {
      if (deviceSecret.equals(registration.optString("device_secret"))) {
        return registration;
      }
    }
    return null;
  }

  private static JSONObject publicView(JSONObject registration) throws JSONException {
    return new JSONObject().put("token", registration.get("token")).put("push_enabled", registration.get("push_enabled"))
        .put("in_app_enabled", registration.get("in_app_enabled")).put("tags", registration.get("tags"));
  }

  /** A JSON body with long strings cut, for the log. */
  private static String brief(Object body) {
    String text = body instanceof byte[] ? new String((byte[]) body, StandardCharsets.UTF_8) : body.toString();
    try {
      JSONObject json = new JSONObject(text);
      for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
        String key = keys.next();
        Object value = json.get(key);
        if (value instanceof String && ((String) value).length() > 24) {
          json.put(key, ((String) value).substring(0, 12) + "...");
        }
      }
      return json.toString();
    } catch (JSONException e) {
      return text.length() > 40 ? text.substring(0, 40) + "..." : text;
    }
  }

  private static void putIfSet(Map<String, String> map, String key, String value) {
    if (value != null) {
      map.put(key, value);
    }
  }

  private static String urlEncode(String value) {
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String urlDecode(String value) {
    try {
      return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private static final class Response {
    final int status;
    final byte[] body;
    final Map<String, String> headers = new LinkedHashMap<>();
    String note = "";

    Response(int status, String body) {
      this(status, body.getBytes(StandardCharsets.UTF_8));
    }

    Response(int status, byte[] body) {
      this.status = status;
      this.body = body;
    }
  }
}
