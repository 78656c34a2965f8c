/*
 * Per-session enterprise host configuration: it keeps the update token and fingerprint given at
 * creation and sends requests under a URL built once from the server URL and session id.
 */
package com.intellij.cwm.plugin.connection

import com.intellij.cwm.plugin.common.lobby.LobbyServerSessionClientConfigurations
import com.intellij.cwm.plugin.options.EnterpriseServiceEndpoint
import kotlinx.coroutines.CoroutineScope

class EnterpriseLobbyServerSessionHostClientConfiguration(
  coroutineScope: CoroutineScope,
  serviceEndpoint: EnterpriseServiceEndpoint,
  sessionId: String,
  override val sessionUpdateToken: String,
  override val hostFingerprint: String
) : EnterpriseHostLobbyServerClientConfiguration(coroutineScope, serviceEndpoint), LobbyServerSessionClientConfigurations {

  /**
   * trimEnd prevents a double slash; for example, base "srv/lobby/" and id "s1" give
   * "srv/lobby/s1".
   */
  override val apiBaseUrl: String = "${serviceEndpoint.serverUrl.trimEnd('/')}/$sessionId"
}
