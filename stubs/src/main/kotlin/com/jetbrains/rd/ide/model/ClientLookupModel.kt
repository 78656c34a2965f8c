// Stand-in of the host's protocol model of a lookup a client shows itself.
package com.jetbrains.rd.ide.model

class ClientLookupModel(id: Int) : LookupModelBase(id)
