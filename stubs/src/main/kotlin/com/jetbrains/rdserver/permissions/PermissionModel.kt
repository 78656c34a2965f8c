// Stand-in of the host's permission model of guests: files hidden from them and their access to
// files, the terminal, running code and tool windows; three presets.
package com.jetbrains.rdserver.permissions

data class PermissionModel(val excludedFiles: List<String>,
                           val fileAccess: Access,
                           val terminalAccess: Access,
                           val runAccess: Access,
                           val toolWindowAccess: Access) {
  enum class Access { Denied, Readonly, Full }

  fun equal(other: PermissionModel): Boolean = this == other

  companion object {
    @JvmStatic fun create(excludedFiles: List<String>, fileAccess: Access, terminalAccess: Access, runAccess: Access,
                          toolWindowAccess: Access): PermissionModel =
      PermissionModel(excludedFiles.toList(), fileAccess, terminalAccess, runAccess, toolWindowAccess)

    @JvmField val READONLY = PermissionModel(emptyList(), Access.Readonly, Access.Denied, Access.Denied, Access.Readonly)
    @JvmField val EDIT_FILES = PermissionModel(emptyList(), Access.Full, Access.Denied, Access.Denied, Access.Readonly)
    @JvmField val FULL_ACCESS = PermissionModel(emptyList(), Access.Full, Access.Full, Access.Full, Access.Full)
  }
}
