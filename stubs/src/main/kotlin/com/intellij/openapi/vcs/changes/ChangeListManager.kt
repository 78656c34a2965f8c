// Stand-in of the IDE host's change lists of a project: added lists are printed.
package com.intellij.openapi.vcs.changes

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.standin.Host
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

@Service(Service.Level.PROJECT)
class ChangeListManager(private val project: Project) {
  /**
   * This starts empty, while the host always keeps at least a default change list.
   */
  val changeLists: MutableList<LocalChangeList> = CopyOnWriteArrayList()

  fun findChangeList(name: String): LocalChangeList? = changeLists.firstOrNull { it.name == name }

  fun addChangeList(name: String, comment: String?): LocalChangeList = synchronized(this) {
    findChangeList(name) ?: LocalChangeList(UUID.randomUUID().toString(), name, comment).also {
      changeLists.add(it)
      Host.show("vcs", "change list '$name' added in $project")
    }
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): ChangeListManager = project.getService(ChangeListManager::class.java)
  }
}
