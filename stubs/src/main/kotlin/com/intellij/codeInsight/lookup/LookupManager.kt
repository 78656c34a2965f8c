// Stand-in of the IDE host's lookup manager: the active lookup of each editor.
package com.intellij.codeInsight.lookup

import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.editor.Editor
import java.util.concurrent.ConcurrentHashMap

object LookupManager {
  private val active = ConcurrentHashMap<Editor, LookupImpl>()

  @JvmStatic fun getActiveLookup(editor: Editor?): LookupImpl? = editor?.let { active[it] }

  val activeLookups: List<LookupImpl> get() = active.values.toList()

  internal fun register(lookup: LookupImpl) { active.put(lookup.editor, lookup)?.takeIf { it !== lookup }?.hide() }
  internal fun unregister(lookup: LookupImpl) { active.remove(lookup.editor, lookup) }
}
