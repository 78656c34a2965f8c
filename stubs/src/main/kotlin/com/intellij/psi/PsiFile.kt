// Stand-in of the IDE host's PSI file: the project and the document it is parsed from.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project

open class PsiFile(val project: Project?, val document: Document)
