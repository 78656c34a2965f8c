// Stand-in of the IDE host's document: text with a modification stamp that grows on each change.
package com.intellij.openapi.editor

open class Document(text: String = "") {
  var text: String = text
    private set
  var modificationStamp: Long = 0
    private set

  fun setText(text: String) {
    this.text = text
    modificationStamp++
  }
}
