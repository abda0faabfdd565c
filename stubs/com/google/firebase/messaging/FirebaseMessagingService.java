// Stand-in for Firebase Cloud Messaging's service base class, and FCM's delivery to it: the FCM
// server and the device's Play services cannot be had here. deliver() hands a message for this
// installation's token to the app's messaging service (the manifest's service for
// com.google.firebase.MESSAGING_EVENT), created and attached to the application as the system
// would; a renewed token reaches its onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import com.google.firebase.iid.FirebaseInstanceId;
import java.util.List;

public abstract class FirebaseMessagingService extends Service {
  public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

  public void onMessageReceived(RemoteMessage message) {
  }

  public void onNewToken(String token) {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * FCM's part: a message for a token reaches the app's messaging service when the token is this
   * installation's current one; for any other token FCM answers NotRegistered (false).
   */
  public static boolean deliver(Context context, String token, RemoteMessage message) {
    if (!token.equals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken())) {
      return false;
    }
    appService(context).onMessageReceived(message);
    return true;
  }

  /** FCM's part: a renewed token reaches the app's messaging service. */
  public static void dispatchNewToken(Context context, String token) {
    appService(context).onNewToken(token);
  }

  private static FirebaseMessagingService appService(Context context) {
    Intent intent = new Intent(ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
    List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
    if (services.isEmpty()) {
      throw new IllegalStateException("The manifest has no service for " + ACTION_MESSAGING_EVENT);
    }
    try {
      FirebaseMessagingService service = (FirebaseMessagingService)
          Class.forName(services.get(0).serviceInfo.name).getDeclaredConstructor().newInstance();
      service.attachBaseContext(context.getApplicationContext());
      service.onCreate();
      return service;
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create the messaging service", e);
    }
  }
}
