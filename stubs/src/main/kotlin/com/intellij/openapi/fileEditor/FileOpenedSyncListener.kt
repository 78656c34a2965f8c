// Stand-in of the IDE host's "file opened" listener (project topic), told under the client id that
// opened the file, once its editors exist.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic

interface FileOpenedSyncListener {
  fun fileOpenedSync(source: FileEditorManager, file: VirtualFile, editorsWithProviders: List<FileEditorWithProvider>) {}

  companion object {
    @JvmField val TOPIC: Topic<FileOpenedSyncListener> = Topic(FileOpenedSyncListener::class.java, Topic.BroadcastDirection.TO_PARENT)
  }
}
