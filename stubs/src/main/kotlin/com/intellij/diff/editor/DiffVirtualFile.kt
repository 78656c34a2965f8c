// Stand-in of the IDE host's diff file: what a diff editor tab shows.
package com.intellij.diff.editor

import com.intellij.openapi.vfs.VirtualFile

open class DiffVirtualFile(name: String) : VirtualFile("diff/$name") {
  override val url: String get() = "diff://$name"
}
