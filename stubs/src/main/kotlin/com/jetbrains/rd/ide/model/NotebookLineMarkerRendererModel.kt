// Stand-in of the host's rd model of a notebook line-marker renderer: the cell inlay it belongs to
// and the renderer's class.
package com.jetbrains.rd.ide.model

data class NotebookLineMarkerRendererModel(val inlayId: Long?, val rendererId: String) : LineMarkerRendererModel()
