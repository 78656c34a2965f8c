// Stand-in of the IDE host's in-memory file (not on disk).
package com.intellij.testFramework

import com.intellij.openapi.vfs.VirtualFile

open class LightVirtualFile(name: String, val content: CharSequence = "") : VirtualFile("light/$name") {
  override val url: String get() = "light://$name"
}
