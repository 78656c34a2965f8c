// Stand-in of the host's editor helpers: a client editor's protocol id and the client it belongs to.
package com.jetbrains.rdserver.editors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.jetbrains.rd.ide.model.TextControlId

fun Editor.getTextControlId(): TextControlId? = BackendEditorHost.textControlId(this)

val Editor.clientId: ClientId get() = (this as? EditorImpl)?.clientId ?: ClientId.localId
