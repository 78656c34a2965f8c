// Stand-in of the host's protocol id of a document shared with a client.
package com.jetbrains.rd.ide.model

data class RdDocumentId(val path: String, val isLocal: Boolean)
