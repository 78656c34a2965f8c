// Stand-in of the host's notice of a lookup shown in an editor (application topic).
package com.jetbrains.rdserver.completion

import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.util.messages.Topic

interface BackendLookupListener {
  fun lookupShown(lookup: LookupImpl)

  companion object {
    @JvmField val TOPIC: Topic<BackendLookupListener> = Topic(BackendLookupListener::class.java)
  }
}
