// Stand-in host: launcher steps for what the host does on a client's behalf (the first guest's,
// else the host's own): `call:<interface>#<method>[:arg,...]` calls a service method as the host's
// callers do (the UI-test driver, the VCS), under that client's id, on the client's own service,
// else the project's, else the application's; the arguments are converted to the parameter types
// (numbers, booleans, enum names, a point `x;y`, `null`). `notebook:<file>` has the client open a
// notebook file, which the host sends to it (NotebookEditors). The answers are printed.
package com.intellij.standin

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.awt.Point
import java.io.File

fun isHostCall(arg: String): Boolean = arg.startsWith("call:") || arg.startsWith("notebook:")

fun hostCall(project: Project, arg: String): Any? {
  val session: ClientAppSession = ClientSessions.appSessions().firstOrNull { !it.isLocal } ?: ClientSessions.appSessions().first()
  return ClientId.withClientId(session.clientId) {
    if (arg.startsWith("notebook:")) openNotebook(session, File(arg.substringAfter(':')))
    else callService(session, project, arg.substringAfter(':'))
  }
}

private fun openNotebook(session: ClientAppSession, file: File): NotebookEditors.Sent {
  val lifetime = LifetimeDefinition()
  Disposer.register(session) { lifetime.terminate() }
  Host.show("editor", "${session.name} opens notebook ${file.name}")
  return NotebookEditors.send(session, NotebookEditors.editor(file.readText()), 0, lifetime)
}

private fun callService(session: ClientAppSession, project: Project, call: String): Any? {
  val target = call.substringBefore(':')
  val args = call.substringAfter(':', "").split(',').filter { it.isNotEmpty() }
  val cls = Class.forName(target.substringBefore('#'))
  val containers: List<ComponentManager> = listOf(session, session.getProjectSession(project)!!, project, Host.application)
  val service = containers.firstNotNullOf { c -> runCatching { c.getService(cls) }.getOrNull() }
  val method = cls.methods.first { it.name == target.substringAfter('#') && it.parameterCount == args.size }
  val values = method.parameterTypes.zip(args).map { (type, text) -> convert(type, text) }
  val result = try { method.invoke(service, *values.toTypedArray()) } catch (e: java.lang.reflect.InvocationTargetException) { throw e.targetException }
  Host.show("call", "${cls.simpleName}#${method.name}(${args.joinToString()}) for ${session.name} -> $result")
  return result
}

private fun convert(type: Class<*>, text: String): Any? = when {
  text == "null" -> null
  type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> text.toInt()
  type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> text.toLong()
  type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> text.toBoolean()
  type == Point::class.java -> text.split(';').let { Point(it[0].toInt(), it[1].toInt()) }
  type.isEnum -> type.enumConstants.first { (it as Enum<*>).name == text }
  else -> text
}
