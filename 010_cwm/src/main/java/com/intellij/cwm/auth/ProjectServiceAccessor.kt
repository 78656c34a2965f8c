package com.intellij.cwm.auth

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

object ProjectServiceAccessor {

    // Throws when the project has no such service registered.
    fun getInstance(project: Project): AuthProjectService = project.service()
}
