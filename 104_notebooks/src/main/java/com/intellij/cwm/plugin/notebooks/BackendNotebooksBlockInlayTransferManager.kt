/*
 * Turns Swing components from backend block inlays into BeControl models for a client session,
 * converting only notebook above-cell delimiter panels and returning null for any other component.
 */
package com.intellij.cwm.plugin.notebooks

import com.intellij.notebooks.ui.visualization.NotebookAboveCellDelimiterPanel
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.daemon.inlays.BackendBlockInlayTransferManager
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import java.awt.Component

class BackendNotebooksBlockInlayTransferManager : BackendBlockInlayTransferManager {
  /**
   * The conversion tracks the component with options bound to this session and stays valid for the
   * given lifetime.
   */
  override fun transferComponent(session: ClientAppSession, component: Component, lifetime: Lifetime): BeControl? =
    if (component is NotebookAboveCellDelimiterPanel) component.toBeModel(TrackOptions(session), lifetime)
    else null
}
