/*
 * Checks what the host sends a guest for a notebook editor: cell delimiter panels as controls and
 * notebook line markers as models. The first test has hostCall open a two-cell file for guest
 * Nora. The second sends an editor holding only a plain panel and a non-notebook marker through
 * NotebookEditors.send and expects nothing to be sent. Guests are removed after each test.
 */
package handlers

import com.intellij.notebooks.ui.visualization.NotebookLineMarkerRenderer
import com.intellij.openapi.editor.markup.LineMarkerRenderer
import com.intellij.standin.ClientSessions
import com.intellij.standin.Host
import com.intellij.standin.NotebookEditors
import com.intellij.standin.hostCall
import com.jetbrains.rd.ide.model.LineMarkerHighlighterModel
import com.jetbrains.rd.ide.model.LineMarkerPosition
import com.jetbrains.rd.ide.model.NotebookLineMarkerRendererModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import javax.swing.JPanel

class NotebookTransferTest {
  @AfterEach
  fun leave() = ClientSessions.removeAllGuests()

  @Test
  fun `a guest's notebook editor gets its cell inlays and line markers`(@TempDir dir: File) {
    val project = Host.openProject(dir.path)
    ClientSessions.addGuest("Nora")
    // Each cell is a #%% header plus one line of six characters. The second header starts at
    // offset 12, and the text ends at 24.
    val file = File(dir, "nb.py").apply { writeText("#%% a\nx = 1\n#%% b\ny = 2\n") }
    val sent = hostCall(project, "notebook:$file") as NotebookEditors.Sent
    // One delimiter panel is expected above each cell, two in all.
    assertEquals(listOf("NotebookAboveCellDelimiterPanel", "NotebookAboveCellDelimiterPanel"), sent.controls.map { it.componentClass })
    val marker = sent.models[1] as LineMarkerHighlighterModel
    assertEquals(NotebookLineMarkerRendererModel(1, NotebookLineMarkerRenderer::class.java.name), marker.renderer)
    assertEquals(LineMarkerPosition.LEFT, marker.position)
    // The marker spans the whole second cell, from its #%% b header to the end of the text.
    assertEquals(12 to 24, marker.start to marker.end)
  }

  @Test
  fun `other inlays and line markers are left to the host`() {
    val session = ClientSessions.addGuest("Otto")
    val other = object : LineMarkerRenderer {}
    // A plain JPanel and a renderer that is not a notebook renderer, over offsets 0 to 5.
    val editor = NotebookEditors.Editor(listOf(JPanel()), listOf(NotebookEditors.Highlighter(0, 5, other)))
    val sent = NotebookEditors.send(session, editor, 0, LifetimeDefinition())
    assertTrue(sent.controls.isEmpty() && sent.models.isEmpty())
  }
}
