// Stand-in host: what the host does when a client opens a notebook (a file whose cells start at
// `#%%` lines). The host's notebook support, stood in here, gives each cell an above-cell
// delimiter panel (a block inlay) and a line marker over the cell; the host then sends the editor
// to the client: each block inlay through the BackendBlockInlayTransferManager extensions and each
// range highlighter through the first BackendRangeMarkerModelCreator that accepts it (none: the
// host's own model, not stood in). What is sent is printed.
package com.intellij.standin

import com.intellij.notebooks.ui.visualization.NotebookAboveCellDelimiterPanel
import com.intellij.notebooks.ui.visualization.NotebookLineMarkerRenderer
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.markup.LineMarkerRenderer
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.daemon.BackendMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendRangeMarkerModelCreator
import com.jetbrains.rdserver.daemon.inlays.BackendBlockInlayTransferManager
import java.awt.Component
import java.util.concurrent.atomic.AtomicLong

object NotebookEditors {
  class Highlighter(override val startOffset: Int, override val endOffset: Int, override val lineMarkerRenderer: LineMarkerRenderer?,
                    override val layer: Int = 0) : RangeHighlighterEx {
    override val id: Long = ids.incrementAndGet()
    override val isGreedyToLeft: Boolean get() = false
    override val isGreedyToRight: Boolean get() = true
    override val isThinErrorStripeMark: Boolean get() = false
  }

  class Editor(val inlays: List<Component>, val highlighters: List<RangeHighlighterEx>)

  class Sent(val controls: List<BeControl>, val models: List<HighlighterModel>)

  private val ids = AtomicLong()

  /** The notebook editor of [text]: per cell a delimiter panel and a line marker tied to it. */
  fun editor(text: String): Editor {
    val starts = Regex("(?m)^#%%").findAll(text).map { it.range.first }.toList().ifEmpty { listOf(0) }
    val ends = starts.drop(1) + text.length
    val inlays = starts.indices.map { NotebookAboveCellDelimiterPanel(it) }
    val markers = starts.indices.map { Highlighter(starts[it], ends[it], NotebookLineMarkerRenderer(it.toLong())) }
    return Editor(inlays, markers)
  }

  /** Sends [editor] (of a document at [documentVersion]) to the client of [session] for [lifetime]. */
  fun send(session: ClientAppSession, editor: Editor, documentVersion: Long, lifetime: Lifetime): Sent {
    val controls = editor.inlays.mapNotNull { component ->
      BackendBlockInlayTransferManager.EP_NAME.extensionList.firstNotNullOfOrNull { it.transferComponent(session, component, lifetime) }
        .also { Host.show("transfer", "block inlay $component -> ${it ?: "not sent"}") }
    }
    val contributor = object : BackendMarkupModelContributor { override val documentVersion = documentVersion }
    val models = editor.highlighters.mapNotNull { marker ->
      BackendRangeMarkerModelCreator.EP_NAME.extensionList.firstOrNull { it.accept(marker, contributor) }?.createModel(marker, contributor)
        .also { Host.show("transfer", "highlighter ${marker.startOffset}..${marker.endOffset} -> ${it ?: "host's own model"}") }
    }
    return Sent(controls, models)
  }
}
