// Stand-in of the IDE host's editor manager of a project: every call goes to the editors of the
// client the code runs for (ClientId.current).
package com.intellij.openapi.fileEditor

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class FileEditorManager(val project: Project) {
  /** The editors of the client the code runs for. */
  fun clientManager(): ClientFileEditorManager =
    (ClientSessionsManager.getProjectSession(project, ClientId.current) ?: error("No session of ${ClientId.current} in $project"))
      .getService(ClientFileEditorManager::class.java)

  val selectedTextEditor: Editor? get() = clientManager().selectedTextEditor

  val selectedEditor: FileEditor?
    @JvmName("selectedEditorValue") get() = clientManager().selectedEditor

  fun getSelectedEditor(): FileEditor? = clientManager().selectedEditor

  val selectedEditors: Array<FileEditor> get() = listOfNotNull(clientManager().selectedEditor).toTypedArray()
  val allEditors: Array<FileEditor> get() = clientManager().allEditors.toTypedArray()
  val openFiles: Array<VirtualFile> get() = clientManager().openFiles.toTypedArray()

  fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor> = clientManager().openFile(file, focusEditor).toTypedArray()

  /** Opens the navigatable's file and puts a text editor's caret at its offset. */
  fun openFileEditor(descriptor: FileEditorNavigatable, focusEditor: Boolean): List<FileEditor> {
    val editors = clientManager().openFile(descriptor.file, focusEditor)
    if (descriptor.offset >= 0) (editors.firstOrNull() as? TextEditor)?.editor?.caretModel?.moveToOffset(descriptor.offset)
    return editors
  }

  fun closeFile(file: VirtualFile) = clientManager().closeFile(file)

  fun isFileOpen(file: VirtualFile): Boolean = file in clientManager().openFiles

  companion object {
    @JvmStatic fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManagerImpl::class.java)
  }
}
