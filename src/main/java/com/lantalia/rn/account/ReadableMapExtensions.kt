/*
 * Converts a React Native map into the string-to-string map used for Gigya account updates.
 * Strings are kept as they are; nested maps, arrays and other values are stored as JSON text.
 */
package com.lantalia.rn.account

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.google.gson.Gson

/**
 * Only the first nested level is converted again, with parseFurther false, so its non-string
 * values also become JSON strings; deeper maps are serialized from toHashMap. For example,
 * {"profile":{"city":"Rome"}} gives profile = {"city":"Rome"}.
 */
fun ReadableMap.toGigyaParams(parseFurther: Boolean = true): Map<String, String> {
  val gson = Gson()
  val params = mutableMapOf<String, String>()
  this.entryIterator.forEach { (key, value) ->
    when (value) {
      is String -> {
        params[key] = value
      }
      is ReadableMap -> {
        val newValue = if (parseFurther) value.toGigyaParams(false) else value.toHashMap()
        params[key] = gson.toJson(newValue)
      }
      is ReadableArray -> {
        params[key] = gson.toJson(value.toArrayList())
      }
      else -> {
        params[key] = gson.toJson(value)
      }
    }
  }

  return params
}
