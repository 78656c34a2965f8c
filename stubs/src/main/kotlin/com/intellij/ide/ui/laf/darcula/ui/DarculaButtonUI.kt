// Stand-in of the IDE host's button look: the client property that marks the default button.
package com.intellij.ide.ui.laf.darcula.ui

object DarculaButtonUI {
  const val DEFAULT_STYLE_KEY = "JButton.defaultStyle"
}
