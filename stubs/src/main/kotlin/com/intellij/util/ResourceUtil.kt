// Stand-in of the IDE host's resource helpers.
package com.intellij.util

import java.io.InputStream

object ResourceUtil {
  @JvmStatic fun loadText(stream: InputStream): String = stream.readBytes().decodeToString()
}
