// Stand-in of the host's protocol model of the lookups of a client's editor (and its accessor).
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.Property

class LookupModel {
  val customLookup: Property<CustomLookupModel?> = Property(null)
  val clientLookup: Property<ClientLookupModel?> = Property(null)
}

val TextControlModel.lookupModel: LookupModel get() = lookup
