/*
 * Puts a single label showing the text into the row, with its font set by CreateButtonSmallFont.
 */
package com.intellij.cwm.plugin.common.toolbar

import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.gridLayout.UnscaledGaps

internal class CreateButtonRow(private val text: String) : (Row) -> Unit {
  override fun invoke(it: Row) {
    // The gaps are 7 unscaled units on the left and right.
    it.label(text)
      .applyToComponent(CreateButtonSmallFont)
      .customize(UnscaledGaps(left = 7, right = 7))
  }
}
