// Stand-in of the IDE host's code model: a file is one element (its text).
package com.intellij.psi

import com.intellij.openapi.components.Service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

@Service(Service.Level.PROJECT)
class PsiManager(private val project: Project) {
  fun findFile(file: VirtualFile): PsiFile = PsiFile(project, FileDocumentManager.getInstance().getDocument(file)!!)

  companion object {
    @JvmStatic fun getInstance(project: Project): PsiManager = project.getService(PsiManager::class.java)
  }
}
