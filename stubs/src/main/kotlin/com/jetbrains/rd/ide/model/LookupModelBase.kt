// Stand-in of the host's protocol model of a completion lookup: its id and items.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.ViewableList

abstract class LookupModelBase(val id: Int) {
  val items: ViewableList<String> = ViewableList()
  override fun toString() = "${javaClass.simpleName}($id, $items)"
}
