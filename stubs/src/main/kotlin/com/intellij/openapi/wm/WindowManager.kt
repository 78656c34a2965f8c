// Stand-in of the IDE host's window manager: a frame for each open project.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import java.util.WeakHashMap

class WindowManager private constructor() {
  private val frames = WeakHashMap<Project, IdeFrame>()

  @Synchronized fun getIdeFrame(project: Project?): IdeFrame? = project?.let { frames.getOrPut(it) { IdeFrame(it) } }

  companion object {
    private val INSTANCE = WindowManager()
    @JvmStatic fun getInstance(): WindowManager = INSTANCE
  }
}
