// Stand-in of the host's listener of guest permission changes.
package com.jetbrains.rdserver.permissions

interface SharedPermissionManagerListener {
  fun permissionsChanged()
}
