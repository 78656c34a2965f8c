// The stand-in host's launcher: opens a project for the folder given first, runs the plug-in's
// startup activities, then performs each action id given after it, and prints what the host
// would show. Usage: <project folder> [action id | sudo:<command>]...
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
import kotlinx.coroutines.runBlocking
import java.awt.EventQueue

fun main(args: Array<String>) {
  require(args.isNotEmpty()) { "Usage: <project folder> [action id]..." }
  val project = openProject(args[0])
  for (id in args.drop(1)) {
    if (id.startsWith("sudo:")) runWithSudo(id.removePrefix("sudo:").split(' ').filter { it.isNotEmpty() })
    else performAction(project, id)
  }
  waitForEdt()
  Host.show("host", "done")
  kotlin.system.exitProcess(0)
}

/** Opens a project and runs the startup activities, as the host does after a project opens. */
fun openProject(path: String): Project {
  val project = Host.openProject(path)
  Host.show("host", "opened $project")
  runStartupActivities(project)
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

fun onEdt(block: () -> Unit) = if (EventQueue.isDispatchThread()) block() else EventQueue.invokeAndWait(block)

/** Lets the work that the actions queued on the event thread run. */
fun waitForEdt() = repeat(3) { onEdt {} }
