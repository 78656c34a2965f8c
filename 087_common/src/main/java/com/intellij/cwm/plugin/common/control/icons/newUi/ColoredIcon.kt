package com.intellij.cwm.plugin.common.control.icons.newUi

import java.awt.Color
import javax.swing.Icon

/** An icon drawn in a user's colour. */
interface ColoredIcon : Icon {
  var color: Color?
}
