/*
 * Sets up a throwaway project for following tests. It writes src/Main.kt and src/Util.kt under
 * dir, clears Host.shown, opens the project and joins each named guest with a guest: step. Its
 * helpers look users up by name, run launcher steps and run code on the EDT, and close removes
 * every guest before disposing the project on the EDT.
 */
package following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.standin.ClientSessions
import com.intellij.standin.Host
import com.intellij.standin.clientStep
import com.intellij.standin.onEdt
import com.intellij.standin.openProject
import java.nio.file.Files
import java.nio.file.Path

/** A project with two files, opened by the launcher, with guests connected; [close] ends it all. */
class Session(dir: Path, vararg guests: String) {
  val project: Project

  /**
   * The files are written before openProject so the project sees them, and Host.shown is cleared
   * first so that tests read only this session's output.
   */
  init {
    Files.createDirectories(dir.resolve("src"))
    Files.writeString(dir.resolve("src/Main.kt"), "fun main() {\n  println(\"hi\")\n}\n")
    Files.writeString(dir.resolve("src/Util.kt"), "object Util\n")
    Host.shown.clear()
    project = openProject(dir.toString())
    guests.forEach { step("guest:$it") }
  }

  /** A launcher step of the session's users (ClientSteps). */
  fun step(vararg steps: String) = steps.forEach { clientStep(project, it) }

  fun id(name: String): ClientId = ClientSessions.byName(name).clientId
  val follow: FollowMeManager get() = FollowMeManager.getInstance(project)
  /**
   * Runs under the named user's ClientId, so the editor manager answers for that user's selection
   * rather than the host's.
   */
  fun editor(name: String): Editor? = ClientId.withClientId(id(name)) { FileEditorManager.getInstance(project).selectedTextEditor }
  fun selectedFile(name: String): String? =
    ClientId.withClientId(id(name)) { FileEditorManager.getInstance(project).getSelectedEditor()?.file?.name }
  /**
   * The result is kept in r and cast back to T with an unchecked cast, which does no runtime
   * check, so a block that returns null gives null.
   */
  fun <T> edt(block: () -> T): T { var r: T? = null; onEdt { r = block() }; @Suppress("UNCHECKED_CAST") return r as T }

  fun close() {
    // Guests are removed first, and then the project is disposed on the EDT.
    ClientSessions.removeAllGuests()
    onEdt { project.dispose() }
  }
}
