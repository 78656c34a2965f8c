// The lobby model's session token. It stands in stubs/, not with the rest of the model in
// 032_lobby, because host classes (SessionTokenHandler, CertificateUtil) name it.
package com.jetbrains.codeWithMe.lobby

import kotlinx.serialization.Serializable

@Serializable
data class SessionToken(val sessionId: String, val nonce: String? = null)
