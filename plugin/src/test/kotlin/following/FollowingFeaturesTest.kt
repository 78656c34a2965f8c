/*
 * Checks the features that are mirrored between users while following: quick documentation,
 * completion lookups, project view selection and the map of active clients. model reaches a user's
 * lookupModel through BackendEditorHost by the editor's text control id. session gives the client
 * session for a name, so that its protocol model can be read.
 */
package following

import com.intellij.codeInsight.documentation.DocumentationManager
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.codeWithMe.ClientId
import com.intellij.ide.projectView.ProjectView
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.rd.ide.model.ClientLookupModel
import com.jetbrains.rd.ide.model.cwmActiveClientsModel
import com.jetbrains.rd.ide.model.lookupModel
import com.jetbrains.rd.ide.model.quickDocModel
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.editors.getTextControlId
import com.jetbrains.rdserver.projectView.BackendProjectViewHost
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class FollowingFeaturesTest {
  private lateinit var s: Session
  @AfterEach fun close() = s.close()

  /**
   * Each !! fails the test at once if the user has no editor or BackendEditorHost does not know
   * that editor.
   */
  private fun model(name: String) = BackendEditorHost.model(s.editor(name)!!.getTextControlId()!!)!!.lookupModel
  private fun session(name: String) = ClientSessionsUtil.session(s.project, s.id(name))

  @Test fun `quick doc shown by the leader opens and closes in the follower's client`(@TempDir dir: Path) {
    s = Session(dir, "Alice")
    s.step("open:Host:src/Main.kt", "follow:Alice:Host", "doc:Host")
    // docs is a live map, so it is read again after the cancel without being fetched anew.
    val docs = session("Alice").protocolModel.quickDocModel.docs
    assertEquals(listOf("Documentation of Main.kt: fun main() {"), docs.values.toList())
    s.edt { DocumentationManager.getInstance(s.project).docInfoHint!!.cancel() }
    // Cancelling the hint on the host also empties the follower's docs.
    assertTrue(docs.isEmpty())
  }

  @Test fun `the leader's lookup is mirrored in a follower's client and a client's lookup in the host's editor`(@TempDir dir: Path) {
    s = Session(dir, "Alice", "Bob")
    s.step("open:Host:src/Main.kt", "follow:Alice:Host", "lookup:Host:println,print")
    // The follower's customLookup shows the items in the leader's order. Hiding the host's lookup
    // sets it back to null.
    assertEquals(listOf("println", "print"), model("Alice").customLookup.value!!.items.toList())
    s.edt { LookupManager.getActiveLookup(s.editor("Host"))!!.hide() }
    assertNull(model("Alice").customLookup.value)

    // Alice stops following and Bob opens Util.kt. The next line makes Host follow Bob.
    s.step("unfollow:Alice", "open:Bob:src/Util.kt")
    s.edt { s.follow.registerFollower(ClientId.localId, s.id("Bob")) }
    // A lookup set on Bob's clientLookup (id 99, one item) becomes the active lookup in the host's
    // editor, because the host follows Bob.
    s.edt { model("Bob").clientLookup.value = ClientLookupModel(99).apply { items.add("Util") } }
    assertEquals(listOf("Util"), LookupManager.getActiveLookup(s.editor("Host"))!!.items.toList())
  }

  @Test fun `in full sync no lookup is mirrored, and a caret move of the synced user hides the owner's lookup`(@TempDir dir: Path) {
    s = Session(dir, "Alice")
    s.step("open:Host:src/Main.kt", "follow:Alice:Host")
    // Host and Alice now follow each other, which is full sync.
    s.edt { s.follow.registerFollower(ClientId.localId, s.id("Alice")) }
    s.step("lookup:Host:println")
    // In full sync, no customLookup reaches Alice.
    assertNull(model("Alice").customLookup.value)
    val hostEditor = s.editor("Host")!!
    // A caret move by the host itself keeps the host's lookup open.
    s.edt { hostEditor.caretModel.moveToOffset(3) }
    assertTrue(LookupManager.getActiveLookup(hostEditor) != null)
    // The same kind of move, made under Alice's ClientId, hides the lookup.
    s.edt { ClientId.withClientId(s.id("Alice")) { hostEditor.caretModel.moveToOffset(4) } }
    assertNull(LookupManager.getActiveLookup(hostEditor))
  }

  @Test fun `project view selection goes from the leader to the followers`(@TempDir dir: Path) {
    s = Session(dir, "Alice", "Bob")
    s.step("follow:Alice:Host", "pick:Host:src/Util.kt")
    // After the host's pick, Alice's single project view pane binding holds the picked path as its
    // client selection.
    assertEquals("src/Util.kt", BackendProjectViewHost.getInstance(session("Alice")).paneBindings.single().clientSelection?.value)

    s.step("unfollow:Alice", "follow:Bob:Alice")
    // The host follows Alice while Bob also follows her, so Alice's pick reaches both of them.
    s.edt { s.follow.registerFollower(ClientId.localId, s.id("Alice")) }
    s.step("pick:Alice:src/Main.kt")
    assertEquals("src/Main.kt", BackendProjectViewHost.getInstance(session("Bob")).paneBindings.single().clientSelection?.value)
    // The selected node's user object is the bare file name, so "src/" is prefixed before the
    // comparison.
    assertEquals("src/Main.kt", s.edt { (ProjectView.getInstance(s.project).currentProjectViewPane.selectedPath!!.lastPathComponent as javax.swing.tree.DefaultMutableTreeNode).userObject.toString() }.let { "src/$it" })
    // Following a selection also makes the Project tool window visible on the host.
    assertTrue(ToolWindowManager.getInstance(s.project).getToolWindow("Project")!!.isVisible)
  }

  @Test fun `clients learn which document each user is in, and a user who leaves is dropped`(@TempDir dir: Path) {
    s = Session(dir, "Alice", "Bob")
    s.step("open:Alice:src/Main.kt", "open:Bob:src/Main.kt")
    val aliceSees = session("Alice").protocolModel.cwmActiveClientsModel.activeClients
    // Each client sees every user who has a document open. After Bob leaves, only Alice remains.
    assertEquals(setOf("Guest-Alice", "Guest-Bob"), aliceSees.keys)
    s.step("leave:Bob")
    assertEquals(setOf("Guest-Alice"), aliceSees.keys)
  }
}
