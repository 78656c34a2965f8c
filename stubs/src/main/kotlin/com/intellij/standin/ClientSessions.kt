// Stand-in host: the client sessions. The host has a local session; guests are added (and removed)
// by the launcher (steps guest:<name>, leave:<name>: ClientSteps.kt) or by tests, as the host does
// when a guest's client connects; the host tells of new sessions and ends them on the event thread.
// Each session holds the services of that client (plugin.xml services with a `client="all|local|remote"`
// attribute, or light @Service classes) and is disposed when the guest leaves.
package com.intellij.standin

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object ClientSessions {
  private val guests = CopyOnWriteArrayList<StandInClientAppSession>()
  private val local by lazy { StandInClientAppSession(ClientId.localId, System.getProperty("standin.hostName", "Host"), true) }

  fun appSessions(): List<StandInClientAppSession> = listOf(local) + guests

  fun projectSessions(project: Project): List<ClientProjectSession> = appSessions().map { it.getProjectSession(project) }

  /** Connects a guest's client: its application session and a session for each open project. */
  fun addGuest(name: String, clientId: ClientId = ClientId("Guest-$name")): StandInClientAppSession {
    val session = StandInClientAppSession(clientId, name, false)
    guests.add(session)
    Host.show("session", "$name connected ($clientId)")
    Host.projects.filter { !it.isDisposed }.forEach { session.getProjectSession(it) }
    return session
  }

  /** Disconnects a guest: its sessions are disposed. */
  fun removeGuest(clientId: ClientId) {
    val session = guests.firstOrNull { it.clientId == clientId } ?: return
    guests.remove(session)
    Host.show("session", "${session.name} disconnected ($clientId)")
    onEdt { session.dispose() }
  }

  fun removeAllGuests() = guests.toList().forEach { removeGuest(it.clientId) }

  /** The session of the client with this name ("Host" or the host's name for the local one). */
  fun byName(name: String): StandInClientAppSession =
    appSessions().firstOrNull { it.name == name } ?: if (name == "Host") local else error("No client '$name'")
}

class StandInClientAppSession(override val clientId: ClientId, override val name: String, override val isLocal: Boolean) :
  StandInContainer({ Host.plugin.clientServices(false, isLocal) }, { emptyList() }, null), ClientAppSession {
  private val byProject = ConcurrentHashMap<Project, StandInClientProjectSession>()

  override fun context(): List<Any> = listOf(this, coroutineScope, Host.application)
  override val projectSessions: List<ClientProjectSession> get() = byProject.values.toList()

  override fun getProjectSession(project: Project): ClientProjectSession {
    byProject[project]?.let { return it }
    val created = synchronized(this) {
      byProject[project]?.let { return it }
      StandInClientProjectSession(project, this).also {
        byProject[project] = it
        Disposer.register(project, it)
      }
    }
    if (!isLocal) onEdt { Host.application.messageBus.syncPublisher(ClientSessionListener.TOPIC).projectSessionStarted(created) }
    return created
  }

  override fun dispose() {
    byProject.values.forEach { it.dispose() }
    super.dispose()
  }

  override fun toString() = "AppSession($name, $clientId)"
}

class StandInClientProjectSession(override val project: Project, override val appSession: StandInClientAppSession) :
  StandInContainer({ Host.plugin.clientServices(true, appSession.isLocal) }, { emptyList() }, null), ClientProjectSession {
  override val clientId: ClientId get() = appSession.clientId
  override val name: String get() = appSession.name
  override val isLocal: Boolean get() = appSession.isLocal
  override fun context(): List<Any> = listOf(this, appSession, project, coroutineScope, Host.application)
  override fun toString() = "ProjectSession($name, $clientId)"
}
