// Stand-in of the host's document id helpers.
package com.jetbrains.rd.ide.document

import com.jetbrains.rd.ide.model.RdDocumentId

/** True when the document is a file of the project on disk (not an in-memory one). */
fun RdDocumentId.isLocalFile(): Boolean = isLocal
