// Stand-in of the host's tool window support for clients: the tool windows named in
// -Dstandin.unsupportedToolWindows (comma-separated), or added to `unsupported`, are unsupported.
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientProjectSession
import java.util.concurrent.CopyOnWriteArraySet

object BackendToolWindowModeProvider {
  val unsupported: MutableSet<String> = CopyOnWriteArraySet(
    System.getProperty("standin.unsupportedToolWindows")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList())

  @JvmStatic fun getBackendToolWindowMode(id: String, session: ClientProjectSession): BackendToolWindowMode =
    if (id in unsupported) BackendToolWindowMode.UNSUPPORTED else BackendToolWindowMode.SUPPORTED
}
