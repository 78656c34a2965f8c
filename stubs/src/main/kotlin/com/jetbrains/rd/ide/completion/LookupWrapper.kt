// Stand-in of the host's common face of a lookup (one in an editor, or one in a client's model):
// its items, its lifetime, hiding it, and mirroring another lookup's items while both live.
package com.jetbrains.rd.ide.completion

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.reactive.ViewableList

abstract class LookupWrapper {
  abstract val items: ViewableList<String>
  abstract val lifetime: Lifetime
  abstract fun hide()
  protected open fun shown() {}

  fun mirrorFrom(lead: LookupWrapper) {
    val both = lifetime.intersect(lead.lifetime)
    lead.items.advise(both) { _ ->
      items.clear()
      items.addAll(lead.items)
    }
    lead.lifetime.onTermination { hide() }
    shown()
  }
}
