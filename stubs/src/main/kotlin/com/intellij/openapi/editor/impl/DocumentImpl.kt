// Stand-in of the IDE host's document implementation.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Document

class DocumentImpl(text: CharSequence) : Document {
  @Volatile override var text: String = text.toString()
    private set
  @Volatile override var modificationStamp: Long = 0
    private set
  /**
   * Takes \r, which the host's document rejects.
   */
  override fun setText(text: CharSequence) {
    this.text = text.toString()
    modificationStamp++
  }
}
