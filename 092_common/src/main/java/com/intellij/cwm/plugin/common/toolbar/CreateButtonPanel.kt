/*
 * Adds one UI DSL row to the panel, built by CreateButtonRow with the text.
 */
package com.intellij.cwm.plugin.common.toolbar

import com.intellij.ui.dsl.builder.Panel

internal class CreateButtonPanel(private val text: String) : (Panel) -> Unit {
  override fun invoke(it: Panel) {
    it.row(init = CreateButtonRow(text))
  }
}
