// Stand-in of the host's protocol model of a lookup the host shows in a client's editor.
package com.jetbrains.rd.ide.model

class CustomLookupModel(id: Int, val ownerId: String?) : LookupModelBase(id)
