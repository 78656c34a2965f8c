// Stand-in of the IDE host's code element.
package com.intellij.psi

import com.intellij.openapi.project.Project

interface PsiElement {
  val project: Project?
  val containingFile: PsiFile?
  val text: String
}
