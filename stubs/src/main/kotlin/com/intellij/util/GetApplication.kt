// Stand-in of the IDE host's `getApplication()` shortcut (its own facade: `application` in
// Application.kt compiles to the same JVM name).
@file:JvmName("GetApplication")
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

fun getApplication(): Application = ApplicationManager.getApplication()
