// Stand-in of the IDE host's command line: executable, parameters and extra environment; its
// process runs with the stand-in host's PATH (com.intellij.standin.ProcessPath).
package com.intellij.execution.configurations

import com.intellij.standin.ProcessPath

/**
 * Stub of the host's command line. Here createProcess resolves the executable through
 * ProcessPath.find and replaces PATH with ProcessPath.value before adding the extra environment,
 * so the parent's PATH is not used.
 */
open class GeneralCommandLine(command: List<String>) {
  constructor(vararg command: String) : this(command.toList())

  var exePath: String = command.firstOrNull() ?: ""
  val parametersList: ParametersList = ParametersList().apply { addAll(command.drop(1)) }
  val environment: MutableMap<String, String> = LinkedHashMap()

  fun withEnvironment(environment: Map<String, String>): GeneralCommandLine = apply { this.environment.putAll(environment) }
  fun withEnvironment(key: String, value: String): GeneralCommandLine = apply { environment[key] = value }

  fun getCommandLineList(): List<String> = listOf(exePath) + parametersList.list
  val commandLineString: String get() = getCommandLineList().joinToString(" ")

  fun createProcess(): Process = ProcessBuilder(listOf(ProcessPath.find(exePath)) + parametersList.list).apply {
    environment()["PATH"] = ProcessPath.value
    environment().putAll(this@GeneralCommandLine.environment)
  }.start()

  override fun toString() = commandLineString
}
