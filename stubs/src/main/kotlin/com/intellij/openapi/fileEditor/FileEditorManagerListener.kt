// Stand-in of the IDE host's editor listener (project topic), told under the client id whose
// editors changed.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic

interface FileEditorManagerListener {
  fun fileOpened(source: FileEditorManager, file: VirtualFile) {}
  fun fileClosed(source: FileEditorManager, file: VirtualFile) {}
  fun selectionChanged(event: FileEditorManagerEvent) {}

  companion object {
    @JvmField val FILE_EDITOR_MANAGER: Topic<FileEditorManagerListener> = Topic(FileEditorManagerListener::class.java, Topic.BroadcastDirection.TO_PARENT)
  }
}
