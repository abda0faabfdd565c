// Stand-in for Google Play services' advertising id client: the Play services app that serves the
// real id cannot be had here. The id is made once per install and kept in this stand-in's
// preferences; limited ad tracking is the device setting KEY_LIMIT_AD_TRACKING in the same
// preferences, which a run may change, as it may the id (KEY_ID). Like the real client it blocks, so it refuses the main thread.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import java.util.UUID;

public class AdvertisingIdClient {
  public static final String PREFERENCES = "play_services_advertising_id";
  public static final String KEY_LIMIT_AD_TRACKING = "limit_ad_tracking";
  public static final String KEY_ID = "advertising_id";

  public static Info getAdvertisingIdInfo(Context context) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
    }
    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    String id = preferences.getString(KEY_ID, null);
    if (id == null) {
      id = UUID.randomUUID().toString();
      preferences.edit().putString(KEY_ID, id).commit();
    }
    return new Info(id, preferences.getBoolean(KEY_LIMIT_AD_TRACKING, false));
  }

  public static final class Info {
    private final String id;
    private final boolean limitAdTracking;

    public Info(String id, boolean limitAdTracking) {
      this.id = id;
      this.limitAdTracking = limitAdTracking;
    }

    public String getId() { return id; }

    public boolean isLimitAdTrackingEnabled() { return limitAdTracking; }
  }
}
