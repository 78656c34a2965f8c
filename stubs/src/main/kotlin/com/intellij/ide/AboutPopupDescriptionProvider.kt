// Stand-in of the IDE host's About-popup extension: each provider may add a line.
package com.intellij.ide

interface AboutPopupDescriptionProvider {
  fun getDescription(): String?
  fun getExtendedDescription(): String? = getDescription()
}
