/*
 * Holds one shared logger, created under the LicenseService class category.
 */
package com.intellij.cwm.plugin.connection

import com.intellij.openapi.diagnostic.Logger

object SessionStatusLog {
  val log: Logger = Logger.getInstance(LicenseService::class.java)
}
