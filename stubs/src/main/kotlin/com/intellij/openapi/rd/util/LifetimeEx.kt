// Stand-in of the IDE host's project lifetime shortcut (ends when the project closes).
package com.intellij.openapi.rd.util

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime

val Project.lifetime: Lifetime get() = com.jetbrains.rd.platform.util.lifetimeOf(this)
