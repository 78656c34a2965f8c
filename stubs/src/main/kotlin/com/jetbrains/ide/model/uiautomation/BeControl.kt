// Stand-in of the host's rd model of a Swing component sent to a client (a BeControl), known by
// its data id.
package com.jetbrains.ide.model.uiautomation

open class BeControl(val dataId: Int, val componentClass: String) {
  override fun toString() = "BeControl(dataId=$dataId, $componentClass)"
}
