// Stand-in of the host's file editors of clients: which client a file editor belongs to.
package com.jetbrains.rdserver.fileEditors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.fileEditor.FileEditor
import java.util.Collections
import java.util.WeakHashMap

class BackendFileEditorHost private constructor() {
  companion object {
    private val owners = Collections.synchronizedMap(WeakHashMap<FileEditor, ClientId>())

    fun register(editor: FileEditor, clientId: ClientId) { owners[editor] = clientId }

    @JvmStatic fun getClientId(editor: FileEditor): ClientId = owners[editor] ?: ClientId.localId
  }
}
