/*
 * Rebuilds a push message map for JS from the extras of a notification Intent. It reads the DPNS
 * extra keys, renames them to the same keys the message converter uses, and returns null when none
 * of them matched.
 */
package com.lantalia.rn.push

import android.content.Intent
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

fun Intent.notificationToWritableMap(): WritableMap? {
    val data = Arguments.createMap()

    extras?.let { extraBundle ->
        (extraBundle["com.welvelin.dpns.client.android.title"] as? String)?.let { data.putString("title", it) }
        // getString yields null for a missing or non-String value, which matches the as? String
        // casts around it.
        extraBundle.getString("com.welvelin.dpns.client.android.subtitle")?.let { data.putString("subTitle", it) }
        (extraBundle["com.welvelin.dpns.client.android.text"] as? String)?.let { data.putString("text", it) }
        (extraBundle["com.welvelin.dpns.client.android.imageUrl"] as? String)?.let { data.putString("imageUrl", it) }
        (extraBundle["PNS-Request-Id"] as? Long)?.let { data.putDouble("requestId", it.toDouble()) }
        (extraBundle["com.welvelin.dpns.client.android.originalPriority"] as? Int)?.let { data.putInt("originalPriority", it) }
        (extraBundle["com.welvelin.dpns.client.android.priority"] as? Int)?.let { data.putInt("priority", it) }
        (extraBundle["com.welvelin.dpns.client.android.sentTime"] as? Long)?.let { data.putDouble("sentTime", it.toDouble()) }
        (extraBundle["com.welvelin.dpns.client.android.ttl"] as? Int)?.let { data.putInt("ttl", it) }
        (extraBundle["com.welvelin.dpns.client.android.encryption"] as? Boolean)?.let { data.putBoolean("isEncrypted", it) }
        extraBundle.getBundle("com.welvelin.dpns.client.android.extra")?.let { extraData ->
            data.putMap("extraData", Arguments.createMap().apply { putBundle(extraData) })
        }
    }

    // An intent without extras, or with only unrecognized keys, leaves the map empty and so yields
    // null.
    return if (data.toHashMap().isEmpty()) null else data
}
