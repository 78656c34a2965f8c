// Stand-in host helper: what the users of the session do, given to the launcher after the project
// folder (ClientSteps run in order with the action ids). <name> is "Host" (the host's user) or a guest:
//   guest:<name> / leave:<name>         a guest's client connects / disconnects
//   follow:<name>:<user> / unfollow:<name>   a guest's client asks to follow a user / to stop
//   open:<name>:<path>                  the user opens a file of the project (path relative to it)
//   diff:<name>:<title>                 the user opens a diff tab
//   caret:<name>:<offset>               the user moves the caret in the selected editor
//   doc:<name>                          the user asks for quick documentation in the selected editor
//   lookup:<name>:<item>,<item>...      a completion lookup opens in the user's selected editor
//   pick:<name>:<path>                  the user selects a node in the project view
//   show:<tool window id>               the host's user opens a tool window
//   state:<name>                        prints what the user's client shows (the host's: with the panes on its
//                                       window and the tool windows' headers, looked at a moment later)
//   troubleshooting                     prints the troubleshooting report (com.intellij.troubleInfoCollector)
package com.intellij.standin

import com.intellij.codeInsight.documentation.DocumentationManager
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.codeWithMe.ClientId
import com.intellij.diff.editor.DiffVirtualFile
import com.intellij.ide.projectView.ProjectView
import com.intellij.openapi.fileEditor.ClientFileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.psi.PsiManager
import com.intellij.troubleshooting.TroubleInfoCollector
import com.jetbrains.rd.ide.model.cwmFollowModel
import com.jetbrains.rd.ide.model.lookupModel
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.editors.getTextControlId
import com.jetbrains.rd.ide.model.quickDocModel
import com.jetbrains.rdserver.completion.BackendLookupManagerImpl
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.projectView.BackendProjectViewHost
import java.io.File

private val steps = setOf("guest", "leave", "follow", "unfollow", "open", "diff", "caret", "doc", "lookup", "pick", "show", "state", "troubleshooting")

fun isClientStep(arg: String): Boolean = arg.substringBefore(':') in steps

fun clientStep(project: Project, arg: String) {
  val parts = arg.split(':', limit = 3)
  val name = parts.getOrNull(1) ?: ""
  val value = parts.getOrNull(2) ?: ""
  fun session() = ClientSessions.byName(name).getProjectSession(project)
  fun <T> asUser(block: () -> T): T = ClientId.withClientId(session().clientId) { block() }
  fun editor() = asUser { FileEditorManager.getInstance(project).selectedTextEditor } ?: error("$name has no editor open")
  when (parts[0]) {
    "guest" -> ClientSessions.addGuest(name)
    "leave" -> ClientSessions.removeGuest(ClientSessions.byName(name).clientId)
    "follow" -> onEdt { session().protocolModel.cwmFollowModel.follow.value = ClientSessions.byName(value).clientId.value }
    "unfollow" -> onEdt { session().protocolModel.cwmFollowModel.follow.value = null }
    "open" -> onEdt { asUser { FileEditorManager.getInstance(project).openFile(VirtualFile(File(project.basePath, value).path), true) } }
    "diff" -> onEdt { asUser { FileEditorManager.getInstance(project).openFile(DiffVirtualFile(value), true) } }
    "caret" -> onEdt { asUser { editor().caretModel.moveToOffset(value.toInt()) } }
    "doc" -> onEdt {
      asUser {
        val editor = editor()
        val file = FileEditorManager.getInstance(project).getSelectedEditor()!!.file!!
        DocumentationManager.getInstance(project).showJavaDocInfo(editor, PsiManager.getInstance(project).findFile(file))
      }
    }
    "lookup" -> onEdt { asUser { BackendLookupManagerImpl.getInstance(project).showLookup(editor(), value.split(',')) } }
    "pick" -> onEdt {
      if (session().isLocal) ProjectView.getInstance(project).currentProjectViewPane.select(value)
      else BackendProjectViewHost.getInstance(session()).paneBindings.forEach { it.userSelects(value) }
    }
    "show" -> onEdt { ToolWindowManager.getInstance(project).registerToolWindow(name).show() }
    "state" -> {
      // The host's window updates its marks on a timer: a user looks a moment later.
      Thread.sleep(300)
      onEdt { Host.show("state", describeClient(project, session().clientId)) }
    }
    "troubleshooting" -> onEdt {
      Host.extensions("com.intellij.troubleInfoCollector").filterIsInstance<TroubleInfoCollector>()
        .forEach { Host.show("troubleshooting", "$it:\n${it.collectInfo(project)}") }
    }
  }
  waitForEdt()
}

/** What a client shows: its selected file, caret and scroll, quick doc popups, lookups, project view selection (the host's: panes, tool window headers). */
fun describeClient(project: Project, clientId: ClientId): String {
  val session = ClientSessions.appSessions().first { it.clientId == clientId }.getProjectSession(project)
  val editor = ClientId.withClientId(clientId) { FileEditorManager.getInstance(project).getSelectedEditor() }
  val text = ClientId.withClientId(clientId) { FileEditorManager.getInstance(project).selectedTextEditor }
  val lookups = LookupManager.activeLookups.filter { it.project == project && it.editor === text }.map { it.items.toList() } +
                listOfNotNull(text?.getTextControlId()?.let { BackendEditorHost.model(it) }?.lookupModel?.customLookup?.value?.items?.toList())
  val selection = if (session.isLocal) ProjectView.getInstance(project).currentProjectViewPane.selectedPath?.lastPathComponent
                  else BackendProjectViewHost.getInstance(session).paneBindings.firstOrNull()?.clientSelection?.value
  val window = if (session.isLocal) session.getService(ClientFileEditorManager::class.java).rootPane else null
  val panes = window?.layeredPane?.components.orEmpty().filter { it !== window?.contentPane }.map { describe(it) }.filter { it.isNotEmpty() }
  val toolWindows = if (!session.isLocal) emptyList() else ToolWindowManager.getInstance(project).let { m -> m.toolWindowIds.mapNotNull { m.getToolWindow(it) } }
    .filter { it.isVisible }.mapNotNull { w -> (w as? ToolWindowEx)?.decorator?.headerComponent?.let { "${w.id}: ${describe(it)}" } }
  return "${session.name}: ${editor?.file?.name ?: "no editor"}" +
         (text?.let { ", caret ${it.caretModel.offset}, scroll ${it.scrollingModel.verticalScrollOffset}" } ?: "") +
         ", docs ${if (session.isLocal) DocumentationManager.getInstance(project).docInfoHint?.takeIf { it.isVisible }?.let { 1 } ?: 0 else session.protocolModel.quickDocModel.docs.values}" +
         ", lookups $lookups, project view ${selection ?: "-"}" +
         (if (panes.isEmpty()) "" else ", panes $panes") + (if (toolWindows.isEmpty()) "" else ", tool window headers $toolWindows")
}
