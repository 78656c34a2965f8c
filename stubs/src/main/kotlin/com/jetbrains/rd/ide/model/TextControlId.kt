// Stand-in of the host's protocol id of a client's editor.
package com.jetbrains.rd.ide.model

data class TextControlId(val documentId: RdDocumentId, val clientId: String, val editorIndex: Int)
