// Stand-in of the IDE host's completion lookup: items shown in an editor. Showing it makes it the
// editor's active lookup and tells BackendLookupListener (application topic); hiding disposes it.
package com.intellij.codeInsight.lookup.impl

import com.intellij.codeInsight.lookup.LookupArranger
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.standin.Host
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rdserver.completion.BackendLookupListener
import com.jetbrains.rdserver.editors.clientId

open class LookupImpl(val project: Project, val editor: Editor, val arranger: LookupArranger) : Disposable {
  val items: ViewableList<String> = ViewableList()
  val topLevelEditor: Editor get() = editor
  @Volatile var isShown: Boolean = false
    private set

  /** Whether showing it tells BackendLookupListener (a lookup a user opened, not a mirror). */
  protected open val isOwnLookup: Boolean get() = true

  fun show() {
    if (isShown) return
    isShown = true
    LookupManager.register(this)
    Host.show("lookup", "shown for ${editor.clientId}: $items")
    if (isOwnLookup) Host.application.messageBus.syncPublisher(BackendLookupListener.TOPIC).lookupShown(this)
  }

  fun hide() = Disposer.dispose(this)

  override fun dispose() {
    if (!isShown) return
    isShown = false
    LookupManager.unregister(this)
    Host.show("lookup", "hidden for ${editor.clientId}")
  }
}
