// Stand-in of the IDE host's editor selection event.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.vfs.VirtualFile

class FileEditorManagerEvent(val manager: FileEditorManager,
                             val oldFile: VirtualFile?, val oldEditor: FileEditor?,
                             val newFile: VirtualFile?, val newEditor: FileEditor?)
