/*
 * Builds a permission item: always a title row, plus a description row only when state flags exist
 * and a description is given.
 */
package com.intellij.cwm.plugin.toolbar

import com.intellij.ui.dsl.builder.Panel

internal class PermissionItemPanelBuilder(
  private val description: String?,
  private val smallGaps: Boolean,
  private val isLink: Boolean,
  private val title: String,
  private val isSelected: Boolean
) : (Panel) -> Unit {

  override fun invoke(panel: Panel) {
    val flags = CWMHostPopupHandlerNewUI.stateFlags()

    panel.row(init = PermissionItemRowBuilder(smallGaps, isLink, title, description, isSelected))
    // Without flags the description is never shown, even when it is non-null.
    if (flags != null) {
      if (description != null) {
        panel.row(init = PermissionItemDescriptionRow(description))
      }
    }

  }
}
