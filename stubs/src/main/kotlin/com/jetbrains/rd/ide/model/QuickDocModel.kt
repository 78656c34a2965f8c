// Stand-in of the host's quick documentation model of a client: the documentation popups the client
// shows, by doc session id.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.ViewableMap

class QuickDocModel {
  val docs: ViewableMap<Int, String> = ViewableMap()
}

val IdeRootModel.quickDocModel: QuickDocModel get() = getOrCreateExtension(QuickDocModel::class.java) { QuickDocModel() }
