// Stand-in of the host's rd logger: writes through the IDE logger.
package com.jetbrains.rd.util

import com.intellij.openapi.diagnostic.Logger

class SwitchLogger(category: String) {
  val logger: Logger = Logger.getInstance(category)
}

fun getLogger(category: String): SwitchLogger = SwitchLogger(category)

inline fun SwitchLogger.info(message: () -> Any?) = logger.info(message()?.toString())
