// Stand-in of the IDE host's simple data context.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.project.Project

object SimpleDataContext {
  @JvmStatic fun getProjectContext(project: Project): DataContext = DataContext { if (it == "project") project else null }

  @JvmStatic fun builder(): Builder = Builder()

  class Builder {
    private val map = HashMap<String, Any?>()
    fun <T> add(key: DataKey<T>, value: T?): Builder = apply { map[key.name] = value }
    fun build(): DataContext = DataContext { map[it] }
  }
}
