/*
 * Registers the host's sessions with a lobby server and keeps them running. createSession sends a
 * CreateSessionRequest built from SessionData and the host certificate's fingerprint.
 * registerSession then creates a session lifetime nested under the join-link manager's service
 * lifetime and runs a heartbeat loop on it. listenForConnectedClients polls for joining guests on
 * that same lifetime and grants their TURN relays permission. Both loops run only while that
 * lifetime is alive. The on-premise flag is the one shared state; it is tied to that lifetime.
 */
package com.intellij.cwm.plugin.join

import com.intellij.cwm.plugin.common.lobby.CodeWithMePlatformUtil
import com.intellij.cwm.plugin.common.lobby.LobbyServerClient
import com.intellij.cwm.plugin.common.lobby.LobbyServerSession
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.lobby.CreateSessionRequest
import com.jetbrains.codeWithMe.lobby.HeartbeatRequest
import com.jetbrains.codeWithMe.lobby.ServerInfoResponse
import com.jetbrains.rd.platform.codeWithMe.connection.SelfSignedCertificate
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.turn.TurnClient
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import java.net.URI

/**
 * The project's sessions at the lobby: creates them, keeps them alive with heartbeats and hears of
 * the guests that join through the lobby.
 */
@Service(Service.Level.PROJECT)
class RdServerLobbySessionManager(private val project: Project) {

  /**
   * Written only by registerSession: it is set to true for an on-premise registration and reset to
   * false when that session's lifetime terminates.
   */
  private val onPremiseSessionActive = Property(false)

  /** True while a session of an on-premises lobby lives; such sessions have no guest limit. */
  fun isOnPremiseSessionActive(): IPropertyView<Boolean> = onPremiseSessionActive

  /**
   * The blocking lobby call runs on Dispatchers.IO, and its exceptions propagate to the caller;
   * serverInfo is used only in the log line.
   */
  suspend fun createSession(lobbyClient: LobbyServerClient,
                            serverInfo: ServerInfoResponse,
                            sessionData: SessionData,
                            hostCertificate: SelfSignedCertificate.SelfSignedCertificateData): LobbyServerSession {
    // The fingerprint comes from the certificate passed in, not from hostFingerprint(), which the
    // heartbeats use.
    val request = CreateSessionRequest(
      hostFingerprint = hostCertificate.fingerprint,
      shortLinkId = sessionData.shortLinkId,
      accessToken = sessionData.accessToken,
      directLinkPort = sessionData.directLinkPort,
      hostPeer2PeerQuicEndpoint = sessionData.hostPeer2PeerQuicEndpoint,
      hostTurnRelayAllocation = sessionData.hostTurnRelayAllocation,
      relayEnabled = sessionData.relayEnabled,
      telephonyEnabled = sessionData.telephonyEnabled,
      forcedRegion = sessionData.forcedRegion,
      hostPlatform = CodeWithMePlatformUtil.currentPlatform(),
    )
    LOG.info("Creating session at ${lobbyClient.apiBaseUrl} (lobby build ${serverInfo.lobbyServerBuildNumber})")
    return withContext(Dispatchers.IO) { lobbyClient.createSession(request) }
  }

  /**
   * Gives the session its lifetime: heartbeats keep it at the lobby until the lifetime ends; a lobby
   * that no longer knows the session (404) ends it.
   */
  fun registerSession(lobbyClient: LobbyServerClient,
                      sessionId: String,
                      sessionUpdateToken: String,
                      nextHeartbeatIntervalMs: Long,
                      isOnPremise: Boolean): LifetimeDefinition {
    // Because this lifetime is nested, ending the join-link manager's service lifetime also ends
    // this session, its heartbeats and any polling started on it.
    val sessionLifetime = RdServerJoinLinkManager.getInstance(project).serviceLifetime.createNested()
    if (isOnPremise) {
      onPremiseSessionActive.value = true
      sessionLifetime.onTermination { onPremiseSessionActive.value = false }
    }
    // Read once, so every heartbeat of this session sends the same fingerprint.
    val fingerprint = hostFingerprint()
    sessionLifetime.coroutineScope.launch(Dispatchers.IO) {
      // Starts at the interval the lobby gave at creation, and each successful reply sets the next
      // one. After a failure the last interval is kept, so retries come at the last known pace.
      var interval = nextHeartbeatIntervalMs
      while (sessionLifetime.isAlive) {
        // Waiting comes first, so the first heartbeat is sent one interval after registration, not
        // at once.
        delay(interval)
        try {
          interval = lobbyClient.heartbeat(HeartbeatRequest(sessionId, fingerprint, sessionUpdateToken)).first.nextHeartbeatIntervalMs
        }
        catch (e: CancellationException) {
          // Rethrown so that terminating the lifetime cancels the loop instead of being logged as
          // a failed heartbeat.
          throw e
        }
        catch (e: ErrorHttpResponseException) {
          LOG.warn("Heartbeat of session $sessionId failed: ${e.presentableMessage}")
          // A 404 terminates the lifetime, which ends this loop, the polling on the same lifetime
          // and the on-premise flag. Other response codes are only logged and retried.
          if (e.responseCode == 404) sessionLifetime.terminate()
        }
        catch (t: Throwable) {
          // Any other error is logged, and the loop tries again after the next delay.
          LOG.warn("Heartbeat of session $sessionId failed", t)
        }
      }
    }
    return sessionLifetime
  }

  /** Polls the lobby for guests that join over peer-to-peer or TURN, while [sessionLifetime] lives. */
  fun listenForConnectedClients(lobbyClient: LobbyServerClient,
                                sessionLifetime: Lifetime,
                                clientConnectionEndpoint: URI,
                                hostDatagramSocketWrapper: IDatagramSocketWrapper?,
                                turnClient: TurnClient?,
                                sessionUpdateToken: String?,
                                hostCertificate: SelfSignedCertificate.SelfSignedCertificateData) {
    // This coroutine belongs to the session lifetime's scope, so it is cancelled when the session
    // ends.
    sessionLifetime.coroutineScope.launch(Dispatchers.IO) {
      while (sessionLifetime.isAlive) {
        val events = try {
          // runInterruptible lets cancelling the lifetime interrupt the blocked poll rather than
          // wait for it to return.
          runInterruptible { lobbyClient.pollForConnectedClients(clientConnectionEndpoint, hostCertificate.fingerprint, sessionUpdateToken) }
        }
        catch (e: CancellationException) {
          throw e
        }
        catch (t: Throwable) {
          LOG.warn("Polling for connected clients failed", t)
          // After a failure it waits 5 s before polling again; a successful poll loops straight
          // back without delay.
          delay(5000)
          continue
        }
        for (event in events) {
          LOG.info("Client ${event.clientId} joined: p2p=${event.clientPeer2PeerQuicEndpoint}, turn=${event.clientTurnRelayAllocation}")
          // The guest's TURN relay may send to the host only once permitted.
          val relayed = event.clientTurnRelayAllocation?.relayedAddress
          if (turnClient != null && relayed != null) {
            try {
              turnClient.createPermission(java.net.InetSocketAddress(relayed.substringBeforeLast(':'), relayed.substringAfterLast(':').toInt()))
            }
            catch (e: CancellationException) {
              throw e
            }
            catch (t: Throwable) {
              // A failed permission is only logged; the remaining events and the polling go on.
              LOG.warn("Permitting the relay of client ${event.clientId} failed", t)
            }
          }
        }
      }
    }
  }

  /**
   * Reads the certificate the project's connection manager holds at the moment of the call.
   */
  private fun hostFingerprint(): String =
    com.intellij.cwm.plugin.startup.CwmProjectSessionService.getInstance(project).connectionManager.hostCertificate.value.fingerprint

  companion object {
    fun getInstance(project: Project): RdServerLobbySessionManager = project.service()

    /** Products whose licence lifts the guest limit: the running IDE's. */
    fun getAcceptedProducts(): List<String> = listOf(ApplicationInfo.getInstance().build.productCode)

    /** Short links are off unless the setting codeWithMe.shortLinks is on. */
    fun isShortLinksEnabled(): Boolean = System.getProperty("codeWithMe.shortLinks").toBoolean()
  }
}
