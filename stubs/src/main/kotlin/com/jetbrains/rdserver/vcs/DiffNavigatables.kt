// Stand-in of the host's diff navigation for clients: no special navigatable (the diff file is opened).
package com.jetbrains.rdserver.vcs

import com.intellij.diff.editor.DiffVirtualFile
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorNavigatable
import com.intellij.openapi.project.Project

@Suppress("UNUSED_PARAMETER")
fun Project.createDiffNavigatable(file: DiffVirtualFile, editor: FileEditor): FileEditorNavigatable? = null
