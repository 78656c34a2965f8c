// Stand-in of the IDE host's notebook line-marker renderer: paints a cell's gutter band, tied to
// the cell's inlay.
package com.intellij.notebooks.ui.visualization

import com.intellij.openapi.editor.markup.LineMarkerRenderer

open class NotebookLineMarkerRenderer(val inlayId: Long? = null) : LineMarkerRenderer
