/*
 * Adds three rows to a UI DSL panel, each built by a row builder that shares the popup handler.
 */
package com.intellij.cwm.plugin.toolbar

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.dsl.builder.Panel

internal class MiddlePaneBuilder(
  private val combobox: ComboBox<Any>,
  private val popup: CreatePopupHandler,
  private val project: Project
) : (Panel) -> Unit {
  override fun invoke(panel: Panel) {

    // Row order here is the on-screen order: combo, project, then actions.
    panel.row(init = MiddlePaneComboBuilder(combobox, popup))
    panel.row(init = MiddlePaneProjectBuilder(popup, project))

    panel.row(init = MiddlePaneActionBuilder(popup))
  }
}
