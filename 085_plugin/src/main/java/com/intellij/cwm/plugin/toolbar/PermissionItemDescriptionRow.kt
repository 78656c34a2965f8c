/*
 * Adds a permission item's description as wrapped text in the secondary style.
 */
package com.intellij.cwm.plugin.toolbar

import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.gridLayout.UnscaledGaps

internal class PermissionItemDescriptionRow(private val description: String) : (Row) -> Unit {
  override fun invoke(row: Row) {
    // Wraps near 30 characters per line and leaves an 8-unit gap below, before the next item.
    row.text(description, maxLineLength = 30).applyToComponent(DescriptionPaneStyle).customize(UnscaledGaps(bottom = 8))
  }
}
