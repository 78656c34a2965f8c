// Stand-in of the IDE host's clipboard: keeps the contents and prints them.
package com.intellij.openapi.ide

import com.intellij.standin.Host
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable

/**
 * Contents stay in this object and never reach the system clipboard, unlike the host's clipboard.
 */
class CopyPasteManager private constructor() {
  @Volatile var contents: Transferable? = null
    private set

  fun setContents(content: Transferable) {
    contents = content
    Host.show("clipboard", content.getTransferData(DataFlavor.stringFlavor).toString())
  }

  fun <T> getContents(flavor: DataFlavor): T? = @Suppress("UNCHECKED_CAST") (contents?.getTransferData(flavor) as T?)

  companion object {
    private val INSTANCE = CopyPasteManager()
    @JvmStatic fun getInstance(): CopyPasteManager = INSTANCE
    @JvmStatic fun copyTextToClipboard(text: String) = INSTANCE.setContents(java.awt.datatransfer.StringSelection(text))
  }
}
