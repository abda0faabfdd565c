/*
 * Converts a DPNSMessage into a bridge map for JS. Null or blank text fields are left out rather
 * than sent empty, and requestId is omitted when null. The priority, ttl and encryption fields are
 * always written, and requestId and sentTime are sent as doubles.
 */
package com.lantalia.rn.push

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.welvelin.dpns.client.android.DPNSMessage

fun DPNSMessage.toWritableMap(): WritableMap {
    val data = Arguments.createMap()
    title.let { if (!it.isNullOrBlank()) data.putString("title", it) }
    subtitle.let { if (!it.isNullOrBlank()) data.putString("subTitle", it) }
    text.let { if (!it.isNullOrBlank()) data.putString("text", it) }
    imageUrl.let { if (!it.isNullOrBlank()) data.putString("imageUrl", it) }
    requestId?.let { data.putDouble("requestId", it.toDouble()) }
    data.putInt("originalPriority", originalPriority)
    data.putInt("priority", priority)
    data.putDouble("sentTime", sentTime.toDouble())
    data.putInt("ttl", ttl)
    data.putBoolean("isEncrypted", isEncrypted)
    data.putMap("extraData", extraData.toWritableMap())
    return data
}
