// Stand-in of the IDE host's message bundle for the collaboration plug-in: the host's texts are
// not here, so a message is its key (with the parameters after it).
package com.jetbrains.rdserver

object CodeWithMePluginBundle {
  @JvmStatic fun message(key: String, vararg params: Any?): String =
    if (params.isEmpty()) key else key + params.joinToString(", ", " (", ")")
}
