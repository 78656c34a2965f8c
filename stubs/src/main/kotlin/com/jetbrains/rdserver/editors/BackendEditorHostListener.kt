// Stand-in of the host's notice that a client's editor got bound to its protocol model (application topic).
package com.jetbrains.rdserver.editors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Editor
import com.intellij.util.messages.Topic
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.util.lifetime.Lifetime

interface BackendEditorHostListener {
  fun editorBound(lifetime: Lifetime, appSession: ClientAppSession, projectSession: ClientProjectSession?,
                  textControlId: TextControlId, editorModel: TextControlModel, editor: Editor)

  companion object {
    @JvmField val TOPIC: Topic<BackendEditorHostListener> = Topic(BackendEditorHostListener::class.java)
  }
}
