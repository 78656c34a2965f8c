// Stand-in of the IDE host's message bundle: only the keys the built files use.
package com.intellij.ide

import java.text.MessageFormat

object IdeBundle {
  private val messages = mapOf(
    "collect.logs.sensitive.title" to "Collect Logs",
    "collect.logs.sensitive.text" to "The logs may contain sensitive data, such as file names and paths. Collect and send them?",
    "collect.logs.progress.title" to "Collecting logs",
  )

  @JvmStatic fun message(key: String, vararg params: Any?): String = MessageFormat.format(messages[key] ?: key, *params)
}
