/*
 * Copies string-keyed maps into Android Bundles or React Native WritableMaps by checking each
 * value's runtime type. Entries whose type matches no branch are silently dropped.
 */
package com.lantalia.rn.privacy.extension

import android.os.Bundle
import android.os.Parcelable
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

/**
 * Keeps only String values: mapOf("a" to "x", "b" to 1) gives a Bundle holding just "a".
 */
fun Map<String, Any>.toStringBundle(): Bundle {
  val bundle = Bundle()
  for ((key, value) in entries) {
    if (value is String) bundle.putString(key, value)
  }
  return bundle
}

fun Map<String, Any>.toBundle(): Bundle {
  val bundle = Bundle()
  for ((key, value) in entries) {
    // Long, list and nested-map values match no branch and are left out of the Bundle.
    when(value) {
      is Int -> bundle.putInt(key, value)
      is String -> bundle.putString(key, value)
      is Double -> bundle.putDouble(key, value)
      is Boolean -> bundle.putBoolean(key, value)
      is Float -> bundle.putFloat(key, value)
      is Byte -> bundle.putByte(key, value)
      is Char -> bundle.putChar(key, value)
      is Parcelable -> bundle.putParcelable(key, value)
      is Short -> bundle.putShort(key, value)
    }


  }
  return bundle
}

/**
 * Nested values must already be WritableArray or WritableMap. A Float or Long value, or a plain
 * Map or List value, matches no branch and is skipped.
 */
fun HashMap<String, out Any>.toWritableMap(): WritableMap {
  val map = Arguments.createMap();
  for ((key, value) in entries) {
    when(value) {
      is Int -> map.putInt(key, value)
      is String -> map.putString(key, value)
      is Double -> map.putDouble(key, value)
      is Boolean -> map.putBoolean(key, value)
      is WritableArray -> map.putArray(key, value)
      is WritableMap -> map.putMap(key, value)
    }
  }

  return map
}
