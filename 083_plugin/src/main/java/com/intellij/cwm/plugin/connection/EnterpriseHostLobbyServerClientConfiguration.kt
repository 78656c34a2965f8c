/*
 * Supplies lobby-server authorization headers for enterprise configurations. It turns the
 * endpoint's token flow into a StateFlow once, at construction, and reads the current value on
 * each request. Subclasses add the URL and session details. A failed token result makes the header
 * call throw instead of returning headers.
 */
package com.intellij.cwm.plugin.connection

import com.intellij.cwm.plugin.common.lobby.HostLobbyServerClientConfiguration
import com.intellij.cwm.plugin.options.EnterpriseAuthTokenResult
import com.intellij.cwm.plugin.options.EnterpriseServiceEndpoint
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.runBlockingCancellable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

abstract class EnterpriseHostLobbyServerClientConfiguration(
  protected val coroutineScope: CoroutineScope,
  protected val serviceEndpoint: EnterpriseServiceEndpoint
) : HostLobbyServerClientConfiguration {

  /**
   * The suspending stateIn waits for the flow's first value, so the constructing thread blocks
   * until a token result exists and value is never unset. The state then keeps updating in
   * coroutineScope.
   */
  private val myAuthFlow: StateFlow<EnterpriseAuthTokenResult> = runBlockingCancellable {
    serviceEndpoint.authTokenFlow.stateIn(coroutineScope)
  }

  override fun getAuthorizationHeaders(): Map<String, String>? {
    return when (val result = myAuthFlow.value) {
      is EnterpriseAuthTokenResult.Failure -> {
        Logger.getInstance(EnterpriseHostLobbyServerClientConfiguration::class.java)
          .warn("failed to get token for Code With Me Enterprise (CWME): $result")
        // Logs first and then throws IllegalStateException, so on failure callers get an
        // exception, never a null map.
        error("Failed to get authorization token: ${result.message}")
      }
      is EnterpriseAuthTokenResult.Success -> result.token.requestHeaders
    }
  }
}
