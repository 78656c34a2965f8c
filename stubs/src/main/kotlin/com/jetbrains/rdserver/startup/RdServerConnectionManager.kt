// Stand-in of the host's connection manager: the host's part when a guest connects (connectGuest):
// the session of the guest's token is checked (isSessionAccepted), the plug-in decides
// (askForConfirmationIfNeeded; a guest waits at most -Dstandin.acceptTimeoutMs, default 30 s, for the
// decision), and an accepted guest gets a connection (a wire with a lifetime) and client sessions
// (com.intellij.standin.ClientSessions) until it is disconnected.
package com.jetbrains.rdserver.startup

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.intellij.standin.ClientSessions
import com.jetbrains.codeWithMe.lobby.SessionToken
import com.jetbrains.rd.platform.codeWithMe.connection.SelfSignedCertificate
import com.jetbrains.rd.platform.codeWithMe.connection.wire.storage.WireStorage
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.connection.ClientAcceptState
import com.intellij.standin.Host
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

abstract class RdServerConnectionManager(private val lifetime: Lifetime,
                                         val hostCertificate: Lazy<SelfSignedCertificate.SelfSignedCertificateData>,
                                         val isCodeWithMe: Boolean) : com.jetbrains.rdserver.connection.ServerConnectionManager {
  val projects: MutableList<Project> = CopyOnWriteArrayList()
  val wireStorage: WireStorage = WireStorage()
  private val acceptedFingerprints = ConcurrentHashMap.newKeySet<String>()

  open fun createPasswordHandler(): Any? = null
  abstract fun isController(clientData: SecureClientData): Boolean
  abstract fun askForConfirmationIfNeeded(id: String, clientData: SecureClientData, token: SessionToken?,
                                          futureToComplete: CompletableFuture<ClientAcceptState>)
  abstract fun isSessionAccepted(sessionId: String?): Boolean
  abstract fun terminateObsoleteConnections(clientId: ClientId)

  /** A guest accepted before (the same certificate) comes back without being asked again. */
  protected fun shouldAutoAccept(clientData: SecureClientData): Boolean = clientData.clientFingerprint in acceptedFingerprints

  /** The short code both sides see, to compare before accepting. */
  protected fun getPinString(fingerprint: String): String =
    fingerprint.filter { it.isLetterOrDigit() }.take(8).uppercase().chunked(4).joinToString("-")

  /** A guest connects with its session token: decided by the plug-in, connected when accepted. */
  fun connectGuest(clientData: SecureClientData, token: SessionToken?): CompletableFuture<ClientAcceptState> {
    val decision = CompletableFuture<ClientAcceptState>()
    try {
      if (!isSessionAccepted(token?.sessionId)) return CompletableFuture.completedFuture(ClientAcceptState.Declined)
      terminateObsoleteConnections(clientData.clientId)
      askForConfirmationIfNeeded(clientData.clientId.value, clientData, token, decision)
    }
    catch (e: Throwable) {
      decision.completeExceptionally(e)
    }
    return decision.orTimeout(java.lang.Long.getLong("standin.acceptTimeoutMs", 30_000), TimeUnit.MILLISECONDS).thenApply { state ->
      if (state == ClientAcceptState.Accepted) {
        acceptedFingerprints.add(clientData.clientFingerprint)
        val connection = lifetime.createNested()
        wireStorage.put(WireStorage.Entry(clientData.clientId, connection))
        ClientSessions.addGuest(clientData.userName, clientData.clientId)
        connection.onTermination { ClientSessions.removeGuest(clientData.clientId) }
      }
      state
    }
  }

  /** Starts the protocol with a guest over a ready transport: the stand-in shows the transport. */
  open fun handleNewTransport(lifetime: Lifetime, transportInfo: com.intellij.platform.split.connection.protocol.transport.TransportInfo,
                              scheduler: com.jetbrains.rd.platform.protocol.EdtScheduler) {
    Host.show("transport", "new ${transportInfo.type} transport from ${transportInfo.peer}")
  }

  /** Disconnects every guest. */
  fun disconnectAll(reason: String) {
    wireStorage.all.forEach { (it.lifetime as? com.jetbrains.rd.util.lifetime.LifetimeDefinition)?.terminate() }
  }

  /** The connected guests' clients; the stand-in host's guests come over a direct TCP wire. */
  override fun getClients() = com.jetbrains.rdserver.connection.ServerConnectionManager.Clients(
    ClientSessions.appSessions().filter { !it.isLocal }.associate { it.clientId to descriptor(it.clientId.value) })

  override fun getClientInstanceDescriptor(transportInfo: com.jetbrains.rd.platform.codeWithMe.connection.transport.info.TransportInfo) =
    descriptor("unknown")

  private fun descriptor(installId: String) = com.jetbrains.rdserver.connection.ServerConnectionManager.ClientInstanceDescriptor(installId,
    com.jetbrains.rdserver.connection.ServerConnectionManager.WireHolder(com.jetbrains.rd.platform.codeWithMe.connection.ClientWire(
      com.jetbrains.rd.platform.codeWithMe.connection.transport.info.TransportInfo(com.jetbrains.rd.platform.codeWithMe.connection.transport.TransportType.DirectTcp))))
}
