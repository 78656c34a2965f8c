// Stand-in of the IDE host's quick documentation (project service; a plug-in may replace it): the
// documentation of an element shown in a popup for the editor it was asked in. The documentation
// of a file is its first line.
package com.intellij.codeInsight.documentation

import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.util.ActionCallback
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.ui.popup.PopupUpdateProcessor
import java.util.concurrent.CompletableFuture

@Service(Service.Level.PROJECT)
open class DocumentationManager(val project: Project) {
  /** The editor the documentation was asked in. */
  var editor: Editor? = null
    protected set
  var docInfoHint: JBPopup? = null
    protected set

  /** Shows the documentation of the file of [editor] (what the quick documentation action does). */
  fun showJavaDocInfo(editor: Editor, file: PsiFile) {
    this.editor = editor
    showJavaDocInfo(file, file, true, null)
  }

  fun showJavaDocInfo(element: PsiElement, original: PsiElement?, requestFocus: Boolean, closeCallback: Runnable?) {
    doShowJavaDocInfo(CompletableFuture.completedFuture(element), requestFocus, PopupUpdateProcessor(project), original ?: element,
                      closeCallback, null, false, false)
  }

  protected open fun doShowJavaDocInfo(elementFuture: CompletableFuture<out PsiElement?>, requestFocus: Boolean,
                                       updateProcessor: PopupUpdateProcessor, originalElement: PsiElement?, closeCallback: Runnable?,
                                       documentation: String?, useStoredPopupSize: Boolean, onAutoUpdate: Boolean) {
    val element = elementFuture.get() ?: return
    docInfoHint?.cancel()
    val component = DocumentationComponent().apply { text = documentation ?: generateDocumentation(element) }
    docInfoHint = JBPopupFactory.getInstance().createComponentPopupBuilder(component, null)
      .addListener(object : JBPopupListener {
        override fun onClosed(event: LightweightWindowEvent) { closeCallback?.run() }
      })
      .createPopup().also { it.showInFocusCenter() }
  }

  open fun cancelAndFetchDocInfoByLink(component: DocumentationComponent, provider: DocumentationCollector): ActionCallback {
    provider.getElement(false)?.let { component.text = generateDocumentation(it) }
    return ActionCallback.DONE
  }

  /** What a documentation link leads to. */
  open class DocumentationCollector(private val element: PsiElement?) {
    fun getElement(onHover: Boolean): PsiElement? = element
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): DocumentationManager = project.getService(DocumentationManager::class.java)

    @JvmStatic fun generateDocumentation(element: PsiElement): String =
      "Documentation of ${(element as? PsiFile)?.name ?: element}: ${element.text.lineSequence().firstOrNull().orEmpty()}"
  }
}
