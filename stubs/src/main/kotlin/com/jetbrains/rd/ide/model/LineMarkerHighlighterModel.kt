// Stand-in of the host's rd model of a line-marker highlighter sent to a client.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.highlighterRegistration.HighlighterProperties

/**
 * Hands layer, greediness, id, properties and range to HighlighterModel; keeps the rest.
 */
class LineMarkerHighlighterModel(
  val renderer: LineMarkerRendererModel?,
  val position: LineMarkerPosition,
  val isExactRange: Boolean,
  layer: Int,
  val isThinLineMarker: Boolean,
  val documentVersion: Long,
  isGreedyToLeft: Boolean,
  isGreedyToRight: Boolean,
  val isThinErrorStripeMark: Boolean,
  val textAttributesKey: String?,
  val errorStripeTooltip: String?,
  id: Long,
  properties: HighlighterProperties,
  start: Int,
  end: Int,
) : HighlighterModel(layer, isGreedyToLeft, isGreedyToRight, id, properties, start, end) {
  override fun toString() = "LineMarkerHighlighterModel($renderer, $position, $start..$end, ${properties.id})"
}
