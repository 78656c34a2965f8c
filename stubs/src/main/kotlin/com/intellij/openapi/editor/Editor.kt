// Stand-in of the IDE host's editor: a document shown for a project.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project

interface Editor {
  val document: Document
  val project: Project?
}
