package com.intellij.cwm.plugin.options

/**
 * The outcome of getting an authorization token for the enterprise service.
 */
sealed class EnterpriseAuthTokenResult {
  data class Failure(val message: String) : EnterpriseAuthTokenResult()
  data class Success(val token: AuthToken) : EnterpriseAuthTokenResult()

  /** A token, as the HTTP headers that carry it. */
  data class AuthToken(val requestHeaders: Map<String, String>)
}
