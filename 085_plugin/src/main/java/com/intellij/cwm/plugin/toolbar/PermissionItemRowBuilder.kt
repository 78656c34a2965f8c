/*
 * Builds a permission item's title row as either a link label or a styled plain label, with
 * vertical gaps set by smallGaps and the state flags.
 */
package com.intellij.cwm.plugin.toolbar

import com.intellij.cwm.plugin.license.CwmConnectionService
import com.intellij.icons.AllIcons
import com.intellij.ui.components.labels.LinkLabel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import javax.swing.SwingConstants

internal class PermissionItemRowBuilder(
  private val smallGaps: Boolean,
  private val isLink: Boolean,
  private val title: String,
  private val description: String?,
  private val isSelected: Boolean
) : (Row) -> Unit {

  override fun invoke(row: Row) {
    val flags = CWMHostPopupHandlerNewUI.stateFlags()
    // Gap trace: smallGaps gives 1 without flags and 2 with them; otherwise 0 without flags and 4
    // with them.
    var gap = if (smallGaps) 1 else 0
    if (flags != null) {
      gap = if (gap != 0) 2 else 4
    }

    if (isLink) {
      val label = LinkLabel<Any>(title, AllIcons.Ide.External_link_arrow)
      label.horizontalTextPosition = SwingConstants.LEFT
      row.cell(label).customize(UnscaledGaps(top = gap, bottom = gap))
      // With flags a link row stops here; without flags a plain title label is also added.
      if (flags != null) {
        return
      }
      CwmConnectionService.checkState(arrayOfNulls<CwmConnectionService>(1))
    }
    val label = row.label(title)
    // The bottom gap is dropped when a description follows, so the description sits right under
    // the title.
    label.customize(UnscaledGaps(top = gap, bottom = if (description != null) 0 else gap))
    label.applyToComponent(PermissionItemLabelStyle(isSelected))
  }
}
