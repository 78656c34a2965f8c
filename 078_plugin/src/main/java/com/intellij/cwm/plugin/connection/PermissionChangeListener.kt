/*
 * Forwards each shared-permission change notification to the given session controller's
 * onPermissionsChanged and does nothing else.
 */
package com.intellij.cwm.plugin.connection

import com.jetbrains.rdserver.permissions.SharedPermissionManagerListener

class PermissionChangeListener(private val controller: CwmSessionController) : SharedPermissionManagerListener {
  override fun permissionsChanged() {
    controller.onPermissionsChanged()
  }
}
