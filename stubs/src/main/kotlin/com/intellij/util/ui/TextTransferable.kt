// Stand-in of the IDE host's plain-text clipboard content.
package com.intellij.util.ui

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable

class TextTransferable(private val text: String) : Transferable by StringSelection(text) {
  override fun toString() = text
}
