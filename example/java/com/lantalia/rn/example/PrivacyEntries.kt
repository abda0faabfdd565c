package com.lantalia.rn.example

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * The privacy area's native entries. `privacy.receiveConsent`: the app's own native code listens
 * for the consent broadcast; each one received prints `broadcast ACTION to PACKAGE EXTRAS`.
 */
fun ExampleHost.registerPrivacyEntries() {
  natives["privacy.receiveConsent"] = { _ ->
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) =
        out("broadcast ${intent.action} to ${intent.`package`} ${ExampleHost.json(intent.extras)}")
    }
    context.registerReceiver(receiver, IntentFilter("EVENT_CONSENT_MAP_CHANGE"), Context.RECEIVER_NOT_EXPORTED)
    Unit
  }
}
