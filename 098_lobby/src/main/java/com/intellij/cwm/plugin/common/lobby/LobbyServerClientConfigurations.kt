package com.intellij.cwm.plugin.common.lobby

import com.intellij.util.withFragment
import java.net.URL

/**
 * Returns the URL without its fragment and trailing slashes.
 */
internal fun URL.sanitizeSessionUrl(): String {
  val uri = toURI()
  // The fragment is dropped first so the slashes before it get trimmed, so /s//#x becomes /s.
  val result = uri.withFragment(null)
  return result.toString().trimEnd('/')
}
