/*
 * Backend helpers for diff editors. A navigatable is built from the current change index and caret
 * state, which are read either from a remote editor's chain model or from a local change-view
 * processor. Request chains are extracted from the different diff virtual file kinds, and long tab
 * titles are shortened to fit 30 characters.
 */
package com.intellij.platform.vcs.backend.split.diff

import com.intellij.diff.chains.DiffRequestChain
import com.intellij.diff.chains.SimpleDiffRequestChain
import com.intellij.diff.editor.ChainDiffVirtualFile
import com.intellij.diff.editor.DiffEditorViewerFileEditor
import com.intellij.diff.editor.DiffViewerVirtualFile
import com.intellij.diff.editor.DiffVirtualFileWithProducers
import com.intellij.diff.editor.SimpleDiffVirtualFile
import com.intellij.diff.tools.util.side.OnesideTextDiffViewer
import com.intellij.diff.tools.util.side.TwosideTextDiffViewer
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorNavigatable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vcs.changes.ChainBackedDiffPreviewProvider
import com.intellij.openapi.vcs.changes.ChangeViewDiffRequestProcessor
import com.intellij.openapi.vcs.changes.PreviewDiffVirtualFile
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.diffViewer.OneSideDiffViewerModel
import com.jetbrains.rd.ide.model.diffViewer.OneSideState
import com.jetbrains.rd.ide.model.diffViewer.TwoSideDiffViewerModel
import com.jetbrains.rd.ide.model.diffViewer.TwoSideState
import com.jetbrains.rd.util.string.IPrintable

/**
 * Creates a navigatable for the current change and caret position of the given diff editor.
 */
fun createDiffNavigatable(project: Project, file: DiffViewerVirtualFile, editor: FileEditor): FileEditorNavigatable? {
  val changeIndex: Int
  val viewerState: IPrintable?

  if (editor is DiffRequestRemoteEditor) {
    // Each missing piece of the remote model (handler, chain model, index or viewer) makes the
    // whole call return null rather than a partial navigatable.
    val remoteDiffViewerEditor = editor.handler ?: return null
    val remoteChainModel = remoteDiffViewerEditor.chainModel ?: return null
    changeIndex = remoteChainModel.index.valueOrNull ?: return null
    val remoteViewerModel = remoteChainModel.viewer.valueOrNull ?: return null
    // Viewer models other than one-side and two-side leave the state null, so the navigatable
    // carries only the change index.
    viewerState = when (remoteViewerModel) {
      is OneSideDiffViewerModel -> remoteViewerModel.state.valueOrNull
      is TwoSideDiffViewerModel -> remoteViewerModel.state.valueOrNull
      else -> null
    }
  }
  else if (editor is DiffEditorViewerFileEditor) {
    val viewer = editor.editorViewer
    if (viewer !is ChangeViewDiffRequestProcessor) return null
    // If the current change is not among the iterated changes, indexOf gives -1 and that value is
    // passed on unchanged.
    changeIndex = viewer.iterateAllChanges().indexOf(viewer.currentChange)
    val activeViewer = viewer.activeViewer ?: return null
    viewerState = when (activeViewer) {
      is OnesideTextDiffViewer -> OneSideState(activeViewer.editor.caretModel.offset)
      is TwosideTextDiffViewer -> TwoSideState(activeViewer.currentSide.index, activeViewer.currentEditor.caretModel.offset)
      else -> null
    }
  }
  else {
    return null
  }

  return BackendDiffFileEditorNavigatable(project, file, changeIndex, viewerState)
}

internal fun canExtractRequestChain(file: VirtualFile): Boolean {
  // A true result does not promise a non-null chain: a preview file whose provider is not
  // chain-backed still yields null from extractRequestChain.
  return file is SimpleDiffVirtualFile || file is ChainDiffVirtualFile || file is PreviewDiffVirtualFile
}

internal fun extractRequestChain(file: VirtualFile): DiffRequestChain? {
  if (file is SimpleDiffVirtualFile) {
    return SimpleDiffRequestChain(file.request)
  }
  else if (file is ChainDiffVirtualFile) {
    return file.chain
  }
  else if (file is DiffVirtualFileWithProducers) {
    // A null producer list yields no chain.
    val diffProducerList = file.collectDiffProducers(false) ?: return null
    return SimpleDiffRequestChain.fromProducers(diffProducerList)
  }
  else if (file is PreviewDiffVirtualFile) {
    // Only chain-backed preview providers can produce a chain; any other provider gives null.
    val chainBackedProvider = file.provider as? ChainBackedDiffPreviewProvider ?: return null
    return chainBackedProvider.createDiffRequestChain()
  }
  return null
}

fun getDiffEditorTabName(tabName: String): String {
  if (tabName.length < 30) return tabName
  // long names are cut at the first space if it comes early enough, otherwise shortened with an ellipsis
  val commaIdx = tabName.indexOf(' ')
  // Requiring the index to be above 0 rejects both a leading space and -1 for no space; for
  // example, a 35-character title whose first space is at index 8 returns its first word.
  if (0 < commaIdx && commaIdx < 30) return tabName.substring(0, commaIdx)
  // A title with no space in its first 30 characters is truncated and ends with an ellipsis, 30
  // characters in all, with no suffix kept.
  return StringUtil.shortenTextWithEllipsis(tabName, 30, 0)
}
