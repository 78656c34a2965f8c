// Stand-in of the host's extension point (com.intellij.rdserver.blockInlayTransferManager) that
// turns the Swing component of an editor's block inlay into a BeControl for a client.
package com.jetbrains.rdserver.daemon.inlays

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component

interface BackendBlockInlayTransferManager {
  fun transferComponent(session: ClientAppSession, component: Component, lifetime: Lifetime): BeControl?

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<BackendBlockInlayTransferManager>("com.intellij.rdserver.blockInlayTransferManager")
  }
}
