// Stand-in of the IDE host's unattended (remote-development) mode: on with -Dstandin.unattended=true
// (a host started to serve guests without a user at the screen). It then accepts the guests whose
// user names the setting standin.unattended.guests lists (comma-separated), and no other.
package com.jetbrains.rdserver.unattendedHost

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.lobby.SessionToken
import com.jetbrains.rd.platform.codeWithMe.connection.SelfSignedCertificate
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.connection.ClientAcceptState
import com.jetbrains.rdserver.startup.RdServerConnectionManager
import com.jetbrains.rdserver.startup.SecureClientData
import java.util.concurrent.CompletableFuture

@Service(Service.Level.APP)
class UnattendedHostManager {
  @get:JvmName("isUnattendedModeOn")
  val isUnattendedMode: Boolean get() = Companion.isUnattendedMode()
  fun isUnattendedMode(): Boolean = Companion.isUnattendedMode()

  fun shouldAutomaticallyAcceptGuest(project: Project?, data: SecureClientData): CompletableFuture<ClientAcceptState> {
    val allowed = System.getProperty("standin.unattended.guests").orEmpty().split(',').map { it.trim() }
    return CompletableFuture.completedFuture(if (data.userName in allowed) ClientAcceptState.Accepted else ClientAcceptState.Declined)
  }

  val connectionManager: RdServerConnectionManager by lazy {
    object : RdServerConnectionManager(Lifetime.Eternal, SelfSignedCertificate.cwmSessionCertificateData, false) {
      override fun isController(clientData: SecureClientData) = false
      override fun askForConfirmationIfNeeded(id: String, clientData: SecureClientData, token: SessionToken?,
                                              futureToComplete: CompletableFuture<ClientAcceptState>) {
        shouldAutomaticallyAcceptGuest(null, clientData).thenAccept { futureToComplete.complete(it) }
      }
      override fun isSessionAccepted(sessionId: String?) = true
      override fun terminateObsoleteConnections(clientId: ClientId) {}
    }
  }

  companion object {
    fun isUnattendedMode(): Boolean = java.lang.Boolean.getBoolean("standin.unattended")

    @JvmStatic fun getInstance(): UnattendedHostManager = service()
  }
}
