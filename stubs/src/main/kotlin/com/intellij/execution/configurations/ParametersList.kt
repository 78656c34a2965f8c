// Stand-in of the IDE host's command-line parameter list.
package com.intellij.execution.configurations

class ParametersList {
  val list: MutableList<String> = ArrayList()
  fun add(parameter: String) { list.add(parameter) }
  fun addAll(parameters: Collection<String>) { list.addAll(parameters) }
}
