// Stand-in of the client side of following: the user the client's user asks to follow (a client
// id value; null to stop). The stand-in's guests set it (launcher step follow:<guest>:<user>).
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.Property

class CwmFollowModel {
  val follow: Property<String?> = Property(null)
}

val IdeRootModel.cwmFollowModel: CwmFollowModel get() = getOrCreateExtension(CwmFollowModel::class.java) { CwmFollowModel() }
