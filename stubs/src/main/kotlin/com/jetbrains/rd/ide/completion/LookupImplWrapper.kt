// Stand-in of the host's wrapper of a lookup in an editor.
package com.jetbrains.rd.ide.completion

import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.rd.createLifetime
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ViewableList

class LookupImplWrapper(val lookup: LookupImpl, val shouldSynchronize: Boolean) : LookupWrapper() {
  override val items: ViewableList<String> get() = lookup.items
  override val lifetime: Lifetime = lookup.createLifetime()
  override fun hide() = lookup.hide()
  override fun shown() = lookup.show()
}
