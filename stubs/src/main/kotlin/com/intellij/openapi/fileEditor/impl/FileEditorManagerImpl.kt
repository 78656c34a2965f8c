// Stand-in of the IDE host's editor manager implementation (with the current client's splitters).
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.components.Service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class FileEditorManagerImpl(project: Project) : FileEditorManager(project) {
  val splitters: EditorsSplitters get() = clientManager().splitters
}
