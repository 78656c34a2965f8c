// Stand-in of the host's synchronizer of one document with one client.
package com.jetbrains.rd.ide.document

import com.intellij.openapi.editor.Document
import com.jetbrains.rd.ide.model.RdDocumentId

class PatchEngineDocumentSynchronizer(val document: Document, val documentId: RdDocumentId)
