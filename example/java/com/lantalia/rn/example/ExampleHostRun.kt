package com.lantalia.rn.example

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the example host on the calls file named by the system property example.calls (example/run). */
@RunWith(RobolectricTestRunner::class)
class ExampleHostRun {
  @Test
  fun run() {
    val file = System.getProperty("example.out")?.let { java.io.File(it) }
    val out: (String) -> Unit = if (file == null) ::println else { line -> file.appendText(line + "\n") }
    ExampleHost(out).runFile(System.getProperty("example.calls") ?: error("example/run CALLS_FILE"))
  }
}
