// Stand-in of the host's extension point for special file editors of clients (none registered here).
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.fileEditor.FileEditorNavigatable

interface BackendFileEditorHandler {
  fun createFollowNavigatable(project: Project, fileEditor: FileEditor): FileEditorNavigatable?

  companion object {
    @JvmField val EP_NAME: ExtensionPointName<BackendFileEditorHandler> = ExtensionPointName("com.intellij.rdserver.backendFileEditorHandler")
  }
}
