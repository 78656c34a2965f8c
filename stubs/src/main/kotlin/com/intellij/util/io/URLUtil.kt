// Stand-in of the IDE host's URL helpers.
package com.intellij.util.io

import java.net.URLEncoder

object URLUtil {
  /** Encodes as JavaScript's encodeURIComponent does. */
  @JvmStatic fun encodeURIComponent(s: String): String =
    URLEncoder.encode(s, Charsets.UTF_8).replace("+", "%20").replace("%21", "!").replace("%27", "'")
      .replace("%28", "(").replace("%29", ")").replace("%7E", "~")
}
