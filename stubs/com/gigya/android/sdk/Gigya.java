// Stand-in for the Gigya sign-in SDK's entry class: no registry serves the SDK and its sign-in
// service cannot be had here, so it is not rebuilt. This one keeps, per application, the accounts
// that register builds (login id, password, UID, verified flag, profile, data) and one session, and
// answers every call from them; an account is verified once its verification code has been
// (re)sent. Its web bridge takes "gsapi://" URLs: send_request?apiMethod=API&... runs the API call
// (a login or register fires onLogin, a logout onLogout, a refusal onError) and
// on_plugin_event?eventName=NAME&... fires the plugin callback of that name.
package com.gigya.android.sdk;

import android.app.Application;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import com.gigya.android.sdk.account.models.GigyaAccount;
import com.gigya.android.sdk.api.GigyaApiResponse;
import com.gigya.android.sdk.network.GigyaError;
import com.gigya.android.sdk.ui.plugin.GigyaPluginEvent;
import com.gigya.android.sdk.ui.plugin.IGigyaWebBridge;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Every call is answered at once from the accounts kept in memory, so each callback runs before
 * the call returns. The real SDK instead sends each request to the Gigya service and answers
 * later.
 */
public class Gigya<T extends GigyaAccount> {
  private static Application application;
  private static Gigya<?> instance;

  private final Class<T> accountClass;
  private final Map<String, JsonObject> accounts = new HashMap<>();
  private JsonObject session;
  private String apiKey;

  private Gigya(Class<T> accountClass) {
    this.accountClass = accountClass;
  }

  /** A new application starts with no accounts and no session. */
  public static synchronized void setApplication(Application app) {
    application = app;
    instance = null;
  }

  @SuppressWarnings("unchecked")
  public static synchronized <V extends GigyaAccount> Gigya<V> getInstance(Class<V> accountClass) {
    if (application == null) {
      throw new IllegalStateException("Gigya.setApplication must be called first");
    }
    if (instance == null) {
      instance = new Gigya<>(accountClass);
    }
    return (Gigya<V>) instance;
  }

  /**
   * The apiDomain argument is ignored here, while the real SDK sends its requests to that domain.
   * Only the apiKey matters: while it is null, answer refuses every call with error 400002.
   */
  public void init(String apiKey, String apiDomain) {
    this.apiKey = apiKey;
  }

  public boolean isLoggedIn() {
    return session != null;
  }

  public void login(String loginId, String password, GigyaLoginCallback<T> callback) {
    Map<String, Object> params = new HashMap<>();
    params.put("loginId", loginId);
    params.put("password", password);
    send("accounts.login", params, accountCallback(callback));
  }

  public void register(String loginId, String password, Map<String, Object> params, GigyaLoginCallback<T> callback) {
    Map<String, Object> all = new HashMap<>(params);
    all.put("loginId", loginId);
    all.put("password", password);
    send("accounts.register", all, accountCallback(callback));
  }

  public void getAccount(GigyaCallback<T> callback) {
    send("accounts.getAccountInfo", new HashMap<>(), accountCallback(callback));
  }

  /** Nothing is cached here, so every read is fresh. */
  public void getAccount(boolean invalidateCache, GigyaCallback<T> callback) {
    getAccount(callback);
  }

  public void setAccount(Map<String, Object> params, GigyaCallback<T> callback) {
    send("accounts.setAccountInfo", params, accountCallback(callback));
  }

  public void forgotPassword(String loginId, GigyaCallback<GigyaApiResponse> callback) {
    Map<String, Object> params = new HashMap<>();
    params.put("loginId", loginId);
    send("accounts.resetPassword", params, callback);
  }

  /**
   * Only the session kept here is dropped and no request is sent. The real SDK also sends
   * accounts.logout to the service.
   */
  public void logout() {
    session = null;
  }

  public void send(String api, Map<String, Object> params, GigyaCallback<GigyaApiResponse> callback) {
    JsonObject response = answer(api, params);
    int errorCode = response.get("errorCode").getAsInt();
    if (errorCode == 0) {
      callback.onSuccess(new GigyaApiResponse(response));
    } else {
      callback.onError(new GigyaError(errorCode, response.get("errorMessage").getAsString(), response.toString()));
    }
  }

  public IGigyaWebBridge<T> createWebBridge() {
    return new WebBridge();
  }

  private GigyaCallback<GigyaApiResponse> accountCallback(GigyaCallback<T> callback) {
    return new GigyaCallback<GigyaApiResponse>() {
      @Override
      public void onSuccess(GigyaApiResponse response) {
        callback.onSuccess(new Gson().fromJson(response.asJson(), accountClass));
      }

      @Override
      public void onError(GigyaError error) {
        callback.onError(error);
      }
    };
  }

  private JsonObject answer(String api, Map<String, Object> params) {
    if (apiKey == null) {
      return error(400002, "Missing required parameter: apiKey");
    }
    String loginId = String.valueOf(params.get("loginId"));
    JsonObject account = accounts.get(loginId);
    switch (api) {
      case "accounts.register":
        if (account != null) {
          return error(400003, "Unique identifier exists");
        }
        account = new JsonObject();
        account.addProperty("UID", UUID.nameUUIDFromBytes(loginId.getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""));
        account.addProperty("password", String.valueOf(params.get("password")));
        account.addProperty("isVerified", false);
        account.add("profile", new JsonObject());
        account.add("data", new JsonObject());
        merge(account, params);
        accounts.put(loginId, account);
        session = account;
        return accountResponse(account);
      case "accounts.login":
        if (account == null || !account.get("password").getAsString().equals(params.get("password"))) {
          return error(403042, "Invalid LoginID");
        }
        session = account;
        return accountResponse(account);
      case "accounts.logout":
        logout();
        return ok();
      case "accounts.getAccountInfo":
      case "accounts.setAccountInfo":
        if (session == null) {
          return error(403005, "Unauthorized user");
        }
        merge(session, params);
        return accountResponse(session);
      case "accounts.isAvailableLoginID":
        JsonObject response = ok();
        response.addProperty("isAvailable", account == null);
        return response;
      case "accounts.resendVerificationCode":
        for (JsonObject each : accounts.values()) {
          if (each.get("UID").getAsString().equals(params.get("UID"))) {
            each.addProperty("isVerified", true);
            return ok();
          }
        }
        return error(403047, "Login identifier does not exist");
      case "accounts.resetPassword":
        return account == null ? error(403047, "Login identifier does not exist") : ok();
      default:
        return error(404000, "Method not found: " + api);
    }
  }

  /** Profile and data params are JSON objects (as strings) whose fields are put into the account's. */
  private static void merge(JsonObject account, Map<String, Object> params) {
    for (String key : new String[] {"profile", "data"}) {
      if (params.get(key) != null) {
        for (Map.Entry<String, JsonElement> field : JsonParser.parseString(params.get(key).toString()).getAsJsonObject().entrySet()) {
          account.getAsJsonObject(key).add(field.getKey(), field.getValue());
        }
      }
    }
  }

  private static JsonObject accountResponse(JsonObject account) {
    JsonObject response = account.deepCopy();
    response.remove("password");
    for (Map.Entry<String, JsonElement> field : ok().entrySet()) {
      response.add(field.getKey(), field.getValue());
    }
    return response;
  }

  private static JsonObject ok() {
    JsonObject response = new JsonObject();
    response.addProperty("errorCode", 0);
    response.addProperty("statusCode", 200);
    return response;
  }

  private static JsonObject error(int errorCode, String errorMessage) {
    JsonObject response = new JsonObject();
    response.addProperty("errorCode", errorCode);
    response.addProperty("errorMessage", errorMessage);
    response.addProperty("statusCode", errorCode / 1000);
    return response;
  }

  /** Serves the one web view it was last attached to. */
  private class WebBridge implements IGigyaWebBridge<T> {
    private WebView webView;
    private GigyaPluginCallback<T> callback;

    @Override
    public void attachTo(WebView webView, GigyaPluginCallback<T> pluginCallback, View progressView) {
      this.webView = webView;
      this.callback = pluginCallback;
    }

    @Override
    public void detachFrom(WebView webView) {
      if (this.webView == webView) {
        this.webView = null;
        this.callback = null;
      }
    }

    @Override
    public boolean invoke(String url) {
      Uri uri = Uri.parse(url);
      if (!"gsapi".equals(uri.getScheme())) {
        return false;
      }
      Map<String, Object> params = new HashMap<>();
      for (String name : uri.getQueryParameterNames()) {
        params.put(name, uri.getQueryParameter(name));
      }
      if (callback == null) {
        return true;
      }
      GigyaPluginCallback<T> plugin = callback;
      GigyaPluginEvent event = new GigyaPluginEvent(params);
      if ("send_request".equals(uri.getHost())) {
        String api = String.valueOf(params.remove("apiMethod"));
        send(api, params, new GigyaCallback<GigyaApiResponse>() {
          @Override
          public void onSuccess(GigyaApiResponse response) {
            if (api.equals("accounts.login") || api.equals("accounts.register")) {
              plugin.onLogin(new Gson().fromJson(response.asJson(), accountClass));
            } else if (api.equals("accounts.logout")) {
              plugin.onLogout();
            }
          }

          @Override
          public void onError(GigyaError error) {
            plugin.onError(new GigyaPluginEvent(new Gson().fromJson(error.getData(), Map.class)));
          }
        });
      } else if ("on_plugin_event".equals(uri.getHost())) {
        switch (String.valueOf(params.get("eventName"))) {
          case "beforeScreenLoad": plugin.onBeforeScreenLoad(event); break;
          case "afterScreenLoad": plugin.onAfterScreenLoad(event); break;
          case "fieldChanged": plugin.onFieldChanged(event); break;
          case "beforeValidation": plugin.onBeforeValidation(event); break;
          case "afterValidation": plugin.onAfterValidation(event); break;
          case "beforeSubmit": plugin.onBeforeSubmit(event); break;
          case "submit": plugin.onSubmit(event); break;
          case "afterSubmit": plugin.onAfterSubmit(event); break;
          case "hide": plugin.onHide(event, (String) params.get("reason")); break;
          case "error": plugin.onError(event); break;
          case "canceled": plugin.onCanceled(); break;
          case "connectionAdded": plugin.onConnectionAdded(); break;
          case "connectionRemoved": plugin.onConnectionRemoved(); break;
          default: break;
        }
      }
      return true;
    }
  }
}
