// Stand-in of the IDE host's paths: the log folder is the setting idea.log.path, default <tmp>/standin-log.
package com.intellij.openapi.application

object PathManager {
  @JvmStatic fun getLogPath(): String = System.getProperty("idea.log.path", System.getProperty("java.io.tmpdir") + "/standin-log")
}
