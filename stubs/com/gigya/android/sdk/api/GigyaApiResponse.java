// Stand-in for the Gigya sign-in SDK's API response (no registry serves the SDK): the JSON answer
// that the stand-in Gigya builds from its accounts.
package com.gigya.android.sdk.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class GigyaApiResponse {
  private final JsonObject json;

  public GigyaApiResponse(JsonObject json) {
    this.json = json;
  }

  public <V> V getField(String key, Class<V> clazz) {
    return json.has(key) ? new Gson().fromJson(json.get(key), clazz) : null;
  }

  public String asJson() {
    return json.toString();
  }
}
