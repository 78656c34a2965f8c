package com.intellij.cwm.plugin.options

import kotlinx.coroutines.flow.Flow

/**
 * An enterprise lobby service: its URL and the flow of authorization tokens for its requests.
 */
class EnterpriseServiceEndpoint(val serverUrl: String, val authTokenFlow: Flow<EnterpriseAuthTokenResult>)
