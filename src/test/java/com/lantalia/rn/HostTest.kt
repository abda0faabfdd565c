package com.lantalia.rn

import com.lantalia.rn.example.ExampleHost

/** A test that drives the example host: [run] runs calls-file lines and returns what they printed. */
abstract class HostTest {
  protected val lines = mutableListOf<String>()
  protected val host = ExampleHost { lines += it }

  protected fun run(vararg calls: String): List<String> {
    lines.clear()
    calls.forEach { host.run(it) }
    return lines.toList()
  }
}
