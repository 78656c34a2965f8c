// Stand-in of the IDE host's client session: the host's own (local) or a connected guest client's.
// A session holds its own services and is disposed when the client leaves.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ComponentManager

interface ClientSession : ComponentManager, Disposable {
  val clientId: ClientId
  val name: String
  val isLocal: Boolean
  val isRemote: Boolean get() = !isLocal
  val isController: Boolean get() = false
  val isGuest: Boolean get() = !isLocal
  val isOwner: Boolean get() = isLocal
}
