/*
 * Recursively copies Bundle, Map and Array values into React Native bridge maps and arrays, with
 * the map and array converters calling each other for nested data. Null values become explicit JS
 * nulls, while values of unmatched types are silently dropped.
 */
package com.lantalia.rn.push

import android.os.Bundle
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

/**
 *  Copies the contents of [bundle] into this [WritableMap]
 */
fun WritableMap.putBundle(bundle: Bundle) {
    // Unlike the Map and Array converters, Bundle values may also be Int; Long, Float and nested
    // Bundle values fall through and are skipped.
    bundle.keySet().forEach { key ->
        bundle.get(key)?.let { value ->
            when(value) {
                is String -> putString(key, value)
                is Int -> putInt(key, value)
                is Double -> putDouble(key, value)
                is Boolean -> putBoolean(key, value)
                is Map<*, *> -> putMap(key, value.toWritableMap())
                is Array<*> -> putArray(key, value.toWritableArray())
                else -> {}
            }
        } ?: run { putNull(key) }
    } 
}

fun Map<*, *>.toWritableMap(): WritableMap {
    val map = Arguments.createMap()
    // Entries whose key is not a String are skipped entirely, even when their value is null.
    this.forEach { entry ->
        (entry.key as? String)?.let { key ->
            entry.value?.let { value ->
                when(value) {
                    is String -> map.putString(key, value)
                    is Boolean -> map.putBoolean(key, value)
                    is Double -> map.putDouble(key, value)
                    is Map<*, *> -> map.putMap(key, value.toWritableMap())
                    is Array<*> -> map.putArray(key, value.toWritableArray())
                    else -> {}
                }
            } ?: run { map.putNull(key) }
        }
    }
    return map
}

fun Array<*>.toWritableArray(): WritableArray {
    val array = Arguments.createArray()
    // Nulls are pushed as null but unmatched types are skipped, so later indices shift:
    // arrayOf("a", 1, null) becomes ["a", null] because Int is not matched.
    this.forEach { value ->
        value?.let { value ->
            when(value) {
                is String -> array.pushString(value)
                is Boolean -> array.pushBoolean(value)
                is Double -> array.pushDouble(value)
                is Map<*, *> -> array.pushMap(value.toWritableMap())
                is Array<*> -> array.pushArray(value.toWritableArray())
                else -> {}
            }
        } ?: run { array.pushNull() }
    }
    return array
}
