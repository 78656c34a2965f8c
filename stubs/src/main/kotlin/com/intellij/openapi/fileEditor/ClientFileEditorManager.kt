// Stand-in of the IDE host's per-client editors (a service of each client project session): the
// files the client has open, the selected one, and a window (root pane, splitters, editor tabs)
// that holds the selected editor's component (the host's only). Opening a file tells FileOpenedSyncListener (new
// editors) and FileEditorManagerListener (selection) on the project bus, under the client's id.
// A guest's text editors are bound for the client (BackendEditorHost).
package com.intellij.openapi.fileEditor

import com.intellij.codeWithMe.ClientId
import com.intellij.diff.editor.DiffEditorViewerFileEditor
import com.intellij.diff.editor.DiffVirtualFile
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.impl.EditorTabbedContainer
import com.intellij.openapi.fileEditor.impl.EditorWindow
import com.intellij.openapi.fileEditor.impl.EditorsSplitters
import com.intellij.openapi.fileEditor.impl.text.TextEditorImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.tabs.impl.JBEditorTabs
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.fileEditors.BackendFileEditorHost
import java.awt.BorderLayout
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JRootPane

@Service(Service.Level.PROJECT)
class ClientFileEditorManager(private val session: ClientProjectSession) : Disposable {
  private val editors = CopyOnWriteArrayList<FileEditor>()
  @Volatile var selectedEditor: FileEditor? = null
    private set

  private val tabs = JBEditorTabs()
  val splitters = EditorsSplitters(EditorWindow(EditorTabbedContainer(tabs))).apply { add(tabs, BorderLayout.CENTER) }
  /** The host's window: the host's selected editor sits in it (a guest's editors are shown by its client, not in a window here). */
  val rootPane: JRootPane? = if (session.isLocal) JRootPane().apply { contentPane.add(splitters) } else null

  val selectedTextEditor: Editor? get() = (selectedEditor as? TextEditor)?.editor
  val allEditors: List<FileEditor> get() = editors.toList()
  val openFiles: List<VirtualFile> get() = editors.mapNotNull { it.file }

  fun openFile(file: VirtualFile, focusEditor: Boolean): List<FileEditor> {
    val existing = editors.firstOrNull { it.file == file }
    val editor = existing ?: createEditor(file).also { editors.add(it) }
    val old = selectedEditor
    selectedEditor = editor
    tabs.select(editor.component)
    val manager = FileEditorManager.getInstance(session.project)
    ClientId.withClientId(session.clientId) {
      val bus = session.project.messageBus
      if (existing == null) {
        bus.syncPublisher(FileOpenedSyncListener.TOPIC).fileOpenedSync(manager, file, listOf(FileEditorWithProvider(editor, Provider)))
        bus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(manager, file)
      }
      if (old !== editor) {
        bus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
          .selectionChanged(FileEditorManagerEvent(manager, old?.file, old, file, editor))
      }
    }
    return listOf(editor)
  }

  fun closeFile(file: VirtualFile) {
    val editor = editors.firstOrNull { it.file == file } ?: return
    editors.remove(editor)
    if (selectedEditor === editor) {
      selectedEditor = editors.lastOrNull()
      tabs.select(selectedEditor?.component)
    }
    val manager = FileEditorManager.getInstance(session.project)
    ClientId.withClientId(session.clientId) {
      session.project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(manager, file)
    }
    Disposer.dispose(editor)
  }

  private fun createEditor(file: VirtualFile): FileEditor {
    val fileEditor = if (file is DiffVirtualFile) DiffEditorViewerFileEditor(file) else {
      val document = FileDocumentManager.getInstance().getDocument(file)!!
      TextEditorImpl(file, EditorFactory.getInstance().createEditor(document, session.project, session.clientId))
    }
    BackendFileEditorHost.register(fileEditor, session.clientId)
    if (!session.isLocal && fileEditor is TextEditor) BackendEditorHost.bind(session, fileEditor.editor, file)
    return fileEditor
  }

  override fun dispose() {
    editors.forEach { Disposer.dispose(it) }
    editors.clear()
  }

  private object Provider : FileEditorProvider {
    override val editorTypeId: String = "text-editor"
  }
}
