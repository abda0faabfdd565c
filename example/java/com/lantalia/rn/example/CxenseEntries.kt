package com.lantalia.rn.example

import android.os.Looper
import com.cxense.cxensesdk.CxenseConstants
import com.cxense.cxensesdk.CxenseSdk
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

/** The run's part for the Cxense SDK stand-in: the data file it answers from, and time passing until it dispatches. */
fun ExampleHost.registerCxenseEntries() {
  natives["cxense.data"] = { args ->
    System.setProperty(CxenseSdk.DATA_PROPERTY, File(args.getString(0)).absolutePath)
    Unit
  }
  // The SDK's dispatch period passes; prints what the stand-in dispatched (one line per event).
  var shown = 0
  natives["cxense.dispatch"] = { _ ->
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CxenseConstants.getMinDispatchPeriod()))
    val logs = ShadowLog.getLogsForTag("CxenseSdk")
    logs.drop(shown).forEach { out("cxense ${it.msg}") }
    shown = logs.size
    Unit
  }
}
