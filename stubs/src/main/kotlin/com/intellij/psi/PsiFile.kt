// Stand-in of the IDE host's PSI file: the project and the document it is parsed from (one element
// of the code model: its text).
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

open class PsiFile(override val project: Project?, val document: Document) : PsiElement {
  open val virtualFile: VirtualFile? get() = FileDocumentManager.getInstance().getFile(document)
  open val name: String get() = virtualFile?.name ?: ""
  override val containingFile: PsiFile get() = this
  override val text: String get() = document.text
  /** The element at [offset]: the file is its only element. */
  open fun findElementAt(offset: Int): PsiElement? = takeIf { offset in 0 until document.textLength }
  override fun toString() = "PsiFile:$name"
}
