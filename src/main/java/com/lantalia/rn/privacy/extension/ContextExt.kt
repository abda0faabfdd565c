/*
 * Returns a per-install identifier. The first call creates a random UUID string and stores it in
 * the default shared preferences, and every later call reads that stored value back.
 */
package com.lantalia.rn.privacy.extension

import android.content.Context
import androidx.preference.PreferenceManager
import java.util.UUID

private const val KEY_UNIQUE_PER_INSTALL_ID = "UNIQUE_PER_INSTALL_ID"
fun Context.getUniquePerInstallId(): String {
  return PreferenceManager.getDefaultSharedPreferences(this).let { preferences ->
    if (preferences.contains(KEY_UNIQUE_PER_INSTALL_ID)) return preferences.getString(KEY_UNIQUE_PER_INSTALL_ID, "") ?: ""
    val uid: String = UUID.randomUUID().toString()
    preferences.edit().putString(KEY_UNIQUE_PER_INSTALL_ID, uid).apply()
    uid
  }
}
