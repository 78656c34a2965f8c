// Stand-in of the host's registry of highlighter kinds that clients know.
package com.jetbrains.rdserver.daemon

import com.jetbrains.ide.model.highlighterRegistration.HighlighterProperties

object BackendHighlighterRegistrationsHost {
  @JvmStatic fun createDefaultProperties(id: String): HighlighterProperties = HighlighterProperties(id)
}
