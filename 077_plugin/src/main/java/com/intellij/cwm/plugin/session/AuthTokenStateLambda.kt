package com.intellij.cwm.plugin.session

import com.intellij.cwm.plugin.options.EnterpriseAuthTokenResult
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

internal class AuthTokenStateLambda(private val sessionHolder: PluginSessionHolder) {
  suspend operator fun invoke(): StateFlow<EnterpriseAuthTokenResult?> {
    // Shares the auth token flow as a state flow within the holder's coroutine scope
    return sessionHolder.authTokenService().authTokenFlow.stateIn(sessionHolder.coroutineScope())
  }
}
