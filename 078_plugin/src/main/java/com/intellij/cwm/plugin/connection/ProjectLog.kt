/*
 * Holds one shared logger, created under the HostSessionService class category.
 */
package com.intellij.cwm.plugin.connection

import com.intellij.openapi.diagnostic.Logger

object ProjectLog {
  val log: Logger = Logger.getInstance(HostSessionService::class.java)
}
