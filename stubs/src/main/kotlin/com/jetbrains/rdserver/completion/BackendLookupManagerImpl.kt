// Stand-in of the host's lookups of clients (project service): showing and hiding lookups, the
// clients' editor models, and wrappers of lookups in those models.
package com.jetbrains.rdserver.completion

import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.completion.DummyArranger
import com.jetbrains.rd.ide.completion.LookupWrapper
import com.jetbrains.rd.ide.model.CustomLookupModel
import com.jetbrains.rd.ide.model.LookupModelBase
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.editors.clientId
import java.util.concurrent.atomic.AtomicInteger

@Service(Service.Level.PROJECT)
class BackendLookupManagerImpl(private val project: Project) {
  /** Shows a completion lookup with [items] in [editor], as completion does. */
  fun showLookup(editor: Editor, items: List<String>): LookupImpl =
    LookupImpl(project, editor, DummyArranger()).also { it.items.addAll(items); it.show() }

  /** Hides the active lookup of the current client. */
  fun hideActiveLookup() {
    LookupManager.activeLookups.filter { it.project == project && it.editor.clientId == ClientId.current }.forEach { it.hide() }
  }

  fun tryGetTextControlModel(id: TextControlId): TextControlModel? = BackendEditorHost.model(id)

  /** A wrapper of [lookup] in a client's model; hiding it clears [customLookupModels] if it still holds the lookup. */
  fun createLookupModelWrapper(lookup: LookupModelBase, customLookupModels: IProperty<CustomLookupModel?>, lifetime: Lifetime): LookupWrapper =
    object : LookupWrapper() {
      override val items: ViewableList<String> get() = lookup.items
      override val lifetime: Lifetime = lifetime
      override fun hide() { if (customLookupModels.value === lookup) customLookupModels.value = null }
      init { lifetime.onTermination { hide() } }
    }

  companion object {
    private val ids = AtomicInteger()
    @JvmStatic fun getInstance(project: Project): BackendLookupManagerImpl = project.getService(BackendLookupManagerImpl::class.java)
    @JvmStatic fun createCustomLookupModel(ownerId: ClientId?): CustomLookupModel = CustomLookupModel(ids.incrementAndGet(), ownerId?.value)
  }
}
