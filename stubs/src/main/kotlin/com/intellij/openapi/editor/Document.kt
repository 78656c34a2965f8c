// Stand-in of the IDE host's document: the text of a file.
package com.intellij.openapi.editor

interface Document {
  val text: String
  val textLength: Int get() = text.length
  fun setText(text: CharSequence)
  /** Grows with each change of the text. */
  val modificationStamp: Long
}
