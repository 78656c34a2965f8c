// Stand-in of the IDE host's browser launcher: prints the URL it would open.
package com.intellij.ide

import com.intellij.standin.Host
import java.net.URI

object BrowserUtil {
  @JvmStatic fun browse(url: String) = Host.show("browser", url)
  @JvmStatic fun browse(url: String, project: com.intellij.openapi.project.Project?) = browse(url)
  @JvmStatic fun browse(uri: URI) = Host.show("browser", uri.toString())
  @JvmStatic fun open(url: String) = browse(url)
}
