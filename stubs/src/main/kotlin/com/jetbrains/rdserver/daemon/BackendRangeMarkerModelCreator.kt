// Stand-in of the host's extension point (com.intellij.rdserver.rangeMarkerModelCreator) that
// turns a range marker of an editor into the model a client gets.
package com.jetbrains.rdserver.daemon

import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.HighlighterModel

interface BackendRangeMarkerModelCreator {
  fun accept(rangeMarker: RangeMarkerEx, contributor: BackendMarkupModelContributor): Boolean
  fun createModel(rangeMarker: RangeMarkerEx, contributor: BackendMarkupModelContributor): HighlighterModel?

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<BackendRangeMarkerModelCreator>("com.intellij.rdserver.rangeMarkerModelCreator")
  }
}
