// Stand-in of the host's permission modes offered to a host for its guests, with a title,
// a description and an icon each.
package com.jetbrains.rd.platform.codeWithMe.permissions

import com.intellij.icons.AllIcons
import javax.swing.Icon

enum class PermissionsMode(val title: String, val description: String, val icon: Icon) {
  Readonly("Read-only", "Guests can view files, but not edit them or run anything", AllIcons.CodeWithMe.CwmPermissionView),
  EditFiles("Edit files", "Guests can edit files, but not use the terminal or run anything", AllIcons.CodeWithMe.CwmPermissionEdit),
  FullAccess("Full access", "Guests can edit files, use the terminal and run code", AllIcons.CodeWithMe.CwmPermissionFull),
  Custom("Custom\u2026", "Choose each permission", AllIcons.CodeWithMe.CwmPermissionCustom),
}
