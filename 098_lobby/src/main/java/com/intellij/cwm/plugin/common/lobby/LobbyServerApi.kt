/*
 * Builds lobby server clients: a host client that first asks the server for its info and can
 * follow its chain of next-server redirects, and a guest client for a session URL. It also holds a
 * shared CMS certificate decoder and an extension that tells whether certificate data has the
 * on-premises OU flag set.
 */
package com.intellij.cwm.plugin.common.lobby

import com.intellij.cwm.connection.lobby.LobbyServerSessionClientImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.codeWithMe.license.CertificateDecoder
import com.jetbrains.rd.platform.codeWithMe.protocol.channel.certificate.CertificateUtil
import java.net.URL
import kotlinx.serialization.Serializable

object LobbyServerApi {
  private val logger = Logger.getInstance(javaClass)

  internal val cmsDataDecoder = CertificateUtil.getCmsCertificateDecoder(false)

  fun createHostClient(
    serverUrl: URL,
    fingerprint: String,
    followRedirects: Boolean = true,
  ): LobbyServerClient {
    // Must be called on a background thread, because each hop requests server info.
    ThreadingAssertions.assertBackgroundThread()

    val serverClientConfiguration = PublicLobbyServerClientConfiguration(serverUrl.toString(), fingerprint)

    var currentClient = LobbyServerClientImpl(clientConfiguration = serverClientConfiguration)
    var currentServerInfo = currentClient.serverInfo()

    if (followRedirects) {
      var currentServerUrl = currentServerInfo.baseUrl.toString()
      val visitedServers = mutableListOf(currentServerUrl)
      // Follows nextServer until none remains, and stops at a server whose base URL was already
      // seen. For example, A to B to A breaks on the return to A and returns the client built for
      // that revisited A.
      while (currentServerInfo.nextServer != null) {
        val nextServer = currentServerInfo.nextServer!!

        val nextServerClientConfiguration = PublicLobbyServerClientConfiguration(nextServer, fingerprint)
        currentClient = LobbyServerClientImpl(clientConfiguration = nextServerClientConfiguration)
        currentServerInfo = currentClient.serverInfo()
        currentServerUrl = currentServerInfo.baseUrl.toString()

        if (visitedServers.contains(currentServerUrl)) {
          logger.warn("Cyclic redirection detected: $visitedServers")
          break
        }

        visitedServers.add(currentServerUrl)
      }
    }

    return currentClient
  }

  fun createGuestSessionClient(
    sessionUrl: URL,
  ): LobbyServerSessionClient {
    val clientConfiguration = LobbyServerSessionGuestClientConfiguration(sessionUrl)
    return LobbyServerSessionClientImpl(clientConfiguration)
  }

  val CertificateDecoder.CertificateData.isOnPremise: Boolean
    inline get() = isOuFlagSet("CodeWithMeOnPremisesLobby")

  @Serializable
  class EmptyResponse
}
