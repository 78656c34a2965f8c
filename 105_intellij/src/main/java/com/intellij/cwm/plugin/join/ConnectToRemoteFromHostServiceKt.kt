@file:JvmName("ConnectToRemoteFromHostServiceKt")

package com.intellij.cwm.plugin.join

import java.net.URI

/**
 * Checks if this link is a short cwm link, i.e. its [fragment] is missing or has no "fp=" part
 */
fun URI.isShortCWMLink(): Boolean {
  // A missing fragment means a short link. A fragment without "fp=", such as "#x=1", also counts
  // as short.
  val fragment = fragment ?: return true
  return !fragment.contains("fp=")
}
