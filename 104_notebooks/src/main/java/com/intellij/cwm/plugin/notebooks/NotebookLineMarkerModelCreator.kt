/*
 * Builds protocol line-marker models for highlighters whose line-marker renderer is a notebook
 * renderer. accept filters markers by type, and createModel repeats the casts, returning null if
 * either fails. It then copies the highlighter's layer, greediness, id and offsets, together with
 * the contributor's document version, into a LineMarkerHighlighterModel.
 */
package com.intellij.cwm.plugin.notebooks

import com.intellij.notebooks.ui.visualization.NotebookLineMarkerRenderer
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.ide.model.highlighterRegistration.HighlighterProperties
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.LineMarkerHighlighterModel
import com.jetbrains.rd.ide.model.LineMarkerPosition
import com.jetbrains.rd.ide.model.NotebookLineMarkerRendererModel
import com.jetbrains.rdserver.daemon.BackendHighlighterRegistrationsHost
import com.jetbrains.rdserver.daemon.BackendMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendRangeMarkerModelCreator

class NotebookLineMarkerModelCreator: BackendRangeMarkerModelCreator {
  override fun accept(rangeMarker: RangeMarkerEx, contributor: BackendMarkupModelContributor): Boolean {
    // Checks RangeHighlighter only, so createModel can still return null for a marker that is not
    // a RangeHighlighterEx.
    return rangeMarker is RangeHighlighter && rangeMarker.lineMarkerRenderer is NotebookLineMarkerRenderer
  }

  override fun createModel(rangeMarker: RangeMarkerEx, contributor: BackendMarkupModelContributor): HighlighterModel? {
    val lineMarker = rangeMarker as? RangeHighlighterEx ?: return null
    val renderer = lineMarker.lineMarkerRenderer as? NotebookLineMarkerRenderer ?: return null

    // In the model, the renderer is described only by this runtime class name plus its inlay id.
    val rendererId = renderer.javaClass.name
    val inlayId = renderer.inlayId

    // Arguments are positional. The offsets are read now and paired with documentVersion, so they
    // refer to that document version.
    return LineMarkerHighlighterModel(
      NotebookLineMarkerRendererModel(inlayId, rendererId),
      LineMarkerPosition.LEFT,
      false,
      lineMarker.layer,
      false,
      contributor.documentVersion,
      lineMarker.isGreedyToLeft,
      lineMarker.isGreedyToRight,
      lineMarker.isThinErrorStripeMark,
      null,
      null,
      lineMarker.id,
      PROPERTIES,
      lineMarker.startOffset,
      lineMarker.endOffset
    )
  }

  companion object {
    /**
     * Created once and shared by every model this creator builds.
     */
    private val PROPERTIES: HighlighterProperties = BackendHighlighterRegistrationsHost.createDefaultProperties("IJ.NOTEBOOK_LINE_MARKER")
  }
}
