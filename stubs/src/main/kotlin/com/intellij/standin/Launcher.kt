// The stand-in host's launcher: opens a project for the folder given first, runs the plug-in's
// startup activities, then performs each action id given after it, and prints what the host
// would show. Usage: <project folder> [action id | click:<text> | select:<text> | sudo:<command> | join:<guest> | call:... | notebook:<file>]...
// (UserSteps.kt, GuestJoin.kt, HostCalls.kt); -Dstandin.guests=Alice,Bob connects those guests' clients after the project opens;
// the session users' steps (guest:<name>, follow:<name>:<user>, open:<name>:<path>, ...: ClientSteps.kt)
// -Dstandin.guest=true starts it as a guest's host (META-INF/guest.xml); -Dstandin.projectServices=<interface>,...
// asks the project for those services (as the host's screens do); in guest mode
// -Dstandin.guest.connection=declined:<reason> | terminated:<exit code>[:<message>] reports that connection state,
// and the steps me:<name>, user:<name>, ... play the host's end of the guest's user model (GuestSteps.kt).
package com.intellij.standin

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.util.ExecUtil
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.startup.StartupActivity
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.connection.state.IdeConnectionState
import kotlinx.coroutines.runBlocking
import java.awt.EventQueue

fun main(args: Array<String>) {
  require(args.isNotEmpty()) { "Usage: <project folder> [action id | click:<text> | select:<text> | sudo:<command> | join:<guest> | call:... | notebook:<file>]..." }
  if (java.lang.Boolean.getBoolean("standin.lobby")) startLobbyServer()
  val project = try { openProject(args[0]) } catch (e: Throwable) { reportFailure { throw e }; kotlin.system.exitProcess(1) }
  System.getProperty("standin.projectServices")?.split(',')?.filter { it.isNotBlank() }?.forEach { name ->
    reportFailure { project.getService(Class.forName(name.trim())).also { Host.show("service", "created $it") } }
  }
  System.getProperty("standin.guests")?.split(',')?.filter { it.isNotBlank() }?.forEach { ClientSessions.addGuest(it.trim()) }
  if (Host.guest) System.getProperty("standin.guest.connection")?.let { state ->
    reportFailure { IdeConnectionState.getInstance().set(ConnectionStateKind.parse(state)) }
  }
  for (arg in args.drop(1)) when {
    isUserStep(arg) -> reportFailure { userStep(arg) }
    isGuestStep(arg) -> reportFailure { guestStep(project, arg) }
    isClientStep(arg) -> reportFailure { clientStep(project, arg) }
    isHostCall(arg) -> reportFailure { hostCall(project, arg) }
    arg.startsWith("sudo:") -> runWithSudo(arg.removePrefix("sudo:").split(' ').filter { it.isNotEmpty() })
    arg.startsWith("join:") -> reportFailure { joinAsGuest(arg.removePrefix("join:")) }
    else -> reportFailure { performAction(project, arg) }.also { waitForEdt() }
  }
  waitForEdt()
  Host.show("host", "done")
  kotlin.system.exitProcess(0)
}

/** Opens a project and runs the startup activities, as the host does after a project opens. */
fun openProject(path: String): Project {
  val project = Host.openProject(path)
  Host.show("host", "opened $project")
  // The host logs its start to idea.log, so the log folder has the host's log before any plug-in code runs.
  com.intellij.openapi.diagnostic.Logger.getInstance("#com.intellij.standin.Launcher").info("Opened $project")
  runStartupActivities(project)
  onEdt { Host.plugin.preloadedProjectServices.forEach { project.getService(Class.forName(it)) } }
  return project
}

fun runStartupActivities(project: Project) {
  for (activity in Host.extensions("com.intellij.postStartupActivity")) {
    when (activity) {
      is ProjectActivity -> runBlocking { activity.execute(project) }
      is StartupActivity -> activity.runActivity(project)
    }
  }
}

/** Updates the action, then performs it on the event thread if it is enabled and visible. */
fun performAction(project: Project, id: String, place: String = "MainMenu"): Presentation {
  val action: AnAction = Host.action(id) ?: error("No action '$id' in plugin.xml")
  val presentation = action.templatePresentation.clone()
  val event = AnActionEvent(DataContext { if (it == "project") project else null }, presentation, place)
  onEdt { action.update(event) }
  if (!presentation.isEnabledAndVisible) {
    Host.show("action", "$id is ${if (!presentation.isVisible) "hidden" else "disabled"}")
    return presentation
  }
  // A user clicks a moment after the action is shown (-Dstandin.clickDelayMs, default 20).
  Thread.sleep(Integer.getInteger("standin.clickDelayMs", 20).toLong())
  Host.show("action", "$id performed")
  onEdt { action.actionPerformed(event) }
  return presentation
}

/** Runs a command with sudo, as the host does for a job that needs it, and prints its exit code and output. */
fun runWithSudo(command: List<String>): Int {
  val sudo = ExecUtil.sudoCommand(GeneralCommandLine(command), "Run as root")
  if (sudo == null) {
    Host.show("sudo", "not available for ${command.joinToString(" ")}")
    return -1
  }
  Host.show("sudo", "${sudo.commandLineString} (environment: ${sudo.environment.keys.joinToString()})")
  val process = sudo.createProcess()
  process.waitFor(60, java.util.concurrent.TimeUnit.SECONDS)
  val output = (process.inputStream.readBytes() + process.errorStream.readBytes()).decodeToString().trim()
  Host.show("process", "exit ${process.exitValue()}: $output")
  return process.exitValue()
}

/** Prints a failure as the host's error log would, with its causes. */
fun reportFailure(block: () -> Unit) = try { block() } catch (e: Throwable) {
  Host.show("error", generateSequence(e) { it.cause }.joinToString(" <- ") { t ->
    "$t" + (t.stackTrace.firstOrNull { f -> !f.className.matches(Regex("(java|jdk|kotlin|sun)\\..*")) }?.let { f -> " at $f" } ?: "")
  })
}

fun onEdt(block: () -> Unit) = if (EventQueue.isDispatchThread()) block() else EventQueue.invokeAndWait(block)

/** Lets the work that the actions queued run: on the event thread, in the common pool and under progress (at most a minute). */
fun waitForEdt() {
  val deadline = System.currentTimeMillis() + 60_000
  do {
    repeat(3) { onEdt {} }
    val quiet = java.util.concurrent.ForkJoinPool.commonPool().awaitQuiescence(100, java.util.concurrent.TimeUnit.MILLISECONDS)
  } while ((!quiet || Host.backgroundTasks.get() > 0) && System.currentTimeMillis() < deadline)
  repeat(3) { onEdt {} }
}

/**
 * -Dstandin.lobby=true: starts the replacement lobby server (com.intellij.standin.lobby.LobbyServer,
 * its settings lobby.server.*) in this process and points the plug-in's lobby URL setting
 * codeWithMe.internal.lobby.url at it, unless that setting is given.
 */
fun startLobbyServer(): com.intellij.standin.lobby.LobbyServer {
  val server = com.intellij.standin.lobby.LobbyServer()
  if (System.getProperty("codeWithMe.internal.lobby.url") == null) System.setProperty("codeWithMe.internal.lobby.url", server.url)
  Host.show("host", "lobby server ${server.url}")
  return server
}
