// Stand-in of the host's model of which document each user is active in, as a client sees it.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.ViewableMap

class CwmActiveClientsModel {
  /** client id value -> the document that client's user is in */
  val activeClients: ViewableMap<String, RdDocumentId> = ViewableMap()
}

val IdeRootModel.cwmActiveClientsModel: CwmActiveClientsModel get() = getOrCreateExtension(CwmActiveClientsModel::class.java) { CwmActiveClientsModel() }
