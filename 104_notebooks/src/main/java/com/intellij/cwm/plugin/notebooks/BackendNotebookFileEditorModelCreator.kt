package com.intellij.cwm.plugin.notebooks

import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.NotebookFileEditorModel

// Key under which the notebook file editor model is passed along
internal val modelKey = Key<NotebookFileEditorModel>("NotebookFileEditorModel")
