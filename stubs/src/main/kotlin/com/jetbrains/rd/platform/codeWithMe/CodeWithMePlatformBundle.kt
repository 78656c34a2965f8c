// Stand-in of the host's message bundle of the collaboration platform: the host's texts are not
// here, so a message is its key (with the parameters after it).
package com.jetbrains.rd.platform.codeWithMe

object CodeWithMePlatformBundle {
  @JvmStatic fun message(key: String, vararg params: Any?): String =
    if (params.isEmpty()) key else key + params.joinToString(", ", " (", ")")
}
