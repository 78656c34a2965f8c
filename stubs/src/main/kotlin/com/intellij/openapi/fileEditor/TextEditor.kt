// Stand-in of the IDE host's text file editor.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor

interface TextEditor : FileEditor {
  val editor: Editor
}
