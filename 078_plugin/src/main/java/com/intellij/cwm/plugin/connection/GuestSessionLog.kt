/*
 * Shares one logger whose category is the GuestSessionLogSource class.
 */
package com.intellij.cwm.plugin.connection

import com.intellij.openapi.diagnostic.Logger

object GuestSessionLog {
  val log: Logger = Logger.getInstance(GuestSessionLogSource::class.java)
}
