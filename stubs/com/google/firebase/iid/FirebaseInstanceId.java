// Stand-in for Firebase's instance id: the FCM server that issues tokens cannot be had here. This
// installation (the process) gets a random instance id and an FCM token made from it, issued on
// first use; renewToken issues a new one and tells the app's messaging service, as FCM does when it
// renews a token.
package com.google.firebase.iid;

import android.content.Context;
import android.util.Base64;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessagingService;
import java.io.IOException;
import java.security.SecureRandom;

public class FirebaseInstanceId {
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
  private final String id = random(8);
  private String token;

  public static FirebaseInstanceId getInstance() {
    return INSTANCE;
  }

  public String getId() {
    return id;
  }

  public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
    if (token == null) {
      token = id + ":" + random(15);
    }
    return token;
  }

  public Task<InstanceIdResult> getInstanceId() {
    try {
      return Tasks.forResult(new InstanceIdResult(getToken(null, "FCM")));
    } catch (IOException e) {
      return Tasks.forException(e);
    }
  }

  /** FCM's part: a new token for this installation, handed to the app's messaging service. */
  public String renewToken(Context context) {
    String renewed;
    synchronized (this) {
      token = renewed = id + ":" + random(15);
    }
    FirebaseMessagingService.dispatchNewToken(context, renewed);
    return renewed;
  }

  private static String random(int bytes) {
    byte[] data = new byte[bytes];
    RANDOM.nextBytes(data);
    return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
  }
}
