// Stand-in of the IDE host's file editor provider.
package com.intellij.openapi.fileEditor

interface FileEditorProvider {
  val editorTypeId: String
}
