/*
 * Bodies that report a guest connecting or disconnecting, with the transport used. The variants
 * ending in 2 add the host fingerprint and session update token. They also carry the client
 * moniker and user subject as HideableString, so those stay hidden when logged.
 */
package com.jetbrains.codeWithMe.lobby

import kotlinx.serialization.Serializable

@Serializable
data class ClientConnectedRequest(
  val transport: CodeWithMeTransport,
  val connectionClientId: String,
)

@Serializable
data class ClientConnectedRequest2(
  val hostFingerprint: String,
  val sessionUpdateToken: String,
  val transport: CodeWithMeTransport,
  val connectionClientId: String,
  val connectedClientMoniker: HideableString?,
  val connectedUserSubject: HideableString?,
)

@Serializable
data class ClientDisconnectedRequest(
  val transport: CodeWithMeTransport,
  val connectionTimeMs: Long,
  val disconnectReason: String,
  val connectionClientId: String,
)

@Serializable
data class ClientDisconnectedRequest2(
  val hostFingerprint: String,
  val sessionUpdateToken: String,
  val transport: CodeWithMeTransport,
  val connectionTimeMs: Long,
  val disconnectReason: String,
  val connectionClientId: String,
  val disconnectedClientMoniker: HideableString?,
  val disconnectedUserSubject: HideableString?,
)
