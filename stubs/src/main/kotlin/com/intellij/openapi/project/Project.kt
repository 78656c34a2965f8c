// Stand-in of the IDE host's project.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ComponentManager
import com.intellij.standin.Host

interface Project : ComponentManager, Disposable {
  val name: String
  val basePath: String?
  val isOpen: Boolean
  val locationHash: String
}

object ProjectManager {
  @JvmStatic fun getInstance(): ProjectManager = this
  val openProjects: Array<Project> get() = Host.projects.filter { !it.isDisposed }.toTypedArray<Project>()
}
